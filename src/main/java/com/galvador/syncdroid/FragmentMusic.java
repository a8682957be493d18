/*
 * Lists audio tracks from the external MediaStore collection with a checkbox on each row, and
 * deletes the ones the user selects. onCreateView starts LoadMusicTask, which fills tracks and
 * albumIds off the main thread, then calls refreshList to attach a new adapter and the confirm
 * handler. Checking any row shows the delete panel, and cancel clears every selection. Confirm
 * deletes each selected file from disk and then its MediaStore row. The tracks list is the shared
 * state read by the adapter, both buttons and the checkbox clicks.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentMusic extends Fragment {
	/**
	 * Maps a row position, as a string, to the checkbox view last bound for that row. It is
	 * replaced with an empty map each time a MusicAdapter is built.
	 */
	private HashMap<String, Object> checkboxViews;
	ListView listView;
	ArrayList<AudioItem> tracks;
	MusicAdapter adapter;
	
	/**
	 * The same collection that loadTracks queries. Deletes address rows in it by _ID.
	 */
	Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private LinearLayout deletePanel;
	private Button confirmButton;
	private Button cancelButton;
	
	private ProgressBar progressBar;

	/**
	 * One album id per track in cursor order, duplicates included. It is rebuilt with tracks on
	 * each load.
	 */
	private ArrayList<String> albumIds;

	/**
	 * One MediaStore row plus the UI selection flag. folder stays null when the row has no data
	 * path.
	 */
	class AudioItem {
		String id;
		String displayName;
		String dataPath;
		String folder;
		String title;
		String album;
		String artist;
		String albumId;
		
		boolean selected = false;
	}

