/*
 * Declares only a no-argument constructor; everything else is inherited.
 */
package com.solravo.bradelio.protocol.nikon;

/**
 * 尼康
 */
public class Nikon extends NikonInterface {

    public Nikon() {
        super();
    }

}
