/*
 * Drives a total station through a two-step exchange of TsCmd command strings, with the replies
 * handled in processSentence. Each measurement request sends a first command and sets the
 * inherited state field. When the reply "%TPS,5007:0" arrives in state 1 or 4, processSentence
 * waits the configured comm delay, sends a second command and moves to state 5, 7 or 10. There the
 * next reply is split on commas and passed to setCoordinate, setCoordinateBySdHaVa or setSdAngles,
 * or to their exception forms. Target height and setup station are settled locally and confirmed
 * to listeners at once, and most other requests do nothing.
 */
package com.solravo.bradelio.protocol.haiyunboif;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsCmd;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.SetupStationModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

@SuppressWarnings("AlibabaUndefineMagicConstant")
public abstract class HaiYunBoifInterface extends BradeLio {

    /**
     * Set here so that processSentence, in state 1, sends the coordinate command when the setup
     * station mode is ON_TOTAL_STATION; with it false, the state-7 path of angles and distance
     * would always be taken.
     */
    public HaiYunBoifInterface() {
        this.isSupportCoordinate = true;
    }

    @Override
    public void init() {

    }

    @Override
    public void requestMeasCoord() {
        // Cleared first because requestTest reuses this method and sets the flag again only after
        // it returns, so a normal measurement never keeps the test flag from an earlier test.
        isTest = false;
        sendString2Ts(TsCmd.getCmd("ts_cmd_haiyunboif_request_meas_coord_1"));
        // State 1 means the first coordinate command is out and processSentence is waiting for the
        // "%TPS,5007:0" reply before it chooses the second command.
        state = 1;
    }

    @Override
    public void requestMeasSdAngles() {
        sendString2Ts(TsCmd.getCmd("ts_cmd_haiyunboif_request_meas_sd_angles_1"));
        // State 4 makes processSentence send the second slant-distance command on the same reply,
        // then read the result in state 10.
        state = 4;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // The ATR flag, prism type, prism name and constant are not used; the plain request is
        // sent.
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
        // requestMeasCoord sets isTest to false, so the flag must be set after this call or it
        // would be overwritten.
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

    }

