/*
 * Inherits all driver behaviour; only the type name sets it apart.
 */
package com.solravo.bradelio.protocol.nikon;

/**
 * GEODIMETER 2
 */
public class Geodimeter2 extends NikonInterface {

    public Geodimeter2() {
        super();
    }

}
