/*
 * Posts each toast to the main thread through ThreadPoolUtil.executeInMain and drops it without a
 * trace when no application is running.
 */
package blankj.utilcode.util;

import android.app.Application;
import android.widget.Toast;

import com.solravo.utils.ThreadPoolUtil;

/**
 * Short toasts, shown on the main thread from any thread.
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void showShort(CharSequence text) {
        ThreadPoolUtil.executeInMain(() -> {
            // The application is looked up when the posted task runs, not at call time, so if none
            // exists then, no toast appears.
            Application app = Utils.getApp();
            if (app != null) {
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShort(int resId) {
        ThreadPoolUtil.executeInMain(() -> {
            Application app = Utils.getApp();
            if (app != null) {
                Toast.makeText(app, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
