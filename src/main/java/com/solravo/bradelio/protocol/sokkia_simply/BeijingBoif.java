/*
 * Passes true, true to the parent constructor; everything else is inherited.
 */
package com.solravo.bradelio.protocol.sokkia_simply;

/**
 * 北京博飞
 */
public class BeijingBoif extends SokkiaSimplyInterface {

    public BeijingBoif() {
        super(true, true);
    }

}
