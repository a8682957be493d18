/*
 * Wraps the inherited audio path lists in selectable cells so a user can choose which tracks to
 * process. Each read method replaces the cells with one cell per non-null path, selected by
 * default, and getAudioList is overridden to return only the selected paths.
 */
package com.galvador.syncdroid.components;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

public class SPAudioManager extends SDAudioManager {
	private Vector<AudioCell>	mCells = new Vector<AudioCell>();
	
	public static class AudioCell{
    	/**
    	 * Selection flag; every new cell starts selected.
    	 */
    	public boolean	mIsValid = true;
    	public AudioData	mData;
    }
    public static class AudioData{
		public String	mPath;
		public String	mName;
	}
    public SPAudioManager(ContentResolver contentResolver)
    {
    	super(contentResolver, null);
    }
    
    public void readFromDatabase() {
		String[] list = super.getAudioListFromDatabase();
		mCells.clear();
		for(String path : list) {
			if(path != null) {
				AudioCell cell = new AudioCell();
	    		cell.mData  = new AudioData();
	    		cell.mData.mPath = path;
	    		// The display name is the last component of the path.
	    		cell.mData.mName = new File(path).getName();
				mCells.add(cell);
			}
		}
	}
	
	public void readFromXml(String xmlFilePath) {
		String[] list = super.getAudioListFromXml(xmlFilePath);
		mCells.clear();
		for(String path : list) {
			if(path != null) {
				AudioCell cell = new AudioCell();
	    		cell.mData  = new AudioData();
	    		cell.mData.mPath = path;
	    		cell.mData.mName = new File(path).getName();
				mCells.add(cell);
			}
		}
	}
    
    public int getCount() {
    	return mCells.size();
    }
    /**
     * An index out of range yields null instead of throwing.
     */
    public AudioCell getAt(int idx) {
    	return (idx >= 0 && idx < mCells.size()) ? (mCells.get(idx)) : null;
    }
    
    @Override
    public String[] getAudioList()
    {
    	Vector<String> paths = new Vector<String>();
    	for(int i = 0; i < mCells.size(); ++i) {
    		if(mCells.get(i).mIsValid) {
    			paths.add(mCells.get(i).mData.mPath);
    		}
    	}
    	String[] tmp = new String[0];
    	return paths.toArray(tmp);
    }
    public void deselectAll() {
    	for(AudioCell a : mCells) {
			a.mIsValid = false;
		}
    }
    public int getSelectedCount() {
    	int cnt = 0;
    	for(AudioCell a : mCells) {
			if(a.mIsValid) {
				cnt++;
			}
		}
    	return cnt;
    }
    public void selectAll() {
    	for(AudioCell a : mCells) {
			a.mIsValid = true;
		}
    }

}
