/*
 * Drives a total station over a line-based text protocol. Request methods keep their arguments in
 * temp fields inherited from BradeLio, set the shared int state and send a first command through
 * sendDualCmd2Ts or sendSingleCmd2Ts. Each reply comes back as a Sentence to processSentence,
 * which reads the reply's transaction id and return code. Depending on state, it either sends the
 * next command and advances state, or commits the temp values to TsConfig, saves, and notifies the
 * matching TsListener listeners, mostly on the main thread. Replies with transaction ids 1 and 3
 * are handled apart, as battery data and as streamed measurement frames. All exchanges share
 * state, the temp fields and trIdList, so a request started in the middle of another exchange
 * overwrites what that exchange was waiting for.
 */
package com.solravo.bradelio.protocol.alpha;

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
import com.solravo.bradelio.TsListener.ChangeHaListener;
import com.solravo.bradelio.TsListener.ChangeHrListener;
import com.solravo.bradelio.TsListener.ChangeInclineListener;
import com.solravo.bradelio.TsListener.ChangePrismTypeListener;
import com.solravo.bradelio.TsListener.GetTemperaturePressureListener;
import com.solravo.bradelio.TsListener.InitializeListener;
import com.solravo.bradelio.TsListener.MeasCoordinateListener;
import com.solravo.bradelio.TsListener.RegisterListener;
import com.solravo.bradelio.TsListener.RepeatMeasureListener;
import com.solravo.bradelio.TsListener.SetLdpLightPercentListener;
import com.solravo.bradelio.TsListener.SetRefractiveIndexListener;
import com.solravo.bradelio.TsListener.SetScaleFactorListener;
import com.solravo.bradelio.TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener;
import com.solravo.bradelio.TsListener.SetTemperaturePressureListener;
import com.solravo.bradelio.TsListener.SwitchHorAngleCorrectListener;
import com.solravo.bradelio.TsListener.SwitchLaserListener;
import com.solravo.bradelio.TsListener.SwitchLdpListener;
import com.solravo.bradelio.TsListener.SwitchSingleContinuousListener;
import com.solravo.bradelio.TsListener.SwitchTargetTypeListener;
import com.solravo.bradelio.TsListener.TsSetupStationListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ReflectorTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.DateUtils;
import com.solravo.utils.ThreadPoolUtil;
import com.solravo.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import bradelio.Rstring;

import static com.solravo.bradelio.enums.EdmModeEnum.EDM_AVERAGE_IR;
import static com.solravo.bradelio.enums.EdmModeEnum.EDM_CONT_FAST;
import static com.solravo.bradelio.enums.EdmModeEnum.EDM_CONT_STANDARD;
import static com.solravo.bradelio.enums.EdmModeEnum.EDM_SINGLE_STANDARD;
import static com.solravo.bradelio.enums.EdmModeEnum.EDM_SINGLE_TAPE_ONCE;
import static com.solravo.bradelio.enums.PrismTypeEnum.ALPHA_PRISM_ROUND_30;
import static com.solravo.bradelio.enums.PrismTypeEnum.ANY_SURFACE;
import static com.solravo.bradelio.enums.PrismTypeEnum.PRISM_TAPE;
import static com.solravo.bradelio.enums.PrismTypeEnum.PRISM_USER_ANY_SURFACE;
import static com.solravo.bradelio.enums.PrismTypeEnum.PRISM_USER_ROUND;
import static com.solravo.bradelio.enums.PrismTypeEnum.PRISM_USER_TAPE;
import static com.solravo.bradelio.enums.ReflectorTypeEnum.REFLECTOR_PRISM;
import static com.solravo.bradelio.enums.ReflectorTypeEnum.REFLECTOR_TAP;
import static com.solravo.bradelio.enums.TargetTypeEnum.REFLECTOR_LESS;
import static com.solravo.bradelio.enums.TargetTypeEnum.REFLECTOR_USE;

/**
 * State values by operation: 1 and 5 are a single coordinate, 10 sd and angles, 11 sd, angles and
 * coordinate, and 15 angles. 18 and 19 start and stop continuous measuring, and 0 is idle after
 * either. 29 to 46 are initialisation, and 24, 27 and 28 are laser, LDP and LDP brightness. 47 to
 * 49 are station setup, 54 and 55 target height, 61 to 64 prism type, 66 and 67 single or
 * continuous, 68 to 71 target type, 72 to 76 target, prism, EDM mode and averaging, 86 horizontal
 * angle and 88 incline. 123 and 124 are temperature and pressure, 127 registration, and 129 to 131
 * angle correction, refractive index and scale factor.
 */
public abstract class AlphaGeoComInterface extends BradeLio {

    /**
     * Set only in state 11, once the device accepts a single sd-angles-coordinate request. It lets
     * exactly one following transaction id 3 frame through to setSdAnglesCoordinate and is then
     * cleared again. requestMeasSdAnglesCoordinate resets it, so frames that arrive before the
     * acceptance are not taken as the result.
     */
    private boolean isSdAngleCoordinateReceiving = false;
    /**
     * Records whether init state 33 saw target code 2 (tape). State 36 uses it to search only
     * REFLECTOR_TAP prisms, instead of REFLECTOR_PRISM ones, when matching the prism constant the
     * device reports.
     */
    private boolean isTape = false;

    /**
     * Sets the transaction id range and the capability flags that BradeLio reads. The range starts
     * at 4, above ids 1 and 3, which processSentence handles before it looks at trIdList.
     */
    public AlphaGeoComInterface() {
        setStartTrId(4);
        setEndTrId(9999);
        isSupportCoordinate = true;
        isAck = false;
        isSupportPowerOff = false;
        isShowEdmSetting = true;
        isSupportEditHr = true;

        // 0.1 degree expressed in radians, about 0.001745.
        setInclineMax(Math.toRadians(0.1));
        setInclineOutOfRangeThreshold(1000);

        // The EDM codes the reply handlers send are 1, 2, 6, 9 and 10. They cover exactly the five
        // modes listed in these four lists, so a mode added here also needs a code in each EDM
        // switch and in init state 34.
        setSupportRefUseSingleEdmModes(Arrays.asList( new EdmModeEnum[]{
                EDM_SINGLE_TAPE_ONCE, EDM_SINGLE_STANDARD, EDM_AVERAGE_IR}));
        setSupportRefLessSingleEdmModes(Arrays.asList( new EdmModeEnum[]{
                EDM_SINGLE_TAPE_ONCE, EDM_SINGLE_STANDARD, EDM_AVERAGE_IR}));
        setSupportRefUseContEdmModes(Arrays.asList( new EdmModeEnum[]{
                EDM_CONT_STANDARD, EDM_CONT_FAST}));
        setSupportRefLessContEdmModes(Arrays.asList( new EdmModeEnum[]{
                EDM_CONT_STANDARD, EDM_CONT_FAST}));
        // Init state 36 searches only this list when matching a device prism constant, so a prism
        // type missing here is never picked up from the device.
        setSupportPrismTypes(Arrays.asList( new PrismTypeEnum[]{
                ALPHA_PRISM_ROUND_30, PRISM_TAPE, ANY_SURFACE}));
    }

