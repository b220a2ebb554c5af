/*
 * Lists the total station types the program knows, giving each one a localized display name, a
 * numeric type code and a connection type value. Each display name is looked up once through
 * StringUtils.getString on a string resource when the enum class is first initialized, and is then
 * kept in a final field. The static valueOf(long) turns a numeric code back into a constant by
 * scanning all constants. The getters return the three fields. Declaration order does not follow
 * the codes, so lookups go by code and not by ordinal.
 */
package com.solravo.bradelio.enums;

import blankj.utilcode.util.StringUtils;

import bradelio.Rstring;

/**
 * 全站仪类型
 */
public enum BradeLioEnum {

    /**
     * 徕卡 - 3-分米
     */
    TOTAL_STATION_LEICA3(StringUtils.getString(Rstring.ts_type_leica3()), 0,   0),

    /**
     * 徕卡 - 4-厘米
     */
    TOTAL_STATION_LEICA4(StringUtils.getString(Rstring.ts_type_leica4()), 1,  0),

    /**
     * 徕卡 - 协议
     */
    TOTAL_STATION_LEICA_TPS(StringUtils.getString(Rstring.ts_type_leica_tps()), 2,   0),
    /**
     * 徕卡 - 协议geocom
     */
    TOTAL_STATION_LEICA_GEOCOM(StringUtils.getString(Rstring.ts_type_leica_geocom()), 24,   0),

    /**
     * alpha
     */
    TOTAL_STATION_ALPHA_T(StringUtils.getString(Rstring.ts_type_alpha()), 58,   1),
    /**
     * alpha - 安卓
     */
    TOTAL_STATION_ALPHA_ANDROID(StringUtils.getString(Rstring.ts_type_alpha_android()), 67,   0),

    /**
     * 拓普康
     */
    TOTAL_STATION_TOPCON(StringUtils.getString(Rstring.ts_type_topcon1()), 3,  0),

    /**
     * 拓普康 2
     */
    TOTAL_STATION_TOPCON2(StringUtils.getString(Rstring.ts_type_topcon2()), 4,  0),

    /**
     * 南方
     */
    TOTAL_STATION_SOUTH(StringUtils.getString(Rstring.ts_type_south1()), 5,   0),

    /**
     * 南方 2
     */
    TOTAL_STATION_SOUTH2(StringUtils.getString(Rstring.ts_type_south2()), 6,   0),

    /**
     * 南方 3
     */
    TOTAL_STATION_SOUTH3(StringUtils.getString(Rstring.ts_type_south3()), 7,   0),

    /**
     * 南方 4
     */
    TOTAL_STATION_SOUTH4(StringUtils.getString(Rstring.ts_type_south4()), 28,   0),

    /**
     * 南方 5
     */
    TOTAL_STATION_SOUTH5(StringUtils.getString(Rstring.ts_type_south5()), 35,   0),

    /**
     * 南方 - 安卓
     */
    TOTAL_STATION_SOUTH_5XX_ANDROID_BT(StringUtils.getString(Rstring.ts_type_south_android()), 51,   0),

    /**
     * 桑德
     */
    TOTAL_STATION_SANDING(StringUtils.getString(Rstring.ts_type_sanding()), 9,   0),
    /**
     * 桑德 2
     */
    TOTAL_STATION_SANDING2(StringUtils.getString(Rstring.ts_type_sanding2()), 60,   0),

    /**
     * 瑞德
     */
    TOTAL_STATION_RUIDE(StringUtils.getString(Rstring.ts_type_ruide()), 21,   0),

    /**
     * 瑞德 2
     */
    TOTAL_STATION_RUIDE2(StringUtils.getString(Rstring.ts_type_ruide2()), 37,   0),

    /**
     * 瑞德 - 安卓
     */
    TOTAL_STATION_RUIDE_ANDROID(StringUtils.getString(Rstring.ts_type_ruide_android()), 68,   0),

    /**
     * thinrad
     */
    TOTAL_STATION_THINRAD(StringUtils.getString(Rstring.ts_type_thinrad()), 70,   0),

