/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 高新
 */
public class GoWin extends TopconInterface {

    public GoWin() {
        super(true, true, false, true);
    }

}
