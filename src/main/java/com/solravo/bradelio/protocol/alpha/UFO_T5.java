/*
 * Adds nothing; its parent class supplies all behaviour unchanged.
 */
package com.solravo.bradelio.protocol.alpha;

/**
 * ufo - T5
 */
public class UFO_T5 extends AlphaGeoComInterface {

    public UFO_T5() {
        super();
    }

}
