/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * BOXIN
 */
public class BoXin extends TopconInterface {

    public BoXin() {
        super(true, true, false, true);
    }

}
