/*
 * Runs the receiving side of the clone process. onCreate puts a custom title bar in the action bar
 * and shows the CloneClientFragment. The right image starts a QR scan, and onActivityResult reads
 * Wi-Fi credentials from the result and joins that network. TransferService callbacks are moved
 * onto the UI thread and forwarded to the progress fragment, which onAddStart puts in place. The
 * back key goes first to currentFragment through BackHandler, a wake lock is held from onResume to
 * onPause, and onDestroy unbinds and stops the transfer service.
 */
package com.calrorex.fileexplorer.widget;

import SyncDroid.SDProtocol.SDMHeader.MsgType;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvador.syncdroid.AnyOrientationCaptureActivity;
import com.galvador.syncdroid.R;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TransferService;
import com.zennora.WifiConnector;
import com.zennora.WifiController;
import explorer.core.file.data.DataScanner.DataCategory;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

/**
 * 这个Activity表示在恢复一侧
 * acts as the container Activity for the files transfer procedure.
 */
public class CloneClientActivity extends Activity implements TransferService.TransferListener
{
    /**
     * A <code>TextView</code> located in action bar
     * showing header which indicates what "phase" we are in
     */
    private TextView titleText;
    /**
     * A <code>Button</code> located in action bar,
     * working as "back key"
     */
    private Button returnButton;
    /**
     * A <code>ImageView</code> located in action bar
     */
    private ImageView rightImage;
    /**
     * A "place holder" <code>Fragment</code>.
     */
    private ClonePlaceholderFragment pendingFragment;
     /**
     * The container <code>Fragment</code> acts as "parent fragment",
     * working as workflow controller of the whole clone process.
     */
    private CloneClientFragment transferFragment;
    /**
     * A corresponding file explorer
     * For the data that the user plans to recover but not decided now
     * the user can choose through this "mini fileexplorer"
     */
    private ReceivedExplorerFragment fileFragment;
    /**
     * The majority of data transferring background work is done in this <code>TransferService</code>
     */
    private TransferService transferService;
    /**
     * A <code>TransferProgressFragment</code> working as
     * "progress bar fragment", displaying the statistics of the ongoing transferring process.
     */
    private TransferProgressFragment discoverFragment;
    /**
     * A mapping for each data category.
     */
    private static HashMap<MsgType, DataCategory> typeToFileType = new HashMap<MsgType, DataCategory>();
    /**
     * Point to the current fragment we are interested in
     */
    public Fragment currentFragment;
    
    private static final String TAG = CloneClientActivity.class.getSimpleName();
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    
    private boolean serviceBound = false;
    
    private ArrayList<String> appList = new ArrayList<String>();
    private ArrayList<String> photoList = new ArrayList<String>();
    private ArrayList<String> audioList = new ArrayList<String>();
    private ArrayList<String> videoList = new ArrayList<String>();

    /**
     * 为了获得Back键的响应，这个接口是有用的。
     *
     */
    public interface BackHandler
    {
        /**
         * Returns true when the fragment consumed the back key, so onBackPressed skips the default
         * behaviour.
         */
        boolean handleBack();
    };

    private void showTransferFragment()
    {
        // On recreation, the fragment manager may already hold a fragment under
        // CloneClientFragment.TAG. That instance is reused and not added again, so the container
        // never gets a duplicate.
        if (transferFragment == null)
        {
            transferFragment = (CloneClientFragment)getFragmentManager().findFragmentByTag(CloneClientFragment.TAG);
            if (transferFragment != null)
            {
                currentFragment = transferFragment;
                return;
            }
            transferFragment = new CloneClientFragment();
        }
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.add(R.id.fragment_container, transferFragment, CloneClientFragment.TAG);
        t.commit();
        currentFragment = transferFragment;
    }

    
    /***
     * Progress of a data type, forwarded to the progress fragment.
     */
    
