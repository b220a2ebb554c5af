/*
 * Differs from its siblings only by passing true, true, false to the parent.
 */
package com.solravo.bradelio.protocol.sokkia_full;

/**
 * 索佳 - 遥控
 */
public class SokkiaMotor extends SokkiaFullInterface {

    public SokkiaMotor() {
        super(true, true, false);
    }

}
