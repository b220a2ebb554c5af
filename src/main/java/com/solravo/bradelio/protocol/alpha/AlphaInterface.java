/*
 * Drives an instrument over a text command channel: each request method sends a command string and
 * sets the inherited `state` code, and `processSentence` uses that code to decide which incoming
 * reply it is waiting for. A coordinate request waits in state 7; it then either turns slope
 * distance and angles into a coordinate locally or sends a second command and reads the coordinate
 * in state 5. A distance-and-angles request parses in state 10, sends a follow-up command and
 * reports only after an exact reply in state 17. Angle reads use state 15 and laser switching uses
 * state 23. Completed exchanges move to state 16, and results go out through the inherited setters
 * or through `TsListener` callbacks on the main thread.
 */
package com.solravo.bradelio.protocol.alpha;

import blankj.utilcode.util.Utils;

import cn.liuyanbing.surveyor.constants.BradeLioStringConstants;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.SetupStationModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

import bradelio.Rstring;

/**
 * Abstract, so a concrete subclass is needed; many requests here are empty bodies that send
 * nothing and notify nobody, so callers waiting on listeners for those operations get no callback
 * from this class.
 */
public abstract class AlphaInterface extends BradeLio {

    @Override
    public void init() {
    }

    /**
     * 测量三维坐标并退出
     */
    @Override
    public void requestMeasCoord() {
        // The reply to this command is handled in the state 7 branch of `processSentence`, so the
        // state must be set before the reply arrives.
        sendString2Ts(BradeLioStringConstants.bradeLioString(676));
        state = 7;
    }

