/*
 * Builds a selectable list of photo entries from paths supplied by the inherited PhotoSync, either
 * from its device query or from a manifest file. Each entry stores a path and its file name, and
 * entries start selected. Because listPhotoPaths is overridden, any caller of it gets the current
 * selection, so loading and selecting must come first.
 */
package com.galvador.syncdroid.data;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * Photo entries built from path listings; the listing override below returns only the selected
 * paths.
 */
public class PhotoFileList extends PhotoSync {
	public static class PhotoInfo{
		public String name;
		public String path;
		
		public PhotoInfo() {
		}
	}
	
	public static class PhotoEntry{
		public PhotoInfo info;
		public boolean selected;
		
		public PhotoEntry() {
			selected = true;
		}
	}
	
	private Vector<PhotoEntry> entries;

	/**
	 * Package-private, so instances are created within this package, such as by DataProviders.
	 */
	PhotoFileList(ContentResolver resolver) {
		super(resolver, null, false);
		entries = new Vector<PhotoEntry>();
	}
	
	public void clearSelection(){
		for(PhotoEntry e : entries){
			e.selected = false;
		}
	}
	
	public PhotoEntry getEntry(int idx){
		if(idx < 0 || idx >= entries.size()){
			return null;
		}
		return entries.get(idx);
	}
	
	public int size(){
		return entries.size();
	}
	
	public int selectedCount(){
		int sel = 0;
		for(PhotoEntry e : entries){
			if(e.selected)
				++sel;
		}
		return sel;
	}
	
	public void loadPhotoFiles(){
		// Paths are fetched before the list is cleared, and null array elements are skipped. Each
		// name is the last path segment, so /sdcard/DCIM/a.jpg gives a.jpg.
		String[] paths = super.queryPhotoPaths(false);
		entries.clear();
		for(String path : paths){
    		if(path != null){
    			PhotoEntry e = new PhotoEntry();
    			PhotoInfo ai = new PhotoInfo();
    			e.info = ai;
    			ai.path = path;
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}    		
    	}
	}
	
	/**
	 * Fills the list the same way, but from the paths read out of a manifest file, and returns the
	 * number of entries kept.
	 */
	public int loadPhotoFiles(String manifestPath){
		String[] paths = super.getPhotoPaths(manifestPath);
		entries.clear();
		for(String path : paths){
    		if(path != null){
    			PhotoEntry e = new PhotoEntry();
    			PhotoInfo ai = new PhotoInfo();
    			e.info = ai;
    			ai.path = path;
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}
    	}
        return entries.size();
	}
	
	public void selectAll(){
		for(PhotoEntry e : entries){
			e.selected = true;
		}
	}

	/**
	 * Ignores isCamera and returns the selected paths in list order. With nothing selected,
	 * toArray into a one-slot array returns that array holding a single null rather than an empty
	 * array.
	 */
	@Override
	public String[] listPhotoPaths(boolean isCamera) {
		Vector<String> selPaths = new Vector<String>();
		for(int i = 0; i < entries.size(); ++i){
			if(entries.get(i).selected){
				selPaths.add(entries.get(i).info.path);
			}
		}
		return selPaths.toArray(new String[1]);
	}
}
