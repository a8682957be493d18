/*
 * Confirmation dialog that, on OK, calls unlink on the current DropboxManager, deletes the local
 * Dropbox cache folder and calls the optional SwitchListener. Cancel does nothing. The message is
 * built from two string resources around the account name. It first shows a placeholder, then
 * LoadPathTask replaces it with DropboxManager.getDisplayName() read on a background thread and
 * hides the progress bar.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvador.syncdroid.backuppath.DropboxCachePath;

import java.io.File;

public class SwitchDropboxDlgFragment extends DialogFragment 
{
	static final String tag = SwitchDropboxDlgFragment.class.getSimpleName();
	
	public interface SwitchListener{
		void onSwitched();
	}
	
	DropboxManager source = null;
	SwitchListener listener = null;
	public SwitchDropboxDlgFragment(DropboxManager s)
	{
		source = s;
	}

	/** Used when the framework recreates the dialog; the listener is not kept. */
	public SwitchDropboxDlgFragment()
	{
		this(new DropboxManager());
	}
	
	public void setListener(SwitchListener l)
	{
		listener = l;
	}
	
	TextView messageView;
	ProgressBar progressBar;
	
	/**
	 * Shown until LoadPathTask finishes, and kept if the display name comes back empty.
	 */
	String dropboxPath = "???";
	String prefixText = "";
	String suffixText = "";
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();	
        prefixText = getString(R.string.switch_dropbox_hint_pre);
        suffixText = getString(R.string.switch_dropbox_hint_post);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.switch_dropbox_progress_dialog_layout, null);
	    messageView = (TextView)view.findViewById(R.id.progressbar_message);
	    // Format is prefix, path, newline, suffix; onPostExecute rebuilds the same text with the
	    // loaded name.
	    messageView.setText(prefixText + dropboxPath + '\n' + suffixText);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);    
		// The task's onPostExecute writes to messageView and progressBar, so both are assigned
		// before it starts.
		new LoadPathTask().execute();
        builder.setView(view)
        // Add action buttons
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                      // Unlink comes first, then the cache root from DropboxCachePath is deleted
                      // recursively, and the listener runs last.
                      source.unlink();
                      DropboxCachePath cache = new DropboxCachePath();
                      
                      //Wipe out old cached data.
                      FileUtils.deleteRecursively(new File(cache.getRootPath()));
                    	
                    if(listener!=null)
                    	listener.onSwitched();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {

                   }
               });    
        return builder.create();
    }
    
    class LoadPathTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread and calls getDisplayName twice.
			if (source.getDisplayName().length() > 0)
        		dropboxPath = source.getDisplayName();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
		    // Runs on the UI thread, so it can update the views; it also hides the progress bar
		    // once the name is loaded.
		    messageView.setText(prefixText + dropboxPath + '\n' + suffixText);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		
	}
}
