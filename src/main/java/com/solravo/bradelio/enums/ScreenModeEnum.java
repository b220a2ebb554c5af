/*
 * Two screen modes with no attached codes; only identity distinguishes them.
 */
package com.solravo.bradelio.enums;

/**
 * Screen mode of the instrument.
 */
public enum ScreenModeEnum {

    DOUBLE_SCREEN,

    SINGLE_SCREEN
}
