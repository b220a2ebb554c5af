/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 博飞
 */
public class Boif extends TopconInterface {

    public Boif() {
        super(true, true, false, true);
    }

}
