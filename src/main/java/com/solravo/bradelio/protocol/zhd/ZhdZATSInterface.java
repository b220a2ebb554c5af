/*
 * Drives a total station over a line-based text protocol. Each request method builds a command
 * from a TsCmd key, frames it in getCommand with a checksum and CRLF, and sends it through
 * sendSingleCmd2Ts with a lambda that reports timeouts to the matching TsListener listeners.
 * Before the reply, the request stores the values it wants in temp fields and sets the shared
 * numeric state. processSentence parses every "%ZATS,R," reply, handles angle and measurement
 * pushes at once, and routes all other replies by state. A step either commits the temp values to
 * TsConfig and notifies listeners, or sends the next command and moves state on. init must run
 * first; it walks states 29 to 45 to read the instrument's settings.
 */
package com.solravo.bradelio.protocol.zhd;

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
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ReflectorTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.BytesUtil;
import com.solravo.utils.ThreadPoolUtil;
import com.solravo.utils.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import bradelio.Rstring;

/**
 * The shared mutable fields used here (state, the temp* values, isMeasuringContinuously,
 * originalHa) come from BradeLio and hold one request in flight at a time. Starting a new request
 * overwrites state, so a late reply to an older request is then matched against the new state and
 * usually falls through.
 */
public abstract class ZhdZATSInterface extends BradeLio {

