/*
 * Lists saved backups in two sections for the user to pick one to restore: backups named by
 * BackupNameTracker with info files under StorageSettings, and backups whose info files sit in a
 * local cache filled by DropboxManager downloads. RestoreListAdapter parses each info XML into a
 * BackupInfo and maps every list row to a header or an entry by position. BackupScanTask empties
 * the cache, downloads packages in the background and posts each parsed entry back through a
 * Handler. Tapping an entry copies its BackupInfo into a Bundle and hands a RestoreOptionFragment
 * to the host activity. The storage path object and dropboxManager are created in the constructor
 * and shared by the fragment and its adapter.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentItemsToRestore extends ListFragment {
	
	public static final String TAG = FragmentItemsToRestore.class.getSimpleName();
			
	/**
	 * Caches the two text views of an entry row in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class BackupItemViewHolder {
		TextView nameView;
		TextView extraTextView;
	}
	
	/**
	 * Parsed contents of one info file. backupName comes from the directory holding the file, not
	 * from the XML. A count whose tag is missing stays 0, and backupTime keeps the raw text, which
	 * is parsed as milliseconds only when shown or sorted.
	 */
	private static class BackupInfo {
		String backupName = null;
		String backupNote = "";
		String backupTime = "";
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
	 * Backs the list with two header rows and two entry lists. It implements AuthCallback so that
	 * a finished login can trigger a reload of the cloud section.
	 */
	private class RestoreListAdapter extends BaseAdapter implements DropboxManager.AuthCallback {
		
		private LayoutInflater inflater = null;
		private Vector<BackupInfo> sdcardBackups = new Vector<BackupInfo>();
		private Vector<BackupInfo> dropboxBackups = new Vector<BackupInfo>();

		/**
		 * Created when the adapter is built in onCreate, so posted runnables run on that thread
		 * rather than on the scan task's worker thread.
		 */
		private Handler handler = new Handler();
		
		FragmentActivity activity;
		
		public RestoreListAdapter(FragmentActivity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both sections are read from disk right away, on the thread that builds the adapter.
			loadSdcardBackups();
			loadDropboxBackups();	
		}
		
		private void reloadDropboxBackups() {
			// Each refresh builds a new task with its own progress dialog and cancel token,
			// because an AsyncTask instance can be executed only once.
			BackupScanTask scanTask = new BackupScanTask();
			scanTask.execute();
		}
		
		private class BackupScanTask extends AsyncTask<Void, Void, Void>
		implements SpinProgressDialogFragment.DismissListener {
			
			SpinProgressDialogFragment progressDialog = new SpinProgressDialogFragment();
			/**
			 * Shared with downloadPackages, so cancelling the dialog can stop both the cache
			 * clearing below and the download loop.
			 */
			BooleanHolder syncCancelToken = new BooleanHolder(false);
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.setMessage("Please wait ...");
				progressDialog.setDismissListener(this);
				progressDialog.setCancelable(true);
				progressDialog.show(FragmentItemsToRestore.this.getFragmentManager(), "aaa");
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Clearing first makes the list drop the old entries while the download runs. The
				// clear, each add and notifyDataSetChanged are posted through the handler, so the
				// list changes on the thread that built the adapter, not this background thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dropboxBackups.clear();
						notifyDataSetChanged();
					}
				});
				
				// These early returns still lead to onPostExecute, which closes the dialog.
				if (syncCancelToken.getValue()) {
					return null;
				}
				
				// An empty root path means there is no cache folder, so nothing is deleted or
				// downloaded.
				if (storage.getRootPath().length() == 0) {
					return null;
				}
				
				// Clear the local cache before fetching the backup infos again
				File dir = new File(storage.getRootPath());
				// listFiles gives null when the folder is missing or is not a directory, and the
				// delete step is then skipped.
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file:files) {
						// Checked before each entry, so a cancel partway through leaves the
						// remaining entries on disk.
						if (syncCancelToken.getValue()) {
							return null;
						}
						FileUtils.deleteRecursively(file);
					}
				}
				
				dropboxManager.downloadPackages(syncCancelToken, 
					new DropboxManager.DropboxFileListener() {
						@Override
						public void onPackageDownloaded(String savePath) {
							// Runs on whichever thread downloadPackages calls back from. A missing
							// or unparsable file gives null and adds no row.
							final BackupInfo info = readBackupInfo(savePath);
							if (info != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										dropboxBackups.add(info);
										notifyDataSetChanged();
									}
								});
							}
						}
					}
				);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				progressDialog.dismissAllowingStateLoss();
				notifyDataSetChanged();
			}

			@Override
			public void onDismiss() {
				// Closing the progress dialog, including by cancelling it, sets the flag that the
				// scan loop and downloadPackages check.
				syncCancelToken.setTrue();
			}
		}
		
		/**
		 * Returns null when the file is missing or reading or parsing fails, and otherwise returns
		 * a BackupInfo. Each text node is credited to the innermost open tag, tracked on a stack.
		 * Text that is blank after trimming, such as indentation between tags, is ignored, and
		 * unknown tags are skipped. Example: a note element holding " trip " sets backupNote to
		 * "trip". A BookmarkBytes value that is not a number falls back to 0.
		 */
		private BackupInfo readBackupInfo(String filePath) {
			BackupInfo info = null;
			File infoFile = new File(filePath);
			if (infoFile.exists() == false) {
				return null;
			}
			
			info = new BackupInfo();
			// Example: for an info path ending in "/b/c", the backup name is "b".
			info.backupName = infoFile.getParentFile().getName();
			
			String tagName = null;
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(infoFile);
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(fileReader);
				int eventType = xpp.getEventType();
				// Pushed on each start tag and popped on each end tag, so peek gives the tag that
				// encloses the current text.
				Stack<String> xmlTagStack = new Stack<String>();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						
					} else if (eventType == XmlPullParser.START_TAG) {
						tagName = xpp.getName();
						xmlTagStack.push(tagName);
					} else if (eventType == XmlPullParser.END_TAG) {
						tagName = xpp.getName();
						xmlTagStack.pop();
					} else if (eventType == XmlPullParser.TEXT) {
						tagName = xmlTagStack.peek();
						String text = xpp.getText().trim();
						if (text.length() > 0) {
							if (tagName.equals("backupDate")) {
								info.backupTime = text;
							} else if (tagName.equals("note")) {
								info.backupNote = text;
							} else if (tagName.equals("SmsBytes")) {
								info.smsBytes = Long.parseLong(text);
							} else if (tagName.equals("BookmarkBytes")) {
								try {
									info.bookmarkBytes = Long.parseLong(text);
								} catch (Exception ex) {
									info.bookmarkBytes = 0;
								}
							} else if (tagName.equals("CallLogBytes")) {
								info.callLogBytes = Long.parseLong(text);
							} else if (tagName.equals("ContactBytes")) {
								info.contactBytes = Long.parseLong(text);
							} else if (tagName.equals("AudioBytes")) {
								info.audioBytes = Long.parseLong(text);
							} else if (tagName.equals("PhotoBytes")) {
								info.photoBytes = Long.parseLong(text);
							} else if (tagName.equals("PhotoDcimBytes")) {
								info.photoDcimBytes = Long.parseLong(text);
							} else if (tagName.equals("VideoBytes")) {
								info.videoBytes = Long.parseLong(text);
							}
						}
					}
					eventType = xpp.next();
				}
				fileReader.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return info;
		}

		@Override
		public void onAuthenticated() {
			reloadDropboxBackups();
		}
		
		/**
		 * Only the first header, type 1, is disabled. The second header, type 3, takes the
		 * BaseAdapter default, and a tap on it is stopped by the null item check in
		 * onListItemClick.
		 */
		public boolean isEnabled(int position) {
			int viewType = getItemViewType(position);
			if (viewType == 1) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Two header rows plus both lists. Example: 2 entries in sdcardBackups and 3 in
		 * dropboxBackups give 7 rows. Row 0 is a header, rows 1-2 are sdcardBackups, row 3 is the
		 * second header, and rows 4-6 are dropboxBackups.
		 */
		public int getCount() {
			return (2 + sdcardBackups.size() + dropboxBackups.size());
		};
		
		public Object getItem(int position) {
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				// Row 1 is the first sdcard entry, so index = position - 1.
				return sdcardBackups.get(position - 1);
			} else if (viewType == 2) {
				// Example: with 2 sdcardBackups, row 5 maps to dropboxBackups index 5 - 2 - 2 = 1.
				return dropboxBackups.get(position - 2 - sdcardBackups.size());
			} else {
				return null;
			}
		};
		
		public long getItemId(int position) {
			// The id is just the row position and shifts whenever either list changes.
			return position;
		};
		
		/**
		 * The header check must come before the <= test. When sdcardBackups is empty, row 1 is
		 * the header and not an entry.
		 */
		public int getItemViewType(int position) {
			// Type codes: 1 is the first header, 0 an sdcard entry, 3 the second header, and 2 a
			// cloud entry. Example with 2 sdcard entries: row 0 is type 1, rows 1-2 are type 0,
			// row 3 is type 3, and row 4 onwards is type 2.
			if (position == 0) {
				return 1;
			} else if (position == (1+sdcardBackups.size())) {
				return 3;
			} else if (position <= sdcardBackups.size()) {
				return 0;
			} else {
				return 2;
			}
		};
		
		@Override
		public int getViewTypeCount() {
			// Must cover the codes 0 through 3, so a convertView is only ever handed back for a
			// row of the same type.
			return 4;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int viewType = getItemViewType(position);
			
			if (viewType == 1) {
				// A header is set up only when it is first inflated. A recycled header view of the
				// same type already carries its icon, and for the cloud header its click listener.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.adapter_item_to_restore_header, null);
					ImageView optionImage = (ImageView) convertView.findViewById(R.id.image_option);
					optionImage.setImageResource(R.drawable.icon_sdcard);
					Button refreshButton = (Button) convertView.findViewById(R.id.button_refresh);
					// Only the cloud header offers a refresh, so the sdcard header hides its
					// button and keeps its space.
					refreshButton.setVisibility(View.INVISIBLE);
				}
				return convertView;
			} else if (viewType == 3) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.adapter_item_to_restore_header, null);
					ImageView optionImage = (ImageView) convertView.findViewById(R.id.image_option);
					optionImage.setImageResource(R.drawable.icon_dropbox);
					TextView headerText = (TextView) convertView.findViewById(R.id.header_name);
					headerText.setText(FragmentItemsToRestore.this.getString(R.string.label_text_dropbox));
					Button refreshButton = (Button) convertView.findViewById(R.id.button_refresh);
					refreshButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// If no account is linked, the refresh button starts authentication
							// instead and registers this adapter so onAuthenticated reloads
							// afterwards.
							if (dropboxManager.isLinked()) {
								reloadDropboxBackups();
							} else {
								dropboxManager.setAuthListener(RestoreListAdapter.this);
								dropboxManager.startAuthentication(FragmentItemsToRestore.this.getActivity());
							}
						}
					});
				}
				return convertView;
			} else if (viewType == 0) {
				// Same index rule as getItem for type 0.
				int dataPos = position - 1;	
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.adapter_item_to_restore, null);
					BackupItemViewHolder holder = new BackupItemViewHolder();
					holder.nameView = (TextView) convertView.findViewById(R.id.backup_name);
					holder.extraTextView = (TextView) convertView.findViewById(R.id.extraText);
					convertView.setTag(holder);
				}
				
				BackupItemViewHolder holder = (BackupItemViewHolder) convertView.getTag();
				holder.nameView.setText(sdcardBackups.get(dataPos).backupName);
				String backupNote = sdcardBackups.get(dataPos).backupNote;
				// A non-blank note takes priority, and the time is shown only when there is no
				// note.
				if (backupNote != null && backupNote.trim().length() > 0) {
					holder.extraTextView.setText(backupNote);
				} else {
					// backupTime is read as epoch milliseconds and shown in the local time zone as
					// year.month.day hour:minute. Empty or non-numeric text sets an empty string,
					// which also clears text left on a recycled row.
					Time time = new Time(Time.getCurrentTimezone());
					try {
						time.set(Long.parseLong(sdcardBackups.get(dataPos).backupTime));
						holder.extraTextView.setText(time.format("%Y.%m.%d %H:%M"));
					} catch (Exception ex) {
						holder.extraTextView.setText("");
					}
				}
				return convertView;
			} else if (viewType == 2) {
				// Example: with 2 sdcard entries, row 4 maps to dropboxBackups index 4 - (2 + 2) =
				// 0.
				int dataPos = position - (2 + sdcardBackups.size());	
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.adapter_item_to_restore, null);
					BackupItemViewHolder holder = new BackupItemViewHolder();
					holder.nameView = (TextView) convertView.findViewById(R.id.backup_name);
					holder.extraTextView = (TextView) convertView.findViewById(R.id.extraText);
					convertView.setTag(holder);
				}
				
				BackupItemViewHolder holder = (BackupItemViewHolder) convertView.getTag();
				holder.nameView.setText(dropboxBackups.get(dataPos).backupName);
				String backupNote = dropboxBackups.get(dataPos).backupNote;
				if (backupNote != null && backupNote.trim().length() > 0) {
					holder.extraTextView.setText(backupNote);
				} else {
					Time time = new Time(Time.getCurrentTimezone());
					try {
						time.set(Long.parseLong(dropboxBackups.get(dataPos).backupTime));
						holder.extraTextView.setText(time.format("%Y.%m.%d %H:%M"));
					} catch (Exception ex) {
						holder.extraTextView.setText("");
					}
				}
				return convertView;
			} else {
				return null;
			}
		}
		
		/**
		 * Rebuilds sdcardBackups from the names the tracker returns, resolving each info path
		 * through StorageSettings and skipping names whose info file cannot be read. It sorts
		 * oldest first by backupTime. It does not notify the list, so callers call
		 * notifyDataSetChanged themselves.
		 */
		public void loadSdcardBackups() {
			sdcardBackups.clear();
			BackupNameTracker tracker = BackupNameTracker.getInstance();
			String[] backupNames = tracker.getNames();
			for (String backupName:backupNames) {
				BackupInfo info = readBackupInfo(
						com.galvador.syncdroid.backuppath.StorageSettings.getInstance().getInfoPath(backupName));
				if (info != null) {
					sdcardBackups.add(info);
				}
			}
			
			Collections.sort(sdcardBackups, new Comparator<BackupInfo>() {
				@Override
				public int compare(BackupInfo lhs, BackupInfo rhs) {
					long lhsTime = parseTime(lhs.backupTime);
					long rhsTime = parseTime(rhs.backupTime);
					// Uses explicit comparison instead of subtracting the longs, which could
					// overflow when cast to int. Times that cannot be parsed count as 0 and sort
					// first.
					return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
				}
				
				private long parseTime(String time) {
					try {
						return Long.parseLong(time);
					} catch (NumberFormatException ex) {
						return 0;
					}
				}
			});
		}
		
		/**
		 * Rebuilds dropboxBackups from every entry name in the cache root, resolving info paths
		 * through storage. The list is not sorted, so it keeps the order File.list returns.
		 * Returns with an empty list when the root path is empty or cannot be listed. Like
		 * loadSdcardBackups, it does not notify.
		 */
		public void loadDropboxBackups() {
			dropboxBackups.clear();
			
			String rootPath = storage.getRootPath();
			if (rootPath.length() == 0) {
				return;
			}
			
			File rootDir = new File(rootPath);
			String[] backupDirs = rootDir.list();
			if (backupDirs == null) {
				return;
			}
			
			for (String backupDir:backupDirs) {
				if (backupDir == null) {
					continue;
				}
				
				File backup = new File(storage.getInfoPath(backupDir));
				
				BackupInfo info = readBackupInfo(backup.getAbsolutePath());
				if (info != null) {
					dropboxBackups.add(info);
				}
			}
		}
	}
	
	/**
	 * Cache location for cloud backups. It is also passed to RestoreOptionFragment as the path
	 * builder for cloud rows.
	 */
	com.galvador.syncdroid.backuppath.BackupPaths storage;
		
	private TextView optionText;
	
	private DropboxManager dropboxManager;
	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	static int SDCARD_MENU_ID = 1;
	static int DROPBOX_MENU_ID = 2;
	
	public FragmentItemsToRestore ()
	{
		// Created before onCreate so the adapter built there can already use both objects.
		storage = new com.galvador.syncdroid.backuppath.DropboxCachePath();
		dropboxManager = new DropboxManager();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tag = this.getClass().getSimpleName();
		
		// Looks the view up in the activity's layout, so the host must already contain
		// R.id.optiontext when this fragment is created.
		optionText = (TextView)(getActivity().findViewById(R.id.optiontext));
		optionText.setText(FragmentItemsToRestore.this.getString(R.string.menu_backup_to));
		optionText.setVisibility(View.INVISIBLE);

		setHasOptionsMenu(true);
		// Building the adapter loads both sections synchronously on the main thread.
		setListAdapter(new RestoreListAdapter(getActivity()));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem sdcardItem = menu.add(Menu.NONE, SDCARD_MENU_ID, 0, getString(R.string.menu_switch_sdcard));
		sdcardItem.setIcon(R.drawable.ic_switch_sdcard);
		sdcardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem dropbox = menu.add(Menu.NONE, DROPBOX_MENU_ID, 0, getString(R.string.menu_switch_dropbox));
		dropbox.setIcon(R.drawable.ic_switch_dropbox);
		dropbox.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		RestoreListAdapter adapter = (RestoreListAdapter) getListAdapter();
		// Both header rows return null from getItem, so taps on them do nothing here.
		if (adapter.getItem(position) == null) {
			return;
		}
		
		BackupInfo info = (BackupInfo) adapter.getItem(position);
		
		FragmentActivity activity = getActivity();
		RestoreOptionFragment optionFragment = new RestoreOptionFragment ();
		int type = adapter.getItemViewType(position);
		// The row type selects the path builder and storage strategy passed to the restore
		// options. Rows from sdcardBackups use StorageSettings with strategy 1, and rows from
		// dropboxBackups use the cache path with strategy 2.
		if (type == 0) {
			optionFragment.setPathBuilder(
					com.galvador.syncdroid.backuppath.StorageSettings.getInstance());
			optionFragment.setStorageStrategy(1);
		} else if (type == 2) {
			optionFragment.setPathBuilder(storage);
			optionFragment.setStorageStrategy(2);
		}
		
		// The restore options get a copy of every BackupInfo field under these key names.
		Bundle arguments = new Bundle();
		arguments.putString("backupName", info.backupName);
		arguments.putString("backupNote", info.backupNote);
		arguments.putString("backupTime", info.backupTime);
		arguments.putLong("smsBytes", info.smsBytes);
		arguments.putLong("bookmarkBytes", info.bookmarkBytes);
		arguments.putLong("callLogBytes", info.callLogBytes);
		arguments.putLong("contactBytes", info.contactBytes);
		arguments.putLong("audioBytes", info.audioBytes);
		arguments.putLong("photoBytes", info.photoBytes);
		arguments.putLong("photoDcimBytes", info.photoDcimBytes);
		arguments.putLong("videoBytes", info.videoBytes);
		
		// The cast on the next line requires the host activity to be an ActivityOption.
		optionFragment.setArguments(arguments);
		((ActivityOption)activity).showFragment(optionFragment);
		return;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == SDCARD_MENU_ID) {
			SwitchSdcardDlgFragment dlg = new SwitchSdcardDlgFragment();
			dlg.setListener(new SwitchSdcardDlgFragment.SwitchListener() {
				@Override
				public void onSwitched() {
					// After switching, only sdcardBackups is reloaded from StorageSettings.
					RestoreListAdapter adapter = (RestoreListAdapter)getListAdapter();
					adapter.loadSdcardBackups();
					adapter.notifyDataSetChanged();
				}
			});
			dlg.show(getActivity().getSupportFragmentManager(), "SwitchSdcardDlgFragment");
			return true;
		} else if (id == DROPBOX_MENU_ID) {
			// Without a linked account, no switch dialog opens and a short toast is shown instead.
			if (dropboxManager.isLinked() == false) {
				Toast.makeText(getActivity(),
						"No dropbox account is login",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			
			SwitchDropboxDlgFragment dlg = new SwitchDropboxDlgFragment(dropboxManager);
			dlg.setListener(new SwitchDropboxDlgFragment.SwitchListener() {
				@Override
				public void onSwitched() {
					// After switching, only dropboxBackups is reloaded from the local cache.
					RestoreListAdapter adapter = (RestoreListAdapter)getListAdapter();
					adapter.loadDropboxBackups();
					adapter.notifyDataSetChanged();
				}
			});
			dlg.show(getActivity().getSupportFragmentManager(), 
					"SwitchDropboxDlgFragment");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Completes an authentication started by the refresh button once the user returns. The
		// callback is cleared only after that, so it is still registered while
		// completeAuth runs.
		if (dropboxManager.isLinked() == false) {
			dropboxManager.completeAuth();
		}
		
		dropboxManager.setAuthListener(null);
	
		// Hidden again on every resume, just as in onCreate.
		optionText.setVisibility(View.INVISIBLE);
		super.onResume();
	}
	
}
