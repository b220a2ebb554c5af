/*
 * Adds nothing; its parent class supplies all behaviour unchanged.
 */
package com.solravo.bradelio.protocol.nikon;

/**
 * thinrad 2
 */
public class Thinrad2 extends NikonInterface {

    public Thinrad2() {
        super();
    }

}