/**
 * 根据AlbumID获取音乐图片
 * @param pAlbumId
 */
	private String getAlbumArt(int pAlbumId) { 
		// Queries the album row for the given id and returns the first column of its first row,
		// album_art. Returns null when there are no rows, no columns, or no activity attached.
		String mUriAlbums = "content://media/external/audio/albums"; 
		String[] projection = new String[] { "album_art" }; 
		Context context = getActivity();
		if (context == null) {
			return null;
		}
		Cursor cur = context.getContentResolver().query(
				Uri.parse(mUriAlbums + "/" + Integer.toString(pAlbumId)), 
				projection, null, null, null); 
		String albumArt = null; 
		System.out.println("cur.getCount():" + cur.getCount()); 
		// The count check ensures moveToNext lands on a real row before getString reads it.
		if (cur.getCount() > 0 && cur.getColumnCount() > 0) { 
			cur.moveToNext(); 
			albumArt = cur.getString(0); 
		} 
		cur.close(); 
		cur = null; 
		return albumArt; 
	} 

	private int loadTracks() {
		// Replaces both lists on every call and returns the number of tracks. With no context it
		// returns 0 and leaves both lists empty, not null.
		tracks = new ArrayList<AudioItem>();
		albumIds = new ArrayList<String>();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Context context = getContext();
		if (context == null) {
			return 0;
		}
		// A null projection returns all columns, so every field is then read by looking up its
		// column index by name.
		Cursor cursor = context.getContentResolver().query(uri, null,
				null, null, null);
		while (cursor.moveToNext()) {

			String id = cursor.getString(cursor.getColumnIndex(MediaColumns._ID));
			String displayName = cursor.getString(cursor.getColumnIndex(MediaColumns.DISPLAY_NAME));
			String dataPath = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			albumIds.add(albumId);

			AudioItem audioItem = new AudioItem();
			audioItem.id = id;
			audioItem.displayName = displayName;
			audioItem.dataPath = dataPath;
			audioItem.title = title;
			audioItem.album = album;
			audioItem.artist = artist;
			audioItem.albumId = albumId;

			if (dataPath != null) {
				// Keeps the name of the containing folder with its leading slash. Example:
				// "/a/Music/x.mp3" has parent "/a/Music", the last "/" is at index 2, and folder
				// becomes "/Music".
				String absolutePath = new File(dataPath).getParent();
				int index = absolutePath.lastIndexOf("/");
				String subString = absolutePath.substring(index);
				
				audioItem.folder = subString;
			}
			tracks.add(audioItem);

		}
		cursor.close();
		
		return tracks.size();
	}
	
	private class MusicAdapter extends BaseAdapter {
		
		public MusicAdapter() {
			checkboxViews = new HashMap<String, Object>();
		}
		
		@Override
		public int getCount() {
			// Guards the period before the load finishes, when tracks is still null.
			return tracks == null ? 0 : tracks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PictureHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()). inflate(R.layout.fragment_picture_item, null);

				holder = new PictureHolder();
				holder.albumArtView = (ImageView) convertView.findViewById(R.id.image_picture);
				holder.titleView = (TextView) convertView.findViewById(R.id.textview_title_picture);
				holder.countView = (TextView) convertView.findViewById(R.id.textview_count_picture);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.picture_checkbox);

				convertView.setTag(holder);
			} else {
				holder = (PictureHolder) convertView.getTag();
			}
			checkboxViews.put("" + position, holder.checkBox);
			holder.titleView.setText(tracks.get(position).displayName);
			holder.countView.setText(tracks.get(position).artist);
			// The click handler reads the row from this tag instead of the captured position, so
			// it uses the row the view shows at click time.
			holder.checkBox.setTag(position);
			// The image is reset from the selected flag on every bind, so a recycled view does not
			// keep another row's checkbox state.
			holder.checkBox.setImageResource(tracks.get(position).selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					tracks.get(position).selected = !tracks.get(position).selected;
					((ImageView) checkboxViews.get("" +position)).setImageResource(tracks.get(position).selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
					
					// Show the delete panel only while at least one track is selected
					List<Boolean> checkedGroups = new ArrayList<Boolean>();
					for (AudioItem vo : tracks) {
						checkedGroups.add(vo.selected);
					}
					if (checkedGroups.contains(Boolean.TRUE)) {
						deletePanel.setVisibility(View.VISIBLE);
					} else {
						deletePanel.setVisibility(View.GONE);
					}
				}
			});

			return convertView;
		}
		
	}
	
	public void refreshList() {
		// A new adapter each time also resets checkboxViews. The confirm listener is set here, so
		// it exists only after the first load completes.
		adapter = new MusicAdapter();
		listView.setAdapter(adapter);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePanel.setVisibility(View.GONE);
				// Iterating from the end lets remove() run without shifting the indices still to
				// be visited. Only selected tracks whose file exists and is deleted from disk are
				// removed from MediaStore by id and from the list.
				for (int i = tracks.size() - 1; i >= 0; i--) {
					AudioItem vo = tracks.get(i);
					if (vo.selected) {
						String filePath = vo.dataPath;
						System.out.println("Audio_data:" + filePath);
						File deleteFile = new File(filePath);
						if (deleteFile.exists() && deleteFile.delete()) {
							// Removes the MediaStore row with the matching _ID, passed as a
							// selection argument.
							getContext().getContentResolver().delete(audioUri, MediaColumns._ID + "=?", new String[]{vo.id});
							tracks.remove(vo);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.fragment_music, container, false);
		listView = (ListView) viewRoot.findViewById(R.id.music_ExpandableListView);
		// Shown by the ListView whenever the adapter count is 0.
		listView.setEmptyView(viewRoot.findViewById(R.id.empty_view));
		deletePanel = (LinearLayout) viewRoot.findViewById(R.id.delete_music);
		confirmButton = (Button) viewRoot.findViewById(R.id.button_delete_confirm);
		cancelButton = (Button) viewRoot.findViewById(R.id.button_delete_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePanel.setVisibility(View.GONE);
				// Clears every selection and rebinds the rows so all checkboxes show unchecked.
				for (AudioItem vo : tracks) {
					vo.selected = false;
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		progressBar = (ProgressBar) viewRoot.findViewById(R.id.loading_progress);
		// Stays visible until LoadMusicTask's onPostExecute hides it.
		progressBar.setVisibility(View.VISIBLE);
		
		LoadMusicTask task = new LoadMusicTask();
		task.execute();
		
		return viewRoot;
	}
	
	private static class PictureHolder {
		ImageView albumArtView;
		TextView titleView;
		TextView countView;
		ImageView checkBox;
	}
	
	public class LoadMusicTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int size = loadTracks();
			
			// Each album id is parsed as an int and its art path looked up. The result is only
			// printed and is not stored in any AudioItem.
			for (String albumId : albumIds) {
				String albumArt = getAlbumArt(Integer.parseInt(albumId));
				System.out.println("albumArt:" + albumArt);
			}
			
			return size;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			refreshList();
		}
		
	}

}
