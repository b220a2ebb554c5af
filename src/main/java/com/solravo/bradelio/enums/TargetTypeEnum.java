/*
 * Two target types carrying no data; callers compare them by identity.
 */
package com.solravo.bradelio.enums;

/**
 * Target type: with a reflector, or reflectorless.
 */
public enum TargetTypeEnum {

    REFLECTOR_USE,

    REFLECTOR_LESS
}
