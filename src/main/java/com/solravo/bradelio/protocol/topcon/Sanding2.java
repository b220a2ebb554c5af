/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 桑德 2
 */
public class Sanding2 extends TopconInterface {

    public Sanding2() {
        super(true, true, false, true);
    }

}