    @Override
    public void onAllSuccess(final MsgType type, final long max, final long value)
    {
        // Every listener callback posts to the UI thread before touching fragments, and does
        // nothing while discoverFragment has not yet been created by getDiscoverFragment.
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if(discoverFragment == null)
                    return;
                discoverFragment.onTransferStart(type, max, value);
            }
        }); 
    }

    /***
     * connection established between two peers,
     * it is time we display business-related interface on device
     *
     */
    @Override
    public void onAddStart()
    {
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // Hides the clone_discover frame, replaces the container with the progress
                // fragment, empties the four per-type file lists and zeroes the progress counters,
                // so a new transfer starts from a clean state.
                FrameLayout fm = (FrameLayout)findViewById(R.id.clone_discover);
                fm.setVisibility(FrameLayout.GONE);
                // the placeholder is never assigned, so this branch is not expected to run
                if(pendingFragment != null)
                    throw new NullPointerException();
                else 
                {   
                    //show actual business SubFragment and reset its counters
                    Fragment fg = getDiscoverFragment();
                    if (fg != null)
                    {
                        showFragment(fg);
                        clearFileLists();
                    }
                    if(discoverFragment != null)
                        discoverFragment.resetCounters();
                }
            }
            
        });
    }
    
    @Override
    public void onAddEnd()
    {
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if(discoverFragment == null)
                    return;
                discoverFragment.onTransferComplete();
            }
            
        });
    }
    
    @Override
    public void onError(TransferService.TransferError error)
    {
        String msg = "Transfer error ended, error type:" + error;
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if(discoverFragment == null)
                    return;
                discoverFragment.onTransferComplete();
            }
            
        });
    }

    /***
     * @param type type field of selected file item(photo/video/...)
     * @param name name of file
     * @param path path of file
     * @param size size of file
     * */
    @Override
    public void onItemStart(final MsgType type, String name, final String path,final long size)
    {
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if(discoverFragment == null)
                    return;
                discoverFragment.onItemStart(type, path, size);
            }
            
        });
    }

    /**
     * static map defining relationship
     * between specific type of files and correspond file explorer category
     */
    static
    {
        typeToFileType.put(MsgType.SD_TYPE_SMS, DataCategory.Sms);
        typeToFileType.put(MsgType.SD_TYPE_BOOKMARK, DataCategory.Bookmark);
        typeToFileType.put(MsgType.SD_TYPE_CALLLOG, DataCategory.CallLog);
        typeToFileType.put(MsgType.SD_TYPE_CONTACT, DataCategory.Contact);
        typeToFileType.put(MsgType.SD_TYPE_APP, DataCategory.Apk);
        typeToFileType.put(MsgType.SD_TYPE_PHOTO, DataCategory.Picture);
        typeToFileType.put(MsgType.SD_TYPE_AUDIO, DataCategory.Music);
        typeToFileType.put(MsgType.SD_TYPE_VIDEO, DataCategory.Video);
    }

    /**
     * Passes the finished item's path and size to the progress fragment's onItemProgress.
     */
    @Override
    public void onItemEnd(final MsgType type, final String name, final String path,final long size)
    {
        String msg = "File received: name: " + name + "  size: " + size;
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if(discoverFragment == null)
                    return;
                discoverFragment.onItemProgress(type, path, size);
            }
            
        });
    }


    

    /**
     * Item progress updated
     */
    @Override
    public void onItemProgress(final MsgType type, final long max, final long value)
    {
        this.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                /*
                 * 如果收到消息时我们已经不在这个界面
                 * 则不显示
                 */
                if(discoverFragment == null)
                    return;
                discoverFragment.onBytesProgress(type, max, value);
            }
            
        });
        
    }
    
    
    /**
     * Called from onAddStart, so lists handed out by getFileList are emptied in place whenever a
     * new transfer starts.
     */
    public void clearFileLists() {
        this.appList.clear();
        this.photoList.clear();
        this.audioList.clear();
        this.videoList.clear();
    }

    /**
     * Returns the progress fragment, creating it if needed
     */
    public Fragment getDiscoverFragment()
    {
        // Created lazily, so the listener callbacks ignore progress until onAddStart or a caller
        // of this method has created it.
        if(discoverFragment == null)
            discoverFragment = new TransferProgressFragment();
        return discoverFragment;
    }
    
    /*
     * Fragment that represents the file explorer that allows to select
     * the files you want to transfer
     */
    public Fragment getFileFragment()
    {
        if(fileFragment == null)
            fileFragment = new ReceivedExplorerFragment();
        return fileFragment;
    }


    /**
     * Handles the barcode scan result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseActivityResult returns null for request codes that are not from the scanner, and
        // those go to the default handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null)
        {
            String contents = result.getContents();
            if (contents != null)
            {
                // 扫描条码得到了正确的情况下，
                // 格式为这样的内容：P:12345678;S:WiFiSSID;T:hot;
                if ((contents.contains("P:")) && contents.contains("T:") && contents.contains("S:"))
                {
                    // Each field runs from its two-letter key to the next ';', so every field must
                    // end with ';'. For "P:12345678;S:WiFiSSID;T:hot;", P is found at 0 and its
                    // ';' at 10, so substring(2, 10) gives "12345678". S is found at 11, and in
                    // "S:WiFiSSID;T:hot;" the ';' is at 10, giving "WiFiSSID".
                    int start = contents.indexOf("P:");
                    String passwordText = contents.substring(start);
                    start = passwordText.indexOf(";");
                    String password = passwordText.substring(2, start);

                    start = contents.indexOf("T:");
                    String typeText = contents.substring(start);
                    start = typeText.indexOf(";");
                    String type = typeText.substring(2, start);

                    start = contents.indexOf("S:");
                    String ssidText = contents.substring(start);
                    start = ssidText.indexOf(";");
                    String ssid = ssidText.substring(2, start);

                    WifiConnector conn = WifiConnector.getInstance(this);
                    conn.connect(ssid, password);
                    String showSsid = ssid;
                    // For these SSIDs only the text after the last '-' is shown, so
                    // "mytestap-abc-XY" is displayed as "XY".
                    if (ssid.startsWith("mytestap"))
                    {
                        start = ssid.lastIndexOf("-");
                        showSsid = ssid.substring(start + 1);
                    }
                    transferFragment.showConnecting(showSsid);
                }
                else
                {
                    // A scan without the expected fields, or a cancelled scan, shows the scan icon
                    // again so the user can retry.
                    setRightVisible(true);
                }
            }
            else
            {
                setRightVisible(true);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * 为了支持Back按键的响应，这里需要处理
     * 
     */
    @Override
    public void onBackPressed()
    {
        // The default back behaviour runs only when the current fragment is not a BackHandler or
        // declines the key.
        if (!(currentFragment instanceof BackHandler) ||
            !((BackHandler)currentFragment).handleBack())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.e("UI.CloneClientActivity", "CloneClientActivity: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clone_discover_activity);
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        // Clears both global flags so a new session does not inherit a stop or cancel from an
        // earlier one.
        AppGlobals.transferCancelled = false;
        AppGlobals.receiverStopped = false;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.common_view_title_bar);
        // A mask with value 0 clears the home and title display options, leaving only the custom
        // title-bar view.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        // These ids come from the action bar's custom view set just above, so this lookup must
        // follow setCustomView.
        titleText = (TextView)(this.findViewById(R.id.title_text));
        returnButton = (Button)(this.findViewById(R.id.return_view));
        rightImage = (ImageView)(this.findViewById(R.id.right_imageview));

        returnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        setRightVisible(true);

        rightImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WifiController.getInstance(CloneClientActivity.this);
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                // Refuses to scan while this device's own hotspot is on and asks the user to turn
                // it off by hand.
                if (WifiController.isApEnabled(wifiManager))
                {
                    Toast.makeText(CloneClientActivity.this, R.string.manually_close_hotspot,
                                   Toast.LENGTH_SHORT).show();
                    return;
                }

                // After starting the scan, marks the connection as established and hides the icon
                // until onActivityResult shows it again on a bad or empty result.
                scanBarcodeCustomLayout(null);
                transferFragment.connectionManager.setConnected(true);
                setRightVisible(false);

            }
        });
        setTitleText(R.string.clone_clone_client_title);
        showTransferFragment();
        
    }

    @Override
    protected void onDestroy()
    {
        stopTransferService();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The wake lock is acquired in every onResume and released in every onPause, so the screen
        // stays fully on only while the activity is in the foreground.
        wakeLock.release();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        wakeLock.acquire();
    }

    /**
     * Returns the activity's own live list for apps, photos, audio or video, so additions by
     * callers are shared. It returns null for any other message type.
     */
    public ArrayList<String> getFileList(MsgType type) {
        ArrayList<String> fileList = null;
        switch (type) {
            case SD_TYPE_APP:
                fileList = this.appList;
                break;
            case SD_TYPE_PHOTO:
                fileList = this.photoList;
                break;
            case SD_TYPE_AUDIO:
                fileList = this.audioList;
                break;
            case SD_TYPE_VIDEO:
                fileList = this.videoList;
                break;
        }

        return fileList;
    }

    public void showFragment(Fragment fr)
    {
        Assert.assertNotNull(fr);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        // Each shown fragment goes on the back stack and becomes currentFragment, so the back key
        // first reaches it and then pops back to the previous one.
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.replace(R.id.fragment_container, fr);
        t.addToBackStack(null);
        t.commit();
        currentFragment = fr;
    }
    
    public void setReturnVisible(boolean isVisible)
    {
        returnButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 扫描条码
     */
    public void scanBarcodeCustomLayout(View view)
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        // Limits the scan to QR codes in any orientation with no beep, and the result arrives in
        // onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        String scanningPrompt = getResources().getString(R.string.Scanning);
        integrator.setPrompt(scanningPrompt);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();

    }

    public static class ClonePlaceholderFragment extends ConfirmDialogFragment
    {
        @Override
        public void onConfirmed()
        {
        }

        @Override
        public void onCancelled()
        {
        }
    }

    public void setTitleText(int titleResId)
    {
        titleText.setText(titleResId);
    }
    
    public void setTitleText(String title)
    {
        titleText.setText(title);
    }
    
    public void setRightVisible(boolean isVisible)
    {
        // Uses INVISIBLE, not GONE, so the title bar keeps its layout when the icon is hidden.
        rightImage.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void showFileSelection(MsgType type, ArrayList<String> files)
    {
        getFileFragment();
        if (fileFragment != null)
        {
            // Types missing from typeToFileType, such as any type other than the eight mapped in
            // the static block, give a null category to setMode.
            DataCategory dCategory = typeToFileType.get(type);
            fileFragment.setMode(dCategory);
            fileFragment.setReceivedPaths(files);
            showFragment(fileFragment);
        }
    }
    
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Registers this activity as the transfer listener as soon as the binding is live, and
            // from then on the service's progress calls reach the callbacks above.
            transferService = ((TransferService.LocalBinder)service).getService();
            transferService.setTransferListener(CloneClientActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    
    public void startTransferService() 
    {
        Intent intent = new Intent();
        intent.setClass(AppGlobals.appContext, TransferService.class);
        intent.putExtra("bDeviceToDevice", 1);
        startService(intent);
        
        // Flag 1 is BIND_AUTO_CREATE. The result records whether binding succeeded so
        // stopTransferService unbinds only in that case.
        serviceBound = bindService(intent, serviceConnection, 1);
    }
    
    public void stopTransferService() {
        // The service is both started and bound, so it ends only after it is unbound and also
        // stopped with stopService.
        if( serviceBound ) {
        	unbindService(serviceConnection);
        }
        serviceBound = false;
        Intent intent = new Intent();
        intent.setClass(AppGlobals.appContext, TransferService.class);
        stopService(intent);
    }
}
