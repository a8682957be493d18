package com.galvador.syncdroid.data;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * Video entries built from path listings; the listing override below returns only the selected
 * paths.
 */
public class VideoFiles extends PhotoSync {
	public static class VideoInfo{
		public String name;
		public String path;
		
		public VideoInfo() {
		}
	}
	
	public static class VideoEntry{
		public VideoInfo info;
		public boolean selected;
		
		public VideoEntry() {
			selected = true;
		}
	}
	
	private Vector<VideoEntry> entries;

	VideoFiles(ContentResolver resolver) {
		super(resolver, null, false);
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
	
	public void loadVideoFiles(){
		// Queries through the parent, since this class's own listPhotoPaths returns the selection.
		String[] paths = super.queryPhotoPaths(false);
		entries.clear();
		for(String path : paths){
    		// Null paths from the listing are skipped.
    		if(path != null){
    			VideoEntry e = new VideoEntry();
    			VideoInfo ai = new VideoInfo();
    			e.info = ai;
    			ai.path = path;
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}    		
    	}
	}
	
	public int loadVideoFiles(String libRootPath){
		String[] paths = super.getPhotoPaths(libRootPath);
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
	 * Returns the selected paths. With nothing selected the result is a one-element array holding
	 * null.
	 */
	@Override
	public String[] listPhotoPaths(boolean isAudio) {
		Vector<String> selPaths = new Vector<String>();
		for(int i = 0; i < entries.size(); ++i){
			if(entries.get(i).selected){
				selPaths.add(entries.get(i).info.path);
			}
		}
		return selPaths.toArray(new String[1]);
	}
}
