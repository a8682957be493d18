package lib.app.common.util;

import android.app.Activity;

/**
 * Holds the activity a screen was built with; FinishListener is the screen's hook for being
 * finished.
 */
public class ActivityHelper {

    public interface FinishListener {
        void onFinish();
    }

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
