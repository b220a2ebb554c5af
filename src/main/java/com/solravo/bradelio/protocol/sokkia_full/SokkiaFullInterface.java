/*
 * Drives a total station over a line-based text protocol, using one state machine kept in the
 * inherited state field. Each request method sends a command and sets state. Comma-terminated
 * commands get a two-hex-digit checksum and CR LF, and the ASCII control characters DC1 and DC2
 * start and stop a measurement. processSentence dispatches each reply it is given on state: it
 * stores parsed values in TsConfig, sends the next command, or reports a result or TsException
 * through base-class setters and TsListener callbacks. Multi-step exchanges chain states:
 * initialization (29 to 32), station setup (47 to 50), and motorized measurement (the NP_ and PR_
 * states). Since there is one state field, a new request replaces any exchange still in progress.
 */
package com.solravo.bradelio.protocol.sokkia_full;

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
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.SetupStationModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.BytesUtil;
import com.solravo.utils.ThreadPoolUtil;

import bradelio.Rstring;

/**
 * Abstract, so a subclass supplies the three capability flags through the constructor.
 */
public abstract class SokkiaFullInterface extends BradeLio {

    /**
     * Single-byte strings holding the ASCII ACK (0x06) and NAK (0x15) control characters. Replies
     * are compared to them with equals, so an ACK matches only when the whole sentence is that one
     * character.
     */
    private String ack = new String(new byte[]{0x06});
    protected String nak = new String(new byte[]{0x15});

    /**
     * States for the reflectorless coordinate path of requestMotorMeasCoord: aim, check the
     * reflector reply, then read the Ed coordinate record. Their values sit well above the small
     * numbered states used elsewhere, so the two sets cannot collide.
     */
    private static final int NP_AIM_READY = 1000;
    private static final int NP_CHECK_REFLECTOR = 1002;
    private static final int NP_GET_COORD = 1003;

    /**
     * States for the prism path of requestMotorMeasDist, taken in this order: rotate, check the
     * reflector, aim with the distance command, then read angles and slope distance. The second
     * read state is used only for a single retry after a busy reply.
     */
    private static final int PR_ROTATE_READY = 1004;
    private static final int PR_AIM_READY = 1005;
    private static final int PR_CHECK_REFLECTOR = 1006;
    private static final int PR_GET_ANGLE_SD = 1007;//第一次测量角度斜距
    private static final int PR_GET_ANGLE_SD_SECOND = 1008;//第二次测量角度斜距

    /**
     * Set by requestMotorMeasDist and read in PR_ROTATE_READY. True goes on to the distance
     * measurement; false stops after the turn and reports only positioning success. Starts true.
     */
    private boolean tempIsMeasureDist = true;
    /**
     * Station and target raised by hi and hr, kept from requestMotorMeasDist until
     * PR_CHECK_REFLECTOR. When both are non-null, the distance command there carries their 3D
     * distance as a preset. When the request lacked either point, at least one stays null and the
     * command without a preset is used.
     */
    private Coordinate tempStation, tempTarget;

    /**
     * Capability flags come from the subclass and are stored in inherited fields. EDM settings and
     * editing of the reflector height are always enabled for this protocol.
     */
    public SokkiaFullInterface(boolean isSupportCoordinate,
                               boolean isSupportMotor,
                               boolean isAck) {
        super();
        this.isSupportCoordinate = isSupportCoordinate;
        this.isSupportMotor = isSupportMotor;
        this.isAck = isAck;
        isShowEdmSetting = true;
        isSupportEditHr = true;
    }

    @Override
    public void init() {
        // Starts the initialization read chain: the reply to init_1 is handled in state 29, which
        // asks for the next record, and so on up to the ACK in state 32. This command is sent as
        // stored, with no checksum or line end appended here.
        sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_init_1"));
        state = 29;
    }

    @Override
    public void requestMeasCoord() {
        // The test flag is cleared first so a plain measurement reports normally. requestTest sets
        // it again after calling this method.
        isTest = false;
        // When the station is set up on the instrument and coordinates are supported, the
        // instrument returns the coordinates itself as an Ed record (state 5). Otherwise DC1
        // (0x11) asks for slope distance and angles (state 7), and setCoordinateBySdHaVa derives
        // the point from them.
        if (TsConfig.getInstance().getSetupStationMethod().getMode() == SetupStationModeEnum.ON_TOTAL_STATION && isSupportCoordinate) {
            sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_request_meas_coord_1"));
            state = 5;
        } else {
            sendString2Ts("\u0011" + "\r\n");
            state = 7;
        }
    }


