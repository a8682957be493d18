/*
 * Holds process-wide static state and helpers for storage paths, device status, shell commands and
 * a file log. The storage helpers cache three things in static fields: the removable card path,
 * whether that card exists, and whether a granted document tree may be written. The cached getters
 * return null or false until isExtCardExist(false), getExtCardPath(true) or
 * isDocumentTreeUsable(false) has filled them. The media folder getters build on buildBaseDir,
 * which picks the card or primary storage and falls back to fallbackDir. Writes to the card go
 * through DocumentFile trees rooted at a URI kept in the "Settings" preferences. writeLog appends
 * timestamped lines to a size-capped file and is called by several helpers for diagnostics.
 */
package com.galvador.syncdroid;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.galvador.syncdroid.data.AppSyncHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppGlobals {
    public static int pendingCount = 0;
    public static boolean verboseLog;
 public static int pollInterval=123;
    /**
     * Must be set before any helper that reads system services or preferences, or those helpers
     * throw a NullPointerException.
     */
    public static Context appContext ;
 /**
  * Base directory used by buildBaseDir when primary storage is unmounted, has under 20 MB free, or
  * the app folder cannot be created; it must be set before then.
  */
 public static String fallbackDir;
    public static String defaultSmsPackage;

    public static Handler uiHandler;
 public static int firstSendLimit = 5;


    public static String apkVersionUrl="http://www.app.example/apk_version.xml";
    /**
     * Cached card mount point, set by findStorageVolume and cleared by getExtCardPath(true) or by
     * a permission failure in writeLog; null means no card is known.
     */
    private static String extCardPath;
    /**
     * Cached result of the last isExtCardExist(false) call; false until that call runs.
     */
    private static boolean extCardExists = false;
    /**
     * Cached result of the last isDocumentTreeUsable(false) call; false until that call runs.
     */
    private static boolean useDocumentTree = false;

    public static boolean transferCancelled;
    public static boolean receiverStopped = false;

    public static boolean tcpSocketConnected;
    public static boolean busy;
    public static boolean keepFront;

    public static String appFolderName = AppConstants.APP_NAME;

    public AppGlobals() {
    }

    public static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * A plain string prefix test that resolves no ".." or links, unlike isInsideStorage; it is
     * false whenever no card path is cached.
     */
    public static boolean isUnderExtCard(String path) {
        String cardPath = extCardPath;
        return cardPath != null && path.startsWith(cardPath);
    }

    public static boolean isUnderInternalStorage(String path) {
        return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** True when the path, its ".." and links resolved, lies in primary external storage or on the external card. */
    public static boolean isInsideStorage(String path) {
        return AppSyncHandler.isInsideDirectory(Environment.getExternalStorageDirectory().getPath(), path)
                || extCardPath != null && AppSyncHandler.isInsideDirectory(extCardPath, path);
    }

    public static String getPicturePath() {
        StringBuffer buffer = new StringBuffer();
        if(!buildBaseDir(buffer, false)) {
            return null;
        } else {
            String path = buffer.toString() + "Picture";
            File dir = new File(path);
            if(!dir.exists() && !dir.mkdirs()) {
                Log.e("picturePath", "mkdirs failed.");
            }

            return path;
        }
    }

    /**
     * Uses isKeyguardLocked from API 16 and the older inKeyguardRestrictedInputMode below that,
     * then logs the result.
     */
    public static boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager)appContext.getSystemService("keyguard");
        boolean locked;
        if(Build.VERSION.SDK_INT >= 16) {
            locked = keyguardManager.isKeyguardLocked();
        } else {
            locked = keyguardManager.inKeyguardRestrictedInputMode();
        }

        writeLog("screen lock " + locked);
        return locked;
    }

    /**
     * Combines only cached flags, so it is true only after the card and document-tree checks have
     * run and passed, and only for paths under the cached card path.
     */
    public static boolean isWritableDocPath(String path) {
        return isKitKatOrLater() && isExtCardExist(true) && isUnderExtCard(path) && isDocumentTreeUsable(true);
    }

    public static String getVideoPath() {
        StringBuffer buffer = new StringBuffer();
        if(!buildBaseDir(buffer, false)) {
            return null;
        } else {
            String path = buffer.toString() + "Video";
            File dir = new File(path);
            if(!dir.exists() && !dir.mkdirs()) {
                Log.e("videoPath", "mkdirs failed.");
            }

            return path;
        }
    }

    /**
     * Runs the command and returns its error output followed by its standard output, decoded with
     * the platform charset. Any exception during start or reading yields "". Both streams are
     * closed and the process is destroyed in every case.
     */
    public static String execCommand(String[] command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        Process process = null;
        InputStream errorStream = null;
        InputStream inputStream = null;
        String result;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            process = builder.start();
            // stdout is read alongside stderr, so that a command filling its stdout pipe cannot stall
            final InputStream stdout = inputStream = process.getInputStream();
            final ByteArrayOutputStream stdoutBytes = new ByteArrayOutputStream();
            // The worker copies stdout one byte at a time; on an IOException it stops, and only
            // what was already read is returned.
            Thread stdoutReader = new Thread() {
                @Override
                public void run() {
                    try {
                        int read;
                        while((read = stdout.read()) != -1) {
                            stdoutBytes.write(read);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            stdoutReader.start();
            errorStream = process.getErrorStream();
            int read;
            // Reading stderr to end of stream blocks until the process closes it, which normally
            // happens when the process exits.
            while((read = errorStream.read()) != -1) {
                output.write(read);
            }

            // Separator between the error output and the standard output
            output.write(110);
            // Waits for the stdout copy to finish, so stdoutBytes is complete before it is
            // appended.
            stdoutReader.join();
            stdoutBytes.writeTo(output);

            result = new String(output.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            try {
                if(errorStream != null) {
                    errorStream.close();
                }

                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(process != null) {
                process.destroy();
            }
        }

        System.out.println(result);
        return result;
    }



    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or unmounted states give
     * false.
     */
    public static boolean isExternalMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted;
        if(state.equals("mounted")) {
            mounted = true;
        } else {
            mounted = false;
        }

        return mounted;
    }

    public static boolean isWifiEnabled() {
        return ((WifiManager)appContext.getSystemService("wifi")).isWifiEnabled();
    }

    /**
     * Appends to the buffer, starting at its current length. It appends the card or primary
     * storage root plus appFolderName and a slash, creating that folder, and otherwise appends
     * fallbackDir and a slash. The card is chosen only when a card path is cached, internalOnly is
     * false and the cached document-tree flag is true. The free-space check always measures
     * primary storage, even when the card is picked. All paths return true.
     */
    public static boolean buildBaseDir(StringBuffer buffer, boolean internalOnly) {
        int start = buffer.length();
        boolean created = false;
        if(Environment.getExternalStorageState().equals("mounted") && getAvailableSizeMb() >= 20L) {
            String cardPath = getExtCardPath(false);
            String base = cardPath == null?Environment.getExternalStorageDirectory().getAbsolutePath():(!internalOnly && isDocumentTreeUsable(true)?cardPath:Environment.getExternalStorageDirectory().getAbsolutePath());
            buffer.append(base + "/" + appFolderName + "/");
            File dir = new File(new String(buffer));
            if(dir.exists() || dir.mkdirs()) {
                created = true;
            }
        }

        if(!created) {
            // Truncating to the starting length drops a partly appended base path before the
            // fallback is added.
            buffer.setLength(start);
            buffer.append(fallbackDir + "/");
        }

        return true;
    }

    public static String getAudioPath() {
        StringBuffer buffer = new StringBuffer();
        if(!buildBaseDir(buffer, false)) {
            return null;
        } else {
            String path = buffer.toString() + "Audio";
            File dir = new File(path);
            if(!dir.exists() && !dir.mkdirs()) {
                Log.e("audioPath", "mkdirs failed.");
            }

            return path;
        }
    }

    /**
     * Adds DCIM/Camera for each volume StorageVolumeFinder reports, and lists the path even when
     * creating the folder fails.
     */
    public static List<String> getCameraPaths() {
        Map<String, File> volumes = StorageVolumeFinder.getStorageVolumes(appContext);
        List<String> paths = new ArrayList<>();

        for(File volume : volumes.values()) {
            File dir = new File(volume + "/DCIM/Camera");
            if(!dir.exists() && !dir.mkdirs()) {
                Log.e("cameraPath", "mkdirs failed.");
            }

            paths.add(volume + "/DCIM/Camera");
        }

        return paths;
    }

    /**
     * Card paths with a usable document tree are created through DocumentFile, because plain
     * mkdirs is not used for them. Any other path succeeds only if it lies under primary storage
     * and exists or can be made; paths elsewhere give false.
     */
    public static boolean makeDirs(String path) {
        File dir = new File(path);
        String message = "mkDirsForAllAndroidVersion: " + path;
        boolean writableDoc = isWritableDocPath(path);
        if(writableDoc) {
            return dir.exists() || findDocumentFile(dir, true) != null;
        }

        return isUnderInternalStorage(path) && (dir.exists() || dir.mkdirs());
    }

    /**
     * internalOnly is true here, so the crash log never lands on the card; the result is the base
     * directory plus appFolderName and "_crash.log".
     */
    public static String getCrashLogPath() {
        String fileName = appFolderName + "_crash.log";
        StringBuffer buffer = new StringBuffer();
        if(buildBaseDir(buffer, true)) {
            return new String(buffer) + fileName;
        }

        return null;
    }

    /**
     * Resolves a card file to a DocumentFile and creates any missing segment. The file's canonical
     * path must begin with the cached card path and a slash. With card "/storage/card" and file
     * "/storage/card/A/b.jpg", the segments are "A" and "b.jpg". "A" is made as a directory, and
     * "b.jpg" as a file with no MIME type unless isDirectory is true. It returns null when no card
     * is cached, canonicalisation fails, or no "rootDocUri" is saved.
     */
    public static DocumentFile findDocumentFile(File file, boolean isDirectory) {
        String cardPath = extCardPath;
        if(cardPath == null) {
            return null;
        } else {
            String prefix = cardPath + "/";

            String relativePath;
            try {
                relativePath = file.getCanonicalPath().substring(prefix.length());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            SharedPreferences preferences = appContext.getSharedPreferences("Settings", 0);
            if(preferences == null) {
                return null;
            } else {
                String rootUri = preferences.getString("rootDocUri", "");
                if(rootUri.isEmpty()) {
                    return null;
                } else {
                    Uri uri = Uri.parse(rootUri);
                    DocumentFile current = DocumentFile.fromTreeUri(appContext, uri);
                    String[] parts = relativePath.split("/");

                    for(int index = 0; index < parts.length; ++index) {
                        DocumentFile child = current.findFile(parts[index]);
                        if(child == null) {
                            // Missing parts are created; only the last one may become a file
                            if(index < parts.length - 1 || isDirectory) {
                                child = current.createDirectory(parts[index]);
                            } else {
                                child = current.createFile((String)null, parts[index]);
                            }
                        }

                        current = child;
                    }

                    return current;
                }
            }
        }
    }

    public static String getCameraPath() {
        String cardPath = getExtCardPath(false);
        String base = cardPath;
        if(cardPath == null) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if(!isDocumentTreeUsable(true)) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        String path = base + "/DCIM/Camera";
        File dir = new File(path);
        if(!dir.exists() && !dir.mkdirs()) {
            Log.e("curCameraPath", "mkdirs failed.");
        }

        return path;
    }

    /**
     * Walks the same segments as findDocumentFile but creates nothing. It returns null at the
     * first missing segment, when no card is cached, or when no "rootDocUri" is saved.
     */
    public static DocumentFile findExistingDocumentFile(File file) {
        String cardPath = extCardPath;
        if(cardPath == null) {
            return null;
        } else {
            String prefix = cardPath + "/";

            String relativePath;
            try {
                relativePath = file.getCanonicalPath().substring(prefix.length());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            SharedPreferences preferences = appContext.getSharedPreferences("Settings", 0);
            if(preferences == null) {
                return null;
            } else {
                String rootUri = preferences.getString("rootDocUri", "");
                if(rootUri.isEmpty()) {
                    return null;
                } else {
                    Uri uri = Uri.parse(rootUri);
                    DocumentFile current = DocumentFile.fromTreeUri(appContext, uri);
                    String[] parts = relativePath.split("/");

                    for(String part : parts) {
                        current = current.findFile(part);
                        if(current == null) {
                            return null;
                        }
                    }

                    return current;
                }
            }
        }
    }

    /**
     * With useCached true, only the stored flag is returned. Otherwise it runs findStorageVolume,
     * which also caches the card path, and logs the outcome.
     */
    public static boolean isExtCardExist(boolean useCached) {
        if(useCached) {
            return extCardExists;
        }

        extCardExists = findStorageVolume(appContext, true) != null;
        writeLog("extcard exist: " + extCardExists);
        return extCardExists;
    }

    /**
     * A refresh clears the cached path first, so findStorageVolume queries the volumes again and
     * stores any mounted removable one. The refreshed result is returned only if that directory
     * exists, and it is null when primary storage is not mounted.
     */
    public static String getExtCardPath(boolean refresh) {
        if(refresh) {
            String result = null;
            extCardPath = null;
            if(Environment.getExternalStorageState().equals("mounted")) {
                String volumePath = findStorageVolume(appContext, true);
                File volume = null;
                if(volumePath != null) {
                    volume = new File(volumePath);
                }

                if(volume != null && volume.exists()) {
                    result = volumePath;
                }
            }

            return result;
        } else {
            return extCardPath;
        }
    }

    /**
     * Free bytes truncated to whole mebibytes. For example, 2,560,000 free blocks of 4096 bytes
     * give 10,485,760,000 bytes, which is 10000 MB. The long variants are used from API 18, and
     * int block counts before that.
     */
    public static long getAvailableSizeMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize;
        long availableBlocks;
        if(Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = (long)stat.getBlockSize();
            availableBlocks = (long)stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize / 1024L / 1024L;
    }

    public static String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager)appContext.getSystemService("wifi");
        if(!wifiManager.isWifiEnabled()) {
            return null;
        }

        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", new Object[]{Integer.valueOf(ipAddress & 255), Integer.valueOf(ipAddress >> 8 & 255), Integer.valueOf(ipAddress >> 16 & 255), Integer.valueOf(ipAddress >> 24 & 255)});
    }

    /**
     * Any exception, including the NullPointerException from a device with no Bluetooth adapter,
     * yields null.
     */
    public static String getBluetoothName() {
        String name;
        try {
            name = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception e) {
            e.printStackTrace();
            name = null;
        }

        return name;
    }

    /**
     * Relies on the cached existence flag and cached card path, and reports 0 when the flag is
     * false.
     */
    public static long getExtCardAvailableMb() {
        long availableMb;
        if(isExtCardExist(true)) {
            StatFs stat = new StatFs((new File(getExtCardPath(false))).getPath());
            long availableBlocks;
            long blockSize;
            if(Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = (long)stat.getBlockSize();
                availableBlocks = (long)stat.getAvailableBlocks();
            }

            availableMb = availableBlocks * blockSize / 1024L / 1024L;
        } else {
            availableMb = 0L;
        }

        return availableMb;
    }

    /**
     * Same rules as getExtCardAvailableMb, but it counts all blocks rather than free ones.
     */
    public static long getExtCardTotalMb() {
        long totalMb;
        if(isExtCardExist(true)) {
            StatFs stat = new StatFs((new File(getExtCardPath(false))).getPath());
            long blockSize;
            long blockCount;
            if(Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
            } else {
                blockSize = (long)stat.getBlockSize();
                blockCount = (long)stat.getBlockCount();
            }

            totalMb = blockCount * blockSize / 1024L / 1024L;
        } else {
            totalMb = 0L;
        }

        return totalMb;
    }

    // Looks up the first mounted volume whose removable flag matches through the hidden StorageManager API
    private static String findStorageVolume(Context context, boolean removable) {
        String cardPath = extCardPath;
        if(cardPath != null && cardPath.length() > 1) {
            return extCardPath;
        }

        StorageManager storageManager = (StorageManager)context.getSystemService("storage");

        try {
            Method getVolumeState = StorageManager.class.getMethod("getVolumeState", new Class[]{String.class});
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Object volumes = getVolumeList.invoke(storageManager);
            int count = Array.getLength(volumes);

            for(int index = 0; index < count; ++index) {
                Object volume = Array.get(volumes, index);
                String path = (String)getPath.invoke(volume);
                boolean volumeRemovable = ((Boolean)isRemovable.invoke(volume)).booleanValue();
                String state = (String)getVolumeState.invoke(storageManager, new Object[]{path});
                if(removable == volumeRemovable && state.compareToIgnoreCase("mounted") == 0) {
                    extCardPath = path;
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Total capacity of primary storage in whole mebibytes, using the same block arithmetic as
     * getAvailableSizeMb.
     */
    public static long getTotalSizeMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockCount;
        long blockSize;
        if(Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = (long)stat.getBlockSize();
            blockCount = (long)stat.getBlockCount();
        }

        return blockCount * blockSize / 1024L / 1024L;
    }

    /**
     * With useCached true, only the stored flag is returned. Otherwise it is true before API 19,
     * and true when the cached card flag is false. It is false when the "docUri" preference is
     * empty or names the primary-storage tree, and true otherwise. A null preferences object
     * returns false without updating the cache.
     */
    public static boolean isDocumentTreeUsable(boolean useCached) {
        if(useCached) {
            return useDocumentTree;
        }

        if(!isKitKatOrLater()) {
            useDocumentTree = true;
            return true;
        }

        if(!isExtCardExist(true)) {
            useDocumentTree = true;
            return true;
        }

        SharedPreferences preferences = appContext.getSharedPreferences("Settings", 0);
        if(preferences == null) {
            return false;
        }

        String docUri = preferences.getString("docUri", "");
        boolean usable = true;
        if(docUri.isEmpty() || docUri.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
            usable = false;
        }

        useDocumentTree = usable;
        return usable;
    }

    /**
     * API 19 is Android 4.4 KitKat, the level from which the document-tree paths are taken.
     */
    public static boolean isKitKatOrLater() {
        boolean kitKat;
        if(Build.VERSION.SDK_INT >= 19) {
            kitKat = true;
        } else {
            kitKat = false;
        }

        return kitKat;
    }

    // Network type 1 is ConnectivityManager.TYPE_WIFI
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        boolean connected;
        if(connectivityManager.getNetworkInfo(1).isConnected()) {
            connected = true;
        } else {
            connected = false;
        }

        return connected;
    }

    /**
     * Builds a single log entry from a space, then the message and a newline, then the stack
     * trace. With message "x", the entry starts " x\n" and the trace follows. A null message
     * leaves just " ", and a null exception adds no trace.
     */
    public static synchronized void logException(Exception exception, String message) {
        String text = " ";
        if(message != null) {
            String prefixed = " " + message;
            text = prefixed + "\n";
        }

        if(exception != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            exception.printStackTrace(printWriter);
            text = text + stringWriter.toString();
            printWriter.close();
        }

        writeLog(text);
    }

    /**
     * internalOnly is true, so the log path never uses the card; it is the base directory plus
     * appFolderName and ".log".
     */
    public static String getLogFilePath() {
        String fileName = appFolderName + ".log";
        StringBuffer buffer = new StringBuffer();
        if(buildBaseDir(buffer, true)) {
            return new String(buffer) + fileName;
        }

        return null;
    }

    /**
     * Synchronized so that entries from different threads are appended whole. The path is resolved
     * again on every call through buildBaseDir, which may create folders. Each line is the
     * month-day time stamp, a space, the message and CRLF.
     */
    public static synchronized void writeLog(String message) {
        if(message == null) {
            return;
        }

        String time = new SimpleDateFormat("MM-dd-HH:mm:ss").format(new Date());
        String logPath = getLogFilePath();
        if(logPath != null) {
            File file = new File(logPath);
            // Start a new log once it grows past 5 MB
            if(file.exists() && file.length() > 5242880L) {
                file.delete();
            }

            try {
                if(!file.exists()) {
                    try {
                        if(!file.createNewFile()) {
                            Log.e("SDConstant", "create log file failed");
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                return;
            }

            OutputStream stream;
            try {
                stream = new FileOutputStream(file, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("SDConstant", "error: " + e.getMessage());
                // A permission error clears the cached card path, so getExtCardPath(false) returns
                // null and the next findStorageVolume queries the volumes again.
                if(extCardPath != null && e.getMessage().contains("Permission")) {
                    extCardPath = null;
                }

                return;
            }

            try {
                stream.write(time.getBytes());
                stream.write(" ".getBytes());
                stream.write(message.getBytes());
                stream.write("\r\n".getBytes());
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
