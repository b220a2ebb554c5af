package com.solravo.bradelio.enums;

/**
 * Aiming mode: manual, or automatic target recognition (ATR).
 */
public enum AimModeEnum {

    /**
     * Manual aiming.
     */
    AIM_MODE_MANUAL,

    /**
     * Automatic aiming (ATR).
     */
    AIM_MODE_AUTO
}
