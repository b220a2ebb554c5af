/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * huace - 华测
 */
public class Huace extends TopconInterface {

    public Huace() {
        super(true, true, false, true);
    }

}
