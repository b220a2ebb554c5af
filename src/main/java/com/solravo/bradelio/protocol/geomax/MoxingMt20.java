/*
 * Only a no-argument constructor; every method is inherited from the parent.
 */
package com.solravo.bradelio.protocol.geomax;

/**
 * 莫兴 - mt20
 */
public class MoxingMt20 extends GeoMaxZt10Interface {

    public MoxingMt20() {
        super();
    }

}
