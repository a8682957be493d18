/*
 * Answers a phone-info request arriving on a TCP session. When the request's first parameter is 1
 * it only checks whether this app is the default SMS app, opens the system prompt to become it if
 * not, and replies with a header carrying the result. Otherwise it gathers device identity,
 * battery, screen diagonal, storage totals and a per-category usage breakdown taken from the
 * MediaStore and from installed APKs, packs them into an SDMPHONEINFO message and sends it after a
 * header holding its size. The eight MB fields are shared by the three collect methods and
 * sendPhoneInfo, which zeroes them before calling the collectors.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.util.RootChecker;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PhoneInfoCollector extends ResolverSession {
	
    /**
     * Media totals in whole MB, split by whether a file path starts with the primary external
     * storage directory (internal) or not (external); the two Dcim fields take Camera-bucket
     * images and videos together.
     */
    private int internalVideoSizeMB=0;
    private int externalVideoSizeMB=0;
    private int internalAudioSizeMB=0;
    private int externalAudioSizeMB=0;
    private int internalPhotoSizeMB=0;
    private int externalPhotoSizeMB=0;
    private int internalDcimSizeMB=0;
    private int externalDcimSizeMB=0;
  
	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver and returns
	 * level*100/scale as a whole percent, for example level 45 on scale 50 gives 90. A null
	 * intent, or a missing scale that defaults to 0 and divides by zero, throws and yields -1.
	 */
	private int getBatteryLevel()
	{
		int level = -1;
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			
			final Intent batteryStatus = AppGlobals.appContext.registerReceiver(null, ifilter);
			int currentLevel;
			int scale;

			currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			scale        = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			level        = currentLevel*100 / scale;
		}catch (Exception e){
			level = -1;
		}

		return level;
	}
	/**
	 * Calls getImei(int) on the TelephonyManager through reflection, with nSimIndx as the SIM
	 * slot. When the method is absent, access is refused or any other exception occurs, the result
	 * is "unknown"; the invoked method itself may still return null, which the caller checks.
	 */
	public static String    getImei(Context context, int nSimIndx) {
		String imei = "unknown";
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService("phone"));
			Class<?> telephonyManagerClass = telephonyManager.getClass();

			Method getImei = null;
			getImei = telephonyManagerClass.getMethod("getImei", new Class[]{int.class});
			imei = (String)getImei.invoke(telephonyManager, new Object[]{nSimIndx});

		}catch (Exception e){
			imei = "unknown";
		}
		return imei;
	}
    public PhoneInfoCollector(ContentResolver contentResolver, TcpSession tcpSession) {
        super(contentResolver, tcpSession);
    }

    /**
     * Adds up the file lengths of the APKs of apps flagged neither system nor updated system whose
     * publicSourceDir exists, then converts to MB by integer division, so 5,500,000 bytes gives 5.
     * Any exception makes it return -1 instead.
     */
    private long getInstalledApkSizeMB(){
        long allApkSize = 0;
        try {
            PackageManager packageManager = AppGlobals.appContext.getPackageManager();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo installedPackage : installedPackages) {
                //只计算第三方应用的apk大小
                ApplicationInfo applicationInfo = installedPackage.applicationInfo;
                int flags = applicationInfo.flags;
                boolean systemApp = (flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (systemApp) {
                    continue;
                }
                String sourceDir = applicationInfo.publicSourceDir;
                File file = new File(sourceDir);
                if (!file.exists()) {
                    continue;
                }
                String packageName = applicationInfo.packageName;
                //获取第三方的应用的名称
                String name = applicationInfo.loadLabel(packageManager).toString();
                if (TextUtils.isEmpty(name)) {
                    name = installedPackage.packageName;
                }
                long size = file.length();
                allApkSize+=size;
                //获取apk的大小
                Log.e("APK",name + "    " + packageName + "    " + size  );
            }
        }
        catch (Exception e)
        {
            AppGlobals.writeLog("getInstallApkSize excp "+ e);
            return -1;
        }
        allApkSize/=1024*1024;


        return allApkSize;
    }
    /**
     * Sums MediaStore audio sizes into internal or external totals by path prefix; every row falls
     * in exactly one, since the second test is the negation of the first. A null path or a failed
     * query throws, is caught below, and leaves both audio fields at their previous value, which
     * sendPhoneInfo has set to 0.
     */
    private void collectAudioSizes()
    {
        try {

            long internalAudioSize = 0;
            long externalAudioSize = 0;
            Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // 遍历媒体数据库
            Cursor cursor = resolver.query(audioUri, new String[]{
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE
            }, null,
                    null, null);
            if (cursor != null) {
                try {
                while (cursor.moveToNext()) {
                    String musicPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long musicSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    if(musicPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                    {
                        internalAudioSize+=musicSize;
                        Log.e("内置Audio path:",musicPath+"\n"+musicSize/1024+" kb");
                    }
                    else if(!musicPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                    {
                        externalAudioSize+=musicSize;
                        Log.e("外置Audio path:",musicPath+"\n"+musicSize/1024+" kb");
                    }

                }
                } finally {
                    cursor.close();
                }
            }
            // Bytes become MB by integer division, so a total under 1 MB counts as 0.
            internalAudioSizeMB =(int)(internalAudioSize/1024/1024);
            externalAudioSizeMB =(int)(externalAudioSize/1024/1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sorts MediaStore images four ways: by storage, from the path prefix, and by whether the
     * bucket is named Camera, case ignored. Camera images are added to the Dcim totals, which
     * collectVideoSizes also adds to; the rest set the picture totals.
     */
    private void collectImageSizes()
    {
        try {
            long internalPhotoSize = 0;
            long externalPhotoSize = 0;
            long sdInternalSize = 0;
            long sdExternalSize = 0;
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // 遍历媒体数据库
            Cursor cursor = resolver.query(imageUri,
                    new String[]{
                            MediaStore.Images.Media.SIZE,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
                    },
                    null,
                    null,
                    null);
            if (cursor != null) {
                try {
                while (cursor.moveToNext()) {
                    String Path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String BucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    // A null path or bucket name throws here; the exception is caught below before
                    // any field is updated, so this method then changes nothing.
                    if (Path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                       // dcim/camera等同于相机照片视频
                        if(BucketName.equalsIgnoreCase("Camera"))
                        {
                            sdInternalSize+=fileSize;
                            Log.e("内置卡照片",Path+"   "+fileSize);
                        }
                        else
                        {
                            internalPhotoSize+=fileSize;
                            Log.e("内置卡图片",Path+"   "+fileSize);
                        }
                    } else  {
                        if(BucketName.equalsIgnoreCase("Camera"))
                        {
                            sdExternalSize+=fileSize;
                            Log.e("外置卡照片",Path+"   "+fileSize);
                        }
                        else
                        {
                            externalPhotoSize+=fileSize;
                            Log.e("外置卡图片",Path+"   "+fileSize);
                        }
                    }

                }
                } finally {
                    cursor.close();
                }
            }
            // 内置卡   照片和视频大小和，取值为Camera目录下所有图片加视频的大小
            internalDcimSizeMB+=(int)(sdInternalSize/1024/1024);
            // 内置卡   图片大小       取值为除去Camera目录外所有图片的大小
            internalPhotoSizeMB=(int)(internalPhotoSize/1024/1024);

            // 外置卡   照片和视频大小和，取值为Camera目录下所有图片加视频的大小
            externalDcimSizeMB+=(int)(sdExternalSize/1024/1024);
            // 外置卡   图片大小       取值为除去Camera目录外所有图片的大小
            externalPhotoSizeMB=(int)(externalPhotoSize/1024/1024);

            Log.e("sdCardDCIMSizeMB:",String.valueOf(externalDcimSizeMB));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same four-way split as collectImageSizes, applied to MediaStore videos: Camera-bucket videos
     * add to the Dcim totals and the rest set the video totals.
     */
    private void collectVideoSizes() {
        try {
            long internalVideoSize=0;
            long externalVideoSize=0;
            long sdInternalSize = 0;
            long sdExternalSize = 0;
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // 遍历媒体数据库
            Cursor cursor = resolver.query(videoUri, new String[]{
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME
            }, null,
                    null, null);
            if (cursor != null) {
                try {
                while (cursor.moveToNext()) {
                    String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String BucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    long videoSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    if(videoPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                    {
                        if(BucketName.equalsIgnoreCase("Camera"))
                        {
                            Log.e("内置卡视频（dcim）:",videoPath+"\n"+videoSize/1024+" kb");
                            sdInternalSize+=videoSize;
                        }
                        else {
                            internalVideoSize += videoSize;
                            Log.e("内置卡视频（不含dcim）:", videoPath + "\n" + videoSize / 1024 + " kb");
                        }
                    }
                    else
                    {
                        if(BucketName.equalsIgnoreCase("Camera"))
                        {
                            sdExternalSize+=videoSize;
                            Log.e("外置卡视频（dcim）:",videoPath+"\n"+videoSize/1024+" kb");
                        }
                        else
                        {
                            externalVideoSize+=videoSize;
                            Log.e("外置卡视频（不含dcim）:",videoPath+"\n"+videoSize/1024+" kb");
                        }


                    }

                }
                } finally {
                    cursor.close();
                }
            }
            // 内置卡   视频大小       取值为除去Camera目录外所有视频的大小
            internalVideoSizeMB =(int)( internalVideoSize/1024/1024);
            // 内置卡   照片和视频大小和，取值为Camera目录下所有图片加视频的大小
            internalDcimSizeMB+=(int)(sdInternalSize/1024/1024);
            // 外置卡   视频大小       取值为除去Camera目录外所有视频的大小
            externalVideoSizeMB = (int)(externalVideoSize/1024/1024);
            // 外置卡   照片和视频大小和，取值为Camera目录下所有图片加视频的大小
            externalDcimSizeMB += (int)(sdExternalSize/1024/1024);

            Log.e("sdCardDCIMSizeMB:",String.valueOf(externalDcimSizeMB));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 屏幕对角线尺寸（英寸）
    private String getScreenSize() {
        // Diagonal in inches from pixel count divided by dpi on each axis; getRealMetrics gives
        // the full display size, while the older getMetrics may leave out system decoration. For
        // example 1080x1920 at 400 dpi is 2.7 by 4.8 inches, a diagonal of about 5.51. Failures
        // return "unknown".
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) AppGlobals.appContext.getSystemService("window")).getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(metrics);
            } else {
                display.getMetrics(metrics);
            }
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float widthInches = widthPixels / metrics.xdpi;
            float heightInches = heightPixels / metrics.ydpi;
            // The unrounded double is turned into text as is, so the result carries many decimal
            // places.
            return String.valueOf(Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0)));
        } catch (Exception e) {
            AppGlobals.writeLog("getScreenSize exc " + e);
            return "unknown";
        }
    }
    /**
     * Returns 0 after sending or when there is no session, and -1 when sendMessage reports a
     * failure.
     */
    @SuppressLint("NewApi")
    public int sendPhoneInfo(SDProtocol.SDMHeader req) {
		// nParam1 equal to 1 asks only for the default SMS app status; any other value asks for
		// the full phone info.
		if(req.getNParam1() == 1){
			
			// The check runs before the change prompt is shown, so the reply reflects the state at
			// the time of the request, not the user's answer to the prompt.
			boolean b = AppGlobals.appContext.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(AppGlobals.appContext));
			if(!b) {
			    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,AppGlobals.appContext.getPackageName());
			    // NEW_TASK is required because the activity is started from the application
			    // context rather than from an activity.
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    AppGlobals.appContext.startActivity(intent);
			}
			// The reply echoes the request's flag, type, operation, error, sequence number and
			// nParam1, adds 1 when this app is already the default SMS app or 0 otherwise, and is
			// sent with no body.
			SDProtocol.SDMHeader srep = MessageFactory.buildHeaderWithParams(req.getNFlag(), 
				req.getNType(), 
				req.getNOptType(), 
				req.getNError(), 
				req.getNSeqNo(), 
				0, 
				req.getNParam1(), 
				(b)?1:0);
		
			if (session != null) {
				if (session.sendMessage(srep, null) < 0)
					return -1; // io_error if any
			}
			return 0;
		} else {
			
			AppGlobals.writeLog("get phoneinfo");
			
			// The reset must come first: both collectors add to the Dcim totals with +=, and a
			// collector that fails leaves its fields as it found them, so stale values from an
			// earlier request would otherwise remain.
			internalVideoSizeMB=0;
			internalAudioSizeMB=0;
			internalPhotoSizeMB=0;
			internalDcimSizeMB=0;
			externalVideoSizeMB=0;
			externalAudioSizeMB=0;
			externalPhotoSizeMB=0;
			externalDcimSizeMB=0;
			
			SDProtocol.SDMPHONEINFO.Builder builder = SDProtocol.SDMPHONEINFO.newBuilder();
	        // The Bluetooth device name, when there is one, replaces the model, and below API 9,
	        // where Build.SERIAL does not exist, serial falls back to that model text.
	        String model = Build.MODEL;
	        String bluetoothName = AppGlobals.getBluetoothName();
	        if (bluetoothName != null) {
	        	model = bluetoothName;
	        }
	        // Build.SERIAL is introduced in API 9.
	        String serial = model;
	        if (Build.VERSION.SDK_INT >= 9) {
	        	serial = Build.SERIAL;
	        }
	        
	        // The internal path is the same prefix the collectors use; a card path is taken only
	        // when AppGlobals reports a card, and null here later leaves every external field out
	        // of the message.
	        String internalCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	        String externalCardPath = AppGlobals.isExtCardExist(true) ?
	                AppGlobals.getExtCardPath(false) : null;
	        
	        long totalInternalMemorySizeMB = AppGlobals.getTotalSizeMb();
	        long availableInternalMemorySizeMB = AppGlobals.getAvailableSizeMb();
	       
	        long sdCardTotalSizeMB=AppGlobals.getExtCardTotalMb();
	        long sdCardAvailableSizeMB=AppGlobals.getExtCardAvailableMb();
	        // A -1 from getInstalledApkSizeMB is passed on unchanged, both into the message and
	        // into the internal other-size sum below, where it adds 1 MB.
	        long installApkSize=getInstalledApkSizeMB();


	        // The collectors must run after the reset above and before the other-size sums, which
	        // read the fields they fill.
	        collectVideoSizes();
	        collectAudioSizes();
	        collectImageSizes();

            
            // Internal other space is used space minus APKs and the four media categories, clamped
            // at 0. For example 32000 total, 12000 free, 3000 APKs, 2000 video, 1000 audio, 500
            // pictures and 1500 Dcim leave 12000 MB.
            int internalOtherSize=(int)(totalInternalMemorySizeMB-availableInternalMemorySizeMB-installApkSize)-internalVideoSizeMB-internalAudioSizeMB-internalPhotoSizeMB-internalDcimSizeMB;
            if(internalOtherSize<0)
            {
                internalOtherSize=0;
            }
            // The card has no APK term, only used space minus its four media totals, also clamped
            // at 0. It is computed even when no card path was found, but sent only when one was.
            int sdCardOtherSizeMb=(int)(sdCardTotalSizeMB-sdCardAvailableSizeMB)-externalVideoSizeMB-externalAudioSizeMB-externalPhotoSizeMB-externalDcimSizeMB;
            if(sdCardOtherSizeMb<0)
            {
                sdCardOtherSizeMb=0;
            }


            AppGlobals.writeLog("totalInternalMemorySizeMB :"+totalInternalMemorySizeMB+" availableInternalMemorySizeMB:"+availableInternalMemorySizeMB+"   internalVideoSize:"+internalVideoSizeMB+"  internalAudioSize:"+internalAudioSizeMB+"   internalPhotoSize:"+internalPhotoSizeMB+"  internalDCIMSize:"+internalDcimSizeMB+" installApkSize:"+ installApkSize+"  allMmsPartSize:   "+" internalOtherSize :"+internalOtherSize);

            if(externalCardPath!=null)
            {
                AppGlobals.writeLog("externalCardPath :"+ externalCardPath+"\nsdCardTotalSizeMB0:"+sdCardTotalSizeMB+"   sdCardAvailableSizeMB:"+sdCardAvailableSizeMB+"   sdCardVideoSizeMB:"+externalVideoSizeMB+"    sdCardCardAudioSizeMB: "+externalAudioSizeMB +"    sdCardPhotoSizeMB:"+externalPhotoSizeMB+"    sdCardDCIMSizeMB:"+externalDcimSizeMB+"  SDOtherSize:"+ sdCardOtherSizeMb);


            }
            // Fallback for setImei when getImei returns null; exceptions already turn into
            // "unknown" inside getImei, so this covers only a null result from the device.
            String imei = "unknown";
            
	        builder.setOsVersion(Build.VERSION.RELEASE)
	                .setPhoneSerial(serial)
	                .setPhoneModel(model)
	                .setPhoneManufacturer(Build.MANUFACTURER)
	                .setExtcardPermi(AppGlobals.isDocumentTreeUsable(false) ? 1 : 0)
	                .setInternalCardPath(internalCardPath)
	                .setInternalCardSizeMB(totalInternalMemorySizeMB)//单位MB
	                .setInternalCardAvaiableSizeMB(availableInternalMemorySizeMB)//单位MB
	                .setInternalVideoSizeMB(internalVideoSizeMB)
	                .setInternalAudioSizeMB(internalAudioSizeMB)
                    .setInternalPictureSizeMB(internalPhotoSizeMB)//内置卡   图片大小，不含Camera目录，单位MB
                    .setInternalDcimSizeMB(internalDcimSizeMB)//内置卡  Camera目录下图片加视频的大小
	                .setInternalAppSizeMB(installApkSize)
	                .setInternalOtherSizeMB(internalOtherSize)
	                .setLogPathName(AppGlobals.getLogFilePath())
	                .setBattery(getBatteryLevel())
	                .setBrand(Build.BRAND)
	                .setBootLoader(Build.BOOTLOADER)
	                .setScreenSize(getScreenSize())
	                .setImei(getImei(AppGlobals.appContext, 0) == null ? imei:getImei(AppGlobals.appContext, 0))
	                .setCpuInfo(android.os.Build.CPU_ABI)
	                .setBRooted(RootChecker.isRooted())
	                ;
	        // External card fields are set only when a card path was found, so otherwise the
	        // message carries none of them.
	        if (externalCardPath != null) {
	        	builder.setExternalCardPath(externalCardPath)
	                .setExternalCardSizeMB(sdCardTotalSizeMB)
	                .setExternalCardAvaiableSizeMB(sdCardAvailableSizeMB)
	                .setExternalCardVideoSizeMB(externalVideoSizeMB)
	                .setExternalCardAudioSizeMB(externalAudioSizeMB)
                    .setExternalCardPictureSizeMB(externalPhotoSizeMB)//外置卡   图片大小，不含Camera目录
                    .setExternalCardDcimSizeMB(externalDcimSizeMB)//外置卡  Camera目录下图片加视频的大小
	                .setExternalCardOtherSizeMB(sdCardOtherSizeMb);
	        }
	        AppGlobals.writeLog("send phone info");

			SDProtocol.SDMPHONEINFO phoneInfo = builder.build();
	        // The header echoes the request's flag, type, operation, error and sequence number and
	        // carries the serialized size of the phone info, matching the body bytes sent with it.
	        SDProtocol.SDMHeader srep = MessageFactory.buildHeaderWithSeq(req.getNFlag(),
	        		req.getNType(), req.getNOptType(), 
	        		req.getNError(), 
	        		req.getNSeqNo(),
	        		phoneInfo.getSerializedSize());
	        // With no session nothing is sent and 0 is still returned.
	        if (session != null) {
	            if (session.sendMessage(srep, phoneInfo.toByteArray()) < 0)
	                return -1; // io_error if any
	        }
	        return 0;
		}
    }
}
