/*
 * Drives a total station over a line-based text protocol. Each public request method stores its
 * arguments in temp fields, sends a command pair through the inherited sender with a timeout
 * callback, and sets the inherited state number. Replies come back through processSentence. It
 * keeps only lines starting with "%R1P,0,", splits out a transaction id, a return code and
 * parameters, and dispatches on state. Many requests are chains: each accepted reply sends the
 * next command and advances state, ending by writing TsConfig and notifying TsListener listeners
 * on the main thread. One state field serves every chain, so starting a request replaces whatever
 * chain was waiting.
 */
package com.solravo.bradelio.protocol.foif;

import android.util.Log;

import blankj.utilcode.util.StringUtils;
import blankj.utilcode.util.ToastUtils;
import blankj.utilcode.util.Utils;

import cn.liuyanbing.surveyor.model.util.CUtil;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.R;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsCmd;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.AimModeEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ReflectorTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.ThreadPoolUtil;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import bradelio.Rstring;

/**
 * Request methods below start commands and processSentence consumes the replies. Replies with
 * transaction id 1, 2 or 3 are handled by id alone, whatever the state. Every other reply is
 * matched against the pending state and acted on only if its id is in trIdList.
 */
public abstract class FoifGeoComInterface extends BradeLio {

    /**
     * Prism name stored by requestMotorMeasDist and passed back into requestMeasSdAnglesExact when
     * the aim reply succeeds. It starts as an empty string, not null.
     */
    protected String tempPrismName = "";

    // 自动照准/测站接收流程的状态
    private static final int NP_AIM_READY = 1002;
    /**
     * These values lie far above the numeric states used in processSentence (0 to 126), so they
     * cannot collide with them.
     */
    private static final int NP_RECEIVING_STATION = 1005;
    /**
     * State set after requestMotorMeasDist sends its aim command. Its reply either starts an exact
     * distance measurement or reports the positioning result, as chosen by tempIsMeasureDist.
     */
    private static final int PR_AIM_READY = 1007;
    /**
     * State for a face change. Its reply handler reports to ChangeFaceListener and, for most error
     * codes, also to the sd-angle listeners through setSdAngles.
     */
    private static final int CHANGE_FACE = 1008;

