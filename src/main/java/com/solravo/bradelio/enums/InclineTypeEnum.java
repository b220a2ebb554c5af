/*
 * Names the three tilt-compensation settings and ties each to a fixed int code.
 */
package com.solravo.bradelio.enums;

/**
 * Tilt compensation: off, single axis or dual axis.
 */
public enum InclineTypeEnum {

    OFF(0),

    SINGLE(1),

    DUAL(2);

    private final int code; //代码

    InclineTypeEnum(int code) {
        this.code = code;
    }

    /**
     * Looks up a constant by its code: 0 OFF, 1 SINGLE, 2 DUAL. Any other code gives OFF. Enum's
     * own valueOf(String) exists alongside this overload.
     */
    public static InclineTypeEnum valueOf(int code) {
        // Linear scan of values(): valueOf(2) returns DUAL, while valueOf(3) or valueOf(-1) finds
        // no match and falls through to OFF.
        for (InclineTypeEnum inclineType : InclineTypeEnum.values()) {
            if (inclineType.code == code) {
                return inclineType;
            }
        }
        return OFF;
    }
}
