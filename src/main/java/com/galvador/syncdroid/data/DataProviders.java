/*
 * Lazily creates and caches one instance of each data list or handler, all built on the
 * ContentResolver of AppGlobals.appContext, which must be set before the first getter call. Each
 * getter creates its object on the first call and returns that same object afterwards. Loaded
 * entries and selections are therefore shared by every caller that uses this DataProviders. The
 * matching has method tells whether the object exists without creating it.
 */
package com.galvador.syncdroid.data;

import com.galvador.syncdroid.AppGlobals;

public class DataProviders {
	/**
	 * Each field stays null until its getter runs; the fields are package-private, so classes in
	 * this package can read them directly.
	 */
	SmsHandler smsHandler = null;
	BookmarkExporter bookmarkExporter = null;
	CallHistory callHistory = null;
	ContactList contactList = null;
	AudioFileList audioFileList = null;
	PhotoFileList photoFileList = null;
	DcimPhotoFileList dcimPhotoFileList = null;
	VideoFileList videoFileList = null;
	
	public DataProviders() {
	}
	
	public AudioFileList getAudioFileList(){
		if(audioFileList == null){
			audioFileList = new AudioFileList(AppGlobals.appContext.getContentResolver());
		}
		return audioFileList;
	}
	
	public BookmarkExporter getBookmarkExporter(){
		if(bookmarkExporter == null){
			bookmarkExporter = new BookmarkExporter(AppGlobals.appContext.getContentResolver());
		}
		return bookmarkExporter;
	}
	
	public CallHistory getCallHistory(){
		if(callHistory == null){
			callHistory = new CallHistory(AppGlobals.appContext.getContentResolver());
		}
		return callHistory;
	}
	
	public ContactList getContactList(){
		if(contactList == null){
			contactList = new ContactList(AppGlobals.appContext.getContentResolver());
		}
		return contactList;
	}
	
	public DcimPhotoFileList getDcimPhotoFileList(){
		if(dcimPhotoFileList == null){
			dcimPhotoFileList = new DcimPhotoFileList(AppGlobals.appContext.getContentResolver());
		}
		return dcimPhotoFileList;
	}
	
	public PhotoFileList getPhotoFileList(){
		if(photoFileList == null){
			photoFileList = new PhotoFileList(AppGlobals.appContext.getContentResolver());
		}
		return photoFileList;
	}
	
	public SmsHandler getSmsHandler(){
		if(smsHandler == null){
			smsHandler = new SmsHandler(AppGlobals.appContext.getContentResolver(), null);
		}
		return smsHandler;
	}
	
	public VideoFileList getVideoFileList(){
		if(videoFileList == null){
			videoFileList = new VideoFileList(AppGlobals.appContext.getContentResolver());
		}
		return videoFileList;
	}
	
	/**
	 * The has methods only test for null, so they never trigger creation or touch AppGlobals.
	 */
	public boolean hasAudioFileList(){
		return audioFileList != null;
	}
	
	public boolean hasBookmarkExporter(){
		return bookmarkExporter != null;
	}
	
	public boolean hasCallHistory(){
		return callHistory != null;
	}
	
	public boolean hasContactList(){
		return contactList != null;
	}
	
	public boolean hasDcimPhotoFileList(){
		return dcimPhotoFileList != null;
	}
	
	public boolean hasPhotoFileList(){
		return photoFileList != null;
	}
	
	public boolean hasSmsHandler(){
		return smsHandler != null;
	}
	
	public boolean hasVideoFileList(){
		return videoFileList != null;
	}
}