    /**
     * thinrad 2
     */
    TOTAL_STATION_THINRAD2(StringUtils.getString(Rstring.ts_type_thinrad2()), 71,   0),

    /**
     * thinrad - 遥控
     */
    TOTAL_STATION_THINRAD_MOTOR(StringUtils.getString(Rstring.ts_type_thinrad_motor()), 74,   0),

    /**
     * 千图
     */
    TOTAL_STATION_QIANTU(StringUtils.getString(Rstring.ts_type_qiantu()), 72,   0),

    /**
     * 千图 2
     */
    TOTAL_STATION_QIANTU2(StringUtils.getString(Rstring.ts_type_qiantu2()), 73,   0),

    /**
     * 科力达
     */
    TOTAL_STATION_KOLIDA(StringUtils.getString(Rstring.ts_type_kolida()),        17,   0),

    /**
     * 科力达 2
     */
    TOTAL_STATION_KOLIDA2(StringUtils.getString(Rstring.ts_type_kolida2()),    65,   0),

    /**
     * 高新
     */
    TOTAL_STATION_GOWIN(StringUtils.getString(Rstring.ts_type_gowin()),        19,   0),

    /**
     * foif
     */
    TOTAL_STATION_FOIF(StringUtils.getString(Rstring.ts_type_foif1()),         10,  0),

    /**
     * foif 2
     */
    TOTAL_STATION_FOIF2_SD(StringUtils.getString(Rstring.ts_type_foif2()),        11,   0),

    /**
     * foif 3
     */
    TOTAL_STATION_FOIF3(StringUtils.getString(Rstring.ts_type_foif3()),        29,   0),

    /**
     * foif 4
     */
    TOTAL_STATION_FOIF4_SD(StringUtils.getString(Rstring.ts_type_foif4()),        30,  0),


    /**
     * foif - 遥控
     */
    TOTAL_STATION_FOIF_MOTOR(StringUtils.getString(Rstring.ts_type_foif_motor()),        33,  0),


    /**
     * foif - 安卓
     */
    TOTAL_STATION_FOIF_ANDROID(StringUtils.getString(Rstring.ts_type_foif_android()),        34,   1),



    /**
     * 索佳
     */
    TOTAL_STATION_SOKKIA(StringUtils.getString(Rstring.ts_type_sokkia()),         8,   0),

    /**
     * 索佳 - 遥控
     */
    TOTAL_STATION_SOKKIA_MOTOR(StringUtils.getString(Rstring.ts_type_sokkia_auto()),         25,   0),

    /**
     * 宾得
     */
    TOTAL_STATION_PENTAX(StringUtils.getString(Rstring.ts_type_pentax1()),         12,   0),

    /**
     * 宾得 2
     */
    TOTAL_STATION_PENTAX2(StringUtils.getString(Rstring.ts_type_pentax2()),         13,   0),

    /**
     * 宾得 - ATX
     * */
    TOTAL_STATION_PENTAX_ATX(StringUtils.getString(Rstring.ts_type_pentax_atx()),         62,   1),


    /**
     * 宾得 - X100
     * */
    TOTAL_STATION_PENTAX_X100(StringUtils.getString(Rstring.ts_type_pentax_x100()),         54,   0),

    /**
     * Geomax
     */
    TOTAL_STATION_GEOMAX(StringUtils.getString(Rstring.ts_type_geomax1()),         14,   0),

    /**
     * Geomax 2
     */
    TOTAL_STATION_GEOMAX2(StringUtils.getString(Rstring.ts_type_geomax2()),         15,   0),

    /**
     * Geomax - ZT30
     */
    TOTAL_STATION_GEOMAX_ZT30(StringUtils.getString(Rstring.ts_type_geomax_zt30()),        16,  0),

    /**
     * Geomax - ZT30 pro ultra
     */
    TOTAL_STATION_GEOMAX_ZT30_PRO(StringUtils.getString(Rstring.ts_type_geomax_zt30_pro_ultra()),        55,   1),

