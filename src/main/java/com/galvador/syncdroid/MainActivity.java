package com.galvador.syncdroid;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher: shows the tool grid, or FragmentWifiConnected while a PC is connected. TcpServer
 * sends message 100 through AppGlobals.uiHandler whenever a PC connects or goes. Its options menu
 * opens the settings screen.
 */
public class MainActivity extends FragmentActivity {

    private static final int MSG_CONNECTION_CHANGED = 100;
    private static final int SETTINGS_MENU_ID = 1;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppGlobals.uiHandler = handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_CONNECTION_CHANGED) {
                    showScreen();
                }
                return true;
            }
        });
        showScreen();
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may have set its own handler already.
        if (AppGlobals.uiHandler == handler) {
            AppGlobals.uiHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SETTINGS_MENU_ID, Menu.NONE, R.string.action_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SETTINGS_MENU_ID) {
            startActivity(new Intent(this, SpPreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showScreen() {
        Fragment fragment = AppGlobals.tcpSocketConnected ? new FragmentWifiConnected() : new FragmentToolGrid();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Asks for the permissions of the manifest that are not granted yet; the system asks the user
     * only for the ones that need a runtime grant.
     */
    private void requestPermissions() {
        try {
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                ActivityCompat.requestPermissions(this, permissions, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppGlobals.logException(e, "request permissions failed");
        }
    }
}
