package com.solravo.bradelio.protocol.leica_geocom;

/**
 * GeoMax Z-95
 */

public class GeoMax95  extends LeicaGeoComInterface {
}
