/*
 * Driver built on TopconInterface, adding only the constructor flags true, true, false, true.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 千图
 */
public class Qiantu extends TopconInterface {

    public Qiantu() {
        super(true, true, false, true);
    }

}
