/*
 * A separate type whose behaviour is entirely that of its parent class.
 */
package com.solravo.bradelio.protocol.alpha;

/**
 * situoli - r3
 */
public class Situoli_R3 extends AlphaGeoComInterface {

    public Situoli_R3() {
        super();
    }

}
