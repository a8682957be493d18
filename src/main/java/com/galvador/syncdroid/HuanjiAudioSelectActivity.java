/*
 * Shows the audio items returned by AudioSyncHandler.getAudioList() in a checkable list and
 * gathers the titles the user ticks. onCreate builds the handler from this activity's
 * ContentResolver, maps each item's title, info and artwork for a SimpleAdapter, and overrides
 * getView to restore every row's check box from checkedTitles. Row clicks toggle the box and the
 * set together. The confirm button copies the set into selectedTitles and logs each title.
 * selectedTitles only exists after onCreate.
 */
package com.galvador.syncdroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvador.syncdroid.data.AudioSyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HuanjiAudioSelectActivity extends Activity {

	/**
	 * Titles are the only key for checked state, so items sharing a title are checked or unchecked
	 * together.
	 */
	Set<String> checkedTitles = new HashSet<String>();
	List<AudioItem> audioItems = new ArrayList<AudioItem>();
	List<String> selectedTitles;
	SimpleAdapter adapter;
	
	/**
	 * The artwork object goes under "img". The view binder below draws it only when it is a
	 * Bitmap. Map order follows audioItems, which getView indexes by position.
	 */
	private List<Map<String, Object>> toMapList(List<AudioItem> items) {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", items.get(i).title);
			map.put("info", items.get(i).info);
			map.put("img", items.get(i).artwork);
			mapList.add(map);
		}
		return mapList;
	}

	/**
	 * Rebuilds selectedTitles from scratch on each press, in HashSet iteration order, and logs
	 * every entry.
	 */
	public void ClickBtnConfirm(View view) {
		selectedTitles.clear();
		for(String checkedTitle : checkedTitles)
			selectedTitles.add(checkedTitle);
		int count = selectedTitles.size();
		System.out.print("count = " + count);
		AppGlobals.writeLog("apks in list:");
		for(String apk : selectedTitles) {
			AppGlobals.writeLog(apk);
		}
	}
	
	public void ClickImgBtnCloseAct(View view) {
        finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huanji_audio_select);

		selectedTitles = new ArrayList<String>();
		ContentResolver contentResolver = getContentResolver();
		// The second constructor argument is passed as null; only the ContentResolver is supplied
		// here.
		AudioSyncHandler audioSyncHandler = new AudioSyncHandler(
				contentResolver, null);
		audioItems = audioSyncHandler.getAudioList();

		ListView lv = (ListView) findViewById(R.id.lv2);

		adapter = new SimpleAdapter(this, toMapList(audioItems),
				R.layout.vlist, new String[] { "title", "info", "img" },
				new int[] { R.id.title, R.id.info, R.id.img }) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(),
							R.layout.vlist, null);
				}
				// Restore the check state of the row
				CheckBox cb = (CheckBox) convertView
						.findViewById(R.id.checkBoxApk);
				
				// A fresh row shows the layout's default and a recycled one the previous item's
				// check state, so it is set from checkedTitles each time.
				if (checkedTitles.contains(audioItems.get(position).title)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				// The check box is not among the bound views, so super.getView fills title, info
				// and img without touching the state set above.
				return super.getView(position, convertView, parent);
			}
		};

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Handles only a Bitmap going into an ImageView. Any other pair returns false, and
				// SimpleAdapter binds it its own way.
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}
				return false;
			}
		});

		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row layout reuses the checkBoxApk id. The title read back from the row is
				// what goes into, or comes out of, checkedTitles.
				CheckBox cb = (CheckBox) (view).findViewById(R.id.checkBoxApk);
				TextView title = (TextView) (view).findViewById(R.id.title);
				if (cb.isChecked() == false) {
					cb.setChecked(true);
					checkedTitles.add(title.getText().toString());
				} else {
					cb.setChecked(false);
					checkedTitles.remove(title.getText().toString());
				}
			}
		});
	}
}
