package lib.app.common.util;

import android.app.Activity;

/**
 * Made with the screen's activity, which nothing reads back, so it is not kept; FinishListener is
 * the screen's hook for being finished.
 */
public class ActivityHelper {

    public interface FinishListener {
        void onFinish();
    }

    public ActivityHelper(Activity activity) {
    }
}
