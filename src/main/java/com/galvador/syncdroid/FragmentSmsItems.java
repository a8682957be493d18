/*
 * Shows the messages held by an SmsHandler as a checkable list and lets the user mark them, either
 * one row at a time or all at once through two menu items. The selected flag lives on each item,
 * so the checkboxes and the menu both write to the handler while the adapter only mirrors it.
 * Callers set the handler and the async flag before onCreate; with async, the adapter is attached
 * only after a background load finishes.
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

import com.galvador.syncdroid.data.SmsHandler;

public class FragmentSmsItems extends ListFragment {

	private SmsHandler items;
	private LayoutInflater inflater;
	
	private final int selectAllId = 1;
	private final int deselectAllId = 2;
	
	/**
	 * This must be called before onCreate to take effect, since onCreate reads the flag once.
	 */
	public void setAsync(boolean async) {
		this.async = async;
	}

	/**
	 * The list shows this handler's items, so it has to be set before the adapter is first asked
	 * for its count.
	 */
	public void setItems(SmsHandler items) {
		this.items = items;
	}

	boolean async = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setHasOptionsMenu(true);
		// When async is set, items load in DelayLoadDataTask's doBackgroundWork and the adapter is only set in
		// onDataLoaded. Otherwise items are expected to be loaded already.
		if (async) {
			new DelayLoadDataTask().setParent(this).setListener(new DelayLoadDataTask.LoadDataListener() {
				
				@Override
				public void onDataLoaded() {
					setListAdapter(new SmsAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					if (items == null) {
						return;
					}
					if (async)
					items.loadItems();
				}
			}).execute();
		} else {
			this.setListAdapter(new SmsAdapter());
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, selectAllId, 0, "Select All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, deselectAllId, 0, "Deselect All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu commands set every item's flag and then redraw the visible rows.
		int optionId = item.getItemId();
		if (optionId == selectAllId) {
			int nUnitCont = items.getItemCount();
			for( int i = 0; i < nUnitCont; ++i )
			{
				items.getItem(i).selected = true;
			}
			
		} else if (optionId == deselectAllId) {
			int nUnitCont = items.getItemCount();
			for( int i = 0; i < nUnitCont; ++i )
			{
				items.getItem(i).selected = false;
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		SmsAdapter adapter = (SmsAdapter) getListAdapter();
		// The adapter can still be null while an async load is running.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		return true;
	}

	private static class SmsViewHolder {
		TextView peerName;
		TextView messageText;
		CheckBox checkBox;
	}

	class SmsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return items.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SmsViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_sms, null);
				holder = new SmsViewHolder();
				holder.checkBox = (android.widget.CheckBox)convertView.findViewById(R.id.check_box_id);
				holder.peerName = (TextView)convertView.findViewById(R.id.peer_name);
				holder.messageText = (TextView)convertView.findViewById(R.id.msgText);	
				convertView.setTag(holder);
			} 
			// The holder is read back from the tag on both paths, so fresh and recycled rows end
			// the same way.
			holder = (SmsViewHolder)convertView.getTag();
			holder.peerName.setText(items.getItem(position).sms.peer);
			holder.messageText.setText(items.getItem(position).sms.body);
			// Cleared before setChecked so that a recycled row's old listener doesn't write this
			// position's state into the item it showed before.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(items.getItem(position).selected);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					items.getItem(position).selected = isChecked;
				}
			});
			return convertView;
		}
	}
	
}
