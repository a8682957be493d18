package com.galvador.syncdroid.data;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * Audio entries built from path listings; the listing override below returns only the selected
 * paths.
 */
public class AudioFiles extends PhotoSync {
	public static class AudioInfo{
		public String name;
		public String path;
		
		public AudioInfo() {
		}
	}
	
	public static class AudioEntry{
		public AudioInfo info;
		public boolean selected;
		
		public AudioEntry() {
			selected = true;
		}
	}
	
	private Vector<AudioEntry> entries;
	
	AudioFiles(ContentResolver resolver) {
		super(resolver, null, true);
		entries = new Vector<AudioEntry>();
	}
	
	public void clearSelection(){
		for(AudioEntry e : entries){
			e.selected = false;
		}
	}
	
	public AudioEntry getEntry(int idx){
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
		for(AudioEntry e : entries){
			if(e.selected)
				++sel;
		}
		return sel;
	}
	
	public void loadAudioFiles(){
		// Calls the parent listing directly, because this class's own override returns the
		// selection.
		String[] paths = super.listPhotoPaths(true);
		entries.clear();
		for(String path : paths){
    		if(path != null){
    			AudioEntry e = new AudioEntry();
    			AudioInfo ai = new AudioInfo();
    			e.info = ai;
    			ai.path = path;
    			// The display name is the last path segment, e.g. "/sdcard/Music/a.mp3" gives
    			// "a.mp3".
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}
    	}
        entries.trimToSize();
	}
	
	public int loadAudioFiles(String libRootPath){
		String[] paths = super.getPhotoPaths(libRootPath);
		entries.clear();
		for(String path : paths){
    		if(path != null){
    			AudioEntry e = new AudioEntry();
    			AudioInfo ai = new AudioInfo();
    			e.info = ai;
    			ai.path = path;
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}
    	}
        entries.trimToSize();
        return entries.size();
	} 
	
	public void selectAll(){
		for(AudioEntry e : entries){
			e.selected = true;
		}
	}

	/**
	 * Returns the selected paths. With nothing selected the result is a one-element array holding
	 * null, so callers must skip null paths.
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
