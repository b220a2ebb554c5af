/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 南方 2
 */
public class South2 extends TopconInterface {

    public South2() {
        super(true, true, false, true);
    }

}
