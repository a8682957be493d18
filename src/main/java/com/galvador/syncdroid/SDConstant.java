/*
 * Gathers static helpers for storage sizes, the app's data folders, file reading and logging,
 * shell commands and the Wi-Fi address. Most path helpers go through appDataPath, which picks an
 * app folder on external storage or falls back to appPath, and then append a file or folder name.
 * mainContext must be set before the Wi-Fi helpers or getSDCardSizeInfoMB run, and appPath must be
 * set before appDataPath can fall back to internal storage.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SDConstant {
	public static String apk_version_url = "http://updates.example/apk_version.xml";
	public static String PROGRAM_FOLDER_NAME = "anvSyncDroid";
	public static Context mainContext = null;
	public static String appPath = null;
	/**
	 * Converts block count times block size to MB with two integer divisions. For example,
	 * 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes and 3906 MB, with the fraction
	 * dropped. blockSize is a long, so the product is computed in long.
	 */
	static public long getTotalInternalMemorySizeMB(){
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long totalBlocks = stat.getBlockCount(); 
		return totalBlocks * blockSize/1024/1024; 
	}
	
	/**
	 * Uses the same arithmetic as the total, but counts only the blocks available to the app
	 * rather than all blocks.
	 */
	static public long getAvailableInternalMemorySizeMB(){
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long availableBlocks = stat.getAvailableBlocks(); 
		return availableBlocks * blockSize/1024/1024; 
	}
	
	/**
	 * Returns 0 rather than a size when external storage is not mounted.
	 */
	static public long getSDCardTotalSizeMB(){ 
		long totalSizeMBLong = 0;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) { 
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			long blockSize = stat.getBlockSize(); 
			long totalBlocks = stat.getBlockCount(); 
			totalSizeMBLong = totalBlocks * blockSize/1024/1024;
		} 
		return totalSizeMBLong;
	}
	/**
	 * Returns {total MB, available MB} summed over StorageVolumeFinder's volumes. Returns null when
	 * AppGlobals.isExternalMounted() is false.
	 */
	static public Vector<Long> getSDCardSizeInfoMB(){ 
		// total size, available size
		if (AppGlobals.isExternalMounted()) {
		     long totalBytes = 0;
		     long availableBytes = 0;
			
			Iterator<Map.Entry<String, File>> it = StorageVolumeFinder.getStorageVolumes(mainContext).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, File> pairs = it.next();
				Log.v("SDConstant", pairs.getKey() + " : " + pairs.getValue());
				StatFs stat = new StatFs(pairs.getValue().getPath());
				// each volume's own block size
				totalBytes += (long) stat.getBlockCount() * stat.getBlockSize();
				availableBytes += (long) stat.getAvailableBlocks() * stat.getBlockSize();
			} 
	  		  
			// Sizes are summed in bytes and converted once at the end, so rounding applies only to
			// the totals and not to each volume.
			Long totalSizeMBLong = totalBytes/1024/1024; 
			Long avaliableSizeMBLong = availableBytes/1024/1024;
			Vector<Long> vector = new Vector<Long>();
			vector.add(totalSizeMBLong);
			vector.add(avaliableSizeMBLong);
			return vector;
		}
		return null;
	}

	static public long getSDCardAvailableSizeMB(){ 
		long avaliableSizeMBLong = 0;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) { 
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			long blockSize = stat.getBlockSize(); 
			long availableBlocks = stat.getAvailableBlocks(); 
			avaliableSizeMBLong = availableBlocks * blockSize/1024/1024;
		} 
		return avaliableSizeMBLong;
	}

	static public boolean SDCardIsMounted() {
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Appends a folder path ending in '/' to sbPath and returns true on every path. External
	 * storage is chosen only when it is mounted, at least 20 MB is free, and the program folder
	 * exists or can be created; otherwise appPath plus '/' is used. For example, with 15 MB free
	 * the internal path is appended even though the card is mounted.
	 */
	static public boolean appDataPath(StringBuffer sbPath) {
		boolean bSDCard = false;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			// 可用空间太少，则使用内置空间
			if (getSDCardAvailableSizeMB() < 20)
				bSDCard = false;
			else {
				String sPath = Environment.getExternalStorageDirectory() + "/" + PROGRAM_FOLDER_NAME + "/";
				File fFolder = new File(sPath);
				if (!fFolder.exists()) {
					if (fFolder.mkdirs()) 
						bSDCard = true;
				} else
					bSDCard = true;
				if (bSDCard)
					sbPath.append(sPath);
			}
		}
		// 若内置空间使用
		if (!bSDCard) {
			sbPath.append(appPath + "/");
		}
		return true;
	}

	/**
	 * Joins the folder chosen by appDataPath with the program folder name and a '_crash.log'
	 * suffix.
	 */
	static public String crashLogPathName() {
		String fileName = PROGRAM_FOLDER_NAME + "_crash.log";
		StringBuffer sbPath = new StringBuffer();
		String pathName = null;
		boolean bSDCardOk = SDConstant.appDataPath(sbPath);
		if(bSDCardOk) {
			String sPath = new String(sbPath);
			pathName = sPath + fileName;
		}
		return pathName;
	}

	/**
	 * Resolves the path again on every call, so if free space crosses the 20 MB limit between
	 * calls, logToFile and deleteLogFile can end up on different storage.
	 */
	static public String logPathName() {
		String fileName = PROGRAM_FOLDER_NAME + ".log";
		StringBuffer sbPath = new StringBuffer();
		String pathName = null;
		boolean bSDCardOk = SDConstant.appDataPath(sbPath);
		if(bSDCardOk) {
			String sPath = new String(sbPath);
			pathName = sPath + fileName;
		}
		return pathName;
	}

	/**
	 * Creates the camera folder under external storage if it is absent and returns its path,
	 * without checking whether the storage is mounted.
	 */
	static public String cameraPath() {
		String pathString = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
		File fFolder = new File(pathString);
		if (!fFolder.exists()) {
			fFolder.mkdirs();
		}
		return pathString;
	}
	/**
	 * Returns the Picture subfolder of the app data folder and creates it if needed. videoPath and
	 * audioPath follow the same pattern with Video and Audio.
	 */
	static public String picturePath() {
		StringBuffer sbPath = new StringBuffer();
		String dirPath = null;
		boolean bSDCardOk = SDConstant.appDataPath(sbPath);
		if(bSDCardOk) {
			dirPath = sbPath.toString() + "Picture";
			File fFolder = new File(dirPath);
			if (!fFolder.exists()) {
				fFolder.mkdirs();
			}
		}
		return dirPath;
	}
	static public String videoPath() {
		StringBuffer sbPath = new StringBuffer();
		String dirPath = null;
		boolean bSDCardOk = SDConstant.appDataPath(sbPath);
		if(bSDCardOk) {
			dirPath = sbPath.toString() + "Video";
			File fFolder = new File(dirPath);
			if (!fFolder.exists()) {
				fFolder.mkdirs();
			}
		}
		return dirPath;
	}
	static public String audioPath() {
		StringBuffer sbPath = new StringBuffer();
		String dirPath = null;
		boolean bSDCardOk = SDConstant.appDataPath(sbPath);
		if(bSDCardOk) {
			dirPath = sbPath.toString() + "Audio";
			File fFolder = new File(dirPath);
			if (!fFolder.exists()) {
				fFolder.mkdirs();
			}
		}
		return dirPath;
	}

	/**
	 * Reads the whole file into one array sized from file.length(). read may return fewer bytes
	 * than requested, so the loop keeps reading at the advancing offset until the array is full or
	 * read returns -1. A short read then raises an IOException, and an empty file yields a
	 * zero-length array.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.
		// Before converting to an int type, check
		// to ensure that file is not larger than Integer.MAX_VALUE.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("File is to large "+file.getName());
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}
		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+file.getName());
		}
		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
	
	/**
	 * Appends one line: an MM-dd-HH:mm timestamp, a space, the message and CRLF, encoded in the
	 * platform default charset. Because the method is static synchronized, it shares the class
	 * lock with deleteLogFile, so a delete never falls between the writes of one line. Nothing is
	 * written when logPathName returns null.
	 */
	static synchronized public void logToFile(String msg) {
		SimpleDateFormat formatter   =   new   SimpleDateFormat("MM-dd-HH:mm");  
		Date curDate =  new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		
		String logPathName = SDConstant.logPathName();
		if (logPathName != null) {
			File file = new File(logPathName);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			FileOutputStream out = null;
			try {
				// Append mode keeps the lines written by earlier calls.
				out = new FileOutputStream(file,true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			try {
				out.write(str.getBytes());
				out.write(" ".getBytes());
				out.write(msg.getBytes());
				out.write("\r\n".getBytes());
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	static synchronized public void deleteLogFile() {
		String logPathName = SDConstant.logPathName();
		if (logPathName != null) {
			File file = new File(logPathName);
			if (file.exists()) {
				file.delete();
			}			
		}
	}
	
	/**
	 * Runs the given command array and returns its output as text. All of stderr is read to its
	 * end first, then a separator byte 'n' is added, then all of stdout. On any exception the
	 * stack trace is printed and an empty string is returned. In every case the streams are closed
	 * and the process is destroyed, and the result is also printed to standard output.
	 */
	public static String ChangeFileAuthority(String[] scriptCmds)
    {
        String result = "";
        ProcessBuilder processBuilder = new ProcessBuilder(scriptCmds);
        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;
        try
        {
            int read = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = processBuilder.start();
            errIs = process.getErrorStream();
            while((read=errIs.read()) != -1)
                baos.write(read);
            baos.write('n');
            inIs = process.getInputStream();
            while((read =inIs.read()) != -1)
                baos.write(read);
            byte[] data = baos.toByteArray();
            result = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            try{
                if(errIs != null)
                    errIs.close();
                if(inIs != null)
                    inIs.close();
            }catch(IOException e){
                e.printStackTrace();
            }
            if(process != null)
                process.destroy();
        }
        System.out.println(result);
        return result;
    }
	
	/**
	 * Starts su, writes a recursive chmod 777 command for pkgPath and then exit to its stdin, and
	 * waits for the shell to end. Returns false only when an exception is thrown; the exit status
	 * is not read.
	 */
	public static boolean upgradeRootPermission(String pkgPath){
		DataOutputStream os = null;
		try {
			String cmd="chmod -R 777 "+pkgPath;
			Process process = Runtime.getRuntime().exec("su"); //切换到root帐号
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd+"\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			return false;
		}
		finally{
			if(os!=null)
				try {
					os.close();
				} catch (Exception e) {}
		}
		return true;
	}
	
	/**
	 * Appends each line followed by '\n', so CRLF endings become '\n' and a final newline is added
	 * even when the file has none. The caller's buffer is appended to, not cleared.
	 */
	static public void readToBuffer(StringBuffer buffer, String filePath) throws IOException {
		InputStream is = new FileInputStream(filePath);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line; //用来保存每行读取的内容
		line = reader.readLine(); //读取第一行
		while (line != null) { //如果 line 为空说明读完了
			buffer.append(line); //将读到的内容添加到 buffer 中
			buffer.append("\n"); //添加换行符
			line = reader.readLine(); //读取下一行
		}
		reader.close();
		is.close();
	}
	
	
	static public String readFile(String filePath) throws IOException {
		StringBuffer sb = new StringBuffer();  
		readToBuffer(sb, filePath);
		return sb.toString();
	}
	
	/**
	 * Requires mainContext to be set, because it is dereferenced here.
	 */
	static public boolean WifiEnabled(){
		 WifiManager wifi = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
		 return wifi.isWifiEnabled();
	}
	
	/**
	 * Returns null while Wi-Fi is off. The octets are taken from the lowest byte of the int
	 * upward, so 0x04030201 yields the octets 1, 2, 3 and 4 in that order.
	 */
	static public String getLocalIpAddress() {  
        WifiManager wifiManager= (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);   
        //判断wifi是否开启  
        if (!wifiManager.isWifiEnabled()) {     
        	return null; 
        }       
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();          
        int ipAddress = wifiInfo.getIpAddress();         
        String ip = String.format("%d.%d.%d.%d",  
                (ipAddress & 0xff),(ipAddress>>8 & 0xff), (ipAddress >>16 & 0xff),(ipAddress>>24 & 0xff));  
        return ip;
    } 
}
