/*
 * Drives a total station over a text protocol. Each request method frames a command with
 * getCommand, sends it with sendString2Ts and sets the shared state field. processSentence then
 * reads the instrument's replies and acts on them according to that state. A reply is treated
 * either as an acknowledgement, when it equals ack exactly, or as data, when it contains prefix;
 * data fields are fixed-width digits cut out after the first four characters and scaled.
 * Initialisation (states 28 to 35) and station setup (states 41 to 45) are chains in which each
 * reply sends the next command, and results are written to TsConfig and passed to BradeLio setters
 * or TsListener callbacks.
 */
package com.solravo.bradelio.protocol.nikon;

import blankj.utilcode.util.ToastUtils;
import blankj.utilcode.util.Utils;

import cn.liuyanbing.surveyor.constants.BradeLioStringConstants;
import cn.liuyanbing.surveyor.model.util.CUtil;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.R;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.SetupStationModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.ThreadPoolUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import bradelio.Rstring;

public abstract class NikonInterface extends BradeLio {
    /**
     * The exact reply that confirms a command, decoded once from hex string 218 with the platform
     * default charset and compared with equals in processSentence.
     */
    protected String ack = new String(TsUtil.hexStringToBytes(BradeLioStringConstants.bradeLioString(218)));
    /**
     * Marker that data replies carry; processSentence tests it with contains rather than
     * startsWith, so it may sit anywhere in the reply.
     */
    protected String prefix = new String(TsUtil.hexStringToBytes(BradeLioStringConstants.bradeLioString(220)));
    /**
     * Saved as the user absolute constant when state 59 sees the ack. The prismConstant parameter
     * of requestMotorMeasCoord shadows this field and does not write it.
     */
    protected double prismConstant;
    /**
     * Holds the vertical angle in radians read in state 43 of the station setup chain.
     */
    protected double temp_va;

    public NikonInterface() {
        isShowEdmSetting = true;
    }


