/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * 瑞德 2
 */
public class Ruide2 extends SokkiaSimplyInterface {

    public Ruide2() {
        super(true, true);
    }

}
