/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 南方
 */
public class South extends TopconInterface {

    public South() {
        super(true, true, false, true);
    }

}