    /**
     * Sets the capability flags and lists the base class reads. The four EDM lists pair each
     * target kind, reflector or reflectorless, with single or continuous modes; reflectorless
     * continuous offers only EDM_CONT_FAST. The four modes listed are exactly the ones the numeric
     * EDM codes 0 to 3 in processSentence stand for.
     */
    public ZhdZATSInterface() {
        isSupportCoordinate = true;
        isAck = false;
        isSupportPowerOff = true;
        isShowEdmSetting = true;
        isSupportEditHr = true;

        // Threshold for incline out-of-range timing; processSentence records
        // lastInclineOutOfRangeTime for reply 12101 as a System.currentTimeMillis value.
        setInclineOutOfRangeThreshold(3000);
        setSupportRefUseSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, EdmModeEnum.EDM_AVERAGE_IR));
        setSupportRefLessSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, EdmModeEnum.EDM_AVERAGE_IR));
        setSupportRefUseContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_FAST, EdmModeEnum.EDM_CONT_DYNAMIC));
        setSupportRefLessContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_FAST));

        // Order matters: init state 39 picks the first entry of this list whose reflector type is
        // prism or tape and whose absolute constant matches the instrument's prism constant.
        setSupportPrismTypes(Arrays.asList(PrismTypeEnum.ZHD_PRISM_ROUND_30, PrismTypeEnum.PRISM_TAPE, PrismTypeEnum.ANY_SURFACE));
    }

    /**
     * Starts the init chain. The 11000 reply is expected in state 29, and every later init command
     * is sent from processSentence. No timeout lambda is passed here or at any later init step,
     * unlike the other requests.
     */
    @Override
    public void init() {
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_1")), 1000, 3, null);
        // Set after sending; processSentence routes the reply by this value, so state must read 29
        // by the time the 11000 reply is parsed.
        state = 29;
    }


    /**
     * Slope distance, angles and coordinates all come back in one 13205 reply, so each measure
     * entry point shares the same command and path.
     */
    @Override
    public void requestMeasCoord() {
        requestMeasSdAnglesCoordinate();
    }


    @Override
    public void requestMeasSdAngles() {
        requestMeasSdAnglesCoordinate();
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        requestMeasSdAnglesCoordinate();
    }

    /**
     * Acts as a toggle: while continuous measurement runs, calling again stops it instead of
     * measuring. Otherwise TsConfig.isContinuously() picks the mode. Both modes send the same
     * command and differ only in state (18 or 11), in how the 13204 reply is handled and in which
     * listener a timeout reaches. The results arrive as 13205 replies, which processSentence
     * handles whatever the state is.
     */
    @Override
    public void requestMeasSdAnglesCoordinate() {

        // Cleared on every call; requestTest sets it back to true after this method returns.
        isTest = false;
        if (isMeasuringContinuously) {
            // A second call during a continuous run ends here and does not start a new
            // measurement.
            stopMeasure();
        } else {
            if (TsConfig.getInstance().isContinuously()) {
                //repeat measure
                isMeasuringContinuously = true;
                // isMeasuringContinuously is already true before the reply. A call made before the
                // 13204 reply arrives therefore stops the run rather than starting a second one.
                // State 18 makes that reply fire onRepeatStart.
                state = 18;
                // Uses 3000 where most other commands use 1000. A timeout is reported to every
                // RepeatMeasureListener through ThreadPoolUtil.executeInMain.
                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_meas_sd_angles_coordinate_1")), 3000, 3, () -> {
                    for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                        ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                    }
                });
            } else {
                //single measure
                isMeasuringContinuously = false;
                // State 11 handles only a 13204 reply with SC 4; the measurement values themselves
                // are delivered by the 13205 branch.
                state = 11;
                // In single mode a timeout goes to setSdAnglesCoordinate as a TsException, the
                // same method that receives measurement results and parse errors.
                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_meas_sd_angles_coordinate_1")), 3000, 3, () -> {
                    setSdAnglesCoordinate(new TsException(StringUtils.getString(R.string.time_out_please_try_again)));
                });

            }
        }
    }

    /**
     * Does nothing unless continuous measurement is running. The flag is cleared before the reply,
     * so the next requestMeasSdAnglesCoordinate call starts a new run even if the stop reply never
     * arrives. Listeners learn of the stop only from a 13206 reply with SC 0 while state is 19.
     */
    @Override
    public void stopMeasure() {
        if (isMeasuringContinuously) {
            //stop measure
            state = 19;
            isMeasuringContinuously = false;
            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_stop_meas_1")), 1000, 3, () -> {
                for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                    ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                }
            });
        }
    }

    /**
     * Order matters: requestMeasSdAnglesCoordinate clears isTest, so setting it afterwards leaves
     * it true for this measurement. If a continuous run was active, the call only stops it, yet
     * isTest still ends true.
     */
    @Override
    public void requestTest() {
        requestMeasCoord();
        isTest = true;
    }


    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {

    }


    /**
     * Sent with sendString2Ts, with no timeout or retry arguments and no callback, and state is
     * left unchanged; no branch in processSentence handles a reply to it.
     */
    @Override
    public void powerOff() {
        sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_power_off_1")));
    }


    /**
     * Two steps. The first command's 13007 reply, handled in state 54, tells which target type is
     * active. The Hr is then sent, and its 13015 reply in state 55 decides success. The target
     * type read in step one selects whether tempHr is stored as reflectorless or reflector Hr.
     */
    @Override
    public void requestChangeHr(double hr) {
        tempHr = hr;
        // Set before the send, so the 13007 reply is routed to the Hr chain rather than to another
        // request that also reads the target type (states 34, 60 and 66).
        state = 54;
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_hr_1")), 1000, 3, () -> {
            for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }


    /**
     * The 11205 reply in state 24 commits tempLaserIsOn to TsConfig and saves. SC 5 or 778 is
     * reported as the instrument not supporting the switch; any other nonzero code is reported as
     * a raw number.
     */
    @Override
    public void requestSwitchLaser(boolean isOn) {
        tempLaserIsOn = isOn;
        state = 24;
        // The on/off flag is appended to the command text as "1" or "0".
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_laser_1") + (isOn ? "1" : "0")), 1000, 3, () -> {
            for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    /**
     * When on, the brightness level is derived from the stored percent in four bands. When off,
     * "0" is always sent. The 11203 reply in state 27 commits tempLdpIsOn and saves.
     */
    @Override
    public void requestSwitchLdp(boolean isOn) {
        tempLdpIsOn = isOn;
        state = 27;
        String lightLevel;
        // Bands: below 25 gives "1", below 50 gives "2", below 75 gives "3", and anything else
        // gives "4"; for example 60 gives "3" and 100 gives "4". Any percent, even 0 or negative,
        // gives at least "1", so only isOn false sends "0".
        if (isOn) {
            if (TsConfig.getInstance().getLdpLightPercent() < 25) {
                lightLevel = "1";
            } else if (TsConfig.getInstance().getLdpLightPercent() < 50) {
                lightLevel = "2";
            } else if (TsConfig.getInstance().getLdpLightPercent() < 75) {
                lightLevel = "3";
            } else {
                lightLevel = "4";
            }
        } else {
            lightLevel = "0";
        }
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_ldp_1") + lightLevel), 1000, 3, () -> {
            for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    /**
     * Uses the same four bands as requestSwitchLdp, so 0 maps to "1" rather than off, and 80 maps
     * to "4". The reply shares funcId 11203 with requestSwitchLdp; only state 28 versus 27 tells
     * processSentence which request it answers.
     */
    @Override
    public void requestSetLdpLightPercent(int lightPercent) {
        tempLdpLightPercent = lightPercent;
        String lightLevel;
        if (lightPercent < 25) {
            lightLevel = "1";
        } else if (lightPercent < 50) {
            lightLevel = "2";
        } else if (lightPercent < 75) {
            lightLevel = "3";
        } else {
            lightLevel = "4";
        }
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_ldp_light_percent_1") + lightLevel), 1000, 3, () -> {
            for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        // Set after the send, unlike requestSwitchLdp. State must read 28 before the 11203 reply
        // is parsed, or the reply is matched against whatever state was current.
        state = 28;
    }

    @Override
    public void requestSwitchAtr(boolean isOn) {
    }


    @Override
    public void requestChangeFace() {
    }

    /**
     * The 12301 reply in state 88 commits tempInclineType to TsConfig and saves. The codes sent
     * here are the same ones init state 41 decodes, so a value written here reads back as the same
     * enum.
     */
    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
        tempInclineType = inclineType;
        state = 88;
        String type;
        // SINGLE maps to "1" and DUAL to "2"; the default covers OFF and any other constant, which
        // all send "0".
        switch (inclineType) {
            case SINGLE:
                type = "1";
                break;
            case DUAL:
                type = "2";
                break;
            default:
                type = "0";
        }
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_incline_1") + type), 1000, 3, () -> {
            for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }


    /**
     * Builds a chain of commands. Reflectorless sends the type with "1" and goes straight to state
     * 69. Reflector sends "0" and passes through state 68, which adds a prism-constant command.
     * Both then set the EDM mode (state 70) and the Hr (state 71) before
     * onSwitchTargetTypeSuccess. tempPrismType and tempEdmMode are chosen here for reflectorless
     * and in state 68 for reflector.
     */
    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        tempTargetType = targetType;

        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            tempPrismType = PrismTypeEnum.ANY_SURFACE;
            // Looked up for the new target kind, so the state 69 step sends the EDM mode stored
            // for reflectorless targets.
            tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
            //re less target,检查原target type是否为 re less,如果不是则将免棱镜目标高归零
            if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                TsConfig.getInstance().setRefLessHr(0);
            }
            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_target_type_1") + "1"), 1000, 3, () -> {
                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                }
            });
            // Set after sending. State 69 accepts both 13008, the reply to this command, and
            // 13006, because the reflector path reaches it after a prism-constant command instead.
            state = 69;
        } else {
            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_target_type_1") + "0"), 1000, 3, () -> {
                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                }
            });
            // State 68 expects the 13008 reply and then adds the prism-constant step before state
            // 69.
            state = 68;
        }
    }

    /**
     * Starts with a query whose 13007 reply, handled in state 60, gives the current target type.
     * From there the chain takes one of three paths (see state 60) and ends with the EDM mode
     * (state 63) and the Hr (state 64). For preset prism types, tempUserAbsConstant is replaced by
     * the enum's own constant in state 60 or 61.
     */
    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        tempPrismType = prismType;
        tempUserAbsConstant = userAbsConstant;
        state = 60;
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_1")), 1000, 3, () -> {
            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }

    /**
     * Same shape as requestSwitchTargetType, but with the target, prism, EDM mode and averaging
     * count given by the caller. It runs through states 72 (reflector only), 73, 74 (only for
     * averaging modes with a positive count), 75 and 76. A nonzero SC or a timeout at any step
     * reports onSetTargetPrismEdmModeAverageEdmAvgTimesFailed, and no further command is sent.
     */
    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {

        tempTargetType = targetType;
        tempPrismType = prismType;
        tempEdmMode = edmMode;
        tempEdmAvgTimes = edmAvgTimes;

        // User round and tape prisms keep whatever tempUserAbsConstant already held. State 72
        // replaces that value from TsConfig before it is sent.
        if (tempPrismType != PrismTypeEnum.PRISM_USER_ROUND && tempPrismType != PrismTypeEnum.PRISM_USER_TAPE) {
            tempUserAbsConstant = tempPrismType.getAbsConstant();
        }

        if (targetType == TargetTypeEnum.REFLECTOR_LESS) {
            //re less target,检查原target type是否为 re less,如果不是则将免棱镜目标高归零
            if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                TsConfig.getInstance().setRefLessHr(0);
            }
            // Reflectorless skips the prism-constant step: the 13008 reply goes straight to state
            // 73.
            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_target_prism_edm_avg_times_1") + "1"), 1000, 3, () -> {
                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                }
            });
            state = 73;
        } else {
            // Reflector targets go through state 72, which sends the prism constant before the EDM
            // mode.
            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_target_prism_edm_avg_times_1") + "0"), 1000, 3, () -> {
                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                }
            });
            state = 72;
        }

    }

    /**
     * Queries the target type first (13007 in state 66), because the EDM mode to send depends on
     * both the target type and the new continuous flag. The 13002 reply in state 67 then commits
     * the flag.
     */
    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        tempIsContinuous = isContinuous;
        state = 66;
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_single_continuous_1")), 1000, 3, () -> {
            for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
    }


    /**
     * Sends the station name, Y, X, Z and azimuth as one comma list after the command. The 13011
     * reply in state 47 clears the stored angle difference and saves.
     */
    @Override
    public void requestSetupStation() {
        //设置测站方位角:原始水平角减去角度差,归化到 [0, 2π)
        double trueHa = originalHa - TsConfig.getInstance().getAngleDifference();
        while (trueHa < 0) trueHa += 2 * Math.PI;
        while (trueHa >= 2 * Math.PI) trueHa -= 2 * Math.PI;
        // Example for the normalised azimuth: originalHa 0.5 rad with a difference of 1.0 gives
        // -0.5, and one pass of the first loop gives 2π − 0.5 ≈ 5.7832. The loops also cope with
        // differences beyond one full turn. Y is written before X here, while init state 37 reads
        // X before Y from the 13009 reply. Coordinates get 4 as CoordUtil's digit argument. The
        // azimuth goes through formatDouble2Double and is therefore appended in Double's default
        // text form.
        String nameNezAziString = TsConfig.getInstance().getStationName() + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + "," +
                CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + "," +
                CoordUtil.formatDouble2Double(trueHa, 12);

        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_setup_station_1") + nameNezAziString), 1000, 3, () -> {
            for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        // Set after the send; the 13011 reply must find state at 47 to reach the setup branch.
        state = 47;
    }

    /**
     * The 12200 reply in state 86 clears the stored angle difference, saves, and reports the
     * requested tempHa to every ChangeHaListener.
     */
    @Override
    public void requestChangeHa(double ha) {
        tempHa = ha;
        // Locale.US keeps the decimal separator a '.' on devices whose locale uses a comma. %.10f
        // turns 1.5 into "1.5000000000".
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_ha_1") +
                String.format(Locale.US, "%.10f", ha)), 1000, 3, () -> {
            for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed(StringUtils.getString(R.string.time_out_please_try_again)));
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
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0.0);
    }

    /**
     * User-defined round and tape prisms are refused, with the failure sent to every
     * MeasCoordinateListener with an empty second argument. Only preset types are forwarded,
     * always with 0.0 as the constant.
     */
    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0.0);
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {
    }


    /**
     * No command is sent: the last stored originalHa and originalVa are passed to readAngles.
     */
    @Override
    public void requestAngles() {
        readAngles(originalHa, originalVa);
    }

    /**
     * Only a ppm value goes to the instrument, computed here by calPPM from temperature and
     * pressure. The auto flag, temperature, pressure and humidity are saved to TsConfig only after
     * a 13019 reply with SC 0 in state 123.
     */
    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {
        tempIsTempPressAuto = isAuto;
        tempTemperature = temperature;
        tempPressure = pressure;
        tempHumidity = humidity;
        // The ppm passed in is replaced by the value calPPM derives; see calPPM for a worked
        // number.
        tempPpm = calPPM(temperature, pressure);
        // The ppm is formatted with 10 as the digit argument. Timeout and result listeners for
        // this request are called directly on the calling thread, not through
        // ThreadPoolUtil.executeInMain as most other listeners are.
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_temperature_pressure_1") + Util.formatDouble2String(tempPpm, 10)), 1000, 3, () -> {
            for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                setTemperaturePressureListener.onSetTemperaturePressureFailed(StringUtils.getString(R.string.time_out_please_try_again));
            }
        });

        state = 123;
    }

    /**
     * Two reads in sequence: temperature (11200, state 124), then pressure (11201, state 125).
     * Success is reported only after both have been read.
     */
    @Override
    public void requestGetTemperaturePressure(boolean isAuto) {
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_get_temperature_pressure_1")), 1000, 3, () -> {
            for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                getTemperaturePressureListener.onGetTemperaturePressureFailed(StringUtils.getString(R.string.time_out_please_try_again));
            }
        });

        state = 124;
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

    /**
     * replaceAll takes a regex, and a single space matches only space characters, so "AB CD EF" is
     * sent as "ABCDEF" while tabs remain. The 11101 reply in state 127 must carry RC 0 before the
     * expiry date is read back with register_2 in state 128.
     */
    @Override
    public void requestRegister(String regCode) {
        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_register_1") + regCode.replaceAll(" ", "")), 1000, 3, () -> {
            for (TsListener.RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed(StringUtils.getString(R.string.time_out_please_try_again)));
            }
        });
        state = 127;
    }


    /**
     * Every reply from the instrument passes through here. Replies with funcId 12101 and 13205 are
     * handled whatever the state is. Every other funcId is matched against the current state and
     * ignored if that state expects a different funcId.
     */
    @Override
    public void processSentence(Sentence sentence) {

        // Only sentences starting with "%ZATS,R," are processed; all others return before logging.
        if (!sentence.getOriginal().startsWith("%ZATS,R,")) {
            return;
        }

        Log.d("zhd_sentence", sentence.getOriginal());

        // Splits on both ',' and '*', so the checksum after '*' becomes the last element, and the
        // negative limit keeps trailing empty fields. Example: "%ZATS,R,11002,0,X*hh" gives
        // ["%ZATS", "R", "11002", "0", "X", "hh"].
        String[] arr = sentence.getOriginal().split("[,*]", -2);

        // Five elements is the shortest reply handled: header, R, funcId, one field and the
        // checksum. Shorter replies are ignored.
        if (arr.length >= 5) {

            // A parse failure anywhere below, or an index past the end of para, is caught at the
            // bottom and only printed. The state then stays where it was, and no listener is
            // called for that reply.
            try {

                //FuncId
                int funcId = Integer.parseInt(arr[2]);

                if (funcId == 12101) {//Read Ha,Va,incline

                    // Fields between the funcId and the checksum. This reply has no status field,
                    // so para starts at index 3 and must have exactly five entries; the first four
                    // are read.
                    String[] para = Arrays.copyOfRange(arr, 3, arr.length - 1);

                    if (para.length == 5) {

                        try {
                            double ha = Double.parseDouble(para[0]);
                            double va = Double.parseDouble(para[1]);
                            double crossIncline = Double.parseDouble(para[2]);
                            double lengthIncline = Double.parseDouble(para[3]);

                            refreshHaVa(ha, va);
                            // lengthIncline (para[3]) is passed before crossIncline (para[2]), the
                            // reverse of their order in the reply.
                            refreshIncline(lengthIncline, crossIncline);

                            // Each axis is compared by absolute value against the limit from
                            // TsConfig.
                            boolean tempLengthInclineOutOfRange = Math.abs(lengthIncline) > TsConfig.getInstance().getInclineLimit();
                            boolean tempCrossInclineOutOfRange = Math.abs(crossIncline) > TsConfig.getInstance().getInclineLimit();
                            // lastInclineOutOfRangeTime marks when the current out-of-range spell
                            // began. It is Long.MAX_VALUE while both axes are in range. It is set
                            // to the time of the first out-of-range reading after an in-range one
                            // and kept unchanged while later readings stay out. Example with limit
                            // 30 on one axis: readings 10, 40, 45, 5 set MAX, now, keep, MAX.
                            if (!tempLengthInclineOutOfRange && !tempCrossInclineOutOfRange) {
                                lastInclineOutOfRangeTime = Long.MAX_VALUE;
                            } else {
                                if (!lengthInclineOutOfRange && !crossInclineOutOfRange) lastInclineOutOfRangeTime = System.currentTimeMillis();
                            }
                            // Stored after the comparison above, because that comparison needs the
                            // previous values to detect the start of a spell.
                            lengthInclineOutOfRange = tempLengthInclineOutOfRange;
                            crossInclineOutOfRange = tempCrossInclineOutOfRange;

                        } catch (NumberFormatException e) {
                            // A bad number drops this reading without updating angles or incline.
                            e.printStackTrace();

                        }


                    }

                } else if (funcId == 13205) {//Read Sd,Ha,Va,N,E,Z

                    // Needs nine fields. para[0] is a code parsed as an int, para[2] and para[3]
                    // are not read, N, E and Z sit at indexes 4 to 6, and Ha and Va at 7 and 8.
                    String[] para = Arrays.copyOfRange(arr, 3, arr.length - 1);

                    if (para.length == 9) {

                        try {

                            int RC = Integer.parseInt(para[0]);
                            double sd = Double.parseDouble(para[1]);
                            double n = Double.parseDouble(para[4]);
                            double e = Double.parseDouble(para[5]);
                            double z = Double.parseDouble(para[6]);
                            double ha = Double.parseDouble(para[7]);
                            double va = Double.parseDouble(para[8]);

                            // Reordered for the base class as sd, ha, va, n, e, z.
                            setSdAnglesCoordinate(sd, ha, va, n, e, z);

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // Unlike the angle branch, a parse error here is passed on:
                            // setSdAnglesCoordinate receives a TsException carrying the raw
                            // sentence.
                            setSdAnglesCoordinate(new TsException(StringUtils.getString(R.string.number_format_exception), sentence.getOriginal()));
                        }
                    }

                } else {

                    // Every reply that reaches this branch cancels the pending sendCmdRunnable
                    // post on handler, even before the status field is parsed. The 12101 and 13205
                    // branches above leave it in place.
                    if (sendCmdRunnable != null) {
                        handler.removeCallbacks(sendCmdRunnable);
                        sendCmdRunnable = null;
                    }

                    // For these replies arr[3] is the status code SC, which every branch below
                    // treats as accepted when it is 0, and para holds the fields after it.
                    // Example: "%ZATS,R,11003,0,S*hh" gives SC 0 and para ["S"].
                    int SC = Integer.parseInt(arr[3]);
                    String[] para = Arrays.copyOfRange(arr, 4, arr.length - 1);
                    // Each branch below is one step of a request. It checks for the funcId that
                    // step expects, then either ends the request with a listener call or sends the
                    // next command and moves state on. A reply whose funcId the current state does
                    // not expect falls through without effect.
                    if (state == 19) {

                        if (funcId == 13206) {//stop meas

                            if (SC == 0) {
                                // Back to 0; no branch handles state 0, so later stray replies
                                // match nothing.
                                state = 0;
                                for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStop);
                                }
                            } else {
                                for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> repeatMeasureListener.onRepeatFailed(StringUtils.getString(R.string.survey_exception) + ":" + SC));
                                }
                            }
                        }
                    } else if (state == 18) {

                        if (funcId == 13204) {//Set Meas Mode
                            if (SC == 0) {

                                // Announced only while the flag is still set. If stopMeasure ran
                                // before this reply arrived, the start is not reported.
                                if (isMeasuringContinuously) {
                                    state = 0;
                                    for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                                        ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStart);
                                    }
                                }
                            } else if (SC == 4) {
                                // Reported through setSdAnglesCoordinate even in continuous mode,
                                // whereas a timeout in this mode goes to RepeatMeasureListener.
                                setSdAnglesCoordinate(new TsException(StringUtils.getString(R.string.the_factory_license_has_expired)));
                            }
                        }
                    } else if (state == 11) {

                        if (funcId == 13204) {//Set Meas Mode
                            if (SC == 4) {
                                setSdAnglesCoordinate(new TsException(StringUtils.getString(R.string.the_factory_license_has_expired)));
                            }
                        }
                    } else if (state == 29) {//init

                        if (funcId == 11000) {//Read Configs（device occupied check）

                            // para must hold exactly four fields. A fourth field of "0" lets init
                            // continue; any other value fails init as occupied. A nonzero SC or a
                            // different field count leaves state at 29 and sends nothing, so init
                            // neither continues nor reports.
                            if (SC == 0 && para.length == 4) {
                                if ("0".equals(para[3])) {
                                    sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_2")), 1000, 3, null);
                                    // Each following init state reads one reply and sends the next
                                    // init command, numbered in order up to init_17.
                                    state = 30;
                                } else {
                                    for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> initializeListener.onInitializeFailed(StringUtils.getString(R.string.the_device_is_occupied)));
                                    }
                                }
                            }
                        }
                    } else if (state == 30) {

                        if (funcId == 11002) {//Read Configs（Get Instrument Model）

                            // Each init step below reads its value only when SC is 0 and the field
                            // count fits, but it sends the next init command either way, so one
                            // unreadable setting does not stop initialisation.
                            if (SC == 0 && para.length == 1) {
                                TsConfig.getInstance().setModel(para[0]);
                                Log.d("model", TsConfig.getInstance().getModel());
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_3")), 1000, 3, null);
                            state = 31;
                        }
                    } else if (state == 31) {

                        if (funcId == 11003) {//Read Configs（Get Instrument Serial Number）

                            if (SC == 0 && para.length == 1) {

                                TsConfig.getInstance().setInstrumentSn(para[0]);
                                Log.d("sn", TsConfig.getInstance().getInstrumentSn());

                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_4")), 1000, 3, null);
                            state = 32;
                        }
                    } else if (state == 32) {

                        if (funcId == 11006) {//Read Configs（Get Instrument FW Version）

                            if (SC == 0 && para.length >= 2) {
                                // Joins the first two fields with '-', so "A" and "B" give "A-B";
                                // any further fields are ignored.
                                firmwareVersion = para[0] + "-" + para[1];
                                Log.d("firmwareVersion", firmwareVersion);
                            }
                            // A "0" is appended to the init_5 command text. The 12100 reply that
                            // follows is accepted without reading its fields.
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_5") + "0"), 1000, 3, null);
                            state = 33;
                        }
                    } else if (state == 33) {

                        if (funcId == 12100) {

                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_6")), 1000, 3, null);
                            state = 34;
                        }
                    } else if (state == 34) {
                        if (funcId == 13007) {//Get Target Type

                            if (SC == 0) {
                                // Code 1 means reflectorless and any other number means reflector.
                                // States 39 and 40 later branch on the type stored here.
                                switch (Integer.parseInt(para[0])) {
                                    case 1:
                                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                                        break;
                                    default:
                                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                                        break;
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_7")), 1000, 3, null);
                            state = 35;
                        }
                    } else if (state == 35) {
                        if (funcId == 13001) {//Get EDM Mode

                            if (SC == 0) {
                                // Decodes the EDM code with the same numbers used when sending: 1
                                // and 2 are the continuous modes, 3 is averaging, and anything
                                // else is single. The continuous flag is set together with the
                                // mode, so requestMeasSdAnglesCoordinate picks the matching
                                // measurement style.
                                switch (Integer.parseInt(para[0])) {
                                    case 1:
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_FAST);
                                        break;
                                    case 2:
                                        TsConfig.getInstance().setContinuously(true);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_DYNAMIC);
                                        break;
                                    case 3:
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_AVERAGE_IR);
                                        break;
                                    default:
                                        TsConfig.getInstance().setContinuously(false);
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
                                        break;
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_8")), 1000, 3, null);
                            state = 36;
                        }
                    } else if (state == 36) {
                        if (funcId == 13003) {//Get EDM 平均次数

                            if (SC == 0 && para.length == 1) {
                                try {
                                    // A count that fails to parse is ignored, and the previous
                                    // setting is kept.
                                    TsConfig.getInstance().setEdmAvgTimes(Integer.parseInt(para[0]));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_9")), 1000, 3, null);
                            state = 37;
                        }
                    } else if (state == 37) {
                        if (funcId == 13009) {//Query the use station

                            // Needs at least five fields. para[0] is not read, para[1] is the
                            // name, and para[2] to para[4] are X, Y and Z. The angle difference is
                            // reset to 0 alongside, so requestSetupStation subtracts nothing until
                            // a new difference is stored.
                            if (SC == 0 && para.length >= 5) {
                                try {
                                    TsConfig.getInstance().setStationName(para[1]);
                                    TsConfig.getInstance().setStationX(Double.parseDouble(para[2]));
                                    TsConfig.getInstance().setStationY(Double.parseDouble(para[3]));
                                    TsConfig.getInstance().setStationZ(Double.parseDouble(para[4]));
                                    TsConfig.getInstance().setAngleDifference(0);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_10")), 1000, 3, null);
                            state = 38;
                        }
                    } else if (state == 38) {
                        if (funcId == 13012) {//Read Configs（Get Instrument Height）

                            if (SC == 0 && para.length == 1) {
                                try {
                                    double hi = Double.parseDouble(para[0]);
                                    TsConfig.getInstance().setHi(hi);
                                    // This is the only init step that saves straight away; the
                                    // other values read are saved together in state 45.
                                    TsConfig.getInstance().save();
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_11")), 1000, 3, null);
                            state = 39;
                        }
                    } else if (state == 39) {
                        if (funcId == 13005) {//Get User Reflector Offset

                            if (SC == 0 && para.length == 1) {
                                double prismConstant = Double.parseDouble(para[0]);
                                // Matched only for reflector targets, using the target type read
                                // in state 34.
                                if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {

                                    boolean found = false;
                                    for (int i = 0; i < getSupportPrismTypes().size(); i++) {
                                        PrismTypeEnum prismTypeEnum = getSupportPrismTypes().get(i);
                                        // The first supported entry whose reflector type is prism
                                        // or tape and whose absolute constant CUtil.isEqual
                                        // matches wins. With the constructor's list,
                                        // ZHD_PRISM_ROUND_30 is checked before PRISM_TAPE.
                                        if ((prismTypeEnum.getReflectorType() == ReflectorTypeEnum.REFLECTOR_PRISM || prismTypeEnum.getReflectorType() == ReflectorTypeEnum.REFLECTOR_TAP)
                                                && CUtil.isEqual(prismTypeEnum.getAbsConstant(), prismConstant)) {
                                            TsConfig.getInstance().setRefUsePrismType(prismTypeEnum);
                                            found = true;
                                            break;
                                        }
                                    }
                                    // No preset matched, so the constant read from the instrument
                                    // is kept as a user round prism.
                                    if (!found) {
                                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_USER_ROUND);
                                        TsConfig.getInstance().setUserAbsConstant(prismConstant);
                                    }

                                }

                            }

                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_12")), 1000, 3, null);
                            state = 40;
                        }
                    } else if (state == 40) {
                        if (funcId == 13014) {//Get Hr

                            if (SC == 0 && para.length == 1) {

                                double hr = Double.parseDouble(para[0]);

                                // The Hr goes into the reflectorless or reflector slot according
                                // to the target type read in state 34.
                                if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                    TsConfig.getInstance().setRefLessHr(hr);
                                } else {
                                    TsConfig.getInstance().setRefUseHr(hr);
                                }
                            }

                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_13")), 1000, 3, null);
                            state = 41;
                        }
                    } else if (state == 41) {
                        if (funcId == 12300) {//Get Tilt Compensator Status

                            if (SC == 0 && para.length == 1) {
                                // "1" and "2" map to single and dual axis. Any other text,
                                // including an empty field, stores the compensator as off.
                                switch (para[0]) {
                                    case "1":
                                        TsConfig.getInstance().setInclineType(InclineTypeEnum.SINGLE);
                                        break;
                                    case "2":
                                        TsConfig.getInstance().setInclineType(InclineTypeEnum.DUAL);
                                        break;
                                    default:
                                        TsConfig.getInstance().setInclineType(InclineTypeEnum.OFF);
                                        break;
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_14")), 1000, 3, null);
                            state = 42;
                        }
                    } else if (state == 42) {
                        if (funcId == 11204) {//Get Laser

                            if (SC == 0 && para.length == 1) {
                                // Any value other than "1" is stored as off.
                                TsConfig.getInstance().setLaserOn("1".equals(para[0]));
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_15")), 1000, 3, null);
                            state = 43;
                        }
                    } else if (state == 43) {
                        if (funcId == 11100) {//Get Authorization

                            if (SC == 0 && para.length == 1) {
                                // Read as milliseconds since the epoch, as java.util.Date expects.
                                long timestamp = Long.parseLong(para[0]);
                                TsConfig.getInstance().setExpireDate(new Date(timestamp));
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_16")), 1000, 3, null);
                            state = 44;
                        }
                    } else if (state == 44) {
                        if (funcId == 12305) {//Get Tilt Compensator Error Limit

                            if (SC == 0 && para.length == 2) {
                                try {
                                    double inclineLimit = Double.parseDouble(para[0]);
                                    // Of the two fields, only para[0] is used.
                                    setInclineMax(inclineLimit);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_init_17")), 1000, 3, null);
                            state = 45;
                        }
                    } else if (state == 45) {
                        if (funcId == 13206) {//Stop measure

                            // Final step: everything read since state 29 is saved at once. state
                            // is not reset here, so it stays 45 until the next request sets its
                            // own value.
                            TsConfig.getInstance().save();
                            ToastUtils.showShort(Rstring.initialize_done());
                            for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                                ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                            }
                        }
                    } else if (state == 24) {
                        if (funcId == 11205) {//Set Laser

                            if (SC == 0) {
                                // tempLaserIsOn, stored by requestSwitchLaser, is committed only
                                // now that the instrument has accepted it.
                                TsConfig.getInstance().setLaserOn(tempLaserIsOn);

                                TsConfig.getInstance().save();

                                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
                                }
                            } else if (SC == 5 || SC == 778) {
                                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(Utils.getApp().getString(Rstring.instrument_not_support_laser_switch())));
                                }
                            } else {
                                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 27) {
                        if (funcId == 11203) {//Set LDP

                            if (SC == 0) {
                                TsConfig.getInstance().setLdpOn(tempLdpIsOn);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpSuccess(tempLdpIsOn));
                                }
                            } else {
                                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 28) {
                        if (funcId == 11203) {//Set LDP

                            if (SC == 0) {
                                // The percent the caller asked for is stored, not the level band
                                // that was sent.
                                TsConfig.getInstance().setLdpLightPercent(tempLdpLightPercent);
                                TsConfig.getInstance().save();
                                for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentSuccess(tempLdpLightPercent));
                                }
                            } else {
                                for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 88) {
                        if (funcId == 12301) {//Set Tilt Compensator Status

                            if (SC == 0) {
                                TsConfig.getInstance().setInclineType(tempInclineType);
                                TsConfig.getInstance().save();
                                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineSuccess(tempInclineType));
                                }
                            } else {
                                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 54) {
                        if (funcId == 13007) {//Get Target Type

                            if (SC == 0) {
                                // Same decoding as init state 34. The target type must be known
                                // before the Hr is written, because state 55 stores the Hr per
                                // target type.
                                switch (Integer.parseInt(para[0])) {
                                    case 1:
                                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                                        break;
                                    default:
                                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                                        break;
                                }

                                state = 55;
                                // Next step: the Hr is sent with 4 as CoordUtil's digit argument,
                                // and its 13015 reply is handled in state 55.
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_hr_2") + CoordUtil.formatDouble2String(tempHr, 4)), 1000, 3, () -> {
                                    for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 55) {
                        if (funcId == 13015) {//Set Hr

                            if (SC == 0) {
                                // Besides SC, this reply carries a result code RC in para[0], and
                                // only RC 0 counts as success. A reply with SC 0 but a different
                                // field count is ignored without notifying listeners.
                                if (para.length == 1) {
                                    int RC = Integer.parseInt(para[0]);
                                    if (RC == 0) {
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
                                            ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("RC code:" + RC));
                                        }
                                    }
                                }
                            } else {
                                for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("SC code:" + SC));
                                }
                            }
                        }
                    } else if (state == 68) {
                        if (funcId == 13008) {//Set Target Type

                            if (SC == 0) {
                                // The target type is committed as soon as the instrument accepts
                                // it, before the prism-constant step. A later failure therefore
                                // leaves the new type in TsConfig.
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
                                // Reflector path: the prism comes from TsConfig. User round and
                                // tape prisms use the stored user constant; other prisms use the
                                // constant fixed in their enum.
                                tempPrismType = TsConfig.getInstance().getRefUsePrismType();
                                if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                    tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                                } else {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_target_type_2") + CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3, () -> {
                                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                state = 69;
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 69) {
                        // Reached from the reflectorless path with 13008, or from state 68 with
                        // 13006 after the prism constant was set.
                        if (funcId == 13008 || funcId == 13006) {//Set Target Type / Prism Constant

                            if (SC == 0) {
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                // Only reflector targets record the prism type and, for user
                                // prisms, the constant.
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                                    if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }
                                String edmMode;
                                // EDM code used in every set-mode command: CONT_FAST "1",
                                // CONT_DYNAMIC "2", AVERAGE_IR "3", and anything else, such as
                                // SINGLE_TAPE_ONCE, "0". Init state 35 decodes the same codes.
                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST:
                                        edmMode = "1";
                                        break;
                                    case EDM_CONT_DYNAMIC:
                                        edmMode = "2";
                                        break;
                                    case EDM_AVERAGE_IR:
                                        edmMode = "3";
                                        break;
                                    default:
                                        edmMode = "0";
                                        break;
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_target_type_3") + edmMode) , 1000, 3, () -> {
                                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                state = 70;
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 70) {
                        if (funcId == 13002) {//Set EDM Mode

                            if (SC == 0) {
                                // The Hr stored for the new target kind is sent again so the
                                // instrument uses that height. For reflectorless it may just have
                                // been zeroed in requestSwitchTargetType.
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_target_type_4") + CoordUtil.formatDouble2String(tempHr, 4)), 1000, 3, () -> {
                                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                state = 71;
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 71) {
                        if (funcId == 13015) {//Set Hr

                            if (SC == 0) {
                                // setHr receives the value that was just sent, so TsConfig's
                                // current Hr is the one the instrument accepted.
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                                }
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 72) {

                        if (funcId == 13008) {//Set Target Type

                            if (SC == 0) {
                                TsConfig.getInstance().setTargetType(tempTargetType);

                                // For user prisms the constant comes from TsConfig, replacing any
                                // value held when the request began. Preset prisms use the enum
                                // constant.
                                if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                    tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                                } else {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }

                                // The prism constant is formatted with 2 as CoordUtil's digit
                                // argument; its 13006 reply is handled in state 73.
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_target_prism_edm_avg_times_2") + CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3, () -> {
                                    for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                        ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                state = 73;
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 73) {

                        if (funcId == 13008 || funcId == 13006) {//Set Target Type / Prism Constant

                            if (SC == 0) {
                                // Commits the caller's target and prism choices once the type or
                                // constant is accepted, before the EDM mode is sent.
                                TsConfig.getInstance().setTargetType(tempTargetType);
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                                    if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }
                                String edmMode;
                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST:
                                        edmMode = "1";
                                        break;
                                    case EDM_CONT_DYNAMIC:
                                        edmMode = "2";
                                        break;
                                    case EDM_AVERAGE_IR:
                                        edmMode = "3";
                                        break;
                                    default:
                                        edmMode = "0";
                                        break;
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_target_prism_edm_avg_times_3") + edmMode), 1000, 3, () -> {
                                    for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                        ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                // Decides whether the averaging-count step runs. Only a mode whose
                                // isAverage() is true, with a count above 0, goes through state
                                // 74. Otherwise the 13002 reply to this command is handled in
                                // state 75 directly. For example, count 3 goes 73 → 74 → 75, and
                                // count 0 goes 73 → 75.
                                if (tempEdmMode.isAverage() && tempEdmAvgTimes > 0) {
                                    state = 74;
                                } else {
                                    state = 75;
                                }
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 74) {

                        if (funcId == 13002) {//Set EDM Mode

                            if (SC == 0) {
                                // The count is appended as a plain int, so 3 gives "3".
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_target_prism_edm_avg_times_4") + tempEdmAvgTimes), 1000, 3, () -> {
                                    for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                        ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                state = 75;
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 75) {

                        // 13002 arrives here when state 74 was skipped; 13004 arrives after the
                        // count was set in state 74.
                        if (funcId == 13002 || funcId == 13004) {//Set EDM Mode / EDM Avg Times

                            if (SC == 0) {
                                // The continuous flag follows the mode's own isContinue(), and the
                                // mode is stored for the given target type only.
                                TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());
                                TsConfig.getInstance().setEdmMode(tempTargetType, tempEdmMode);

                                if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }
                                // The Hr for the chosen target kind is sent last; its 13015 reply
                                // in state 76 ends the request.
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_set_target_prism_edm_avg_times_5") + CoordUtil.formatDouble2String(tempHr, 4)), 1000, 3, () -> {
                                    for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                        ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                                state = 76;
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 76) {

                        if (funcId == 13015) {//Set Hr

                            if (SC == 0) {

                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(setTargetPrismEdmModeAverageEdmAvgTimesListener::onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess);
                                }
                            } else {
                                for (TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener setTargetPrismEdmModeAverageEdmAvgTimesListener : TsListener.getInstance().setTargetPrismEdmModeAverageEdmAvgTimesListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setTargetPrismEdmModeAverageEdmAvgTimesListener.onSetTargetPrismEdmModeAverageEdmAvgTimesFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 60) {
                        if (funcId == 13007) {//Get Target Type

                            if (SC == 0 && para.length == 1) {
                                int type = Integer.parseInt(para[0]);
                                switch (type) {
                                    case 1:
                                        tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
                                        break;
                                    default:
                                        tempTargetType = TargetTypeEnum.REFLECTOR_USE;
                                        break;
                                }

                                // The instrument's current type is saved before the path is
                                // chosen. tempTargetType is then overwritten with the type the
                                // chain will switch to.
                                TsConfig.getInstance().setTargetType(tempTargetType);

                                //再更新目标类型
                                if (tempPrismType == PrismTypeEnum.ANY_SURFACE || tempPrismType == PrismTypeEnum.PRISM_USER_ANY_SURFACE) {
                                    // Surface targets need reflectorless mode. The type is set
                                    // with "1", and its 13008 reply is taken in state 62, skipping
                                    // the prism constant. This command is sent even when the
                                    // instrument already reports reflectorless.
                                    state = 62;
                                    tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
                                    sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_2") + "1"), 1000, 3, () -> {
                                        for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                            ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                        }
                                    });
                                } else {
                                    // A prism on a reflectorless instrument first switches the
                                    // type to reflector ("0", state 61) and then sends the
                                    // constant. An instrument already in reflector mode gets the
                                    // constant straight away, and its 13006 reply goes to state
                                    // 62.
                                    if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                        state = 61;
                                        tempTargetType = TargetTypeEnum.REFLECTOR_USE;
                                        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_2") + "0"), 1000, 3, () -> {
                                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                    } else {
                                        state = 62;
                                        if (tempPrismType != PrismTypeEnum.PRISM_USER_ROUND && tempPrismType != PrismTypeEnum.PRISM_USER_TAPE) {
                                            tempUserAbsConstant = tempPrismType.getAbsConstant();
                                        }
                                        // The constant is formatted with 2 as CoordUtil's digit
                                        // argument, as in states 61, 68 and 72.
                                        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_3") + CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3, () -> {
                                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                    }
                                }


                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 61) {

                        if (funcId == 13008) {//Set Target Type

                            if (SC == 0) {

                                TsConfig.getInstance().setTargetType(tempTargetType);
                                // Set before the constant is sent, so its 13006 reply is routed to
                                // state 62.
                                state = 62;
                                if (tempPrismType != PrismTypeEnum.PRISM_USER_ROUND && tempPrismType != PrismTypeEnum.PRISM_USER_TAPE) {
                                    tempUserAbsConstant = tempPrismType.getAbsConstant();
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_3") + CoordUtil.formatDouble2String(tempUserAbsConstant, 2)), 1000, 3, () -> {
                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 62) {

                        if (funcId == 13006 || funcId == 13008) {//Set Prism Constant / Target Type

                            if (SC == 0) {

                                TsConfig.getInstance().setTargetType(tempTargetType);
                                state = 63;
                                // Uses getEdmMode() without arguments, whereas states 66 and 68
                                // look the mode up by target type.
                                tempEdmMode = TsConfig.getInstance().getEdmMode();
                                // Only reflector targets record the prism type and, for user
                                // prisms, the constant.
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_USE) {
                                    TsConfig.getInstance().setRefUsePrismType(tempPrismType);
                                    if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
                                        TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
                                    }
                                }

                                String edmMode;
                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST:
                                        edmMode = "1";
                                        break;
                                    case EDM_CONT_DYNAMIC:
                                        edmMode = "2";
                                        break;
                                    case EDM_AVERAGE_IR:
                                        edmMode = "3";
                                        break;
                                    default:
                                        edmMode = "0";
                                        break;
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_4") + edmMode), 1000, 3, () -> {
                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 63) {
                        if (funcId == 13002) {//Set EDM Mode

                            if (SC == 0) {
                                if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
                                    tempHr = TsConfig.getInstance().getRefLessHr();
                                } else {
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                }
                                // The Hr for the target kind now active is sent, and the 13015
                                // reply in state 64 reports success.
                                state = 64;
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_change_prism_type_5") + CoordUtil.formatDouble2String(tempHr, 4)), 1000, 3, () -> {
                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 64) {
                        if (funcId == 13015) {//Set Hr

                            if (SC == 0) {

                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                                }
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 66) {
                        if (funcId == 13007) {//Get Target Type

                            if (SC == 0 && para.length == 1) {
                                int type = Integer.parseInt(para[0]);
                                Log.d("tempIsContinuous", tempIsContinuous + "");
                                switch (type) {
                                    case 1:
                                        tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
                                        break;
                                    default:
                                        tempTargetType = TargetTypeEnum.REFLECTOR_USE;
                                        break;
                                }

                                TsConfig.getInstance().setTargetType(tempTargetType);
                                //更新edm mode
                                tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType, tempIsContinuous);
                                // tempEdmMode, picked by TsConfig from the target type and the
                                // requested continuous flag, is what the command below sends. This
                                // request does not change TsConfig's stored EDM mode itself.
                                state = 67;
                                String edmMode;
                                switch (tempEdmMode) {
                                    case EDM_CONT_FAST:
                                        edmMode = "1";
                                        break;
                                    case EDM_CONT_DYNAMIC:
                                        edmMode = "2";
                                        break;
                                    case EDM_AVERAGE_IR:
                                        edmMode = "3";
                                        break;
                                    default:
                                        edmMode = "0";
                                        break;
                                }
                                sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_switch_single_continuous_2") + edmMode), 1000, 3, () -> {
                                    for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                        ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                    }
                                });
                            } else {
                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 67) {

                        if (funcId == 13002) {//Set EDM Mode

                            if (SC == 0) {
                                // Only the continuous flag is committed, once the instrument has
                                // accepted the new EDM mode.
                                TsConfig.getInstance().setContinuously(tempIsContinuous);
                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(switchSingleContinuousListener::onSwitchSingleContinuousSuccess);
                                }
                            } else {
                                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 47) {
                        if (funcId == 13011) {//Setup Station

                            if (SC == 0) {
                                // Cleared and saved, so a later requestSetupStation subtracts
                                // nothing from originalHa until a new difference is stored.
                                TsConfig.getInstance().setAngleDifference(0);
                                TsConfig.getInstance().save();
                                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                                }
                            } else {
                                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 86) {
                        if (funcId == 12200) {//Set Ha

                            if (SC == 0) {
                                // Same reset as after a station setup. Success reports the
                                // requested tempHa, not a value read back from the instrument.
                                TsConfig.getInstance().setAngleDifference(0);
                                TsConfig.getInstance().save();
                                for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaSuccess(tempHa));
                                }
                            } else {
                                for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 127) {
                        if (funcId == 11101) {//Upload Authorization

                            if (SC == 0) {
                                if (para.length == 1) {
                                    // RC 0 moves on to reading the authorisation back; any other
                                    // RC is reported as a licence failure.
                                    int RC = Integer.parseInt(para[0]);
                                    if (RC == 0) {
                                        sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_register_2")), 1000, 3, () -> {
                                            for (TsListener.RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                                ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed(StringUtils.getString(R.string.time_out_please_try_again)));
                                            }
                                        });
                                        state = 128;
                                    } else {
                                        for (TsListener.RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                            ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed(StringUtils.getString(R.string.license_failed)));
                                        }
                                    }
                                }
                            } else {
                                for (TsListener.RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                    ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 128) {
                        if (funcId == 11100) {//Get Authorization

                            if (SC == 0) {
                                if (para.length == 1) {
                                    // Same timestamp handling as init state 43, but saved at once,
                                    // because registration runs outside the init sequence.
                                    long timestamp = Long.parseLong(para[0]);
                                    TsConfig.getInstance().setExpireDate(new Date(timestamp));
                                    TsConfig.getInstance().save();
                                    for (TsListener.RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                        ThreadPoolUtil.executeInMain(registerListener::onRegisterSuccess);
                                    }
                                }
                            } else {
                                for (TsListener.RegisterListener registerListener : TsListener.getInstance().registerListeners) {
                                    ThreadPoolUtil.executeInMain(() -> registerListener.onRegisterFailed("Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 123) {

                        if (funcId == 13019) {//Set Temp Press

                            if (SC == 0) {

                                //save paras
                                try {
                                    // The auto flag is stored either way, while manual
                                    // temperature, pressure and humidity are stored only when auto
                                    // is off. An exception while saving is dropped, and success is
                                    // still reported.
                                    TsConfig.getInstance().setTempPressAuto(tempIsTempPressAuto);
                                    if (!tempIsTempPressAuto) {
                                        TsConfig.getInstance().setTemperature(tempTemperature);
                                        TsConfig.getInstance().setPressure(tempPressure);
                                        TsConfig.getInstance().setHumidity(tempHumidity);
                                    }

                                    TsConfig.getInstance().save();
                                } catch (Exception ex) {
                                }

                                for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                                    setTemperaturePressureListener.onSetTemperaturePressureSuccess();
                                }
                            } else {
                                for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                                    setTemperaturePressureListener.onSetTemperaturePressureFailed("Error code:" + SC);
                                }
                            }
                        }
                    } else if (state == 124) {
                        if (funcId == 11200) {//Get Temperature

                            if (SC == 0) {

                                if (para.length == 2) {

                                    try {
                                        int RC = Integer.parseInt(para[0]);
                                        if (RC == 0) {
                                            // The temperature is handed to the base class before
                                            // pressure is requested. If the pressure step then
                                            // fails, the new temperature stays set.
                                            setTemperature(Double.parseDouble(para[1]));

                                            sendSingleCmd2Ts(getCommand(TsCmd.getCmd("ts_cmd_zhd_zats_request_get_temperature_pressure_2")), 1000, 3, () -> {
                                                for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                                    getTemperaturePressureListener.onGetTemperaturePressureFailed(StringUtils.getString(R.string.time_out_please_try_again));
                                                }
                                            });
                                            state = 125;
                                        } else {
                                            for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                                ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed("RC Error code:" + RC));
                                            }
                                        }

                                    } catch (Exception ex) {
                                    }

                                }
                            } else {
                                for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed("SC Error code:" + SC));
                                }
                            }
                        }
                    } else if (state == 125) {
                        if (funcId == 11201) {//Get Pressure
                            if (SC == 0) {

                                if (para.length == 2) {

                                    try {
                                        int RC = Integer.parseInt(para[0]);
                                        if (RC == 0) {
                                            // Success is reported only after both temperature and
                                            // pressure have been read.
                                            setPressure(Double.parseDouble(para[1]));
                                            for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                                ThreadPoolUtil.executeInMain(getTemperaturePressureListener::onGetTemperaturePressureSuccess);
                                            }
                                        } else {
                                            for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                                ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed("RC Error code:" + RC));
                                            }
                                        }

                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                                    ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed("SC Error code:" + SC));
                                }
                            }

                        }
                    }
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames a command as the text, '*', the checksum of the text and CRLF. Example: "AB" becomes
     * "AB*" plus the hex text of 0x41 XOR 0x42 = 0x03, then "\r\n". getBytes() uses the platform
     * default charset.
     */
    private String getCommand(String cmd) {

        return cmd + "*" + getBCC(cmd.getBytes()) + "\r\n";
    }

    /**
     * XORs every byte into a single byte and returns it as hex text through BytesUtil. Empty input
     * leaves the byte at 0. Being static, it needs no instance.
     */
    public static String getBCC(byte[] data) {

        byte[] BCC = new byte[1];

        for (byte datum : data) {
            BCC[0] ^= datum;
        }

        return BytesUtil.bytesToHexStringWithOutSpace(BCC);
    }

    /**
     * Returns 277.825 − 0.29434 · press / (1 + temp / 273.15). Example: temp 20 and press 1013.25
     * give 1 + 20 / 273.15 ≈ 1.07322 and 298.240 / 1.07322 ≈ 277.892, so the result is about
     * −0.07. Humidity is not part of the formula.
     */
    private double calPPM(double temp, double press) {
        double a = 1 / 273.15;
        return 277.825 - 0.29434 * press / (1 + a * temp);
    }
}
