/*
 * Indeterminate spinner dialog fragment that holds a screen-dim wake lock from onCreateDialog
 * until onDismiss. The message and cancelable flag live in fields, so they can be set before the
 * dialog exists; onCreateDialog applies them to a new ProgressDialog. onDismiss calls the optional
 * listener and then releases the lock.
 */
package com.galvador.syncdroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;

public class SpinProgressDialogFragment extends DialogFragment {

	private final static String tag = SpinProgressDialogFragment.class.getSimpleName();
	
	public interface DismissListener
	{
		void onDismiss();
	}
	
	PowerManager.WakeLock wakeLock;

	DismissListener dismissListener = null;
	String message = "";
	ProgressDialog progressDialog = null;
	boolean cancelable = false;
	
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	public SpinProgressDialogFragment() {
	}
	
    /**
     * Always stores the text. It is pushed to the dialog only when the text is non-null and the
     * dialog already exists.
     */
    public void setMessage(String message) {
		String logSetMesg = "to setMessage["+message+"]";

		this.message = message;
		
		if(message!=null && progressDialog!=null)
		{
			progressDialog.setMessage(message);			
		}

	}
    
    public void onCancel(DialogInterface dialog)
    {
    	super.onCancel(dialog);
    	
    	String className = this.getClass().getSimpleName();
    }
    
    /**
     * Overridden to record the flag without calling super. The flag reaches the fragment and
     * dialog only in onCreateDialog, and with the default false the spinner cannot be cancelled by
     * Back.
     */
    @Override
    public void setCancelable(boolean cancelable)
    {
    	this.cancelable = cancelable;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstaceState)
    {
	    PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
        int flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
	    // Acquired without a timeout. onDismiss releases it.
	    wakeLock = pm.newWakeLock(flags, "syncdroidwakelock");
	    wakeLock.acquire();

		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // The flag is applied to both the ProgressDialog and the fragment's own cancelable state,
        // which DialogFragment also applies to its dialog.
        super.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        // Indeterminate spinner style, so no progress value is ever shown.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }
    
    public void onDismiss(DialogInterface dialog)
    {
    	super.onDismiss(dialog);
    	if(dismissListener!=null)
    	{
    		dismissListener.onDismiss();
    	}
    	this.wakeLock.release();
    }
}
