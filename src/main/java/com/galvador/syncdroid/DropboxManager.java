/*
 * Wraps the Dropbox SDK for the app folder. The constructor rebuilds a session from an OAuth token
 * pair saved in the "prefs" shared preferences; startAuthentication opens the login flow, and
 * completeAuth finishes it, saves the new pair and sets the cached linked flag that downloads and
 * account queries check first. The inner DownloadTask streams one remote file to a local path and
 * deletes the local copy on failure, and downloadPackages uses it to copy each backup package's
 * info files into a local cache. uploadFile overwrites a remote file with abortable progress.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import com.galvador.syncdroid.backuppath.BackupPaths;
import com.galvador.syncdroid.backuppath.DropboxCachePath;
import com.galvador.syncdroid.backuppath.DropboxRootPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Manager class to abstract out some of the boiler plate of the Dropbox API
 * authentication, upload and download.
 * 
 */
public class DropboxManager
{
	private static final String	LOG_TAG								= "g";

	/**
	 * APP_FOLDER limits the session to the app's own Dropbox folder, so remote paths here are
	 * relative to it.
	 */
	private static final Session.AccessType	accessType							=Session.AccessType.APP_FOLDER;

	private static final String	DROPBOX_APP_KEY						= "YOUR_APP_KEY";										// key
	private static final String	DROPBOX_APP_SECRET					= "YOUR_APP_SECRET";										// secret

	/**
	 * Preference names under which the access token pair is saved in "prefs"; getStoredKeys needs
	 * both present.
	 */
	private static final String	OAUTH_TOKEN_KEY						= "ACCESS_KEY";
	private static final String	OAUTH_TOKEN_SECRET					= "ACCESS_SECRET";

	/**
	 * Static, so all instances share one cached name; empty means not yet fetched, and unlink
	 * resets it.
	 */
	static String				displayName							= "";
	public static boolean		initialized							= false;
	private boolean				linked								= false;
	/**
	 * Kept in a field so the upload's progress callback can abort it; each uploadFile call
	 * replaces it.
	 */
	DropboxAPI.UploadRequest	currentUpload						= null;

	private AuthCallback		authListener;

	/**
	 * Receives the local info-file path of each package that downloadPackages finished without
	 * cancellation or exception.
	 */
	public interface DropboxFileListener
	{
		public void onPackageDownloaded(String infoPath);
	}

	public interface AuthCallback
	{
		public void onAuthenticated();
	}

	DropboxAPI<AndroidAuthSession>	dropboxApi;

	/**
	 * Downloads a single remote file; errorMessage keeps the reason for the last failure, and the
	 * stream field is shared with the progress callback.
	 */
	private class DownloadTask
	{
		String				remotePath;
		String				localPath;
		String				errorMessage		= "unknown error";
		DownloadProgressListener	progressListener	= null;
		FileOutputStream	outputStream		= null;

		public DownloadTask(String localPath, String remotePath)
		{
			this.localPath = localPath;
			this.remotePath = remotePath;
		}

		public String getError()
		{
			return errorMessage;
		}

		public void setProgressListener(DownloadProgressListener l)
		{
			progressListener = l;
		}

		/**
		 * Returns true only when getFile returns without exception; returns false when unlinked,
		 * for a directory, when the local file can't be opened, or after a caught Dropbox error
		 * whose text is left in errorMessage.
		 */
		public boolean download()
		{
			if (!isLinked())
				return false;

			boolean downloaded = false;
			try
			{
				// Metadata with a limit of 1 and no listing serves only to reject directories
				// before any local file is opened.
				Entry meta = dropboxApi.metadata(remotePath, 1, null, false, null);
				if (meta.isDir)
				{
					errorMessage = "can't download a directory";
					return false;
				}
				// Despite its name this is the target file; its parent directory is created first
				// so FileOutputStream can open it.
				File parent = new File(localPath);

				if (!parent.getParentFile().exists())
				{
					parent.getParentFile().mkdirs();
				}

				try
				{
					outputStream = new FileOutputStream(parent);
				} catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}

				// A null stream here means the local file could not be opened; errorMessage then
				// stays "unknown error".
				if (outputStream != null)
				{
					dropboxApi.getFile(remotePath, null, outputStream, new ProgressListener()
					{
						@Override
						public void onProgress(long bytes, long total)
						{
							if (progressListener != null)
							{
								// Closing the stream aborts the running download
								if (!progressListener.onDownloadProgress(bytes, total))
								{
									if (outputStream != null)
									{
										try
										{
											outputStream.close();
										} catch (IOException e)
										{
											e.printStackTrace();
										}
										
										outputStream = null;
									}
								}
							}
						}

						@Override
						public long progressInterval()
						{
							return 500;
						}
					});
					// Set before returning so the finally block, which still runs, keeps the
					// downloaded file.
					downloaded = true;
					return true;
				} else
				{
					return false;
				}
			} catch (DropboxUnlinkedException e)
			{
				errorMessage = "The AuthSession wasn't properly authenticated or user unlinked.";
			} catch (DropboxPartialFileException e)
			{
				// We canceled the operation
				errorMessage = "Download canceled";
			} catch (DropboxServerException e)
			{
				// Prefer the user-facing error message
				errorMessage = e.body.userError;
				if (errorMessage == null)
				{
					errorMessage = e.body.error;
				}
			} catch (DropboxIOException e)
			{
				errorMessage = "Network error.  Try again.";
			} catch (DropboxParseException e)
			{
				errorMessage = "Dropbox error.  Try again.";
			} catch (DropboxException e)
			{
				// Unknown error
				errorMessage = "Unknown error.  Try again.";

			} finally
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					outputStream = null;
				}

