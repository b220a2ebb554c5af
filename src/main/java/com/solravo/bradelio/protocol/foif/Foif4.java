/*
 * Adds nothing to FoifSimpleInterface; commands and reply parsing are inherited.
 */
package com.solravo.bradelio.protocol.foif;

public class Foif4 extends FoifSimpleInterface {
}
