/*
 * Lazily created process-wide map from string keys to arbitrary objects, letting separate parts of
 * the app hand values to each other; get returns null for absent keys.
 */
package com.galvador.syncdroid;

import java.util.HashMap;
import java.util.Map;

public class BackupSpManager {

	private Map<String, Object> values = null;
	
	private static BackupSpManager instance = null;
	
	private BackupSpManager()
	{
		values = new HashMap<String, Object>();
	}
	
	
	public static BackupSpManager getInstance()
	{
		if (instance == null)
		{
			instance = new BackupSpManager();
		}
		
		return instance;
	}
	
	
	/**
	 * Removing an absent key does nothing.
	 */
	public void remove(String key)
	{
		if (values.containsKey(key))
		{
			values.remove(key);
		}
	}
	
	
	public Object get(String key)
	{
		return values.get(key);
	}
	
	public void put(String key, Object obj)
	{
		values.put(key, obj);
	}
	
	
}
