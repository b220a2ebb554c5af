/*
 * Adds nothing to FoifGeoComInterface; every behaviour is inherited as is.
 */
package com.solravo.bradelio.protocol.foif;

public class FoifAndroid extends FoifGeoComInterface {
}
