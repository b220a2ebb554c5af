/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 南方 5
 */
public class South5 extends TopconInterface {

    public South5() {
        super(true, true, false, true);
    }

}
