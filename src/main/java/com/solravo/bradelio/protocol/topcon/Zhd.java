/*
 * Driver built on TopconInterface that adds no behaviour of its own beyond the flags its
 * constructor passes up.
 */
package com.solravo.bradelio.protocol.topcon;

/**
 * 中海达
 */
public class Zhd extends TopconInterface {

    public Zhd() {
        // Fixed flags for TopconInterface; order must match its constructor parameters.
        super(true,true,false,true);
    }

}
