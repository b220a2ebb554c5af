/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * 马拓
 */
public class Mato extends SokkiaSimplyInterface {

    public Mato() {
        super(true, true);
    }

}
