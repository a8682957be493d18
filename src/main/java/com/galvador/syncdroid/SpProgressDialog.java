/*
 * Progress dialog fragment for backup, restore or package deletion that holds a screen-dim wake
 * lock while it exists. The type chosen at construction sets the initial message and, on cancel,
 * which cancel action goes to LocalBackupService. onCreateDialog inflates the layout, keeps the
 * progress bar (max 100) and the message view for setProgress and setMessage, and intercepts Back
 * to ask for confirmation. onDismiss notifies the optional listener and releases the wake lock
 * acquired in onCreateDialog.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SpProgressDialog extends DialogFragment
{
	private final static String tag = SpProgressDialog.class.getSimpleName();
	
	public interface DismissListener
	{
		void onDismiss();
	}
	
	PowerManager.WakeLock wakeLock;

	DismissListener dismissListener = null;
	String type = null;
	boolean cancelable = true;
	ProgressBar progressBar = null;
	TextView messageView = null;
	
	String message = "";
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	/**
	 * The no-argument constructor always selects BACKUP. A dialog the framework recreates through
	 * it therefore shows "Backup ..." and sends the backup cancel action.
	 */
	public SpProgressDialog() {
		type = SpProgressDialog.BACKUP;
		
		if (type.equals(SpProgressDialog.BACKUP)) {
			message = "Backup ...";
		} else if (type.equals(SpProgressDialog.RESTORE)) {
			message = "Restore ...";
		} else if (type.equals(SpProgressDialog.DELETE_PACKAGE)){
			message = "Delete ...";
		} else {
			return;
		}
	}
	
	public static final String BACKUP = "backup";
	public static final String RESTORE = "restore";
	public static final String DELETE_PACKAGE = "delete_package";
	
	/**
	 * An unrecognised type keeps the empty message, and onCancel then sends nothing.
	 */
	SpProgressDialog(String type) {
		this.type = type;
		
		if (this.type.equals(BACKUP)) {
			message = "Backup ...";
		} else if (this.type.equals(RESTORE)) {
			message = "Restore ...";
		} else if (this.type.equals(DELETE_PACKAGE)){
			message = "Delete ...";
		} else {
			return;
		}
	}
	
	/**
	 * Before onCreateDialog the view is null, so the text is only stored; onCreateDialog shows it
	 * when the dialog is built.
	 */
	public void setMessage(String message) {
		String logSetMesg = "to setMessage["+message+"]";

		this.message = message;
		
		if(messageView!=null)
		{
			messageView.setText(message);
			
			logSetMesg = "setMessage["+message+"]------------ok";
		}

	}
    
    /**
     * Calls made before the dialog exists are dropped. The value is out of the maximum of 100 set
     * in onCreateDialog.
     */
    public void setProgress(int value)
	{
		if(progressBar!=null)
		{
			progressBar.setProgress(value);
		}
	}
    /**
     * Each known type starts LocalBackupService with an "action" extra naming its cancel
     * operation, so the running work is told to stop.
     */
    public void onCancel(DialogInterface dialog)
    {
    	super.onCancel(dialog);
    	
    	String className = this.getClass().getSimpleName();
    	if (type.equals(BACKUP))
    	{
    		Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), LocalBackupService.class);
            intent.putExtra("action", "com.galvador.syncdroid.cancelBackup");
            getActivity().startService(intent);
    	}
    	else if(type.equals(RESTORE))
    	{
    		Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), LocalBackupService.class);
           intent.putExtra("action", "com.galvador.syncdroid.cancelRestore");
           getActivity().startService(intent);
    	}
    	else if(type.equals(SpProgressDialog.DELETE_PACKAGE))
    	{
    		Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), LocalBackupService.class);
	       intent.putExtra("action", "com.galvador.syncdroid.cancelDeletePackage");
	       getActivity().startService(intent);
	    }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstaceState)
    {
         PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
         // Acquired without a timeout and held until onDismiss releases it, keeping the screen on,
         // dimmed, during the operation.
         wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "syncdroidwakelock");
         wakeLock.acquire();
         
         AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
       
         LayoutInflater inflater = getActivity().getLayoutInflater();
         View view = inflater.inflate(R.layout.progress_dialog_layout, null);
         adb.setView(view);
         progressBar = (ProgressBar)view.findViewById(R.id.adprogress_progressBar);         
         progressBar.setMax(100);
	     messageView = (TextView)view.findViewById(R.id.progressbar_message);
		 messageView.setText(message);
        
         AlertDialog ad = adb.create();
         // Touching outside does nothing; Back, followed by confirmation, is the path to
         // cancelling.
         ad.setCanceledOnTouchOutside(false);
         // Back key asks for confirmation before cancelling
         ad.setOnKeyListener(new DialogInterface.OnKeyListener() {			
 			@Override
 			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 				// Reacting only to ACTION_DOWN opens one confirmation per press. Returning true
 				// consumes the key, so Back alone never cancels the progress dialog.
 				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
 					AlertDialog.Builder adBuilder = buildCancelDialog(ad);
 					adBuilder.create().show();
 					return true;
 				}
 				else
 					return false;
 			}
 		});
         return ad;
    }
    
    /**
     * "Yes" closes the confirmation and calls onBackPressed on the progress dialog. That cancels
     * it when it is cancelable, so onCancel sends the cancel action and onDismiss follows. The
     * negative button only closes the confirmation.
     */
    private AlertDialog.Builder buildCancelDialog(final AlertDialog ad) {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());        
        
            adBuilder.setMessage(R.string.cancelProgram);
            
        adBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				ad.onBackPressed();
			}
		});
        
        adBuilder.setNegativeButton(R.string.operation_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        return adBuilder;
	}
    
    public void onDismiss(DialogInterface dialog)
    {
    	super.onDismiss(dialog);
    	if(dismissListener!=null)
    	{
    		dismissListener.onDismiss();
    	}
    	// Pairs with the acquire in onCreateDialog.
    	this.wakeLock.release();
    }
    
}
