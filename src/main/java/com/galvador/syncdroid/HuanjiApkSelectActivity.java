/*
 * Shows the items returned by AppSyncHandler.getInstalledAppInfos() in a checkable list and
 * collects the titles the user ticks. onCreate loads the items, turns them into maps for a
 * SimpleAdapter, and overrides getView so each row's check box follows checkedTitles. Item clicks
 * toggle the box and add or remove the row's title in that set. The confirm button copies the set
 * into selectedApks and logs each entry. selectedApks is created in onCreate, so the button
 * handlers depend on onCreate having run.
 */
package com.galvador.syncdroid;

import android.app.Activity;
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

import com.galvador.syncdroid.data.AppSyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HuanjiApkSelectActivity extends Activity {

	/**
	 * Check state is keyed by title text, so two items with the same title share one checked
	 * state.
	 */
	Set<String> checkedTitles = new HashSet<String>();
	List<AppInfoItem> apkItems = new ArrayList<AppInfoItem>();
	List<String> selectedApks;
	SimpleAdapter adapter;

	/**
	 * Builds one map per item under the keys "title", "info" and "img", which match the from-array
	 * in onCreate. The list order equals apkItems order, which getView relies on when it indexes
	 * apkItems by position.
	 */
	private List<Map<String, Object>> toMapList(List<AppInfoItem> items) {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", items.get(i).title);
			map.put("info", items.get(i).info);
			map.put("img", items.get(i).icon);
			mapList.add(map);
		}
		return mapList;
	}

	/**
	 * Clearing first means repeated presses don't pile up duplicates. The resulting order is the
	 * HashSet's iteration order, not the on-screen order.
	 */
	public void ClickBtnConfirm(View view) {
		selectedApks.clear();
		for(String checkedTitle : checkedTitles)
			selectedApks.add(checkedTitle);
		int count = selectedApks.size();
		System.out.print("count = " + count);
		AppGlobals.writeLog("apks in list:");
		for(String apk : selectedApks) {
			AppGlobals.writeLog(apk);
		}
	}
	
	public void ClickImgBtnCloseAct(View view) {
        finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huanji_apk_select);
		selectedApks = new ArrayList<String>();
		apkItems = new AppSyncHandler(null, null).getInstalledAppInfos();
		
		ListView lv = (ListView) findViewById(R.id.lv2);

		adapter = new SimpleAdapter(this, toMapList(apkItems),
				R.layout.vlist, new String[] { "title", "info", "img" },
				new int[] { R.id.title, R.id.info, R.id.img }) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row, fresh or recycled, gets its check box from checkedTitles.
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(),
							R.layout.vlist, null);
				}
				// Restore the check state of the row
				CheckBox cb = (CheckBox) convertView
						.findViewById(R.id.checkBoxApk);
				
				if (checkedTitles.contains(apkItems.get(position).title)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				// super.getView binds title, info and img into the row passed in. The check box is
				// not in the from/to arrays, so the state set above survives binding.
				return super.getView(position, convertView, parent);
			}
		};

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Takes over only for a Bitmap going into an ImageView. Returning false lets
				// SimpleAdapter do its default binding, such as text into the TextViews.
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
				// Toggles the visible box and keeps checkedTitles in step using the row's
				// displayed title, so getView reproduces the same state when the row is rebound
				// after scrolling.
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
