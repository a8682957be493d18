package com.galvador.syncdroid;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/* Use case:
 * 1. create task
 * 2. create listener
 * 3. register listener with task
 * 4. run task, and the callbacks will be called in order
 *    A. onPreExecute
 *    B. doBackgroundWork (background thread)
 *    C. onDataLoaded (UI thread)
 */
public class DelayLoadDataTask extends AsyncTask<Void, Void, Void> {
    WeakReference<Fragment> mFragRef;
    SpinProgressDialogFragment mPopupDlg = new SpinProgressDialogFragment();
    LoadDataListener    mListener        = null;

    public interface LoadDataListener {
        public void doBackgroundWork();
        public void onDataLoaded();
    }

    /**
     * Set the listener before execute(), because doInBackground reads it on the worker thread.
     */
    public DelayLoadDataTask setListener(LoadDataListener listener) {
        mListener = listener;
        return this;
    }

    public DelayLoadDataTask setParent(Fragment frag) {
        mFragRef = new WeakReference<Fragment>(frag);
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null listener is allowed: the task then runs and finishes without doing anything.
        if (null != mListener) {
            mListener.doBackgroundWork();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {

        // This runs on the UI thread, and only if the task was not cancelled.
        if (null != mListener) {
            mListener.onDataLoaded();
        }

        super.onPostExecute(result);
    }

    // can use UI thread here
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
