/*
 * Adds no members; every request and parse comes from its parent class.
 */
package com.solravo.bradelio.protocol.alpha;

/**
 * alpha - 安卓
 */
public class AlphaAndroid extends AlphaGeoComInterface {

    public AlphaAndroid() {
        super();
    }

}
