/*
 * Lists backup packages in two sections of one ListView: packages on the sdcard, named by
 * BackupNameTracker, and packages in backupStorage's folder, which BackupScanTask refills from
 * Dropbox. Each package's info XML is parsed into a BackupInfo, and the sdcardPackages and
 * dropboxPackages vectors are shared by the adapter, the menu handlers and onResume. Tapping a
 * package opens FragmentDesignatedPackage with its details. Checked packages are deleted by
 * LocalBackupService, which reports through messageHandler into a progress dialog; when that
 * dialog is dismissed, both sections reload. A Dropbox action started before login is remembered
 * in pendingAction and run from onAuthenticated.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentPackagesToManage extends ListFragment implements SpProgressDialog.DismissListener {
	
	public static final String logTag = FragmentPackagesToManage.class.getSimpleName();
	
	/**
	 * Item ids for the two options-menu entries; onOptionsItemSelected compares the chosen item's
	 * id with these.
	 */
	static int switchSdcardMenuId = 1;
	static int switchDropboxMenuId = 2;
	
	/**
	 * Set by deleteBackups. Held weakly, and messageHandler skips its updates when get() returns
	 * null.
	 */
	WeakReference<SpProgressDialog> progressDialogRef = null;
	
	/**
	 * Caches a package row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		TextView nameView;
		TextView noteView;
		CheckBox checkBox;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity's option text view is hidden here, though its text is still set to the
		// backup-to label.
		TextView t = (TextView) getActivity().findViewById(R.id.optiontext);
		t.setVisibility(View.INVISIBLE);
		t.setText(getString(R.string.menu_backup_to));
		
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setHasOptionsMenu(true);
		
		// Constructing the adapter loads both sections at once, so the lists are filled when the
		// adapter is set.
		setListAdapter(new BackupAdapter());
	}

	private LayoutInflater inflater = null;
	/**
	 * Storage for the second section. loadLocalBackupFolder lists its root, BackupScanTask empties
	 * that root, and it is handed to FragmentDesignatedPackage for Dropbox rows.
	 */
	com.galvador.syncdroid.backuppath.BackupPaths backupStorage = new com.galvador.syncdroid.backuppath.DropboxCachePath();

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
		menu.add(Menu.NONE, switchSdcardMenuId, 0, "Switch Sdcard").setIcon(R.drawable.ic_switch_sdcard).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, switchDropboxMenuId, 0, "Switch Dropbox").setIcon(R.drawable.ic_switch_dropbox).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	
	@Override
	public void onDismiss() {
		BackupAdapter ba = (BackupAdapter) getListAdapter();
		ba.refresh();
	}

	private DropboxManager dropbox = new DropboxManager();

	/**
	 * Sdcard section, sorted oldest first by loadSdcardBackups; the adapter and onResume both read
	 * and remove from it.
	 */
	private Vector<BackupInfo> sdcardPackages = new Vector<BackupInfo>();
	
	/**
	 * Second section, filled from backupStorage's folder or by BackupScanTask, in arrival order.
	 */
	private Vector<BackupInfo> dropboxPackages = new Vector<BackupInfo>();

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		BackupAdapter ba = (BackupAdapter) getListAdapter();
		
		// Header rows return null from getItem and are also disabled by isEnabled, so only package
		// rows go on.
		if (ba.getItem(position)==null) {
			return;
		}
		
		BackupInfo data = (BackupInfo) ba.getItem(position);
		
		FragmentActivity a = getActivity();
		
		FragmentDesignatedPackage dp = new FragmentDesignatedPackage();
		
		int type = ba.getItemViewType(position);
		
		// The row's type and name are kept so that onResume can drop this row if its info file is
		// gone once the user comes back.
		selectedItemType = type;
		
		selectedBackupName = data.backupName;
		
		// Type 0 rows use the sdcard settings with strategy 1, and type 2 rows use backupStorage
		// with strategy 2; deleteBackups sends the same values to the service.
		if (type == 0) {
			dp.setStorage(com.galvador.syncdroid.backuppath.StorageSettings.getInstance());
			dp.setStorageStrategy(1);
		}
		else if (type == 2) {
			dp.setStorage(backupStorage);
			dp.setStorageStrategy(2);
		}
		// The package's note, time and per-category byte counts travel to the detail fragment as
		// arguments.
		Bundle args = new Bundle();
		args.putString("backupName", data.backupName);
		args.putString("backupNote", data.backupNote);
		args.putString("backupTime", data.backupTime);
		args.putLong("smsBytes", data.smsBytes);
		args.putLong("bookmarkBytes", data.bookmarkBytes);
		args.putLong("callLogBytes", data.callLogBytes);
		args.putLong("contactBytes", data.contactBytes);
		args.putLong("audioBytes", data.audioBytes);
		args.putLong("photoBytes", data.photoBytes);
		args.putLong("photoDcimBytes", data.photoDcimBytes);
		args.putLong("videoBytes", data.videoBytes);
		dp.setArguments(args);
		
		ActivityOption ao = (ActivityOption) a;
		
		ao.showFragment(dp);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// After the sdcard switch dialog reports a switch, only the first section is reloaded.
		if (id == switchSdcardMenuId) {
			final SwitchSdcardDlgFragment dlg = new SwitchSdcardDlgFragment();
			dlg.setListener(new SwitchSdcardDlgFragment.SwitchListener() {
				
				@Override
				public void onSwitched() {
					BackupAdapter ba = (BackupAdapter) getListAdapter();
					ba.loadSdcardBackups();
					ba.notifyDataSetChanged();
				}
			});
			dlg.show(getActivity().getSupportFragmentManager(), "SwitchSdcardDlgFragment");
			return true;
		}
		else if (id == switchDropboxMenuId) {
			// With no linked account the Dropbox dialog is not shown; returning true still
			// consumes the click.
			if (!dropbox.isLinked()) {
				Toast.makeText(getActivity(), "No dropbox account is login", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			final SwitchDropboxDlgFragment dlg = new SwitchDropboxDlgFragment(dropbox);
			dlg.setListener(new SwitchDropboxDlgFragment.SwitchListener() {
				
				@Override
				public void onSwitched() {
					BackupAdapter ba = (BackupAdapter) getListAdapter();
					// Only the second section is reloaded, from backupStorage's root folder.
					ba.loadLocalBackupFolder();
					ba.notifyDataSetChanged();
				}
			});
			dlg.show(getActivity().getSupportFragmentManager(), "SwitchDropboxDlgFragment");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * One parsed package. backupName is the info file's parent folder name, and backupTime is a
	 * number in text form used for sorting and for the note fallback. Byte counts stay 0 when the
	 * XML lacks them, and selected backs the row's checkbox.
	 */
	private static class BackupInfo {
		String backupName = null;
		String backupNote = "";
		String backupTime = "";
		boolean selected = false;
		long smsBytes = 0;
		long bookmarkBytes = 0;
		long callLogBytes = 0;
		long contactBytes = 0;
		long audioBytes = 0;
		long photoBytes = 0;
		long photoDcimBytes = 0;
		long videoBytes = 0;
	}
	
	/**
	 * Rows run in this order: sdcard header, sdcard packages, Dropbox header, Dropbox packages.
	 * The adapter also receives the Dropbox login callback.
	 */
	class BackupAdapter extends BaseAdapter implements DropboxManager.AuthCallback {

		@Override
		public void onAuthenticated() {
			// Runs whichever header action was waiting for login; any other pendingAction value
			// does nothing.
			if (pendingAction == 1) {
				refreshDropboxBackups();
			}
			else if (pendingAction == 2) {
				deleteDropboxBackups();
			}			
		}
		
		public BackupAdapter()
		{
			loadSdcardBackups();
			
			loadLocalBackupFolder();
		}
		
		/**
		 * Reloads both sections from disk; the Dropbox section reads only the local folder.
		 */
		public void refresh() {
			loadSdcardBackups();
			
			loadLocalBackupFolder();
			
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows, types 1 and 3, cannot be clicked.
			int type = getItemViewType(position);
			if (type == 1 || type == 3) {
				return false;
			}
			return true;
		}
		
		// Action to run once the Dropbox login completes: 1 = refresh, 2 = delete
		int pendingAction = 1;

		@Override
		public int getCount() {
			// Two header rows plus one row per package; 3 sdcard and 2 Dropbox packages give 7
			// rows.
			return 2 + sdcardPackages.size() + dropboxPackages.size();
		}

		@Override
		public Object getItem(int position) {
			
			int type = getItemViewType(position);
			
			// Package rows start at position 1, so position 1 maps to sdcardPackages index 0.
			if (type == 0) {
				return sdcardPackages.get(position - 1);
			}
			else if (type == 2) {
				// Dropbox rows follow both headers and all sdcard rows; with 3 sdcard packages,
				// position 5 maps to index 0.
				return dropboxPackages.get(position-2-sdcardPackages.size());
			}
			else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public int getViewTypeCount() {

			return 4;
		}

		// 1 = sdcard header, 0 = sdcard package, 3 = dropbox header, 2 = dropbox package
		@Override
		public int getItemViewType(int position) {

			// With 3 sdcard packages, position 0 is type 1, positions 1 to 3 are type 0, position
			// 4 is type 3 and positions 5 onward are type 2. With none, the Dropbox header sits at
			// position 1.
			if (position == 0) {
				return 1;
			} else if (position == 1 + sdcardPackages.size()) {
				return 3;
			}
			if (position <= sdcardPackages.size())
				return 0;
			return 2;
		}
		
		/**
		 * Created while the adapter is built in onCreate, so it posts to the main thread;
		 * BackupScanTask uses it to change dropboxPackages from its worker thread.
		 */
		private Handler handler = new Handler();

		@Override
		public View getView(int position, View oldView, ViewGroup root) {
			
			int type = getItemViewType(position);
			
			if (type == 1) {
				// Header buttons get their listeners only on first inflation. A recycled header
				// keeps them, which works because they read the adapter's lists rather than a
				// position.
				if (oldView == null) {
					oldView = inflater.inflate(R.layout.item_to_manage_common_header, null);
					
					Button selAllButton = (Button) oldView.findViewById(R.id.button_select_all);
					selAllButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// If any sdcard package is unchecked, all become checked; otherwise
							// all are unchecked. Repeated taps therefore swing between all and
							// none, and an empty list stays as it is.
							ArrayList<Boolean> states = new ArrayList<Boolean>();
							for (int i=0; i<sdcardPackages.size(); i++) {
								states.add(sdcardPackages.get(i).selected);
							}
							if (states.contains(false)) {
								for (BackupInfo packageItem : sdcardPackages) {
									packageItem.selected = true;
								}
							}
							else {
								for (BackupInfo packageItem : sdcardPackages) {
									packageItem.selected = false;
								}
							}
							notifyDataSetChanged();
						}
					});
					
					Button deleteBtn = (Button) oldView.findViewById(R.id.button_delete);
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ArrayList<String> backupNames = new ArrayList<String>();
							// deleteBackups first starts the service with the checked names. Then,
							// for each checked package, the files directly inside its folder under
							// anvSyncDroid/mms_tmp on external storage are deleted, and the folder
							// is removed.
							deleteSdcardBackups();
							for (int i = 0; i < sdcardPackages.size(); i++) {
								BackupInfo binfo = sdcardPackages.get(i);
								if (binfo.selected) {
									String name = binfo.backupName;
									File tempDir = new File(Environment.getExternalStorageDirectory() + "/anvSyncDroid/mms_tmp/" + name);
									if (tempDir.exists()) {
										File[] mmstemp = tempDir.listFiles();
										for (File file : mmstemp) {
											file.delete();
										}
										tempDir.delete();
									}
								}
							}
						}
					});
				}
				return oldView;
			} else if (type == 3) {
				if (oldView == null) {
					oldView = inflater
							.inflate(
									R.layout.item_to_manage_dropbox_header,
									null);

					Button refreshBtn = (Button) oldView
							.findViewById(R.id.button_refresh);
					refreshBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// When not linked, the refresh is stored as pendingAction 1 and this
							// adapter becomes the login listener, so onAuthenticated runs the scan
							// once login completes.
							if (dropbox.isLinked()) {
								refreshDropboxBackups();
							}
							else {
								pendingAction = 1;
								getFragment().dropbox.setAuthListener(BackupAdapter.this);
								dropbox.startAuthentication(getActivity());
							}
						}
					});

					Button selAllButton = (Button) oldView
							.findViewById(R.id.button_select_all);
					selAllButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Same all-or-none toggle as the sdcard header, applied to
							// dropboxPackages.
							ArrayList<Boolean> states = new ArrayList<Boolean>();
							for (int i = 0; i < dropboxPackages.size(); i++) {
								states.add(dropboxPackages.get(i).selected);
							}
							if (states.contains(false)) {
								for (BackupInfo packageItem : dropboxPackages) {
									packageItem.selected = true;
								}
							} else {
								for (BackupInfo packageItem : dropboxPackages) {
									packageItem.selected = false;
								}
							}
							notifyDataSetChanged();
						}
					});

					Button deleteBtn = (Button) oldView
							.findViewById(R.id.button_delete);
					deleteBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Delete takes the same login-first path, storing pendingAction 2.
							if (dropbox.isLinked()) {
								deleteDropboxBackups();
							}
							else {
								pendingAction = 2;
								getFragment().dropbox.setAuthListener(BackupAdapter.this);
								dropbox.startAuthentication(getActivity());
							}
						}
					});
				}
				return oldView;

			} else if (type == 0) {
				
				// Index into sdcardPackages: the position minus the single header row above it.
				int index = position - 1;

				if (oldView == null) {

					oldView = inflater.inflate(R.layout.item_to_manage, null);
					ViewHolder holder = new ViewHolder();
					holder.nameView = (TextView) oldView
							.findViewById(R.id.backup_name);
					holder.noteView = (TextView) oldView
							.findViewById(R.id.backup_note);
					holder.checkBox = (CheckBox) oldView
							.findViewById(R.id.check_box_id);
					oldView.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) oldView.getTag();
				holder.nameView.setText(sdcardPackages.get(index).backupName);
				// The note is shown when present. Otherwise backupTime is read as epoch
				// milliseconds and shown as year.month.day hour:minute in the device time zone; a
				// time that cannot be parsed leaves the line blank.
				if (sdcardPackages.get(index).backupNote.length() > 0) {

					holder.noteView.setText(sdcardPackages.get(index).backupNote);
				} else {
					try {
						Time time = new Time(Time.getCurrentTimezone());
						time.set(Long
								.parseLong(sdcardPackages.get(index).backupTime));
						holder.noteView.setText(time.format("%Y.%m.%d %H:%M"));
					} catch (Exception e) {
						e.printStackTrace();
						holder.noteView.setText("");
					}
				}

				// The old listener is removed before setChecked, so a recycled row's earlier
				// listener does not write this state into the package that row showed before.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(sdcardPackages.get(index).selected);
				// index is captured at each bind, so a toggle updates the package the row shows
				// now.
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								sdcardPackages.get(index).selected = isChecked;
							}
						});
				return oldView;
			} else if (type == 2) {
				
				// Index into dropboxPackages: with 3 sdcard packages, position 5 gives 5 - 3 - 2 =
				// 0.
				int index = position-sdcardPackages.size()-2;

				if (oldView == null) {

					oldView = inflater.inflate(R.layout.item_to_manage, null);
					ViewHolder holder = new ViewHolder();
					holder.nameView = (TextView) oldView
							.findViewById(R.id.backup_name);
					holder.noteView = (TextView) oldView
							.findViewById(R.id.backup_note);
					holder.checkBox = (CheckBox) oldView
							.findViewById(R.id.check_box_id);
					oldView.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) oldView.getTag();
				holder.nameView
						.setText(dropboxPackages.get(index).backupName);
				// Same note-or-time fallback as the sdcard rows.
				if (dropboxPackages.get(index).backupNote.length() > 0) {
					holder.noteView.setText(dropboxPackages.get(index).backupNote);
				} else {
					try {
						Time time = new Time(Time.getCurrentTimezone());
						time.set(Long.parseLong(dropboxPackages.get(index).backupTime));
						holder.noteView.setText(time.format("%Y.%m.%d %H:%M"));
					} catch (Exception e) {
						e.printStackTrace();
						holder.noteView.setText("");
					}
				}

				// Same detach-then-check order as the sdcard rows.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(dropboxPackages.get(index).selected);
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								dropboxPackages.get(index).selected = isChecked;
							}
						});
				return oldView;
			} else {
				return null;
			}
		}
		
		/**
		 * Returns null if the file does not exist or reading the XML fails. Names of open elements
		 * are kept on a stack, and each non-blank trimmed text goes to the field named by the
		 * innermost element. Unknown elements are ignored, so nesting depth does not matter; for
		 * example, <info><note> hi </note></info> sets backupNote to "hi".
		 */
		private BackupInfo parseBackupInfo(String xmlPath) {
			File xmlFile = new File(xmlPath);
			
			if (!xmlFile.exists()) {
				return null;
			}
			
			BackupInfo backupInfo = new BackupInfo();
			// The package name comes from the folder holding the info file, not from the XML.
			backupInfo.backupName = xmlFile.getParentFile().getName();
			
			FileReader xmlReader = null;
			try {
				xmlReader = new FileReader(xmlFile);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				
				parser.setInput(xmlReader);

				int event = parser.getEventType();

				Stack<String> nodes = new Stack<String>();

				while (true) {
					if (event == XmlPullParser.END_DOCUMENT)
						break;
					else if (event == XmlPullParser.START_DOCUMENT)
						event = parser.next();
					else if (event == XmlPullParser.START_TAG) {
						nodes.push(parser.getName());
						event = parser.next();
					} else if (event == XmlPullParser.END_TAG) {
						parser.getName();
						nodes.pop();

						event = parser.next();
					} else if (event == XmlPullParser.TEXT) {
						String tag = nodes.peek();
						String value = parser.getText().trim();
						
						if (value.length() > 0) {
								
							if (tag.equals("backupDate")) {
								backupInfo.backupTime = value;
							}
							else if (tag.equals("note")) {
								backupInfo.backupNote = value;
							}
							else if (tag.equals("SmsBytes")) {
								backupInfo.smsBytes = Long.parseLong(value);
							}
							else if (tag.equals("BookmarkBytes")) {
								backupInfo.bookmarkBytes = Long.parseLong(value);
							}
							else if (tag.equals("CallLogBytes")) {
								backupInfo.callLogBytes = Long.parseLong(value);
							}
							else if (tag.equals("ContactBytes")) {
								backupInfo.contactBytes = Long.parseLong(value);
							}
							else if (tag.equals("AudioBytes")) {
								backupInfo.audioBytes = Long.parseLong(value);
							}
							else if (tag.equals("PhotoBytes")) {
								backupInfo.photoBytes = Long.parseLong(value);
							}
							else if (tag.equals("PhotoDcimBytes")) {
								backupInfo.photoDcimBytes = Long.parseLong(value);
							}
							else if (tag.equals("VideoBytes")) {
								backupInfo.videoBytes = Long.parseLong(value);
							}
						}

						event = parser.next();
					} else {
						event = parser.next();
					}
				}
				// Closed here on success and again in finally; closing an already closed reader
				// has no effect.
				xmlReader.close();
				return backupInfo;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (xmlReader != null) {
					try {
						xmlReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only after a caught exception, so a read or parse failure yields null and
			// callers skip the package.
			return null;
		}
		
		/**
		 * Builds the sdcard list from BackupNameTracker's names, asking StorageSettings for each
		 * name's info path and skipping packages whose file is missing or unreadable. The list is
		 * then sorted by backupTime, oldest first, so each kept package's backupTime must parse as
		 * a long.
		 */
		private void loadSdcardBackups()
		{
			sdcardPackages.clear();
			for (String bname : BackupNameTracker.getInstance().getNames()) {
				BackupInfo backupInfo = parseBackupInfo(com.galvador.syncdroid.backuppath.StorageSettings.getInstance().getInfoPath(bname));
				if (backupInfo != null) {
					sdcardPackages.add(backupInfo);
				}
			}
			Collections.sort(sdcardPackages, new Comparator<BackupInfo>() {

				@Override
				public int compare(BackupInfo lhs, BackupInfo rhs) {
					// Returns the sign of the difference instead of casting it to int, so
					// differences beyond int range still order correctly.
					long diff = Long.parseLong(lhs.backupTime) - Long.parseLong(rhs.backupTime);
					return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
				}
			});
		}
		
		/**
		 * Rebuilds the Dropbox list from the entries in backupStorage's root, unsorted, in the
		 * order File.list() gives. An empty root path or an unreadable folder leaves the list
		 * empty.
		 */
		private void loadLocalBackupFolder() {
			dropboxPackages.clear();
			String root_dir = FragmentPackagesToManage.this.backupStorage.getRootPath();
			if (root_dir.length() == 0) {
				return;
			}
			String[] list = new File(root_dir).list();
			if (list == null) {
				return;
			}
			for (String bname : list) {
				if (bname != null) {
					File bdir = new File(FragmentPackagesToManage.this.backupStorage.getInfoPath(bname));
					BackupInfo binfo = parseBackupInfo(bdir.getAbsolutePath());
					if (binfo != null) {
						dropboxPackages.add(binfo);
					}
				}
			}
		}
		
		/**
		 * Refetches the Dropbox section: it clears the list, deletes every entry in
		 * backupStorage's root, then has DropboxManager download packages, adding each parsed one
		 * as it arrives. Dismissing its spinner sets cancelToken, which stops the deletion loop
		 * and is passed to downloadPackages.
		 */
		private class BackupScanTask extends AsyncTask<Void, Void, Void> implements SpinProgressDialogFragment.DismissListener {
			
			SpinProgressDialogFragment progressFragment = new SpinProgressDialogFragment();
			BooleanHolder cancelToken = new BooleanHolder(false);
			
			
			@Override
			protected Void doInBackground(Void... arg0) {
				
				// Posted rather than done here, because the list's data must change on the main
				// thread together with notifyDataSetChanged.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						dropboxPackages.clear();
						notifyDataSetChanged();					
					}
				});
				
				if (cancelToken.getValue()) {
					return null;
				}
				
				if (backupStorage.getRootPath().length()==0) {
					return null;
				}
				
				File[] files = new File(backupStorage.getRootPath()).listFiles();
				
				if (files != null) {
				
					for (File entry : files) {
						
						if (cancelToken.getValue()) {
							return null;
						}
						
						// Each top-level entry under the root is removed, so the folder starts
						// empty before the download.
						FileUtils.deleteRecursively(entry);
					}
				}
				
				dropbox.downloadPackages(cancelToken, new DropboxManager.DropboxFileListener() {
					
					@Override
					public void onPackageDownloaded(String dropboxPath) {
						// Parsing happens on the worker thread; only the add and the refresh are
						// posted to the main thread.
						final BackupInfo binfo = parseBackupInfo(dropboxPath);
						if (binfo != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									dropboxPackages.add(binfo);
									notifyDataSetChanged();
								}
							});
						}
					}
				});
				
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressFragment.setMessage("Please wait ...");
				// The task is the dismiss listener, so cancelling the spinner sets the cancel
				// token.
				progressFragment.setDismissListener(this);
				progressFragment.setCancelable(true);
				progressFragment.show(getFragmentManager(), "aaa");
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// State loss is allowed because the task can finish after the fragment's state has
				// been saved.
				progressFragment.dismissAllowingStateLoss();
				notifyDataSetChanged();
			}

			@Override
			public void onDismiss() {
				cancelToken.setTrue();
			}
		}
		
		private void refreshDropboxBackups() {
			new BackupScanTask().execute();
		}
		
		void deleteDropboxBackups() {
			deleteBackups(false);
		}
		
		void deleteSdcardBackups() {
			deleteBackups(true);
		}
		
		final FragmentPackagesToManage getFragment() {
			return FragmentPackagesToManage.this;
		}

		/**
		 * Sends the names of one section's checked packages to LocalBackupService; with none
		 * checked nothing happens. Progress and results return through messageHandler via the
		 * Messenger, and dismissing the dialog calls onDismiss, which reloads both sections.
		 */
		private void deleteBackups(boolean sdcard) {
			
			final FragmentPackagesToManage f = getFragment();
			
			Vector<BackupInfo> packages = sdcard ? FragmentPackagesToManage.this.sdcardPackages : FragmentPackagesToManage.this.dropboxPackages;

			Vector<String> backupNameList = new Vector<String>();

			for (int i = 0; i < packages.size(); i++) {
				if (packages.get(i).selected) {
					backupNameList.add(packages.get(i).backupName);
				}
			}

			if (backupNameList.size() <= 0) {
				return;
			} else {

				SpProgressDialog pvDialog = new SpProgressDialog(
						"delete_package");
				pvDialog.show(getFragmentManager(), "aaa");
				pvDialog.setDismissListener(FragmentPackagesToManage.this);
				progressDialogRef = new WeakReference<SpProgressDialog>(
						pvDialog);
				
				Intent delapp = new Intent();
				delapp.setClass(AppGlobals.appContext, LocalBackupService.class);
				// The list holds at least one name here, so toArray returns an array of exactly
				// its length.
				delapp.putExtra(
						"backupNameToDelete",
						backupNameList.toArray(new String[1]));
				delapp.putExtra(
						"action",
						"com.galvador.syncdroid.deleteBackupPackage");
				// The service replies through this Messenger to messageHandler on the main thread.
				delapp.putExtra("EXTRA_MESSENGER", new Messenger(
						messageHandler));
				delapp.putExtra("backupOption", 0x00ff);
				delapp.putExtra("StorageStrategy", sdcard ? 1 : 2);
				f.getActivity().startService(delapp);
			}
		}
	}
	
	/**
	 * Service reports arrive in arg1. The listed negative codes and 100, delete complete, are
	 * final: they show a toast and close the dialog. Any other value is taken as progress, and a
	 * String in obj becomes the dialog message.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			String info = null;

			switch (msg.arg1) {
			case -2:
				info = getString(R.string.hint_error);
				break;
				
			case -3:
				info = getString(R.string.hint_backup_nothing);
				break;
				
			case -1:
				info = getString(R.string.hint_user_cancel);
				break;
				
			case -11:
				info = getString(R.string.hint_device_connect_to_pc);
				break;
				
			case -12:
				info = getString(R.string.hint_sdcard_removed);
				break;
				
			case -4:
				info = getString(R.string.hint_exist_same_name_package);	
				break;

			case 100:
				info = getString(R.string.hint_delete_complete);
				break;
				
			default:
				break;

			}

			if (info != null) {
				Toast.makeText(
						FragmentPackagesToManage.this.getActivity(),
						info, Toast.LENGTH_SHORT).show();
				// If the dialog has already been collected, there is nothing to close.
				SpProgressDialog pvDialog = progressDialogRef.get();
				if (pvDialog != null) {
					pvDialog.dismiss();
				}
			}																	
			else {
				SpProgressDialog pvDialog = progressDialogRef.get();
				if (pvDialog != null) {
					pvDialog.setProgress(msg.arg1);
					if (msg.obj instanceof String) {
						pvDialog.setMessage((String) msg.obj);
					}
				}
			}
		}
	};
	
	@Override
	public void onResume() {

		// completeAuth runs while the adapter set by a header button is still the
		// callback. Clearing the callback afterwards stops a later login from running the same
		// pending action again.
		if (!dropbox.isLinked()) {
			dropbox.completeAuth();
		}
		dropbox.setAuthListener(null);
		
		// If the package last opened from onListItemClick no longer has an info file, its row is
		// removed; only the first row with that name is checked.
		boolean changed = false;
		
		if (selectedBackupName.length()>0) {
			if (selectedItemType==0) {
				for (int i=0; i<sdcardPackages.size(); i++) {
					BackupInfo binfo = sdcardPackages.get(i);
					if (binfo != null && binfo.backupName.equals(selectedBackupName)) {
						File f = new File(com.galvador.syncdroid.backuppath.StorageSettings.getInstance().getInfoPath(selectedBackupName));
						if (!f.exists()) {
							// The break after removal stops the loop before shifted indices are
							// visited.
							sdcardPackages.remove(i);
							changed = true;
						}
						break;
					}
				}
			}
			else if (selectedItemType==2){
				for (int i=0; i<dropboxPackages.size(); i++) {
					BackupInfo binfo = dropboxPackages.get(i);
					if (binfo != null && binfo.backupName.equals(selectedBackupName)) {
						File f = new File(backupStorage.getInfoPath(selectedBackupName));
						if (!f.exists()) {
							dropboxPackages.remove(i);
							changed = true;
						}
						break;
					}
				}
			}
		}
		
		if (changed) {
			BackupAdapter ba = (BackupAdapter) getListAdapter();
			ba.notifyDataSetChanged();
		}
		
		super.onResume();
	}
	
	/**
	 * Filled by onListItemClick. An empty name means no package has been opened yet, and onResume
	 * then skips its check.
	 */
	int selectedItemType = 0;
	String selectedBackupName = "";
}
