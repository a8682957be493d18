/*
 * Shows a two-column grid of six tool tiles, each with an icon and a title. Tapping a tile opens
 * ActivityOption with a "fragmentType" extra that names the screen to show. ToolAdapter supplies
 * the tiles from two parallel arrays, and ToolViewHolder stores itself as the tag of its clickable
 * container. ToolClickListener reads that tag back to learn which position was tapped, so the
 * switch order must match the array order.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentToolGrid extends Fragment {

    RecyclerView toolList;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tool_grid, container, false);

        toolList = (RecyclerView) view.findViewById(R.id.list_tools);
        // Two columns, so the six entries fill three rows.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        toolList.setLayoutManager(layoutManager);
        ToolAdapter adapter = new ToolAdapter();
        toolList.setAdapter(adapter);

        return view;
    }

    /**
     * Maps a tapped tile's adapter position to a screen tag. Positions 0 to 5 follow the same
     * order as iconIds and titles.
     */
    class ToolClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The tag is the ToolViewHolder set in its constructor, so this cast holds only for
            // views bound by ToolAdapter.
            ToolViewHolder holder = (ToolViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            String fragmentType = null;
            Intent intent = null;

            switch (position) {
                case 0: {
                    intent = new Intent(getActivity(), ActivityOption.class);
                    fragmentType = BackupOptionFragment.TAG;
                    break;
                }
                case 1: {
                    intent = new Intent(getActivity(), ActivityOption.class);
                    fragmentType = FragmentItemsToRestore.TAG;
                    break;
                }
                case 2: {
                    intent = new Intent(getActivity(), ActivityOption.class);
                    fragmentType = FragmentItemsSchedule.TAG;
                    break;
                }
                case 3: {
                    intent = new Intent(getActivity(), ActivityOption.class);
                    fragmentType = FragmentPackagesToManage.logTag;
                    break;
                }
                case 4: {
                    intent = new Intent(getActivity(), ActivityOption.class);
                    fragmentType = FragmentSync.TAG;
                    break;
                }
                case 5: {
                    intent = new Intent(getActivity(), ActivityOption.class);
                    fragmentType = FragmentExchangeAssist.className;
                    break;
                }
            }
            // Any position outside 0 to 5, such as RecyclerView.NO_POSITION (-1) while the adapter
            // is updating, leaves fragmentType null, so nothing is started.
            if (null != fragmentType) {
                intent.putExtra("fragmentType", fragmentType);
                startActivity(intent);
            }

        }
    }

    private class ToolAdapter extends RecyclerView.Adapter<FragmentToolGrid.ToolViewHolder> {

        /**
         * Parallel to titles: the entry at index i in each array describes the same tile.
         */
        private Integer[] iconIds = {
                R.drawable.btn_tools_backup, R.drawable.btn_tools_restore, R.drawable.btn_tools_schedule,
                R.drawable.btn_tools_delete, R.drawable.btn_tools_sync, R.drawable.btn_tools_exchange};

        /**
         * getString is called when the adapter is constructed, so the adapter must be created
         * while the fragment is attached, as it is in onCreateView.
         */
        private String[] titles = {
                getString(R.string.grid_title_new_backup),
                getString(R.string.grid_title_restore),
                getString(R.string.grid_title_schedule),
                getString(R.string.grid_title_manage),
                getString(R.string.grid_title_sync),
                getString(R.string.grid_title_exchange),
        };

        // number of tool entries
        @Override
        public int getItemCount() {
            return titles.length;
        }

        // binds title, icon and click handler of one tool entry
        @Override
        public void onBindViewHolder(FragmentToolGrid.ToolViewHolder holder, int position) {
            holder.titleView.setText(titles[position]);
            holder.iconView.setImageResource(iconIds[position]);
            // The listener holds no state and reads the position at click time, so a rebound view
            // stays correct.
            holder.container.setOnClickListener(new ToolClickListener());
        }

        // creates the view holder of one grid cell
        @Override
        public FragmentToolGrid.ToolViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ToolViewHolder(View.inflate(getActivity(), R.layout.layout_tool_grid_item, null));
        }
    }

    public class ToolViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public RelativeLayout container;

        public ToolViewHolder(View view) {
            super(view);

            this.titleView = (TextView) view.findViewById(R.id.text_tools);
            this.iconView = (ImageView) view.findViewById(R.id.tool_grid_item_image);
            this.container = (RelativeLayout) view.findViewById(R.id.linear_tools);
            // This tag is how ToolClickListener gets back from the clicked view to its holder and
            // position.
            this.container.setTag(this);
        }
    }
}
