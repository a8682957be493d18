/*
 * Displays the entries of a CallHistory as checkable rows, each showing a direction label with the
 * number and the call time. Each checkbox writes straight into its entry's selected flag. The
 * caller sets the list and loadAsync before onCreate; with async loading a DelayLoadDataTask runs
 * loadCallLog and the adapter is attached in onDataLoaded, otherwise it is attached at once.
 * Select All and Deselect All set every entry's flag and refresh the attached adapter.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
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

public class FragmentCallLogItems extends ListFragment {
	
    private com.galvador.syncdroid.data.CallHistory callLogList;
    private LayoutInflater inflater;
    
    /**
     * Menu item ids; as constant final fields they can serve as case labels below.
     */
    private final int selectAllId = 1;
    private final int deselectAllId = 2;

    boolean loadAsync = false;
    
    public FragmentCallLogItems() {
		super();
	}
    
    public void setCallLogList(com.galvador.syncdroid.data.CallHistory callLogList) {
		this.callLogList = callLogList;
	}
    
    public void setLoadAsync(boolean b) {
    	loadAsync = b;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasOptionsMenu(true);
        // When loading asynchronously the adapter is attached only in onDataLoaded, so until then
        // the list has no adapter.
        if (loadAsync) {
        	new DelayLoadDataTask()
        	.setParent(this)
        	.setListener(new DelayLoadDataTask.LoadDataListener() {
				@Override
				public void onDataLoaded() {
					setListAdapter(new CallLogAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					// With no list set, the task loads nothing before onDataLoaded runs.
					if (callLogList == null) return;
                    if (loadAsync) {
                        callLogList.loadCallLog();
                    }
				}
			}).execute();
        }
        else
        	setListAdapter(new CallLogAdapter());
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
    		// n is read once, so the loop covers the entries present when the menu item was
    		// chosen.
    		for(int i = 0, n = callLogList.size(); i < n; ++i) {
    			callLogList.getEntry(i).selected = true;
    		}
    		break;
    	case deselectAllId:
    		for(int i = 0, n = callLogList.size(); i < n; ++i) {
    			callLogList.getEntry(i).selected = false;
    		}
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	// Null until an async load has finished; flags changed before then are shown once the
    	// adapter is created.
    	CallLogAdapter adapter = (CallLogAdapter)getListAdapter();
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    	return true;
    }
    
    private static class ViewHolder {
    	CheckBox checkBox;
        TextView primary, secondary;
    }

    class CallLogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Unlike the contact adapter, there is no null check here, so the list must be set
            // before an adapter is attached.
            return callLogList.size();
        }

        @Override
        public Object getItem(int position) {
            return callLogList.getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_calllog, null);
                ViewHolder holder = new ViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box_id);
                holder.primary = (TextView)view.findViewById(R.id.peer_name);
                holder.secondary = (TextView)view.findViewById(R.id.ExtraText);
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            com.galvador.syncdroid.data.CallHistory.CallRecord entry = callLogList.getEntry(position).record;
            
            // type 1 is an incoming call, type 2 an outgoing one
            String text;
            if (entry.type == 1)
            	text = "" + "From:";
        	else if (entry.type == 2) 
        		 text = "" + "To:";
        	else
        		 text = "";
            
        	// The label is put before the number: type 1 with number 5551234 gives "From:5551234",
        	// type 2 gives "To:5551234", and any other type gives just the number.
        	text += entry.number;
        	holder.primary.setText(text);
            
            // Time.set takes entry.date as milliseconds, and the row shows it in the device's
            // current time zone as year.month.day hour:minute on a 24-hour clock, after a "date:"
            // prefix.
            Time time = new Time(Time.getCurrentTimezone());
        	time.set(entry.date);
        	String ts = "date:" + time.format("%Y.%m.%d %H:%M");
        	holder.secondary.setText(ts);
        	
        	// Clearing the listener before setChecked stops a recycled row's old listener, still
        	// bound to its earlier position, from overwriting that entry's flag.
        	holder.checkBox.setOnCheckedChangeListener(null);
        	holder.checkBox.setChecked(callLogList.getEntry(position).selected);
	        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	callLogList.getEntry(position).selected = isChecked;
	            }
	        });

			return view;
        }
    }
}
