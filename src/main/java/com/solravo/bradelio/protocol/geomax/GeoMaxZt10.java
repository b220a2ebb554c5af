/*
 * Adds no members; all behaviour comes from its parent driver class.
 */
package com.solravo.bradelio.protocol.geomax;

/**
 * Geomax - zt10 / zt16
 */
public class GeoMaxZt10 extends GeoMaxZt10Interface {

    public GeoMaxZt10() {
        super();
    }

}
