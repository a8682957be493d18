/*
 * Handles app (APK) traffic for one TCP session: receiving uploaded APKs in parts, listing
 * installed user apps, answering a lookup for one package and streaming APKs out through the
 * inherited file-transfer machinery. handleRequest echoes ALL_SUCCESS and CANCEL, otherwise parses
 * an SDMApp body and routes adds to handleAddApp or records required packages. An upload spans
 * several calls sharing filePath, outputStream and documentFile, so its parts must reach the same
 * instance in order: part 0 opens a temp target, part 1 appends chunks, and part 2 or 3 reports
 * the result and renames the temp file. pendingApps, filled by SDM_SET_REQUIRED_DATA_INFO, filters
 * enumerateApps, which sets currentApp before each APK send and clears the list when done.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import com.galvador.syncdroid.AppInfoItem;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.file.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppSyncHandler extends FileTransferHandler
{
    public AppSyncHandler(ContentResolver contentResolver, TcpSession tcpSession)
    {
        super(contentResolver, tcpSession);
    }

    /**
     * NParam1 selects the upload part. Returns -1 only when the target path leaves the app
     * directory; every other outcome, including write failures, returns 0.
     */
    private int handleAddApp(SDMHeader nSdmHeader, SDMApp sdmApp){
        int msgPart = (int) nSdmHeader.getNParam1();
        long msgDataType = nSdmHeader.getNParam3();

        if(msgPart == 0)
        {
            // Cleared first so that a rejected path leaves no stale target or stream from an earlier
            // upload.
            filePath = null;
            if(outputStream != null)
                try { outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            outputStream = null;
            documentFile = null;
            // The file name is taken from the peer's label. For example, label "Maps" gives
            // "<external>/<folder>/App/Maps.apk"; a label holding "../" is caught by the directory
            // check below.
            String path = getAppDirectory();
            String filePathName = path + "/" + sdmApp.getAppLabel() + ".apk";
            if(!isInsideDirectory(path, filePathName))
            {
                AppGlobals.writeLog("invalid app file path. " + filePathName);

                return -1;
            }
            appLabel = sdmApp.getAppLabel();
            appFileSize = sdmApp.getAppFileSize();
            filePath = filePathName;

            // An already present APK leaves outputStream null. Later chunks are then not written,
            // and the end step finds no temp file and only logs that.
            if(new File(filePath).exists())
            {
                AppGlobals.writeLog("file exist, break. " + filePath);

                return 0;
            }

            // A leftover temp file is deleted first, because the document path opens its stream in
            // "wa" (write-append) mode and would otherwise extend old data.
            File tmpFile = new File(filePath + ".tmp");
            if(tmpFile.exists())
                FileDeleter.deleteFile(tmpFile.getAbsolutePath());
            // When AppGlobals reports the temp path as a writable document path, the stream is
            // opened on the DocumentFile's URI through the content resolver; otherwise a plain
            // FileOutputStream is used.
            if(AppGlobals.isWritableDocPath(tmpFile.getAbsolutePath())){
                DocumentFile docFile = AppGlobals.findDocumentFile(tmpFile,false);
                if(docFile != null){
                    // documentFile is kept even if opening its stream fails, so the end step still
                    // takes the document branch for the rename.
                    documentFile = docFile;
                    try
                    {
                        outputStream = AppGlobals.appContext.getContentResolver().openOutputStream(docFile.getUri(), "wa");
                    }catch (java.io.FileNotFoundException ex)
                    {
                        ex.printStackTrace();
                        AppGlobals.logException(ex, tmpFile.getAbsolutePath());
                    }
                }
            }else try
            {
                outputStream = new FileOutputStream(tmpFile);
            }
            catch (FileNotFoundException e)
                {
                e.printStackTrace();
                AppGlobals.logException(e, null);
                }
        }
        else if(msgPart == 1)
        {
            try
            {
                // When no stream could be opened, the chunk is dropped but still acknowledged
                // below; the end reports the error.
                if(outputStream != null) {
                    outputStream.write(sdmApp.getAppData().toByteArray(), 0, sdmApp.getAppDataLen());
                    outputStream.flush();
                }
                // Holds only the length of the latest chunk, not a running total.
                appDataWritten = sdmApp.getAppDataLen();
                // A chunk is acknowledged only when NParam3 is 20. The reply echoes the chunk
                // length and NParam2, and its last value is -1 while the receiver is stopped, else
                // 0.
                if(nSdmHeader.getNParam3() == 20)
                {
                    SDMHeader sdmHeader = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, nSdmHeader.getNType(), nSdmHeader.getNOptType(),
                            SDMHeader.ErrType.PART_SUCCESS, 0, 0, sdmApp.getAppDataLen(), nSdmHeader.getNParam2(), AppGlobals.receiverStopped ? -1 : 0);
                    session.sendMessage(sdmHeader, null);
                }
            }catch (IOException e)
            {
                e.printStackTrace();
                AppGlobals.logException(e, null);
            }
        }
        else if(msgPart == 2 || msgPart == 3)
        {
            // report the stored file path back to the peer
            try
            {
                SDMItemUniqueInfo.Builder builder = SDMItemUniqueInfo.newBuilder();
                builder.setUniqueInfo(filePath);
                SDMItemUniqueInfo uniqueInfo = builder.build();
                byte[] infoBytes = null;
                long infoSize = 0;
                if(uniqueInfo != null) {
                    infoSize = uniqueInfo.getSerializedSize();
                    infoBytes = uniqueInfo.toByteArray();
                }
                // The result code comes from the inherited receiveResult for the current stream
                // and path, and the stored path travels as the body, with its serialized size as a
                // header value. The reply goes out before the stream is closed and the file
                // renamed.
                SDMHeader sdmHeader = MessageFactory.buildHeaderWithParams(SDMHeader.MsgFlag.Res, nSdmHeader.getNType(), nSdmHeader.getNOptType(),
                        receiveResult(outputStream, filePath), 0, infoSize, 0, nSdmHeader.getNParam2());
                session.sendMessage(sdmHeader, infoBytes);
            }catch (Exception e)
            {
                e.printStackTrace();
                AppGlobals.logException(e, null);
            }
            try
            {
                // The stream is closed before renaming and set to null so the next part 0 starts
                // from a clean state.
                if(outputStream != null)
                    outputStream.close();
                outputStream = null;
                String logMsg = "add end. rename " + filePath;
                File tmpFile = new File(filePath + ".tmp");
                if(documentFile != null){
                    if(documentFile.exists()){
                        String fileName = documentFile.getName();
                        // Strips the ".tmp" suffix from the document name, e.g. "Maps.apk.tmp"
                        // becomes "Maps.apk".
                        fileName = fileName.substring(0,fileName.length()-4);
                        if(!documentFile.renameTo(fileName))
                            AppGlobals.writeLog("rename failed "+tmpFile.getAbsolutePath());
                    }
                    documentFile = null;
                }else if(tmpFile.exists()){
                    if(!tmpFile.renameTo(new File(filePath)))
                        AppGlobals.writeLog("rename failed. " + filePath);
                }else
                    AppGlobals.writeLog("tmp file not exist. "+filePath);

                // The final path is scanned even when the rename failed or no temp file existed.
                MediaTransferHandler.scanMediaFile(filePath);
            }catch (IOException e)
            {
                e.printStackTrace();
                AppGlobals.logException(e, null);
            }
        }
        return 0;
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links, and the target must
     * start with the base plus a separator. Example: base "/sdcard/X/App" and target
     * "/sdcard/X/App/../a.apk" resolve to "/sdcard/X/a.apk", which fails; the added separator also
     * keeps "/sdcard/X/AppOther/a.apk" out. The base itself fails, and an IOException yields
     * false.
     */
    public static boolean isInsideDirectory(String dirPath, String filePathName) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(filePathName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            AppGlobals.logException(e, filePathName);
            return false;
        }
    }

    /**
     * Builds "<external storage>/<appFolderName>/App", creating missing folders, and returns its
     * absolute path whether or not creation worked.
     */
    private String getAppDirectory() {
        String appDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppGlobals.appFolderName + "/App";
        File appDir = new File(appDirPath);
        if( ! appDir.exists()) {
            appDir.mkdirs();
        }

        return appDir.getAbsolutePath();
    }

    /**
     * Start and end messages both carry the metadata set into currentApp by enumerateApps just
     * before sendFileByPath.
     */
    @Override
    protected GeneratedMessage createStartMessage() {
        return currentApp;
    }

    @Override
    protected GeneratedMessage createEndMessage() {
        return currentApp;
    }

    /**
     * Each outgoing chunk is wrapped in a fresh SDMApp holding only the data bytes and their
     * count.
     */
    @Override
    protected GeneratedMessage createDataMessage(ByteString byteString, int dataRead) {
        SDMApp.Builder builder = SDMApp.newBuilder();
        builder.setAppData(byteString);
        builder.setAppDataLen(dataRead);
        return builder.build();
    }

    /**
     * An empty list allows every package. A match is removed unless it is the last entry; keeping
     * that one stops the list from emptying mid-run, which would turn the filter into allow-all.
     * Example: pending [A, B]; A matches and leaves [B]; B matches and [B] stays; C returns false.
     */
    protected  boolean consumeRequiredPackage(String packageName)
    {
        if(pendingApps.size() <= 0)
            return true;
        for(int i = 0;i<pendingApps.size();i++){
            if(pendingApps.get(i).getAppPackageName().equals(packageName)) {
                if(pendingApps.size()>1)
                    pendingApps.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * With countOnly, each eligible app is sent as one SDM_GET_COUNT response carrying its
     * metadata and icon, and the count is returned. Otherwise each eligible APK is streamed and 0
     * is returned. The loop stops on transferCancelled or a failed send.
     */
    public int enumerateApps(SDMHeader nSdmHeader,boolean countOnly){
        PackageManager pm = AppGlobals.appContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        int count = 0;
        // NParam3 == 1 caps the transfer at AppGlobals.firstSendLimit apps.
        boolean singleApp = false;
        // NParam3 == 1 limits the transfer to AppGlobals.firstSendLimit apps.
        if(nSdmHeader.getNParam3() == 1)
            singleApp = true;
        for (PackageInfo packageInfo : packages) {
            if(AppGlobals.transferCancelled)
                break;
            boolean isSystem;
            boolean isSpecial;
            String name;
            String apkName;
            String dataPath;
            String packageName;
            int versionCode;
            String versionName;
            ByteString icon;
            File fileApk;
            long size = -1;
            try{
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // Updated system apps are skipped like preinstalled ones.
                isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                // isSpecial is true only when the flags equal 0x40000 exactly, not when that bit
                // is one of several set.
                isSpecial = applicationInfo.flags == 0x40000;
                if(isSystem)
                    continue;
                name = applicationInfo.loadLabel(pm).toString();
                if (TextUtils.isEmpty(name))
                    name = packageInfo.packageName;
                apkName = applicationInfo.publicSourceDir;
                dataPath = applicationInfo.dataDir;
                packageName = applicationInfo.packageName;
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
                Drawable dialogIcon = applicationInfo.loadIcon(pm);
                int w = dialogIcon.getIntrinsicWidth();
                int h = dialogIcon.getIntrinsicHeight();
                // Non-opaque icons keep alpha in ARGB_8888; opaque ones use the smaller RGB_565.
                // The bitmap is then encoded as PNG at quality 100.
                Bitmap.Config config = dialogIcon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                Bitmap bitmap = Bitmap.createBitmap(w, h, config);
                Canvas canvas = new Canvas(bitmap);
                dialogIcon.setBounds(0, 0, dialogIcon.getIntrinsicWidth(), dialogIcon.getIntrinsicHeight());
                dialogIcon.draw(canvas);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                icon = ByteString.copyFrom(baos.toByteArray());
                String logMsg = "package name: " + packageName + " apk name: " + apkName;
                // This is a substring test, so any package whose name contains this app's package
                // name is skipped too.
                if(packageName.contains(AppGlobals.appContext.getPackageName()))// don't send syncdroid
                    continue;
                try
                {
                    fileApk = new File(apkName);
                    if(!fileApk.exists())
                        continue;
                    size = fileApk.length();
                }catch (Exception e)
                {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                    continue;
                }
            }catch (Exception e)
            {
                e.printStackTrace();
                AppGlobals.logException(e, "getAllApp");
                continue;
            }

            if(countOnly){
                // The count grows before the send, so an app whose send fails is still counted.
                count++;
                SDMApp app = MessageFactory.buildApp(name, apkName, packageName, dataPath, null, 0, size,
                        versionCode, icon, versionName, isSystem, isSpecial);
                SDMHeader header = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_APP,
                        SDMHeader.OptType.SDM_GET_COUNT, SDMHeader.ErrType.SUCCESS, 0, app.getSerializedSize(), 0, 0, 1);
                if(session != null){
                    if(session.sendMessage(header, app.toByteArray())< 0)
                        break;
                }

            }else {
                // Apps not on the required list are skipped; see consumeRequiredPackage.
                if (!consumeRequiredPackage(packageName))
                    continue;

                currentApp = MessageFactory.buildApp(name, apkName, packageName, dataPath, null, 0, size,
                        versionCode, icon, versionName, isSystem, isSpecial);
                // A negative send result ends the whole run.
                if (sendFileByPath(nSdmHeader, fileApk.getAbsolutePath()) < 0)
                    break;
                count++;
                if(singleApp && count>=AppGlobals.firstSendLimit)
                    break;
            }
        }
        // Cleared so the next enumeration is not filtered by this request's list.
        pendingApps.clear();
        if(countOnly)
            return count;
        return 0;
    }

    /**
     * Builds rows for local display from installed non-system apps with an existing APK: label,
     * version name and size in whole megabytes.
     */
    public List<AppInfoItem> getInstalledAppInfos(){
        List<AppInfoItem> lstAppInfo = new ArrayList<>();
        PackageManager pm = AppGlobals.appContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            if(isSystem)
                continue;
            String name = applicationInfo.loadLabel(pm).toString();
            if (TextUtils.isEmpty(name))
                name = packageInfo.packageName;
            String apkName = applicationInfo.publicSourceDir;
            String versionName = packageInfo.versionName;
            Drawable iconDrawable = applicationInfo.loadIcon(pm);
            // Drawn into a bitmap, since adaptive and vector icons are no BitmapDrawable.
            Bitmap icon = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            iconDrawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
            iconDrawable.draw(new Canvas(icon));
            File fileApk = new File(apkName);
            if(!fileApk.exists())
                continue;
            int apkSize = 0;
            try
            {
                apkSize = new FileInputStream(fileApk).available();
            }catch (Exception e)
            {
                e.printStackTrace();
                AppGlobals.logException(e, null);
                continue;
            }
            // Size in megabytes rounds down with a floor of 1, e.g. 5,500,000 bytes gives 5 and
            // 300,000 bytes gives 0, raised to 1.
            apkSize = apkSize / 1024 / 1024;
            if (apkSize == 0)
                apkSize = 1;
            lstAppInfo.add(new AppInfoItem(name, versionName + "    " + String.valueOf(apkSize) + "M",icon, 1));
        }
        return lstAppInfo;
    }

    /**
     * Looks up one installed package and sends its metadata as an SDM_FIND response. Returns -1
     * when the APK file is missing or cannot be opened, and 0 otherwise, including when no package
     * matches, in which case nothing is sent.
     */
    public int findApp(String packageName){
        PackageManager pm = AppGlobals.appContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        ApplicationInfo applicationInfo = null;
        PackageInfo target = null;
        String pkgName = null;
        for (PackageInfo packageInfo : packages) {
            applicationInfo = packageInfo.applicationInfo;
            pkgName = applicationInfo.packageName;
            if(packageName.equals(pkgName)){
                target = packageInfo;
                break;
            }
        }
        // Because the loop breaks on the match, applicationInfo still belongs to the found package
        // here.
        if (target != null){
            String name = applicationInfo.loadLabel(pm).toString();
            if (TextUtils.isEmpty(name))
                name = target.packageName;
            String apkName = applicationInfo.publicSourceDir;
            String dataPath = applicationInfo.dataDir;
            int versionCode = target.versionCode;
            String versionName = target.versionName;
            boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            boolean isSpecial = applicationInfo.flags == 0x40000;
            Drawable dialogIcon = applicationInfo.loadIcon(pm);
            int w = dialogIcon.getIntrinsicWidth();
            int h = dialogIcon.getIntrinsicHeight();
            Bitmap.Config config = dialogIcon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(w, h, config);
            Canvas canvas = new Canvas(bitmap);
            dialogIcon.setBounds(0, 0, dialogIcon.getIntrinsicWidth(), dialogIcon.getIntrinsicHeight());
            dialogIcon.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Unlike enumerateApps, the icon is encoded as JPEG, which has no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            ByteString icon = ByteString.copyFrom(baos.toByteArray());
            String logMsg = "package name: " + pkgName + " apk name: " + apkName;
            File fileApk = new File(apkName);
            if(!fileApk.exists())
                return -1;
            int size = -1;
            FileInputStream is = null;
            try
            {
               is = new FileInputStream(fileApk);
               // The size sent is the stream's available() count, not File.length() as in
               // enumerateApps.
               size = is.available();
            }catch (Exception e)
            {
                e.printStackTrace();
                AppGlobals.logException(e, apkName);
                return -1;
            }
            SDMApp app = MessageFactory.buildApp(name, apkName, pkgName, dataPath, null, 0, size,
                    versionCode, icon, versionName, isSystem, isSpecial);
            SDMHeader header = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_APP,
                    SDMHeader.OptType.SDM_FIND, SDMHeader.ErrType.SUCCESS, 0, app.getSerializedSize(), 0, 0, 3);
            if(session != null){
                // A failed send also returns 0.
                if(session.sendMessage(header, app.toByteArray())< 0)
                    return 0;
            }
            try
            {
                is.close();
            }catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Clears the required list first so the count covers every eligible app.
     */
    public int countApps(SDMHeader header){
        pendingApps.clear();
        return enumerateApps(header,true);
    }


    /**
     * Dispatches one app request. ALL_SUCCESS and CANCEL are echoed back before the body is
     * parsed. Returns the send result for those two, -1 for a body that does not parse or an add
     * whose NParam2 is not 1, and otherwise the add handler's result or 0.
     */
    public int handleRequest(SDMHeader nSdmHeader, byte[] msgBody)
    {
        int ret = 0;
        if(nSdmHeader.getNError() == SDMHeader.ErrType.ALL_SUCCESS){
            SDMHeader sdmHeader = MessageFactory.buildHeaderBasic(SDMHeader.MsgFlag.Res, nSdmHeader.getNType(),
                    nSdmHeader.getNOptType(), nSdmHeader.getNError());
            return session.sendMessage(sdmHeader, null);
        }else
        if(nSdmHeader.getNError() == SDMHeader.ErrType.CANCEL){
            // Resetting the flag lets the next enumerateApps run, since it stops whenever the flag
            // is set.
            AppGlobals.transferCancelled = false;
            SDMHeader sdmHeader = MessageFactory.buildHeaderBasic(SDMHeader.MsgFlag.Res, nSdmHeader.getNType(),
                    nSdmHeader.getNOptType(), nSdmHeader.getNError());
            return session.sendMessage(sdmHeader, null);
        }
        SDMApp sdmApp = null;
        try
        {
            sdmApp = SDMApp.parseFrom(msgBody);
        }
        catch (InvalidProtocolBufferException e)
        {
            e.printStackTrace();
            AppGlobals.logException(e, null);
            return -1;
        }

        SDMHeader.OptType optType = nSdmHeader.getNOptType();
        if(optType == SDMHeader.OptType.SDM_ADD) {
            if(nSdmHeader.getNParam2() == 1)
                ret = handleAddApp(nSdmHeader, sdmApp);
            else
                ret = -1;

        }else
        if(optType == SDMHeader.OptType.SDM_SET_REQUIRED_DATA_INFO) {
            // NParam1 of 0 starts a new required list; later entries append to it in arrival
            // order.
            if(nSdmHeader.getNParam1() == 0)
                pendingApps.clear();
            pendingApps.add(sdmApp);
            SDMHeader sdmHeader = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, nSdmHeader.getNType(), nSdmHeader.getNOptType(),
                    SDMHeader.ErrType.SUCCESS, 0, 0, 0, 0, 0);
            if(session!=null)
                session.sendMessage(sdmHeader, null);
        }
        return ret;
    }


    FileOutputStream fileStream = null;
    /**
     * Final APK path of the current upload, set in part 0 only after the directory check passes,
     * and reported back at the end.
     */
    public String filePath = null;
    public String appLabel = null;
    /**
     * Size announced by the peer in part 0.
     */
    public long appFileSize = 0;
    public long appDataWritten = 0;
    /**
     * Metadata of the app being sent, returned as both start and end message.
     */
    SDMApp currentApp;
    /**
     * Upload stream shared across parts; null when no upload is open or opening failed.
     */
    OutputStream outputStream = null;
    DocumentFile documentFile = null;
    /**
     * Apps requested by the peer; empty means no filter in enumerateApps.
     */
    ArrayList<SDMApp> pendingApps = new ArrayList<>();
}