    /**
     * Geomax - zt10 / zt16
     */
    TOTAL_STATION_GEOMAX_ZT10_ZT16(StringUtils.getString(Rstring.ts_type_geomax_zt10()),        45,   2),

    /**
     * Geomax - zoom75
     */
    TOTAL_STATION_GEOMAX_ZOOM75(StringUtils.getString(Rstring.ts_type_geomax_zoom_75()),        63,  0),

    /**
     * Geomax - zoom95
     */
    TOTAL_STATION_GEOMAX_ZOOM95(StringUtils.getString(Rstring.ts_type_geomax_zoom_95()),        64,  0),

    /**
     * 莫兴 - mt20
     */
    TOTAL_STATION_MOXING_MT20(StringUtils.getString(Rstring.ts_type_moxing_mt20()),   46,   2),

    /**
     * 尼康
     */
    TOTAL_STATION_NIKON(StringUtils.getString(Rstring.ts_type_nikon()),         18,   0),
    /**
     * 尼康 - set
     */
    TOTAL_STATION_NIKON_SET(StringUtils.getString(Rstring.ts_type_nikon_set()),         36,   0),

    /**
     * johanna
     */
    TOTAL_STATION_JOHANNA(StringUtils.getString(Rstring.ts_type_johanna()),         26,   0),

    /**
     * 博飞
     */
    TOTAL_STATION_BOIF(StringUtils.getString(Rstring.ts_type_boif()),         20,   0),

    /**
     * 北京博飞
     */
    TOTAL_STATION_BJ_BOIF(StringUtils.getString(Rstring.ts_type_bj_boif()),         43,   0),

    /**
     * 海韵博飞
     */
    TOTAL_STATION_HAIYUN_BOIF(StringUtils.getString(Rstring.ts_type_haiyun_boif()),   44,   0),



    /**
     * 博飞同力
     */
    TOTAL_STATION_BOIF_TONGLI(StringUtils.getString(Rstring.ts_type_boif_tongli()),   56,   0),

    /**
     * 中海达
     */
    TOTAL_STATION_ZHD(StringUtils.getString(Rstring.ts_type_hitarget()),   22,   0),

    /**
     * 中海达 - 安卓
     */
    TOTAL_STATION_ZHD_ANDROID(StringUtils.getString(Rstring.ts_type_hitarget()),   69,   0),


    /**
     * 马拓
     */
    TOTAL_STATION_MATO(StringUtils.getString(Rstring.ts_type_mato()),          38,   0),

    /**
     * 马拓 2
     */
    TOTAL_STATION_MATO_2(StringUtils.getString(Rstring.ts_type_mato_2()),      48,   0),

    /**
     * trimble - trimble c
     */
    TOTAL_STATION_TRIMBLE_C(StringUtils.getString(Rstring.ts_type_trimble_c()),      39,   0),
    /**
     * trimble - s8
     */
    TOTAL_STATION_TRIMBLE_S8(StringUtils.getString(Rstring.ts_type_trimble_s8()),      59,   0),
    /**
     * trimble - TPCOM
     */
    TOTAL_STATION_TRIMBLE_TPCOM(StringUtils.getString(Rstring.ts_type_trimble_tpcom()),      61,   6),

    /**
     * focus
     */
    TOTAL_STATION_FOCUS(StringUtils.getString(Rstring.ts_type_focus()),        51,   0),

    /**
     * newmap
     */
    TOTAL_STATION_NEWMAP(StringUtils.getString(Rstring.ts_type_newmap()),      40,  0),

    /**
     * huace - 华测
     */
    TOTAL_STATION_HUACE(StringUtils.getString(Rstring.ts_type_huace()),        41,   0),
    /**
     * tjop
     */
    TOTAL_STATION_TJOP(StringUtils.getString(Rstring.ts_type_tjop()),        42,   0),

    /**
     * ufo - T5
     */
    TOTAL_STATION_UFO_T5(StringUtils.getString(Rstring.ts_type_ufo_t5()),        47,   0),

