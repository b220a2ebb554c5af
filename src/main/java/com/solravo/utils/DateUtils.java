/*
 * Gives a millisecond time stamp of digits only, using a fresh SimpleDateFormat per call because
 * that class must not be shared across threads.
 */
package com.solravo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * The current date and time with milliseconds, without spaces: yyyyMMddHHmmssSSS (e.g.
     * "20240131154502123"), the time stamp of test-log lines.
     */
    public static String toFullMillsWithoutSpace() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }
}
