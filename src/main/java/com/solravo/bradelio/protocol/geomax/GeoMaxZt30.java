/*
 * Shares its parent with two sibling classes here and adds nothing to it.
 */
package com.solravo.bradelio.protocol.geomax;

/**
 * Geomax - ZT30
 */
public class GeoMaxZt30 extends GeoMaxZt10Interface {

    public GeoMaxZt30() {
        super();
    }

}
