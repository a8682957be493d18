/*
 * Presents a ContactList as checkable rows showing each contact's display name. Every checkbox
 * writes into its entry's selected flag, so the choice survives view recycling. The list and
 * loadAsync are set before onCreate, which either attaches the adapter at once or runs
 * loadContacts on a DelayLoadDataTask and attaches it in onDataLoaded. Select All and Deselect All
 * set every entry's flag, then refresh the adapter when one is attached.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol;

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

public class FragmentContactItems extends ListFragment {
	
    private com.galvador.syncdroid.data.ContactList contactList;
    private LayoutInflater inflater;
    
    /**
     * Menu item ids; as final fields with constant values they can be case labels in
     * onOptionsItemSelected.
     */
    private final int selectAllId = 1;
    private final int deselectAllId = 2;

    boolean loadAsync = false;
    
    public FragmentContactItems() {
		super();
	}
    
    public void setContactList(com.galvador.syncdroid.data.ContactList contactList) {
		this.contactList = contactList;
	}
    
    public void setLoadAsync(boolean b) {
    	loadAsync = b;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasOptionsMenu(true);
        //使用异步任务加载联系人数据
        if (loadAsync) {
        	new DelayLoadDataTask()
        	.setParent(this)
        	.setListener(new DelayLoadDataTask.LoadDataListener() {
				@Override
				public void onDataLoaded() {
					setListAdapter(new ContactAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					// loadContacts fills the same ContactList object the adapter reads, so no data
					// is handed back to onDataLoaded.
					if (contactList == null) return;
                    if (loadAsync) {
                        contactList.loadContacts();
                    }
				}
			}).execute();
        }
        else
        	setListAdapter(new ContactAdapter());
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
    		// Both loops take size() once at the start, so on an empty list the loop body never
    		// runs.
    		for(int i = 0, n = contactList.size(); i < n; ++i) {
    			contactList.getEntry(i).selected = true;
    		}
    		break;
    	case deselectAllId:
    		for(int i = 0, n = contactList.size(); i < n; ++i) {
    			contactList.getEntry(i).selected = false;
    		}
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	// getListAdapter is null until an async load finishes; the flags then show when the
    	// adapter is made.
    	ContactAdapter adapter = (ContactAdapter)getListAdapter();
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    	return true;
    }
    
    private static class ViewHolder {
    	CheckBox checkBox;
        TextView name;
        TextView subtitle;
    }
    
    class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no list set the adapter shows an empty list instead of failing, which covers
            // the early return in doBackgroundWork.
            if (contactList == null) return 0;
            return contactList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the list's entry wrapper, not the bare contact; getView reads its
            // contact and selected fields.
            return contactList.getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View contview = convertView;
            if (contview == null) {
                contview = inflater.inflate(R.layout.item_contact, null);
                ViewHolder holder = new ViewHolder();
                holder.checkBox = (CheckBox) contview.findViewById(R.id.check_box_id);
                holder.name = (TextView) contview.findViewById(R.id.contact_name);
                holder.subtitle = (TextView) contview.findViewById(R.id.msgText);
                contview.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) contview.getTag();
            
            // The contact object is fetched once per row, and only the display name from its
            // structured name is shown.
            SDProtocol.SDMContact contact = contactList.getEntry(position).contact;
            holder.name.setText(contact.getStructuredName().getNameDisplay());
            // The subtitle, if the layout has one, is emptied every time so a recycled row does
            // not keep text from an earlier use.
            if (holder.subtitle != null) {
            	holder.subtitle.setText("");
            }
        	
        	// Removing the listener before setChecked keeps a recycled row's previous listener,
        	// bound to its old position, from overwriting that contact's flag.
        	holder.checkBox.setOnCheckedChangeListener(null);
        	holder.checkBox.setChecked(contactList.getEntry(position).selected);
	        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	contactList.getEntry(position).selected = isChecked;
	            }
	        });

			return contview;
        }

    }

}
