/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * newmap
 */
public class NewMap extends TopconInterface {

    public NewMap() {
        super(true, true, false, true);
    }

}
