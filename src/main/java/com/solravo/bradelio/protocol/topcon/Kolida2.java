/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 科力达 2
 */
public class Kolida2 extends TopconInterface {

    public Kolida2() {
        super(true, true, false, true);
    }

}
