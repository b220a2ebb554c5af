/*
 * Keeps one process-wide settings object for the total station driver and persists it field by
 * field to private SharedPreferences. The first getInstance() call builds it and loads saved
 * values over the field initializers; setters never save, so save() must be called for a change to
 * outlive the process. Several readers, getHr() and the EDM getters among them, derive their
 * result from targetType and continuously. The order in which those two flags and the values are
 * set therefore decides which slot a write lands in and which slot a read returns.
 */
package com.solravo.bradelio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.solravo.bradelio.enums.AimModeEnum;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.SetupStationModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import java.util.Date;

import blankj.utilcode.util.Utils;

/**
 * 全站仪配置
 * <p>
 * One shared instance holds the settings of the total station. save() keeps them in the
 * SharedPreferences "ts_config", and getInstance() reads them back when it first creates the
 * instance. Some values are written under one name and read under another:
 * <ul>
 * <li>the station is one store: setStationX/Y/Z, read back by getStation();</li>
 * <li>getHr()/setHr() act on the height of the current target type (refUseHr or refLessHr);</li>
 * <li>setTempPressAuto(auto) and setTemperatureManual(manual) are one setting, manual = !auto;</li>
 * <li>the EDM modes are one store of four values, by target type and by single or continuous:
 * the *EdmConfig values, which every getEdmMode/setEdmMode form and getRefUseEdmMode/
 * getRefLessEdmMode read and write.</li>
 * </ul>
 */
public class TsConfig {

    /**
     * Name of the private SharedPreferences file that save() writes and load() reads.
     */
    private static final String PREFERENCES_NAME = "ts_config";

    /**
     * Created once by getInstance(), which is synchronized, so concurrent first calls cannot build
     * two instances.
     */
    private static TsConfig instance;

    /**
     * The instrument type BradeLio.getInstance() builds a driver for. Null until the app sets it
     * (or a saved value is read back).
     */
    public BradeLioEnum lastTsType;

    // 测站
    private double stationX;
    /**
     * Each station coordinate is saved under its own key; getStation() combines the three.
     */
    private double stationY;
    private double stationZ;
    private String stationName = "";
    private double hi; //仪器高，米
    private double angleDifference; //方位角差，弧度
    private boolean nez = true;
    private String prefixX = "";
    private String prefixY = "";
    private String prefixZ = "";
    /**
     * The default is setup in the application on a known back sight, that is, mode IN_APPLICATION.
     */
    private SetupStationMethodEnum setupStationMethod = SetupStationMethodEnum.APP_SETUP_KNOWN_BACK_SIGHT;

    // 目标、棱镜、测距模式
    private TargetTypeEnum targetType = TargetTypeEnum.REFLECTOR_USE;
    private PrismTypeEnum refUsePrismType = PrismTypeEnum.PRISM_ROUND;
    private double userAbsConstant; //自定义棱镜常数，毫米
    /**
     * The four EDM slots: reflector and reflectorless, each with a single and a continuous mode.
     * Only the reflectorless continuous slot starts at EDM_CONT_REF_LESS; the other three start at
     * a standard mode.
     */
    private EdmModeEnum refUseSingleEdmConfig = EdmModeEnum.EDM_SINGLE_STANDARD;
    private EdmModeEnum refUseContEdmConfig = EdmModeEnum.EDM_CONT_STANDARD;
    private EdmModeEnum refLessSingleEdmConfig = EdmModeEnum.EDM_SINGLE_STANDARD;
    private EdmModeEnum refLessContEdmConfig = EdmModeEnum.EDM_CONT_REF_LESS;
    /**
     * Picks the continuous or the single slot in every EDM getter that takes no explicit flag.
     * setEdmMode never changes it, so storing a continuous mode while this is false leaves
     * getEdmMode() returning the single slot.
     */
    private boolean continuously;
    /**
     * Saved and loaded like the rest; zero until set.
     */
    private int edmAvgTimes;

