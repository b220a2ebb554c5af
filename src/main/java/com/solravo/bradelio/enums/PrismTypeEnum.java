/*
 * Lists reflector targets, each pairing a fixed constant in millimetres with a ReflectorTypeEnum;
 * both are set once by the constructor and never change.
 */
package com.solravo.bradelio.enums;

/**
 * Prism type, with its prism constant in millimetres and the kind of reflector it is.
 */
public enum PrismTypeEnum {

    /**
     * Round prism.
     */
    PRISM_ROUND(0, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * Mini prism.
     */
    PRISM_MINI(17.5, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * Reflective tape.
     */
    PRISM_TAPE(34.4, ReflectorTypeEnum.REFLECTOR_TAP),

    /**
     * 360° prism.
     */
    PRISM_360(23.1, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * 360° mini prism.
     */
    PRISM_360_MINI(30, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * Mini prism with constant 0.
     */
    PRISM_MINI_ZERO(0, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * User prism (Ruide); the constant is the user constant kept in TsConfig.
     */
    PRISM_USER(0, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * NDS reflective tape.
     */
    PRISM_NDS_TAPE(34.4, ReflectorTypeEnum.REFLECTOR_TAP),

    /**
     * GRZ121 round prism.
     */
    PRISM_GRZ121_ROUND(0, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * MA MPR122 prism.
     */
    PRISM_MA_MPR122(34.4, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * Any surface (reflectorless). Neither prism nor tape, so the prism-constant searches of the
     * drivers never pick it.
     */
    ANY_SURFACE(34.4, ReflectorTypeEnum.REFLECTOR_UNDEFINED),

    /**
     * FOIF round prism, constant 0.
     */
    FOIF_PRISM_ROUND_0(0, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * FOIF round prism, constant -30. The instruments report it as -30 (Alpha: "-0.0300").
     */
    FOIF_PRISM_ROUND_30(-30, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * Alpha round prism, constant -30: a reply of "-0.0300" (times 1000) matches it.
     */
    ALPHA_PRISM_ROUND_30(-30, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * ZHD round prism, constant -30.
     */
    ZHD_PRISM_ROUND_30(-30, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * User round prism; the constant is the user constant kept in TsConfig.
     */
    PRISM_USER_ROUND(0, ReflectorTypeEnum.REFLECTOR_PRISM),

    /**
     * User tape; the constant is the user constant kept in TsConfig.
     */
    PRISM_USER_TAPE(0, ReflectorTypeEnum.REFLECTOR_TAP),

    /**
     * User reflectorless target.
     */
    PRISM_USER_ANY_SURFACE(0, ReflectorTypeEnum.REFLECTOR_UNDEFINED);

    /**
     * Values repeat: eight types hold 0, four hold 34.4 and three hold -30, so a lookup by
     * constant alone is ambiguous and a loop over values() meets the candidates in declaration
     * order.
     */
    private final double absConstant; //棱镜常数，毫米
    /**
     * 34.4 appears with prism, tape and undefined kinds alike, so matching also on this field is
     * what separates them.
     */
    private final ReflectorTypeEnum reflectorType; //反射体类型

    PrismTypeEnum(double absConstant, ReflectorTypeEnum reflectorType) {
        this.absConstant = absConstant;
        this.reflectorType = reflectorType;
    }

    /**
     * Prism constant in millimetres. For the user types it is 0: their constant is
     * TsConfig.getUserAbsConstant().
     */
    public double getAbsConstant() {
        // Millimetres as declared: a reading in metres such as 0.0175 must be multiplied by 1000
        // before comparing with PRISM_MINI's 17.5; negative values such as -30 are kept as given.
        return absConstant;
    }

    /**
     * Fixed per constant; the user types get PRISM, TAP or UNDEFINED by which constant is chosen,
     * not by any setting.
     */
    public ReflectorTypeEnum getReflectorType() {
        return reflectorType;
    }
}
