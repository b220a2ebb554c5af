/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * GEODIMETER
 */
public class Geodimeter extends TopconInterface {

    public Geodimeter() {
        super(true, true, false, true);
    }

}