    // 目标高，米
    private double refUseHr;
    /**
     * Only one of refUseHr and refLessHr is active at a time, chosen by targetType in getHr() and
     * setHr().
     */
    private double refLessHr;

    // 仪器设置
    private InclineTypeEnum inclineType = InclineTypeEnum.DUAL;
    private boolean verTopZero = true;
    private boolean laserOn;
    private boolean ldpOn;
    /**
     * Brightness defaults to 50 when nothing was saved.
     */
    private int ldpLightPercent = 50;
    private AimModeEnum aimMode = AimModeEnum.AIM_MODE_AUTO;
    private ScreenModeEnum screenMode = ScreenModeEnum.SINGLE_SCREEN;
    private boolean horAngleCorrect;
    /**
     * Fixed at 100 ms: the field is final, is neither saved nor loaded, and getCommDelay() returns
     * this same object every time.
     */
    private final CommDelay commDelay = new CommDelay(100);

    // 气象、比例
    private double temperature = 20; //摄氏度
    private double pressure = 1013.25; //百帕
    private double humidity = 60; //百分比
    /**
     * False by default, so temperature and pressure count as entered by hand until this is set
     * otherwise.
     */
    private boolean tempPressAuto;
    private double refractiveIndex = 0.14;
    private double scaleFactor = 1;
    private double projPpm;

    // 仪器信息
    private String model = "";
    private String instrumentSn = "";
    /**
     * Null until set; save() removes the key of a null date, and load() turns a missing key back
     * into null.
     */
    private Date expireDate;
    private Date intlExpireDate;
    private Date currentDate;

    /**
     * How the station is set up: the first two on the total station, the last two in the
     * application.
     */
    public enum SetupStationMethodEnum {

        /**
         * Set up on the total station; the app skips it.
         */
        TS_DONE_SKIP(SetupStationModeEnum.ON_TOTAL_STATION),

        /**
         * Set up on the total station; the app takes over its values.
         */
        TS_DONE_INPUT_INTO_APP(SetupStationModeEnum.ON_TOTAL_STATION),

        /**
         * Set up in the app on a known back sight.
         */
        APP_SETUP_KNOWN_BACK_SIGHT(SetupStationModeEnum.IN_APPLICATION),

        /**
         * Set up in the app by resection.
         */
        APP_SETUP_RESECTION(SetupStationModeEnum.IN_APPLICATION);

        /**
         * Groups the four methods into the two places where a station can be set up; getMode()
         * exposes the group.
         */
        private final SetupStationModeEnum mode;

        SetupStationMethodEnum(SetupStationModeEnum mode) {
            this.mode = mode;
        }

        public SetupStationModeEnum getMode() {
            return mode;
        }
    }

    /**
     * Delay between two commands sent back to back, in milliseconds.
     */
    public static final class CommDelay {

        /**
         * Immutable: a different delay needs a new CommDelay.
         */
        private final long value;