    @Override
    public void requestChangeHr(double hr) {
        // 仪器无法设置此项，仅保存到本地配置
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            TsConfig.getInstance().setRefLessHr(hr);
        } else {
            TsConfig.getInstance().setRefUseHr(hr);
        }
        TsConfig.getInstance().save();
        for (TsListener.ChangeHrListener changeHrListener : TsListener.getInstance().changeHrListeners) {
            // Each listener is called on the main thread with the new height, and only after the
            // config has been saved.
            ThreadPoolUtil.executeInMain(() -> changeHrListener.onChangeHrSuccess(hr));
        }
    }

    @Override
    public void requestSwitchLaser(boolean isOn) {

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
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {

    }

    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {

    }

    @Override
    public void requestSetupStation() {
        // No command goes to the instrument; every registered setup-station listener is told of
        // success at once on the main thread.
        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
            ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
        }
    }

    @Override
    public void requestChangeHa(double angle) {

    }

    @Override
    public void requestMotorTurnToTarget(Coordinate coordinate, double targetHeight, boolean isContinuous) {

    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean isContinuous) {

    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isContinuous, Coordinate coordinate, double targetHeight) {
        // Goes through requestMotorMeasCoord, which drops every argument and starts a plain
        // coordinate measurement.
        requestMotorMeasCoord(isContinuous, coordinate, targetHeight, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isContinuous, Coordinate coordinate, double targetHeight, PrismTypeEnum prismTypeEnum) {
        // User round and tape prisms are refused: each coordinate listener gets the failure
        // directly on the calling thread, not through executeInMain, and no command is sent.
        if (prismTypeEnum == PrismTypeEnum.PRISM_USER_ROUND || prismTypeEnum == PrismTypeEnum.PRISM_USER_TAPE) {
            // 用户
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", "");
            }
        } else {
            requestMotorMeasCoord(isContinuous, coordinate, targetHeight, prismTypeEnum,  "Preset Prism", 0);
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isContinuous, Coordinate coordinate, double targetHeight, PrismTypeEnum prismTypeEnum, String prismName, double userAbsConstant) {
        // Coordinate, target height and prism arguments are ignored; the result comes back through
        // the state-1 exchange in processSentence.
        requestMeasCoord();
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestAngles() {

    }

    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {

    }

    @Override
    public void requestGetTemperaturePressure(boolean isManul) {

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
    public void requestRegister(String sn) {

    }

    @Override
    public void processSentence(Sentence sentence) {
        // The comparison is exact, so any other sentence in state 1 or 4 is ignored and the state
        // stays unchanged until a matching one arrives.
        if (state == 1 && sentence.getOriginal().equals("%TPS,5007:0")) {
            try {
                // Blocks the thread delivering sentences for the configured comm delay before the
                // second command; if it is interrupted, the trace is printed and the command is
                // still sent.
                Thread.sleep(TsConfig.getInstance().getCommDelay().getValue());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With the station set up on the instrument, the next reply is read as x, y, z (state
            // 5); otherwise it is read as ha, va, sd (state 7) and converted by
            // setCoordinateBySdHaVa.
            if (TsConfig.getInstance().getSetupStationMethod().getMode() == SetupStationModeEnum.ON_TOTAL_STATION && isSupportCoordinate) {
                sendString2Ts(TsCmd.getCmd("ts_cmd_haiyunboif_request_meas_coord_2"));
                state = 5;
            } else {
                sendString2Ts(TsCmd.getCmd("ts_cmd_haiyunboif_request_meas_coord_3"));
                state = 7;
            }
        } else if (state == 4 && sentence.getOriginal().equals("%TPS,5007:0")) {
            try {
                Thread.sleep(TsConfig.getInstance().getCommDelay().getValue());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendString2Ts(TsCmd.getCmd("ts_cmd_haiyunboif_request_meas_sd_angles_2"));
            state = 10;
        } else if (state == 5) {
            // A negative limit keeps trailing empty fields, so a reply ending in a comma still
            // counts toward the five-field check, and the empty field then fails in parseDouble.
            String[] arr = sentence.getOriginal().split(",", -2);
            if (arr.length < 5) {
                setCoordinate(new TsException("解析数据小于", sentence.getOriginal()));
            } else {
                // The second field must be exactly "5010:1"; anything else is reported as a
                // measurement timeout through the exception form of setCoordinate.
                if (!"5010:1".equals(arr[1])) {
                    setCoordinate(new TsException("测量超时，请增大串口延迟后再试", sentence.getOriginal()));
                } else {
                    try {
                        // Field 3 becomes x and field 2 becomes y: for fields
                        // "a,5010:1,100,200,3", x = 200, y = 100, z = 3.
                        double x = Double.parseDouble(arr[3]);
                        double y = Double.parseDouble(arr[2]);
                        double z = Double.parseDouble(arr[4]);
                        // The state stays 5 afterwards, so a later sentence is parsed the same way
                        // until another request sets the state.
                        setCoordinate(x, y, z);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setCoordinate(new TsException("数字转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setCoordinate(new TsException("未知错误", sentence.getOriginal()));
                    }

                }
            }
        } else if (state == 7) {
            String[] arr = sentence.getOriginal().split(",", -2);
            if (arr.length < 5) {
                setCoordinate(new TsException("解析数据小于", sentence.getOriginal()));
            } else {
                // Unlike state 5, this reply must carry "5008:1", the same code that is checked in
                // state 10.
                if (!"5008:1".equals(arr[1])) {
                    setCoordinate(new TsException("测量超时，请增大串口延迟后再试", sentence.getOriginal()));
                } else {
                    try {
                        // Fields arrive as ha, va, sd, but setCoordinateBySdHaVa takes sd first:
                        // "a,5008:1,1.2,1.5,10" gives sd 10, ha 1.2, va 1.5.
                        double ha = Double.parseDouble(arr[2]);
                        double va = Double.parseDouble(arr[3]);
                        double sd = Double.parseDouble(arr[4]);
                        setCoordinateBySdHaVa(sd, ha, va);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setCoordinate(new TsException("数字转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setCoordinate(new TsException("未知错误", sentence.getOriginal()));
                    }

                }
            }
        } else if (state == 10) {
            // Parses the same layout and code as state 7, but reports the raw values through
            // setSdAngles instead of converting them to coordinates.
            String[] arr = sentence.getOriginal().split(",", -2);
            if (arr.length < 5) {
                setSdAngles(new TsException("解析数据小于", sentence.getOriginal()));
            } else {
                if (!"5008:1".equals(arr[1])) {
                    setSdAngles(new TsException("测量超时，请增大串口延迟后再试", sentence.getOriginal()));
                } else {
                    try {
                        double ha = Double.parseDouble(arr[2]);
                        double va = Double.parseDouble(arr[3]);
                        double sd = Double.parseDouble(arr[4]);
                        setSdAngles(sd, ha, va);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setSdAngles(new TsException("数字转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setSdAngles(new TsException("未知错误", sentence.getOriginal()));
                    }

                }
            }
        }
    }
}
