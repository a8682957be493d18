/*
 * Exercises SMS over the sync protocol: adding messages, spotting a duplicate, counting messages
 * and conversations, listing, deleting, rejecting a body that does not parse, and asking to become
 * the default SMS app. The first added message gets row id 1, so each test starts from an empty
 * message store.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMSMS;

import android.content.Intent;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesSyncTest {
    private static final MsgType SMS = MsgType.SD_TYPE_SMS;

    /**
     * Builds a message from the three fields the tests vary; type is set to 1 for every message
     * here.
     */
    static SDMSMS sms(String address, String body, long date) {
        return SDMSMS.newBuilder().setStrAddress(address).setStrBody(body).setN64DateMSec(date).setNType(1).build();
    }

    @Test
    public void restoredMessagesAreCountedAndListed() throws Exception {
        try (SyncClient c = new SyncClient()) {
            SyncClient.Msg r = c.request(SMS, OptType.SDM_ADD, 0, 0, 0, sms("5551234", "hello", 1000));
            assertEquals(0, r.header.getNParam1());
            assertEquals("1", SDMItemUniqueInfo.parseFrom(r.body).getUniqueInfo()); // the new row id
            c.request(SMS, OptType.SDM_ADD, 0, 0, 0, sms("5551234", "again", 2000));
            c.request(SMS, OptType.SDM_ADD, 0, 0, 0, sms("5554321", "hi", 3000));
            // Adding the same address, body and date again is reported as a duplicate: param1
            // turns from 0 to 1 and no row is added, so the count below is 3, not 4.
            r = c.request(SMS, OptType.SDM_ADD, 0, 0, 0, sms("5554321", "hi", 3000));
            assertEquals(1, r.header.getNParam1()); // already there

            SDMHeader count = c.count(SMS);
            // Three messages over two addresses give three rows and two conversations.
            assertEquals(3, count.getNParam2());
            assertEquals(2, count.getNParam3()); // conversations

            c.send(SMS, OptType.SDM_GET, 0, 0, 0, null);
            List<SyncClient.Msg> list = c.transfer();
            // Three messages fit in four replies, so each message is one reply and the fourth is
            // the closing header.
            assertEquals(4, list.size());
            assertEquals("hi", SDMSMS.parseFrom(list.get(0).body).getStrBody()); // newest first
            // Index 2 holds the oldest message, from the first address, so the list runs by date
            // descending.
            assertEquals("5551234", SDMSMS.parseFrom(list.get(2).body).getStrAddress());
            assertEquals(ErrType.ALL_SUCCESS, list.get(3).header.getNError());
        }
    }

    @Test
    public void deleteRemovesAMessage() throws Exception {
        try (SyncClient c = new SyncClient()) {
            SyncClient.Msg r = c.request(SMS, OptType.SDM_ADD, 0, 0, 0, sms("5551234", "hello", 1000));
            SDMItemUniqueInfo id = SDMItemUniqueInfo.parseFrom(r.body);
            // Delete takes the same SDMItemUniqueInfo the add returned, so the row id is the
            // handle between the two.
            r = c.request(SMS, OptType.SDM_DELETE, 0, 0, 0, id);
            assertEquals(ErrType.SUCCESS, r.header.getNError());
            assertEquals(0, c.count(SMS).getNParam2());

            // a message that does not parse
            c.send(MsgFlag.Req, SMS, OptType.SDM_ADD, ErrType.SUCCESS, 0, 0, 0, new byte[]{-1, 1});
            // The raw send bypasses message building; the bytes fail to parse and the single reply
            // carries CANT_ACCESS.
            assertEquals(ErrType.CANT_ACCESS, c.receive().header.getNError());
        }
    }

    @Test
    public void smsChangeOpensTheDefaultSmsPrompt() throws Exception {
        try (SyncClient c = new SyncClient()) {
            // SD_TYPE_SMS_CHG with GET and first parameter 1 makes the service start the system
            // prompt for changing the default SMS app, naming this app's package.
            c.send(MsgType.SD_TYPE_SMS_CHG, OptType.SDM_GET, 1, 0, 0, null);
            // sync lets the service handle the request before the started activity is checked.
            c.sync();
            Intent prompt = shadowOf(c.app).getNextStartedActivity();
            assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
            assertEquals(c.app.getPackageName(), prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        }
    }
}
