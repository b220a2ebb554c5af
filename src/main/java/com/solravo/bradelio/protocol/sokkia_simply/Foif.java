/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * foif
 */
public class Foif extends SokkiaSimplyInterface {

    public Foif() {
        super(true, true);
    }

}