    @Override
    public void requestMeasSdAngles() {
        // Same DC1 request as the fallback in requestMeasCoord, but state 10 hands the parsed
        // values to setSdAngles instead of turning them into a coordinate.
        sendString2Ts("\u0011\r\n");
        state = 10;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // The ATR flag, prism type, name and constant are not sent, so this is a plain
        // slope-distance measurement.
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
        // isTest must be set after the call, because requestMeasCoord sets it to false.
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
        // The new hr is sent now but kept until the ACK arrives in state 56, and only then stored
        // in the config.
        tempHr = hr;
        // state is set before the send, so any reply that follows is routed to the state 56
        // handler. The instrument height, temperature and pressure are resent from the config
        // alongside the new hr. They use the same order (instrument height, reflector height,
        // temperature, pressure) that state 30 parses.
        state = 56;
        // 仪器高、反射器高保留4位小数，温度、气压保留0位小数
        final String command = TsCmd.getCmd("ts_cmd_sokkia_full_request_change_hr_1")
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4) + ","
                + CoordUtil.formatDouble2String(hr, 4) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getTemperature(), 0) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getPressure(), 0) + ",";
        // The checksum covers the command text including its trailing comma, but not the CR LF
        // that follows it.
        sendString2Ts(command + checkSum(command) + "\r\n");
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
        // No state is set, so any reply to this command falls into whatever handler the current
        // state selects.
        final String command = TsCmd.getCmd("ts_cmd_sokkia_full_request_change_face_1");
        sendString2Ts(command + checkSum(command) + "\r\n");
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

    /**
     * 将测站坐标写入仪器
     */
    @Override
    public void requestSetupStation() {
        // Coordinates are written with four decimals in X, Y, Z order, the same order state 29
        // reads back from a Da record.
        final String da = TsCmd.getCmd("ts_cmd_sokkia_full_request_setup_station_1")
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + ","
                + CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + ",";
        sendString2Ts(da + checkSum(da) + "\r\n");
        // Starts the setup chain. ACK in 47 sends heights and weather; ACK in 48 asks for the
        // current angles; state 49 writes the corrected horizontal angle; ACK in 50 finishes.
        state = 47;
    }

    @Override
    public void requestChangeHa(double ha) {
    }


    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {
        // The target is raised by the reflector height and stored with setPresetTarget. Both angle
        // calculations below read it back from there.
        setPresetTarget(new Coordinate(target.getX(), target.getY(), target.getZ() + hr));
        // The station is raised by the instrument height. Only the vertical angle uses this raised
        // point; the azimuth starts from the unraised station.
        Coordinate stationHi = new Coordinate(TsConfig.getInstance().getStation().getX(), TsConfig.getInstance().getStation().getY(), TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi());
        double h_angle = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), getPresetTarget());
        double v_angle = CoordUtil.getVerAngle(stationHi, getPresetTarget());
        double ha_double = CoordUtil.radianToDmsDouble(h_angle, true);
        double va_double = CoordUtil.radianToDmsDouble(v_angle, true);

// 格式化为字符串，并去掉小数点
        String ha_str = CoordUtil.formatDouble2String((int) (ha_double * 10000), 0, 7).replace(".", "");
        String va_str = CoordUtil.formatDouble2String((int) (va_double * 10000), 0, 7).replace(".", "");

// 拼接结果
        String command = TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_turn_to_target_1") + ha_str + "VA" + va_str + ",";
        sendString2Ts(command + checkSum(command) + "\r\n");
        // State 115 waits for a reply ending in OK and then reports positioning success. No
        // measurement follows.
        state = 115;
    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {
    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // Reflectorless measurement goes down the same path with a fixed name and a zero constant.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0.0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // User-defined round or tape prisms are refused before any command is sent. Each
        // coordinate listener gets a failure on the main thread, and the state is left unchanged.
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0.0);
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum
            prismType, String prismName, double prismConstant) {
        // Turns to the target with the same angle computation as requestMotorTurnToTarget; only
        // the command prefix and the follow-up state differ.
        setPresetTarget(new Coordinate(target.getX(), target.getY(), target.getZ() + hr));
        Coordinate stationHi = new Coordinate(TsConfig.getInstance().getStation().getX(), TsConfig.getInstance().getStation().getY(), TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi());
        double h_angle = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), getPresetTarget());
        double v_angle = CoordUtil.getVerAngle(stationHi, getPresetTarget());
        double ha_double = CoordUtil.radianToDmsDouble(h_angle, true);
        double va_double = CoordUtil.radianToDmsDouble(v_angle, true);

// 格式化为字符串，并去掉小数点
        String ha_str = CoordUtil.formatDouble2String((int) (ha_double * 10000), 0, 7).replace(".", "");
        String va_str = CoordUtil.formatDouble2String((int) (va_double * 10000), 0, 7).replace(".", "");

