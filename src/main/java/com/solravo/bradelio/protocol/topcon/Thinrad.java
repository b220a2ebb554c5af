/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * thinrad
 */
public class Thinrad extends TopconInterface {

    public Thinrad() {
        super(true, true, false, true);
    }

}
