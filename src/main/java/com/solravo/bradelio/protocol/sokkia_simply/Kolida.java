/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * 科力达
 */
public class Kolida extends SokkiaSimplyInterface {

    public Kolida() {
        super(true, true);
    }

}
