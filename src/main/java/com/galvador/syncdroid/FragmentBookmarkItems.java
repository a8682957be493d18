/*
 * Lists the bookmarks held in a BookmarkExporter, with a checkbox per row that reads and writes
 * each bookmark's selected flag. onCreate checks loadAsync, so setBookmarkList and setLoadAsync
 * must come first. With async loading, a DelayLoadDataTask exports the browser's bookmarks through
 * BookmarkSyncer into bookmarks.xml in the cache directory, has the exporter import that file, and
 * then attaches the adapter in onDataLoaded. Select All and Deselect All in the options menu set
 * every bookmark's flag and refresh the list if an adapter is attached.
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

public class FragmentBookmarkItems extends ListFragment {
	
    private com.galvador.syncdroid.data.BookmarkExporter bookmarkList;
    private LayoutInflater inflater;
    
    /**
     * Menu item ids used as case labels in onOptionsItemSelected, which works because these final
     * fields hold constant values.
     */
    private final int selectAllId = 1;
    private final int deselectAllId = 2;

    boolean loadAsync = false;
    
    public FragmentBookmarkItems() {
		super();
	}
    
    public void setBookmarkList(com.galvador.syncdroid.data.BookmarkExporter bookmarkList) {
		this.bookmarkList = bookmarkList;
	}
    
    public void setLoadAsync(boolean b) {
    	loadAsync = b;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasOptionsMenu(true);
        if (loadAsync) {
        	new DelayLoadDataTask()
        	.setParent(this)
        	.setListener(new DelayLoadDataTask.LoadDataListener() {
				@Override
				public void onDataLoaded() {
					setListAdapter(new BookmarkAdapter());
				}
				
				@Override
				public void doBackgroundWork() {
					// Without an exporter nothing is exported or imported.
					if (bookmarkList == null) return;
					// The list reads bookmarks from XML, so the browser's are exported to a file first.
					String xml = AppGlobals.appContext.getCacheDir() + "/bookmarks.xml";
					new com.galvador.syncdroid.data.BookmarkSyncer(AppGlobals.appContext.getContentResolver(), null).exportToXml(xml);
					bookmarkList.importBookmarks(xml);
				}
			}).execute();
        }
        else
        	setListAdapter(new BookmarkAdapter());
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
    		for (int i = 0, n = bookmarkList.getCount(); i < n; ++i) {
    			bookmarkList.getBookmark(i).selected = true;
    		}
    		break;
    	case deselectAllId:
    		for (int i = 0, n = bookmarkList.getCount(); i < n; ++i) {
    			bookmarkList.getBookmark(i).selected = false;
    		}
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	// No adapter exists until an async load ends; the flags set above are then picked up when
    	// it is created.
    	if (getListAdapter() != null) ((BookmarkAdapter)getListAdapter()).notifyDataSetChanged();
    	return true;
    }
    
    private static class ViewHolder {
    	CheckBox checkBox;
        TextView title;
        TextView url;
    }
    
    class BookmarkAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bookmarkList.getCount();
		}

		@Override
		public Object getItem(int position) {
			return bookmarkList.getBookmark(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_bookmark, null);
				ViewHolder holder = new ViewHolder();
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.check_box_id);
				holder.title = (TextView) rowView.findViewById(R.id.bookmark_title);
				holder.url = (TextView) rowView.findViewById(R.id.bookmark_url);
				rowView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.title.setText(bookmarkList.getBookmark(position).info.title);
        	// Unlike the subtitle in the audio list, url is used without a null check, so
        	// item_bookmark must contain a bookmark_url view.
        	holder.url.setText(bookmarkList.getBookmark(position).info.url);
        	
        	// Detaching the listener before setChecked matters for recycled rows: their listener
        	// still points at the old position, and firing it would copy this row's state onto
        	// that bookmark.
        	holder.checkBox.setOnCheckedChangeListener(null);
        	holder.checkBox.setChecked(bookmarkList.getBookmark(position).selected);
	        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	bookmarkList.getBookmark(position).selected = isChecked;
	            }
	        });

			return rowView;
		}
	}
}
