package com.galvador.syncdroid.data;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * Document entries built from paths under a library root; listVideoPaths is overridden to return
 * only the selected ones.
 */
public class DocumentFiles extends VideoTransferHandler{
	public static class DocumentInfo{
		public String name;
		public String path;		
		public DocumentInfo() {}
	}
	
	public static class DocumentEntry{
		public DocumentInfo info;
		public boolean selected;
		
		public DocumentEntry() {
			selected = true;
		}
	}
	
	private Vector<DocumentEntry> entries;
	
	public DocumentFiles(ContentResolver resolver) {
		super(resolver, null);
		entries = new Vector<DocumentEntry>();
	}
	
	public void clearSelection(){
		for(DocumentEntry e : entries){
			e.selected = false;
		}
	}
	
	public DocumentEntry getEntry(int idx){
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
		for(DocumentEntry e : entries){
			if(e.selected)
				++sel;
		}
		return sel;
	}
	
	/**
	 * Replaces the list with the paths under libRootPath and returns the entry count; null paths
	 * are skipped.
	 */
	public int loadDocuments(String libRootPath){
		String[] paths = super.getXmlKeys(libRootPath);
		entries.clear();
		for(String path : paths){
    		if(path != null){
    			DocumentEntry e = new DocumentEntry();
    			DocumentInfo ai = new DocumentInfo();
    			e.info = ai;
    			ai.path = path;
    			ai.name = new File(path).getName();
    			entries.add(e);
    		}
    	}
        return entries.size();
	} 
	
	public void selectAll(){
		for(DocumentEntry e : entries){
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
