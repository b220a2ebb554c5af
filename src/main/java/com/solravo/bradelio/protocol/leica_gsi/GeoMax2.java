/*
 * Identical to its siblings here: it passes true to the parent constructor, nothing more.
 */
package com.solravo.bradelio.protocol.leica_gsi;

/**
 * Geomax 2
 */
public class GeoMax2 extends LeicaGsiInterface {

    public GeoMax2() {
        super(true);
    }

}
