package com.solravo.bradelio.protocol.leica_geocom;

/**
 * GeoMax Z-75
 */

public class GeoMax75  extends LeicaGeoComInterface {
}