// 拼接结果
        String command = TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_coord_1") + ha_str + "VA" + va_str + ",";
        sendString2Ts(command + checkSum(command) + "\r\n");
        // NP_AIM_READY waits for the turn to report OK. NP_CHECK_REFLECTOR then requires
        // reflectorless mode before NP_GET_COORD reads the coordinates.
        state = NP_AIM_READY;
        updateStatus("开始瞄准");
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming,
                                     Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times,
                                     PrismTypeEnum prismType, String prismName, double prismConstant) {
        // The raw station and target are stored first, so the null branch below keeps them as
        // passed. Otherwise the raised copies replace them.
        tempIsMeasureDist = isMeasureDist;
        tempStation = station;
        tempTarget = target;
        if (station == null || target == null) {
            // Without both points there is nothing to turn to: go on at the current pointing as
            // after a turn, and measure with the command that carries no preset distance.
            state = PR_ROTATE_READY;
            processSentence(new Sentence("OK"));
            return;
        }
        // Station and target are raised by hi and hr, so the vertical angle and the preset
        // distance run from the instrument axis to the prism, as in the coordinate path.
        tempStation = new Coordinate(station.getX(), station.getY(), station.getZ() + hi);
        tempTarget = new Coordinate(target.getX(), target.getY(), target.getZ() + hr);
        // angleDifference is added to the azimuth before the face adjustment: an azimuth of 1.0
        // rad with a difference of 0.2 gives 1.2 rad.
        double h_angle = CoordUtil.calcAzimuth(station, target) + angleDifference;
        double v_angle = CoordUtil.getVerAngle(tempStation, tempTarget);
        // Face 2 mirrors the vertical angle and turns the horizontal angle half a circle. A
        // vertical angle of 1.5 rad becomes 2π − 1.5 ≈ 4.783, and 1.2 rad horizontal becomes about
        // 4.342 before wrapping.
        if (!isFace1) {
            v_angle = 2 * Math.PI - v_angle;
            h_angle += Math.PI;
        }
        // Both angles are wrapped into [0, 2π), so radianToDmsDouble always gets a value within
        // one positive turn. For example, a horizontal angle of 6.5 rad becomes about 0.217.
        while (v_angle < 0) {
            v_angle += 2 * Math.PI;
        }
        while (v_angle >= 2 * Math.PI) {
            v_angle -= 2 * Math.PI;
        }
        while (h_angle < 0) {
            h_angle += 2 * Math.PI;
        }
        while (h_angle >= 2 * Math.PI) {
            h_angle -= 2 * Math.PI;
        }

        double ha_double = CoordUtil.radianToDmsDouble(h_angle, true);
        double va_double = CoordUtil.radianToDmsDouble(v_angle, true);

// 格式化为字符串，并去掉小数点
        String ha_str = CoordUtil.formatDouble2String((int) (ha_double * 10000), 0, 7).replace(".", "");
        String va_str = CoordUtil.formatDouble2String((int) (va_double * 10000), 0, 7).replace(".", "");

// 拼接结果
        String command = TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_dist_1") + ha_str + "VA" + va_str + ",";
        sendString2Ts(command + checkSum(command) + "\r\n");
        // PR_ROTATE_READY waits for OK after the turn; the next step depends on tempIsMeasureDist.
        state = PR_ROTATE_READY;
        updateStatus("开始瞄准");
    }

    @Override
    public void requestAngles() {
        // State 15 parses the Ee angle record. This command has no checksum appended here.
        sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_request_angles_1"));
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

        // Spaces are stripped once, for the fixed-width and prefix parsers. The error-code checks
        // and ACK/NAK comparisons use the original text.
        String sentenceNoSpace = sentence.getOriginal().replaceAll(" ", "");

        // State 5 handles coordinates computed by the instrument. State is cleared and DC2 (0x12)
        // is sent before anything else, so every outcome ends the measurement, and a further line
        // finds state 0, which no branch handles.
        if (state == 5) {
            state = 0;
            sendString2Ts("\u0012" + "\r\n"); //终止测量
            // E114 to E117 are all reported as a tilt-compensation error, and E200 as a distance
            // timeout. These checks run before parsing, so an error line never reaches
            // parseDouble.
            if (sentence.getOriginal().contains("E114")
                    || sentence.getOriginal().contains("E115")
                    || sentence.getOriginal().contains("E116")
                    || sentence.getOriginal().contains("E117")) {
                setCoordinate(new TsException("倾斜补偿超限，请调平仪器", sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains("E200")) {
                setCoordinate(new TsException("测距超时，请瞄准目标或调整免棱镜模式", sentence.getOriginal()));
                return;
            }
            try {
                // After the first Ed is removed, fields are split on commas; the negative limit
                // keeps trailing empty fields. Index 2 is the reflector height, which is written
                // to the config; indices 4, 5 and 6 are X, Y and Z.
                String[] EdArr = sentenceNoSpace.replaceFirst("Ed", "").split(",", -2);
                double hr = Double.parseDouble(EdArr[2]);
                TsConfig.getInstance().setHr(hr);
                double x = Double.parseDouble(EdArr[4]);
                double y = Double.parseDouble(EdArr[5]);
                double z = Double.parseDouble(EdArr[6]);
                setCoordinate(x, y, z);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinate(new TsException("数字位转换异常", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setCoordinate(new TsException("未知异常", sentence.getOriginal()));
            }
        } else if (state == 7) {
            // State 7 stops and checks error codes the same way as state 5, then reads fixed-width
            // fields. The layout is chosen by the length left after space removal.
            state = 0;
            sendString2Ts("\u0012" + "\r\n"); //终止测量
            if (sentence.getOriginal().contains("E114") || sentence.getOriginal().contains("E115") || sentence.getOriginal().contains("E116") || sentence.getOriginal().contains("E117")) {
                setCoordinate(new TsException("倾斜补偿超限，请调平仪器", sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains("E200")) {
                setCoordinate(new TsException("测距超时，请瞄准目标或调整免棱镜模式", sentence.getOriginal()));
                return;
            }
            try {
                // 按返回数据的位数区分两种格式
                if(sentenceNoSpace.length() >= 24)
                {
                    // Long layout, 24 or more characters: slope distance in characters 0–7 divided
                    // by 10000, then vertical angle in 8–15 and horizontal angle in 16–23, each
                    // divided by 100000. For example, 00123456 gives 12.3456, and 09030150 gives
                    // 90.3015 before dmsDoubleToRadian.
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(16, 24)) / 100000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(8, 16)) / 100000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 8)) / 10000.0;

                    setCoordinateBySdHaVa(SD, ha_radian, va_radian);
                }
                else if(sentenceNoSpace.length() >= 21)
                {
                    // Short layout, 21 to 23 characters: seven-character fields with one fewer
                    // decimal. So 0012345 gives a distance of 12.345, and 0903015 gives an angle
                    // of 90.3015.
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(14, 21)) / 10000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(7, 14)) / 10000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 7)) / 1000.0;

                    setCoordinateBySdHaVa(SD, ha_radian, va_radian);
                }
                else {
                    // Anything shorter than 21 characters after space removal is reported as too
                    // short.
                    setCoordinateBySdHaVa(new TsException("角度斜距信息小于21", sentence.getOriginal()));
                }


            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinateBySdHaVa(new TsException("Double转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setCoordinateBySdHaVa(new TsException("未知错误", sentence.getOriginal()));
            }
        } else if (state == 10) {
            // State 10 gives slope distance and angles to setSdAngles, with the same two layouts
            // as state 7.
            state = 0;
            sendString2Ts("\u0012" + "\r\n"); //终止测量
            // The NAK test comes after the DC2 stop is sent, so a busy instrument is also told to
            // stop.
            if (sentence.getOriginal().equals(nak)) {
                setSdAngles(new TsException("设备正忙", sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains("E114")
                    || sentence.getOriginal().contains("E115")
                    || sentence.getOriginal().contains("E116")
                    || sentence.getOriginal().contains("E117")) {
                setSdAngles(new TsException("倾斜补偿超限，请调平仪器", sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains("E200")) {
                setSdAngles(new TsException("测距超时，请瞄准目标或调整免棱镜模式", sentence.getOriginal()));
                return;
            }
            try {
                // 按返回数据的位数区分两种格式
                if(sentenceNoSpace.length() >= 24)
                {
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(16, 24)) / 100000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(8, 16)) / 100000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 8)) / 10000.0;

                    setSdAngles(SD, ha_radian, va_radian);
                }
                else if(sentenceNoSpace.length() >= 21)
                {
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(14, 21)) / 10000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(7, 14)) / 10000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 7)) / 1000.0;

                    setSdAngles(SD, ha_radian, va_radian);
                }
                else {
                    setSdAngles(new TsException("角度斜距信息小于21", sentence.getOriginal()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setSdAngles(new TsException("Double转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setSdAngles(new TsException("未知错误", sentence.getOriginal()));
            }
        } else if (state == 15) {
            // State 15 ends on any reply and sends no stop command.
            state = 0;
            // A busy reply notifies the read-angles listeners directly on the main thread instead
            // of going through readAngles.
            if (sentence.getOriginal().equals(nak)) {
                for (TsListener.ReadAnglesListener readAnglesListener : TsListener.getInstance().readAnglesListeners) {
                    ThreadPoolUtil.executeInMain(() -> readAnglesListener.onReadAnglesFailed("设备正忙", sentence.getOriginal()));
                }
                return;
            }
            try {
                String[] EeArr = sentenceNoSpace.replaceFirst("Ee", "").split(",", -2);

                String status = EeArr[0];
                // The status field must be exactly four characters, and at least six fields must
                // exist, since indices 4 and 5 are read below.
                if (status.length() != 4 || EeArr.length <= 5) {
                    readAngles(new TsException("返回结果异常", sentence.getOriginal()));
                    return;
                }
                // A third status character of '1' means the vertical zero is not at the top. A
                // fourth character of '1' means the horizontal angle counts counterclockwise,
                // which is refused with an error instead of angles.
                char verFlag = status.charAt(2);
                char horFlag = status.charAt(3);//为1时水平角逆时针增加
                TsConfig.getInstance().setVerTopZero(verFlag != '1');
                boolean isCounterclockwise = horFlag == '1';
                if (isCounterclockwise) {
                    readAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                } else {
                    // Unlike the fixed-width replies, these fields are parsed as they stand with
                    // no scaling. Index 4 is the vertical angle and index 5 the horizontal angle.
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(EeArr[4]), true);
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(EeArr[5]), true);

                    readAngles(ha_radian, va_radian);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                readAngles(new TsException("数字位转换异常", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                readAngles(new TsException("未知异常", sentence.getOriginal()));
            }
        } else if (state == 29) {
            //测站坐标
            if (!sentenceNoSpace.startsWith("Da")) {
                // Lines without the Da prefix leave the state at 29, so the chain keeps waiting
                // for the station record.
                return;
            }

            // A NumberFormatException is swallowed and leaves the state unchanged, so the chain
            // waits for another record instead of advancing.
            try {
                String[] daArr = sentenceNoSpace.replaceFirst("Da", "").split(",", -2);
                double stationX = Double.parseDouble(daArr[0]);
                double stationY = Double.parseDouble(daArr[1]);
                double stationZ = Double.parseDouble(daArr[2]);
                // The config is updated only when a coordinate differs as CUtil.isEqual judges it.
                // In that case the station also gets a name from TsUtil.toFullWithoutSpace;
                // unchanged coordinates keep the existing name.
                if (!CUtil.isEqual(stationX, TsConfig.getInstance().getStationX())
                        || !CUtil.isEqual(stationY, TsConfig.getInstance().getStationY())
                        || !CUtil.isEqual(stationZ, TsConfig.getInstance().getStationZ())) {
                    TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());
                    TsConfig.getInstance().setStationX(stationX);
                    TsConfig.getInstance().setStationY(stationY);
                    TsConfig.getInstance().setStationZ(stationZ);
                }
                // The angle difference is reset to 0 whether or not the station changed.
                TsConfig.getInstance().setAngleDifference(0);
                TsConfig.getInstance().save();
                // Only after the record is stored and saved does the chain ask for the next one.
                sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_init_2"));
                state = 30;
            } catch (NumberFormatException ignored) {
            }


            }
            else if (state ==30)
            {
                //仪器高、棱镜高、温度、气压
                if (!sentenceNoSpace.startsWith("De")) {
                    return;
                }


                try {
                    // State 30: the De record holds instrument height, reflector height,
                    // temperature and pressure in that order, all copied into the config.
                    String[] deArr = sentenceNoSpace.replaceFirst("De", "").split(",", -2);
                    TsConfig.getInstance().setHi(Double.parseDouble(deArr[0]));
                    TsConfig.getInstance().setHr(Double.parseDouble(deArr[1]));
                    TsConfig.getInstance().setTemperature(Double.parseDouble(deArr[2]));
                    TsConfig.getInstance().setPressure(Double.parseDouble(deArr[3]));
                    TsConfig.getInstance().save();
                    sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_init_3"));
                    state = 31;
                } catch (NumberFormatException ignored) {
                }


            }
            else if (state == 31) {
                // State 31 reads a B record of settings and uses indices 3, 6, 8 and 10. Lines
                // with another prefix are skipped.
                if (!sentenceNoSpace.startsWith("B")) {
                    return;
                }

                try {
                    String[] bArr = sentenceNoSpace.replaceFirst("B", "").split(",", -2);
                    TsConfig.getInstance().setUserAbsConstant(Double.parseDouble(bArr[3]));
                    // A value of 0 at index 6 means vertical zero at the top, and 0 at index 10
                    // turns NEZ on.
                    TsConfig.getInstance().setVerTopZero(Integer.parseInt(bArr[6]) == 0);
                    // Tilt codes 0 and 3 both map to dual-axis, 1 to off and 2 to single-axis. Any
                    // other code leaves the incline type unchanged.
                    int tiltType = Integer.parseInt(bArr[8]);
                    switch (tiltType) {
                        case 0:
                        case 3:
                            TsConfig.getInstance().setInclineType(InclineTypeEnum.DUAL);
                            break;
                        case 1:
                            TsConfig.getInstance().setInclineType(InclineTypeEnum.OFF);
                            break;
                        case 2:
                            TsConfig.getInstance().setInclineType(InclineTypeEnum.SINGLE);
                            break;
                    }
                    TsConfig.getInstance().setNEZ(Integer.parseInt(bArr[10]) == 0);
                    TsConfig.getInstance().save();
                    // Settings are saved before init_4 is sent; state 32 then waits only for an
                    // ACK.
                    sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_init_4"));
                    state = 32;
                } catch (NumberFormatException ignored) {
                }
            } else if (state == 32) {
                // Non-ACK lines are ignored and keep the state at 32.
                if (!sentence.getOriginal().equals(ack)) {
                    return;
                }
                TsConfig.getInstance().save();
                ToastUtils.showShort(Rstring.initialize_done());
                for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                    ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                }
                // No branch handles state 33, so later lines are ignored until a new request sets
                // the state.
                state = 33;
            } else if (state == 56) {
            // Any reply other than ACK counts as failure. Either outcome ends the request, so a
            // later ACK is not taken for another height change.
            state = 0;
            if (sentence.getOriginal().equals(ack)) {
                // The height is stored in the field for the current target type, reflectorless or
                // reflector.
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
                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(Utils.getApp().getString(R.string.change_hr_failed)));
                }
            }
        }
        else if (state == 47) {
            // State 47 receives the ACK for the station coordinates. Heights and weather are then
            // written in the same order and precision as requestChangeHr, but the reflector height
            // comes from the config instead of a new value.
            if (sentence.getOriginal().equals(ack)) {
                final String de = TsCmd.getCmd("ts_cmd_sokkia_full_request_setup_station_2") + CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4) + ","
                        + CoordUtil.formatDouble2String(TsConfig.getInstance().getHr(), 4) + "," + CoordUtil.formatDouble2String(TsConfig.getInstance().getTemperature(), 0) + ","
                        + CoordUtil.formatDouble2String(TsConfig.getInstance().getPressure(), 0) + ",";
                sendString2Ts(de + checkSum(de) + "\r\n");
                state = 48;
            } else {
                // Any other reply keeps the state at 47, so a later ACK still continues the chain.
                // In test mode the reply bytes are shown as hex.
                if (Utils.isTest) {
                    ToastUtils.showShort("SETUP_STATION_1:" + BytesUtil.bytesToHexString(sentence.getOriginal().getBytes()));
                }
            }
        } else if (state == 48) {
            // State 48 receives the ACK for the heights. The current angles are requested next and
            // read as an Ee record in state 49; this command gets no checksum here.
            if (sentence.getOriginal().equals(ack)) {
                sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_request_setup_station_3"));
                state = 49;
            } else {
                if (Utils.isTest) {
                    ToastUtils.showShort("SETUP_STATION_2:" + BytesUtil.bytesToHexString(sentence.getOriginal().getBytes()));
                }
            }
        } else if (state == 49) {
            try {
                // Same Ee layout and status checks as state 15. A malformed record is skipped and
                // the state stays at 49.
                String[] EeArr = sentenceNoSpace.replaceFirst("Ee", "").split(",", -2);

                String status = EeArr[0];
                if (status.length() != 4 || EeArr.length <= 5) {
                    if (Utils.isTest) {
                        ToastUtils.showShort("SETUP_STATION_3:EeArr<5:" + sentence.getOriginal());
                    }
                    return;
                }
                char verFlag = status.charAt(2);
                char horFlag = status.charAt(3);
                TsConfig.getInstance().setVerTopZero(verFlag != '1');
                boolean isCounterclockwise = horFlag == '1';
                // A counterclockwise horizontal circle aborts setup with a listener failure, and
                // no angle is written.
                if (isCounterclockwise) {
                    for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                        ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead)));
                    }
                } else {
                    CoordUtil.dmsDoubleToRadian(Double.parseDouble(EeArr[4]), true);
                    double temp_ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(EeArr[5]), true);

                    // The angle difference is subtracted and the result wrapped into [0, 2π). For
                    // example, 0.1 rad with a difference of 0.3 gives −0.2, then about 6.083.
                    double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();
                    while (trueHa < 0) {
                        trueHa += 2 * Math.PI;
                    }
                    while (trueHa >= 2 * Math.PI) {
                        trueHa -= 2 * Math.PI;
                    }
                    // 将改正后的水平角写入仪器
                    final String dc = TsCmd.getCmd("ts_cmd_sokkia_full_request_setup_station_4") + CoordUtil.radianToDmsDoubleString(trueHa, 0, true) + ",";
                    // The corrected angle is written through radianToDmsDoubleString with zero
                    // decimals, then state 50 waits for its ACK.
                    sendString2Ts(dc + checkSum(dc) + "\r\n");
                    state = 50;

                    if (Utils.isTest) {
                        ToastUtils.showShort("SETUP_STATION_3:" + sentence.getOriginal());
                    }
                }
            } catch (NumberFormatException ignored) {
                if (Utils.isTest) {
                    ToastUtils.showShort("NumberFormatException:" + sentence.getOriginal());
                }
            }
        } else if (state == 50) {
            // Once the corrected angle is acknowledged, the stored difference is reset to 0 and
            // saved, and setup listeners are told on the main thread. Other replies keep the state
            // at 50.
            if (sentence.getOriginal().equals(ack)) {
                state = 0;
                TsConfig.getInstance().setAngleDifference(0);
                TsConfig.getInstance().save();
                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                    ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                }
                if (Utils.isTest) {
                    ToastUtils.showShort("TsSetupStationDoneEvent:" + BytesUtil.bytesToHexString(sentence.getOriginal().getBytes()));
                }
            } else {
                if (Utils.isTest) {
                    ToastUtils.showShort("SETUP_STATION_4:" + BytesUtil.bytesToHexString(sentence.getOriginal().getBytes()));
                }
            }
        }
        else if (state == NP_AIM_READY) {
            // Lines that do not end in OK are ignored and the state stays, so only the turn's OK
            // advances the chain.
            if (sentence.getOriginal().endsWith("OK")) {
                updateStatus("瞄准结束");
                sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_coord_2"));
                state = NP_CHECK_REFLECTOR;
                updateStatus("检测棱镜类型");
            }
        } else if (state == 115) {
            // On OK, each auto-position listener is told on the main thread that the turn is done.
            if (sentence.getOriginal().endsWith("OK")) {
                updateStatus("瞄准结束");
                for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
                    ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
                }
            }
        } else if (state == NP_CHECK_REFLECTOR) {
            // The C reply is split on spaces or commas, and its second field must be 2 for
            // reflectorless mode. Any other value fails the measurement with a request to switch
            // mode.
            if (sentence.getOriginal().startsWith("C")) {
                updateStatus("瞄准结束");
                String[] cArr = sentence.getOriginal().split("[ ,]", -2);
                if (cArr.length >= 2) {
                    if ("2".equals(cArr[1])) {
                        //当前为免棱镜模式
                        sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_coord_3"));
                        state = NP_GET_COORD;
                        updateStatus("开始测量");
                    } else {
                        updateStatus("请改为免棱镜模式:" + sentence.getOriginal());
                        setCoordinate(new TsException("请改为免棱镜模式:", sentence.getOriginal()));
                        ToastUtils.showShort("请改为免棱镜模式");
                    }
                } else {
                    updateStatus("数据长度不足:" + sentence.getOriginal());
                    setCoordinate(new TsException("数据长度不足:", sentence.getOriginal()));
                }
            }
        } else if (state == NP_GET_COORD) {
            // Only an Ed record ends this state; other lines are skipped.
            if (!sentence.getOriginal().startsWith("Ed")) {
                return;
            }
            state = 0;
            sendString2Ts("\u0012" + "\r\n"); //终止测量
            // Fields are split from the original text. Double.parseDouble trims surrounding
            // whitespace, so spaces around the numbers do not matter.
            String[] arr = sentence.getOriginal().split(",", -2);
            if (arr.length < 7) {
                updateStatus("数据不足:" + sentence.getOriginal());
                setCoordinate(new TsException("数据不足", sentence.getOriginal()));
                return;
            }
            // Here E115 and E200 are reported with the same aiming message; other error codes go
            // on to parsing.
            if (sentence.getOriginal().contains("E115")) {
                updateStatus("请瞄准目标或调整棱镜模式" + "\n" + sentence.getOriginal());
                setCoordinate(new TsException("请瞄准目标或调整棱镜模式", sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains("E200")) {
                updateStatus("请瞄准目标或调整棱镜模式" + "\n" + sentence.getOriginal());
                setCoordinate(new TsException("请瞄准目标或调整棱镜模式", sentence.getOriginal()));
                return;
            }
            try {
                double x = Double.parseDouble(arr[4]);
                double y = Double.parseDouble(arr[5]);
                double z = 0;
                // A blank Z field gives a height of 0 instead of a parse error.
                if (!arr[6].trim().equals("")) z = Double.parseDouble(arr[6]);

                setCoordinate(x, y, z);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinate(new TsException("数字位转换异常", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setCoordinate(new TsException("未知异常", sentence.getOriginal()));
            }
        } else if (state == PR_AIM_READY) {
            // After OK, the DC1 measurement request is delayed 500 ms on a pool thread. The state
            // changes to PR_GET_ANGLE_SD inside that task, after the send.
            if (sentence.getOriginal().endsWith("OK")) {
                ThreadPoolUtil.execute(() -> {
                    sendString2Ts("\u0011" + "\r\n");
                    state = PR_GET_ANGLE_SD;
                    updateStatus("开始测量");
                }, 500);
            }
        } else if (state == PR_ROTATE_READY) {//底盘旋转到指定方向
            if (sentence.getOriginal().endsWith("OK")) {
                updateStatus("旋转到指定方向");
                // With tempIsMeasureDist set, the reflector mode is queried next. Without it,
                // auto-position listeners are called on the current thread rather than the main
                // thread, and the state stays PR_ROTATE_READY. When the OK came from
                // requestMotorMeasDist itself, that is the caller's thread.
                if (tempIsMeasureDist) {
                    sendString2Ts(TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_dist_2"));
                    state = PR_CHECK_REFLECTOR;
                    updateStatus("检测棱镜类型");
                } else {
                    for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
                        autoPositionListener.onPositionDoneSuccess();
                    }
                }
            }
        } else if (state == PR_CHECK_REFLECTOR) {
            if (sentence.getOriginal().startsWith("C")) {
                String[] cArr = sentence.getOriginal().split("[ ,]", -2);
                if (cArr.length >= 2) {
                    // The second field must be 0 (prism mode) before the aim command is sent. Any
                    // other value fails through setSdAngles.
                    if ("0".equals(cArr[1])) {
                        String command;
                        if (tempStation != null && tempTarget != null) {
                            //带预设距离
                            double presetDistance = CoordUtil.getDistance3D(tempStation, tempTarget);
                            command = TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_dist_4") + CoordUtil.formatDouble2String(presetDistance, 0) + ",";
                        } else {
                            command = TsCmd.getCmd("ts_cmd_sokkia_full_request_motor_meas_dist_3");
                        }
                        sendString2Ts(command + checkSum(command) + "\r\n");
                        // PR_AIM_READY waits for OK from this aim command before starting the
                        // measurement.
                        state = PR_AIM_READY;
                        updateStatus("瞄准开始" + "\n");
                    } else {
                        updateStatus("请改为棱镜模式:" + sentence.getOriginal());
                        setSdAngles(new TsException("请改为棱镜模式:", sentence.getOriginal()));
                        ToastUtils.showShort("请改为棱镜模式");
                    }
                } else {
                    updateStatus("数据长度不足:" + sentence.getOriginal());
                    setSdAngles(new TsException("数据长度不足:", sentence.getOriginal()));
                }
            }
        } else if (state == PR_GET_ANGLE_SD || state == PR_GET_ANGLE_SD_SECOND) {
            if (sentence.getOriginal().equals(nak)) {
                // A busy reply on the first attempt triggers one retry after 500 ms in
                // PR_GET_ANGLE_SD_SECOND, and is not reported. A second busy reply ends the
                // request with one failure.
                if (state == PR_GET_ANGLE_SD) {
                    //仪器忙时延时再测一次
                    ThreadPoolUtil.execute(() -> {
                        sendString2Ts("\u0011" + "\r\n");
                        state = PR_GET_ANGLE_SD_SECOND;
                        updateStatus("开始测量");
                    }, 500);
                } else {
                    setSdAngles(new TsException("设备正忙", sentence.getOriginal()));
                }
                return;
            }
            // Past the busy check, the state is cleared and DC2 is sent, so any other reply ends
            // the measurement.
            state = 0;
            sendString2Ts("\u0012" + "\r\n"); //终止测量
            if (sentence.getOriginal().contains("E114") || sentence.getOriginal().contains("E115") || sentence.getOriginal().contains("E116") || sentence.getOriginal().contains("E117")) {
                setSdAngles(new TsException("倾斜补偿超限，请调平仪器", sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains("E200")) {
                setSdAngles(new TsException("测距超时", sentence.getOriginal()));
                return;
            }
//            E575 目标点未找到。
            if (sentence.getOriginal().contains("E575")) {
                // E575 is checked after the tilt and timeout codes, so a line containing several
                // codes reports the first match in that order.
                setSdAngles(new TsException("目标未找到", sentence.getOriginal()));
                return;
            }

            try {
                // Same two fixed-width layouts as states 7 and 10.
                if(sentenceNoSpace.length() >= 24)
                {
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(16, 24)) / 100000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(8, 16)) / 100000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 8)) / 10000.0;

                    setSdAngles(SD, ha_radian, va_radian);
                }
                else if(sentenceNoSpace.length() >= 21)
                {
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(14, 21)) / 10000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(7, 14)) / 10000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 7)) / 1000.0;
                    setSdAngles(SD, ha_radian, va_radian);
                }
                else {
                    setSdAngles(new TsException("角度斜距信息小于21", sentence.getOriginal()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setSdAngles(new TsException("Double转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setSdAngles(new TsException("未知错误", sentence.getOriginal()));
            }
        }

    }


    /**
     * Sums the bytes of the command from getBytes, which uses the platform default charset, and
     * returns the last two hex digits in upper case. For "AB," the bytes 65, 66 and 44 sum to 175,
     * hex AF. A sum of 10 gives A, padded to 0A; a sum of 300 gives 12C, cut to 2C.
     */
    protected String checkSum(String command) {
        // 字节累加和，取十六进制后两位
        byte[] array = command.getBytes();
        int sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        // Java bytes are signed, so a byte above 0x7F adds a negative value. Integer.toHexString
        // of a negative sum yields eight two's-complement digits, of which the last two are still
        // taken.
        String sumStr = Integer.toHexString(sum).toUpperCase();
        if (sumStr.length() < 2) {
            sumStr = "0" + sumStr;
        } else if (sumStr.length() > 2) {
            sumStr = sumStr.substring(sumStr.length() - 2);
        }
        return sumStr;
    }

}
