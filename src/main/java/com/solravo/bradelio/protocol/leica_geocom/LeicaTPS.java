package com.solravo.bradelio.protocol.leica_geocom;

/**
 * Leica TPS1200
 */

public class LeicaTPS extends LeicaGeoComInterface {
}