    /**
     * Declares the capabilities and the EDM and prism choices this instrument offers. All of these
     * are read by the shared BradeLio code.
     */
    public FoifGeoComInterface() {
        // The incline maximum set a few lines below is 10/60 of a degree, converted by
        // Math.toRadians to about 0.00291 rad. The out-of-range threshold 3000 is handed to the
        // inherited setter unchanged.
        setStartTrId(4);
        setEndTrId(9);
        // The coordinate requests below return x, y and z read from the instrument's reply rather
        // than computed locally from angles and distance.
        isSupportCoordinate = true;
        /*whether get result without receive ack*/
        isAck = false;
        /*whether support power off*/
        isSupportPowerOff = false;
        /*whether is show the settings menu "edm"*/
        isShowEdmSetting = true;
        /*whether is support edit hr*/
        isSupportEditHr = true;
        /*set max incline value*/
        setInclineMax(Math.toRadians(10.0 / 60));
        /*set incline out of range threshold*/
        setInclineOutOfRangeThreshold(3000);
        // 默认测量模式
        setSupportRefUseSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, EdmModeEnum.EDM_SINGLE_STANDARD, EdmModeEnum.EDM_AVERAGE_IR));
        // The reflectorless single list equals the reflector one, and the two continuous lists
        // below are also equal, so both target types offer the same EDM modes.
        setSupportRefLessSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, EdmModeEnum.EDM_SINGLE_STANDARD, EdmModeEnum.EDM_AVERAGE_IR));
        setSupportRefUseContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_STANDARD, EdmModeEnum.EDM_CONT_DYNAMIC, EdmModeEnum.EDM_CONT_FAST));
        setSupportRefLessContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_STANDARD, EdmModeEnum.EDM_CONT_DYNAMIC, EdmModeEnum.EDM_CONT_FAST));
        /*set support prism types*/
        setSupportPrismTypes(Arrays.asList(PrismTypeEnum.FOIF_PRISM_ROUND_0, PrismTypeEnum.FOIF_PRISM_ROUND_30, PrismTypeEnum.PRISM_TAPE, PrismTypeEnum.ANY_SURFACE));
    }

    /**
     * Starts the initialization chain. The reply to init_1 is handled in state 29. Each step from
     * 29 to 39 reads one setting into TsConfig and sends the next init command, init_2 through
     * init_11. State 39 saves the config, shows a toast and calls onInitializeSuccess. No timeout
     * callback is passed for any init command.
     */
    @Override
    public void init() {
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_1"), ":\r\n", 1000, 3, null);
        state = 29;
    }

    /**
     * While continuous measuring runs, this call only stops it. Otherwise TsConfig picks the mode.
     * Continuous mode sends one command and waits in state 18 for the first TrId 3 result. Single
     * mode sends meas_coord_2 and waits in state 1. On an accepted code, state 1 requests the
     * result with meas_coord_3 and state 5 parses the coordinates. isTest is cleared first so
     * requestTest can set it afterwards.
     */
    @Override
    public void requestMeasCoord() {
        isTest = false;
        if (isMeasuringContinuously) {
            stopMeasure();
        } else if (TsConfig.getInstance().isContinuously()) {
            state = 18;
            // A timeout here is reported to repeat listeners rather than coordinate listeners,
            // because this path starts continuous measuring.
            sendSingleCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_coord_1"), 1000, 3,
                    () -> {
                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            // Set after sending, so the next call to any measure method takes the stop branch
            // above.
            isMeasuringContinuously = true;
        } else {
            // The reply to this pair is handled in state 1. A timeout is reported through
            // setCoordinate with a try-again message.
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_coord_2"), ":1,1\r\n", 3000, 3,
                    () -> setCoordinate(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
            isMeasuringContinuously = false;
            state = 1;
        }
    }

    /**
     * Makes the same three-way choice as requestMeasCoord: stop when running, start continuous in
     * state 18, otherwise measure once in state 10. That single reply carries ha, va and slope
     * distance as its first three parameters. requestMotorMeasDist calls this for every repeat
     * after the first, so a running continuous measurement would be stopped there instead of
     * measured.
     */
    @Override
    public void requestMeasSdAngles() {
        isTest = false;
        if (isMeasuringContinuously) {
            stopMeasure();
        } else if (TsConfig.getInstance().isContinuously()) {
            state = 18;
            sendSingleCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_sd_angles_1"), 1000, 3,
                    () -> {
                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            isMeasuringContinuously = true;
        } else {
            state = 10;
            // The timeout goes to setSdAngles, the same listener path the state 10 reply uses for
            // results and errors.
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_sd_angles_2"), ":2\r\n", 3000, 3,
                    () -> setSdAngles(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
            isMeasuringContinuously = false;
        }

    }

    /**
     * Configures the prism, then measures. The prism code follows the mapping used throughout the
     * file: PRISM_MINI 1, PRISM_360 3, any other type 0. The reply lands in state 91, which on RC
     * 0 sends exact_2 and moves to state 10 for the distance and angles. isAtrOn is not read here.
     */
    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        isTest = false;
        tempPrismType = prismType;
        tempPrismName = prismName;
        tempUserAbsConstant = userAbsConstant;
        // 仪器的棱镜类型代码
        int prismTypeValue;
        switch (tempPrismType) {
            case PRISM_MINI:
                prismTypeValue = 1;
                break;
            case PRISM_360:
                prismTypeValue = 3;
                break;
            default:
                prismTypeValue = 0;
                break;
        }
        // The constant sent is not always the argument. For user prisms it is re-read from
        // TsConfig; for preset prisms it comes from the enum. Example: a PRISM_USER_ROUND call
        // with userAbsConstant 12.5 sends TsConfig's user constant, and tempUserAbsConstant is
        // overwritten with it.
        if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
            tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
        } else {
            tempUserAbsConstant = tempPrismType.getAbsConstant();
        }
        // The parameter string is the type code, a comma, then the constant formatted by CoordUtil
        // with two decimals. Locale.US keeps the integer code free of locale digits, so a
        // PRISM_360 call starts with ":3,".
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_sd_angles_exact_1"), String.format(Locale.US, ":%d,%s\r\n", prismTypeValue, CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3,
                () -> setSdAngles(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
        state = 91;
    }

    /**
     * Works like requestMeasSdAngles, but the single-mode reply in state 11 needs at least ten
     * parameters. ha and va are the first two, slope distance the fifth, and x, y, z the eighth to
     * tenth in that order. This differs from the coordinate replies of states 5 and TrId 3, where
     * y comes before x.
     */
    @Override
    public void requestMeasSdAnglesCoordinate() {
        isTest = false;
        if (isMeasuringContinuously) {
            stopMeasure();
        } else if (TsConfig.getInstance().isContinuously()) {
            state = 18;
            sendSingleCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_sd_angles_coord_1"), 1000, 3,
                    () -> {
                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            isMeasuringContinuously = true;
        } else {
            state = 11;
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_sd_angles_coord_2"), ":2\r\n", 3000, 3,
                    () -> setSdAnglesCoordinate(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
            isMeasuringContinuously = false;
        }
    }

    /**
     * Does nothing unless continuous measuring is running. The flag is cleared before sending, so
     * a second call while the stop is pending sends nothing more. The reply is matched in state
     * 19: RC 0 notifies onRepeatStop, any other code onRepeatFailed with the code appended.
     */
    @Override
    public void stopMeasure() {
        if (isMeasuringContinuously) {
            state = 19;
            isMeasuringContinuously = false;
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_stop_measure_1"), ":\r\n", 1000, 3,
                    () -> {
                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
        }
    }

    /**
     * Order matters: requestMeasCoord clears isTest, so it is set only after that call returns.
     */
    @Override
    public void requestTest() {
        requestMeasCoord();
        isTest = true;
    }

    /**
     * Sends nothing. In this class the power level is only updated when a reply with TrId 1 and
     * exactly three parameters arrives in processSentence.
     */
    @Override
    public void queryBattery() {
    }

    /**
     * Sends a fixed raw request only when the shared BradeLio instance is of the subclass tested
     * below. For every other instance the call does nothing.
     */
    @Override
    public void queryAngles() {
        if (BradeLio.getInstance() instanceof FoifAndroid) {
            sendString2Ts("\n%R1Q,2003,2:1\r\n");
        }
    }

    /**
     * Empty, consistent with isSupportPowerOff being set false in the constructor.
     */
    @Override
    public void powerOff() {
    }

    /**
     * Two-step chain. The reply to the first command (state 54) gives the current target type, 1
     * meaning reflectorless, which is written to TsConfig. The height is then sent with four
     * decimals, and state 55 stores it in the reflectorless or reflector slot for that type,
     * saves, and calls onChangeHrSuccess with tempHr.
     */
    @Override
    public void requestChangeHr(double hr) {
        tempHr = hr;
        state = 54;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_hr_1"), ":\r\n", 1000, 3,
                () -> {
                    for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    /**
     * Sends 1 for on and 0 for off. tempLaserIsOn is kept so state 24 can store and report the
     * requested value. RC 5 or 778 is reported as the instrument not supporting a laser switch,
     * any other failure as a plain error code.
     */
    @Override
    public void requestSwitchLaser(boolean isOn) {
        tempLaserIsOn = isOn;
        state = 24;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_laser_1"), ":" + (isOn ? "1" : "0") +
                "\r\n", 1000, 3, () -> {
            for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    /**
     * Switching on sends a brightness level taken from TsConfig's saved percent in three bands;
     * switching off always sends 0. State 27 writes tempLdpIsOn to TsConfig and saves only on RC
     * 0.
     */
    @Override
    public void requestSwitchLdp(boolean isOn) {
        tempLdpIsOn = isOn;
        state = 27;
        String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_ldp_1");
        String endCmd;
        if (isOn) {
            // Example: a saved percent of 50 fails the first test and passes the second, giving
            // level 2. A percent of 66 or more gives 3, and anything below 33, including
            // negatives, gives 1.
            if (TsConfig.getInstance().getLdpLightPercent() < 33) {
                endCmd = ":1\r\n";
            } else if (TsConfig.getInstance().getLdpLightPercent() < 66) {
                endCmd = ":2\r\n";
            } else {
                endCmd = ":3\r\n";
            }
        } else {
            endCmd = ":0\r\n";
        }

        sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                () -> {
                    for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    /**
     * Uses the same bands as requestSwitchLdp, so any percent maps to 1, 2 or 3 and never 0. State
     * 28 stores the exact percent on RC 0, so TsConfig may hold 40 while the instrument was sent
     * level 2.
     */
    @Override
    public void requestSetLdpLightPercent(int lightPercent) {
        tempLdpLightPercent = lightPercent;
        state = 28;
        String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_set_ldp_light_percent_1");
        String endCmd;
        if (lightPercent < 33) {
            endCmd = ":1\r\n";
        } else if (lightPercent < 66) {
            endCmd = ":2\r\n";
        } else {
            endCmd = ":3\r\n";
        }
        sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                () -> {
                    for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                        ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    /**
     * The direction is carried by the state number rather than a temp field. State 78 means on and
     * 79 means off; on RC 0 their handlers set the aim mode to auto or manual and save.
     */
    @Override
    public void requestSwitchAtr(boolean isOn) {
        if (isOn) {
            state = 78;
        } else {
            state = 79;
        }
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_atr_1"), ":" + (isOn ? "1" : "0") +
                "\r\n", 1000, 3, () -> {
            for (TsListener.SwitchAtrListener switchAtrListener : TsListener.getInstance().switchAtrListeners) {
                ThreadPoolUtil.executeInMain(() -> switchAtrListener.onSwitchATRFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    /**
     * Unlike the other requests, this passes 0 and 0 for the two numeric arguments and no timeout
     * callback. The outcome is reported only from the CHANGE_FACE reply handler. The parameters
     * ":1,1,0" are fixed and do not depend on the current face.
     */
    @Override
    public void requestChangeFace() {
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_face_1"), ":1,1,0\r\n", 0, 0, null);
        state = CHANGE_FACE;
    }

    /**
     * Codes are SINGLE 2, DUAL 1, anything else 0, the same mapping state 36 reads back during
     * init. On RC 0, state 88 copies tempInclineType into TsConfig and saves.
     */
    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
        tempInclineType = inclineType;
        state = 88;
        String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_change_incline_1");
        String endCmd;
        switch (inclineType) {
            case SINGLE:
                endCmd = ":2\r\n";
                break;
            case DUAL:
                endCmd = ":1\r\n";
                break;
            default:
                endCmd = ":0\r\n";
                break;
        }
        sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                () -> {
                    for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    /**
     * The two branches differ in length. Reflectorless fixes the prism to ANY_SURFACE and the EDM
     * mode right away, sends 1 and jumps to state 69. Reflector sends 0 and waits in state 68,
     * which fetches the reflector prism and its constant from TsConfig and sends them before
     * reaching 69. From 69 the chain sends the EDM mode (70), then the height for the new type
     * (71), where TsConfig's height is set and saved.
     */
    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        tempTargetType = targetType;
        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            tempPrismType = PrismTypeEnum.ANY_SURFACE;
            tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
            // Switching into reflectorless from another saved type zeroes the reflectorless
            // height; switching while already reflectorless keeps it. State 70 later sends that
            // height.
            if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                TsConfig.getInstance().setRefLessHr(0);
            }
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_target_type_1"), ":1\r\n", 1000, 3,
                    () -> {
                        for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            // State is set after the send here and for the reflector branch below. Both replies
            // are then told apart only by state 68 or 69.
            state = 69;
        } else {
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_target_type_1"), ":0\r\n", 1000, 3,
                    () -> {
                        for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            state = 68;
        }
    }

    /**
     * Starts a chain that first asks for the current target type in state 60. Depending on the new
     * prism and that answer, it may switch the target type (61) and set the prism (62 via
     * prism_type_3). It then sends the EDM mode (63) and height (64), where TsConfig's height is
     * saved and onChangePrismTypeSuccess is called.
     */
    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        tempPrismType = prismType;
        tempUserAbsConstant = userAbsConstant;
        state = 60;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_1"), ":\r\n", 1000, 3,
                () -> {
                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    /**
     * Runs the chain of states 72 to 76, or 73 to 76 for reflectorless, which skips the prism
     * step. After the EDM mode is sent in 73, the count step 74 is added only for a mode whose
     * isAverage is true with a positive count. Example: such a mode with count 5 goes 73, 74, 75,
     * while count 0 goes straight from 73 to 75.
     */
    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {
        tempTargetType = targetType;
        tempPrismType = prismType;
        tempEdmMode = edmMode;
        tempEdmAvgTimes = edmAvgTimes;
        // Switching into reflectorless from another saved type zeroes the reflectorless height,
        // which state 75 later sends as the active height.
        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                TsConfig.getInstance().setRefLessHr(0);
            }
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_set_target_prism_edm_avg_times_1"), ":1\r\n", 1000, 3,
                    () -> {
                        for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                            ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            state = 73;
        } else {
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_set_target_prism_edm_avg_times_1"), ":0\r\n", 1000, 3,
                    () -> {
                        for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                            ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
            state = 72;
        }
    }

    /**
     * The first reply (state 66) gives the target type. The EDM mode is then looked up in TsConfig
     * for that type and the requested single or continuous choice, and sent with the shared EDM
     * code table. State 67 stores the continuous flag and mode on RC 0.
     */
    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        tempIsContinuous = isContinuous;
        state = 66;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_single_continuous_1"), ":\r\n",
                1000, 3, () -> {
                    for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    /**
     * Sends Y, X, Z and instrument height in that order, each with four decimals, the same order
     * state 33 reads back during init. The chain then requests the horizontal angle (47 to 48),
     * removes the angle difference and writes the angle back (48 to 49), and finally resets the
     * difference to 0.
     */
    @Override
    public void requestSetupStation() {
        String buffer = ":" + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4) + "\r\n";
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_setup_station_1"), buffer, 1000, 3,
                () -> {
                    for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                        ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
        state = 47;
    }

    /**
     * The angle is printed with ten decimals under Locale.US, so the separator is always a dot.
     * For example, 1.5 becomes ":1.5000000000". On RC 0, state 86 resets the angle difference to 0
     * and reports tempHa.
     */
    @Override
    public void requestChangeHa(double ha) {
        tempHa = ha;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_ha_1"), String.format(Locale.US, ":%.10f\r\n", ha), 1000, 3,
                () -> {
                    for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
        state = 86;
    }

    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {
        //Foif全站仪暂不包含此功能
    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {
        //Foif全站仪暂不包含此功能
    }

    /**
     * Delegates with ANY_SURFACE, a fixed name and a zero constant. requestMotorMeasCoord reads
     * only target and hr from its arguments.
     */
    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0.0);
    }

    /**
     * User-defined prisms are refused before anything is sent. Each coordinate listener gets
     * onMeasCoordinateFailed on the main thread with an empty second argument, and state is left
     * unchanged.
     */
    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
            return;
        }
        requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0.0);
    }

    /**
     * Three-step sequence. First the preset target is stored with hr added to Z. The reply to the
     * first command (state NP_RECEIVING_STATION) carries the station as Y, X, Z, hi; it is written
     * to TsConfig and used to compute the aim angles. Finally, on RC 0 the aim reply
     * (NP_AIM_READY) starts requestMeasCoord.
     */
    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // Example: a target z of 10.0 with hr 1.8 gives a preset target z of 11.8, the point later
        // used for both aim angles.
        setPresetTarget(new Coordinate(target.getX(), target.getY(), target.getZ() + hr));
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_motor_meas_coord_1"), ":\r\n", 1000, 3,
                () -> setCoordinate(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
        state = NP_RECEIVING_STATION;
    }

    /**
     * Station with instrument height added to Z. It is replaced on each requestMotorMeasDist call
     * before the aim angles are computed from it.
     */
    private Coordinate tempStation = new Coordinate();
    /**
     * Target raised by hr. The vertical aim angle is taken from tempStation to this point.
     */
    private Coordinate tempTarget = new Coordinate();
    /**
     * Offset added to the computed azimuth before aiming, in the same unit as the result of
     * CoordUtil.calcAzimuth.
     */
    private double tempAngleDifference;

    /**
     * Both flags default to true and are overwritten on each requestMotorMeasDist.
     * tempIsMeasureDist is read again when the aim reply arrives and inside setAimFailed.
     */
    private boolean tempIsFace1 = true;
    private boolean tempIsMeasureDist = true;

    /**
     * On the first pass (times 0) the motor aims and then, if a distance is wanted, measures.
     * Later passes only measure again through requestMeasSdAngles, without re-aiming. The aim
     * reply is handled in PR_AIM_READY; on RC 0 it calls requestMeasSdAnglesExact with the stored
     * prism, which goes through state 91 to state 10.
     */
    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {
        tempIsFace1 = isFace1;
        tempIsMeasureDist = isMeasureDist;
        tempStation = new Coordinate(station.getX(), station.getY(), station.getZ() + hi);
        tempTarget = new Coordinate(target.getX(), target.getY(), target.getZ() + hr);
        tempAngleDifference = angleDifference;
        tempPrismType = prismType;
        tempPrismName = prismName;
        tempUserAbsConstant = prismConstant;
        if (times == 0) {
            // Horizontal aim is the station-to-target azimuth plus the stored angle difference.
            double h_angle = CoordUtil.calcAzimuth(tempStation, tempTarget) + tempAngleDifference;
            double v_angle = CoordUtil.getVerAngle(tempStation, tempTarget);
            // Face 2 mirrors both angles: vertical becomes 2π minus itself and horizontal is
            // turned by π. Example: face 2 with azimuth 1.0, difference 0 and vertical 1.5 gives h
            // 4.1416 and v 4.7832.
            if (!tempIsFace1) {
                v_angle = Math.PI * 2.0 - v_angle;
                h_angle += Math.PI;
            }
            // These loops bring both angles into [0, 2π). For example, h 7.0 becomes 0.7168 and h
            // −0.5 becomes 5.7832.
            while (v_angle < 0.0) {
                v_angle += Math.PI * 2.0;
            }
            while (v_angle >= Math.PI * 2.0) {
                v_angle -= Math.PI * 2.0;
            }
            while (h_angle < 0) {
                h_angle += Math.PI * 2.0;
            }
            while (h_angle >= Math.PI * 2.0) {
                h_angle -= Math.PI * 2.0;
            }

            // The angles are appended with Double's default text, not a fixed format. The two
            // commands differ only in their fourth field. A timeout goes to the sd-angle listeners
            // when a distance follows, otherwise to setAimFailed.
            if (tempIsMeasureDist) {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_motor_meas_dist_1"), ":" + h_angle + "," + v_angle + ",1,1,0\r\n", 1000, 3,
                        () -> setSdAngles(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
            } else {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_motor_meas_dist_1"), ":" + h_angle + "," + v_angle + ",1,0,0\r\n", 1000, 3,
                        () -> setAimFailed(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
            }
            state = PR_AIM_READY;
            updateStatus("开始瞄准");
        } else {
            // The status text counts from 1, so times 1 shows the second measurement.
            updateStatus("开始第" + (times + 1) + "次测量");
            requestMeasSdAngles();
        }
    }

    /**
     * A refused aim goes to the measuring listeners when a distance was to follow, otherwise to
     * the position listeners.
     */
    private void setAimFailed(TsException exception) {
        // Reads the field when called, so a timeout lambda created earlier follows the latest
        // requestMotorMeasDist call.
        if (tempIsMeasureDist) {
            setSdAngles(exception);
        } else {
            for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
                ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(exception.getDescription(), exception.getOriginal()));
            }
        }
    }

    /**
     * The reply in state 15 carries ha and va as its first two parameters. No length check comes
     * before the parse, so a shorter reply throws into the outer catch and is reported through
     * setSdAngles rather than readAngles.
     */
    @Override
    public void requestAngles() {
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_angles_1"), ":1\r\n", 1000, 3,
                () -> readAngles(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
        state = 15;
    }

    /**
     * Sends 0 for auto and 1 for manual, then temperature, pressure and humidity with one decimal
     * and ppm with six, all under Locale.US. Example: manual 20, 1013.25, 50, 0 gives
     * ":1,20.0,1013.3,50.0,0.000000". The reply in state 123 must have exactly five parameters.
     */
    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {
        tempIsTempPressAuto = isAuto;
        tempTemperature = temperature;
        tempPressure = pressure;
        tempHumidity = humidity;
        tempPpm = ppm;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_set_temperature_pressure_1"), String.format(Locale.US, ":%s,%.1f,%.1f,%.1f,%.6f\r\n", isAuto ? "0" : "1", temperature, pressure, humidity, ppm), 1000, 3, () -> {
            for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                ThreadPoolUtil.executeInMain(() -> setTemperaturePressureListener.onSetTemperaturePressureFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        state = 123;
    }

    /**
     * Sends only the auto flag, with the same 0 and 1 encoding. State 124 reads the five returned
     * values and places them according to tempIsTempPressAuto.
     */
    @Override
    public void requestGetTemperaturePressure(boolean isAuto) {
        tempIsTempPressAuto = isAuto;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_get_temperature_pressure_1"), String.format(Locale.US, ":%s\r\n", isAuto ? "0" : "1"), 1000, 3, () -> {
            for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        state = 124;
    }

    /**
     * DOUBLE_SCREEN sends 0 and every other mode sends 1. State 126 stores the mode reported in
     * the reply, not tempScreenMode, using the same rule that 0 means DOUBLE_SCREEN.
     */
    @Override
    public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {
        tempScreenMode = screenModeEnum;
        switch (screenModeEnum) {
            case DOUBLE_SCREEN -> {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_screen_mode_1"), ":0\r\n", 1000, 3, () -> {
                    for (TsListener.SetScreenModeListener setScreenModeListener : TsListener.getInstance().setScreenModeListeners) {
                        ThreadPoolUtil.executeInMain(() -> setScreenModeListener.onSetScreenModeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
            }
            default -> {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_screen_mode_1"), ":1\r\n", 1000, 3, () -> {
                    for (TsListener.SetScreenModeListener setScreenModeListener : TsListener.getInstance().setScreenModeListeners) {
                        ThreadPoolUtil.executeInMain(() -> setScreenModeListener.onSetScreenModeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
            }
        }
        state = 126;
    }

    //不支持:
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

    /**
     * Replies not starting with "%R1P,0," are dropped. The rest is split on commas and colons. For
     * example, "%R1P,0,5:0,1.2,3.4" gives TrId 5, RC 0 and parameters 1.2 and 3.4. Any id other
     * than 1, 2 or 3 removes the scheduled sendCmdRunnable and is dispatched on state. Each branch
     * acts only if trIdList holds the id, then clears the list so a repeated reply is ignored.
     */
    @Override
    public void processSentence(Sentence sentence) {
        if (!sentence.getOriginal().startsWith("%R1P,0,")) {
            return;
        }
        // The negative limit keeps trailing empty fields, so a reply ending in a comma still
        // counts toward para.length.
        String[] arr = sentence.getOriginal().split("[,:]", -2);
        // TrId and RC need at least four fields, so shorter lines are ignored without any
        // callback.
        if (arr.length >= 4) {
            try {
                int TrId = Integer.parseInt(arr[2]);
                int RC = Integer.parseInt(arr[3]);
                String[] para = Arrays.copyOfRange(arr, 4, arr.length);
                // TrId 1 carries the power level as the first of exactly three parameters. The
                // event is posted after the level is set, so subscribers read the new value.
                if (TrId == 1) {
                    if (para.length == 3) {
                        BradeLio.getInstance().setPowerLevel(Integer.parseInt(para[0]));
                        EventBus.getDefault().post(new TsUpdateBatteryEvent());
                    }
                } else if (TrId == 2) {
                    // TrId 2 needs at least six parameters: ha and va first, and the two inclines
                    // in the fifth and sixth. The sign of the length incline is flipped before
                    // use.
                    if (para.length >= 6) {
                        double ha_radian = Double.parseDouble(para[0]);
                        double va_radian = Double.parseDouble(para[1]);
                        double lengthIncline = -1 * Double.parseDouble(para[4]);
                        double crossIncline = Double.parseDouble(para[5]);
                        refreshHaVa(ha_radian, va_radian);
                        refreshIncline(lengthIncline, crossIncline);
                        // Each axis counts as out of range when its absolute value exceeds
                        // TsConfig's incline limit.
                        boolean tempLengthInclineOutOfRange = Math.abs(lengthIncline) > TsConfig.getInstance().getInclineLimit();
                        boolean tempCrossInclineOutOfRange = Math.abs(crossIncline) > TsConfig.getInstance().getInclineLimit();
                        // lastInclineOutOfRangeTime records when the readings first left range. It
                        // is set only on the change from both in range to either out, and reset to
                        // Long.MAX_VALUE once both return. Example: readings out at t=1000 and
                        // still out at t=1500 keep 1000, so elapsed time is measured from the
                        // first excursion.
                        if (tempLengthInclineOutOfRange || tempCrossInclineOutOfRange) {
                            if (!lengthInclineOutOfRange && !crossInclineOutOfRange) {
                                lastInclineOutOfRangeTime = System.currentTimeMillis();
                            }
                        } else {
                            lastInclineOutOfRangeTime = Long.MAX_VALUE;
                        }
                        lengthInclineOutOfRange = tempLengthInclineOutOfRange;
                        crossInclineOutOfRange = tempCrossInclineOutOfRange;
                    }
                } else if (TrId == 3) {
                    // Continuous results arrive with RC 60 and at least eight parameters. y is
                    // read before x, as in the single coordinate reply of state 5.
                    if (RC == 60 && para.length >= 8) {
                        double ha = Double.parseDouble(para[0]);
                        double va = Double.parseDouble(para[1]);
                        double x = Double.parseDouble(para[5]);
                        double y = Double.parseDouble(para[4]);
                        double z = Double.parseDouble(para[6]);
                        double sd = Double.parseDouble(para[7]);
                        setSdAnglesCoordinate(sd, ha, va, x, y, z);
                        // The first result after a start moves state 18 to 0, removes the
                        // scheduled sendCmdRunnable and tells repeat listeners that measuring
                        // began. Later results only deliver data, because state is no longer 18.
                        if (state == 18) {
                            state = 0;
                            if (sendCmdRunnable != null) {
                                handler.removeCallbacks(sendCmdRunnable);
                                sendCmdRunnable = null;
                            }
                            for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStart);
                            }
                        }
                    }
                } else {
                    // Runs before the state check, so even a reply whose id is not in trIdList
                    // removes the scheduled runnable.
                    if (sendCmdRunnable != null) {
                        handler.removeCallbacks(sendCmdRunnable);
                        sendCmdRunnable = null;
                    }
                    // State 19 follows stopMeasure. RC 0 returns state to 0; any other code leaves
                    // state at 19 and reports the code.
                    if (state == 19) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                state = 0;
                                for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStop);
                                }
                            } else {
                                for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.survey_exception) + ":" + RC));
                                }
                            }
                        }
                    } else if (state == 1) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // These four codes are all taken as a started measurement and lead to
                            // fetching the result. 8710 and 8704 map to target-not-found and
                            // position-not-reached messages; other codes give a generic error with
                            // the code appended.
                            if (RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) {
                                // 取坐标测量结果
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_coord_3"), ":10000,1\r\n", 10000, 3,
                                        () -> setCoordinate(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                                // The fetch passes 10000 where most commands pass 1000, and its
                                // reply is handled in state 5.
                                state = 5;
                            } else if (RC == 8710) {
                                setCoordinate(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
                            } else if (RC == 8704) {
                                setCoordinate(new TsException(StringUtils.getString(R.string.position_not_reached), sentence.getOriginal()));
                            } else {
                                setCoordinate(new TsException(StringUtils.getString(R.string.survey_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == 5) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                try {
                                    // X comes from the sixth parameter, Y from the fifth, Z from
                                    // the seventh and slope distance from the eighth. With fewer
                                    // than eight parameters, nothing is reported from this branch.
                                    if (para.length >= 8) {
                                        double X = Double.parseDouble(para[5]);
                                        double Y = Double.parseDouble(para[4]);
                                        double Z = Double.parseDouble(para[6]);
                                        double SD = Double.parseDouble(para[7]);
                                        setCoordinate(X, Y, Z);
                                        setSd(SD);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    setCoordinate(new TsException(StringUtils.getString(R.string.number_format_exception), sentence.getOriginal()));
                                }
                            } else if (RC == 0x0307) {
                                setCoordinate(new TsException(Utils.getApp().getString(R.string.measure_timeout_check_prism_type_level), sentence.getOriginal()));
                            } else {
                                setCoordinate(new TsException(StringUtils.getString(R.string.survey_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == 10) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // State 10 also serves requestMeasSdAnglesExact after state 91. The
                            // same four codes count as success here, provided at least three
                            // parameters are present.
                            if ((RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) && para.length >= 3) {
                                double ha_radian = Double.parseDouble(para[0]);
                                double va_radian = Double.parseDouble(para[1]);
                                double sd = Double.parseDouble(para[2]);
                                setSdAngles(sd, ha_radian, va_radian);
                            } else if (RC == 8710) {
                                // Target-not-found is shown on the status line before the listener
                                // receives it.
                                updateStatus(Utils.getApp().getString(R.string.target_not_found));
                                setSdAngles(new TsException(Utils.getApp().getString(R.string.target_not_found), sentence.getOriginal()));
                            } else {
                                setSdAngles(new TsException(StringUtils.getString(R.string.survey_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == 11) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // Needs at least ten parameters: ha and va first, slope distance
                            // fifth, then x, y, z as the eighth to tenth.
                            if ((RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) && para.length >= 10) {
                                double ha_radian = Double.parseDouble(para[0]);
                                double va_radian = Double.parseDouble(para[1]);
                                double sd = Double.parseDouble(para[4]);
                                double x = Double.parseDouble(para[7]);
                                double y = Double.parseDouble(para[8]);
                                double z = Double.parseDouble(para[9]);
                                setSdAnglesCoordinate(sd, ha_radian, va_radian, x, y, z);
                            } else if (RC == 8710) {
                                updateStatus(Utils.getApp().getString(R.string.target_not_found));
                                setSdAnglesCoordinate(new TsException(Utils.getApp().getString(R.string.target_not_found), sentence.getOriginal()));
                            } else {
                                setSdAnglesCoordinate(new TsException(StringUtils.getString(R.string.survey_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == 15) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // ha and va are parsed without a length check. A reply shorter than
                            // two parameters throws into the outer catch.
                            if (RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) {
                                double ha_radian = Double.parseDouble(para[0]);
                                double va_radian = Double.parseDouble(para[1]);
                                readAngles(ha_radian, va_radian);
                            } else {
                                readAngles(new TsException(StringUtils.getString(R.string.read_angles_failed) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == 29) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // Init steps 29 to 34 and 37 to 39 advance whatever the RC. A failed
                            // read leaves that TsConfig value unchanged and the next command is
                            // still sent. Step 29 stores the serial from the first parameter.
                            if (RC == 0 && para.length >= 1) {
                                TsConfig.getInstance().setInstrumentSn(para[0]);
                                Log.d("instrumentSn", TsConfig.getInstance().getInstrumentSn() + "," + TsUtil.bytesToHexString(TsConfig.getInstance().getInstrumentSn().getBytes()));
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_2"), ":\r\n", 1000, 3, null);
                            state = 30;
                        }
                    } else if (state == 30) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0 && para.length >= 1) {
                                // Double quotes are stripped from the model name, so a quoted
                                // value is stored without its quotes.
                                TsConfig.getInstance().setModel(para[0].replaceAll("\"", ""));
                                Log.d("model", TsConfig.getInstance().getModel() + "," + TsUtil.bytesToHexString(TsConfig.getInstance().getModel().getBytes()));
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_3"), ":\r\n", 1000, 3, null);
                            state = 31;
                        }
                    } else if (state == 31) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Target type code 1 means reflectorless; any other value is
                                // treated as reflector.
                                switch (Integer.parseInt(para[0])) {
                                    case 1 -> TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                                    default -> TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                                }
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_4"), ":\r\n", 1000, 3, null);
                            state = 32;
                        }
                    } else if (state == 32) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The EDM codes read here mirror those sent in states 62, 66, 69
                                // and 73. An unlisted code, including 1, becomes single tape-once
                                // mode with continuous off.
                                switch (Integer.parseInt(para[0])) {
                                    case 2 -> {
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
                                    }
                                    case 6 -> {
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_STANDARD);
                                    }
                                    case 7 -> {
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_DYNAMIC);
                                    }
                                    case 9 -> {
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_FAST);
                                    }
                                    case 10 -> {
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_AVERAGE_IR);
                                    }
                                    default -> {
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
                                    }
                                }
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_5"), ":\r\n", 1000, 3, null);
                            state = 33;
                        }
                    } else if (state == 33) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // The station arrives as Y, X, Z, hi. The station name is replaced by
                            // TsUtil.toFullWithoutSpace only when some coordinate differs from the
                            // saved one by CUtil.isEqual's test, so an unchanged station keeps its
                            // name. Height is always copied and the angle difference reset before
                            // saving. A number format error skips all of this but the chain
                            // continues.
                            if (RC == 0 && para.length == 4) {
                                try {
                                    double stationX = Double.parseDouble(para[1]);
                                    double stationY = Double.parseDouble(para[0]);
                                    double stationZ = Double.parseDouble(para[2]);
                                    if (!CUtil.isEqual(stationX, TsConfig.getInstance().getStationX()) ||
                                            !CUtil.isEqual(stationY, TsConfig.getInstance().getStationY()) ||
                                            !CUtil.isEqual(stationZ, TsConfig.getInstance().getStationZ())) {
                                        TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());
                                        TsConfig.getInstance().setStationX(stationX);
                                        TsConfig.getInstance().setStationY(stationY);
                                        TsConfig.getInstance().setStationZ(stationZ);
                                    }
                                    TsConfig.getInstance().setHi(Double.parseDouble(para[3]));
                                    TsConfig.getInstance().setAngleDifference(0);
                                    TsConfig.getInstance().save();
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_6"), ":\r\n", 1000, 3, null);
                            state = 34;
                        }
                    } else if (state == 34) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // The prism constant arrives as an integer in the second parameter.
                            // For reflector mode it is matched against the absolute constants of
                            // the supported prism and tape types, and the first match is chosen.
                            // If nothing matches, the prism becomes PRISM_USER_ROUND holding that
                            // constant; for example, 7 with no matching type saves user round with
                            // 7.
                            if (RC == 0 && para.length == 2) {
                                Integer.parseInt(para[0]);
                                int prismConstant = Integer.parseInt(para[1]);
                                if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                                    boolean found = false;
                                    PrismTypeEnum prismTypeEnum;
                                    for (int i = 0; i < getSupportPrismTypes().size(); i++) {
                                        prismTypeEnum = getSupportPrismTypes().get(i);
                                        if ((prismTypeEnum.getReflectorType() == ReflectorTypeEnum.REFLECTOR_PRISM || prismTypeEnum.getReflectorType() == ReflectorTypeEnum.REFLECTOR_TAP) &&
                                                CUtil.isEqual(prismTypeEnum.getAbsConstant(), prismConstant)) {
                                            TsConfig.getInstance().setRefUsePrismType(prismTypeEnum);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_USER_ROUND);
                                        TsConfig.getInstance().setUserAbsConstant(prismConstant);
                                    }
                                }
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_7"), ":\r\n", 1000, 3, null);
                            state = 35;
                        }
                    } else if (state == 35) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // Steps 35 and 36 advance only when RC is 0 with exactly one
                            // parameter. Any other reply ends the init sequence at this step
                            // without sending the next command.
                            if (RC == 0 && para.length == 1) {
                                double hr = Double.parseDouble(para[0]);
                                // The height goes to the slot for the target type read in step 31.
                                if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                    TsConfig.getInstance().setRefLessHr(hr);
                                } else {
                                    TsConfig.getInstance().setRefUseHr(hr);
                                }
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_8"), ":\r\n", 1000, 3, null);
                                state = 36;
                            }
                        }
                    } else if (state == 36) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0 && para.length == 1) {
                                // 1 reads as DUAL and 2 as SINGLE; any other value reads as OFF.
                                TsConfig.getInstance().setInclineType(Integer.parseInt(para[0]) == 1 ? InclineTypeEnum.DUAL : Integer.parseInt(para[0]) == 2 ? InclineTypeEnum.SINGLE : InclineTypeEnum.OFF);
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_9"), ":\r\n", 1000, 3, null);
                                state = 37;
                            }
                        }
                    } else if (state == 37) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0 && para.length == 1) {
                                // Aim mode 1 means automatic; any other value means manual. The
                                // command that follows always carries the fixed parameter 1.
                                TsConfig.getInstance().setAimModeEnum(Integer.parseInt(para[0]) == 1 ? AimModeEnum.AIM_MODE_AUTO : AimModeEnum.AIM_MODE_MANUAL);
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_10"), ":1\r\n", 1000, 3, null);
                            state = 38;
                        }
                    } else if (state == 38) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0 && para.length == 5) {
                                try {
                                    // The auto flag goes to TsConfig; the four readings go only to
                                    // inherited fields. A parse error silently drops the readings
                                    // that come after it.
                                    TsConfig.getInstance().setTempPressAuto(Integer.parseInt(para[0]) == 1);
                                    temperature = Double.parseDouble(para[1]);
                                    pressure = Double.parseDouble(para[2]);
                                    humidity = Double.parseDouble(para[3]);
                                    ppm = Double.parseDouble(para[4]);
                                } catch (Exception ignored) {
                                }
                            }
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_init_11"), ":\r\n", 1000, 3, null);
                            state = 39;
                        }
                    } else if (state == 39) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0 && para.length == 1) {
                                // Screen value "0" means double and anything else single. The
                                // config is saved and the toast and success callbacks run even if
                                // this read or earlier ones failed.
                                TsConfig.getInstance().setScreenMode("0".equals(para[0]) ? ScreenModeEnum.DOUBLE_SCREEN : ScreenModeEnum.SINGLE_SCREEN);
                            }
                            TsConfig.getInstance().save();
                            ToastUtils.showShort(Rstring.initialize_done());
                            for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                                ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                            }
                        }
                    } else if (state == 24) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // On RC 0 the requested laser state is saved and echoed back. RC 5 and
                            // 778 get the not-supported message; other codes a plain error code.
                            if (RC == 0) {
                                TsConfig.getInstance().setLaserOn(tempLaserIsOn);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
                                }
                            } else if (RC == 5 || RC == 778) {
                                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(Utils.getApp().getString(Rstring.instrument_not_support_laser_switch())));
                                }
                            } else {
                                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 27) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // The requested state is stored only on RC 0; failures leave TsConfig
                            // unchanged.
                            if (RC == 0) {
                                TsConfig.getInstance().setLdpOn(tempLdpIsOn);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpSuccess(tempLdpIsOn));
                                }
                            } else {
                                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 28) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Stores the requested percent, not the band that was sent.
                                TsConfig.getInstance().setLdpLightPercent(tempLdpLightPercent);
                                TsConfig.getInstance().save();
                                for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentSuccess(tempLdpLightPercent));
                                }
                            } else {
                                for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 78) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // State 78 means the on request, so success always reports
                            // AIM_MODE_AUTO.
                            if (RC == 0) {
                                TsConfig.getInstance().setAimModeEnum(AimModeEnum.AIM_MODE_AUTO);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchAtrListener switchAtrListener : TsListener.getInstance().switchAtrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchAtrListener.onSwitchATRSuccess(AimModeEnum.AIM_MODE_AUTO));
                                }
                            } else {
                                for (TsListener.SwitchAtrListener switchAtrListener : TsListener.getInstance().switchAtrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchAtrListener.onSwitchATRFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 79) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // State 79 means the off request, so success always reports
                            // AIM_MODE_MANUAL.
                            if (RC == 0) {
                                TsConfig.getInstance().setAimModeEnum(AimModeEnum.AIM_MODE_MANUAL);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchAtrListener switchAtrListener : TsListener.getInstance().switchAtrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchAtrListener.onSwitchATRSuccess(AimModeEnum.AIM_MODE_MANUAL));
                                }
                            } else {
                                for (TsListener.SwitchAtrListener switchAtrListener : TsListener.getInstance().switchAtrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchAtrListener.onSwitchATRFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 88) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // tempInclineType from requestChangeIncline is saved only after the
                            // instrument accepts it.
                            if (RC == 0) {
                                TsConfig.getInstance().setInclineType(tempInclineType);
                                TsConfig.getInstance().save();
                                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineSuccess(tempInclineType));
                                }
                            } else {
                                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 54) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // para[0] is parsed without a length check, so a missing value
                                // throws into the outer catch. The target type is written before
                                // the height is sent, so state 55 picks the right slot.
                                switch (Integer.parseInt(para[0])) {
                                    case 1 -> TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                                    default -> TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                                }
                                // State is set before sending, so the height reply is matched as
                                // state 55.
                                state = 55;
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_hr_2"), ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                            } else {
                                for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 55) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The slot is chosen by the target type just stored in state 54.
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
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 68) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
                                // The prism comes from TsConfig's reflector prism, not from the
                                // caller. The same code table and constant rules as
                                // requestMeasSdAnglesExact are used.
                                tempPrismType = TsConfig.getInstance().getRefUsePrismType();
                                int prismTypeValue;
                                switch (tempPrismType) {
                                    case PRISM_MINI:
                                        prismTypeValue = 1;
                                        break;
                                    case PRISM_360:
                                        prismTypeValue = 3;
                                        break;
                                    default:
                                        prismTypeValue = 0;
                                        break;
                                }
                                if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                    tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                                } else {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_target_type_2"), String.format(Locale.US, ":%d,%s\r\n", prismTypeValue, CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3,
                                        () -> {
                                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 69;
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 69) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Prism and user constant are saved only for reflector mode;
                                // reflectorless leaves the saved reflector prism alone.
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                                    if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }
                                String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_target_type_3");
                                String endCmd;
                                // EDM code table: SINGLE_STANDARD 2, CONT_STANDARD 6, CONT_DYNAMIC
                                // 7, CONT_FAST 9, AVERAGE_IR 10, any other mode 1. State 32 maps
                                // the same numbers back during init.
                                switch (tempEdmMode) {
                                    case EDM_SINGLE_STANDARD -> endCmd = ":2\r\n";
                                    case EDM_CONT_STANDARD -> endCmd = ":6\r\n";
                                    case EDM_CONT_DYNAMIC -> endCmd = ":7\r\n";
                                    case EDM_CONT_FAST -> endCmd = ":9\r\n";
                                    case EDM_AVERAGE_IR -> endCmd = ":10\r\n";
                                    default -> endCmd = ":1\r\n";
                                }
                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                                        () -> {
                                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 70;
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 70) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Height for the new type, which may be the 0 set when switching
                                // into reflectorless.
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_target_type_4"), ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 71;
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 71) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // setHr records the active height and the chain ends with success.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                                }
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 72) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The target type is saved here and again in state 73 on the next
                                // success.
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                //棱镜类型
                                int prismTypeValue;
                                switch (tempPrismType) {
                                    case PRISM_MINI:
                                        prismTypeValue = 1;
                                        break;
                                    case PRISM_360:
                                        prismTypeValue = 3;
                                        break;
                                    default:
                                        prismTypeValue = 0;
                                        break;
                                }
                                if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                    tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                                } else {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }
                                // The constant is formatted with four decimals here, while the
                                // other prism commands use two.
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_set_target_prism_edm_avg_times_2"), String.format(Locale.US, ":%d,%s\r\n", prismTypeValue, CoordUtil.formatDouble2String(tempUserAbsConstant, 4)), 1000, 3,
                                        () -> {
                                            for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 73;
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 73) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                // The prism and user constant are saved only for reflector mode,
                                // as in state 69.
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_USE) {
                                    //更新手簿参数
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                                    if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }
                                String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_set_target_prism_edm_avg_times_3");
                                String endCmd;
                                switch (tempEdmMode) {
                                    case EDM_SINGLE_STANDARD -> endCmd = ":2\r\n";
                                    case EDM_CONT_STANDARD -> endCmd = ":6\r\n";
                                    case EDM_CONT_DYNAMIC -> endCmd = ":7\r\n";
                                    case EDM_CONT_FAST -> endCmd = ":9\r\n";
                                    case EDM_AVERAGE_IR -> endCmd = ":10\r\n";
                                    default -> endCmd = ":1\r\n";
                                }
                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                                        () -> {
                                            for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                // Example: an averaging mode with count 3 goes to 74, which sends
                                // ":3". A count of 0 or a non-averaging mode skips straight to 75.
                                if (tempEdmMode.isAverage() && tempEdmAvgTimes > 0) {
                                    state = 74;
                                } else {
                                    state = 75;
                                }
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 74) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The count is appended as a plain integer, so 3 becomes ":3".
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_set_target_prism_edm_avg_times_4"), ":" + tempEdmAvgTimes + "\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 75;
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 75) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The continuous flag follows the mode's isContinue, so picking a
                                // continuous mode here also switches TsConfig to continuous.
                                TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());
                                TsConfig.getInstance().setEdmMode(tempTargetType, tempEdmMode);
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_set_target_prism_edm_avg_times_5"), ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 76;
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 76) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The active height is recorded and saved, and the success
                                // callback closes the chain.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(setTargetPrismEdmModeAverageEdmAvgTimesListener::onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess);
                                }
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 60) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Only a single-value reply continues. para[0] gives the
                                // instrument's current target type, which is saved to TsConfig
                                // before deciding what to send.
                                if (para.length == 1) {
                                    int type = Integer.parseInt(para[0]);
                                    switch (type) {
                                        case 1 -> tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
                                        default -> tempTargetType = TargetTypeEnum.REFLECTOR_USE;
                                    }
                                    TsConfig.getInstance().setTargetType(tempTargetType);
                                    // Any-surface prisms need reflectorless mode, so 1 is sent and
                                    // the prism command is skipped. State 62 then saves
                                    // reflectorless.
                                    if (tempPrismType == PrismTypeEnum.ANY_SURFACE || tempPrismType == PrismTypeEnum.PRISM_USER_ANY_SURFACE) {
                                        state = 62;
                                        tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
                                        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_2"), ":1\r\n", 1000, 3,
                                                () -> {
                                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                                    }
                                                });
                                    } else {
                                        // A real prism while the instrument is reflectorless needs
                                        // a switch to reflector first: 0 is sent and state 61
                                        // sends the prism afterwards. If the instrument is already
                                        // in reflector mode, the prism is sent directly.
                                        if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                            state = 61;
                                            tempTargetType = TargetTypeEnum.REFLECTOR_USE;
                                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_2"), ":0\r\n", 1000, 3,
                                                    () -> {
                                                        for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                            ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                                        }
                                                    });
                                        } else {
                                            state = 62;
                                            //获取棱鏡类型
                                            int prismTypeValue;
                                            switch (tempPrismType) {
                                                case PRISM_MINI:
                                                    prismTypeValue = 1;
                                                    break;
                                                case PRISM_360:
                                                    prismTypeValue = 3;
                                                    break;
                                                default:
                                                    prismTypeValue = 0;
                                                    break;
                                            }
                                            // User prisms keep the constant passed in; preset prisms take their own.
                                            if (tempPrismType != PrismTypeEnum.PRISM_USER_ROUND && tempPrismType != PrismTypeEnum.PRISM_USER_TAPE) {
                                                tempUserAbsConstant = tempPrismType.getAbsConstant();
                                            }
                                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_3"), String.format(Locale.US, ":%d,%s\r\n", prismTypeValue, CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3,
                                                    () -> {
                                                        for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                            ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                                        }
                                                    });
                                        }
                                    }
                                }
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 61) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Saves the reflector type, then sends the prism code and constant
                                // and moves to 62.
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                int prismTypeValue;
                                switch (tempPrismType) {
                                    case PRISM_MINI:
                                        prismTypeValue = 1;
                                        break;
                                    case PRISM_360:
                                        prismTypeValue = 3;
                                        break;
                                    default:
                                        prismTypeValue = 0;
                                        break;
                                }
                                // User prisms keep the constant passed in; preset prisms take their own.
                                if (tempPrismType != PrismTypeEnum.PRISM_USER_ROUND && tempPrismType != PrismTypeEnum.PRISM_USER_TAPE) {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }
                                state = 62;
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_3"), String.format(Locale.US, ":%d,%s\r\n", prismTypeValue, CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3,
                                        () -> {
                                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 62) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // tempEdmMode is read from TsConfig right after the target type is
                                // saved. The prism is stored only for reflector mode.
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                tempEdmMode = TsConfig.getInstance().getEdmMode();
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                                    if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }
                                state = 63;
                                String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_4");
                                String endCmd;
                                switch (tempEdmMode) {
                                    case EDM_SINGLE_STANDARD -> endCmd = ":2\r\n";
                                    case EDM_CONT_STANDARD -> endCmd = ":6\r\n";
                                    case EDM_CONT_DYNAMIC -> endCmd = ":7\r\n";
                                    case EDM_CONT_FAST -> endCmd = ":9\r\n";
                                    case EDM_AVERAGE_IR -> endCmd = ":10\r\n";
                                    default -> endCmd = ":1\r\n";
                                }
                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                                        () -> {
                                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 63) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The height comes from the slot for the target type just set,
                                // then is sent with four decimals.
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }
                                state = 64;
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_change_prism_type_5"), ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 64) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The active height is saved and the prism change is reported
                                // complete.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                                }
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 66) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                if (para.length == 1) {
                                    int type = Integer.parseInt(para[0]);
                                    // The requested single or continuous flag is logged before the
                                    // type is read from the reply.
                                    Log.d("tempIsContinuous", tempIsContinuous + "");
                                    switch (type) {
                                        case 1 -> tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
                                        default -> tempTargetType = TargetTypeEnum.REFLECTOR_USE;
                                    }
                                    TsConfig.getInstance().setTargetType(tempTargetType);
                                    // The EDM mode depends on both the instrument's current target
                                    // type and the requested continuous flag.
                                    tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType, tempIsContinuous);
                                    state = 67;
                                    String startCmd = TsCmd.getCmd("ts_cmd_foif_geocom_request_switch_single_continuous_2");
                                    String endCmd;
                                    switch (tempEdmMode) {
                                        case EDM_SINGLE_STANDARD -> endCmd = ":2\r\n";
                                        case EDM_CONT_STANDARD -> endCmd = ":6\r\n";
                                        case EDM_CONT_DYNAMIC -> endCmd = ":7\r\n";
                                        case EDM_CONT_FAST -> endCmd = ":9\r\n";
                                        case EDM_AVERAGE_IR -> endCmd = ":10\r\n";
                                        default -> endCmd = ":1\r\n";
                                    }
                                    sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                                            () -> {
                                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                                }
                                            });
                                }
                            } else {
                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 67) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Stores the continuous flag and mode; this step does not call
                                // TsConfig.save.
                                TsConfig.getInstance().setContinuously(tempIsContinuous);
                                TsConfig.getInstance().setEdmMode(tempTargetType, tempEdmMode);
                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(switchSingleContinuousListener::onSwitchSingleContinuousSuccess);
                                }
                            } else {
                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 47) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // After the station is accepted, the current horizontal angle is
                                // requested with parameter 1, handled in state 48.
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_setup_station_2"), ":1\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 48;
                            } else {
                                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 48) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // Only para[0] is used. The second value is parsed and discarded,
                                // so a malformed second value still aborts the step. The
                                // difference is subtracted and the result wrapped into [0, 2π);
                                // for example, ha 0.5 with difference 1.0 gives −0.5, then 5.7832.
                                double temp_ha = Double.parseDouble(para[0]);
                                Double.parseDouble(para[1]);
                                double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();
                                while (trueHa < 0) {
                                    trueHa += Math.PI * 2.0;
                                }
                                while (trueHa >= Math.PI * 2.0) {
                                    trueHa -= Math.PI * 2.0;
                                }
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_setup_station_3"), ":" + CoordUtil.formatDouble2Double(trueHa, 12) + "\r\n", 1000, 3,
                                        () -> {
                                            for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                state = 49;
                            } else {
                                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 49) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The instrument now holds the angle with the difference already
                                // removed, so the stored difference becomes 0.
                                TsConfig.getInstance().setAngleDifference(0);
                                TsConfig.getInstance().save();
                                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                                }
                            } else {
                                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 91) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The exact prism settings were accepted, so the distance
                                // measurement is sent and its reply is parsed as a normal state 10
                                // result.
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_meas_sd_angles_exact_2"), ":2\r\n", 1000, 3,
                                        () -> setSdAngles(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                                state = 10;
                            } else {
                                setSdAngles(new TsException(StringUtils.getString(R.string.survey_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == 86) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The horizontal angle was set directly on the instrument, so the
                                // stored difference is cleared and saved.
                                TsConfig.getInstance().setAngleDifference(0);
                                TsConfig.getInstance().save();
                                for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaSuccess(tempHa));
                                }
                            } else {
                                for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == CHANGE_FACE) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // RC 27 is reported as a missing license. 8714 and 8710 are reported
                            // to both the sd-angle and face listeners, and other codes likewise
                            // with the code appended.
                            if (RC == 0) {
                                for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
                                    ThreadPoolUtil.executeInMain(changeFaceListener::onChangeFaceSuccess);
                                }
                            } else if (RC == 27) {
                                for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed("GeoCom has no licese"));
                                }
                            } else if (RC == 8714) {
                                setSdAngles(new TsException(Utils.getApp().getString(R.string.atr_not_turned_on), sentence.getOriginal()));
                                for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(Utils.getApp().getString(R.string.atr_not_turned_on)));
                                }
                            } else if (RC == 8710) {
                                setSdAngles(new TsException(Utils.getApp().getString(R.string.target_not_found), sentence.getOriginal()));
                                for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(Utils.getApp().getString(R.string.target_not_found)));
                                }
                            } else {
                                setSdAngles(new TsException(StringUtils.getString(R.string.error_unknown) + ":" + RC, sentence.getOriginal()));
                                for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed("RC error:" + RC));
                                }
                            }
                        }
                    } else if (state == NP_RECEIVING_STATION) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0) {
                                // The station arrives as Y, X, Z, hi. The azimuth is computed from
                                // the station at ground height, but the vertical angle from the
                                // station raised by hi, both to the preset target. They are sent
                                // with ",0,0,0" and state moves to NP_AIM_READY. A reply without
                                // exactly four parameters ends the sequence without a callback.
                                if (para.length == 4) {
                                    try {
                                        TsConfig.getInstance().setStationX(Double.parseDouble(para[1]));
                                        TsConfig.getInstance().setStationY(Double.parseDouble(para[0]));
                                        TsConfig.getInstance().setStationZ(Double.parseDouble(para[2]));
                                        TsConfig.getInstance().setHi(Double.parseDouble(para[3]));
                                        TsConfig.getInstance().setAngleDifference(0);
                                        Coordinate stationHi = new Coordinate(
                                                TsConfig.getInstance().getStation().getX(),
                                                TsConfig.getInstance().getStation().getY(),
                                                TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi()
                                        );
                                        double h_angle = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), getPresetTarget());
                                        double v_angle = CoordUtil.getVerAngle(stationHi, getPresetTarget());
                                        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_foif_geocom_request_motor_meas_coord_2"), ":" + h_angle + "," + v_angle + ",0,0,0\r\n", 1000, 3,
                                                () -> setCoordinate(new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                                        state = NP_AIM_READY;
                                    } catch (NumberFormatException ex) {
                                        setCoordinate(new TsException(StringUtils.getString(R.string.number_format_exception) + ":" + RC, sentence.getOriginal()));
                                    }
                                }
                            }
                        }
                    } else if (state == PR_AIM_READY) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // RC 0 either measures with the prism stored by requestMotorMeasDist
                            // or reports success to positioning listeners. Failures go through
                            // setAimFailed: 27 gets the fixed inactive-port message, 8704
                            // position-not-reached, and others a positioning error with the code.
                            if (RC == 0) {
                                if (tempIsMeasureDist) {
                                    requestMeasSdAnglesExact(true, tempPrismType, tempPrismName, tempUserAbsConstant);
                                } else {
                                    for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
                                        ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
                                    }
                                }
                            } else if (RC == 27) {
                                setAimFailed(new TsException("GeoCom端口未激活，请联系售后", sentence.getOriginal()));
                            } else if (RC == 8704) {
                                setAimFailed(new TsException(StringUtils.getString(R.string.position_not_reached) + ":" + RC, sentence.getOriginal()));
                            } else {
                                setAimFailed(new TsException(StringUtils.getString(R.string.positioning_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    } else if (state == NP_AIM_READY) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // After aiming, requestMeasCoord takes over. The mode then follows
                            // TsConfig, and the result arrives through states 1 and 5 or state 18.
                            if (RC == 0) {
                                requestMeasCoord();
                            } else if (RC == 27) {
                                setCoordinate(new TsException("GeoCom端口未激活，请联系售后", sentence.getOriginal()));
                            } else if (RC == 8704) {
                                setCoordinate(new TsException(StringUtils.getString(R.string.position_not_reached) + ":" + RC, sentence.getOriginal()));
                            } else {
                                setCoordinate(new TsException(StringUtils.getString(R.string.positioning_exception) + ":" + RC, sentence.getOriginal()));
                            }
                        }
                    }
                    // 设置温度
                    else if (state == 123) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // The auto flag is always saved. In auto mode the instrument's
                            // readings fill the inherited fields; in manual mode the requested
                            // values go to TsConfig, with ppm not stored there. Success is
                            // reported whenever RC is 0 with five values, even if parsing inside
                            // failed.
                            if (RC == 0 && para.length == 5) {
                                try {
                                    TsConfig.getInstance().setTempPressAuto(tempIsTempPressAuto);
                                    if (tempIsTempPressAuto) {
                                        temperature = Double.parseDouble(para[1]);
                                        pressure = Double.parseDouble(para[2]);
                                        humidity = Double.parseDouble(para[3]);
                                        ppm = Double.parseDouble(para[4]);
                                    } else {
                                        TsConfig.getInstance().setTemperature(tempTemperature);
                                        TsConfig.getInstance().setPressure(tempPressure);
                                        TsConfig.getInstance().setHumidity(tempHumidity);
                                        TsConfig.getInstance().save();
                                    }
                                } catch (Exception ignored) {

                                }
                                for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(setTemperaturePressureListener::onSetTemperaturePressureSuccess);
                                }
                            } else {
                                for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTemperaturePressureListener.onSetTemperaturePressureFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 124) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            if (RC == 0 && para.length == 5) {
                                try {
                                    // In auto mode the instrument's values go into the inherited
                                    // fields; in manual mode they go to TsConfig and are saved.
                                    // The auto flag is not written to config here.
                                    if (tempIsTempPressAuto) {
                                        temperature = Double.parseDouble(para[1]);
                                        pressure = Double.parseDouble(para[2]);
                                        humidity = Double.parseDouble(para[3]);
                                        ppm = Double.parseDouble(para[4]);
                                    } else {
                                        TsConfig.getInstance().setTemperature(Double.parseDouble(para[1]));
                                        TsConfig.getInstance().setPressure(Double.parseDouble(para[2]));
                                        TsConfig.getInstance().setHumidity(Double.parseDouble(para[3]));
                                        TsConfig.getInstance().save();
                                    }
                                } catch (Exception ignored) {
                                }
                                // The success callback runs after the try block, so a parse error
                                // inside it still counts as success.
                                for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(getTemperaturePressureListener::onGetTemperaturePressureSuccess);
                                }
                            } else {
                                for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 126) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            // Success requires RC 0 and exactly one value. Other replies,
                            // including RC 0 with more values, are reported as failures with the
                            // code.
                            if (RC == 0 && para.length == 1) {
                                TsConfig.getInstance().setScreenMode("0".equals(para[0]) ? ScreenModeEnum.DOUBLE_SCREEN : ScreenModeEnum.SINGLE_SCREEN);
                                TsConfig.getInstance().save();
                                for (TsListener.SetScreenModeListener setScreenModeListener : TsListener.getInstance().setScreenModeListeners) {
                                    ThreadPoolUtil.executeInMain(setScreenModeListener::onSetScreenModeSuccess);
                                }
                            } else {
                                for (TsListener.SetScreenModeListener setScreenModeListener : TsListener.getInstance().setScreenModeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setScreenModeListener.onSetScreenModeFailed("Error code:" + RC));
                                }
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // Number errors from any state are reported through setSdAngles, whichever request
                // was pending.
                e.printStackTrace();
                setSdAngles(new TsException(StringUtils.getString(R.string.number_format_exception), sentence.getOriginal()));
            } catch (Exception e) {
                // Other runtime errors take the same route with a generic message. An example is a
                // reply with too few parameters for a branch that indexes para without a length
                // check.
                e.printStackTrace();
                setSdAngles(new TsException(StringUtils.getString(R.string.error_unknown), sentence.getOriginal()));
            }
        }
    }
}
