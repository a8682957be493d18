/*
 * Checks MainActivity's launcher screen and how it reacts to the PC connection flag. The tests
 * share static AppGlobals state: tcpSocketConnected is set directly, and the screen is refreshed
 * by posting a message to AppGlobals.uiHandler and idling the main looper. The After method resets
 * the flag so one test's connection does not carry into the next.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The launcher: six tool tiles, each opening its screen; the PC screen while a PC is connected. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void disconnectPc() {
        AppGlobals.tcpSocketConnected = false;
    }

    @Test
    public void showsSixToolsAndEachOpensItsScreenInActivityOption() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tools = main.findViewById(R.id.list_tools);
        // A RecyclerView makes no item views until it is measured and laid out, so a 1080 by 1920
        // pass is forced; without it findViewHolderForAdapterPosition would return null.
        tools.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tools.layout(0, 0, 1080, 1920);
        assertEquals(6, tools.getAdapter().getItemCount());

        // Titles and expected fragments are parallel arrays in tile order: position i must show
        // titles[i] and open screens[i].
        int[] titles = {R.string.grid_title_new_backup, R.string.grid_title_restore, R.string.grid_title_schedule,
                R.string.grid_title_manage, R.string.grid_title_sync, R.string.grid_title_exchange};
        Class<?>[] screens = {BackupOptionFragment.class, FragmentItemsToRestore.class, FragmentItemsSchedule.class,
                FragmentPackagesToManage.class, FragmentSync.class, FragmentExchangeAssist.class};
        for (int i = 0; i < 6; i++) {
            View tile = tools.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(main.getString(titles[i]), ((TextView) tile.findViewById(R.id.text_tools)).getText().toString());
            assertNotNull(((ImageView) tile.findViewById(R.id.tool_grid_item_image)).getDrawable());

            // Clicking the tile's inner layout starts ActivityOption; the shadow only records the
            // intent, so the activity is built from it below.
            tile.findViewById(R.id.linear_tools).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityOption.class.getName(), started.getComponent().getClassName());

            // Building ActivityOption from the recorded intent shows which fragment its extras put
            // into option_container.
            ActivityOption option = Robolectric.buildActivity(ActivityOption.class, started).setup().get();
            Fragment shown = option.getSupportFragmentManager().findFragmentById(R.id.option_container);
            assertEquals(screens[i], shown.getClass());
        }
    }

    @Test
    public void showsThePhoneAddressInHexWhileAPcIsConnected() throws Exception {
        WifiManager wifi = (WifiManager) AppGlobals.appContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.10"));
        shadowOf(wifi).setConnectionInfo(info);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AppGlobals.tcpSocketConnected = true;
        // Message 100 on uiHandler makes the activity act on the connection flag; idling the
        // looper delivers it.
        AppGlobals.uiHandler.sendEmptyMessage(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7F00000A", ((TextView) main.findViewById(R.id.ip_adress_text)).getText().toString());

        AppGlobals.tcpSocketConnected = false;
        AppGlobals.uiHandler.sendEmptyMessage(100);
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag cleared, the same message brings the tool grid back into main_container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentToolGrid);
        controller.pause().stop().destroy();
        // Taking the activity through pause, stop and destroy leaves AppGlobals.uiHandler null.
        assertNull(AppGlobals.uiHandler);
    }

    @Test
    public void saysSoWhenWifiGivesNoAddress() {
        ((WifiManager) AppGlobals.appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The flag is set before setup, so the first layout already shows the PC screen, and with
        // WiFi off it shows the cannot_get_ip text in place of an address.
        AppGlobals.tcpSocketConnected = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.cannot_get_ip),
                ((TextView) main.findViewById(R.id.ip_adress_text)).getText().toString());
    }
}
