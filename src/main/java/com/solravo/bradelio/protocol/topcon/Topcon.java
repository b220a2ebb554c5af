/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 拓普康
 */
public class Topcon extends TopconInterface {

    public Topcon() {
        super(true, true, false, true);
    }

}
