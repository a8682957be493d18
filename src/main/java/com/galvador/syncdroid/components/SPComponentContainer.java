/*
 * Lazily creates and caches one manager of each kind, each built on the content resolver of
 * SDConstant.mainContext, so every caller of a getter shares the same instance along with the
 * loaded data and selection it holds. SDConstant.mainContext must be set before a getter first
 * creates its manager. The has methods report whether a manager already exists without creating
 * one.
 */
package com.galvador.syncdroid.components;

import com.galvador.syncdroid.SDConstant;

public class SPComponentContainer {

	SPSmsManager			mSmsManager = null;
	SPBookmarkManager 		mBookmarkMgr = null;
	SPCallLogManager 		mCallLogManager = null;
	SPContactManager 		mContactManager = null;
	SPAudioManager 			mAudioMgr = null;
	SPPhotoManager 			mPhotoManager = null;
	SPPhotoDcimManager 		mPhotoDcimManager = null;
	SPVideoManager 			mVideoManager = null;
	
	/**
	 * Creates the manager on the first call and returns that same instance on every later call;
	 * the other getters follow the same pattern.
	 */
	public SPSmsManager getSmsManager(){
		if(mSmsManager == null){
			mSmsManager = new SPSmsManager(SDConstant.mainContext.getContentResolver());
		}
		return mSmsManager;
	}
	
	public SPBookmarkManager getBookmarkManager(){
		if(mBookmarkMgr == null){
			mBookmarkMgr = new SPBookmarkManager(SDConstant.mainContext.getContentResolver());
		}
		return mBookmarkMgr;
	}
	
	public SPCallLogManager getCallLogManager(){
		if(mCallLogManager == null){
			mCallLogManager = new SPCallLogManager(SDConstant.mainContext.getContentResolver());
		}
		return mCallLogManager;
	}
	
	public SPContactManager getContactManager(){
		if(mContactManager == null){
			mContactManager = new SPContactManager(SDConstant.mainContext.getContentResolver());
		}
		return mContactManager;
	}
	
	public SPAudioManager getAudioManager(){
		if(mAudioMgr == null){
			mAudioMgr = new SPAudioManager(SDConstant.mainContext.getContentResolver());
		}
		return mAudioMgr;
	}
	
	public SPPhotoManager getPhotoManager(){
		if(mPhotoManager == null){
			mPhotoManager = new SPPhotoManager(SDConstant.mainContext.getContentResolver());
		}
		return mPhotoManager;
	}

	public SPPhotoDcimManager getPhotoDcimManager(){
		if(mPhotoDcimManager == null){
			mPhotoDcimManager = new SPPhotoDcimManager(SDConstant.mainContext.getContentResolver());
		}
		return mPhotoDcimManager;
	}
	
	public SPVideoManager getVideoManager(){
		if(mVideoManager == null){
			mVideoManager = new SPVideoManager(SDConstant.mainContext.getContentResolver());
		}
		return mVideoManager;
	}
	
	/**
	 * Checks for an existing manager without triggering creation; the other has methods work the
	 * same way.
	 */
	public boolean hasSmsManager(){
		return mSmsManager != null;
	}
	
	public boolean hasBookmarkManager(){
		return mBookmarkMgr != null;
	}
	
	public boolean hasCallLogManager(){
		return mCallLogManager != null;
	}
	
	public boolean hasContactManager(){
		return mContactManager != null;
	}
	
	public boolean hasAudioManager(){
		return mAudioMgr != null;
	}
	
	public boolean hasPhotoManager(){
		return mPhotoManager != null;
	}
	
	public boolean hasPhotoDcimManager(){
		return mPhotoDcimManager != null;
	}
	
	public boolean hasVideoManager(){
		return mVideoManager != null;
	}
	
}
