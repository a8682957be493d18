/*
 * Checks a remote version descriptor against the installed version and, on request, downloads,
 * verifies and installs a newer APK. The constructor starts the check on a background thread and
 * reports the outcome to the given Handler as one of the message codes declared here. downLoadApk
 * uses the VersionInfo that the check stored, so it must run only after UPDATA_CLIENT has been
 * delivered. The static _context is read by both the version lookup and the download path, so it
 * should be set before construction.
 */
package com.galvador.syncdroid.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galvador.syncdroid.R;
import com.galvador.syncdroid.SDConstant;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpdate {
	private Handler handler;
	private VersionInfo info;
	private static String TAG=CheckUpdate.class.getSimpleName();
	// 0 代表 无需更新
	public final static int UPDATA_NONEED = 0;
	// 1 代表 需要更新
	public final static int UPDATA_CLIENT = 1;
	public final static int GET_UNDATAINFO_ERROR = 2;
	public final static int SDCARD_NOMOUNTED = 3;
	public final static int DOWN_ERROR = 4;
	
	int localVersion;
	
	public static Context _context = null;
	
	public CheckUpdate(Handler h, int versionCode){
	   this.handler = h;
	   this.localVersion = versionCode;	  
	   
		try {
			// Replaces the passed versionCode. If the lookup throws, for example when _context is
			// still null, the passed value stays in use.
			localVersion = getVersionCode();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		CheckVersionTask cv = new CheckVersionTask();
		new Thread(cv).start();
	   
	}
	
	private int getVersionCode() throws Exception{
		PackageManager packageManager = _context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(_context.getPackageName(), 0);
		// When _context is the main context, the version is reported as 100 instead of the
		// package's versionCode.
		return (_context == SDConstant.mainContext)?100:packInfo.versionCode;
	}
	
	
	public class CheckVersionTask implements Runnable{		
		
		public void run() {
			try {	
				String path = SDConstant.apk_version_url;
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();		    
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				info =VersionParser.parse(is);
				// A remote version equal to or below the local one means no update. For example,
				// remote 100 against local 100 sends UPDATA_NONEED.
				if(info.getVersion() <= localVersion){
					Log.i(TAG,"版本号相同无需升级");
					Message msg = new Message();
					 msg.what = UPDATA_NONEED;
					handler.sendMessage(msg);
				
				} else {
					Log.i(TAG,"版本号不同 ,提示用户升级 ");
					Message msg = new Message();
					msg.what = UPDATA_CLIENT;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {				
				// Any failure, including a connect timeout after 5000 ms or a parse error, is
				// reported as GET_UNDATAINFO_ERROR.
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}			
		}		
	}
	
	
	public void downLoadApk(){
		
	    if(_context == null){
	    	Toast.makeText(SDConstant.mainContext, "download error", Toast.LENGTH_LONG).show();
	    	return;
	    }
		final ProgressDialog pd;   
		pd = new  ProgressDialog(_context);     
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);     
        pd.setMessage(_context.getString(R.string.download_msg));
        pd.show();
		new Thread(){
			 
			public void run(){
				try {
					File file = ApkDownloader.download(info.getUrl(), pd); 
					 sleep(1000);
					// The downloaded file is deleted and the install is skipped unless its
					// signature matches the installed app's; the thrown exception is reported to
					// the handler as DOWN_ERROR.
					if (!UpdateManager.matchesInstalledSignature(_context, file)) {
						file.delete();
						throw new Exception("package check failed");
					}
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					 Message msg = new Message();
					  msg.what = DOWN_ERROR;
					  handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
		
	}
 /**
  * 安装APK文件
  */
	protected void installApk(File file) {
		// When no SD card space is reported, the file is made readable by other users (mode 604)
		// before the install intent is started.
		if (SDConstant.getSDCardAvailableSizeMB() <=0 ){
			String[] args = new String[] {"chmod", "604", file.getAbsolutePath()};
			Log.v(TAG, file.getAbsolutePath());
			SDConstant.ChangeFileAuthority(args);
			
		}
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		_context.startActivity(intent);
		
	}


}
