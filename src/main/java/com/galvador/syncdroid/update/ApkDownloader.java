/*
 * Downloads a URL into SyncDroid.apk, placed under the directory prefix that
 * AppGlobals.buildBaseDir writes into the buffer. It updates a ProgressDialog in kilobytes as
 * bytes arrive and returns the file.
 */
package com.galvador.syncdroid.update;

import android.app.ProgressDialog;

import com.galvador.syncdroid.AppGlobals;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {
	public static File download(String urlStr, ProgressDialog dialog)
			throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		// The maximum is the content length in KB by integer division. For example, 2,560,000
		// bytes gives 2500, and an unknown length of -1 gives 0.
		dialog.setMax( conn.getContentLength()/1024 );
		InputStream is = conn.getInputStream();

		StringBuffer tmpDir = new StringBuffer();
		AppGlobals.buildBaseDir(tmpDir, true);
		File file = new File( tmpDir+"SyncDroid.apk");
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total=0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					dialog.setProgress(total/1024);			
				}
			} finally {
				fos.close();
			}
		} finally {
			// The connection is disconnected even if closing the streams throws.
			try {
				bis.close();
				is.close();
			} finally {
				conn.disconnect();
			}
		}
		return file;
	}

}