				// Delete the file if the download did not complete
				if (!downloaded)
				{
					// Also removes whatever sits at localPath when the remote path is a directory
					// or the local file couldn't be opened.
					new File(localPath).delete();
				}
			}
			return false;
		}
	}

	/**
	 * The session is built from any stored token pair before the linked flag is read from it, so a
	 * previously authorised user starts linked.
	 */
	public DropboxManager()
	{
		AndroidAuthSession session = buildSession();
		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		checkUrlScheme();

		setLinked(dropboxApi.getSession().isLinked());

	}

	/**
	 * Asks the package manager which activities would open a db-<app key>:// URI; finding none
	 * means the manifest lacks the login callback handler, so a long toast warns about it.
	 */
	private void checkUrlScheme()
	{
		Intent test = new Intent(Intent.ACTION_VIEW);
		String scheme = "db-" + DROPBOX_APP_KEY;
		String uri = scheme + "://" + 1 + "/test";
		test.setData(Uri.parse(uri));
		PackageManager mgr = AppGlobals.appContext.getPackageManager();
		List<ResolveInfo> result = mgr.queryIntentActivities(test, 0);
		if (result.size() == 0)
		{
			showToast("URL scheme in your app's "
					+ "manifest is not set up correctly. You should have a "
					+ "com.dropbox.client2.android.AuthActivity with the " + "scheme: " + scheme);
		}
	}

	/**
	 * Wipes every entry in the "prefs" file, not just the token pair; commit writes synchronously.
	 */
	private void clearPrefs()
	{
		SharedPreferences prefs = AppGlobals.appContext.getSharedPreferences("prefs", 0);
		Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}

	// Build the session based on if we have already stored the user keys.
	private AndroidAuthSession buildSession()
	{
		AppKeyPair appKeyPair = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);

		String[] storedKeys = getStoredKeys();
		AndroidAuthSession session;
		if (storedKeys != null)
		{
			AccessTokenPair accessToken = new AccessTokenPair(storedKeys[0], storedKeys[1]);

			session = new AndroidAuthSession(appKeyPair, accessType, accessToken);
		} else
		{
			// No user keys stored, just need to login.
			session = new AndroidAuthSession(appKeyPair, accessType);
		}

		return session;
	}

	/**
	 * Reads the access keys kept in the local preferences.
	 * 
	 * @return Array of [access_key, access_secret], or null if none stored
	 */
	private String[] getStoredKeys()
	{
		SharedPreferences prefs = AppGlobals.appContext.getSharedPreferences("prefs", 0);
		String key = prefs.getString(OAUTH_TOKEN_KEY, null);
		String secret = prefs.getString(OAUTH_TOKEN_SECRET, null);
		String[] ret = null;
		if (key != null && secret != null)
		{
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			String loginInfo = "key is:" + key + " secret is:" + secret;
		}
		return ret;
	}

	private void setLinked(boolean linked)
	{
		this.linked = linked;
	}

	/**
	 * Toast.makeText requires the calling thread to have a Looper, normally the main thread.
	 */
	private void showToast(String msg)
	{
		Toast error = Toast.makeText(AppGlobals.appContext, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Keeps the access keys in the local preferences.
	 */
	private void storeKeys(String key, String secret)
	{
		String keyAndSecret = "[store keys] key=" + key + " secret=" + secret;
		SharedPreferences prefs = AppGlobals.appContext.getSharedPreferences("prefs", 0);
		Editor edit = prefs.edit();
		edit.putString(OAUTH_TOKEN_KEY, key);
		edit.putString(OAUTH_TOKEN_SECRET, secret);
		edit.commit();
	}

	/**
	 * Failures are only printed as a stack trace; the caller gets no indication.
	 */
	public void delete(String path)
	{
		try
		{
			
			dropboxApi.delete(path);
		} catch (DropboxException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Argument order is remote path then local destination, the reverse of DownloadTask's
	 * constructor; a failure's reason is logged as a warning.
	 */
	public boolean download(String path, String dst)
	{
		DownloadTask downloadTask = new DownloadTask(dst, path);

		boolean r = downloadTask.download();
		if (!r)
		{
			Log.w(LOG_TAG, downloadTask.getError());
		}

		return r;
	}

	/**
	 * Same as download, but the listener can cancel by returning false from onDownloadProgress,
	 * which closes the output stream mid-transfer.
	 */
	public boolean downloadWithListener(String path, String dst, DownloadProgressListener listener)
	{
		DownloadTask downloadTask = new DownloadTask(dst, path);
		downloadTask.setProgressListener(listener);
		boolean r = downloadTask.download();
		if (!r)
		{
			Log.w(LOG_TAG, downloadTask.getError());
		}
		return r;
	}

	/**
	 * Returns false if unlinked, if listing the backup root fails, or if cancellation is seen
	 * while listing; afterwards it returns true even when packages fail or a cancel stops the
	 * loop. For a root holding folders A and B and a file x.txt, only A and B are processed.
	 */
	public boolean downloadPackages(BooleanHolder opCancelFlag, DropboxFileListener listener)
	{
		if (!isLinked())
			return false;

		BackupPaths pathUtils = new DropboxRootPath();
		List<String> pkgs = new Vector<String>();
		try
		{

			// Lists up to 1000 entries of the remote root; a null contents list means nothing to
			// fetch and counts as success.
			Entry metadata = dropboxApi.metadata(pathUtils.getRootPath(), 1000, null, true, null);
			List<Entry> list = metadata.contents;
			if (list == null)
				return true;
			for (Entry e : list)
			{
				if (!e.isDir)
					continue;
				
				if (opCancelFlag.getValue()){
					return false;
				}
				pkgs.add(e.fileName());
				
			}
		} catch (DropboxException e)
		{
			e.printStackTrace();
			Log.w(LOG_TAG, "查询dropbox备份失败");
			return false;
		}

		BackupPaths localPathUtils = new DropboxCachePath();

		// Each package fetches its main info file first, then the SMS, bookmark, call-log,
		// contacts, photo, DCIM photo, audio and video info files, checking the cancel flag
		// between files.
		for (int i = 0; i < pkgs.size(); i++)
		{
			String pkg = pkgs.get(i);
			boolean completed = false;
			try
			{
				if (opCancelFlag.getValue()){
					break;
				}
				
				// Skip packages whose info file cannot be fetched
				if (!download(pathUtils.getInfoPath(pkg), localPathUtils.getInfoPath(pkg)))
				{
					// The continue still runs the finally block, which deletes this package's
					// local folder, and skips the listener call below.
					continue;
				}
				
				if (opCancelFlag.getValue()){
					break;
				}
				// Results of the remaining downloads are ignored, so a missing SMS or photo file
				// does not stop the package from counting as complete.
				download(pathUtils.getSmsInfoPath(pkg), localPathUtils.getSmsInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getBookmarkInfoPath(pkg), localPathUtils.getBookmarkInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getCallLogInfoPath(pkg), localPathUtils.getCallLogInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getContactsInfoPath(pkg), localPathUtils.getContactsInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getPhotoInfoPath(pkg), localPathUtils.getPhotoInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getDcimPhotoInfoPath(pkg), localPathUtils.getDcimPhotoInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getAudioInfoPath(pkg), localPathUtils.getAudioInfoPath(pkg));
				if (opCancelFlag.getValue()){
					break;
				}
				download(pathUtils.getVideoInfoPath(pkg), localPathUtils.getVideoInfoPath(pkg));
				completed = true;

			} finally
			{
				String msg = null;
				// Anything short of completion, whether a skipped info file, a cancel or an
				// exception, removes the package's whole local cache folder.
				if (completed)
				{
					msg = "Successful to download package [" + pkg + "]";
				} else
				{
					msg = "Failed to download package [" + pkg + "]";
					FileUtils.deleteRecursively(new File(localPathUtils.getPackagePath(pkg)));
				}
			}

			if (listener != null)
			{
				listener.onPackageDownloaded(localPathUtils.getInfoPath(pkg));
			}

		}

		return true;

	}

	/**
	 * Does nothing unless the session reports a successful login from the flow startAuthentication
	 * opened; an IllegalStateException from finishing it is shown as a toast instead of
	 * propagating.
	 */
	public void completeAuth()
	{
		AndroidAuthSession session = dropboxApi.getSession();
		String successInfo = "session.authenticationSuccessful()=" + session.authenticationSuccessful();
		// If the user has authorized your app, the session is now linked and
		// this returns true.
		if (session.authenticationSuccessful())
		{
			try
			{
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				storeKeys(tokens.key, tokens.secret);

				setLinked(true);

				if (authListener != null)
					authListener.onAuthenticated();
			} catch (IllegalStateException e)
			{
				showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * An empty cached name triggers a fetch; when unlinked or when the fetch fails the empty
	 * string is cached, so the next call tries again.
	 */
	public String getDisplayName()
	{
		if (displayName.length() > 0)
		{
			return displayName;
		}
		String dn = "";
		if (isLinked())
		{
			try
			{
				Account accountInfo = dropboxApi.accountInfo();
				dn = accountInfo.displayName;
			} catch (DropboxException e)
			{
				e.printStackTrace();
			}
		}
		displayName = dn;
		return displayName;
	}

	/**
	 * Free space is total quota minus normal and shared usage, e.g. 2000 - 1200 - 300 = 500; 0
	 * comes back when unlinked or when the query fails, same as a full account.
	 */
	public long getFreeQuota()
	{
		long free = 0;
		if (isLinked())
		{
			try
			{
				Account accountInfo = dropboxApi.accountInfo();
				free = accountInfo.quota - accountInfo.quotaNormal - accountInfo.quotaShared;
			} catch (DropboxException e)
			{
				e.printStackTrace();
			}
		}

		return free;
	}

	/**
	 * Returns the cached flag, not the session state. Only construction, completeAuth and unlink
	 * change it.
	 */
	public boolean isLinked()
	{
		return linked;
	}

	/**
	 * Ends the SDK session, deletes the saved token pair and resets both cached values, so the
	 * next DropboxManager starts unlinked.
	 */
	public void unlink()
	{
		dropboxApi.getSession().unlink();
		clearPrefs();
		setLinked(false);
		displayName = "";
	}

	/**
	 * 
	 * @param path
	 *            账户中的路径
	 * @param l
	 *            限制返回的条目数
	 * @param hash
	 *            表示文件夹内容变化，
	 * @param serverList
	 *            TRUE(获取)，false（不获取）
	 * @param rev
	 *            要获取的内容的版本
	 * @throws DropboxException
	 */
	public Entry getMetadata(String path, int l, String hash, boolean serverList, String rev) throws DropboxException
	{
		// Passes straight through to the SDK, so DropboxException reaches the caller unchanged.
		return dropboxApi.metadata(path, l, hash, serverList, rev);
	}

	public void setAuthListener(AuthCallback listener)
	{
		authListener = listener;
	}

	/**
	 * Skipped when already linked; the login result arrives later through completeAuth.
	 */
	public void startAuthentication(Context context)
	{

		if (linked != true)
		{

			dropboxApi.getSession().startAuthentication(context);
		}

	}

	/***
	 * 上传文件
	 * 
	 * @param path
	 *            文件
	 * @param guid
	 *            目标地址
	 * @param listener
	 *            上传进度监听器
	 * @return TRUE或FALSE
	 */
	public boolean uploadFile(final String path, final String guid, final com.galvador.syncdroid.ProgressListener listener)
	{
		String errorMsg = "Unknown error.  Try again.";
		FileInputStream fis = null;
		try
		{
			File file = new File(path);

			fis = new FileInputStream(file);
			// putFileOverwriteRequest replaces any remote file at guid, the destination path; a
			// listener returning false aborts the request from inside its progress callback.
			currentUpload = dropboxApi.putFileOverwriteRequest(guid, fis, file.length(), new ProgressListener()
			{
				@Override
				public void onProgress(long progress, long total)
				{
					if (listener != null)
					{
						if (!listener.onProgress(progress, total))
						{
							if (currentUpload != null)
								currentUpload.abort();
						}
					}
				}

				@Override
				public long progressInterval()
				{
					return 500;
				}
			});

			// True only once upload() returns without exception; a null request clears errorMsg,
			// so false is returned without logging.
			if (currentUpload != null)
			{
				currentUpload.upload();
				return true;
			}
			errorMsg = null;
		} catch (DropboxUnlinkedException e)
		{
			// This session wasn't authenticated properly or user unlinked
			errorMsg = "This app wasn't authenticated properly.";
		} catch (DropboxFileSizeException e)
		{
			// File size too big to upload via the API
			errorMsg = "This file is too big to upload";

		} catch (DropboxPartialFileException e)
		{
			// We canceled the upload
			errorMsg = "Upload canceled";
		} catch (DropboxServerException e)
		{
			// Prefer the user-facing error message
			errorMsg = e.body.userError;
			if (errorMsg == null)
			{
				errorMsg = e.body.error;
			}
		} catch (DropboxIOException e)
		{
			errorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e)
		{
			errorMsg = "Dropbox error.  Try again.";
		} catch (DropboxException e)
		{
			// Unknown error
			errorMsg = "Unknown error.  Try again.";
		} catch (FileNotFoundException e)
		{
			errorMsg = e.getMessage();
		} finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (errorMsg != null)
		{
			Log.e(LOG_TAG, errorMsg);
		}
		return false;
	}

}