    /**
     * 测量斜距和角度，并退出
     */
    @Override
    public void requestMeasSdAngles() {
        // Sends the same command as `requestMeasCoord`; only the state code differs, so state 10
        // instead of 7 is what routes the reply to distance-and-angle handling.
        sendString2Ts(BradeLioStringConstants.bradeLioString(676));
        state = 10;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // The ATR flag, prism type, prism name and constant are all ignored; this is a plain
        // distance-and-angles request.
        requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    @Override
    public void stopMeasure() {
    }

    /**
     * 发送模拟数据，配合测试数据使用
     */
    @Override
    public void requestTest() {
        // Sets the inherited test flag and then issues an ordinary coordinate request.
        isTest = true;
        requestMeasCoord();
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
    public void requestChangeHr(double hr) {
        // Reflectorless mode and prism mode keep separate target heights, so the height goes into
        // the slot that matches the current target type.
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            TsConfig.getInstance().setRefLessHr(hr);
        } else {
            TsConfig.getInstance().setRefUseHr(hr);
        }
        // The height is only stored in the configuration and persisted; no command goes to the
        // instrument, and every change-height listener is told it succeeded.
        TsConfig.getInstance().save();
        for (TsListener.ChangeHrListener changeHrListener : TsListener.getInstance().changeHrListeners) {
            ThreadPoolUtil.executeInMain(() -> changeHrListener.onChangeHrSuccess(hr));
        }
    }

    @Override
    public void requestSwitchLaser(boolean isOn) {
        // The requested laser state is kept until the reply arrives, because the state 23 branch
        // saves and reports this value rather than anything parsed from the reply.
        tempLaserIsOn = isOn;
        state = 23;
        if (isOn) {
            sendString2Ts(BradeLioStringConstants.bradeLioString(681));
        } else {
            sendString2Ts(BradeLioStringConstants.bradeLioString(680));
        }

    }

    @Override
    public void requestSwitchLdp(boolean isOn) {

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

    }

    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {

    }

    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {

    }

    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {

    }

    @Override
    public void requestSetupStation() {
        // Reports success to every setup listener at once, without sending any command or waiting
        // for a reply.
        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
            ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
        }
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
        // The prism type and name passed here are not used further, because
        // `requestMotorMeasCoord` ignores all of its arguments.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // Only the user-defined prism type is rejected; it goes to each coordinate listener as a
        // failure with an empty second argument, and no command is sent.
        if (prismType != PrismTypeEnum.PRISM_USER) {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        } else {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // Target, height, prism and the measure flag are ignored; the instrument is not turned,
        // and a plain coordinate measurement is started.
        requestMeasCoord();
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestAngles() {
        // The reply is parsed in the state 15 branch of `processSentence`.
        sendString2Ts(BradeLioStringConstants.bradeLioString(675));
        state = 15;
    }

    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {

    }

    @Override
    public void requestGetTemperaturePressure(boolean isManual) {

    }

    @Override
    public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {

    }

    @Override
    public void requestRegister(String regCode) {

    }

    /**
     * Holds distance and angles parsed in state 10 until the state 17 reply arrives; they are
     * fields because the two replies come in separate calls.
     */
    double tempSd, tempHa, tempVa;

    @Override
    public void processSentence(Sentence sentence) {
        // The state check comes first, so a reply with a matching prefix is ignored unless a
        // coordinate request is pending.
        if (state == 7 &&
                (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(691))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(679))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(685))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(674)))) {
            // When the station is not set up on the instrument, the coordinate is computed here
            // from slope distance and angles; otherwise the instrument is asked for its own
            // coordinate in state 5.
            if (TsConfig.getInstance().getSetupStationMethod().getMode() != SetupStationModeEnum.ON_TOTAL_STATION) {
                sendString2Ts(BradeLioStringConstants.bradeLioString(673));
                state = 16;
                try {
                    // A negative limit keeps trailing empty strings, so a reply ending in the
                    // separator gains one extra empty field and the length check below sees a
                    // different count.
                    String[] arr = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(701), -2);
                    double sd;
                    double ha;
                    double va;
                    // replies with six fields carry one extra leading field
                    if (arr.length == 5) {
                        sd = Double.parseDouble(arr[2]);
                        ha = Double.parseDouble(arr[3]);
                        va = Double.parseDouble(arr[4]);
                    } else if (arr.length == 6) {
                        sd = Double.parseDouble(arr[3]);
                        ha = Double.parseDouble(arr[4]);
                        va = Double.parseDouble(arr[5]);
                    } else {
                        // Any field count other than 5 or 6 is reported as a format error carrying
                        // the raw sentence.
                        setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(694), sentence.getOriginal()));
                        return;
                    }
                    // A zero distance is treated as a failed measurement and reported as an error
                    // instead of being turned into a coordinate.
                    if (sd == 0) {
                        setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(670), sentence.getOriginal()));
                        return;
                    }
                    setCoordinateBySdHaVa(sd, ha, va);
                    return;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(699), sentence.getOriginal()));
                    return;
                } catch (Exception e) {
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(700), sentence.getOriginal()));
                    e.printStackTrace();
                    return;
                }
            } else {
                // Nothing is parsed from this reply; the state 5 branch waits for the coordinate
                // sentence that answers this second command.
                sendString2Ts(BradeLioStringConstants.bradeLioString(684));
                state = 5;
            }
        } else if (state == 5 &&
                (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(689))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(678))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(683))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(672)))) {
            // State is set to 16 before parsing, so a malformed coordinate reply still ends the
            // exchange.
            state = 16;
            try {
                String[] arr = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(701), -2);
                double x;
                double y;
                double z;
                if (arr.length == 5) {
                    // The second data field is assigned to y and the third to x; with five fields
                    // `[a, b, Y, X, Z]`, index 3 gives x, index 2 gives y and index 4 gives z.
                    x = Double.parseDouble(arr[3]);
                    y = Double.parseDouble(arr[2]);
                    z = Double.parseDouble(arr[4]);
                } else if (arr.length == 6) {
                    x = Double.parseDouble(arr[4]);
                    y = Double.parseDouble(arr[3]);
                    z = Double.parseDouble(arr[5]);
                } else {
                    setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(694), sentence.getOriginal()));
                    return;
                }
                setCoordinate(x, y, z);
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(699), sentence.getOriginal()));
                return;
            } catch (Exception e) {
                setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(700), sentence.getOriginal()));
                e.printStackTrace();
                return;
            }
        } else if (state == 10 &&
                (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(691))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(679))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(685))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(674)))) {
            // The follow-up command is sent before parsing, so it goes out even if the reply turns
            // out to be malformed.
            sendString2Ts(BradeLioStringConstants.bradeLioString(673));
            state = 17;
            try {
                String[] arr = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(701), -2);
                if (arr.length == 5) {
                    tempSd = Double.parseDouble(arr[2]);
                    tempHa = Double.parseDouble(arr[3]);
                    tempVa = Double.parseDouble(arr[4]);
                } else if (arr.length == 6) {
                    tempSd = Double.parseDouble(arr[3]);
                    tempHa = Double.parseDouble(arr[4]);
                    tempVa = Double.parseDouble(arr[5]);
                } else {
                    // Each error path moves back to state 16 from the state 17 set above, so the
                    // follow-up reply is not handled as a success.
                    state = 16;
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(694), sentence.getOriginal()));
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                state = 16;
                setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(699), sentence.getOriginal()));
                return;
            } catch (Exception e) {
                state = 16;
                setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(700), sentence.getOriginal()));
                e.printStackTrace();
                return;
            }
            // On success nothing is reported yet; the parsed values wait in the temp fields for
            // the state 17 reply.
            return;
        } else if (state == 17
                && (sentence.getOriginal().equals(BradeLioStringConstants.bradeLioString(693))
                || sentence.getOriginal().equals(BradeLioStringConstants.bradeLioString(687)))) {

            state = 16;

            // The zero-distance check is made only here, after the follow-up reply, using the
            // value stored in state 10.
            if (tempSd == 0) {
                setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(670), sentence.getOriginal()));
            } else {
                setSdAngles(tempSd, tempHa, tempVa);
            }

        } else if (state == 15 &&
                (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(688))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(677))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(682))
                        || sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(671)))) {
            // State moves to 16 first, so even a parse failure ends the angle exchange.
            state = 16;
            try {
                String[] arr = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(701), -2);
                // Angle replies have one field fewer than distance replies: four fields give
                // horizontal and vertical angles at indices 2 and 3, and five fields shift them to
                // 3 and 4.
                if (arr.length == 4) {
                    readAngles(Double.parseDouble(arr[2]), Double.parseDouble(arr[3]));
                } else if (arr.length == 5) {
                    readAngles(Double.parseDouble(arr[3]), Double.parseDouble(arr[4]));
                } else {
                    readAngles(new TsException(BradeLioStringConstants.bradeLioString(694), sentence.getOriginal()));
                }
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Parse failures skip `readAngles` and go straight to each read-angles listener,
                // with the raw sentence as the second argument.
                for (TsListener.ReadAnglesListener readAnglesListener : TsListener.getInstance().readAnglesListeners) {
                    ThreadPoolUtil.executeInMain(() -> readAnglesListener.onReadAnglesFailed(BradeLioStringConstants.bradeLioString(699), sentence.getOriginal()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                for (TsListener.ReadAnglesListener readAnglesListener : TsListener.getInstance().readAnglesListeners) {
                    ThreadPoolUtil.executeInMain(() -> readAnglesListener.onReadAnglesFailed(BradeLioStringConstants.bradeLioString(700), sentence.getOriginal()));
                }
            }
        } else if (state == 23) {
            // Only the two exact acknowledgement strings count as success; at that point the
            // requested laser state is saved to the configuration and persisted.
            if (sentence.getOriginal().equals(BradeLioStringConstants.bradeLioString(692)) ||
                    sentence.getOriginal().equals(BradeLioStringConstants.bradeLioString(686))) {
                state = 16;
                TsConfig.getInstance().setLaserOn(tempLaserIsOn);
                TsConfig.getInstance().save();
                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                    // The lambda reads the `tempLaserIsOn` field when it runs on the main thread,
                    // not when it is queued.
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
                }
            } else {
                // Any other sentence received in state 23 sends a localized "not supported"
                // failure to every laser listener and leaves the state at 23.
                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(Utils.getApp().getString(Rstring.instrument_not_support_laser_switch())));
                }
            }
        }
    }
}
