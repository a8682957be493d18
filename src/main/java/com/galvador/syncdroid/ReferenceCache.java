/*
 * Keeps one process-wide map from string keys to arbitrary objects, reached through a lazily
 * created singleton.
 */
package com.galvador.syncdroid;

import java.util.HashMap;
import java.util.Map;

public class ReferenceCache {
	private static ReferenceCache mHandle = null;
	private ReferenceCache() {
	}
	
	public static ReferenceCache getInstance() {
		if (mHandle == null) {
			mHandle = new ReferenceCache();
		}
		return mHandle;
	}
	private Map<String,Object> mCaches = new HashMap<String,Object>();   
	public void putCache(String key, Object value) {
		mCaches.put(key, value);
	}
	public void clearCache(String key) {
		if (mCaches.containsKey(key)) {
			mCaches.remove(key);
		}
	}
	/**
	 * Returns null for an absent key. Calling putCache with an existing key replaces the old
	 * value.
	 */
	public Object getCache(String key) {
		return mCaches.get(key);
	}
	
}