        public CommDelay(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    private TsConfig() {
    }

    /**
     * The first call creates the instance and reads the saved settings into it.
     */
    public static synchronized TsConfig getInstance() {
        // load() runs only here, once per process, so values that other code writes to the
        // preferences later are not read again. If no application exists at this first call,
        // load() returns early and the defaults stay for the life of the instance.
        if (instance == null) {
            instance = new TsConfig();
            instance.load();
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        Application app = Utils.getApp();
        // Null before an application exists; save() and load() then do nothing.
        if (app == null) {
            return null;
        }
        return app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps all settings in SharedPreferences. Enums, lastTsType included, are stored by name,
     * doubles as their long bits and dates as milliseconds.
     */
    public synchronized void save() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            // Without an application nothing is written and no error is reported.
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // A null type removes the key, so a later load() leaves lastTsType null instead of reading
        // back an older type.
        if (lastTsType == null) {
            editor.remove("lastTsType");
        } else {
            editor.putString("lastTsType", lastTsType.name());
        }

        // Doubles are stored as their raw 64-bit pattern because SharedPreferences only offers a
        // float type, which would lose digits of values such as station coordinates.
        putDouble(editor, "stationX", stationX);
        putDouble(editor, "stationY", stationY);
        putDouble(editor, "stationZ", stationZ);
        editor.putString("stationName", stationName);
        putDouble(editor, "hi", hi);
        putDouble(editor, "angleDifference", angleDifference);
        editor.putBoolean("nez", nez);
        editor.putString("prefixX", prefixX);
        editor.putString("prefixY", prefixY);
        editor.putString("prefixZ", prefixZ);
        // Enums are stored by name, so reordering constants keeps older saves readable, and a
        // renamed constant falls back to its default on load.
        putEnum(editor, "setupStationMethod", setupStationMethod);

        putEnum(editor, "targetType", targetType);
        putEnum(editor, "refUsePrismType", refUsePrismType);
        putDouble(editor, "userAbsConstant", userAbsConstant);
        putEnum(editor, "refUseSingleEdmConfig", refUseSingleEdmConfig);
        putEnum(editor, "refUseContEdmConfig", refUseContEdmConfig);
        putEnum(editor, "refLessSingleEdmConfig", refLessSingleEdmConfig);
        putEnum(editor, "refLessContEdmConfig", refLessContEdmConfig);
        editor.putBoolean("continuously", continuously);
        editor.putInt("edmAvgTimes", edmAvgTimes);

        putDouble(editor, "refUseHr", refUseHr);
        putDouble(editor, "refLessHr", refLessHr);

        putEnum(editor, "inclineType", inclineType);
        editor.putBoolean("verTopZero", verTopZero);
        editor.putBoolean("laserOn", laserOn);
        editor.putBoolean("ldpOn", ldpOn);
        editor.putInt("ldpLightPercent", ldpLightPercent);
        putEnum(editor, "aimMode", aimMode);
        putEnum(editor, "screenMode", screenMode);
        editor.putBoolean("horAngleCorrect", horAngleCorrect);

        putDouble(editor, "temperature", temperature);
        putDouble(editor, "pressure", pressure);
        putDouble(editor, "humidity", humidity);
        editor.putBoolean("tempPressAuto", tempPressAuto);
        putDouble(editor, "refractiveIndex", refractiveIndex);
        putDouble(editor, "scaleFactor", scaleFactor);
        putDouble(editor, "projPpm", projPpm);

        editor.putString("model", model);
        editor.putString("instrumentSn", instrumentSn);
        putDate(editor, "expireDate", expireDate);
        putDate(editor, "intlExpireDate", intlExpireDate);
        putDate(editor, "currentDate", currentDate);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so save() returns before the file is written.
        editor.apply();
    }

    /**
     * Reads the saved settings; a setting never saved keeps its default.
     */
    private void load() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        // A key stored as a Long is mapped through BradeLioEnum.valueOf(long); otherwise it is
        // read as a name, and an unknown name gives the fallback constant. The raw type is checked
        // first because getString on a Long value throws ClassCastException. The next save()
        // rewrites the key as a name.
        if (preferences.contains("lastTsType")) {
            // An older save holds the type's code instead, which reads Focus as South 5XX.
            lastTsType = preferences.getAll().get("lastTsType") instanceof Long ? BradeLioEnum.valueOf(preferences.getLong("lastTsType", 0))
                    : getEnum(preferences, "lastTsType", BradeLioEnum.TOTAL_STATION_LEICA3);
        }

        // Every read passes the current field value as its default, so a key that was never saved
        // keeps the field initializer; for example, pressure stays 1013.25.
        stationX = getDouble(preferences, "stationX", stationX);
        stationY = getDouble(preferences, "stationY", stationY);
        stationZ = getDouble(preferences, "stationZ", stationZ);
        stationName = preferences.getString("stationName", stationName);
        hi = getDouble(preferences, "hi", hi);
        angleDifference = getDouble(preferences, "angleDifference", angleDifference);
        nez = preferences.getBoolean("nez", nez);
        prefixX = preferences.getString("prefixX", prefixX);
        prefixY = preferences.getString("prefixY", prefixY);
        prefixZ = preferences.getString("prefixZ", prefixZ);
        setupStationMethod = getEnum(preferences, "setupStationMethod", setupStationMethod);

        targetType = getEnum(preferences, "targetType", targetType);
        refUsePrismType = getEnum(preferences, "refUsePrismType", refUsePrismType);
        userAbsConstant = getDouble(preferences, "userAbsConstant", userAbsConstant);
        refUseSingleEdmConfig = getEnum(preferences, "refUseSingleEdmConfig", refUseSingleEdmConfig);
        refUseContEdmConfig = getEnum(preferences, "refUseContEdmConfig", refUseContEdmConfig);
        refLessSingleEdmConfig = getEnum(preferences, "refLessSingleEdmConfig", refLessSingleEdmConfig);
        refLessContEdmConfig = getEnum(preferences, "refLessContEdmConfig", refLessContEdmConfig);
        continuously = preferences.getBoolean("continuously", continuously);
        edmAvgTimes = preferences.getInt("edmAvgTimes", edmAvgTimes);

        refUseHr = getDouble(preferences, "refUseHr", refUseHr);
        refLessHr = getDouble(preferences, "refLessHr", refLessHr);

        inclineType = getEnum(preferences, "inclineType", inclineType);
        verTopZero = preferences.getBoolean("verTopZero", verTopZero);
        laserOn = preferences.getBoolean("laserOn", laserOn);
        ldpOn = preferences.getBoolean("ldpOn", ldpOn);
        ldpLightPercent = preferences.getInt("ldpLightPercent", ldpLightPercent);
        aimMode = getEnum(preferences, "aimMode", aimMode);
        screenMode = getEnum(preferences, "screenMode", screenMode);
        horAngleCorrect = preferences.getBoolean("horAngleCorrect", horAngleCorrect);

        temperature = getDouble(preferences, "temperature", temperature);
        pressure = getDouble(preferences, "pressure", pressure);
        humidity = getDouble(preferences, "humidity", humidity);
        tempPressAuto = preferences.getBoolean("tempPressAuto", tempPressAuto);
        refractiveIndex = getDouble(preferences, "refractiveIndex", refractiveIndex);
        scaleFactor = getDouble(preferences, "scaleFactor", scaleFactor);
        projPpm = getDouble(preferences, "projPpm", projPpm);

        model = preferences.getString("model", model);
        instrumentSn = preferences.getString("instrumentSn", instrumentSn);
        // Dates take no default: a missing key yields null.
        expireDate = getDate(preferences, "expireDate");
        intlExpireDate = getDate(preferences, "intlExpireDate");
        currentDate = getDate(preferences, "currentDate");
    }

    private static void putDouble(SharedPreferences.Editor editor, String key, double value) {
        // Raw bits keep NaN patterns and signed zero exactly as they were.
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    private static double getDouble(SharedPreferences preferences, String key, double defValue) {
        // The default goes through the same bit conversion, so a missing key returns defValue
        // unchanged.
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    private static void putEnum(SharedPreferences.Editor editor, String key, Enum<?> value) {
        // Because a null value removes the key, load() later returns the field default, not null:
        // an enum saved as null comes back as its initializer.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.name());
        }
    }

    /**
     * A name that is missing or no longer a constant gives the default.
     */
    private static <E extends Enum<E>> E getEnum(SharedPreferences preferences, String key, E defValue) {
        // getString assumes the key holds a String; lastTsType has its raw type checked before it
        // gets here.
        String name = preferences.getString(key, null);
        if (name == null) {
            return defValue;
        }
        try {
            // getDeclaringClass is used instead of getClass because a constant with its own body
            // is an anonymous subclass whose getClass is not the enum type. defValue must be
            // non-null here.
            return Enum.valueOf(defValue.getDeclaringClass(), name);
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    private static void putDate(SharedPreferences.Editor editor, String key, Date value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value.getTime());
        }
    }

    private static Date getDate(SharedPreferences preferences, String key) {
        // contains() is checked first because 0 is a valid time: without it, a missing date would
        // read back as the epoch instead of null.
        return preferences.contains(key) ? new Date(preferences.getLong(key, 0)) : null;
    }

    // ---------------- 测站 ----------------

    /**
     * The station set through setStationX/Y/Z.
     */
    public Coordinate getStation() {
        // A new Coordinate on each call, built from three primitives, so changing it does not
        // change the config.
        return new Coordinate(stationX, stationY, stationZ);
    }

    public double getStationX() {
        return stationX;
    }

    public void setStationX(double stationX) {
        this.stationX = stationX;
    }

    public double getStationY() {
        return stationY;
    }

    public void setStationY(double stationY) {
        this.stationY = stationY;
    }

    public double getStationZ() {
        return stationZ;
    }

    public void setStationZ(double stationZ) {
        this.stationZ = stationZ;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public double getHi() {
        return hi;
    }

    public void setHi(double hi) {
        this.hi = hi;
    }

    public double getAngleDifference() {
        return angleDifference;
    }

    public void setAngleDifference(double angleDifference) {
        this.angleDifference = angleDifference;
    }

    public void setNEZ(boolean nez) {
        this.nez = nez;
    }

    public String getPrefixX() {
        return prefixX;
    }

    public void setPrefixX(String prefixX) {
        this.prefixX = prefixX;
    }

    public String getPrefixY() {
        return prefixY;
    }

    public void setPrefixY(String prefixY) {
        this.prefixY = prefixY;
    }

    public String getPrefixZ() {
        return prefixZ;
    }

    public void setPrefixZ(String prefixZ) {
        this.prefixZ = prefixZ;
    }

    public SetupStationMethodEnum getSetupStationMethod() {
        return setupStationMethod;
    }

    public void setSetupStationMethod(SetupStationMethodEnum setupStationMethod) {
        this.setupStationMethod = setupStationMethod;
    }

    // ---------------- 目标、棱镜、测距模式 ----------------

    public TargetTypeEnum getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetTypeEnum targetType) {
        // Switching the type sends later getHr, setHr and EDM getter calls to the other slots;
        // stored values are not copied across.
        this.targetType = targetType;
    }

    public PrismTypeEnum getRefUsePrismType() {
        return refUsePrismType;
    }

    public void setRefUsePrismType(PrismTypeEnum refUsePrismType) {
        this.refUsePrismType = refUsePrismType;
    }

    public double getUserAbsConstant() {
        return userAbsConstant;
    }

    public void setUserAbsConstant(double userAbsConstant) {
        this.userAbsConstant = userAbsConstant;
    }

    /**
     * The mode of the current target type and the current continuity.
     */
    public EdmModeEnum getEdmMode() {
        // Example: with targetType REFLECTOR_LESS and continuously false, this returns
        // refLessSingleEdmConfig.
        return getEdmMode(targetType, continuously);
    }

    /**
     * The mode of the given target type and the current continuity.
     */
    public EdmModeEnum getEdmMode(TargetTypeEnum targetType) {
        return getEdmMode(targetType, continuously);
    }

    /**
     * One of the four *EdmConfig values, picked by target type and by single or continuous.
     */
    public EdmModeEnum getEdmMode(TargetTypeEnum targetType, boolean isContinuous) {
        // Any type other than REFLECTOR_LESS, null included, selects the reflector pair.
        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            return isContinuous ? refLessContEdmConfig : refLessSingleEdmConfig;
        }
        return isContinuous ? refUseContEdmConfig : refUseSingleEdmConfig;
    }

    /**
     * Stores the mode for the current target type, as single or continuous by the mode itself.
     * The continuity flag is not changed.
     */
    public void setEdmMode(EdmModeEnum edmMode) {
        setEdmMode(targetType, edmMode);
    }

    /**
     * Stores the mode for the given target type, as single or continuous by the mode itself.
     */
    public void setEdmMode(TargetTypeEnum targetType, EdmModeEnum edmMode) {
        // The slot comes from the mode's own isContinue(), not from the continuously flag. A null
        // mode counts as single, so setEdmMode(null) clears the single slot of that target type.
        // Example: REFLECTOR_USE with a continuous mode writes refUseContEdmConfig.
        boolean isContinuous = edmMode != null && edmMode.isContinue();
        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            if (isContinuous) {
                refLessContEdmConfig = edmMode;
            } else {
                refLessSingleEdmConfig = edmMode;
            }
        } else {
            if (isContinuous) {
                refUseContEdmConfig = edmMode;
            } else {
                refUseSingleEdmConfig = edmMode;
            }
        }
    }

