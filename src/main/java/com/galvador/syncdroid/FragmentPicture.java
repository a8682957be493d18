/*
 * Lists the device's picture folders, each with a count of its pictures, from the external
 * MediaStore images table. Creating the adapter starts a background task that queries every row,
 * takes each file's path and groups the paths by the name of their parent directory. When the task
 * finishes, it stores its lists in the fragment fields and refreshes the adapter. Until then the
 * adapter reports no rows.
 */
package com.galvador.syncdroid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentPicture extends Fragment {
	
	/**
	 * Null until the first load finishes, and replaced whole by each later load.
	 */
	List<String> mFolders;
	List<String> mPictures;
	/**
	 * Keyed by the last directory segment only, so /a/Camera/x.jpg and /b/Camera/y.jpg fall under
	 * the same key Camera.
	 */
	Map<String, List<String>> mFolderMap;
	ListView mListView;
	
	private class PictureAdapter extends BaseAdapter {
		/**
		 * The query runs off the UI thread and fills the task's own lists, which onPostExecute
		 * hands to the fragment's fields. The task therefore returns null, and onPostExecute then
		 * refreshes the list.
		 */
		private class LoadPicturesTask extends AsyncTask<Uri, Void, List> {

			private List<String> folders;
			private List<String> pictures;
			private Map<String, List<String>> folderMap;

			@Override
			protected List doInBackground(Uri... params) {
			    ContentResolver cr = getActivity().getContentResolver();  
			    // A null projection and null selection return all columns of every image row.
			    Cursor cursor = cr.query(params[0], null, null, null, null);  
			    folders = new ArrayList<String>();
			    pictures = new ArrayList<String>();
			    folderMap = new HashMap<String, List<String>>();
			    while (cursor.moveToNext()) { 
			      @SuppressWarnings("deprecation")
				String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
			      // Example: /sdcard/DCIM/Camera/img.jpg gives dirPath /sdcard/DCIM/Camera and
			      // then dirName Camera.
			      int lastSlash = path.lastIndexOf("/");
			      // folder name is the last segment of the file's directory
			      String dirPath = path.substring(0, lastSlash);
			      String dirName = dirPath.substring(dirPath.lastIndexOf("/") + 1);
			      // A folder name seen for the first time gets an empty list and joins folders, so
			      // folders keeps first-seen order without duplicates.
			      if(!folders.contains(dirName) | folders == null) {
			    	  folderMap.put(dirName, new ArrayList<String>());
			    	  folders.add(dirName);
			      }
			      pictures.add(path);
			      // The key was put in above, so the lookup finds a list.
			      folderMap.get(dirName).add(path);
			    }
			    cursor.close();
				// The results travel in the task's fields, not in the return value.
				return null;
			}
			
			@Override
			protected void onPostExecute(List result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so getView sees these lists only after they
				// are complete.
				mFolders = folders;
				mPictures = pictures;
				mFolderMap = folderMap;
				notifyDataSetChanged();
			}
			
		}
		
		private Context context;
		
		public PictureAdapter(Context context) {
			this.context = context;
			// Each new adapter runs the query again.
			LoadPicturesTask task = new  LoadPicturesTask();
			task.execute(Media.EXTERNAL_CONTENT_URI);
		}
		
		@Override
		public int getCount() {
			// Before the task delivers its results, this gives no rows.
			return mFolders == null ? 0 : mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			PictureViewHolder holder = null;
			if(row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.fragment_picture_item, null);
				holder = new PictureViewHolder();
				holder.thumbnail = (ImageView) row.findViewById(R.id.image_picture);
				holder.titleText = (TextView) row.findViewById(R.id.textview_title_picture);
				holder.countText = (TextView) row.findViewById(R.id.textview_count_picture);
				row.setTag(holder);
			} else {
				holder = (PictureViewHolder) row.getTag();
			}
			String folder = mFolders.get(position);
			holder.titleText.setText(mFolders.get(position));
			int count = 0;
			// The count is computed afresh for each row by scanning all paths and comparing
			// parent-directory names, the same rule used for grouping.
			for(String pic : mPictures) {
				if(folder.equals(new java.io.File(pic).getParentFile().getName()))
					count++;
			}
			// Turns the count into a string, because setText with an int would look it up as a
			// resource id.
			holder.countText.setText(count + "");
			return row;
		}
		
	}
	
	private static class PictureViewHolder {
		ImageView thumbnail;
		TextView titleText, countText;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_picture, container, false);
		mListView = (ListView) view.findViewById(R.id.list_tools);
		// The adapter inflates rows with the activity as context and begins loading as soon as it
		// is constructed.
		PictureAdapter adapter = new PictureAdapter(getActivity());
		mListView.setAdapter(adapter);
		return view;
	}
	
}
