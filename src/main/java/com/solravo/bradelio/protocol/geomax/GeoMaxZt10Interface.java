/*
 * Drives a GeoMax ZT10 total station over a text link: request methods send named command strings
 * looked up through TsCmd, and processSentence interprets each reply line. Most requests send one
 * command, store a numeric code in the inherited state field, and keep the values they want
 * applied in temp fields. processSentence branches on state, and on a reply that starts with or
 * equals USER,0,0:0 it writes those temp values to TsConfig, saves, and notifies TsListener
 * listeners on the main thread. Initialization, station setup and the two measurements chain
 * further commands from inside processSentence, one step per reply, so only one request should be
 * outstanding at a time. Angle and battery lines with their own prefixes are handled in any state.
 */
package com.solravo.bradelio.protocol.geomax;

import android.util.Log;

import blankj.utilcode.util.ToastUtils;
import blankj.utilcode.util.Utils;

import cn.liuyanbing.surveyor.model.util.CUtil;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsCmd;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.ThreadPoolUtil;

import java.util.Locale;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;

import bradelio.Rstring;

/**
 * Declared abstract; the many empty overrides below send nothing and leave state untouched, so
 * those requests have no effect on this model.
 */
public abstract class GeoMaxZt10Interface extends BradeLio {

    /**
     * Sets three capability flags inherited from BradeLio to true; this class implements powerOff,
     * the EDM-related setup commands and requestChangeHr.
     */
    public GeoMaxZt10Interface() {

        isSupportPowerOff = true;
        isShowEdmSetting = true;
        isSupportEditHr = true;

    }

    @Override
    public void init() {
        // Starts the initialization chain. Each accepted reply makes processSentence send the next
        // init command, walking states 29 through 37, and only state 37 reports success and saves
        // TsConfig.
        sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_1"));
        state = 29;
    }

    @Override
    public void requestMeasCoord() {
        // isTest is cleared before sending so that an ordinary measurement is not flagged as a
        // test; requestTest depends on this and sets the flag only after calling here.
        isTest = false;
        sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_meas_coord_1"));
        // State 1 makes processSentence read the next reply as a bare result code; on success it
        // sends the second coordinate command and moves to state 5, where the coordinate is
        // computed.
        state = 1;
    }

    @Override
    public void requestMeasSdAngles() {
        sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_meas_sd_angles_1"));
        // State 3 is the slope-distance counterpart of state 1: a success code leads to the second
        // command and to state 10, where setSdAngles receives distance and angles.
        state = 3;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // All arguments are ignored; ATR, prism type, name and constant are not sent, so the
        // measurement uses whatever target setup the instrument already holds.
        requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    @Override
    public void stopMeasure() {

    }

    @Override
    public void requestTest() {
        // Order matters: requestMeasCoord resets isTest to false, so the flag has to be set after
        // it returns.
        requestMeasCoord();
        isTest = true;
    }

    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {

    }

    @Override
    public void powerOff() {
        // Sends only; no state is set, so no reply to this command is waited for or interpreted.
        sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_power_off_1"));
    }

    @Override
    public void requestChangeHr(double hr) {
        // tempHr holds the new height until the state 56 reply; TsConfig changes only on the exact
        // reply USER,0,0:0, and then into refLessHr or refUseHr depending on the target type at
        // that moment.
        tempHr = hr;
        state = 56;
        int targetTypeValue;
        int measureModeValue;
        int prismTypeValue;
        // The command carries the whole target setup, not only the height, so target type, EDM
        // mode and prism type are re-encoded from TsConfig. Target type code is 0 for
        // reflectorless and 2 for every other target type.
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            targetTypeValue = 0;
            // EDM codes: single tape once 1, dynamic continuous 2, standard and fast continuous
            // both 3, averaged 4, anything else 0. The same table is repeated in every setup
            // command and decoded back in init state 33, where 3 comes back as standard continuous
            // and 0 as single standard.
            switch (TsConfig.getInstance().getEdmMode()) {
                case EDM_SINGLE_TAPE_ONCE:
                    measureModeValue = 1;
                    break;
                case EDM_CONT_DYNAMIC:
                    measureModeValue = 2;
                    break;
                case EDM_CONT_STANDARD:
                case EDM_CONT_FAST:
                    measureModeValue = 3;
                    break;
                case EDM_AVERAGE_IR:
                    measureModeValue = 4;//取4，为测多次取平均
                    break;
                default:
                    measureModeValue = 0;
                    break;
            }
            // Reflectorless always sends prism code 7, which init state 33 decodes as ANY_SURFACE.
            prismTypeValue = 7;
        } else {
            targetTypeValue = 2;
            switch (TsConfig.getInstance().getEdmMode()) {
                case EDM_SINGLE_TAPE_ONCE:
                    measureModeValue = 1;
                    break;
                case EDM_CONT_DYNAMIC:
                    measureModeValue = 2;
                    break;
                case EDM_CONT_STANDARD:
                case EDM_CONT_FAST:
                    measureModeValue = 3;
                    break;
                case EDM_AVERAGE_IR:
                    measureModeValue = 4;
                    break;
                default:
                    measureModeValue = 0;
                    break;
            }
            // Prism codes: user round 0, round 1, mini 2, 360 4, 360 mini 5, tape 6, any other
            // type 7. Code 3 is never sent, and state 33 leaves the stored prism unchanged when it
            // reads a code outside this table.
            switch (TsConfig.getInstance().getRefUsePrismType()) {
                case PRISM_ROUND:
                    prismTypeValue = 1;
                    break;
                case PRISM_TAPE:
                    prismTypeValue = 6;
                    break;
                case PRISM_MINI:
                    prismTypeValue = 2;
                    break;
                case PRISM_360:
                    prismTypeValue = 4;
                    break;
                case PRISM_360_MINI:
                    prismTypeValue = 5;
                    break;
                case PRISM_USER_ROUND:
                    prismTypeValue = 0;
                    break;
                default:
                    prismTypeValue = 7;
                    break;
            }
        }
        // Arguments go in the order target code, EDM code, prism code, user prism constant rounded
        // to 4 decimals, then the height rounded to 4 decimals. Locale.US keeps a dot as decimal
        // separator whatever the device language. Example: round prism with dynamic continuous EDM
        // sends codes 2, 2, 1 before the two numbers.
        sendString2Ts(String.format(Locale.US, TsCmd.getCmd("ts_cmd_geomax_zt10_request_change_hr_1"),
                targetTypeValue,
                measureModeValue,
                prismTypeValue,
                CoordUtil.formatDouble2Double(TsConfig.getInstance().getUserAbsConstant(), 4),
                /* 用户棱镜类型时的自定义棱镜常量，单位为米 */
                CoordUtil.formatDouble2String(hr, 4)/* 信号塔高 */
        ));

    }