    public EdmModeEnum getRefUseEdmMode() {
        // Follows the current continuously flag, unlike getRefUseSingleEdmConfig and
        // getRefUseContEdmConfig, which each read one slot directly.
        return getEdmMode(TargetTypeEnum.REFLECTOR_USE, continuously);
    }

    public void setRefUseEdmMode(EdmModeEnum edmMode) {
        setEdmMode(TargetTypeEnum.REFLECTOR_USE, edmMode);
    }

    public EdmModeEnum getRefLessEdmMode() {
        return getEdmMode(TargetTypeEnum.REFLECTOR_LESS, continuously);
    }

    public void setRefLessEdmMode(EdmModeEnum edmMode) {
        setEdmMode(TargetTypeEnum.REFLECTOR_LESS, edmMode);
    }

    public EdmModeEnum getRefUseSingleEdmConfig() {
        return refUseSingleEdmConfig;
    }

    public void setRefUseSingleEdmConfig(EdmModeEnum refUseSingleEdmConfig) {
        // Writes the slot directly, without checking that the mode is a single one.
        this.refUseSingleEdmConfig = refUseSingleEdmConfig;
    }

    public EdmModeEnum getRefUseContEdmConfig() {
        return refUseContEdmConfig;
    }

    public void setRefUseContEdmConfig(EdmModeEnum refUseContEdmConfig) {
        this.refUseContEdmConfig = refUseContEdmConfig;
    }

