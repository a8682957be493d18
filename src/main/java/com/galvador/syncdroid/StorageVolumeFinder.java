/*
 * Lists storage volumes by calling the hidden getVolumeList, getPath and isRemovable methods
 * through reflection. It returns a map of key to root folder. Any failure is caught, and the
 * volumes collected up to that point are returned.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StorageVolumeFinder {
	
	public static Map<String, File> getStorageVolumes(Context context) {
		Map<String,File> volumes = new HashMap<String,File>();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE); 
		try{
			Class<?> storageVolumeClazz = null;
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
	        Method getVolumeList = sm.getClass().getMethod("getVolumeList");  
	        Method getPath = storageVolumeClazz.getMethod("getPath");  
	        Method isRemovable = storageVolumeClazz.getMethod("isRemovable");  
	        Object result = getVolumeList.invoke(sm);  
	        final int length = Array.getLength(result);
	        System.out.println(length);
	        for(int i = 0; i<length; i++){
	        	Object arrayElement = Array.get(result, i);  
	            String path = (String)getPath.invoke(arrayElement);  
	            boolean removable = (Boolean)isRemovable.invoke(arrayElement);
	            // The number in each key is the map size at that moment. For example, a fixed
	            // volume followed by a removable one gives "SD_CARD_0" and then
	            // "EXTERNAL_SD_CARD_1".
	            String type = removable ? "EXTERNAL_SD_CARD_"+volumes.size() : "SD_CARD_"+volumes.size();  
	            if(removable){
	            	// Skip removable volumes that report no capacity
	            	StatFs sf = new StatFs(path);  
		            long blockSize = sf.getBlockSize();  
		            long blockCount = sf.getBlockCount();  
		            // Block size times block count is the total capacity of the volume in bytes.
		            if (blockSize * blockCount > 0) {
		            	volumes.put(type, new File(path));
		            }
	            }else{
	            	volumes.put(type, new File(path));
	            }
	        }  
		}catch(Exception e){
			e.printStackTrace();
		}
		
        
        return volumes;
	}
}
