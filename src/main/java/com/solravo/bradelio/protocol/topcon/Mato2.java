/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 马拓 2
 */
public class Mato2 extends TopconInterface {

    public Mato2() {
        super(true, true, false, true);
    }

}
