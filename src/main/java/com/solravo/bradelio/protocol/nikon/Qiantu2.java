/*
 * Overrides nothing, so it behaves exactly as its parent class.
 */
package com.solravo.bradelio.protocol.nikon;

/**
 * 千图 2
 */
public class Qiantu2 extends NikonInterface {

    public Qiantu2() {
        super();
    }

}
