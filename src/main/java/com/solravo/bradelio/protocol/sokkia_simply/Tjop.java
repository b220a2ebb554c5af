/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * tjop
 */
public class Tjop extends SokkiaSimplyInterface {

    public Tjop() {
        super(true, true);
    }

}
