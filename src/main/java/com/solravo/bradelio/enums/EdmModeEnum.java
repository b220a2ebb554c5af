/*
 * Lists the distance-measurement modes, each with two fixed flags that callers test instead of
 * matching constants by name.
 */
package com.solravo.bradelio.enums;

/**
 * EDM (distance measurement) mode.
 */
public enum EdmModeEnum {

    /**
     * Ordinal values and values() order follow this declaration order.
     */
    EDM_MODE_NOT_USED(false, false),

    EDM_SINGLE_TAPE_ONCE(false, false),

    EDM_SINGLE_STANDARD(false, false),

    EDM_SINGLE_FAST(false, false),

    EDM_SINGLE_LONG_RANGE(false, false),

    EDM_SINGLE_REF_LESS_LONG_RANGE(false, false),

    EDM_CONT_STANDARD(true, false),

    EDM_CONT_DYNAMIC(true, false),

    EDM_CONT_REF_LESS(true, false),

    EDM_CONT_FAST(true, false),

    EDM_AVERAGE_IR(false, true),

    EDM_AVERAGE_REF_LESS(false, true),

    EDM_AVERAGE_LONG_RANGE(false, true),

    /**
     * The two precise modes, like the single modes and EDM_MODE_NOT_USED, have both flags false.
     */
    EDM_PRECISE_PRISM_TS30(false, false),

    EDM_PRECISE_TAPE_TS30(false, false);

    /**
     * No constant sets both flags, so isContinue() and isAverage() are never both true for one
     * mode.
     */
    private final boolean isContinue; //连续测量
    private final boolean isAverage; //平均测量

    EdmModeEnum(boolean isContinue, boolean isAverage) {
        this.isContinue = isContinue;
        this.isAverage = isAverage;
    }

    /**
     * True for the continuous (tracking) modes, the EDM_CONT_* constants.
     */
    public boolean isContinue() {
        return isContinue;
    }

    /**
     * True for the averaging modes, the EDM_AVERAGE_* constants.
     */
    public boolean isAverage() {
        return isAverage;
    }
}
