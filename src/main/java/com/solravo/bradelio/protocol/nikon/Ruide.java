/*
 * A distinct type with no members beyond a constructor calling its parent.
 */
package com.solravo.bradelio.protocol.nikon;

/**
 * 瑞德
 */
public class Ruide extends NikonInterface {

    public Ruide() {
        super();
    }

}
