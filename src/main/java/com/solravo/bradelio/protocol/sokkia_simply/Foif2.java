/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * foif 2
 */
public class Foif2 extends SokkiaSimplyInterface {

    public Foif2() {
        super(true, true);
    }

}
