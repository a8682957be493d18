/*
 * Shows a checkable list over a PhotoFileList; each checkbox writes its entry's selected flag back
 * to the source. onCreate either attaches the adapter at once or, with asyncLoad set, after a
 * DelayLoadDataTask has run loadPhotoFiles. The options menu sets or clears all flags and then
 * refreshes the adapter so the checkboxes redraw. setPhotoSource and setAsyncLoad must be called
 * before onCreate.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galvador.syncdroid.data.PhotoFileList;

/**
 * List of PhotoFileList entries with one checkbox per row. It mirrors the audio list, but getCount
 * tolerates a missing source.
 */
public class FragmentPhotoItems extends ListFragment {
	
	private static class PhotoViewHolder {
		TextView nameText;
		TextView messageText;
		CheckBox checkBox;
	}
	
	/**
	 * Reads photoSource live instead of holding a copy, so edits from the menu or checkboxes are
	 * visible on the next getView.
	 */
	class PhotoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A count of 0 keeps the ListView from calling getView, which needs a source.
			if(photoSource==null)return 0;
			
			return photoSource.size();
		}

		@Override
		public Object getItem(int position) {
			return photoSource.getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index serves as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			PhotoViewHolder holder=null;
			
			// Only a missing recycled row is inflated; otherwise the child views come from the
			// holder stored in the tag.
			if(row==null){
				row = inflater.inflate(R.layout.item_photo, null);
				holder = new PhotoViewHolder();
				holder.checkBox = (CheckBox)row.findViewById(R.id.check_box_id);
				holder.nameText = (TextView)row.findViewById(R.id.photo_name);
				holder.messageText = (TextView)row.findViewById(R.id.msgText);
				row.setTag(holder);
	      	}else{
	      		holder=(PhotoViewHolder)row.getTag();
	      	}
			
			holder.nameText.setText(photoSource.getEntry(position).info.name);
			
			// Only layouts with a msgText view show the file path.
			if(holder.messageText !=null)
				holder.messageText.setText((photoSource.getEntry(position).info.path));
			
			// detach the listener so recycled rows don't write back while being rebound
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(photoSource.getEntry(position).selected);
			// The new listener is bound to this position, and each rebind swaps it, so ticks go to
			// the entry currently shown.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							
							photoSource.getEntry(position).selected=isChecked;
							
						}});
			
			return row;
		}
	}
	
	private PhotoFileList photoSource;
	private LayoutInflater inflater;
	/**
	 * Menu item ids, set in onCreateOptionsMenu and tested in onOptionsItemSelected.
	 */
	private final int selectAllId=1;
	private final int deselectAllId=2;
	
	/**
	 * Checked both in onCreate and in doBackgroundWork.
	 */
	boolean asyncLoad=false;
	
	public void setPhotoSource(PhotoFileList source){
		photoSource=source;
	}
	
	public void setAsyncLoad(boolean isLoad){
		asyncLoad=isLoad;
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Cached for getView, which inflates rows through it.
		inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setHasOptionsMenu(true);
		
		// asyncLoad decides when the adapter appears. If it is set, loadPhotoFiles runs in doBackgroundWork
		// and the adapter is attached in onDataLoaded. If not, the adapter is attached at once over
		// the existing data.
		if(asyncLoad){
			new DelayLoadDataTask().setParent(FragmentPhotoItems.this).setListener(new DelayLoadDataTask.LoadDataListener() {
				
				@Override
				public void onDataLoaded() {
					// The list stays without an adapter until this runs.
					setListAdapter(new PhotoAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					// Without a source, no load takes place.
					if(photoSource==null)return;
					
					if(asyncLoad){
						photoSource.loadPhotoFiles();
					}
				}
			}).execute();
		}else{
			setListAdapter(new PhotoAdapter());
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, selectAllId, Menu.NONE, "Select All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, deselectAllId, Menu.NONE, "Deselect All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 1 and 2 are handled here and return true; any other id is passed on to the
		// superclass.
		int id=item.getItemId();
		int count=0;
		if(id==selectAllId){
			// For a list of 4 entries, indices 0 to 3 are set to true.
			count=photoSource.size();
			for(int i=0;i<count;i++){
				photoSource.getEntry(i).selected=true;
			}
		}else if(id==deselectAllId){
			count=photoSource.size();
			for(int i=0;i<count;i++){
				photoSource.getEntry(i).selected=false;
			}
		}else
			return super.onOptionsItemSelected(item);
		
		// There is no adapter while an asynchronous load is still pending, so the refresh is
		// skipped and the flags show once it is attached.
		PhotoAdapter adapter=(PhotoAdapter)getListAdapter();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
		return true;
	}
	
	
}
