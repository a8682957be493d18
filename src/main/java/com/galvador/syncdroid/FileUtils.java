/*
 * Static helpers for copying, deleting and hashing files, formatting sizes and times, and checking
 * app and network state. copyFile sends any destination outside primary external storage to
 * copyToDocumentFile. That method asks findDocumentFile to resolve or create the target under the
 * document tree URI saved in the "Settings" preferences. These paths, and isNetworkAvailable, read
 * AppGlobals.appContext, so init must run before they do. All three copy methods call CopyCallback
 * after each chunk of up to 1024 bytes and stop copying once it returns false.
 */
package com.galvador.syncdroid;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;

public class FileUtils {
	/**
	 * Sets AppGlobals' application context again; SmsChgBroadcastReceiver calls it on each broadcast.
	 */
	public static void init(Context context){
		AppGlobals.appContext = context.getApplicationContext();
	}

	/**
	 * Deletes depth-first, because File.delete fails on a folder that still has entries. A null
	 * listing is skipped, and the results of the delete calls are ignored.
	 */
	public static void deleteRecursively(File dir){
		if(dir.isDirectory()){
			File []fs = dir.listFiles();
			if(fs != null){
				for (File f : fs) {
					deleteRecursively(f);
				}
			}
		}
		
		dir.delete();
	}
	
	/**
	 * currentByte is the running total written so far, and totalByte is the source file length.
	 */
	public static interface CopyCallback{
		/**
		 * @return true: continue copy, false: cancel copy
		 */
		public boolean onProgress(long currentByte, long totalByte);
	}
	
