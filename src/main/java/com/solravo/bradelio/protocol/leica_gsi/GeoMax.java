/*
 * Passes true to the parent constructor and otherwise inherits everything unchanged.
 */
package com.solravo.bradelio.protocol.leica_gsi;

/**
 * Geomax
 */
public class GeoMax extends LeicaGsiInterface {

    public GeoMax() {
        super(true);
    }

}
