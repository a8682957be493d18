/*
 * Holds a selectable list of video paths loaded from the parent's database list or from an XML
 * file. Each load clears the list and adds one cell per non-null path, naming it after the path's
 * last segment, with every cell starting selected. selectAll and deselectAll flip the flag read by
 * getVideoList and getSelectedCount.
 */
package com.galvador.syncdroid.components;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

public class SPVideoManager extends SDVideoManager {
	public static class VideoCell {
		public VideoData mData;
		/**
		 * Selection flag; only cells with it set appear in getVideoList and getSelectedCount.
		 */
		public boolean mIsValid = true;
	}
	public static class VideoData {
		public String mName;
		public String mPath;
	}
	
	private Vector<VideoCell> mCells = new Vector<SPVideoManager.VideoCell>();
	
	public SPVideoManager(ContentResolver mainContentResolver) {
		super(mainContentResolver, null);
	}

	public void readFromDatabase() {
		String[] list = super.getVideoListFromDatabase();
		mCells.clear();
		for (String path : list) {
			if (path != null) {
				VideoCell cell = new VideoCell();
				cell.mData = new VideoData();
				cell.mData.mPath = path;
				cell.mData.mName = new File(path).getName();
				mCells.add(cell);
			}
		}		
	}
	
	public void readFromXml(String xmlPath) {
		String[] list = super.getVideoListFromXml(xmlPath);
		mCells.clear();
		for (String path : list) {
			if (null != path) {
				VideoCell cell = new VideoCell();
				cell.mData = new VideoData();
				cell.mData.mPath = path;
				cell.mData.mName = new File(path).getName();
				mCells.add(cell);
			}
		}		
	}
	
	public int getCount() {
		return mCells.size();
	}
	
	public VideoCell getAt(int idx) {
		// Returns null instead of throwing for an index outside 0..count-1.
		return ((idx>=0 && idx<mCells.size())) ? mCells.get(idx) : null;
	}
	
	public String[] getVideoList() {
		Vector<String> paths = new Vector<String>();
		
		for (int i = 0; i < mCells.size(); i++) {
			if (mCells.get(i).mIsValid) {
				paths.add(mCells.get(i).mData.mPath);
			}
		}
		
		// With nothing selected the result is a one-element array holding null; with two selected
		// it is a new two-element array.
		String[] tmp = new String[1];
		return paths.toArray(tmp);
	}
	
	public void deselectAll() {
		for (VideoCell vc : mCells) {
			vc.mIsValid = false;
		}
	}
	
	public void selectAll() {
		for (VideoCell vc : mCells) {
			vc.mIsValid = true;
		}
	}
	
	public int getSelectedCount() {
		int count = 0;
		for (VideoCell vc : mCells) {
			if (vc.mIsValid) {
				count++;
			}
		}
		return count;
	}
}
