/*
 * Shows what one named backup holds and restores the chosen parts of it. On start, a background
 * task probes an info file for each of eight data types, loads the ones present into the shared
 * DataProviders, records them in validOptionMask with item counts, and builds one OptionItem per
 * type. The adapter shows a summary header above eight checkbox rows. Checkbox changes and
 * sub-list edits are mirrored between each OptionItem and its data list's selection. The restore
 * button checks preconditions, then starts LocalBackupService directly for the SD card or after
 * Dropbox authentication, passing the checked mask, a Messenger and a registry key for dataSource.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.syncdroid.data.DcimPhotoFileList;
import com.galvador.syncdroid.data.BookmarkExporter;
import com.galvador.syncdroid.data.CallHistory;
import com.galvador.syncdroid.data.ContactList;
import com.galvador.syncdroid.data.DataProviders;
import com.galvador.syncdroid.data.VideoFileList;
import com.galvador.syncdroid.data.AudioFileList;
import com.galvador.syncdroid.data.SmsHandler;
import com.galvador.syncdroid.data.PhotoFileList;
import com.galvador.syncdroid.backuppath.BackupPaths;
import com.galvador.syncdroid.backuppath.StorageSettings;

import java.io.File;
import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class RestoreOptionFragment extends ListFragment implements DropboxManager.AuthCallback {
	
private static final String TAG = RestoreOptionFragment.class.getSimpleName();
	
	/**
	 * Restore button found in the host activity's layout; hidden until the options are loaded, and
	 * its click listener holds every precondition check before a restore.
	 */
	private TextView optionText	;
	/**
	 * Registered as the DropboxManager callback only when startRestore finds the account unlinked,
	 * so a successful authentication resumes the network restore the user asked for.
	 */
	@Override
	public void onAuthenticated() {
		startRestoreOverNetwork( );
	}
	

	/**
	 * One bit per data type whose info file exists in this backup, using the same bits as
	 * selectedOptionMask: 0x1 SMS, 0x2 bookmarks, 0x4 call log, 0x8 contacts, 0x10 photos, 0x20
	 * audio, 0x40 video, 0x80 DCIM photos. It decides which rows are selectable.
	 */
	private int validOptionMask = 0;	
	/**
	 * Set from the "backupName" argument in onCreate; it names the info files to read and is
	 * passed to the service.
	 */
	private String backupName = "";
	
	/**
	 * Linked state is checked at restore time and again in onResume.
	 */
	private DropboxManager backupManager = new DropboxManager( );
	
	private LayoutInflater inflater 	= null;
	/**
	 * Holds the lists loaded from the info files. The same object receives the checkbox and
	 * sub-list selections and is handed to the service through BackupSpManager, so its selection
	 * is what gets restored.
	 */
	private DataProviders dataSource = new DataProviders( );
	
	/**
	 * Null until the first restore starts. Weak, so the handler neither keeps a closed dialog
	 * alive nor touches one that has already been collected.
	 */
	private WeakReference<SpProgressDialog> progressDialogRef = null;
	
	/**
	 * Read by loadOptionSizes to locate each type's info file; setPathBuilder can replace it.
	 */
	private BackupPaths pathBuilder = StorageSettings.getInstance();
	
	/**
	 * Any other value gets generic descriptions in buildOptions, and startRestore then does
	 * nothing.
	 */
	private int storageStrategy = 1;  // 1: sd card; 2: Dropbox.
	/**
	 * Read when the options are built and again when a restore starts, so it should be set before
	 * onStart.
	 */
	public void setStorageStrategy( int storage ) {
		storageStrategy = storage;
	}
	
	/**
	 * Must be called before the load in onStart runs, or the default StorageSettings paths are
	 * probed.
	 */
	public void setPathBuilder( BackupPaths builder ) {
		pathBuilder = builder;
	}
	
	 
	// Receives progress and result messages from LocalBackupService and updates the progress dialog.
	private Handler messageHandler = new Handler( ) {
		
		// arg1 carries either a result code or a progress value. Negative codes and 100 end the
		// restore; every other value is treated as progress.
		@Override
		public void handleMessage( Message message ) {
		   // Codes -1, -2, -3, -11 and -12 end the restore with an error hint; 100 ends it with
		   // the completion hint.
		   int msgId = message.arg1;
		   String error_hint = null;
		   if( msgId == -1 ) {
			   error_hint = AppGlobals.appContext.getString( R.string.hint_user_cancel );
		   } else if( msgId == -2 ) {
			   error_hint = AppGlobals.appContext.getString( R.string.hint_error );
		   } else if( msgId == -3 ) {
			   error_hint = AppGlobals.appContext.getString( R.string.hint_backup_nothing );
		   } else if( msgId == -11 ) {
			   error_hint = AppGlobals.appContext.getString(R.string.hint_device_connect_to_pc);
		   } else if( msgId == -12 ) {
			   error_hint = AppGlobals.appContext.getString( R.string.hint_sdcard_removed );
		   } else if( msgId == 100 ) {
			   error_hint = AppGlobals.appContext.getString( R.string.hint_restore_complete );
			   if( options[0].checked )
				   changeDefaultSmsApp( );
		   }
		   // Terminal path: toast the hint, close the dialog and stop, so a result code is never
		   // shown as a progress value.
		   if ( error_hint != null ) {
			   Context appContext = AppGlobals.appContext;
			   if ( appContext != null )
				   Toast.makeText( appContext, error_hint, Toast.LENGTH_SHORT).show( );
			   SpProgressDialog dialog = progressDialogRef.get( );
			   if( dialog != null )
				   dialog.dismissAllowingStateLoss( );
			   return;
		   }
		   // Progress path: for example arg1 = 45 sets the bar to 45, and a String in obj replaces
		   // the dialog text.
		   String progressInfo = null;
		   SpProgressDialog dialog = progressDialogRef.get( );
		   if( dialog != null ) {
			   dialog.setProgress( message.arg1 );
			   if( message.obj instanceof String ) {
				   progressInfo = (String) message.obj;
				   dialog.setMessage( progressInfo );
			   }
		   }		   
		}
	};
		
	
	/**
	 * Indexed 0 SMS, 1 bookmarks, 2 call log, 3 contacts, 4 audio, 5 photos, 6 DCIM photos, 7
	 * video. Entries stay null until buildOptions has run.
	 */
	private OptionItem[] options = new OptionItem[8];
	
	// 选项数组提示信息数据.
	private String backupNote = ""; 
	/**
	 * Milliseconds parsed from the "backupTime" argument; 0 when it is absent or not a number.
	 */
	private long backupTime	  = 0;
	/**
	 * Per-type byte sizes come from the fragment arguments; they only feed totalBytes.
	 */
	long smsBytes      = 0;
	long bookmarkBytes = 0;
	long callLogBytes  = 0;
	long contactBytes  = 0;
	long audioBytes    = 0;
	long photoBytes    = 0;
    long photoDcimBytes = 0;
	long videoBytes    = 0;
	
	/**
	 * Item counts returned by the loaders in loadOptionSizes and shown in each row title.
	 */
	long smsCount      = 0;
	long bookmarkCount = 0;
	long callLogCount  = 0;
	long contactCount  = 0;
	long audioCount    = 0;
	long photoCount    = 0;
    long photoDcimCount = 0;
	long videoCount    = 0;
	
	/**
	 * Sum of the eight byte sizes. When it is zero, the restore button only shows the completion
	 * hint and starts nothing.
	 */
	long totalBytes    = 0;
	
	/**
	 * One list row. selectable means the backup has this type; checked is the user's choice and
	 * starts equal to selectable.
	 */
	private class OptionItem {		
		
		boolean selectable;
		boolean checked;
		String title;
		String description;
		int extraIntA;
		int extraIntB;
		int iconResId;
		
		OptionItem( ) {
			selectable = true;
			checked    = false;
			extraIntA = 0;
			extraIntB = 0;
			iconResId = 0;
		}
		
	}
	
	/**
	 * Builds the mask of checked rows, for example SMS plus video gives 0x1 | 0x40 = 0x41. Index
	 * and bit order differ for audio/photo (0x20/0x10) and DCIM/video (0x80/0x40), matching the
	 * type numbers in loadOptionSizes.
	 */
	private int selectedOptionMask( ) {
		
		try {
			
		int checkedOptionMask = 0;
		checkedOptionMask |= options[0].checked ? 0x1 : 0;
		checkedOptionMask |= options[1].checked ? 0x2 : 0;
		checkedOptionMask |= options[2].checked ? 0x4 : 0;
		checkedOptionMask |= options[3].checked ? 0x8 : 0;
		checkedOptionMask |= options[4].checked ? 0x20 : 0;
		checkedOptionMask |= options[5].checked ? 0x10 : 0;
		checkedOptionMask |= options[6].checked ? 0x80 : 0;
		checkedOptionMask |= options[7].checked ? 0x40 : 0;
		return checkedOptionMask;
		} catch( Exception exp ){
			return 0;
		}
	}
	
	/**
	 * Kept as a field so buildOptions can cancel the running load when building fails.
	 */
	DelayLoadDataTask loadTask = null;
	
	
	// Hands the default SMS role back to the previously stored package (or the stock app).
	private void changeDefaultSmsApp(){
		// On older releases there is no default SMS role to hand back, so nothing happens.
		if (Build.VERSION.SDK_INT >= 19) {
			// AppGlobals.defaultSmsPackage is read as the package to hand the SMS role back to. If it
			// names this app, handing the role to itself would change nothing, so the stock
			// messaging package is used instead.
			String oldApp = AppGlobals.defaultSmsPackage;
			if(AppGlobals.appContext.getPackageName().equals(oldApp)){
				oldApp = "com.android.mms";
				
			}
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
					oldApp);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The application context, as the restore may end after this screen has gone.
			AppGlobals.appContext.startActivity(intent);
		}
	}

	/**
	 * Routes by storageStrategy: 1 restores from the SD card at once, 2 restores over the network,
	 * either at once or after authentication.
	 */
	private void startRestore() {		
		if( storageStrategy == 1 /* local sd-card */ ) {
			startLocalRestore();
		} else if( storageStrategy == 2) {
	       // If not linked, the restore starts from onAuthenticated once authentication succeeds.
	       if( backupManager.isLinked( ) )  // already linked: start the restore directly
	           startRestoreOverNetwork( );
	       else {
	    	    //设置认证回调方法
	    	   backupManager.setAuthListener( RestoreOptionFragment.this ); 
		       backupManager.startAuthentication( getActivity( ) );
	       }
	    }
	}
	
	/**
	 * Runs in the background after loadOptionSizes and needs its mask and counts. Each row gets a
	 * description that depends on the storage, a selectable flag from its bit, a default check
	 * equal to that flag, and a title such as "SMS(12)".
	 */
	private void buildOptions( ) {
		
		try {
		   OptionItem sms = new OptionItem( );
		   sms.description = 1 == storageStrategy ? getString(R.string.restore_sms_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_sms_from_dropbox_desc) : getString(R.string.restore_sms_desc));
		   // Counts are not reset by loadOptionSizes when a file is missing, so zeroing them here
		   // keeps a stale count off a row that cannot be selected.
		   sms.selectable  = ( validOptionMask & 0x1 ) > 0 ? true : false;
		   sms.checked = sms.selectable ? true : false;
		   if( !sms.selectable )
			   smsCount = 0;
		   sms.title = getString(R.string.option_sms) + "(" + smsCount + ")";
		   sms.iconResId = R.drawable.icon_sms;
		   options[0] = sms;
		   
		   OptionItem bookmark = new OptionItem( );
		   bookmark.description = 1 == storageStrategy ? getString(R.string.restore_bookmark_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_bookmark_from_dropbox_desc) : getString(R.string.restore_sms_desc));
		   bookmark.selectable  = ( validOptionMask & 0x2 ) > 0 ? true : false;
		   bookmark.checked = bookmark.selectable ? true : false;
		   if( !bookmark.selectable )
			   bookmarkCount = 0;
		   bookmark.title = getString(R.string.option_bookmark) + "(" + bookmarkCount + ")";
		   bookmark.iconResId = R.drawable.icon_bookmark;
		   options[1] = bookmark;
		   
		   OptionItem callLog = new OptionItem( );
		   callLog.description = 1 == storageStrategy ? getString(R.string.restore_calllog_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_calllog_from_dropbox_desc) : getString(R.string.restore_calllog_desc));
		   callLog.selectable  = ( validOptionMask & 0x4 ) > 0 ? true : false;
		   callLog.checked = callLog.selectable ? true : false;
		   if( !callLog.selectable )
			   callLogCount = 0;
		   callLog.title = getString(R.string.option_callLog) + "(" + callLogCount + ")";
		   callLog.iconResId = R.drawable.icon_calllog;
		   options[2] = callLog;
		   
		   OptionItem contact = new OptionItem( );
		   contact.description = 1 == storageStrategy ? getString(R.string.restore_contact_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_contact_from_dropbox_desc) : getString(R.string.restore_contact_desc));
		   contact.selectable  = ( validOptionMask & 0x8 ) > 0 ? true : false;
		   contact.checked     = contact.selectable ? true : false;
		   if( !contact.selectable )
			   contactCount = 0;
		   contact.title       = getString(R.string.option_contact) + "(" + contactCount + ")";
		   contact.iconResId   = R.drawable.icon_contact;
		   options[3] = contact;
		   
		   OptionItem audio = new OptionItem( );
		   audio.description = 1 == storageStrategy ? getString(R.string.restore_audio_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_audio_from_dropbox_desc) : getString(R.string.restore_audio_desc));
		   audio.selectable  = ( validOptionMask & 0x20 ) > 0 ? true : false;
		   audio.checked     = audio.selectable ? true : false;
		   if( !audio.selectable )
			   audioCount = 0;
		   audio.title       = getString(R.string.option_audio) + "(" + audioCount + ")";
		   audio.iconResId   = R.drawable.icon_audio;
		   options[4] = audio;
		   
		   OptionItem photo = new OptionItem( );
		   photo.description = 1 == storageStrategy ? getString(R.string.restore_photo_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_photo_from_dropbox_desc) : getString(R.string.restore_photo_desc));
		   photo.selectable  = ( validOptionMask & 0x10 ) > 0 ? true : false;
		   photo.checked     = photo.selectable ? true : false;
		   if( !photo.selectable )
			   photoCount = 0;
		   photo.title       = getString(R.string.option_photo) + "(" + photoCount + ")";
		   photo.iconResId   = R.drawable.icon_photo;
		   options[5] = photo;

           OptionItem photoDcim = new OptionItem();
           // DCIM photos use the SD-card description for both SD card and Dropbox storage.
           photoDcim.description = 1 == storageStrategy  || storageStrategy == 2 ? getString(R.string.restore_photo_dcim_from_sdcard_desc) :
                   getString(R.string.restore_photo_dcim_desc);
           photoDcim.selectable = (validOptionMask & 0x80) > 0 ? true : false;
           photoDcim.checked = photoDcim.selectable ? true : false;
           if (!photoDcim.selectable)
        	   photoDcimCount = 0;
           photoDcim.title = getString(R.string.option_photo_dcim) + "(" + photoDcimCount + ")";
           photoDcim.iconResId = R.drawable.icon_photodcim;
           options[6] = photoDcim;

		   OptionItem video = new OptionItem( );
		   video.description = 1 == storageStrategy ? getString(R.string.restore_video_from_sdcard_desc) :
			  ( storageStrategy == 2? getString(R.string.restore_video_from_dropbox_desc) : getString(R.string.restore_video_desc));
		   video.selectable  = ( validOptionMask & 0x40 ) > 0 ? true : false;
		   video.checked     = video.selectable ? true : false;
		   if( !video.selectable )
			   videoCount = 0;
		   video.title       = getString(R.string.option_video) + "(" + videoCount + ")";
		   video.iconResId   = R.drawable.icon_video;
		   options[7] = video;	
		   
		} catch( Exception exp ) { 
			// Stops the load task so onDataLoaded does not install an adapter over a partly filled
			// options array.
			loadTask.cancel( true );
		}
			    
	}
	

	/**
	 * Rebuilds validOptionMask from scratch. For each type, the number passed to
	 * getInfoPathForType equals that type's bit. An existing info file sets the bit and is loaded
	 * into dataSource, and the loader's return value becomes the row count.
	 */
	private void loadOptionSizes( ) {		
		
		validOptionMask = 0;
		
		String infoPath = "";
		// The type number here is the same as the mask bit, 1 = 0x1 for SMS; the other types
		// follow the same pairing.
		infoPath = pathBuilder.getInfoPathForType( backupName, 1 );	
		if( new File( infoPath ).exists( ) ) {
			validOptionMask |= 0x1;
			smsCount =  dataSource.getSmsHandler( ).importXml( infoPath );	
		}
		
		infoPath = pathBuilder.getInfoPathForType( backupName, 2 );
		if( new File( infoPath ).exists() ) {
			validOptionMask |= 0x2;
			bookmarkCount = dataSource.getBookmarkExporter( ).importBookmarks( infoPath );			
		}
		
		infoPath = pathBuilder.getInfoPathForType( backupName, 8 );
		if( new File( infoPath ).exists() ) {
			validOptionMask |= 0x8;
			contactCount = dataSource.getContactList( ).importXml( infoPath );			
		}
		
		infoPath = pathBuilder.getInfoPathForType( backupName, 4 );					
		if( new File( infoPath ).exists() ) {
			validOptionMask |= 0x4;
			callLogCount = dataSource.getCallHistory( ).importXml( infoPath );			
		}
		
		infoPath = pathBuilder.getInfoPathForType( backupName, 32 );	
		if( new File( infoPath ).exists() ) {
			validOptionMask |= 0x20;
			audioCount = dataSource.getAudioFileList( ).loadFromPath( infoPath );			
		}
		
		infoPath = pathBuilder.getInfoPathForType( backupName, 16 );	
		if( new File( infoPath ).exists() ) {
			validOptionMask |= 0x10;
			photoCount = dataSource.getPhotoFileList( ).loadPhotoFiles( infoPath );			
		}

        infoPath = pathBuilder.getInfoPathForType( backupName, 128 );
        if( new File( infoPath ).exists() ) {
            validOptionMask |= 0x80;
            photoDcimCount = dataSource.getDcimPhotoFileList( ).loadDcimPhotoFiles( infoPath );
        }
		
		infoPath = pathBuilder.getInfoPathForType( backupName, 64 );	
		if( new File( infoPath ).exists() ) {
			validOptionMask |= 0x40;
			videoCount = dataSource.getVideoFileList( ).loadVideoFiles( infoPath );			
		}	
	}
	
	 
	/**
	 * Network variant: same checks and intent as startLocalRestore, with a connectivity check
	 * first, so a lost connection shows a hint and starts nothing.
	 */
	private void startRestoreOverNetwork( ) {
		
		if( !FileUtils.isNetworkAvailable( ) ) {
			Toast.makeText( getActivity( ), 
					getString(R.string.hint_network_unavailable), 
					Toast.LENGTH_SHORT ).show( );
			return;
		}	
		
		// Row checks alone decide which types are restored; the item-level choice travels in
		// dataSource.
		int checkedOptionMask = selectedOptionMask( );
		// 检查Mask是否为0，若0，显示提示信息"请选择要恢复的内容!"
		if( 0 == checkedOptionMask ) {
			Toast.makeText( getActivity( ), 
				getString( R.string.hint_check_restore_option ), 
				Toast.LENGTH_SHORT ).show( );
			return ;
		}	
		// Show a progress dialog before starting the restore service.
		 
		SpProgressDialog dialog = new SpProgressDialog( "restore" );
		dialog.show( getFragmentManager( ), "restore progress dialog" );
		progressDialogRef = new WeakReference<SpProgressDialog>( dialog );
		
		Intent intentRestore = new Intent( );
		intentRestore.setClass( AppGlobals.appContext, LocalBackupService.class );
		intentRestore.putExtra( "backupName", backupName );
		intentRestore.putExtra( "backupOption", checkedOptionMask );
		intentRestore.putExtra( "action", "com.galvador.syncdroid.doRestore" );
		// The service reports back through this Messenger into messageHandler on this fragment's
		// handler.
		intentRestore.putExtra( "EXTRA_MESSENGER", new Messenger( messageHandler ) );
		intentRestore.putExtra( "StorageStrategy", storageStrategy );
		Time now = new Time( );
		now.setToNow( );
		// The intent carries only this time-based key; the service looks up dataSource under it in
		// BackupSpManager.
		String key = "" + now.toMillis( false );
		BackupSpManager bsm = BackupSpManager.getInstance( );
		bsm.put( key, dataSource );
		intentRestore.putExtra( "backupSpManager", key );
		 
		getActivity().startService( intentRestore );	    	
	}
	
	
	/**
	 * SD-card restore: needs at least one checked row, then shows the progress dialog and starts
	 * LocalBackupService with the backup name, checked mask, messenger, storage type and the
	 * dataSource key.
	 */
	private void startLocalRestore( ) {
		
		int checkedOptionMask = selectedOptionMask( );
		// Check mask if 0, then warning user don't select any option!
		if( 0 == checkedOptionMask ) {
			Toast.makeText( getActivity( ), 
			getString( R.string.hint_check_restore_option ), 
			Toast.LENGTH_SHORT).show( );
			return ;
		}
		
		// Show a progress dialog before starting the restore service.
		 
		SpProgressDialog dialog = new SpProgressDialog( "restore" );
		dialog.show( getFragmentManager( ), "restore progress dialog" );
		progressDialogRef = new WeakReference<SpProgressDialog>( dialog );

		Intent intentBackup = new Intent( );
		intentBackup.setClass( AppGlobals.appContext, LocalBackupService.class );
		intentBackup.putExtra( "backupName", backupName );
		intentBackup.putExtra( "backupOption", checkedOptionMask );
		intentBackup.putExtra( "action", "com.galvador.syncdroid.doRestore" );
		intentBackup.putExtra( "EXTRA_MESSENGER", new Messenger( messageHandler ) );
		intentBackup.putExtra( "StorageStrategy", storageStrategy );
		Time now = new Time( );
		now.setToNow( );
		String key = "" + now.toMillis( false );
		BackupSpManager bsm = BackupSpManager.getInstance( );
		bsm.put( key, dataSource );
		intentBackup.putExtra( "backupSpManager", key );
		
		getActivity().startService( intentBackup );
	    	
	}
	    
	
	/**
	 * Position 0 is the backup summary; positions 1 to 8 map to options[0] to options[7].
	 */
	private class OptionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One header row plus eight option rows.
			return 9;
		}

		@Override
		public Object getItem(int position) {
		    // Boxed row index into options. The header yields -1, which onListItemClick ignores.
		    return position - 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount( ) {
			return 2;
		}
		
		@Override
		public int getItemViewType( int position ) {
			// Separate view types keep a header view from being recycled as an option row and the
			// other way round.
			return (position == 0) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			
			View item = null;
			if( getItemViewType( position ) == 0 ) {
				
				// Header content never changes for this backup, so it is filled only when the view
				// is first inflated.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_restore_summary, null);
					ImageView headerIcon = (ImageView) convertView.findViewById(R.id.image_package);			
					headerIcon.setImageResource( R.drawable.restore_image );
					
					TextView name = (TextView) convertView.findViewById(R.id.backup_name);
					name.setText( backupName );
					TextView note = (TextView)convertView.findViewById(R.id.backup_note);
					note.setText( backupNote );
					// An empty note hides its line instead of leaving a blank gap.
					if( backupNote.length( ) <= 0 )
						note.setVisibility(TextView.GONE);
					TextView time = (TextView) convertView.findViewById(R.id.backup_time);
					time.setText( FileUtils.formatTime( backupTime ) );
					
					TextView MB = (TextView) convertView.findViewById(R.id.backup_MB);
					MB.setText( FileUtils.formatSize( totalBytes ) );
				}
				item = convertView;
				
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_checkbox_backup_option, null);
				}
				
				final int idx = position - 1;
				ImageView image = (ImageView) convertView.findViewById(R.id.image_option);
				image.setImageResource( options[idx].iconResId );
				TextView text = (TextView) convertView.findViewById(R.id.checkbox_item_name);
				text.setText( options[ idx ].title );
				TextView desc = (TextView)convertView.findViewById(R.id.extraText);
				desc.setText( options[idx].description );
				CheckBox check = (CheckBox) convertView.findViewById(R.id.check_box_id);
				// A recycled row may still hold the previous row's listener. Clearing it before
				// setChecked stops that listener from flipping another option's state.
				check.setOnCheckedChangeListener( null );
				if( !options[ idx ].selectable ) {
					check.setEnabled( false );					
				} else {
					check.setEnabled( true );
					check.setChecked( options[ idx ].checked );
					check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( ) {
	                      @Override
	                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                    	  // Mirrors the checkbox onto the data: checking selects every item of
	                    	  // that type, unchecking clears the whole selection. Finer choices
	                    	  // are made in the sub-list fragments.
	                    	  options[ idx ].checked = isChecked; 
	                    	  switch( idx ) {
	                    	  case 0:
	                    		  if( dataSource.hasSmsHandler( ) ) {
	                    			  SmsHandler handler = dataSource.getSmsHandler( );
	                    			  if( isChecked ) {
	                    				  handler.selectAll( );
	                    			  } else {
	                    				  handler.clearSelection( );
	                    			  }
	                    		  }
	                    		  break;
	                    		  
	                    	  case 1:
	                    		  if( dataSource.hasBookmarkExporter( ) ) {
	                    			  BookmarkExporter exporter = dataSource.getBookmarkExporter( );
	                    			  if( isChecked ) {
	                    				   exporter.selectAll( );
	                    			  } else {
	                    				   exporter.deselectAll( );
	                    			  }
	                    		  }
	                    		  break;
	                    		  
	                    	  case 2:
	                    		  if( dataSource.hasCallHistory( ) ) {
	                    			  CallHistory callLogs = dataSource.getCallHistory( );
	                    			  if( isChecked ) {
	                    				  callLogs.selectAll( );	                    				  
	                    			  } else {
	                    				  callLogs.clearSelection( );
	                    			  }
	                    		  }
	                    		  break;
	                    		  
	                    	  case 3:
	                    		  if( dataSource.hasContactList( ) ) {
	                    			  ContactList contacts = dataSource.getContactList( );
	                    			  if( isChecked ) {
	                    				  contacts.selectAll( );
	                    			  } else {
	                    				  contacts.clearSelection( );
	                    			  }
	                    		  }
	                                
	                    		  break;
	                    		  
	                    	  case 4:
	                    		  if( dataSource.hasAudioFileList( ) ) {
	                    			  AudioFileList audios = dataSource.getAudioFileList( );
	                    			  if( isChecked ) {
	                    				  audios.selectAll( );
	                    			  } else {
	                    				  audios.deselectAll( );
	                    			  }
	                    		  }	                    		  
	                    		  break;
	                    		  
	                    	  case 5:
	                    		  if( dataSource.hasPhotoFileList( ) ) {
	                    			  PhotoFileList photos = dataSource.getPhotoFileList( );
	                    			  if( isChecked ) {
	                    				  photos.selectAll( );
	                    			  } else {
	                    				  photos.clearSelection( );
	                    			  }
	                    		  }
	                    		  break;

                            case 6:
                                if (dataSource.hasDcimPhotoFileList()) {
                                	DcimPhotoFileList photosDcim = dataSource.getDcimPhotoFileList();
                                    if (isChecked) {
                                    	photosDcim.selectAll();
                                    } else {
                                    	photosDcim.clearSelection();
                                    }
                                }
                                break;	                    		  
	                    		  
	                    	  case 7:
	                    		  if( dataSource.hasVideoFileList( ) ) {
	                    			  VideoFileList videos = dataSource.getVideoFileList( );
	                    			  if( isChecked ) {
	                    				  videos.selectAll( );
	                    			  } else {
	                    				  videos.clearSelection( );
	                    			  }
	                    		  }
	                    		  break;
	                    		  
	                    	  default:
	                    		  break;
	                    	  }
	                      }
					} );
				}			
				
				item = convertView;
			}
			
			return item;
		}

	}
	
	 
	@Override
	public void onCreate( Bundle bundle ) {
		super.onCreate( bundle );	

		// The activity's view must already contain R.id.optiontext when this fragment is created.
		optionText = (TextView)getActivity().findViewById(R.id.optiontext);
		optionText.setText(getString(R.string.menu_restore));
		optionText.setVisibility(View.INVISIBLE);
		optionText.setOnClickListener(new View.OnClickListener(){  
			  
            @Override  
            public void onClick(View v) {  
            	// Checks run in order, and each failing one returns without starting: empty
            	// backup, then the SMS role, then SD-card access for media.
            	if(totalBytes == 0){
					Toast.makeText(getActivity(), R.string.hint_restore_complete, Toast.LENGTH_SHORT).show();
            		return;
            	}
            	// From API 19 only the default SMS app can write messages. If this app is not
            	// default, the role is requested, and the user must press restore again after
            	// granting it.
            	if (options[0].checked && Build.VERSION.SDK_INT >= 19) {
            		 if (!"com.galvador.syncdroid".equals(Telephony.Sms
           					 .getDefaultSmsPackage(getActivity()))) {
           				 requestDefaultSmsApp();
                        return;
           			 } 
            		
        		}
            	// When an external card exists and any media row (audio, photo, DCIM, video) is
            	// checked, a stored "rootDocUri" in the "Settings" preferences is required first.
            	if(AppGlobals.isExtCardExist(true) && (true == options[4].checked || true == options[7].checked || true == options[5].checked || options[6].checked == true)){
					final SharedPreferences spPref = AppGlobals.appContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
					String rootDoc = spPref.getString("rootDocUri", "");
					if(TextUtils.isEmpty(rootDoc)){
						Toast.makeText(AppGlobals.appContext, R.string.settingSdcardpermission, Toast.LENGTH_SHORT).show();
						return;
					}
				}
                  startRestore(); 
            }  
        });  
		

		Bundle arguments = getArguments();
		Assert.assertNotNull(arguments);
		if(arguments != null) {
			// Without a backup name, every field keeps its default and nothing is probed under a
			// real name.
			String arguName = arguments.getString( "backupName" );
			
			if( arguName != null ) {
				backupNote = arguments.getString( "backupNote" );
				String argTime = arguments.getString( "backupTime" );
				backupName = arguName;
				
				Time time = new Time(Time.getCurrentTimezone());
				// backupTime is passed as a string of milliseconds. A missing or non-numeric value
				// (an info file without backupDate) leaves it at 0.
				try {
					time.set(Long.parseLong(argTime));
					backupTime = time.toMillis( true );
				} catch (NumberFormatException e) {
				}
				smsBytes      =  arguments.getLong( "smsBytes" );
				bookmarkBytes =  arguments.getLong( "bookmarkBytes" );
				callLogBytes  = arguments.getLong( "callLogBytes" );
				contactBytes  = arguments.getLong( "contactBytes" );
				audioBytes    = arguments.getLong( "audioBytes" );
				photoBytes    = arguments.getLong( "photoBytes" );
				photoDcimBytes = arguments.getLong( "photoDcimBytes" );
				videoBytes    = arguments.getLong( "videoBytes" );
						
				// Example: 2048 SMS bytes plus 1048576 photo bytes and zeros elsewhere gives
				// 1050624, shown formatted in the header.
				totalBytes = smsBytes + bookmarkBytes + callLogBytes + contactBytes +
							  audioBytes + photoBytes + photoDcimBytes +videoBytes;		
			}
		}
	
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		setHasOptionsMenu( true );
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is matched in onOptionsItemSelected.
		MenuItem addData = 	menu.add( 0, 1, 0, getString( R.string.menu_restore ));
		addData.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS  |MenuItem.SHOW_AS_ACTION_WITH_TEXT );
	}
	
	@Override
	public void onDestroy( ) {
		super.onDestroy( );		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		ListAdapter adapter = getListAdapter( );
		// The adapter returns a boxed index; the header's -1 reaches the final else and returns.
		Object objItem = adapter.getItem( position );
		if( objItem == null ) return;
		Integer indexItem = (Integer) objItem;
		
		// Open the item list of the chosen option.
		Fragment subFragment = null;
		FragmentActivity fragmentActivity;
		
		// Each branch returns without navigating when the type is absent from the backup or its
		// list was not loaded. An unchecked row has its selection cleared first, so the sub-list
		// opens with nothing selected, matching the row.
		if( indexItem == 0 ) {   //SMS
			subFragment = new FragmentSmsItems( );			
			fragmentActivity = getActivity( );
			if( !dataSource.hasSmsHandler( ) ) return;
			SmsHandler smsHandler = dataSource.getSmsHandler( );			
			if( !options[ indexItem ].selectable ) return;
			if( !options[ indexItem ].checked )
				smsHandler.clearSelection( );
			((FragmentSmsItems) subFragment).setItems(smsHandler);		
		} else if( indexItem == 1 ) { // bookmark
			subFragment = new FragmentBookmarkItems( );
			fragmentActivity = getActivity( );
			if( !dataSource.hasBookmarkExporter( ) ) return;
			BookmarkExporter bookmark = dataSource.getBookmarkExporter( );
			if( !options[ indexItem ].selectable ) return;
			if( !options[ indexItem ].checked )
				bookmark.deselectAll( );
			((FragmentBookmarkItems) subFragment).setBookmarkList(bookmark);
		} else if( indexItem == 2 ) { // call log
			subFragment = new FragmentCallLogItems( );
			fragmentActivity = getActivity( );
			if( !options[indexItem].selectable ) return;
			if( !dataSource.hasCallHistory( ) ) return;
			CallHistory callLog = dataSource.getCallHistory( );			
			if( !options[indexItem].checked )
				callLog.clearSelection( );
			((FragmentCallLogItems) subFragment).setCallLogList( callLog );
		} else if( indexItem == 3 ) {  // contact
			subFragment = new FragmentContactItems( );
			fragmentActivity = getActivity( );
			if( !options[indexItem].selectable ) return;
			if( !dataSource.hasContactList( ) ) return;
			ContactList contacts = dataSource.getContactList( );
			if( !options[indexItem].checked )
				contacts.clearSelection( );
			((FragmentContactItems) subFragment).setContactList( contacts );
		} else if( indexItem == 4 ) {  // audio
			subFragment = new FragmentAudioItems( );
			fragmentActivity = getActivity( );
			if( !options[ indexItem ].selectable ) return;
			if( !dataSource.hasAudioFileList( ) ) return;
			AudioFileList audios = dataSource.getAudioFileList( );
			if( !options[ indexItem ].checked )
				audios.deselectAll( );
			((FragmentAudioItems) subFragment).setAudioList( audios );
		} else if( indexItem == 5 ) {  // photo
			subFragment = new FragmentPhotoItems( );
			fragmentActivity = getActivity( );
			if( !options[ indexItem ].selectable ) return;
			if( !dataSource.hasPhotoFileList( ) ) return;
			PhotoFileList photos = dataSource.getPhotoFileList( );
			if( !options[ indexItem ].checked )
				photos.clearSelection( );			
			((FragmentPhotoItems) subFragment).setPhotoSource( photos );
		} else if( indexItem == 6 ) {  // photo dcim
			subFragment = new FragmentPhotoDcimItems( );
			fragmentActivity = getActivity( );
			if( !options[ indexItem ].selectable ) return;
			if( !dataSource.hasDcimPhotoFileList( ) ) return;
			DcimPhotoFileList photosDcim = dataSource.getDcimPhotoFileList( );
			if( !options[ indexItem ].checked )
				photosDcim.clearSelection( );			
			((FragmentPhotoDcimItems) subFragment).setPhotoSource( photosDcim );
		} else if( indexItem == 7 ) {  // video 
			subFragment = new FragmentVideoItems( );
			fragmentActivity = getActivity( );
			if( !options[ indexItem ].selectable ) return;
			if( !dataSource.hasVideoFileList( ) ) return;
			VideoFileList videos = dataSource.getVideoFileList( );
			if( !options[ indexItem ].checked )
				videos.clearSelection( );			
			((FragmentVideoItems) subFragment).setVideoList( videos );
		} else {
			return;
		}

		((ActivityOption)fragmentActivity).showFragment( subFragment );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {		
		if( item.getItemId( ) == 1 ) {
			// The same checks as the Restore button.
			optionText.performClick( );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onResume( ) {
		// Called whenever the manager is not yet linked, including on return from the
		// authentication screen started in startRestore.
		if( !backupManager.isLinked( ) )
	       	backupManager.completeAuth( );

		// After returning from a sub-list, a row counts as checked exactly when at least one of
		// its items is selected. Entries are null until buildOptions has run.
		if( options[0] != null ) {
			if( dataSource.hasSmsHandler( ) ) {
				 boolean checked = dataSource.getSmsHandler( ).getSelectedCount( ) > 0 ? true : false;
				 options[0].checked = checked;
			 }
		}
		if( options[1] != null ) {
			if( dataSource.hasBookmarkExporter( ) ) {
				 boolean checked = dataSource.getBookmarkExporter( ).getSelectedCount( ) > 0 ? true : false;
				 options[1].checked = checked;
			 }
		}
		if( options[2] != null ) {
			if( dataSource.hasCallHistory( ) ) {
				 boolean checked = dataSource.getCallHistory( ).selectedCount( ) > 0 ? true : false;
				 options[2].checked = checked;
			 }
		}
		
		if( options[3] != null ) {
			if( dataSource.hasContactList( ) ) {
				 boolean checked = dataSource.getContactList( ).selectedCount( ) > 0 ? true : false;
				 options[3].checked = checked;
			 }
		}
		
		if( options[4] != null ) {
			if( dataSource.hasAudioFileList( ) ) {
				 boolean checked = dataSource.getAudioFileList( ).getSelectedCount( ) > 0 ? true : false;
				 options[4].checked = checked;
			 }
		}
		
		if( options[5] != null ) {
			if( dataSource.hasPhotoFileList( ) ) {
				 boolean checked = dataSource.getPhotoFileList( ).selectedCount( ) > 0 ? true : false;
				 options[5].checked = checked;
			 }
		}
		
		if( options[6] != null ) {
			if( dataSource.hasDcimPhotoFileList( ) ) {
				 boolean checked = dataSource.getDcimPhotoFileList( ).selectedCount( ) > 0 ? true : false;
				 options[6].checked = checked;
			 }
		}

		if( options[7] != null ) {
			if( dataSource.hasVideoFileList( ) ) {
				 boolean checked = dataSource.getVideoFileList( ).selectedCount( ) > 0 ? true : false;
				 options[7].checked = checked;
			 }
		}
		
		super.onResume( );
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {		
        // Saves the checked-row mask under "valideOpt", in the same bit layout as validOptionMask.
        validOptionMask = selectedOptionMask( );
		if( outState != null )
		    outState.putInt( "valideOpt", validOptionMask );	
		
		super.onSaveInstanceState( outState );
	}
    
	@Override
	public void onViewStateRestored( Bundle savedInstanceState ) {
		String tag = "onViewStateRestored" + savedInstanceState;
		if( savedInstanceState != null ) {
			// Reads back the mask saved in onSaveInstanceState.
			validOptionMask = savedInstanceState.getInt( "valideOpt" );
		}
		super.onViewStateRestored( savedInstanceState );
	}
	
	@Override
	public void onStart( ) {		 
		
		super.onStart( );
		
		// Only a start with no option list yet loads: it reads the info files, builds options, then
		// sets the adapter and shows the restore button. Back from a sub-list keeps its selection.
		if( getListAdapter( ) != null ) return;
		// doBackgroundWork must run loadOptionSizes before buildOptions, since building reads the
		// mask and counts that loading produces.
		loadTask = new DelayLoadDataTask( ).setParent( this ).setListener( new  DelayLoadDataTask.LoadDataListener( ) {
			
			@Override
			public void onDataLoaded() {	
				setListAdapter( new OptionAdapter( ) );
				optionText.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void doBackgroundWork( ) {
				loadOptionSizes( );
				buildOptions( );		
			}
		});
		loadTask.execute( );
	}

	/**
	 * Asks the system to make this app the default SMS app. Below API 19 it does nothing; the
	 * result is not awaited, so the restore button must be pressed again.
	 */
	public void  requestDefaultSmsApp(){

		if (Build.VERSION.SDK_INT >= 19) {
			String packageName = getActivity().getPackageName();
			Intent intent = new Intent(
					Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);

			intent.putExtra(
					Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
					packageName);
			startActivity(intent);
		}
	}
}
