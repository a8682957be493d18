/*
 * Keeps an in-memory list of audio file paths, each with a selection flag that starts true, filled
 * either from the full audio listing or from paths parsed out of XML. getAudioPathArray gives the
 * base handler only the paths still selected, so callers load, adjust the selection, then let the
 * handler use the result.
 */
package com.galvador.syncdroid.data;

import android.content.ContentResolver;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class AudioFileList extends AudioSyncHandler {
	public static class FileInfo {
		public String name;
		public String  path;
	}
	
	public static class FileItem {
		public FileInfo info;
		public boolean  selected = true;
	}
	
	/**
	 * Order follows the loaded path array, and each load call clears the list first, so indexes
	 * passed to getItem are valid only until the next load.
	 */
	private Vector<FileItem> items = new Vector<FileItem>(); // todo: index
	
	public AudioFileList(ContentResolver r) {
		super(r, null);
	}
	
	public void deselectAll() {
		Iterator<FileItem> iter = items.iterator();
		while (iter.hasNext()) iter.next().selected = false;
	}
	
	public AudioFileList.FileItem getItem(int index) {
		if (index >=0 && index < items.size())
			return items.get(index);
		else
			return null;
		
	}
	
	public int getCount() {
		return items.size();
	}
	
	public int getSelectedCount() {
		int count = 0;
		Iterator<FileItem> iter = items.iterator();
		FileItem item = null;
		while (iter.hasNext()) {
			item = iter.next();
			if (item.selected) count++;
		}
		return count;
	}
	
	public void loadAll() {
		String[] paths = listAudioPathArray();
		items.clear();
		FileItem item = null;
		// Null entries in the path array are skipped, and name is the last path segment, so
		// "/sdcard/Music/a.mp3" gives "a.mp3".
		for (String path : paths) {
			if (path != null) {
				item = new FileItem();
				item.info = new FileInfo();
				item.info.path = path;
				item.info.name = new File(path).getName();
				items.add(item);
			}
		}
	}
	
	public int loadFromPath(String xml) {
		String[] paths = getPathsFromXml(xml);
		items.clear();
		FileItem item = null;
		for (String path : paths) {
			if (path != null) {
				item = new FileItem();
				item.info = new FileInfo();
				item.info.path = path;
				item.info.name = new File(path).getName();
				items.add(item);
			}
		}
		return items.size();
	}
	
	public void selectAll() {
		Iterator<FileItem> iter = items.iterator();
		while (iter.hasNext()) iter.next().selected = true;
	}
	
	@Override
	public String[] getAudioPathArray() {
		Vector<String> paths = new Vector<String>();
		for (int i = 0; i < items.size();i++) {
			if (items.get(i).selected) {
				paths.add(items.get(i).info.path);
			}
		}
		// With nothing selected, toArray fills the given one-slot array and sets that slot to
		// null, so the result has length 1, not 0.
		return paths.toArray(new String[1]);
	}
	
}