	/**
	 * Picks the largest unit that holds at least one whole step. For example, 3145728 bytes gives
	 * ms=3 and gs=0, so the result is "3.00MB". With "###.00", 512 bytes formats as ".50", and the
	 * check below turns that into "0.50KB".
	 */
	public static String formatSize(long size){
		String result = "";
		long ms = size/1024/1024;
		long gs = ms/1024;
		DecimalFormat f = new DecimalFormat("###.00");
		if(gs > 0){
			result = f.format((double)size/1024d/1024d/1024d)+"GB";
		}else if(ms > 0){
			result = f.format((double)size/1024d/1024d)+"MB";
		}else{
			result = f.format((double)size/1024d)+"KB";
		}
		
		if(result.indexOf(".") == 0){
			result = "0" + result;
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the whole source was written without cancellation. Any exception is
	 * caught and printed, and false is returned.
	 */
	public static boolean copyFile(File src ,File dest,CopyCallback callback){
		long currentByte = 0;
		long total = 0;
		boolean cancel = false;
		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		try{
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String dst = dest.getAbsolutePath();
			// The prefix test compares the plain absolute path strings.
			if(!dst.startsWith(sdcardPath)){
				// Targets outside primary storage go through the document tree
				success = FileUtils.copyToDocumentFile(AppGlobals.appContext, src, dest, callback);
			}else {
				os = new FileOutputStream(dest);
				is = new FileInputStream(src);
				total = src.length();
				int byteCount;
				byte[] bytes = new byte[1024];
				
				// The loop ends when read returns -1 at end of stream. The data is written before
				// the callback runs, so a cancel still keeps the last chunk.
				while ((byteCount = is.read(bytes)) > 0) {
					os.write(bytes, 0, byteCount);
					currentByte += byteCount;
					if(callback != null){
						if(!callback.onProgress(currentByte, total)){
							cancel = true;
							break;
						}
					}
				}
				// The streams are closed again in the finally block, which covers the exception
				// path as well.
				os.close();
				is.close();
				success = !cancel;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Writes to dest plus ".tmp" and renames it onto dest only after a full copy. dest is
	 * therefore left unchanged on cancel, on a failed rename or on an IOException, and in each of
	 * those cases the temporary file is deleted.
	 */
	public static boolean copyFileAtomic(File src, File dest, CopyCallback callback){
		long currentByte = 0;
		long total = 0;
		boolean cancel = false;
		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		File oldFile = new File(dest.getAbsolutePath() + ".tmp");
		try{
			is = new FileInputStream(src);
			os = new FileOutputStream(oldFile);
			total = src.length();
			int byteCount;
			byte[] bytes = new byte[1024];
			
			while ((byteCount = is.read(bytes)) > 0) {
				os.write(bytes, 0, byteCount);
				currentByte += byteCount;
				if(callback != null){
					if(!callback.onProgress(currentByte, total)){
						cancel = true;
						break;
					}
				}
			}
			
			os.close();
			is.close();
			
			if(cancel){
				oldFile.delete();
				success = false;
			}else if(!oldFile.renameTo(dest)){
				oldFile.delete();
				success = false;
			}else {
				success = true;
			}
			
		}catch (IOException e) {
			e.printStackTrace();
			oldFile.delete();
			success = false;
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return success;
	}

	/**
	 * Opens the target through findDocumentFile with createFile true, so missing folders and the
	 * file itself are created. Returns false if no output stream could be opened, if the callback
	 * cancels, or if any exception is caught.
	 */
	public static boolean copyToDocumentFile(Context context, File source, File target, CopyCallback callback) {

		FileInputStream inputStream = null;
		OutputStream outputStream = null;
		final long total;
		long currentByte = 0;
		boolean success = true;
		try {
			inputStream = new FileInputStream(source);
			total = source.length();

			// Called with the full absolute path. findDocumentFile skips the leading storage
			// segments itself.
			DocumentFile documentFile = findDocumentFile(context, target.getAbsolutePath(), true);

			outputStream = (documentFile == null) ? null : context.getContentResolver().openOutputStream(documentFile.getUri());
			success = (null != outputStream);

			if (null != outputStream) {
				byte[] buf = new byte[1024];
				while (true) {
					final int readNum = inputStream.read(buf);
					if (readNum == -1) {
						break;
					}
					outputStream.write(buf, 0, readNum);
					currentByte += readNum;
					if (callback != null) {
						if (!callback.onProgress(currentByte, total)) {
							success = false;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e("Error when copying file from " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), "" + e);
			success = false;
		} finally {
			// The close calls sit in their own catch blocks, so a null stream (when opening
			// failed) does not hide the result.
			try {
				inputStream.close();
			} catch (Exception e2) {
			}
			try {
				outputStream.close();
			} catch (Exception e2) {
			}
			try {
				inputStream = null;
			} catch (Exception e2) {
			}
			try {
				outputStream = null;
			} catch (Exception e2) {
			}
		}
		return success;
	}

	/**
	 * Formats in the device's current time zone as year.month.day hour:minute, with each field
	 * zero-padded.
	 */
	public static String formatTime(long time){
		Time lastTime = new Time(Time.getCurrentTimezone());
		lastTime.set(time);
		return lastTime.format("%Y.%m.%d %H:%M");
	}
	
	public static long currentTimeMillis(){
		Time lastTime = new Time(Time.getCurrentTimezone());
		lastTime.setToNow();
		return lastTime.toMillis(true);
	}
	/**
	 * Walks the path segment by segment from the saved tree root. For example,
	 * "/storage/card/Backup/a.txt" splits into ["", "storage", "card", "Backup", "a.txt"], so the
	 * walk starts at "Backup". Existing segments are reused. A missing middle segment becomes a
	 * new folder when createFile is true; otherwise the method returns null. A missing last
	 * segment is always created as a file with an empty MIME type.
	 */
	public static DocumentFile findDocumentFile(Context context, String path, boolean createFile) {

		SharedPreferences preferences = AppGlobals.appContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String rootDocUri = preferences.getString("rootDocUri", "");
		DocumentFile rootDocFile = DocumentFile.fromTreeUri(AppGlobals.appContext, Uri.parse(rootDocUri));
		final String[] splitArray = path.split("/");

		DocumentFile mDocumentFile = rootDocFile;
		// Path segments before index 3 are the storage root covered by the tree URI
		for (int i = 3; i < splitArray.length; i++) {
			DocumentFile documentFile2 = mDocumentFile.findFile(splitArray[i]);
			if (documentFile2 == null) {
				if (i < splitArray.length - 1) {
					if (createFile) {
						mDocumentFile = mDocumentFile.createDirectory(splitArray[i]);
					} else {
						return null;
					}
				} else {
					mDocumentFile = mDocumentFile.createFile("", splitArray[i]);
				}

			} else {
				mDocumentFile = documentFile2;
			}

		}
		return mDocumentFile;

	}
	/**
	 * Returns the digest as 32 lowercase hex characters, or an empty string if the file cannot be
	 * opened or read.
	 */
	public static String md5(String fname) {
		String str = new String("");
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream fis = new FileInputStream(new File(fname));
			DigestInputStream dis = new DigestInputStream(fis, md);
	
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
	
			while (true) {
				// Reads the raw stream and feeds the digest by hand, so each byte is counted
				// exactly once.
				bytesRead = fis.read(buffer);
	
				if (bytesRead > 0) {
					md.update(buffer, 0, bytesRead);
				}
	
				if (bytesRead == -1) {
					break;
				}
			}
			fis.close();
			byte[] digest = md.digest();
	
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 keeps two hex digits per byte. For example, 0x0a becomes 266, which
				// is "10a" in hex, and substring(1) leaves "0a".
				str += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}
	
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;

	}
	
	/**
	 * Finds the running process whose name matches the package name. It returns false when no such
	 * process is listed.
	 */
	public static boolean isInBackground(final Context context) { 
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
	    
	    for (RunningAppProcessInfo task : tasks) { 
	        if (task.processName.equals(context.getPackageName())) {
	            // 400: background/cached, 230: perceptible
	            if(task.importance != 400
	            		&& task.importance != 230){
	            	String.format("Foreground App:", task.processName);
	            	FileUtils.class.toString();
	            	return false;
	            }else{
	            	String.format("Background App:", task.processName);
	            	FileUtils.class.toString();
	            	return true;
	            }
	           
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Rejects a name that contains any of the listed characters. An empty name passes, and a null
	 * name throws NullPointerException at length().
	 */
	public static boolean isValidFileName(String fileName){
		int len = fileName.length();
		char[] buf = new char[len];
		fileName.getChars(0, len, buf, 0);

		for(int i = 0; i < len; i++){
			if("|\\?*<\":>+/'".indexOf(buf[i],0) >= 0){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Uses the application context held by AppGlobals. Returns true only when there is an active
	 * network and it reports itself available.
	 */
	public static boolean isNetworkAvailable()
	{
		Context context = AppGlobals.appContext;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity.getActiveNetworkInfo() != null)
		{
			return connectivity.getActiveNetworkInfo().isAvailable();
		}

		return false;
	}
	
}
