/*
 * Lists video files, each with a checkbox, and writes every checkbox change straight into the
 * selected flag of the matching VideoFileList entry. The owner must call setVideoList and
 * setAllSelected before onCreate runs, because onCreate reads both. When allSelected is true, the
 * list is first filled in the background from the video paths the list itself queries, and the
 * adapter is attached only after loading ends. Two option-menu items set or clear every entry's
 * flag and then refresh the rows.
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

import com.galvador.syncdroid.data.VideoFileList;

public class FragmentVideoItems  extends ListFragment {
    private VideoFileList videoList;

    private LayoutInflater inflater;

    /**
     * Item ids for the two menu entries; onOptionsItemSelected matches on them.
     */
    private final int selectAllId = 1;
    private final int deselectAllId = 2;

    /**
     * Read only in onCreate, so changing it afterwards does not affect loading.
     */
    boolean allSelected = false;

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public void setVideoList(VideoFileList videoList) {
        this.videoList = videoList;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setHasOptionsMenu(true);
        final VideoItemAdapter adapter = new VideoItemAdapter();
        adapter.fragment = this;
        // The adapter is attached in onDataLoaded, so the list stays empty until the background
        // work has finished; if videoList is null, that work returns at once.
        if (allSelected) {
            new DelayLoadDataTask().setParent(this).setListener(new DelayLoadDataTask.LoadDataListener() {
                @Override
                public void onDataLoaded() {
                    setListAdapter(adapter);
                }

                @Override
                public void doBackgroundWork() {
                    if (videoList == null) return;
                    // The list reads videos from a file list, so the media store's are written to one first.
                    String xml = AppGlobals.appContext.getCacheDir() + "/videos.xml";
                    LocalBackupService.writeFileList(xml, "video", videoList.queryVideoPaths(), false);
                    videoList.loadVideoFiles(xml);
                }
            }).execute();
        } else {
            // Uses videoList as it was passed in, without loading anything.
            setListAdapter(adapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.add(Menu.NONE, selectAllId, Menu.NONE, "Select All");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItem = menu.add(Menu.NONE, deselectAllId, Menu.NONE, "Deselect All");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the data flags change here; the visible checkboxes update through
        // notifyDataSetChanged below.
        if (item.getItemId() == selectAllId) {
            for (int i=0, size = videoList.size(); i<size; i++)
            {
                videoList.getEntry(i).selected = true;
            }

        } else if (item.getItemId() == deselectAllId) {
            for (int i=0, size = videoList.size(); i < size; i++)
            {
                videoList.getEntry(i).selected = false;
            }

        } else {
            return super.onOptionsItemSelected(item);
        }

        // The adapter is null while the background load in onCreate is still running, so the
        // refresh is skipped then.
        VideoItemAdapter adapter = (VideoItemAdapter)getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Reads the list through the fragment reference that onCreate assigns, so that field must be
     * set before the adapter is used.
     */
    class VideoItemAdapter extends BaseAdapter {

        FragmentVideoItems fragment;
        @Override
        public int getCount() {
            return fragment.videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return fragment.videoList.getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row already carries its ViewHolder, so the lookups run only for newly
            // inflated rows.
            if (convertView == null) {
                convertView = fragment.inflater.inflate(R.layout.item_video, null);
                ViewHolder holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box_id);
                holder.nameView = (TextView) convertView.findViewById(R.id.video_name);
                holder.messageView = (TextView) convertView.findViewById(R.id.msgText);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.nameView.setText(fragment.videoList.getEntry(position).info.name);
            // Guarded so that a layout without R.id.msgText still works; only the name is shown
            // then.
            if(holder.messageView!=null) {
                holder.messageView.setText(fragment.videoList.getEntry(position).info.path);
            }
            // Clearing the old listener first matters for recycled rows. For example, if a row
            // moves from position 3 to 10, setChecked would otherwise fire the listener still
            // bound to position 3 and overwrite entry 3 with entry 10's state.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(fragment.videoList.getEntry(position).selected);
            // The listener captures this call's final position, so it writes to the entry this row
            // now shows.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    fragment.videoList.getEntry(position).selected = isChecked;
                }
            });

            return convertView;
        }

    }

    private static class ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        TextView messageView;
    }
}