    public EdmModeEnum getRefLessSingleEdmConfig() {
        return refLessSingleEdmConfig;
    }

    public void setRefLessSingleEdmConfig(EdmModeEnum refLessSingleEdmConfig) {
        this.refLessSingleEdmConfig = refLessSingleEdmConfig;
    }

    public EdmModeEnum getRefLessContEdmConfig() {
        return refLessContEdmConfig;
    }

    public void setRefLessContEdmConfig(EdmModeEnum refLessContEdmConfig) {
        this.refLessContEdmConfig = refLessContEdmConfig;
    }

    public boolean isContinuously() {
        return continuously;
    }

    public void setContinuously(boolean continuously) {
        // Switches which slot of each pair the EDM getters return; the stored modes stay as they
        // are.
        this.continuously = continuously;
    }

    public void setEdmAvgTimes(int edmAvgTimes) {
        this.edmAvgTimes = edmAvgTimes;
    }

    // ---------------- 目标高 ----------------

    /**
     * The target height of the current target type.
     */
    public double getHr() {
        // Same rule as getEdmMode: anything but REFLECTOR_LESS reads refUseHr. Changing targetType
        // after setHr does not move the height; it only switches which height is read.
        return targetType == TargetTypeEnum.REFLECTOR_LESS ? refLessHr : refUseHr;
    }

