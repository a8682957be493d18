/*
 * Shows the items of an AudioFileList as a checkable list, where each row's checkbox reads and
 * writes that item's selected flag, so selections are kept in the list objects and not in the
 * views. setAudioList and setLoadAsync must be called before onCreate. onCreate reads loadAsync to
 * choose between attaching the adapter at once or running loadAll on a DelayLoadDataTask and
 * attaching it in onDataLoaded. The Select All and Deselect All menu entries change every item's
 * flag and then refresh the adapter if one is attached.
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

public class FragmentAudioItems extends ListFragment {
	
    private com.galvador.syncdroid.data.AudioFileList audioList;
    private LayoutInflater inflater;
    
    /**
     * Menu item ids. Being final fields with constant values they count as constants, which lets
     * onOptionsItemSelected use them as case labels.
     */
    private final int selectAllId = 1;
    private final int deselectAllId = 2;

    boolean loadAsync = false;
    
    public FragmentAudioItems() {
		super();
	}
    
    public void setAudioList(com.galvador.syncdroid.data.AudioFileList audioList) {
		this.audioList = audioList;
	}
    
    public void setLoadAsync(boolean b) {
    	loadAsync = b;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // getView inflates rows with this inflater, so the adapter can draw rows only after
        // onCreate has run.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasOptionsMenu(true);
        
        // When loading asynchronously the adapter is set only in onDataLoaded, so the list has no
        // adapter until loading ends.
        if (loadAsync) {
        	new DelayLoadDataTask()
        	.setParent(this)
        	.setListener(new DelayLoadDataTask.LoadDataListener() {
				@Override
				public void onDataLoaded() {
					setListAdapter(new AudioAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					if (audioList == null) return;
                    if (loadAsync) {
                        audioList.loadAll();
                    }
				}
			}).execute();
        }
        else
        	setListAdapter(new AudioAdapter());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	menu.add(0, selectAllId, 0, "Select All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	menu.add(0, deselectAllId, 0, "Deselect All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case selectAllId:
    		for(int i = 0, n = audioList.getCount(); i < n; ++i) {
    			audioList.getItem(i).selected = true;
    		}
    		break;
    	case deselectAllId:
    		for(int i = 0, n = audioList.getCount(); i < n; ++i) {
    			audioList.getItem(i).selected = false;
    		}
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	// The adapter is null while an async load is pending; the changed flags are then read when
    	// the adapter is created.
    	AudioAdapter adapter = (AudioAdapter)getListAdapter();
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    	return true;
    }
    
    private static class ViewHolder {
    	CheckBox checkBox;
        TextView title;
        TextView subtitle;
    }
    
    class AudioAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return audioList.getCount();
		}

		@Override
		public Object getItem(int position) {
			return audioList.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View audioview = convertView;
			if (audioview == null) {
				audioview = inflater.inflate(R.layout.item_audio, null);
				ViewHolder holder = new ViewHolder();
				holder.checkBox = (CheckBox) audioview.findViewById(R.id.check_box_id);
				holder.title = (TextView) audioview.findViewById(R.id.audio_name);
				holder.subtitle = (TextView) audioview.findViewById(R.id.msgText);
				audioview.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) audioview.getTag();
			holder.title.setText(audioList.getItem(position).info.name);
        	// The subtitle view is optional: findViewById returns null when the layout has no
        	// msgText view, and then only the name is shown.
        	if (holder.subtitle != null) {
        		holder.subtitle.setText(audioList.getItem(position).info.path);
        	}
			
        	// The old listener is removed first because a recycled row still holds the listener
        	// bound to its previous position, and setChecked would fire it and overwrite that
        	// other item's flag.
        	holder.checkBox.setOnCheckedChangeListener(null);
        	holder.checkBox.setChecked(audioList.getItem(position).selected);
	        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	audioList.getItem(position).selected = isChecked;
	            }
	        });

	        return audioview;
		}
	}
}
