package com.galvador.syncdroid.data;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * Video entries built from the paths in a backup manifest; listVideoPaths is overridden to return
 * only the selected ones.
 */
public class VideoFileList extends VideoTransferHandler{
	public static class VideoInfo{
		public String name;
		public String path;		
		public VideoInfo() {}
	}
	
	public static class VideoEntry{
		public VideoInfo info;
		public boolean selected;
		
		public VideoEntry() {
			selected = true;
		}
	}
	
	private Vector<VideoEntry> entries;
	
	public VideoFileList(ContentResolver resolver) {
		super(resolver, null);
		entries = new Vector<VideoEntry>();
	}
	
	public void clearSelection(){
		for(VideoEntry e : entries){
			e.selected = false;
		}
	}
	
	public VideoEntry getEntry(int idx){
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
		for(VideoEntry e : entries){
			if(e.selected)
				++sel;
		}
		return sel;
	}
	
	/**
	 * Replaces the list with the paths listed in manifestPath and returns the entry count; null paths
	 * are skipped.
	 */
	public int loadVideoFiles(String manifestPath){
		String[] paths = super.getXmlKeys(manifestPath);
		entries.clear();
		for(String path : paths){
    		if(path != null){
    			VideoEntry e = new VideoEntry();
    			VideoInfo ai = new VideoInfo();
    			e.info = ai;
    			ai.path = path;
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}
    	}
        return entries.size();
	} 
	
	public void selectAll(){
		for(VideoEntry e : entries){
			e.selected = true;
		}
	}

	/**
	 * With nothing selected this returns a one-element array holding null, so callers must skip
	 * null paths.
	 */
	@Override
	public String[] listVideoPaths() {
		Vector<String> selPaths = new Vector<String>();
		for(int i = 0; i < entries.size(); ++i){
			if(entries.get(i).selected){
				selPaths.add(entries.get(i).info.path);
			}
		}
		return selPaths.toArray(new String[1]);
	}
}
