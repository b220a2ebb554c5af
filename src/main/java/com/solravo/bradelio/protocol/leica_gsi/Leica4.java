/*
 * Adds no code beyond passing true to the parent constructor.
 */
package com.solravo.bradelio.protocol.leica_gsi;

/**
 * 徕卡 - 4-厘米
 */
public class Leica4 extends LeicaGsiInterface {

    public Leica4() {
        super(true);
    }

}