    /**
     * situoli
     */
    TOTAL_STATION_SITUOLI(StringUtils.getString(Rstring.ts_type_situoli()), 32, 1) ,

    /**
     * situoli - r3
     */
    TOTAL_STATION_SITUOLI_R3(StringUtils.getString(Rstring.ts_type_situoli_r3()), 53, 1) ,

    /**
     * GEODIMETER
     */
    TOTAL_STATION_GEODIMETER(StringUtils.getString(Rstring.ts_type_geodimeter()), 31, 0) ,

    /**
     * GEODIMETER 2
     */
    TOTAL_STATION_GEODIMETER2(StringUtils.getString(Rstring.ts_type_geodimeter2()), 66, 0) ,

    /**
     * BOXIN
     */
    TOTAL_STATION_BOXIN(StringUtils.getString(Rstring.ts_type_boxin()), 49, 0) ,

    /**
     * beiyi_survey(北一测绘)
     */
    TOTAL_STATION_BEIYI_SURVEY(StringUtils.getString(Rstring.ts_type_beiyi_survey()), 57, 0) ;

    /**
     * Set once from the resource lookup in the constant's initializer, so it holds whatever text
     * that lookup returned when the class was first loaded.
     */
    private final String name; //全站仪品牌名
    /**
     * Numeric code matched by valueOf(long). Codes run from 0 to 74 but have gaps and do not
     * follow declaration order; for example, TOTAL_STATION_LEICA_GEOCOM has code 24 and sits
     * between codes 2 and 58. Neither ordinal() nor position in values() can stand in for it.
     */
    private final long value; //类型值
    /**
     * Only the values 0, 1, 2 and 6 occur in the constants. This enum stores and returns the
     * number without interpreting it.
     */
    private final int connectTypeValue; //连接类型

    /**
     * Enum constructors run once per constant during class initialization, in declaration order.
     * The arguments are stored as given, with no check on the code or the connection value.
     */
    BradeLioEnum(String name, long value, int connectTypeValue) {
        this.name = name;
        this.value = value;
        this.connectTypeValue = connectTypeValue;
    }

    /**
     * Scans values() for the constant identical to this one and returns that constant's name.
     * Because values() contains every constant, a match is always found, and the result is the
     * same as this.name.
     */
    public String getName() {
        for (int i = 0; i < BradeLioEnum.values().length; i++) {
            // Identity comparison is enough because each enum constant exists exactly once.
            if (this == BradeLioEnum.values()[i]) {
                return BradeLioEnum.values()[i].name;
            }
        }
        // Needed so every path returns a value; the loop above returns first for every constant.
        return this.name;
    }

    /**
     * Pairs with valueOf(long): for example, valueOf(TOTAL_STATION_TOPCON.getValue()) scans for
     * code 3 and returns TOTAL_STATION_TOPCON.
     */
    public long getValue() {
        return this.value;
    }

    /**
     * Returned exactly as passed to the constructor; nothing in this enum reads it.
     */
    public int getConnectTypeValue() {
        return this.connectTypeValue;
    }

    /**
     * 按类型值查找，找不到时返回 TOTAL_STATION_LEICA3
     */
    public static BradeLioEnum valueOf(long value) {
        // Overloads the inherited valueOf(String) with a long parameter. It scans constants in
        // declaration order and returns the first whose code equals the argument, so the cost
        // grows with the number of constants.
        for (int i = 0; i < BradeLioEnum.values().length; i++) {
            // Example: value 24 fails against LEICA3 (0), LEICA4 (1) and LEICA_TPS (2), then
            // matches TOTAL_STATION_LEICA_GEOCOM, which is returned.
            if (value == BradeLioEnum.values()[i].getValue()) {
                return BradeLioEnum.values()[i];
            }
        }
        // A code that no constant carries, such as 50 or any negative number, ends here. The
        // result is identical to looking up code 0, so callers cannot tell an unknown code from
        // TOTAL_STATION_LEICA3.
        return TOTAL_STATION_LEICA3;
    }
}
