/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * situoli
 */
public class Situoli extends TopconInterface {

    public Situoli() {
        super(true, true, false, true);
    }

}