    /**
     * Sets the target height of the current target type.
     */
    public void setHr(double hr) {
        // Example: with targetType REFLECTOR_LESS, setHr(0) sets refLessHr and leaves refUseHr as
        // it was.
        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            refLessHr = hr;
        } else {
            refUseHr = hr;
        }
    }

    public double getRefUseHr() {
        return refUseHr;
    }

    public void setRefUseHr(double refUseHr) {
        this.refUseHr = refUseHr;
    }

    public double getRefLessHr() {
        return refLessHr;
    }

    public void setRefLessHr(double refLessHr) {
        this.refLessHr = refLessHr;
    }

    // ---------------- 仪器设置 ----------------

    public InclineTypeEnum getInclineType() {
        // Defaults to DUAL when nothing was saved.
        return inclineType;
    }

    public void setInclineType(InclineTypeEnum inclineType) {
        this.inclineType = inclineType;
    }

    /**
     * Largest tilt reading accepted, in radians: the limit the driver set with setInclineMax.
     */
    public double getInclineLimit() {
        // Not held in this class: the value is read from the BradeLio instance on every call and
        // is not saved or loaded with these settings.
        return BradeLio.getInstance().getInclineMax();
    }

    public boolean isVerTopZero() {
        return verTopZero;
    }

    public void setVerTopZero(boolean verTopZero) {
        this.verTopZero = verTopZero;
    }

