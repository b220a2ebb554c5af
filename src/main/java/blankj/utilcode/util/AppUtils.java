/*
 * Reports whether the running app is debuggable by testing the flag bits of the ApplicationInfo of
 * Utils.getApp().
 */
package blankj.utilcode.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the running app.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * True when the app is debuggable (FLAG_DEBUGGABLE of its ApplicationInfo); false when no
     * application runs.
     */
    public static boolean isAppDebug() {
        Application app = Utils.getApp();
        if (app == null) {
            return false;
        }
        ApplicationInfo info = app.getApplicationInfo();
        // A null ApplicationInfo counts as not debuggable.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
