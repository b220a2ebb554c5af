/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 南方 3
 */
public class South3 extends TopconInterface {

    public South3() {
        super(true, true, false, true);
    }

}