    @Override
    public void init() {
        // The tilt and vertical-zero options are read from TsConfig when init runs, so later
        // changes to them reach the instrument only through another init.
        String tiltStr = TsConfig.getInstance().getInclineType() == InclineTypeEnum.OFF
                ? BradeLioStringConstants.bradeLioString(264)
                : BradeLioStringConstants.bradeLioString(263);
        String verStr = TsConfig.getInstance().isVerTopZero()
                ? BradeLioStringConstants.bradeLioString(262)
                : BradeLioStringConstants.bradeLioString(261);
        sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(259) + tiltStr +
                BradeLioStringConstants.bradeLioString(219) + verStr + BradeLioStringConstants.bradeLioString(224)));
        // State 28 starts the initialisation chain: each ack or data reply sends the next query
        // through states 29 to 34, loading target type, station coordinates, hi, hr, EDM mode and
        // laser state, and the chain ends at 35.
        state = 28;
    }

    /**
     * Builds the frame as string 256 + body + checksum + string 223, where the body is 260 + 258 +
     * command + 257 and only the body is summed.
     */
    protected String getCommand(String command) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(BradeLioStringConstants.bradeLioString(260));
        buffer.append(BradeLioStringConstants.bradeLioString(258));
        buffer.append(command);
        buffer.append(BradeLioStringConstants.bradeLioString(257));
        int sum = 0;
        // getBytes uses the platform default charset; for ASCII text every byte is non-negative,
        // so sum stays non-negative.
        byte[] bytes = buffer.toString().getBytes();
        for (int i = 0; i < bytes.length; i++) {
            sum += bytes[i];
        }
        // The checksum is the byte sum modulo 64, shifted into the printable range 0x20 to 0x5F.
        // E.g. a sum of 1000 gives 1000 % 64 = 40, plus 0x20 is 72, the character 'H'.
        String bcc = new String(new byte[]{
                (byte) ((sum % 64) + 0x20)
        });
        return BradeLioStringConstants.bradeLioString(256) + buffer + bcc + BradeLioStringConstants.bradeLioString(223);
    }

    @Override
    public void requestMeasCoord() {
        // isTest is cleared first so that requestTest can set it after this call; a direct call
        // counts as a normal measurement.
        isTest = false;
        // The command follows the prism EDM mode. Single tape once uses 255; the two continuous
        // modes use 255 only when the station is set up on the instrument and 254 otherwise; any
        // other mode uses 253.
        switch (TsConfig.getInstance().getRefUseEdmMode()) {
            case EDM_SINGLE_TAPE_ONCE: {
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(255)));
                break;
            }
            case EDM_CONT_DYNAMIC:
            case EDM_CONT_FAST: {
                if (TsConfig
                        .getInstance()
                        .getSetupStationMethod()
                        .getMode() == SetupStationModeEnum.ON_TOTAL_STATION) {
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(255)));
                } else {
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(254)));
                }
                break;
            }
            default: {
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(253)));
            }
        }
        // With the station set up on the instrument, state 1 waits for the measurement reply and
        // then asks for coordinates (state 5). Otherwise state 3 reads SD, HA and VA, and
        // setCoordinateBySdHaVa computes the point.
        if (TsConfig
                .getInstance()
                .getSetupStationMethod()
                .getMode() == SetupStationModeEnum.ON_TOTAL_STATION) {
            state = 1;
        } else {
            state = 3;
        }
    }

    @Override
    public void requestMeasSdAngles() {
        sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(253)));
        // State 10 reads the same SD/HA/VA reply as state 3 but hands it to setSdAngles instead of
        // computing a coordinate.
        state = 10;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // Delegates, so the reply is handled in state 10 exactly as for requestMeasSdAngles.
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
        // Order matters: requestMeasCoord clears isTest, so the flag must be set after the call
        // for the reply to count as a test.
        requestMeasCoord();
        isTest = true;
    }

    @Override
    public void queryBattery() {
        sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(235)));
        // Battery replies are recognised by their own header before any state check in
        // processSentence, so state 85 has no branch there.
        state = 85;
    }

    @Override
    public void queryAngles() {

    }

    @Override
    public void powerOff() {

    }

    @Override
    public void requestChangeHr(double hr) {
        // hr is held in tempHr and saved only when state 50 sees the ack. The command itself
        // carries the new hr in ten-thousandths, e.g. 1.6 is sent as 16000.
        tempHr = hr;
        state = 50;
        sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(234) +
                String.format(Locale.US,
                        BradeLioStringConstants.bradeLioString(252), (int) (hr * 10000d))));
    }

    @Override
    public void requestSwitchLaser(boolean isOn) {
        // The laser flag in TsConfig changes only when state 21 or 22 sees the ack; any other
        // reply leaves it as it was.
        if (isOn) {
            sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(233)));
            state = 21;
        } else {
            sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(232)));
            state = 22;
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
        // The chosen type waits in tempTargetType until state 62 sees the ack. That step also sets
        // the prism type and resets hr to 0 through requestChangeHr.
        tempTargetType = targetType;
        state = 62;
        switch (targetType) {
            case REFLECTOR_LESS: {
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(230)));
                break;
            }
            default: {
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(242)));
            }
        }
    }

    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        // Only the tape type sends a command. Every type is saved to TsConfig at once, without
        // waiting for an ack, and state is left unchanged.
        if (prismType == PrismTypeEnum.PRISM_TAPE) {
            sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(231)));
        }
        TsConfig.getInstance().setRefUsePrismType(prismType);
        TsConfig.getInstance().save();
    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {

    }

    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        // The EDM mode comes from one of four TsConfig settings chosen by target type and
        // continuity, e.g. reflectorless plus continuous gives getRefLessContEdmConfig.
        tempIsContinuous = isContinuous;
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            if (tempIsContinuous) {
                tempEdmMode = TsConfig.getInstance().getRefLessContEdmConfig();
            } else {
                tempEdmMode = TsConfig.getInstance().getRefLessSingleEdmConfig();
            }
        } else {
            if (tempIsContinuous) {
                tempEdmMode = TsConfig.getInstance().getRefUseContEdmConfig();
            } else {
                tempEdmMode = TsConfig.getInstance().getRefUseSingleEdmConfig();
            }
        }
        state = 60;
        // Continuous fast and averaged IR share command 229, and every other mode sends 228. State
        // 60 saves tempEdmMode and tempIsContinuous only on the ack.
        switch (tempEdmMode) {
            case EDM_CONT_FAST:
            case EDM_AVERAGE_IR: {
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(229)));
                break;
            }
            default: {
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(228)));
            }
        }
    }

    @Override
    public void requestSetupStation() {
        // Hi, X, Y and Z are each multiplied by 10000 and truncated toward zero, then joined with
        // separator 265. E.g. X 3512.3456 is sent as 35123456; X, Y and Z are cast to long, so
        // grid values above 214748.3647 are sent whole.
        String command = BradeLioStringConstants.bradeLioString(241) +
                String.format(Locale.US, BradeLioStringConstants.bradeLioString(252), (int) (TsConfig.getInstance().getHi() * 10000d)) +
                BradeLioStringConstants.bradeLioString(265) +
                String.format(Locale.US, BradeLioStringConstants.bradeLioString(240), (long) (TsConfig.getInstance().getStationX() * 10000d)) +
                BradeLioStringConstants.bradeLioString(265) +
                String.format(Locale.US, BradeLioStringConstants.bradeLioString(240), (long) (TsConfig.getInstance().getStationY() * 10000d)) +
                BradeLioStringConstants.bradeLioString(265) +
                String.format(Locale.US, BradeLioStringConstants.bradeLioString(240), (long) (TsConfig.getInstance().getStationZ() * 10000d));
        sendString2Ts(getCommand(command));
        // State 41 starts the setup chain. On the ack it sends hr (42), then queries angles: 43
        // reads a vertical angle into temp_va and 44 reads the horizontal angle, then writes back
        // the corrected horizontal angle. The chain finishes at 45.
        state = 41;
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
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // PRISM_USER is refused: nothing is sent, and every measurement listener gets a failure on
        // the main thread.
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
        requestMeasCoord();
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestAngles() {

    }

    @Override
    public void requestSetTemperaturePressure(boolean isManual, double temperature, double pressure, double humidity, double ppm) {

    }

    @Override
    public void requestGetTemperaturePressure(boolean isManual) {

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
        // Battery replies are checked first, whatever the state, so they never advance a pending
        // chain and never count as a non-ack in state 50.
        if (sentence.getOriginal().startsWith(new String(TsUtil.hexStringToBytes(BradeLioStringConstants.bradeLioString(217))))) {
            try {
                String data = sentence.getOriginal().substring(4);
                // The level is the two characters at offsets 8 and 9 of the reply, read as a value
                // out of 16, e.g. 12 gives 12 / 16 * 100 = 75 percent. Any failure is swallowed
                // and no battery event is posted.
                BradeLio.getInstance().setPowerLevel(
                        (int) ((Double.parseDouble(data.substring(4, 6)) / 16d) * 100));
                EventBus.getDefault().post(new TsUpdateBatteryEvent());
            } catch (Exception e) {

            }
        } else {
            // A measurement reply must be longer than six characters and contain prefix, so a
            // short ack arriving in state 1, 3, 5 or 10 is passed over.
            if (state == 1 &&
                    sentence.getOriginal().length() > 6 &&
                    sentence.getOriginal().contains(prefix)) {
                // The first data reply only confirms the measurement; command 239 then fetches the
                // coordinates, which are parsed in state 5.
                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(239)));
                state = 5;
            } else if (state == 5 &&
                    sentence.getOriginal().length() > 6 &&
                    sentence.getOriginal().contains(prefix)) {
                try {
                    // Offsets are counted from the fifth character of the reply. X, Y and Z are
                    // twelve digits each at 4, 20 and 36, scaled by 1/10000, e.g. 000035123456
                    // becomes 3512.3456.
                    String data = sentence.getOriginal().substring(4);
                    // X
                    double X = Double.parseDouble(data.substring(4, 16)) / 10000d;
                    // Y
                    double Y = Double.parseDouble(data.substring(20, 32)) / 10000d;
                    // Z
                    double Z = Double.parseDouble(data.substring(36, 48)) / 10000d;
                    setCoordinate(X, Y, Z);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(226), sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(249), sentence.getOriginal()));
                }
            } else if (state == 3 &&
                    sentence.getOriginal().length() > 6 &&
                    sentence.getOriginal().contains(prefix)) {
                try {
                    // SD is nine digits at offset 4 scaled by 1/10000. HA and VA are nine digits
                    // at 17 and 30 scaled by 1/100000 and then passed to
                    // CoordUtil.dmsDoubleToRadian, e.g. 009000000 becomes 90.0 before the
                    // conversion.
                    String data = sentence.getOriginal().substring(4);
                    // SD
                    double SD = Double.parseDouble(data.substring(4, 13)) / 10000d;
                    // HA
                    double HA = Double.parseDouble(data.substring(17, 26)) / 100000d;
                    // VA
                    double VA = Double.parseDouble(data.substring(30, 39)) / 100000d;
                    // Both angles are converted here, so setCoordinateBySdHaVa receives radians.
                    double va = CoordUtil.dmsDoubleToRadian(VA, true);
                    double ha = CoordUtil.dmsDoubleToRadian(HA, true);
                    setCoordinateBySdHaVa(SD, ha, va);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setCoordinateBySdHaVa(
                            new TsException(BradeLioStringConstants.bradeLioString(226), sentence.getOriginal()));
                } catch (Exception e) {
                    setCoordinateBySdHaVa(
                            new TsException(BradeLioStringConstants.bradeLioString(249), sentence.getOriginal()));
                    e.printStackTrace();
                }
            } else if (state == 10 &&
                    sentence.getOriginal().length() > 6 &&
                    sentence.getOriginal().contains(prefix)) {
                try {
                    // Same field layout and error codes as state 3; only the receiver,
                    // setSdAngles, differs.
                    String data = sentence.getOriginal().substring(4);
                    // SD
                    double SD = Double.parseDouble(data.substring(4, 13)) / 10000d;
                    // HA
                    double HA = Double.parseDouble(data.substring(17, 26)) / 100000d;
                    // VA
                    double VA = Double.parseDouble(data.substring(30, 39)) / 100000d;
                    double va = CoordUtil.dmsDoubleToRadian(VA, true);
                    double ha = CoordUtil.dmsDoubleToRadian(HA, true);
                    setSdAngles(SD, ha, va);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setSdAngles(
                            new TsException(BradeLioStringConstants.bradeLioString(226), sentence.getOriginal()));
                } catch (Exception e) {
                    setSdAngles(
                            new TsException(BradeLioStringConstants.bradeLioString(249), sentence.getOriginal()));
                    e.printStackTrace();
                }
            } else if (state == 50) {
                // Hr
                if (sentence.getOriginal().equals(ack)) {
                    // hr is saved to the reflectorless or the prism field according to the current
                    // target type. After a target switch in state 62 it is therefore stored under
                    // the new type.
                    if (TsConfig.getInstance().getTargetType() ==
                            TargetTypeEnum.REFLECTOR_LESS) {
                        TsConfig.getInstance().setRefLessHr(tempHr);
                    } else {
                        TsConfig.getInstance().setRefUseHr(tempHr);
                    }
                    TsConfig.getInstance().save();
                    for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                        // The lambda reads tempHr when the main-thread task runs, not when the
                        // task is queued.
                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrSuccess(tempHr));
                    }
                } else {
                    // Any other sentence in this state, a data reply included, counts as a
                    // failure; battery replies were already filtered out above.
                    for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                        ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(Utils.getApp().getString(R.string.change_hr_failed)));
                    }
                }
            } else if (state == 21) {
                // laser ON
                if (sentence.getOriginal().equals(ack)) {
                    TsConfig.getInstance().setLaserOn(true);
                    TsConfig.getInstance().save();
                }
            } else if (state == 22) {
                // laser OFF
                if (sentence.getOriginal().equals(ack)) {
                    TsConfig.getInstance().setLaserOn(false);
                    TsConfig.getInstance().save();
                }
            } else if (state == 41) {
                if (sentence.getOriginal().equals(ack)) {
                    // The second setup step sends the target height, scaled by 10000 and truncated
                    // as in requestChangeHr.
                    sendString2Ts(
                            getCommand(BradeLioStringConstants.bradeLioString(234) +
                                    String.format(Locale.US,
                                            BradeLioStringConstants.bradeLioString(252),
                                            (int) (TsConfig.getInstance().getHr() * 10000d))));
                    state = 42;
                }
            } else if (state == 42) {
                // AngleDifference
                if (sentence.getOriginal().equals(ack)) {
                    // Command 248 queries angles; its reply carries the vertical angle read in
                    // state 43.
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(248)));
                    state = 43;
                }
            } else if (state == 43) {
                if (sentence.getOriginal().contains(prefix)) {
                    // Command 247 is sent before parsing, and state moves to 44 even when the
                    // vertical angle cannot be parsed; temp_va then keeps its previous value.
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(247)));
                    try {
                        String data = sentence.getOriginal().substring(4);
                        temp_va = CoordUtil.dmsDoubleToRadian(
                                Double.parseDouble(data.substring(4, 13)) / 100000d, true);
                    } catch (NumberFormatException ignored) {
                    }
                    state = 44;
                }
            } else if (state == 44) {
                if (sentence.getOriginal().contains(prefix)) {
                    try {
                        String data = sentence.getOriginal().substring(4);
                        double temp_ha = CoordUtil.dmsDoubleToRadian(
                                Double.parseDouble(data.substring(4, 13)) / 100000d, true);
                        // The stored angle difference is subtracted from the instrument's
                        // horizontal angle and the result is wrapped into [0, 2π), e.g. 0.1 − 0.3
                        // = −0.2 becomes about 6.0832.
                        double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();
                        // normalise to [0, 2π)
                        while (trueHa < 0) {
                            trueHa += 2 * Math.PI;
                        }
                        while (trueHa >= 2 * Math.PI) {
                            trueHa -= 2 * Math.PI;
                        }
                        // The corrected angle is sent back as the DMS double times 100000,
                        // truncated toward zero by the int cast.
                        sendString2Ts(
                                getCommand(BradeLioStringConstants.bradeLioString(238) +
                                        String.format(
                                                Locale.US,
                                                BradeLioStringConstants.bradeLioString(246),
                                                (int) (CoordUtil.radianToDmsDouble(trueHa, true) * 100000d))));
                        // State 45 is reached only if parsing succeeded; after a
                        // NumberFormatException the chain stays in 44 and waits for another data
                        // reply.
                        state = 45;
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (state == 45) {
                if (sentence.getOriginal().equals(ack)) {
                    // The difference is reset to 0 once the instrument holds the corrected angle,
                    // so it is not subtracted a second time.
                    TsConfig.getInstance().setAngleDifference(0);
                    TsConfig.getInstance().save();
                    // Setup listeners are called directly on the thread running processSentence,
                    // not through ThreadPoolUtil.executeInMain as the other listener loops are.
                    for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                        setupStationListener.onSetupStationSuccess();
                    }
                }
            } else if (state == 62) {
                if (sentence.getOriginal().equals(ack)) {
                    // The target type is saved before requestChangeHr so the hr reset in state 50
                    // is stored under the new type. Reflectorless pairs with ANY_SURFACE, and any
                    // other type with PRISM_ROUND.
                    TsConfig.getInstance().setTargetType(tempTargetType);
                    switch (tempTargetType) {
                        case REFLECTOR_LESS: {
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.ANY_SURFACE);
                            break;
                        }
                        default: {
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_ROUND);
                        }
                    }
                    TsConfig.getInstance().save();
                    requestChangeHr(0.0);
                }
            } else if (state == 28) {
                // target type
                if (sentence.getOriginal().equals(ack)) {
                    // The target type stored in TsConfig is pushed to the instrument with the same
                    // commands that requestSwitchTargetType uses.
                    switch (TsConfig.getInstance().getTargetType()) {
                        case REFLECTOR_LESS: {
                            sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(230)));
                            break;
                        }
                        default: {
                            sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(242)));
                        }
                    }
                    state = 29;
                }
            } else if (state == 29) {
                // Each ack moves the chain one step; a non-ack reply leaves it waiting in the same
                // state.
                if (sentence.getOriginal().equals(ack)) {
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(245)));
                    state = 30;
                }
            } else if (state == 30) {
                if (sentence.getOriginal().equals(ack)) {
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(237)));
                    state = 31;
                }
            } else if (state == 31) {
                // coordinate info
                if (sentence.getOriginal().contains(prefix)) {
                    // Station reply layout after the four-character offset: hi is seven digits at
                    // 4, and X, Y and Z are twelve digits at 15, 31 and 47, all scaled by 1/10000.
                    String data = sentence.getOriginal().substring(4);
                    try {
                        double stationX = Double.parseDouble(data.substring(15, 27)) / 10000d;
                        double stationY = Double.parseDouble(data.substring(31, 43)) / 10000d;
                        double stationZ = Double.parseDouble(data.substring(47, 59)) / 10000d;
                        // Station name and coordinates are replaced only when some coordinate
                        // differs by CUtil.isEqual, so an unchanged station keeps its name.
                        if (!CUtil.isEqual(stationX, TsConfig.getInstance().getStationX()) ||
                                !CUtil.isEqual(stationY, TsConfig.getInstance().getStationY()) ||
                                !CUtil.isEqual(stationZ, TsConfig.getInstance().getStationZ())) {
                            TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());
                            TsConfig.getInstance().setStationX(stationX);
                            TsConfig.getInstance().setStationY(stationY);
                            TsConfig.getInstance().setStationZ(stationZ);
                        }

                        // hi is always taken from the instrument and the angle difference is
                        // reset. On a NumberFormatException nothing is saved and state stays 31.
                        TsConfig.getInstance().setHi(Double.parseDouble(data.substring(4, 11)) / 10000d);
                        TsConfig.getInstance().setAngleDifference(0);
                        TsConfig.getInstance().save();
                        sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(236)));
                        state = 32;
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (state == 32) {
                // hr
                if (sentence.getOriginal().contains(prefix)) {
                    String data = sentence.getOriginal().substring(4);
                    try {
                        // hr is seven digits at offset 4 scaled by 1/10000, e.g. 0016000 becomes
                        // 1.6.
                        TsConfig.getInstance().setHr(Double.parseDouble(data.substring(4, 11)) / 10000d);
                        TsConfig.getInstance().save();
                        // In this step only averaged IR sends 229, and the mode is taken from the
                        // prism single EDM setting whatever the target type.
                        switch (TsConfig.getInstance().getRefUseSingleEdmConfig()) {
                            case EDM_AVERAGE_IR: {
                                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(229)));
                                break;
                            }
                            default: {
                                sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(228)));
                            }
                        }
                        state = 33;
                    } catch (NumberFormatException ignored) {

                    }
                }
            } else if (state == 33) {
                // laser info
                if (sentence.getOriginal().equals(ack)) {
                    sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(244)));
                    state = 34;
                }
            } else if (state == 34) {
                // laser light
                if (sentence.getOriginal().contains(prefix)) {
                    String data = sentence.getOriginal().substring(4);
                    try {
                        // The laser flag is the single digit at offset 4; only 1 means on.
                        TsConfig.getInstance().setLaserOn(Integer.parseInt(data.substring(4, 5)) == 1);
                        TsConfig.getInstance().save();
                        // Success is reported as soon as the laser state is read. Command 243 is
                        // still sent afterwards, but state 35 has no branch in this method, so its
                        // reply is not acted on.
                        ToastUtils.showShort(Rstring.initialize_done());
                        for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                            ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                        }
                        sendString2Ts(getCommand(BradeLioStringConstants.bradeLioString(243)));
                        state = 35;
                    } catch (NumberFormatException ignored) {

                    }
                }
            } else if (state == 59) {
                if (sentence.getOriginal().equals(ack)) {
                    // On the ack, the prismConstant field, not any method argument, is saved as
                    // the user absolute constant.
                    TsConfig.getInstance().setUserAbsConstant(prismConstant);
                    TsConfig.getInstance().save();
                }
            } else if (state == 60) {
                if (sentence.getOriginal().equals(ack)) {
                    // EDM mode and continuity are committed together only on the ack; otherwise
                    // TsConfig keeps its old values.
                    TsConfig.getInstance().setRefUseEdmMode(tempEdmMode);
                    TsConfig.getInstance().setContinuously(tempIsContinuous);
                    TsConfig.getInstance().save();
                }
            }
        }
    }
}
