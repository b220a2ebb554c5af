/*
 * Only the class identity differs from the parent; no method is overridden.
 */
package com.solravo.bradelio.protocol.nikon;

/**
 * trimble - trimble c
 */
public class Trimble extends NikonInterface {

    public Trimble() {
        super();
    }

}
