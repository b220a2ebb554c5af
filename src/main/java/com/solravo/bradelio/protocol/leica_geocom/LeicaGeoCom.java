/*
 * Concrete instrument type using LeicaGeoComInterface behaviour without any change.
 */
package com.solravo.bradelio.protocol.leica_geocom;

public class LeicaGeoCom extends LeicaGeoComInterface {
}
