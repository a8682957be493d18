/*
 * Binds file rows for the flat file lists and, through bindRow, for the child rows of
 * FileExpandAdapter. The checkbox image comes from the controller's selection state, not from
 * FileItem.selected, and it is set on every bind. So a reused row always shows the state of the
 * item it now holds.
 */
package explorer.core.file.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrorex.fileexplorer.widget.FileViewController;
import com.galvador.syncdroid.R;

import java.util.List;

/**
 * File rows: icon, name and a checkbox that picks or drops the file. The checkbox carries the
 * row's item as its tag; a tap on it goes through the screen's own toggle.
 */
public class FileListAdapter extends ArrayAdapter<FileItem> {
    private final int layout;
    private final FileViewController controller;
    private final FileIconHelper iconHelper;

    public FileListAdapter(Context context, int layout, List<FileItem> items, FileViewController controller,
                           FileIconHelper iconHelper) {
        super(context, layout, items);
        this.layout = layout;
        this.controller = controller;
        this.iconHelper = iconHelper;
    }

    /** root is the screen holding the list; the rows do not need it. */
    public FileListAdapter(Context context, View root, int layout, List<FileItem> items,
                           FileViewController controller, FileIconHelper iconHelper) {
        this(context, layout, items, controller, iconHelper);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = bindRow(getContext(), convertView, parent, layout, getItem(position), controller, iconHelper);
        // This replaces the listener that bindRow has just set: in the flat list a tap goes to
        // controller.toggleItem with the row position. The whole list is then redrawn so every
        // checkbox shows the new selection.
        row.findViewById(R.id.file_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.toggleItem(v, position);
                notifyDataSetChanged();
            }
        });
        return row;
    }

    static View bindRow(Context context, View convertView, ViewGroup parent, int layout, final FileItem item,
                        final FileViewController controller, FileIconHelper iconHelper) {
        // convertView is reused when given, so each field below must be set on every call to
        // overwrite the previous item's values.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) row.findViewById(R.id.file_name)).setText(item.name);
        iconHelper.setIcon((ImageView) row.findViewById(R.id.file_image), item);
        final ImageView checkbox = (ImageView) row.findViewById(R.id.file_checkbox);
        checkbox.setTag(item);
        checkbox.setImageResource(controller.isItemSelected(item) ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
        // The listener is set again on every bind because it captures item; otherwise a reused row
        // would toggle the file it showed before.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the controller's current one and is stored on
                // the item before selectItem runs; only this checkbox's image is then updated,
                // with no list refresh.
                item.selected = !controller.isItemSelected(item);
                controller.selectItem(item, v);
                checkbox.setImageResource(item.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
            }
        });
        return row;
    }
}
