/*
 * A global channel number that the host app assigns; it defaults to zero.
 */
package com.solravo;

/**
 * Build channel of the app that uses the library. Channels 2000 to 2100 hide the test toasts.
 */
public class AppChannel {
    /**
     * Set by the app; 0 by default.
     */
    public static int customChannel = 0;

    private AppChannel() {
    }
}