    @Override
    public void init() {
        // The work is handed to ThreadPoolUtil together with a 1000 argument. The timeout callback
        // is null, so no InitializeListener failure call comes from this chain.
        ThreadPoolUtil.execute(() -> {
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_1"), ":1\r\n",
                    1000, 3, null);
            // state is set after the send. The reply to the first init command is handled in state
            // 29, which ignores its content and moves on to the serial number query.
            state = 29;
        }, 1000);
    }

    @Override
    public void requestMeasCoord() {
        // Cleared first so that an ordinary measurement is not flagged as a test. requestTest sets
        // the flag again after this call returns.
        isTest = false;

        // A call while streaming acts as a toggle: it stops the stream instead of starting a new
        // measurement.
        if (isMeasuringContinuously) {
            stopMeasure();
        } else {
            // In continuous mode, state 18 waits for the first streamed frame with transaction id
            // 3, not for a reply carrying this request's id. That frame sets state 0, cancels the
            // timeout runnable and fires onRepeatStart on every repeat listener.
            if (TsConfig.getInstance().isContinuously()) {
                isMeasuringContinuously = true;
                state = 18;
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_coord_1"),
                        ":1,1\r\n", 3000, 3, () -> {
                            for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            } else {
                // Single mode is a two-step exchange. State 1 takes the reply to this command and,
                // if it is accepted, sends meas_coord_2 and moves to state 5, which parses the
                // coordinate. Both steps report a time-out through setCoordinate with a
                // TsException.
                isMeasuringContinuously = false;
                state = 1;
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_coord_1"),
                        ":1,1\r\n", 3000, 3, () -> setCoordinate(
                                new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
            }
        }
    }

    @Override
    public void requestMeasSdAngles() {
        // Same toggle as requestMeasCoord: a call while streaming stops the stream. Unlike
        // requestMeasCoord, it leaves isTest as it is.
        if (isMeasuringContinuously) {
            stopMeasure();
        } else {
            if (TsConfig.getInstance().isContinuously()) {
                isMeasuringContinuously = true;
                state = 18;
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_sd_angles_1"),
                        ":1,1\r\n", 3000, 3, () -> {
                            for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            } else {
                isMeasuringContinuously = false;

                // Average EDM mode passes 30000 and 1 to sendDualCmd2Ts, where other single modes
                // pass 3000 and 3. Both branches send the same command and report a time-out
                // through setSdAngles.
                if (TsConfig.getInstance().getEdmMode().isAverage()) {
                    sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_sd_angles_2"),
                            ":2\r\n", 30000, 1, () -> setSdAngles(
                                    new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                } else {
                    sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_sd_angles_2"),
                            ":2\r\n", 3000, 3, () -> setSdAngles(
                                    new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                }
                // Set after the send. State 10 reads ha, va and sd directly from the first three
                // parameters of the reply to this command.
                state = 10;
            }
        }
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // The ATR flag, prism type, prism name and constant are not used here; the call behaves
        // exactly like requestMeasSdAngles.
        requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {
        // Same toggle and branching as requestMeasSdAngles, but the continuous branch passes 1000
        // rather than 3000 to sendDualCmd2Ts.
        if (isMeasuringContinuously) {
            stopMeasure();
        } else {
            if (TsConfig.getInstance().isContinuously()) {
                isMeasuringContinuously = true;
                state = 18;
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_sd_angles_coord_1"),
                        ":1,1\r\n", 1000, 3, () -> {
                            for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            } else {
                isMeasuringContinuously = false;
                // Cleared so that only a frame following the device's acceptance in state 11 is
                // delivered. Frames streamed before that acceptance are dropped.
                isSdAngleCoordinateReceiving = false;

                if (TsConfig.getInstance().getEdmMode().isAverage()) {
                    sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_sd_angles_coord_2"),
                            ":2\r\n", 30000, 1, () -> setSdAnglesCoordinate(
                                    new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                } else {
                    sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_sd_angles_coord_2"),
                            ":2\r\n", 3000, 3, () -> setSdAnglesCoordinate(
                                            new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                }
                // State 11 has two phases. The reply to this request only sets
                // isSdAngleCoordinateReceiving, and the values themselves come from the next
                // transaction id 3 frame.
                state = 11;
            }
        }
    }

    @Override
    public void stopMeasure() {
        // Does nothing unless streaming. isMeasuringContinuously is cleared before sending, so
        // frames that still arrive with transaction id 3 are no longer delivered as measurements.
        // They only refresh the live values, because state is 19 and not 11.
        if (isMeasuringContinuously) {
            state = 19;
            isMeasuringContinuously = false;
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_stop_measure_1"),
                    ":0,1\r\n", 1000, 3, () -> {
                        for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(
                                    StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
        }
    }

    @Override
    public void requestTest() {
        // Order matters here: requestMeasCoord clears isTest, so the flag has to be set after the
        // call. If a stream is running, the call stops it, and isTest is still left true.
        requestMeasCoord();
        isTest = true;
    }

    @Override
    public void requestChangeHr(double hr) {
        // The height is not sent yet. The first command's reply, handled in state 54, gives the
        // current target type. Only then is the height sent, and state 55 stores it as the
        // reflectorless or the reflector height.
        tempHr = hr;

        state = 54;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_hr_1"),
                ":\r\n", 1000, 3, () -> {
                    for (ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(
                                StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    @Override
    public void requestSwitchLaser(boolean isOn) {
        // The requested value waits in tempLaserIsOn and reaches TsConfig only when state 24 sees
        // RC 0. Both branches send the same command and differ only in the :1 or :0 parameter.
        tempLaserIsOn = isOn;

        state = 24;
        if (isOn) {
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_laser_1"),
                    ":1\r\n", 1000, 3, () -> {
                        for (SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(
                                    StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
        } else {
            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_laser_1"), ":0\r\n",
                    1000, 3, () -> {
                        for (SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(
                                    StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
        }
    }

    @Override
    public void requestSwitchLdp(boolean isOn) {
        // Switching on sends a brightness level derived from the saved LDP percent, not a plain 1.
        // It uses the same quarter buckets as requestSetLdpLightPercent, so 60 percent sends :3
        // and 90 sends :4. Switching off sends :0.
        tempLdpIsOn = isOn;

        state = 27;

        String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_ldp_1");
        String endCmd;

        if (isOn) {
            if (TsConfig.getInstance().getLdpLightPercent() < 25) {
                endCmd = ":1\r\n";
            } else if (TsConfig.getInstance().getLdpLightPercent() < 50) {
                endCmd = ":2\r\n";
            } else if (TsConfig.getInstance().getLdpLightPercent() < 75) {
                endCmd = ":3\r\n";
            } else {
                endCmd = ":4\r\n";
            }
        } else {
            endCmd = ":0\r\n";
        }

        sendDualCmd2Ts(startCmd, endCmd, 1000, 3, () -> {
            for (SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed(
                        StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    @Override
    public void requestSetLdpLightPercent(int lightPercent) {
        tempLdpLightPercent = lightPercent;

        String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_ldp_light_percent_1");
        String endCmd;

        // Maps the percentage to four levels by quarter: below 25 is 1, 25 to 49 is 2, 50 to 74 is
        // 3, and 75 or more is 4. For example, 40 sends :2. Values outside 0 to 100 are not
        // rejected: a negative value falls to 1 and anything above 100 to 4.
        if (lightPercent < 25) {
            endCmd = ":1\r\n";
        } else if (lightPercent < 50) {
            endCmd = ":2\r\n";
        } else if (lightPercent < 75) {
            endCmd = ":3\r\n";
        } else {
            endCmd = ":4\r\n";
        }

        sendDualCmd2Ts(startCmd, endCmd, 1000, 3, () -> {
            for (SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed(
                        StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        // Set after the send. State 28 stores tempLdpLightPercent rather than the level sent, so
        // TsConfig keeps the exact percentage, for example 40 and not 2.
        state = 28;

    }

    @Override
    public void requestSwitchAtr(boolean isOn) {

    }

    @Override
    public void requestChangeFace() {

    }

    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
        // Any value other than SINGLE and DUAL sends :0. Init state 38 reads the same 0, 1 and 2
        // codes back into InclineTypeEnum.
        tempInclineType = inclineType;

        state = 88;

        String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_incline_1");
        String endCmd;

        switch (inclineType){
            case SINGLE: endCmd = ":1\r\n"; break;
            case DUAL: endCmd = ":2\r\n"; break;
            default: endCmd = ":0\r\n"; break;
        }

        sendDualCmd2Ts(startCmd, endCmd, 1000, 3, () -> {
            for (ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed(
                        StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        // tempEdmMode is the mode TsConfig keeps for the new target type. The EDM code sent later
        // in state 69 therefore follows the target being switched to, not the current one.
        tempTargetType = targetType;
        tempEdmMode = TsConfig.getInstance().getEdmMode(targetType);

        // Reflectorless skips the prism constant step: it sends code 1 and goes straight to state
        // 69. Reflector targets send 2 for tape prisms and 0 otherwise, then go to state 68, which
        // sends the prism constant before reaching state 69.
        if (targetType == REFLECTOR_LESS) {
            // State 69 stores the prism type only for REFLECTOR_USE, so this ANY_SURFACE value is
            // never written to TsConfig.
            tempPrismType = PrismTypeEnum.ANY_SURFACE;

            if (TsConfig.getInstance().getTargetType() != REFLECTOR_LESS) {
                // 转换到无反，目标高设为0
                TsConfig.getInstance().setRefLessHr(0);
            }

            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_target_type_1"),
                    ":1\r\n", 1000, 3, () -> {
                        for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                    StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });

            state = 69;
        } else {
            // The reflector prism is taken from TsConfig; this method has no argument to choose
            // another one.
            tempPrismType = TsConfig.getInstance().getRefUsePrismType();

            if (tempPrismType.getReflectorType() == REFLECTOR_TAP) {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_target_type_1"),
                        ":2\r\n", 1000, 3, () -> {
                            for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            } else {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_target_type_1"),
                        ":0\r\n", 1000, 3, () -> {
                            for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            }

            state = 68;
        }
    }

    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        // tempUserAbsConstant survives only for PRISM_USER_ROUND and PRISM_USER_TAPE. For preset
        // types, state 61 replaces it with the enum's own constant.
        tempPrismType = prismType;
        tempUserAbsConstant = userAbsConstant;

        state = 61;

        // The target type is written to TsConfig here, before the device replies, and no later
        // step of this flow writes it again. Surface types send code 1, tape prisms 2 and other
        // prisms 0, all followed by state 61.
        if (tempPrismType == ANY_SURFACE || tempPrismType == PRISM_USER_ANY_SURFACE) {
            // 无反棱镜
            tempTargetType = REFLECTOR_LESS;
            TsConfig.getInstance().setTargetType(tempTargetType);

            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_prism_type_2"),
                    ":1\r\n", 1000, 3, () -> {
                        for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                            ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                    StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });
        } else {
            // 有反棱镜
            tempTargetType = REFLECTOR_USE;
            TsConfig.getInstance().setTargetType(tempTargetType);

            if (tempPrismType.getReflectorType() == REFLECTOR_TAP) {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_prism_type_2"),
                        ":2\r\n", 1000, 3, () -> {
                            for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            } else {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_prism_type_2"),
                        ":0\r\n", 1000, 3, () -> {
                            for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            }
        }
    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType,
                                                         PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {
        // All four values wait in temp fields and are committed across states 72 to 76. The
        // average count is sent only when the mode averages and the count is above 0; state 73
        // chooses between 74 and 75 on that basis.
        tempTargetType = targetType;
        tempPrismType = prismType;
        tempEdmMode = edmMode;
        tempEdmAvgTimes = edmAvgTimes;

        // Same split as in requestSwitchTargetType. Reflectorless sends code 1 and jumps to state
        // 73, skipping the prism constant. Reflectors send 2 for tape or 0 otherwise and start at
        // state 72.
        if (targetType == REFLECTOR_LESS) {
            if (TsConfig.getInstance().getTargetType() != REFLECTOR_LESS) {
                // 转换到无反，目标高设为0
                TsConfig.getInstance().setRefLessHr(0);
            }

            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_1"),
                    ":1\r\n", 1000, 3, () -> {
                        for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                            ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                    StringUtils.getString(R.string.time_out_please_try_again)));
                        }
                    });

            state = 73;
        } else {
            if (prismType.getReflectorType() == REFLECTOR_TAP) {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_1"),
                        ":2\r\n", 1000, 3, () -> {
                            for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            } else {
                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_1"),
                        ":0\r\n", 1000, 3, () -> {
                            for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                        StringUtils.getString(R.string.time_out_please_try_again)));
                            }
                        });
            }

            state = 72;
        }
    }

    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        // The reply to this command carries the target type code, which state 66 reads. State 66
        // then chooses and sends the EDM mode for that target and the requested single or
        // continuous setting, and state 67 stores the flag.
        tempIsContinuous = isContinuous;

        state = 66;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_single_continuous_1"),
                ":\r\n", 1000, 3, () -> {
                    for (SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(
                                StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
    }

    @Override
    public void requestSetupStation() {
        // Station coordinates go Y first, then X, Z and instrument height, each passed through
        // CoordUtil.formatDouble2String with 4. The replies read in init state 35, in state 5 and
        // in id 3 frames use the same Y-before-X order.
        String endCmd = ":"
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4)
                + "\r\n";

        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_setup_station_1"),
                endCmd, 1000, 3, () -> {
                    for (TsSetupStationListener setupStationListener: TsListener.getInstance().setupStationListeners) {
                        ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(
                                StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });

        // After this, state 47 sends setup_station_2 and state 48 sends the corrected horizontal
        // angle. Listeners hear of success only in state 49.
        state = 47;
    }

    @Override
    public void requestChangeHa(double ha) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; 1.5 goes out
        // as :1.5000000000 followed by CR LF. On success, state 86 resets the stored angle
        // difference to 0.
        tempHa = ha;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_ha_1"),
                String.format(Locale.US, ":%.10f\r\n", ha), 1000, 3, () -> {
                    for (ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed(
                                StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });

        state = 86;
    }

    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {

    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {

    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // Delegates with ANY_SURFACE, the name Prism Less and a constant of 0.
        requestMotorMeasCoord(isMeasCoord, target, hr, ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // Only preset prisms are accepted. The user-defined round and tape types are refused to
        // every MeasCoordinateListener with the text Prism type is not preset, and no command is
        // sent.
        if (prismType == PRISM_USER_ROUND || prismType == PRISM_USER_TAPE) {
            for (MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed(
                        "Prism type is not preset", ""));
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr,
                                      PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming,
                                     Coordinate station, double hi, double angleDifference, Coordinate target, double hr,
                                     int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestAngles() {
        // State 15 reads ha and va from the first two parameters. It accepts the same RC values,
        // 0, 1283, 1284 and 1288, as the measurement states.
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_angles_1"),
                ":1\r\n", 1000, 3, () -> readAngles(
                        new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
        state = 15;
    }

    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {

    }

    @Override
    public void powerOff() {

    }

    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity,
                                              double ppm) {
        // All five values are kept, but only temperature and pressure go to the device, each with
        // one decimal under Locale.US: 20 and 1013.25 give :20.0,1013.3. When automatic mode is
        // off, state 123 stores temperature, pressure and humidity in TsConfig. ppm stays in its
        // temp field.
        tempIsTempPressAuto = isAuto;
        tempTemperature = temperature;
        tempPressure = pressure;
        tempHumidity = humidity;
        tempPpm = ppm;
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_temperature_pressure_1"),
                String.format(Locale.US, ":%.1f,%.1f\r\n", temperature, pressure), 1000, 3, () -> {
                    // Unlike most callbacks here, these listeners are called on whatever thread
                    // runs the callback, not posted through executeInMain. The same holds for both
                    // outcomes in state 123.
                    for (SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                        setTemperaturePressureListener.onSetTemperaturePressureFailed(
                                StringUtils.getString(R.string.time_out_please_try_again));
                    }
                });
        state = 123;
    }

    @Override
    public void requestGetTemperaturePressure(boolean isAuto) {
        // State 124 expects three parameters: temperature, pressure and ppm. The first two go to
        // TsConfig and the third to the ppm field.
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_get_temperature_pressure_1"),
                ":\r\n", 1000, 3, () -> {
                    for (GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                        getTemperaturePressureListener.onGetTemperaturePressureFailed(
                                StringUtils.getString(R.string.time_out_please_try_again));
                    }
                });
        state = 124;
    }

    @Override
    public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {

    }

    @Override
    public void requestSwitchHorAngleCorrect(boolean isOn) {
        tempHorAngleCorrectIsOn = isOn;
        // Sent with sendSingleCmd2Ts as one whole UNIS line ending in :1 or :0. State 129 reports
        // success only when the exact sentence UNIS,0,4098:0 arrives; any other sentence in that
        // state calls no listener.
        sendSingleCmd2Ts("UNIS,4098:" + (isOn ? "1" : "0") + "\r\n", 1000, 3, () -> {
            for (SwitchHorAngleCorrectListener switchHorAngleCorrectListener : TsListener.getInstance().switchHorAngleCorrectListeners) {
                switchHorAngleCorrectListener.onSwitchHorAngleCorrectFailed(
                        StringUtils.getString(R.string.time_out_please_try_again));
            }
        });
        state = 129;
    }

    @Override
    public void requestSetRefractiveIndex(double refractiveIndex) {
        tempRefractiveIndex = refractiveIndex;
        // The prefix is written inline instead of being taken from TsCmd. The value goes through
        // Util.formatDouble2String with 6, and state 130 stores tempRefractiveIndex only after RC
        // 0.
        sendDualCmd2Ts("\n%R1Q,60041,", String.format(":%s\r\n",
                Util.formatDouble2String(refractiveIndex, 6)), 1000, 3, () -> {
            for (SetRefractiveIndexListener setRefractiveIndexListener : TsListener.getInstance().setRefractiveIndexListeners) {
                setRefractiveIndexListener.onSetRefractiveIndexFailed(
                        StringUtils.getString(R.string.time_out_please_try_again));
            }
        });
        state = 130;
    }

    @Override
    public void requestSetScaleProjPpm(double scaleFactor) {
        tempScaleFactor = scaleFactor;
        // State 131 stores the scale factor and derives the projection ppm from it as (scale - 1)
        // * 1e6, so a scale of 1.000025 is stored with 25 ppm.
        sendDualCmd2Ts("\n%R1Q,60106,", String.format(":%s\r\n",
                Util.formatDouble2String(scaleFactor, 6)), 1000, 3, () -> {
            for (SetScaleFactorListener setScaleFactorListener : TsListener.getInstance().setScaleFactorListeners) {
                setScaleFactorListener.onSetScaleFactorFailed(
                        StringUtils.getString(R.string.time_out_please_try_again));
            }
        });
        state = 131;
    }

    @Override
    public void requestRegister(String regCode) {
        // The registration code is sent as given. State 127 expects two parameters: a type, where
        // 0 means the normal expiry date and any other value the international one, and six date
        // digits that are prefixed with 20 and parsed as yyyyMMdd.
        sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_register_1"),
                String.format(":%s\r\n", regCode), 1000, 3, () -> {
            for (RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed(
                        StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        state = 127;
    }

    @Override
    public void processSentence(Sentence sentence) {
        // A pending generic send, registered through cmdAnswer and sendResponseListener, takes
        // precedence. Any sentence containing cmdAnswer cancels the pending runnable, is handed to
        // that listener, clears both fields and is consumed, so the state machine below never sees
        // it.
        if (cmdAnswer != null && sendResponseListener != null
                && sentence.getOriginal().contains(cmdAnswer)) {
            if (sendCmdRunnable != null) {
                handler.removeCallbacks(sendCmdRunnable);
                sendCmdRunnable = null;
            }
            sendResponseListener.response(sentence.getOriginal());
            cmdAnswer = null;
            sendResponseListener = null;
            return;
        }

        // Only lines that start with %R1P,0, or UNIS,0, are parsed; all other sentences are
        // dropped here.
        if (!sentence.getOriginal().startsWith("%R1P,0,")
                && !sentence.getOriginal().startsWith("UNIS,0,")) {
            return;
        }

        // Splitting on both comma and colon turns a reply such as %R1P,0,12:0,1.5,0.3 into %R1P,
        // 0, 12, 0, 1.5 and 0.3. Index 2 is the transaction id (12), index 3 the return code (0)
        // and the rest are the parameters. The negative limit keeps trailing empty fields, so an
        // empty last parameter still counts in para.length.
        String[] arr = sentence.getOriginal().split("[,:]", -2);
        if (arr.length >= 4) {
            try {
                int TrId = Integer.parseInt(arr[2]);
                int RC = Integer.parseInt(arr[3]);
                String[] para = Arrays.copyOfRange(arr, 4, arr.length);

                // Transaction id 1 carries battery data. Only a reply with exactly three
                // parameters is used: its first value becomes the power level and a
                // TsUpdateBatteryEvent is posted on the default EventBus.
                if (TrId == 1) {
                    if (para.length == 3) {
                        setPowerLevel(Integer.parseInt(para[0]));
                        EventBus.getDefault().post(new TsUpdateBatteryEvent());
                    }
                } else if (TrId == 3) {
                    // Transaction id 3 carries streamed frames: ha and va in radians, cross and
                    // length incline, then Y, X, Z and slope distance. Because Y comes before X, x
                    // is read from para[5] and y from para[4]. Frames with a non-zero RC or fewer
                    // than eight parameters are ignored.
                    if (RC == 0 && para.length >= 8) {
                        double ha_radian = Double.parseDouble(para[0]);
                        double va_radian = Double.parseDouble(para[1]);

                        double crossIncline = Double.parseDouble(para[2]);
                        double lengthIncline = Double.parseDouble(para[3]);

                        double x = Double.parseDouble(para[5]);
                        double y = Double.parseDouble(para[4]);
                        double z = Double.parseDouble(para[6]);
                        double sd = Double.parseDouble(para[7]);

                        // Each valid frame updates the live coordinate, distance, angles and
                        // incline, even when no measurement is pending.
                        setX(x);
                        setY(y);
                        setZ(z);
                        setSd(sd);

                        refreshHaVa(ha_radian, va_radian);
                        refreshIncline(lengthIncline, crossIncline);

                        // Each axis is compared in absolute value with TsConfig's incline limit.
                        // lastInclineOutOfRangeTime is stamped only on the change from both axes
                        // in range to at least one out of range, so it records when the tilt first
                        // went out. Long.MAX_VALUE marks the in-range case.
                        boolean tempLengthInclineOutOfRange = Math.abs(lengthIncline) > TsConfig.getInstance().getInclineLimit();
                        boolean tempCrossInclineOutOfRange = Math.abs(crossIncline) > TsConfig.getInstance().getInclineLimit();

                        if (tempLengthInclineOutOfRange || tempCrossInclineOutOfRange) {
                            if (!lengthInclineOutOfRange && !crossInclineOutOfRange) {
                                // 倾角超出范围
                                lastInclineOutOfRangeTime = System.currentTimeMillis();
                            }
                        } else {
                            // 重置为最大值
                            lastInclineOutOfRangeTime = Long.MAX_VALUE;
                        }

                        // Stored after the comparison so that the next frame can detect that
                        // change.
                        lengthInclineOutOfRange = tempLengthInclineOutOfRange;
                        crossInclineOutOfRange = tempCrossInclineOutOfRange;

                        // While streaming, every frame is delivered. The first frame seen in state
                        // 18 confirms the stream is running: it sets state 0, cancels the pending
                        // timeout runnable and notifies every repeat listener.
                        if (isMeasuringContinuously) {
                            setSdAnglesCoordinate(sd, ha_radian, va_radian, x, y, z);

                            if (state == 18) {
                                state = 0;
                                if (sendCmdRunnable != null) {
                                    handler.removeCallbacks(sendCmdRunnable);
                                    sendCmdRunnable = null;
                                }

                                for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStart);
                                }
                            }
                        } else {
                            // Outside streaming, a frame is used only in state 11 with
                            // isSdAngleCoordinateReceiving set, and then only once, because the
                            // flag is cleared right after delivery.
                            if (state == 11) {
                                if (isSdAngleCoordinateReceiving) {
                                    if (sendCmdRunnable != null) {
                                        handler.removeCallbacks(sendCmdRunnable);
                                        sendCmdRunnable = null;
                                    }
                                    setSdAnglesCoordinate(sd, ha_radian, va_radian, x, y, z);
                                    isSdAngleCoordinateReceiving = false;
                                }
                            }
                        }
                    }
                } else {
                    // Any other transaction id is treated as a reply. The pending timeout runnable
                    // is cancelled before the reply is matched against state or trIdList.
                    if (sendCmdRunnable != null) {
                        handler.removeCallbacks(sendCmdRunnable);
                        sendCmdRunnable = null;
                    }

                    // In every state below except 44 and 129, a reply counts only when its id is
                    // in trIdList, and the list is cleared once it matches. A second reply with
                    // the same id then falls through unhandled. In state 19, RC 0 returns to idle
                    // state 0 and fires onRepeatStop.
                    if(state == 19) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                state = 0;

                                for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStop);
                                }
                            } else {
                                for (RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(
                                            StringUtils.getString(R.string.survey_exception) + ":" + RC));
                                }
                            }
                        }
                    } else if (state == 1) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // RC 0, 1283, 1284 and 1288 are all accepted as success, here and in
                            // states 5, 10, 11 and 15. On acceptance the coordinate is fetched
                            // with meas_coord_2, passing 5000. RC 8710 and 8704 get their own
                            // messages, and any other code is appended to the generic message.
                            if (RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) {
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_meas_coord_2"),
                                        ":5000,1\r\n", 5000,
                                        3, () -> setCoordinate(
                                                new TsException(StringUtils.getString(R.string.time_out_please_try_again))));
                                state = 5;
                            } else if (RC == 8710) {
                                setCoordinate(new TsException(StringUtils.getString(R.string.target_not_found),
                                        sentence.getOriginal()));
                            } else if (RC == 8704) {
                                setCoordinate(new TsException(StringUtils.getString(R.string.positioning_time_out),
                                        sentence.getOriginal()));
                            } else {
                                setCoordinate(new TsException(
                                        StringUtils.getString(R.string.measure_timeout_check_prism_type_level) + ":" + RC,
                                        sentence.getOriginal()));
                            }
                        }
                    } else if (state == 5) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // The parameters come as Y, X and Z. A NumberFormatException here is
                            // reported through setCoordinate and does not reach the outer catch.
                            if (RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) {
                                try {
                                    double X = Double.parseDouble(para[1]);
                                    double Y = Double.parseDouble(para[0]);
                                    double Z = Double.parseDouble(para[2]);

                                    setCoordinate(X, Y, Z);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();

                                    setCoordinate(new TsException(
                                            StringUtils.getString(R.string.number_format_exception),
                                            sentence.getOriginal()));
                                }
                            } else {
                                setCoordinate(new TsException(
                                        StringUtils.getString(R.string.measure_timeout_check_prism_type_level) + ":" + RC,
                                        sentence.getOriginal()));
                            }
                        }
                    } else if (state == 10) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // Needs at least three parameters. An accepted RC with fewer
                            // parameters falls to the error branch and is reported with the
                            // generic message and that RC, because only 8710 has its own text.
                            if ((RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) && para.length >= 3) {
                                double ha_radian = Double.parseDouble(para[0]);
                                double va_radian = Double.parseDouble(para[1]);
                                double sd = Double.parseDouble(para[2]);

                                setSdAngles(sd, ha_radian, va_radian);
                            } else {
                                if (RC == 8710) {
                                    setSdAngles(new TsException(Utils.getApp().getString(R.string.target_not_found),
                                            sentence.getOriginal()));
                                } else {
                                    setSdAngles(new TsException(StringUtils.getString(R.string.measure_timeout_check_prism_type_level) + ":" + RC,
                                            sentence.getOriginal()));
                                }
                            }
                        }
                    } else if(state == 15) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) {
                                double ha_radian = Double.parseDouble(para[0]);
                                double va_radian = Double.parseDouble(para[1]);

                                readAngles(ha_radian, va_radian);
                            } else {
                                readAngles(new TsException(StringUtils.getString(R.string.read_angles_failed) + ":" + RC,
                                        sentence.getOriginal()));
                            }
                        }
                    } else if (state == 11) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // Acceptance only arms isSdAngleCoordinateReceiving. The values arrive
                            // in the next transaction id 3 frame, handled above, and the timeout
                            // runnable is cancelled there.
                            if ((RC == 0 || RC == 1283 || RC == 1284 || RC == 1288) && para.length >= 3) {
                                isSdAngleCoordinateReceiving = true;
                            } else {
                                if (RC == 8710) {
                                    setSdAnglesCoordinate(new TsException(Utils.getApp().getString(R.string.target_not_found),
                                            sentence.getOriginal()));
                                } else {
                                    setSdAnglesCoordinate(new TsException(
                                            StringUtils.getString(R.string.measure_timeout_check_prism_type_level) + ":" + RC,
                                            sentence.getOriginal()));
                                }
                            }
                        }
                    } else if(state == 29) {
                        // The reply's RC and parameters are ignored. From here on, each init step
                        // reads its reply, sends the next query with a null timeout callback and
                        // advances state by one, up to 43.
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_2"),
                                    ":\r\n", 1000, 3, null);
                            state = 30;
                        }
                    } else if(state == 30) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                // The first X is removed, and the rest is stored only if it is
                                // exactly 10 characters long; any other length leaves the stored
                                // serial unchanged. The log line shows the serial together with
                                // its bytes as hex.
                                String sn = para[0].replaceFirst("X", "");
                                if (sn.length() == 10) {
                                    TsConfig.getInstance().setInstrumentSn(sn);
                                    Log.d("instrumentSn",
                                            TsConfig.getInstance().getInstrumentSn()
                                                    + ","
                                                    + TsUtil.bytesToHexString(TsConfig.getInstance().getInstrumentSn().getBytes()));
                                }
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_3"),
                                    ":\r\n", 1000, 3, null);
                            state = 31;
                        }
                    } else if(state == 31) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // An empty model string is not stored, and the chain moves on either
                            // way.
                            if (RC == 0 && para.length == 1 && !StringUtils.isEmpty(para[0])) {
                                TsConfig.getInstance().setModel(para[0]);

                                Log.d("model",
                                        TsConfig.getInstance().getModel()
                                                + ","
                                                + TsUtil.bytesToHexString(TsConfig.getInstance().getModel().getBytes()));
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_4"),
                                    ":\r\n", 1000, 3, null);
                            state = 32;
                        }
                    } else if(state == 32) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length >= 1) {
                                // Kept as the raw string. State 43 splits it on dots to choose
                                // between the short and the extended init.
                                firmwareVersion = para[0];
                                Log.d("firmwareVersion", firmwareVersion);
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_5"),
                                    ":\r\n", 1000, 3, null);
                            state = 33;
                        }
                    } else if(state == 33) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // Code 1 is reflectorless, 2 a reflector with tape (isTape true), and
                            // any other value a reflector prism (isTape false). A non-zero RC
                            // leaves both the target type and isTape as they were.
                            if (RC == 0) {
                                switch (Integer.parseInt(para[0])) {
                                    case 1:
                                        TsConfig.getInstance().setTargetType(REFLECTOR_LESS);
                                        isTape = false;
                                        break;
                                    case 2:
                                        TsConfig.getInstance().setTargetType(REFLECTOR_USE);
                                        isTape = true;
                                        break;
                                    default:
                                        TsConfig.getInstance().setTargetType(REFLECTOR_USE);
                                        isTape = false;
                                        break;
                                }
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_6"),
                                    ":\r\n", 1000, 3, null);
                            state = 34;
                        }
                    } else if(state == 34) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // This is the inverse of the EDM code table used in states 62, 66, 69
                            // and 73: 2 single standard, 6 continuous standard, 9 continuous fast
                            // and 10 average. Any other code, 1 included, becomes
                            // EDM_SINGLE_TAPE_ONCE. The continuous flag follows the mode, so only
                            // 6 and 9 set it.
                            if (RC == 0) {
                                switch (Integer.parseInt(para[0])) {
                                    case 2:
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EDM_SINGLE_STANDARD);
                                        break;
                                    case 6:
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EDM_CONT_STANDARD);
                                        break;
                                    case 9:
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EDM_CONT_FAST);
                                        break;
                                    case 10:
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EDM_AVERAGE_IR);
                                        break;
                                    default:
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EDM_SINGLE_TAPE_ONCE);
                                        break;
                                }
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_7"),
                                    ":\r\n", 1000, 3, null);
                            state = 35;
                        }
                    } else if(state == 35) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // Expects Y, X, Z and instrument height, in that order.
                            if (RC == 0 && para.length == 4) {
                                try {
                                    double stationX = Double.parseDouble(para[1]);
                                    double stationY = Double.parseDouble(para[0]);
                                    double stationZ = Double.parseDouble(para[2]);

                                    // The station name is renewed only when a coordinate differs
                                    // from the stored one according to CUtil.isEqual. Reading back
                                    // the same station therefore keeps its name.
                                    if (!CUtil.isEqual(stationX, TsConfig.getInstance().getStationX())
                                            || !CUtil.isEqual(stationY, TsConfig.getInstance().getStationY())
                                            || !CUtil.isEqual(stationZ, TsConfig.getInstance().getStationZ())) {
                                        TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());

                                        TsConfig.getInstance().setStationX(stationX);
                                        TsConfig.getInstance().setStationY(stationY);
                                        TsConfig.getInstance().setStationZ(stationZ);
                                    }

                                    // The height and the zero angle difference are written, and
                                    // TsConfig is saved, whether or not the station changed.
                                    TsConfig.getInstance().setHi(Double.parseDouble(para[3]));
                                    TsConfig.getInstance().setAngleDifference(0);
                                    TsConfig.getInstance().save();
                                } catch (NumberFormatException ignored) {}
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_8"),
                                    ":\r\n", 1000, 3, null);
                            state = 36;
                        }
                    } else if(state == 36) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                // The device constant is multiplied by 1000 before the comparison,
                                // the inverse of the division by 1000 used when a constant is
                                // sent: -0.03 becomes -30. The search runs only for reflector
                                // targets and keeps the first supported prism of the matching
                                // reflector kind with an equal constant. With no match, the stored
                                // prism type is left as it was.
                                double prismConstant = Double.parseDouble(para[0]) * 1000;

                                if (TsConfig.getInstance().getTargetType() != REFLECTOR_LESS) {
                                    boolean found = false;

                                    for (int i = 0; i < getSupportPrismTypes().size(); i++) {
                                        PrismTypeEnum prismTypeEnum = getSupportPrismTypes().get(i);
                                        if (isTape) {
                                            if (prismTypeEnum.getReflectorType() == REFLECTOR_TAP
                                                    && CUtil.isEqual(prismTypeEnum.getAbsConstant(), prismConstant)) {
                                                TsConfig.getInstance().setRefUsePrismType(prismTypeEnum);
                                                found = true;
                                                break;
                                            }
                                        } else {
                                            if (prismTypeEnum.getReflectorType() == REFLECTOR_PRISM
                                                    && CUtil.isEqual(prismTypeEnum.getAbsConstant(), prismConstant)) {
                                                TsConfig.getInstance().setRefUsePrismType(prismTypeEnum);
                                                found = true;
                                                break;
                                            }
                                        }
                                    }

                                }
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_9"),
                                    ":\r\n", 1000, 3, null);
                            state = 37;
                        }
                    } else if(state == 37) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                // The height is filed under the target type set in state 33,
                                // reflectorless or reflector.
                                double hr = Double.parseDouble(para[0]);

                                if (TsConfig.getInstance().getTargetType() == REFLECTOR_LESS) {
                                    TsConfig.getInstance().setRefLessHr(hr);
                                } else {
                                    TsConfig.getInstance().setRefUseHr(hr);
                                }
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_10"),
                                    ":\r\n", 1000, 3, null);
                            state = 38;
                        }
                    } else if(state == 38) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                // Codes other than 0, 1 and 2 leave the incline type unchanged.
                                switch (Integer.parseInt(para[0])) {
                                    case 0:
                                        TsConfig.getInstance().setInclineType(InclineTypeEnum.OFF);
                                        break;
                                    case 1:
                                        TsConfig.getInstance().setInclineType(InclineTypeEnum.SINGLE);
                                        break;
                                    case 2:
                                        TsConfig.getInstance().setInclineType(InclineTypeEnum.DUAL);
                                        break;
                                }
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_11"),
                                    ":\r\n", 1000, 3, null);
                            state = 39;
                        }
                    } else if(state == 39) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                // Only the value 1 means on; any other number stores the laser as
                                // off.
                                TsConfig.getInstance().setLaserOn(Integer.parseInt(para[0]) == 1);
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_12"),
                                    ":0\r\n", 1000, 3, null);
                            state = 40;
                        }
                    } else if(state == 40) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // The six date digits are prefixed with 20 and parsed as yyyyMMdd
                            // under Locale.US. Any other parameter length leaves the expiry date
                            // unchanged.
                            if (RC == 0 && para.length == 1 && para[0].length() == 6) {
                                SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd", Locale.US);
                                Date expireDate = simple.parse("20" + para[0]);

                                TsConfig.getInstance().setExpireDate(expireDate);
                            }

                            // This query carries :1 rather than an empty parameter, and state 41
                            // reads its reply as the international expiry date, in the same
                            // six-digit form.
                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_13"),
                                    ":1\r\n", 1000, 3, null);
                            state = 41;
                        }
                    } else if(state == 41) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1 && para[0].length() == 6) {
                                SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd", Locale.US);
                                Date expireDate = simple.parse("20" + para[0]);

                                TsConfig.getInstance().setIntlExpireDate(expireDate);
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_14"),
                                    ":\r\n", 1000, 3, null);
                            state = 42;
                        }
                    } else if(state == 42) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // The six parameters are joined in order and parsed as yyyyMMddHHmmss.
                            // They must therefore be year, month, day, hour, minute and second,
                            // with the digit widths that pattern implies.
                            if (RC == 0 && para.length == 6) {
                                SimpleDateFormat simple = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                TsConfig.getInstance().setCurrentDate(simple.parse(para[0] + para[1] + para[2] + para[3] + para[4] + para[5]));
                            }

                            sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_init_15"),
                                    ":\r\n", 1000, 3, null);
                            state = 43;
                        }
                    } else if(state == 43) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                try {
                                    // Zero, negative and non-numeric counts leave the stored
                                    // average count unchanged.
                                    int averageCount = Integer.parseInt(para[0]);

                                    if (averageCount > 0) {
                                        TsConfig.getInstance().setEdmAvgTimes(averageCount);
                                    }
                                } catch (NumberFormatException ignored) {}
                            }

                            // The version defaults to 0.0.0 and takes parsed numbers only when it
                            // splits into exactly three dot-separated parts. If a later part fails
                            // to parse, the parts parsed before it are kept; for example 1.x.2
                            // leaves major 1 with minor and patch at 0.
                            int major = 0;
                            int minor = 0;
                            int patch = 0;

                            try {
                                String[] verArr = firmwareVersion.split("\\.");
                                if (verArr.length == 3) {
                                    major = Integer.parseInt(verArr[0]);
                                    minor = Integer.parseInt(verArr[1]);
                                    patch = Integer.parseInt(verArr[2]);
                                }
                            } catch (Exception ignored) {}

                            // True for versions below 1.3.8: every 0.x.y, 1.0 to 1.2, 1.3.0 to
                            // 1.3.7, and a version that could not be parsed. Those finish init
                            // here. 1.3.8 fails the third clause because patch is not below 8;
                            // 1.4.0 fails the second and 2.0.0 the first. Those versions go on to
                            // states 44 to 46.
                            if (major <= 1 && (major != 1 || minor <= 3) && (major != 1 || minor != 3 || patch < 8)) {
                                // init_done
                                TsConfig.getInstance().save();

                                ToastUtils.showShort(Rstring.initialize_done());

                                for (InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                                    ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                                }
                            } else {
                                // The angle correction query is a plain UNIS line sent with
                                // sendSingleCmd2Ts. Its reply is read in state 44.
                                sendSingleCmd2Ts("UNIS,4097:\r\n", 1000, 3, null);
                                state = 44;
                            }
                        }
                    } else if(state == 44) {
                        // get_horizontal_angle_correct
                        if (arr.length == 5) {
                            // Unlike the other init states, this one advances on any parsed
                            // sentence, without checking trIdList. The setting is read only when
                            // splitting gives exactly five fields, and the fifth equal to 1 means
                            // on.
                            TsConfig.getInstance().setHorAngleCorrect(arr[4].equals("1"));
                        }

                        // Refractive index and scale factor are queried with inline prefixes, the
                        // same ones their setters use with a different final digit.
                        sendDualCmd2Ts("\n%R1Q,60042,", ":\r\n", 1000, 3, null);
                        state = 45;
                    } else if(state == 45) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                try {
                                    TsConfig.getInstance().setRefractiveIndex(Double.parseDouble(para[0]));
                                } catch (NumberFormatException ignored) {}
                            }

                            sendDualCmd2Ts("\n%R1Q,60107,", ":\r\n", 1000, 3, null);
                            state = 46;
                        }
                    } else if(state == 46) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // Expects the scale factor and the projection ppm, and stores both as
                            // the device sends them. requestSetScaleProjPpm, by contrast, derives
                            // ppm from the factor.
                            if (RC == 0 && para.length == 2) {
                                try {
                                    double scaleFactor = Double.parseDouble(para[0]);
                                    double projPpm = Double.parseDouble(para[1]);

                                    TsConfig.getInstance().setScaleFactor(scaleFactor);
                                    TsConfig.getInstance().setProjPpm(projPpm);
                                } catch (NumberFormatException ignored) {}
                            }

                            // The extended init ends here with the same save, toast and
                            // onInitializeSuccess calls as the short path in state 43.
                            TsConfig.getInstance().save();
                            ToastUtils.showShort(Rstring.initialize_done());

                            for (InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                                ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                            }
                        }
                    } else if(state == 28) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Listeners receive the percentage kept in tempLdpLightPercent,
                                // not the level that was sent.
                                TsConfig.getInstance().setLdpLightPercent(tempLdpLightPercent);
                                TsConfig.getInstance().save();

                                for (SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentSuccess(tempLdpLightPercent));
                                }
                            } else {
                                for (SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 24) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The flag reaches TsConfig only after RC 0. RC 5 and 778 get the
                                // instrument_not_support_laser_switch text, and any other code is
                                // reported as Error code with its value.
                                TsConfig.getInstance().setLaserOn(tempLaserIsOn);
                                TsConfig.getInstance().save();

                                for (SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
                                }
                            } else if (RC == 5 || RC == 778) {
                                for (SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(
                                            Utils.getApp().getString(Rstring.instrument_not_support_laser_switch())));
                                }
                            } else {
                                for (SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 27) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Only the on/off flag is stored here; the brightness level sent
                                // with it comes from the percent already in TsConfig.
                                TsConfig.getInstance().setLdpOn(tempLdpIsOn);
                                TsConfig.getInstance().save();

                                for (SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpSuccess(tempLdpIsOn));
                                }
                            } else {
                                for (SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 88) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // tempInclineType is committed only after RC 0, so a refused
                                // change leaves TsConfig as it was.
                                TsConfig.getInstance().setInclineType(tempInclineType);
                                TsConfig.getInstance().save();

                                for (ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineSuccess(tempInclineType));
                                }
                            } else {
                                for (ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 54) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The first parameter is the target type code, 1 for reflectorless
                                // and anything else for reflector. It is written to TsConfig
                                // before the height is sent, so that state 55 files the height
                                // under the right target.
                                switch (Integer.parseInt(para[0])) {
                                    case 1:
                                        // 无反
                                        TsConfig.getInstance().setTargetType(REFLECTOR_LESS);
                                        break;
                                    case 2:
                                        // 有反
                                    default:
                                        TsConfig.getInstance().setTargetType(REFLECTOR_USE);
                                        break;
                                }

                                // The height is passed through CoordUtil.formatDouble2String with
                                // 4. A time-out at this step reaches the ChangeHrListener
                                // listeners just as the first step does.
                                state = 55;
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_hr_2"),
                                        ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n",
                                        1000, 3, () -> {
                                            for (ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                            } else {
                                for (ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 55) {
                        // set_height
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Reads the target type just written in state 54 to decide whether
                                // tempHr becomes the reflectorless or the reflector height.
                                if (TsConfig.getInstance().getTargetType() == REFLECTOR_LESS) {
                                    TsConfig.getInstance().setRefLessHr(tempHr);
                                } else {
                                    TsConfig.getInstance().setRefUseHr(tempHr);
                                }

                                TsConfig.getInstance().save();

                                for (ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrSuccess(tempHr));
                                }
                            } else {
                                for (ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 68) {
                        // set_prism_constant
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The target type is committed as soon as the device accepts the
                                // target code. User prisms send the constant stored in TsConfig
                                // and preset prisms their enum constant, divided by 1000: a
                                // constant of 30 goes out as 0.03, formatted with 4.
                                TsConfig.getInstance().setTargetType(tempTargetType);

                                if (tempPrismType == PRISM_USER_ROUND || tempPrismType == PRISM_USER_TAPE) {
                                    tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                                } else {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_target_type_2"),
                                        String.format(Locale.US, ":%s\r\n",
                                                CoordUtil.formatDouble2String(tempUserAbsConstant / 1000, 4)),
                                        1000, 3, () -> {
                                            for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                state = 69;
                            } else {
                                for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 69) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Reached from state 68, or directly for reflectorless targets.
                                // The prism type, and for user prisms the constant, are stored
                                // only for reflector targets.
                                TsConfig.getInstance().setTargetType(tempTargetType);

                                if (tempTargetType == REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);

                                    if (tempPrismType == PRISM_USER_ROUND || tempPrismType == PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }

                                String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_target_type_3");
                                String endCmd;

                                // The EDM code table shared by states 62, 66, 69 and 73: 9 fast
                                // continuous, 6 standard continuous, 2 single standard, 10
                                // average, and 1 for the remaining mode, EDM_SINGLE_TAPE_ONCE.
                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST: endCmd = ":9\r\n"; break;
                                    case EDM_CONT_STANDARD: endCmd = ":6\r\n"; break;
                                    case EDM_SINGLE_STANDARD: endCmd = ":2\r\n"; break;
                                    case EDM_AVERAGE_IR: endCmd = ":10\r\n"; break;
                                    default: endCmd = ":1\r\n";break;
                                }

                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                                        () -> {
                                            for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                state = 70;
                            } else {
                                for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 70) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Uses the height already stored for the new target type, so
                                // switching targets restores that target's own height rather than
                                // carrying over the current one.
                                if (tempTargetType == REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }

                                state = 71;

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_target_type_4"),
                                        ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                            } else {
                                for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 71) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // setHr receives the chosen height only after the device has
                                // accepted it.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();

                                for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                                }
                            } else {
                                for (SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 72) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Same as state 68, but for the combined target, prism, EDM and
                                // averaging request. The constant is again divided by 1000 before
                                // sending.
                                TsConfig.getInstance().setTargetType(tempTargetType);

                                if (tempPrismType == PRISM_USER_ROUND || tempPrismType == PRISM_USER_TAPE) {
                                    tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                                } else {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_2"),
                                        String.format(Locale.US, ":%s\r\n",
                                                CoordUtil.formatDouble2String(tempUserAbsConstant / 1000, 4)),
                                        1000, 3, () -> {
                                            for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                state = 73;
                            } else {
                                for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 73) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The prism type and user constant are committed for reflector
                                // targets before the EDM code is sent, with the same table as
                                // state 69.
                                TsConfig.getInstance().setTargetType(tempTargetType);

                                if (tempTargetType == REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);

                                    if (tempPrismType == PRISM_USER_ROUND || tempPrismType == PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }

                                String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_3");
                                String endCmd;

                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST: endCmd = ":9\r\n"; break;
                                    case EDM_CONT_STANDARD: endCmd = ":6\r\n"; break;
                                    case EDM_SINGLE_STANDARD: endCmd = ":2\r\n"; break;
                                    case EDM_AVERAGE_IR: endCmd = ":10\r\n"; break;
                                    default: endCmd = ":1\r\n";break;
                                }

                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3,
                                        () -> {
                                            for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                // The next state is chosen before the reply to the EDM command
                                // arrives. It is 74 when averaging with a positive count, so that
                                // the count is sent next; otherwise it is 75, which takes this EDM
                                // reply directly.
                                if (tempEdmMode.isAverage() && tempEdmAvgTimes > 0) {
                                    state = 74;
                                } else {
                                    state = 75;
                                }
                            } else {
                                for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 74) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The count is sent as a plain integer, for example :5 for five
                                // readings.
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_4"),
                                        ":" + tempEdmAvgTimes + "\r\n", 1000, 3,
                                        () -> {
                                            for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                state = 75;
                            } else {
                                for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 75) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The continuous flag and the per-target EDM mode are written only
                                // after the mode, and any count, were accepted. The height then
                                // comes from the one stored for tempTargetType, as in state 70.
                                TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());
                                TsConfig.getInstance().setEdmMode(tempTargetType, tempEdmMode);

                                if (tempTargetType == REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_set_target_prism_edm_avg_times_5"),
                                        ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                state = 76;
                            } else {
                                for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 76) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Final step of the combined request: the height is committed and
                                // saved, then every listener gets the success call.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();

                                for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(setTargetPrismEdmModeAverageEdmAvgTimesListener::onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess);
                                }
                            } else {
                                for (SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 61) {
                        // set_prism
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Reply to the target code sent by requestChangePrismType. Any
                                // non-zero RC ends the flow with an Error code message.
                                state = 62;

                                // User prism types keep the constant passed in; preset types
                                // take the constant of their enum value.
                                if (tempPrismType != PRISM_USER_ROUND && tempPrismType != PRISM_USER_TAPE) {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_prism_type_3"),
                                        String.format(Locale.US, ":%s\r\n",
                                                CoordUtil.formatDouble2String(tempUserAbsConstant / 1000, 4)),
                                        1000, 3, () -> {
                                    for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                                StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 62) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The EDM mode sent again is the one TsConfig reports at this
                                // point, after requestChangePrismType has already written the new
                                // target type.
                                tempEdmMode = TsConfig.getInstance().getEdmMode();

                                if (tempTargetType == REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);

                                    if (tempPrismType == PRISM_USER_ROUND || tempPrismType == PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }

                                state = 63;

                                String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_prism_type_4");
                                String endCmd;

                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST: endCmd = ":9\r\n"; break;
                                    case EDM_CONT_STANDARD: endCmd = ":6\r\n"; break;
                                    case EDM_SINGLE_STANDARD: endCmd = ":2\r\n"; break;
                                    case EDM_AVERAGE_IR: endCmd = ":10\r\n"; break;
                                    default: endCmd = ":1\r\n";break;
                                }

                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3, () -> {
                                    for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                                StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 63) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Same height choice as in state 70: the height already stored for
                                // the target type of the new prism.
                                if (tempTargetType == REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }

                                state = 64;

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_change_prism_type_5"),
                                        ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n", 1000, 3,
                                        () -> {
                                            for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                            } else {
                                for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 64) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // Last step of the prism change. Only the height is written here;
                                // the prism type was stored in state 62.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();

                                for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                                }
                            } else {
                                for (ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 66) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0 && para.length == 1) {
                                // The target type code in the reply, 1 for reflectorless and
                                // anything else for reflector, is written to TsConfig. The log
                                // line prints the requested continuous flag.
                                int type = Integer.parseInt(para[0]);

                                Log.d("tempIsContinuous", tempIsContinuous + "");

                                switch (type) {
                                    case 1:
                                        tempTargetType = REFLECTOR_LESS;
                                        break;
                                    case 2:
                                    default:
                                        tempTargetType = REFLECTOR_USE;
                                        break;
                                }

                                TsConfig.getInstance().setTargetType(tempTargetType);
                                // Picks the mode TsConfig holds for that target and for the
                                // requested single or continuous setting, then sends it with the
                                // shared EDM code table.
                                tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType, tempIsContinuous);

                                state = 67;

                                String startCmd = TsCmd.getCmd("ts_cmd_alpha_geocom_request_switch_single_continuous_2");
                                String endCmd;

                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST: endCmd = ":9\r\n"; break;
                                    case EDM_CONT_STANDARD: endCmd = ":6\r\n"; break;
                                    case EDM_SINGLE_STANDARD: endCmd = ":2\r\n"; break;
                                    case EDM_AVERAGE_IR: endCmd = ":10\r\n"; break;
                                    default: endCmd = ":1\r\n";break;
                                }

                                sendDualCmd2Ts(startCmd, endCmd, 1000, 3, () -> {
                                    for (SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                        ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(
                                                StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 67) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The continuous flag is written only after the device has
                                // accepted the matching EDM mode.
                                TsConfig.getInstance().setContinuously(tempIsContinuous);
                                TsConfig.getInstance().save();

                                for (SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(switchSingleContinuousListener::onSwitchSingleContinuousSuccess);
                                }
                            } else {
                                for (SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 47) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // After the station is accepted, setup_station_2 is sent with :1.
                                // Its reply, handled in state 48, supplies the current ha and va.
                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_setup_station_2"),
                                        ":1\r\n", 1000, 3, () ->
                                                {
                                                    for (TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                                        ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(
                                                                StringUtils.getString(R.string.time_out_please_try_again)));
                                                    }
                                                }
                                );
                                state = 48;
                            } else {
                                for (TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 48) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The angle sent back is the read angle minus the stored angle
                                // difference, wrapped into the range 0 to 2π. With ha 0.1 and a
                                // difference of 0.3, -0.2 becomes about 6.083185. The loops also
                                // handle differences of several full turns. The result is passed
                                // through CoordUtil.formatDouble2Double with 12.
                                double temp_ha = Double.parseDouble(para[0]);
                                double temp_va = Double.parseDouble(para[1]);
                                double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();

                                while (trueHa < 0) {
                                    trueHa += Math.PI * 2;
                                }
                                while (trueHa >= Math.PI * 2) {
                                    trueHa -= Math.PI * 2;
                                }

                                sendDualCmd2Ts(TsCmd.getCmd("ts_cmd_alpha_geocom_request_setup_station_3"),
                                        ":" + CoordUtil.formatDouble2Double(trueHa, 12) + "\r\n",
                                        1000, 3, () -> {
                                            for (TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                                ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(
                                                        StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });

                                state = 49;

                                // When Utils.isTest is set, the read angle, the difference and the
                                // sent angle are appended to Utils.testBuffer as DMS strings.
                                if (Utils.isTest) {
                                    Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",temp_ha:"
                                            + Util.radianToDmsString(temp_ha, 1) + ",angleDiff="
                                            + Util.radianToDmsString(TsConfig.getInstance().getAngleDifference(), 1, false)
                                            + ",send:2113" + "," + Util.radianToDmsString(trueHa, 1, true)
                                            + "\r\n");
                                }
                            } else {
                                for (TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 49) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The difference has now been applied on the device, so it is
                                // reset to 0 before saving, so that it is not subtracted a second
                                // time.
                                TsConfig.getInstance().setAngleDifference(0);
                                TsConfig.getInstance().save();

                                for (TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                                }

                                if (Utils.isTest) {
                                    Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",success\r\n");
                                }
                            } else {
                                for (TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 86) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The device's horizontal angle was set directly, so the stored
                                // angle difference no longer applies and is reset.
                                TsConfig.getInstance().setAngleDifference(0);
                                TsConfig.getInstance().save();

                                for (ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaSuccess(tempHa));
                                }
                            } else {
                                for (ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if (state == 127) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // An RC 0 reply without exactly two parameters calls no listener.
                                // A ParseException is reported to the RegisterListener listeners
                                // as a failure with the Error code text.
                                if (para.length == 2) {
                                    int type = Integer.parseInt(para[0]);
                                    SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd");

                                    try {
                                        Date expireDate = simple.parse("20" + para[1]);

                                        if (type == 0) {
                                            TsConfig.getInstance().setExpireDate(expireDate);
                                        } else {
                                            TsConfig.getInstance().setIntlExpireDate(expireDate);
                                        }

                                        TsConfig.getInstance().save();

                                        for (RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                            ThreadPoolUtil.executeInMain(registerListener::onRegisterSuccess);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        for (RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                            ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed(
                                                    "Error code:" + RC));
                                        }
                                    }
                                }
                            } else {
                                for (RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                    ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed(
                                            "Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 123) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                try {
                                    // The auto flag is stored in any case; the manual temperature,
                                    // pressure and humidity are stored only when auto is off.
                                    // Exceptions while storing are ignored, and success is still
                                    // reported.
                                    TsConfig.getInstance().setTempPressAuto(tempIsTempPressAuto);

                                    if (!tempIsTempPressAuto) {
                                        TsConfig.getInstance().setTemperature(tempTemperature);
                                        TsConfig.getInstance().setPressure(tempPressure);
                                        TsConfig.getInstance().setHumidity(tempHumidity);
                                    }

                                    TsConfig.getInstance().save();
                                } catch (Exception ignored) {}

                                for (SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                                    setTemperaturePressureListener.onSetTemperaturePressureSuccess();
                                }
                            } else {
                                for (SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                                    setTemperaturePressureListener.onSetTemperaturePressureFailed("Error code:" + RC);
                                }
                            }
                        }
                    } else if(state == 124) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            // Any parse failure skips the rest of the try block, but success is
                            // still reported. If pressure fails to parse, the temperature is
                            // already set in TsConfig but has not been saved.
                            if (RC == 0 && para.length == 3) {
                                try {
                                    TsConfig.getInstance().setTemperature(Double.parseDouble(para[0]));
                                    TsConfig.getInstance().setPressure(Double.parseDouble(para[1]));
                                    TsConfig.getInstance().save();

                                    ppm = Double.parseDouble(para[2]);
                                } catch (Exception ignored) {}

                                for (GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(getTemperaturePressureListener::onGetTemperaturePressureSuccess);
                                }
                            } else {
                                for (GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 129) {
                        // The match is on the whole sentence, not on trIdList. Any other sentence
                        // in this state leaves the stored setting unchanged.
                        if ("UNIS,0,4098:0".equals(sentence.getOriginal())) {
                            TsConfig.getInstance().setHorAngleCorrect(tempHorAngleCorrectIsOn);
                            TsConfig.getInstance().save();

                            for (SwitchHorAngleCorrectListener switchHorAngleCorrectListener : TsListener.getInstance().switchHorAngleCorrectListeners) {
                                ThreadPoolUtil.executeInMain(switchHorAngleCorrectListener::onSwitchHorAngleCorrectSuccess);
                            }
                        }
                    } else if(state == 130) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // tempRefractiveIndex is committed only after RC 0; on any other
                                // code the value in TsConfig stays as it was.
                                TsConfig.getInstance().setRefractiveIndex(tempRefractiveIndex);

                                TsConfig.getInstance().save();

                                for (SetRefractiveIndexListener setRefractiveIndexListener : TsListener.getInstance().setRefractiveIndexListeners) {
                                    ThreadPoolUtil.executeInMain(setRefractiveIndexListener::onSetRefractiveIndexSuccess);
                                }
                            } else {
                                for (SetRefractiveIndexListener setRefractiveIndexListener : TsListener.getInstance().setRefractiveIndexListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setRefractiveIndexListener.onSetRefractiveIndexFailed("Error code:" + RC));
                                }
                            }
                        }
                    } else if(state == 131) {
                        if (trIdList.contains(TrId)) {
                            trIdList.clear();

                            if (RC == 0) {
                                // The factor and the ppm derived from it are saved together, so
                                // the two always agree after a successful set.
                                TsConfig.getInstance().setScaleFactor(tempScaleFactor);

                                TsConfig.getInstance().setProjPpm((tempScaleFactor - 1) * 1e6);

                                TsConfig.getInstance().save();

                                for (SetScaleFactorListener setScaleFactorListener : TsListener.getInstance().setScaleFactorListeners) {
                                    ThreadPoolUtil.executeInMain(setScaleFactorListener::onSetScaleFactorSuccess);
                                }
                            } else {
                                for (SetScaleFactorListener setScaleFactorListener : TsListener.getInstance().setScaleFactorListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setScaleFactorListener.onSetScaleFactorFailed("Error code:" + RC));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the handlers above, such as a parse failure or a short
                // parameter array, is printed and swallowed. state keeps its current value, and
                // the next command of the exchange is not sent.
                e.printStackTrace();
            }
        }
    }

}
