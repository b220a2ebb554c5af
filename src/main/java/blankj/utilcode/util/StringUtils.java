/*
 * A null-tolerant emptiness test and a string resource lookup through the current application.
 */
package blankj.utilcode.util;

/**
 * String helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or a text of length 0.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * The application's string resource {@code resId}.
     */
    public static String getString(int resId) {
        // Requires a running application: the result of Utils.getApp() is used without a null
        // check.
        return Utils.getApp().getString(resId);
    }
}
