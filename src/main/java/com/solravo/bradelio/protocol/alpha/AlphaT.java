/*
 * Declares only a no-argument constructor, so all driver behaviour is inherited.
 */
package com.solravo.bradelio.protocol.alpha;

/**
 * alpha
 */
public class AlphaT extends AlphaGeoComInterface {

    public AlphaT() {
        super();
    }

}
