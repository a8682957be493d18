package com.galvador.syncdroid.data;

import com.galvador.syncdroid.AppGlobals;

/**
 * Holds one lazily created instance of each data provider, all built on the application context's
 * content resolver.
 */
public class DataProviders {
	SmsHandler fileViewController = null;
	BookmarkExporter bookmarkExporter = null;
	CallHistory callHistory = null;
	ContactList contactList = null;
	FileSelectionList fileSelectionList = null;
	VideoFiles videoFiles = null;
	AudioFiles audioFiles = null;
	DocumentFiles documentFiles = null;
	
	public DataProviders() {
	}
	
	/**
	 * Each getter creates its provider on first call and then returns the same instance, so its
	 * loaded entries and selection persist between calls.
	 */
	public FileSelectionList getFileSelectionList(){
		if(fileSelectionList == null){
			fileSelectionList = new FileSelectionList(AppGlobals.appContext.getContentResolver());
		}
		return fileSelectionList;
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
	
	public AudioFiles getAudioFiles(){
		if(audioFiles == null){
			audioFiles = new AudioFiles(AppGlobals.appContext.getContentResolver());
		}
		return audioFiles;
	}
	
	public VideoFiles getVideoFiles(){
		if(videoFiles == null){
			videoFiles = new VideoFiles(AppGlobals.appContext.getContentResolver());
		}
		return videoFiles;
	}
	
	public SmsHandler getFileViewController(){
		if(fileViewController == null){
			fileViewController = new SmsHandler(AppGlobals.appContext.getContentResolver(), null);
		}
		return fileViewController;
	}
	
	public DocumentFiles getDocumentFiles(){
		if(documentFiles == null){
			documentFiles = new DocumentFiles(AppGlobals.appContext.getContentResolver());
		}
		return documentFiles;
	}
	
	/**
	 * These checks report whether a provider exists without creating it.
	 */
	public boolean hasFileSelectionList(){
		return fileSelectionList != null;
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
	
	public boolean hasAudioFiles(){
		return audioFiles != null;
	}
	
	public boolean hasVideoFiles(){
		return videoFiles != null;
	}
	
	public boolean hasFileViewController(){
		return fileViewController != null;
	}
	
	public boolean hasDocumentFiles(){
		return documentFiles != null;
	}
}
