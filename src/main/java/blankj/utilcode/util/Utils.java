/*
 * Holds the process-wide test switch and test log that the drivers share, and finds the running
 * application through the framework's ActivityThread.
 */
package blankj.utilcode.util;

import android.app.ActivityThread;
import android.app.Application;

/**
 * The running application and the library's test switch.
 */
public class Utils {
    /**
     * Test mode: when true, the drivers log received bytes and sent commands into testBuffer and
     * show debug toasts.
     */
    public static boolean isTest = false;

    /**
     * Test log, appended to from several threads (StringBuilder's append is not synchronized, so
     * lines written at the same moment may interleave).
     */
    public static StringBuilder testBuffer = new StringBuilder();

    private Utils() {
    }

    /**
     * The application of the running process (under Robolectric, the test application), or null
     * when no application runs.
     */
    public static Application getApp() {
        // A null result is possible: AppUtils, ToastUtils and TsConfig check for it before use,
        // while StringUtils.getString does not.
        return ActivityThread.currentApplication();
    }
}
