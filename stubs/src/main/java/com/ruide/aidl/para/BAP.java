/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses.
 */
package com.ruide.aidl.para;

/**
 * Parameter types of the basic application services (IBaseFuncService).
 */
public class BAP {

    private BAP() {
    }

    /**
     * Target type: with a reflector or reflector-less.
     */
    public enum TargetType {
        BAP_REFL_USE,
        BAP_REFL_LESS
    }

    /**
     * Prism types the instrument knows.
     */
    public enum PrismType {
        BAP_PRISM_ROUND,
        BAP_PRISM_MINI,
        BAP_PRISM_TAPE,
        BAP_PRISM_360,
        BAP_PRISM_360_MINI,
        BAP_PRISM_MINI_ZERO,
        BAP_PRISM_NDS_TAPE,
        BAP_PRISM_GRZ121_ROUND,
        BAP_PRISM_MA_MPR122
    }
}
