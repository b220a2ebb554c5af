/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 拓普康 2
 */
public class Topcon2 extends TopconInterface {

    public Topcon2() {
        super(true, true, false, true);
    }

}