    @Override
    public void requestSwitchLaser(final boolean isOn) {
        // The requested value waits for the state 24 reply. Only the exact reply USER,0,0:0 stores
        // it in TsConfig and reports success; any other reply reports failure.
        tempLaserIsOn = isOn;
        state = 24;
        if (isOn) {
            // Command _1 turns the laser on and _2 turns it off.
            sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_switch_laser_1"));
        } else {
            sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_switch_laser_2"));
        }
    }

    @Override
    public void requestSwitchLdp(boolean isOn) {
        // Same pattern as the laser switch, with state 27; a failure reply is passed to listeners
        // as raw text.
        tempLdpIsOn = isOn;
        state = 27;
        if (isOn) {
            // Command _1 switches LDP on and _2 switches it off.
            sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_switch_ldp_1"));
        } else {
            sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_switch_ldp_2"));
        }
    }

    @Override
    public void requestSetLdpLightPercent(int lightPercent) {

    }

    @Override
    public void requestSwitchAtr(boolean isOn) {

    }

    @Override
    public void requestChangeFace() {

    }


    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
        // The incline type is stored only when the state 88 reply is exactly USER,0,0:0; otherwise
        // listeners get the raw reply as an error.
        tempInclineType = inclineType;
        state = 88;
        // OFF, SINGLE and DUAL map to commands _1, _2 and _3. Any other value sends nothing while
        // state is already 88.
        switch (inclineType) {
            case OFF:
                sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_change_incline_1"));
                break;
            case SINGLE:
                sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_change_incline_2"));
                break;
            case DUAL:
                sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_change_incline_3"));
                break;
            default:
                break;
        }
    }

    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        // Unlike the other setup commands, EDM mode, prism, constant and height are derived for
        // the requested target type rather than the stored one. The state 68 reply then stores
        // only the target type.
        tempTargetType = targetType;
        state = 68;
        int targetTypeValue;
        int edmModeValue;
        int prismTypeValue;
        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            targetTypeValue = 0;
            // The EDM mode is looked up per target type in TsConfig, so each target type can carry
            // its own EDM mode.
            tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
            switch (tempEdmMode) {
                case EDM_SINGLE_TAPE_ONCE:
                    edmModeValue = 1;
                    break;
                case EDM_CONT_DYNAMIC:
                    edmModeValue = 2;
                    break;
                case EDM_CONT_STANDARD:
                case EDM_CONT_FAST:
                    edmModeValue = 3;
                    break;
                case EDM_AVERAGE_IR:
                    edmModeValue = 4;//取4，为测多次取平均
                    break;
                default:
                    edmModeValue = 0;
                    break;
            }
            // Reflectorless always means ANY_SURFACE with prism code 7 and constant 0.
            tempPrismType = PrismTypeEnum.ANY_SURFACE;
            prismTypeValue = 7;
            tempUserAbsConstant = 0;
            // Coming from a reflector target, the reflectorless height is set to 0 in TsConfig
            // straight away, before the instrument answers. If the target is already
            // reflectorless, the stored reflectorless height is sent again.
            if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                TsConfig.getInstance().setRefLessHr(0);
                tempHr = 0;
            } else {
                tempHr = TsConfig.getInstance().getRefLessHr();
            }
        } else {
            targetTypeValue = 2;
            tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
            switch (tempEdmMode) {
                case EDM_SINGLE_TAPE_ONCE:
                    edmModeValue = 1;
                    break;
                case EDM_CONT_DYNAMIC:
                    edmModeValue = 2;
                    break;
                case EDM_CONT_STANDARD:
                case EDM_CONT_FAST:
                    edmModeValue = 3;
                    break;
                case EDM_AVERAGE_IR:
                    edmModeValue = 4;
                    break;
                default:
                    edmModeValue = 0;
                    break;
            }
            // tempPrismType is filled here, but the state 68 reply does not store it.
            tempPrismType = TsConfig.getInstance().getRefUsePrismType();
            switch (TsConfig.getInstance().getRefUsePrismType()) {
                case PRISM_ROUND:
                    prismTypeValue = 1;
                    break;
                case PRISM_TAPE:
                    prismTypeValue = 6;
                    break;
                case PRISM_MINI:
                    prismTypeValue = 2;
                    break;
                case PRISM_360:
                    prismTypeValue = 4;
                    break;
                case PRISM_360_MINI:
                    prismTypeValue = 5;
                    break;
                case PRISM_USER_ROUND:
                    prismTypeValue = 0;
                    break;
                default:
                    prismTypeValue = 7;
                    break;
            }
            // The constant is the preset prism's own absolute constant from PrismTypeEnum, not the
            // user-entered constant that requestChangeHr sends.
            tempUserAbsConstant = TsConfig.getInstance().getRefUsePrismType().getAbsConstant();
            tempHr = TsConfig.getInstance().getRefUseHr();
        }
        // Constant and height both go through formatDouble2Double with 4 decimals.
        sendString2Ts(String.format(Locale.US, TsCmd.getCmd("ts_cmd_geomax_zt10_request_switch_target_type_1"),
                targetTypeValue,
                edmModeValue,
                prismTypeValue,/* 参考棱镜类型 */
                CoordUtil.formatDouble2Double(tempUserAbsConstant, 4), /* 用户棱镜类型时的自定义棱镜常量，单位为米 */
                CoordUtil.formatDouble2Double(tempHr, 4)/* 信号塔高 */
        ));

    }

    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        // tempPrismType is written to TsConfig in state 60 only if the stored target type is not
        // reflectorless. In reflectorless mode a success reply just saves.
        tempPrismType = prismType;
        state = 60;
        int targetTypeValue;
        int edmModeValue;
        // In reflectorless mode constant and height are sent as 0, but the requested prism code is
        // still sent.
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            targetTypeValue = 0;
            switch (TsConfig.getInstance().getEdmMode()) {
                case EDM_SINGLE_TAPE_ONCE:
                    edmModeValue = 1;
                    break;
                case EDM_CONT_DYNAMIC:
                    edmModeValue = 2;
                    break;
                case EDM_CONT_STANDARD:
                case EDM_CONT_FAST:
                    edmModeValue = 3;
                    break;
                case EDM_AVERAGE_IR:
                    edmModeValue = 4;//取4，为测多次取平均
                    break;
                default:
                    edmModeValue = 0;
                    break;
            }
            tempUserAbsConstant = 0;
            tempHr = 0;
        } else {
            targetTypeValue = 2;
            switch (TsConfig.getInstance().getEdmMode()) {
                case EDM_SINGLE_TAPE_ONCE:
                    edmModeValue = 1;
                    break;
                case EDM_CONT_DYNAMIC:
                    edmModeValue = 2;
                    break;
                case EDM_CONT_STANDARD:
                case EDM_CONT_FAST:
                    edmModeValue = 3;
                    break;
                case EDM_AVERAGE_IR:
                    edmModeValue = 4;
                    break;
                default:
                    edmModeValue = 0;
                    break;
            }
            // For reflector targets the constant comes from the chosen prism type, and the height
            // is the stored reflector height.
            tempUserAbsConstant = prismType.getAbsConstant();
            tempHr = TsConfig.getInstance().getRefUseHr();
        }
        int prismTypeValue;
        // The prism code is taken from the argument, not from TsConfig, with the same table as the
        // other setup commands.
        switch (prismType) {
            case PRISM_ROUND:
                prismTypeValue = 1;
                break;
            case PRISM_TAPE:
                prismTypeValue = 6;
                break;
            case PRISM_MINI:
                prismTypeValue = 2;
                break;
            case PRISM_360:
                prismTypeValue = 4;
                break;
            case PRISM_360_MINI:
                prismTypeValue = 5;
                break;
            case PRISM_USER_ROUND:
                prismTypeValue = 0;
                break;
            default:
                prismTypeValue = 7;
                break;
        }
        sendString2Ts(String.format(Locale.US, TsCmd.getCmd("ts_cmd_geomax_zt10_request_change_prism_type_1"),
                targetTypeValue,
                edmModeValue,
                prismTypeValue,/* 参考棱镜类型 */
                CoordUtil.formatDouble2Double(tempUserAbsConstant, 4), /* 用户棱镜类型时的自定义棱镜常量，单位为米 */
                CoordUtil.formatDouble2Double(tempHr, 4)/* 信号塔高 */
        ));

    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {

    }

    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        // The EDM mode is looked up for the current target type and the requested single or
        // continuous choice. Both values are stored only after a state 66 reply that starts with
        // USER,0,0:0.
        tempIsContinuous = isContinuous;
        tempEdmMode = TsConfig.getInstance().getEdmMode(TsConfig.getInstance().getTargetType(), tempIsContinuous);
        state = 66;
        int edmModeValue;
        switch (tempEdmMode) {
            case EDM_SINGLE_TAPE_ONCE:
                edmModeValue = 1;
                break;
            case EDM_CONT_DYNAMIC:
                edmModeValue = 2;
                break;
            case EDM_CONT_STANDARD:
            case EDM_CONT_FAST:
                edmModeValue = 3;
                break;
            case EDM_AVERAGE_IR:
                edmModeValue = 4;//取4，为测多次取平均
                break;
            default:
                edmModeValue = 0;
                break;
        }
        int targetTypeValue;
        int prismTypeValue;
        // Reflectorless sends prism code 7 with constant and height 0. The reflector branch
        // re-encodes the stored prism with its preset constant and the stored reflector height.
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            targetTypeValue = 0;
            prismTypeValue = 7;
            tempUserAbsConstant = 0;
            tempHr = 0;
        } else {
            targetTypeValue = 2;
            tempPrismType = TsConfig.getInstance().getRefUsePrismType();
            switch (TsConfig.getInstance().getRefUsePrismType()) {
                case PRISM_ROUND:
                    prismTypeValue = 1;
                    break;
                case PRISM_TAPE:
                    prismTypeValue = 6;
                    break;
                case PRISM_MINI:
                    prismTypeValue = 2;
                    break;
                case PRISM_360:
                    prismTypeValue = 4;
                    break;
                case PRISM_360_MINI:
                    prismTypeValue = 5;
                    break;
                case PRISM_USER_ROUND:
                    prismTypeValue = 0;
                    break;
                default:
                    prismTypeValue = 7;
                    break;
            }
            tempUserAbsConstant = TsConfig.getInstance().getRefUsePrismType().getAbsConstant();
            tempHr = TsConfig.getInstance().getRefUseHr();
        }
        sendString2Ts(String.format(Locale.US, TsCmd.getCmd("ts_cmd_geomax_zt10_request_switch_single_continuous_1"),
                targetTypeValue,
                edmModeValue,
                prismTypeValue,/* 参考棱镜类型 */
                CoordUtil.formatDouble2Double(tempUserAbsConstant, 4), /* 用户棱镜类型时的自定义棱镜常量，单位为米 */
                CoordUtil.formatDouble2Double(tempHr, 4)/* 信号塔高 */
        ));
    }

    @Override
    public void requestSetupStation() {
        // Coordinates are sent in the order Y, X, Z, each rounded to 4 decimals, and the line ends
        // with CRLF. Init state 29 reads them back in the same order, field 3 as Y and field 4 as
        // X.
        String buffer = TsCmd.getCmd("ts_cmd_geomax_zt10_request_setup_station_1") +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + "\r\n";
        sendString2Ts(buffer);
        // State 47 starts the setup chain. At 47 the instrument height is sent, at 48 the angles
        // are requested, at 49 the corrected horizontal angle is sent, and at 50 angleDifference
        // is cleared and success reported. Each step advances only on the expected reply; anything
        // else leaves state as it is and no listener is told.
        state = 47;
    }

    @Override
    public void requestChangeHa(double ha) {

    }

    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {

    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {

    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // Reflectorless measurement forwards with prism constant 0 to requestMotorMeasCoord, which
        // ignores its arguments anyway.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // User prism types have no preset, so every coordinate listener is told of the failure on
        // the main thread. Nothing is sent and state is left as it was.
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener :
                    TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        }

    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // Motor aiming is not done: target, height and prism are dropped and a plain coordinate
        // measurement starts through state 1.
        requestMeasCoord();//无视其它参数
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestAngles() {
        // The angle query is sent without any target setup.
        sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_angles_1"));
        // State 15 makes the next reply with at least five comma fields go to readAngles, with
        // fields 3 and 4 as horizontal and vertical angle.
        state = 15;
    }

    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {

    }

    @Override
    public void requestGetTemperaturePressure(boolean isAuto) {

    }

    @Override
    public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {

    }

    @Override
    public void requestSwitchHorAngleCorrect(boolean isOn) {

    }

    @Override
    public void requestSetRefractiveIndex(double refractiveIndex) {

    }

    @Override
    public void requestSetScaleProjPpm(double scaleFactor) {

    }

    @Override
    public void requestRegister(String regCode) {

    }

    @Override
    public void processSentence(Sentence sentence) {
        // Angle lines are checked before any state, so they refresh the displayed angles at any
        // time without moving the state machine.
        if (sentence.getOriginal().startsWith("USER,ANGLE:")) {
            // Splits on comma or colon; the negative limit keeps trailing empty fields. Example:
            // USER,ANGLE:1.5,0.8,0,0 gives USER, ANGLE, 1.5, 0.8, 0, 0, which is six fields, so ha
            // is 1.5 and va 0.8. Any other field count is ignored silently.
            String[] arr = sentence.getOriginal().split("[,:]", -2);//小数
            if (arr.length == 6) {
                try {
                    double ha = Double.parseDouble(arr[2]);
                    double va = Double.parseDouble(arr[3]);
                    refreshHaVa(ha, va);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        else if (sentence.getOriginal().startsWith("&F1Q,4:")) {
            // The power level follows the &F1Q,4: prefix; for example &F1Q,4:80 gives 80. Like
            // angle lines this works in any state. A non-integer tail is dropped without posting
            // an event.
            try {
                BradeLio.getInstance().setPowerLevel(Integer.parseInt(sentence.getOriginal().replaceAll("&F1Q,4:", "")));
                // Battery changes reach subscribers through EventBus rather than TsListener.
                EventBus.getDefault().post(new TsUpdateBatteryEvent());
            } catch (NumberFormatException ignore) {
            }
        }
        else {
            // Every other line is logged and then handled by whichever request last set state.
            Log.d("sentence", sentence.getOriginal());
            if (state == 1 || state == 3) {
                try {
                    // The prefix is removed and the rest has to be a bare integer; for example
                    // USER,0,0:1294 gives 1294. A reply with more fields fails to parse and is
                    // ignored, leaving state unchanged.
                    int resultCode = Integer.parseInt(sentence.getOriginal().replaceAll("USER,0,0:", ""));
                    // fail sends errors down the coordinate or the slope-distance result path,
                    // matching the request that set state 1 or 3.
                    Consumer<TsException> fail = state == 1 ? this::setCoordinate : this::setSdAngles;
                    switch (resultCode) {
                        // Codes 0, 1283 and 1284 all count as success and trigger the second
                        // measurement command. Codes 6 and 1294 get their own messages, and any
                        // other code a generic error.
                        case 0:
                        case 1283:
                        case 1284:
                            if (state == 1) {//坐标测量
                                sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_meas_coord_2"));
                                state = 5;
                            } else {
                                sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_meas_sd_angles_2"));
                                state = 10;
                            }
                            break;
                        case 6:
                            fail.accept(new TsException("测量超时", sentence.getOriginal()));
                            break;
                        case 1294:
                            fail.accept(new TsException("未收到反射信号，请检查EDM反射体类型", sentence.getOriginal()));
                            break;
                        default:
                            fail.accept(new TsException("未知异常", sentence.getOriginal()));
                            break;
                    }
                } catch (NumberFormatException ignore) {
                }
            } else if (state == 5) {
                // Fields 3, 4 and 5 hold horizontal angle, vertical angle and slope distance.
                // Example: USER,0,0:0,1.2,1.5,10.0 splits into six fields, the third being 0:0,
                // and gives ha 1.2, va 1.5 and sd 10.0 for setCoordinateBySdHaVa. A reply with
                // fewer than six fields produces no result.
                String[] arr = sentence.getOriginal().split(",", -2);
                if (arr.length >= 6) {
                    try {
                        double ha_radian = Double.parseDouble(arr[3]);
                        double va_radian = Double.parseDouble(arr[4]);
                        double sd = Double.parseDouble(arr[5]);
                        setCoordinateBySdHaVa(sd, ha_radian, va_radian);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setCoordinate(new TsException("数字转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setCoordinate(new TsException("未知错误", sentence.getOriginal()));
                    }
                }
            } else if (state == 10) {//极坐标测量
                // Same field layout as state 5, but distance and angles go to setSdAngles instead
                // of being turned into a coordinate.
                String[] arr = sentence.getOriginal().split(",", -2);
                if (arr.length >= 6) {
                    try {
                        double ha_radian = Double.parseDouble(arr[3]);
                        double va_radian = Double.parseDouble(arr[4]);
                        double sd = Double.parseDouble(arr[5]);
                        setSdAngles(sd, ha_radian, va_radian);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setSdAngles(new TsException("转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setSdAngles(new TsException("未知错误", sentence.getOriginal()));
                    }
                }
            } else if (state == 15) {//读取角度
                // Only two angles are needed, so five fields are enough.
                String[] arr = sentence.getOriginal().split(",", -2);
                if (arr.length >= 5) {
                    try {
                        double ha_radian = Double.parseDouble(arr[3]);
                        double va_radian = Double.parseDouble(arr[4]);
                        readAngles(ha_radian, va_radian);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        readAngles(new TsException("转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        readAngles(new TsException("未知错误", sentence.getOriginal()));
                    }
                }
            } else if (state == 96) {
                // Expects USER,0,0:0,<level>; the prefix is stripped and the rest is parsed as the
                // power level.
                if (sentence.getOriginal().startsWith("USER,0,0:0,")) {
                    try {
                        BradeLio.getInstance().setPowerLevel(Integer.parseInt(sentence.getOriginal().replaceAll("USER,0,0:0,", "")));
                        EventBus.getDefault().post(new TsUpdateBatteryEvent());
                    } catch (NumberFormatException ignore) {
                    }
                }
            } else if (state == 24) {//打开关闭仪器红色镭射点
                // Only this exact reply counts as success; the requested value is stored and saved
                // before the listeners are posted.
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    TsConfig.getInstance().setLaserOn(tempLaserIsOn);
                    TsConfig.getInstance().save();
                    for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
                    }
                } else {
                    for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                        // Any other reply is reported with a localized not-supported message
                        // rather than the raw reply text.
                        ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(Utils.getApp().getString(Rstring.instrument_not_support_laser_switch())));
                    }
                }
            } else if (state == 27) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    TsConfig.getInstance().setLdpOn(tempLdpIsOn);
                    TsConfig.getInstance().save();
                    for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                        ThreadPoolUtil.executeInMain(() ->
                                switchLdpListener.onSwitchLdpSuccess(tempLdpIsOn));
                    }
                } else {
                    for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                        ThreadPoolUtil.executeInMain(() ->
                                switchLdpListener.onSwitchLdpFailed("error:" + sentence.getOriginal()));
                    }
                }
            } else if (state == 88) {//修改倾斜
                // On exact success the requested incline type is stored and saved; any other reply
                // goes to listeners as error text.
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    TsConfig.getInstance().setInclineType(tempInclineType);
                    TsConfig.getInstance().save();
                    for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                        ThreadPoolUtil.executeInMain(() ->
                                changeInclineListener.onChangeInclineSuccess(tempInclineType));
                    }
                } else {
                    for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed("error:" + sentence.getOriginal()));
                    }
                }
            } else if (state == 47) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    // Once the coordinates are accepted, the instrument height from TsConfig is
                    // sent with 4 decimals.
                    sendString2Ts(String.format(TsCmd.getCmd("ts_cmd_geomax_zt10_request_setup_station_2"), CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4)));
                    state = 48;
                }
            } else if (state == 48) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_request_setup_station_3"));
                    state = 49;
                }
            } else if (state == 49) {
                // The angle reply must have exactly five fields: USER, 0, 0:0, ha and va.
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    String[] arr = sentence.getOriginal().split(",", -2);
                    if (arr.length == 5) {
                        try {
                            double temp_ha = Double.parseDouble(arr[3]);
                            double va = Double.parseDouble(arr[4]);

                            // The stored angleDifference is subtracted and the result wrapped into
                            // the range 0 to 2π. Example: ha 0.5 with a difference of 1.0 gives
                            // -0.5, which becomes about 5.7832 after adding 2π.
                            double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();
                            while (trueHa < 0) trueHa += Math.PI * 2;
                            while (trueHa >= Math.PI * 2) trueHa -= Math.PI * 2;
                            // The corrected angle is sent rounded to 6 decimals; if parsing fails,
                            // state stays at 49.
                            sendString2Ts(String.format(TsCmd.getCmd("ts_cmd_geomax_zt10_request_setup_station_4"),
                                    CoordUtil.formatDouble2Double(trueHa, 6)));
                            state = 50;
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
            } else if (state == 50) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    // The instrument now holds the corrected orientation, so the offset is
                    // cleared, and a later setup does not subtract it again in state 49.
                    TsConfig.getInstance().setAngleDifference(0);
                    TsConfig.getInstance().save();
                    for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                        ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                    }
                }
            } else if (state == 56) {//修改信号塔高
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    // The target type at reply time decides whether tempHr goes into the
                    // reflectorless or the reflector height.
                    if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                        TsConfig.getInstance().setRefLessHr(tempHr);
                    } else {
                        TsConfig.getInstance().setRefUseHr(tempHr);
                    }
                    TsConfig.getInstance().save();
                    for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrSuccess(tempHr));
                    }
                } else {
                    for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("error:" + sentence.getOriginal()));
                    }
                }
            } else if (state == 68) {
                // Success needs only the USER,0,0:0 prefix here, unlike the exact match used for
                // laser, LDP, incline and height.
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    TsConfig.getInstance().setTargetType(tempTargetType);
                    TsConfig.getInstance().save();
                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                        ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                    }
                } else {
                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("error:" + sentence.getOriginal()));
                    }
                }
            } else if (state == 60) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    // Prism type is stored only for reflector targets, matching the constant and
                    // height choices made in requestChangePrismType.
                    if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                        TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                    }
                    TsConfig.getInstance().save();
                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                        ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                    }
                } else {
                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("error:" + sentence.getOriginal()));

                    }
                }
            } else if (state == 66) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    // Both the looked-up EDM mode and the single or continuous flag are stored
                    // together.
                    TsConfig.getInstance().setEdmMode(tempEdmMode);
                    TsConfig.getInstance().setContinuously(tempIsContinuous);
                    TsConfig.getInstance().save();
                    for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                        ThreadPoolUtil.executeInMain(switchSingleContinuousListener::onSwitchSingleContinuousSuccess);
                    }
                } else {
                    for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed("error:" + sentence.getOriginal()));
                    }
                }
            } else if (state == 29) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    // Reply to the first init step: USER,0,0:0,Y,X,Z as six fields. Station values
                    // are replaced, and the station name regenerated through TsUtil, only if one
                    // of the three differs by CUtil.isEqual. angleDifference is zeroed whenever
                    // parsing succeeds.
                    String[] arr = sentence.getOriginal().split(",", -2);
                    if (arr.length == 6) {
                        try {
                            double x = Double.parseDouble(arr[4]);
                            double y = Double.parseDouble(arr[3]);
                            double z = Double.parseDouble(arr[5]);
                            if (!CUtil.isEqual(x, TsConfig.getInstance().getStationX()) || !CUtil.isEqual(y, TsConfig.getInstance().getStationY()) || !CUtil.isEqual(z, TsConfig.getInstance().getStationZ())) {
                                TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());
                                TsConfig.getInstance().setStationX(x);
                                TsConfig.getInstance().setStationY(y);
                                TsConfig.getInstance().setStationZ(z);
                            }
                            TsConfig.getInstance().setAngleDifference(0);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    // The next init command is sent even if the fields were missing or unparsable,
                    // so a malformed reply does not stop initialization.
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_2"));
                    state = 30;
                }
            } else if (state == 30) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    String[] arr = sentence.getOriginal().split(",", -2);
                    // Four fields, the last being the instrument height.
                    if (arr.length == 4) {
                        try {
                            TsConfig.getInstance().setHi(Double.parseDouble(arr[3]));
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_3"));
                    state = 31;
                }
            } else if (state == 31) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    // Success of this step sets verTopZero to true without reading anything from
                    // the reply.
                    TsConfig.getInstance().setVerTopZero(true);
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_4"));
                    state = 32;
                }
            } else if (state == 32) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_5"));
                    state = 33;
                }
            } else if (state == 33) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    String[] arr = sentence.getOriginal().split(",", -2);
                    // Eight fields, with target code, EDM code, prism code, user constant and
                    // reflector height at indices 3 to 7. Codes 0 and 1 both mean reflectorless
                    // and 2 means reflector; an unknown code keeps the stored target type, which
                    // then chooses the branch below. If parsing fails partway, the settings
                    // already applied stay.
                    if (arr.length == 8) {
                        try {
                            int targetTypeCode = Integer.parseInt(arr[3]);
                            switch (targetTypeCode) {
                                case 0:
                                case 1:
                                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                                    break;
                                case 2:
                                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                                    break;
                                default:
                                    break;
                            }
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                int edmMeasureMode = Integer.parseInt(arr[4]);
                                switch (edmMeasureMode) {
                                    case 0:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
                                        break;
                                    case 1:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
                                        break;
                                    case 2:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_DYNAMIC);
                                        break;
                                    case 3:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_STANDARD);
                                        break;
                                    case 4:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_AVERAGE_IR);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int edmMeasureMode = Integer.parseInt(arr[4]);
                                switch (edmMeasureMode) {
                                    case 0:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
                                        break;
                                    case 1:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
                                        break;
                                    case 2:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_DYNAMIC);
                                        break;
                                    case 3:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_STANDARD);
                                        break;
                                    case 4:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_AVERAGE_IR);
                                        break;
                                    default:
                                        break;
                                }
                                // The prism code is read only for reflector targets; the mapping
                                // is the inverse of the table used when sending.
                                int prismTypeCode = Integer.parseInt(arr[5]);
                                switch (prismTypeCode) {
                                    case 0:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_USER_ROUND);
                                        break;
                                    case 1:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_ROUND);
                                        break;
                                    case 2:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI);
                                        break;
                                    case 4:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360);
                                        break;
                                    case 5:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360_MINI);
                                        break;
                                    case 6:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_TAPE);
                                        break;
                                    case 7:
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.ANY_SURFACE);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // setHr is used here, not setRefUseHr or setRefLessHr as in state 56.
                            double userAbsConstant = Double.parseDouble(arr[6]);
                            TsConfig.getInstance().setUserAbsConstant(userAbsConstant);
                            double heightReflector = Double.parseDouble(arr[7]);
                            TsConfig.getInstance().setHr(heightReflector);

                        } catch (NumberFormatException ignore) {
                        }
                    }
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_6"));
                    state = 34;
                }
            } else if (state == 34) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    String[] arr = sentence.getOriginal().split(",", -2);
                    if (arr.length == 4) {
                        try {
                            // A value of 1 means laser on; any other integer means off.
                            TsConfig.getInstance().setLaserOn(Integer.parseInt(arr[3]) == 1);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_7"));
                    state = 35;
                }
            } else if (state == 35) {
                if (sentence.getOriginal().startsWith("USER,0,0:0")) {
                    String[] arr = sentence.getOriginal().split(",", -2);
                    if (arr.length == 4) {
                        try {
                            // InclineTypeEnum.valueOf with an int argument is an overload of the
                            // enum, not the built-in lookup by name.
                            TsConfig.getInstance().setInclineType(InclineTypeEnum.valueOf(Integer.parseInt(arr[3])));
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_8"));
                    state = 36;
                }
            } else if (state == 36) {
                if (sentence.getOriginal().startsWith("USER,0,0:0,")) {
                    try {
                        // Power level in the same format as state 96; the last init command is
                        // sent even if parsing fails.
                        BradeLio.getInstance().setPowerLevel(Integer.parseInt(sentence.getOriginal().replaceAll("USER,0,0:0,", "")));
                        EventBus.getDefault().post(new TsUpdateBatteryEvent());
                    } catch (NumberFormatException ignore) {
                    }
                    sendString2Ts(TsCmd.getCmd("ts_cmd_geomax_zt10_init_9"));
                    state = 37;
                }
            } else if (state == 37) {
                if ("USER,0,0:0".equals(sentence.getOriginal())) {
                    // Last init step: a short toast, then the listeners, then the one save of all
                    // the values gathered in states 29 to 36.
                    ToastUtils.showShort(Rstring.initialize_done());
                    for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                        ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                    }
                    TsConfig.getInstance().save();
                }
            }
        }
    }
}
