/*
 * Sends a 400-character text through SmsSender under Robolectric and checks that it goes out in
 * parts, then feeds the sent and delivery results back to SendSMSReceiver and reads what it wrote
 * to the app's log file.
 */
package com.galvador.syncdroid.sendSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.galvador.syncdroid.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/** SmsSender splits a long text into parts; SendSMSReceiver logs the radio's answers. */
@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

    private static String log() throws Exception {
        File file = new File(AppGlobals.getLogFilePath());
        // An absent log file reads as empty, so the checks below fail on their assertions instead
        // of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void longTextGoesOutInPartsAndTheResultsAreLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the radio's SMS service, which SmsManager.divideMessage asks for the subscription
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Each call on the proxy answers by return type: 1 for int, false for
                        // boolean, a fresh Binder for IBinder, and null for everything else, void
                        // included.
                        Class<?> type = method.getReturnType();
                        return type == int.class ? (Object) 1 : type == boolean.class ? (Object) false
                                : type == IBinder.class ? new Binder() : null;
                    }
                }));
        StringBuilder text = new StringBuilder();
        // Twenty copies of a 20-character phrase give 400 characters, more than one SMS carries.
        for (int i = 0; i < 20; i++) {
            text.append("part of a long text ");
        }
        SmsSender.getInstance(app).sendSms("5550100", text.toString());

        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", last.getDestinationAddress());
        String tail = last.getText();
        // The last recorded message is a strict suffix of the text, so the text went out as more
        // than one message, with the final part sent last.
        assertTrue(tail.length() < text.length() && text.toString().endsWith(tail));

        // The sent report carries RESULT_OK and the delivery report a generic failure; idling the
        // main looper delivers both broadcasts to the receiver.
        last.getSentIntent().send(app, Activity.RESULT_OK, null);
        last.getDeliveryIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log().contains("sms send ok"));
        assertTrue(log().contains("sms not sent"));
        // Each result must leave its own line, and "sms sent ok" must not appear after these two.
        assertFalse(log().contains("sms sent ok"));
    }
}
