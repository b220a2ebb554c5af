/*
 * Passes true upward and overrides nothing, so it behaves as its parent.
 */
package com.solravo.bradelio.protocol.leica_gsi;

/**
 * 桑德
 */
public class Sanding extends LeicaGsiInterface {

    public Sanding() {
        super(true);
    }

}
