/*
 * Checks a remote version file against the installed version code on a background thread. It
 * reports the outcome to the caller's Handler as a message code: 1 when a newer version exists, 0
 * when it does not, and 2 when the check fails. downloadApk then fetches the APK from the parsed
 * URL, deletes it unless its package name and signatures match the installed app, and opens the
 * system installer. Any failure in that step sends code 4. The static context is used by the
 * version lookup, the download and the install.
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
import android.widget.Toast;

import com.galvador.syncdroid.R;
import com.galvador.syncdroid.AppGlobals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {
	private static String logTag = "a";

	private Handler handler;
	/**
	 * Written by the check thread and read by downloadApk. If no check has parsed it, the download
	 * throws and code 4 is sent.
	 */
	private VersionInfo updateInfo;
	int currentVersion;
	public static Context context;

	public UpdateManager(Handler handler, int currentVersion) {
		this.handler = handler;
		this.currentVersion = currentVersion;
		try {
			// The value passed in is kept only when this lookup throws, for example while context
			// is still null.
			this.currentVersion = getCurrentVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Runnable task =new VersionCheckTask();
		new Thread(task).start();
	}
	
	private int getCurrentVersion() throws PackageManager.NameNotFoundException{
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			// fixed version code when running with the application context
			if(context==AppGlobals.appContext){
					return 100; 				
			}else{
				return info.versionCode;
			}
	}
	
	public class VersionCheckTask implements Runnable {

		@Override
		public void run() {  //获取最新版本号
			try {
				String url=AppGlobals.apkVersionUrl;
				URL updateURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) updateURL.openConnection();
				conn.setConnectTimeout(5000);
				InputStream xml = conn.getInputStream();
				updateInfo = VersionParser.parse(xml);
				
				// The comparison is strictly greater, so an equal remote version reports 0.
				if(updateInfo.getVersion()>currentVersion ){
					Message m = new Message();
					m.what = 1;
					handler.sendMessage(m);
				}else {
					Message m = new Message();
					m.what = 0;
					handler.sendMessage(m);
				}
			} catch (Exception e) {
				Message m = new Message();
				m.what = 2;
				handler.sendMessage(m);
				e.printStackTrace();
			}
		}
		
	}
	
	public void downloadApk() {
		// With no context the dialog cannot be built, so only a toast on the application context
		// is shown.
		if(context == null) {
			Toast.makeText(AppGlobals.appContext, "download error", Toast.LENGTH_LONG).show();
			return;
		}
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(context.getString(R.string.download_msg));
		dialog.show();
		new Thread() {
			public void run() {
				try {
					File file = ApkDownloader.download(updateInfo.getUrl(), dialog);
					// A failed signature check deletes the file and throws, which sends code 4
					// instead of installing.
					if (!matchesInstalledSignature(context, file)) {
						file.delete();
						throw new SecurityException("package signature mismatch");
					}
					Thread.sleep(1000);
					installApk(file);
					dialog.dismiss();
				} catch (Exception e) {
					Message m = new Message();
					m.what = 4;
					handler.sendMessage(m);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Returns true only when the archive parses, carries signatures and has this app's package
	 * name, and its signature array equals the installed one element by element in order.
	 */
	static boolean matchesInstalledSignature(Context context, File file) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		return Arrays.equals(archive.signatures, installed.signatures);
	}
	
	protected void installApk(File file) {
		// When AppGlobals reports no available external card space, chmod 604 gives read access to
		// others on the downloaded file.
		if( AppGlobals.getExtCardAvailableMb()<=0 ) {
			String[] args = { "chmod", "604", file.getAbsolutePath() };
			String command = file.getAbsolutePath();
			AppGlobals.execCommand(args);
		}	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(android.net.Uri.fromFile(file), "application/vnd.android.package-archive"); 
		context.startActivity(intent);
	}
	
}
