/*
 * Same arguments, true, false, true, as its sibling above; no other code.
 */
package com.solravo.bradelio.protocol.sokkia_full;

/**
 * 索佳
 */
public class Sokkia extends SokkiaFullInterface {

    public Sokkia() {
        super(true, false, true);
    }

}
