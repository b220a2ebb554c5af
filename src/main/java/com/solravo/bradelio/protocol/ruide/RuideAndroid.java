/*
 * Adds no members; all behaviour comes from its parent class.
 */
package com.solravo.bradelio.protocol.ruide;

/**
 * 瑞德 - 安卓
 */
public class RuideAndroid extends Ruide340Interface {

    public RuideAndroid() {
        super();
    }

}
