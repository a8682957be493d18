/*
 * Keeps a selectable list of photo file paths, loaded through the superclass from the photo store
 * with fromDcim set to true or from an XML file, with each cell's display name taken from the file
 * name in its path. Because getPhotoPathList is overridden to return only the selected paths, both
 * load methods call the superclass version directly to get the full list.
 */
package com.galvador.syncdroid.components;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * description:
 *			including camera image file;
 *
 */
public class SPPhotoDcimManager extends SDPhotoManager{
	
	public static class PhotoCell{
		public PhotoData mData;
		public boolean mIsValid = true;
	}
	
	public static class PhotoData{
		public String mName;
		public String mPath;
	}
	
	private Vector<PhotoCell>		mCells = new Vector<PhotoCell>();
	
	/**
	 * Package-private, so only code in this package, such as SPComponentContainer, creates it.
	 */
	SPPhotoDcimManager(ContentResolver _resolver) {
		super(_resolver, null);
	}

	public void readFromDatabase(){
		String[] photoList = super.getPhotoPathList(true);
		mCells.clear();
		
		for(String photoItem : photoList){
			// Null entries in the returned array are skipped.
			if(photoItem != null){
				PhotoCell cell = new PhotoCell();
				cell.mData = new PhotoData();
				cell.mData.mPath = photoItem;
				// For example, a path ending in DCIM/Camera/a.jpg gives the name a.jpg.
				cell.mData.mName = new File(photoItem).getName();
				mCells.add(cell);
			}
		}
		
		mCells.trimToSize();
	}

	public void readFromXml(String fullPath){
		String[] photoList = super.getPhotoPathListFromXml(fullPath);
		mCells.clear();

		for(String photoItem : photoList){
			if(photoItem != null){
				PhotoCell cell = new PhotoCell();
				cell.mData = new PhotoData();
				cell.mData.mPath = photoItem;
				cell.mData.mName = new File(photoItem).getName();
				mCells.add(cell);
			}
		}

		mCells.trimToSize();
	}
	
	public int getCount(){
		return mCells.size();
	}
	
	public PhotoCell getAt(int idx){
		PhotoCell cell = null;
		if(idx >= 0 && idx < mCells.size()){
			cell = mCells.get(idx);
		}
		return cell;
	}
	
	/**
	 * Ignores fromDcim and returns the selected paths in list order; since toArray gets a one-slot
	 * array, an empty selection returns a single null entry rather than an empty array.
	 */
	@Override
	public String[] getPhotoPathList(boolean fromDcim) {
		
		Vector<String> validList = new Vector<String>();
		for(int i = 0; i < mCells.size(); i++){
			if(mCells.get(i).mIsValid){
				validList.add(mCells.get(i).mData.mPath);
			}
		}
		String[] tmp = new String[1];
		return validList.toArray(tmp);
		
	}

	public void deselectAll() {
		for(PhotoCell cell : mCells){
			cell.mIsValid = false;
		}		
	}
	
	public int getSelectedCount(){
		int count = 0;
		for(PhotoCell cell : mCells){
			if(cell.mIsValid){
				count++;
			}
		}
		
		return count;
	}
	
	public void selectAll(){
		for(PhotoCell cell : mCells){
			cell.mIsValid = true;;
		}
	}
	
}
