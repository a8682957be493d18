/*
 * Shows a checkable list over a DcimPhotoFileList and keeps each entry's selected flag in step
 * with its row's checkbox. onCreate either attaches the adapter at once or starts a
 * DelayLoadDataTask that first runs loadDcimPhotoFiles and attaches the adapter when that work
 * reports back. The adapter reads photoSource on every call, so rows always show the source's
 * current flags. The menu's two items set or clear every flag, then ask the adapter to redraw.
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

import com.galvador.syncdroid.data.DcimPhotoFileList;

/**
 * List of DcimPhotoFileList entries, one checkbox per row; ticking a box writes the entry's checked flag
 * back to the shared source. setPhotoSource must run before the list is shown, because this
 * adapter reads photoSource without a null check.
 */
public class FragmentPhotoDcimItems extends ListFragment {

	/**
	 * Holds no data of its own: count, items and rows are read from photoSource on each call, so
	 * changes to the source show on the next redraw.
	 */
	class DcimPhotoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return photoSource.size();
		}

		@Override
		public Object getItem(int position) {
			return photoSource.getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift if entries are added or removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			DcimViewHolder holder=null;
			
			// A fresh row is inflated and its child views cached in a holder only when the
			// ListView offers no recycled row; a recycled row reuses the holder from its tag.
			if(row==null){
				row = inflater.inflate(R.layout.item_photo, null);
				holder = new DcimViewHolder();
				holder.checkBox = (CheckBox)row.findViewById(R.id.check_box_id);
				holder.nameText = (TextView)row.findViewById(R.id.photo_name);
				holder.messageText = (TextView)row.findViewById(R.id.msgText);
				row.setTag(holder);
	      	}else{
	      		holder=(DcimViewHolder)row.getTag();
	      	}
			
			holder.nameText.setText(photoSource.getEntry(position).info.name);
			
			// findViewById gives null when the layout has no msgText view, so the path is only
			// shown where that view exists.
			if(holder.messageText !=null)
				holder.messageText.setText((photoSource.getEntry(position).info.path));
			
			// detach the listener so recycled rows don't write back while being rebound
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(photoSource.getEntry(position).selected);
			// The listener captures this bind's position, and every rebind replaces it, so a
			// recycled row always writes to the entry it now shows.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							
							photoSource.getEntry(position).selected=isChecked;
							
						}});
			
			return row;
		}
	}

	private static class DcimViewHolder {
		TextView nameText;
		TextView messageText;
		CheckBox checkBox;
	}
	
	private DcimPhotoFileList photoSource;
	private LayoutInflater inflater;
	/**
	 * Item ids used by onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int selectAllId=1;
	private final int deselectAllId=2;
	
	/**
	 * Read in onCreate and again inside doBackgroundWork, so it must be set before the fragment is
	 * created.
	 */
	boolean asyncLoad=false;
	
	public void setPhotoSource(DcimPhotoFileList source){
		photoSource=source;
	}
	
	public void setAsyncLoad(boolean isLoad){
		asyncLoad=isLoad;
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// getView inflates rows with this inflater, so no adapter is created before it is set.
		inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setHasOptionsMenu(true);
		
		// With asyncLoad, loading runs in doBackgroundWork and the adapter is attached in
		// onDataLoaded. Otherwise the source is expected to be loaded already. setAsyncLoad has
		// effect only if called before onCreate.
		if(asyncLoad){
			new DelayLoadDataTask().setParent(FragmentPhotoDcimItems.this).setListener(new DelayLoadDataTask.LoadDataListener() {
				
				@Override
				public void onDataLoaded() {
					// Until the background work reports back, the list has no adapter.
					setListAdapter(new DcimPhotoAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					// With no source set, nothing is loaded.
					if(photoSource==null)return;
					
					if(asyncLoad){
						photoSource.loadDcimPhotoFiles();
					}
				}
			}).execute();
		}else{
			setListAdapter(new DcimPhotoAdapter());
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, selectAllId, Menu.NONE, "Select All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, deselectAllId, Menu.NONE, "Deselect All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids other than 1 and 2 go to the superclass, so other menu handlers still receive them.
		int id=item.getItemId();
		int count=0;
		if(id==selectAllId){
			// With 3 entries, the loop sets entries 0, 1 and 2.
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
		
		// While an asynchronous load is pending there is no adapter yet, and the new flags appear
		// once onDataLoaded attaches one.
		if(getListAdapter()!=null)
			((DcimPhotoAdapter)getListAdapter()).notifyDataSetChanged();
		
		return true;
	}
	
}
