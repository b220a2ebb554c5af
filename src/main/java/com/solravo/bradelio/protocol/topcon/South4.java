/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 南方 4
 */
public class South4 extends TopconInterface {

    public South4() {
        super(true, true, false, true);
    }

}
