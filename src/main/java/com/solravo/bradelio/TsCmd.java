/*
 * Stand-in for the hidden command table of the instrument protocols. The real table is not part
 * of this project and is not reconstructed here: getCmd returns its key, so a command sent on the
 * link names what it asks for (for example "ts_cmd_topcon_request_meas_coord_1").
 */
package com.solravo.bradelio;

/**
 * Command texts by key (stand-in: each key stands for itself).
 */
public class TsCmd {

    private TsCmd() {
    }

    /**
     * Returns the key itself.
     */
    public static String getCmd(String key) {
        // Identity mapping: whatever key is passed, null included, comes back unchanged, so
        // callers receive the key string itself as the command text.
        return key;
    }
}
