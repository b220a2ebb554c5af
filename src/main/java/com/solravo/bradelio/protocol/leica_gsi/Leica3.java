/*
 * Only forwards true to the parent constructor; all methods are inherited.
 */
package com.solravo.bradelio.protocol.leica_gsi;

/**
 * 徕卡 - 3-分米
 */
public class Leica3 extends LeicaGsiInterface {

    public Leica3() {
        super(true);
    }

}
