/*
 * Driver built on SokkiaSimplyInterface, adding only the constructor flags true, true.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * johanna
 */
public class Johanna extends SokkiaSimplyInterface {

    public Johanna() {
        super(true, true);
    }

}
