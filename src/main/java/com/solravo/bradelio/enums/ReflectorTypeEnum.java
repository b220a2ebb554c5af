package com.solravo.bradelio.enums;

/**
 * Kind of reflector a prism type stands for.
 */
public enum ReflectorTypeEnum {

    /**
     * No reflector (reflectorless targets).
     */
    REFLECTOR_UNDEFINED,

    /**
     * A prism.
     */
    REFLECTOR_PRISM,

    /**
     * Reflective tape (sheet).
     */
    REFLECTOR_TAP
}