    public void setLaserOn(boolean laserOn) {
        this.laserOn = laserOn;
    }

    public void setLdpOn(boolean ldpOn) {
        this.ldpOn = ldpOn;
    }

    public int getLdpLightPercent() {
        return ldpLightPercent;
    }

    public void setLdpLightPercent(int ldpLightPercent) {
        // Stored as given; no range check against 0 to 100 is made here.
        this.ldpLightPercent = ldpLightPercent;
    }

    public void setAimModeEnum(AimModeEnum aimMode) {
        this.aimMode = aimMode;
    }

    public void setScreenMode(ScreenModeEnum screenMode) {
        this.screenMode = screenMode;
    }

    public void setHorAngleCorrect(boolean horAngleCorrect) {
        this.horAngleCorrect = horAngleCorrect;
    }

    public CommDelay getCommDelay() {
        return commDelay;
    }

    // ---------------- 气象、比例 ----------------

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    /**
     * True: temperature and pressure are taken automatically. The same setting as
     * setTemperatureManual, inverted.
     */
    public void setTempPressAuto(boolean tempPressAuto) {
        this.tempPressAuto = tempPressAuto;
    }

    /**
     * True: temperature and pressure are entered by hand. The same setting as setTempPressAuto,
     * inverted.
     */
    public void setTemperatureManual(boolean temperatureManual) {
        // Whichever of the two setters runs last wins: setTempPressAuto(true) followed by
        // setTemperatureManual(true) leaves tempPressAuto false.
        this.tempPressAuto = !temperatureManual;
    }

    public void setRefractiveIndex(double refractiveIndex) {
        this.refractiveIndex = refractiveIndex;
    }

    public void setScaleFactor(double scaleFactor) {
        // Saved and loaded with the rest; the default is 1.
        this.scaleFactor = scaleFactor;
    }

    public void setProjPpm(double projPpm) {
        this.projPpm = projPpm;
    }

    // ---------------- 仪器信息 ----------------

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        // Saved and loaded with the rest; the default is an empty string.
        this.model = model;
    }

    public String getInstrumentSn() {
        return instrumentSn;
    }

    public void setInstrumentSn(String instrumentSn) {
        this.instrumentSn = instrumentSn;
    }

    public void setExpireDate(Date expireDate) {
        // A null date removes the key on save(), so it loads back as null.
        this.expireDate = expireDate;
    }

    public void setIntlExpireDate(Date intlExpireDate) {
        this.intlExpireDate = intlExpireDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }
}
