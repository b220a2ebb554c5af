/*
 * Passes true, false, true to the parent constructor and adds nothing else.
 */
package com.solravo.bradelio.protocol.sokkia_full;

/**
 * 尼康 - set
 */
public class NikonSET extends SokkiaFullInterface {

    public NikonSET() {
        super(true, false, true);
    }

}
