/*
 * Drives a surveying instrument over a line-based text protocol as a reply-driven state machine.
 * Each request method sends a command looked up by key in TsCmd and records in `state` what kind
 * of reply it expects. processSentence then reads every incoming line by that state. A reply may
 * advance a multi-step exchange such as init, station setup or a target-height change. It may also
 * be parsed into coordinates, slope distance or angles in radians, or settle a setting in TsConfig
 * and notify the matching TsListener listeners on the main thread. Error replies beginning with @W
 * or @E are routed by setError to whichever request is pending. `state` is a single value, so a
 * new request overwrites it and the next reply is read as answering the latest request.
 */
package com.solravo.bradelio.protocol.leica_gsi;

import blankj.utilcode.util.StringUtils;
import blankj.utilcode.util.ToastUtils;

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
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

import org.greenrobot.eventbus.EventBus;

import bradelio.Rstring;

/**
 * Abstract; the constructor fixes the capability flags inherited from BradeLio. isCounterclockwise
 * is false until the INIT_3 reply sets it, and while it is true every angle-bearing measurement
 * reply is turned into an error.
 */
public abstract class LeicaGsiInterface extends BradeLio {


    /**
     * 是否为左转角模式，默认为右转
     */
    boolean isCounterclockwise = false;

    /**
     * 构造函数
     *
     */
    public LeicaGsiInterface(boolean isSupportCoordinate) {
        // isSupportCoordinate is the only capability that varies per instance: requestMeasCoord
        // uses it to choose between a coordinate reply and an angles-plus-distance reply. The
        // other three flags are set true for every instance.
        this.isSupportCoordinate = isSupportCoordinate;
        this.isSupportPowerOff = true;
        this.isShowEdmSetting = true;
        this.isSupportEditHr = true;
    }

    /**
     * Starts the init chain. Each expected reply in processSentence sends the next init command,
     * from INIT_1 through INIT_6. The chain ends in INIT_7, where initialize listeners are told of
     * success. A reply that is not the expected one leaves the chain waiting in its current step.
     */
    @Override
    public void init() {
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_init_1"));
        state = State.INIT_1;
    }

    /**
     * 请求坐标测量
     *
     */
    @Override
    public void requestMeasCoord() {
        // isTest is cleared on every plain coordinate request; requestTest sets it again only
        // after this method returns.
        isTest = false;
        // With the station set up on the instrument and coordinates supported, the instrument's
        // own X, Y and Z words are requested and parsed in REQUEST_MEAS_COORD_1. Otherwise the
        // horizontal angle, vertical angle and slope distance words are requested, and
        // REQUEST_MEAS_COORD_2 hands them to setCoordinateBySdHaVa.
        if (TsConfig.getInstance().getSetupStationMethod().getMode() == SetupStationModeEnum.ON_TOTAL_STATION &&
                isSupportCoordinate) {
            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_meas_coord_1"));
            state = State.REQUEST_MEAS_COORD_1;
        } else {
            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_meas_coord_2"));
            state = State.REQUEST_MEAS_COORD_2;
        }
    }

    /**
     * 请求斜距、水平度盘、垂直度盘测量
     *
     */
    @Override
    public void requestMeasSdAngles() {
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_meas_sd_angles_1"));
        state = State.REQUEST_MEAS_SD_ANGLES_1;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // ATR, prism type, prism name and constant are all ignored; only the plain slope distance
        // and angles command is sent.
        this.requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    @Override
    public void stopMeasure() {

    }

    /**
     * 请求测试
     *
     */
    @Override
    public void requestTest() {
        // requestMeasCoord resets isTest to false, so the flag must be set after the call;
        // swapping these two lines would leave every test request looking like a normal
        // measurement.
        this.requestMeasCoord();
        this.isTest = true;
    }

    /**
     * 查询电量
     *
     */
    @Override
    public void queryBattery() {
        // The reply is read in QUERY_BATTERY_1: a "0090/" word's number times ten becomes the
        // power level. For example, "0090/0007" gives 7 × 10 = 70. Any other reply is ignored.
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_query_battery_1"));
        state = State.QUERY_BATTERY_1;
    }

    @Override
    public void queryAngles() {

    }

    @Override
    public void powerOff() {
        // No state is set, so any reply to this command is interpreted by whatever state the
        // previous request left.
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_power_off_1"));
    }

    @Override
    public void requestChangeHr(double hr) {
        // tempHr is held across a two-step exchange. The first reply, a "0161/" word, updates the
        // target type. Only then is the height sent, and it is stored in TsConfig once the
        // instrument answers "?".
        this.tempHr = hr;
        // Here the state is set before the command is sent.
        state = State.REQUEST_CHANGE_HR_1;
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_change_hr_1"));
    }

    @Override
    public void requestSwitchLaser(boolean isOn) {
        // The requested laser state is kept in tempLaserIsOn and written to TsConfig only when the
        // instrument replies "?". A refused switch therefore leaves the stored setting as it was.
        this.tempLaserIsOn = isOn;
        state = State.REQUEST_SWITCH_LASER_1;
        if (isOn) {
            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_switch_laser_1"));
        } else {
            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_switch_laser_2"));
        }
    }

    @Override
    public void requestSwitchLdp(boolean isOn) {
        // Same pattern as the laser switch: tempLdpIsOn reaches TsConfig only after a "?" reply in
        // REQUEST_SWITCH_LDP_1.
        this.tempLdpIsOn = isOn;
        state = State.REQUEST_SWITCH_LDP_1;
        if (isOn) {
            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_switch_ldp_1"));
        } else {
            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_switch_ldp_2"));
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
        // The requested enum, not the command sent, is what gets stored on success. A SINGLE
        // request therefore sends the same command as DUAL, yet TsConfig records SINGLE.
        this.tempInclineType = inclineType;
        state = State.REQUEST_CHANGE_INCLINE_1;
        switch (inclineType) {
            case OFF:
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_change_incline_1"));
                break;
            case SINGLE:
            case DUAL:
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_change_incline_2"));
                break;
            default:
                break;
        }
    }

    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        // tempTargetType, tempPrismType and tempHr stay pending until the "?" reply. At that point
        // only the target type and the height are committed to TsConfig.
        this.tempTargetType = targetType;
        if (tempTargetType == TargetTypeEnum.REFLECTOR_LESS) {
            this.tempPrismType = PrismTypeEnum.ANY_SURFACE;
            // Switching into reflectorless mode from another type resets the stored reflectorless
            // height to 0. Re-selecting reflectorless while already in it keeps the stored height
            // instead.
            if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                TsConfig.getInstance().setRefLessHr(0);
                this.tempHr = 0;
            } else {
                this.tempHr = TsConfig.getInstance().getRefLessHr();
            }
        } else {
            // For a reflector target, the prism type and height come from the reflector-use
            // settings in TsConfig.
            this.tempPrismType = TsConfig.getInstance().getRefUsePrismType();
            this.tempHr = TsConfig.getInstance().getRefUseHr();
        }
        // The EDM mode is looked up for the new target type but is not part of the command sent
        // below.
        this.tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType);
        // The height is sent in units of 1/10000 m, with the sign written separately from the
        // magnitude. For example, 1.5 m becomes 15000 with "+", and -0.02 m becomes 200 with "-".
        // The rounded value picks the sign, while the magnitude string comes from the unrounded
        // absolute value, formatted by CoordUtil with 0 decimals and the 16 argument.
        double hr10000 = CoordUtil.formatDouble2Double(tempHr * 10000, 0);
        String hr10000String = CoordUtil.formatDouble2String(Math.abs(tempHr * 10000), 0, 16);
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_switch_target_type_1") + (hr10000 >= 0 ? "+" : "-") + hr10000String + " \r\n");
        // A "?" reply in REQUEST_SWITCH_TARGET_TYPE_1 commits the type and height; any other
        // non-error reply fails the switch listeners.
        state = State.REQUEST_SWITCH_TARGET_TYPE_1;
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
     * 请求设站
     *
     */
    @Override
    public void requestSetupStation() {
        // Station setup is a six-step chain. X is sent here, and each "?" reply sends the next
        // value in the order Y, Z, then instrument height. After that the current angles are
        // requested, and the corrected horizontal angle is written. Every coordinate uses the same
        // 1/10000 m encoding with a separate sign.
        double x10000 = CoordUtil.formatDouble2Double(TsConfig.getInstance().getStationX() * 10000, 0);
        String x10000String = CoordUtil.formatDouble2String(Math.abs(TsConfig.getInstance().getStationX() * 10000), 0, 16);
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_setup_station_1") + (x10000 >= 0 ? "+" : "-") + x10000String + " \r\n");
        state = State.REQUEST_SETUP_STATION_1;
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

    /**
     * 请求electric motor测量坐标
     *
     * @param isMeasCoord
     * @param target
     * @param hr
     */
    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // Passes ANY_SURFACE with a zero constant. requestMotorMeasCoord ignores target, height
        // and prism and just calls requestMeasCoord, so no motor movement is commanded.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // User-defined round or tape prisms are rejected before anything is sent. Unlike the other
        // failures in this class, the listeners are called directly on the caller's thread, not
        // through ThreadPoolUtil.executeInMain.
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", "");
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // Every motor coordinate request, whatever its arguments, becomes the same plain
        // coordinate measurement chosen by requestMeasCoord.
        requestMeasCoord();
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {
    }

    /**
     * 请求角度
     *
     */
    @Override
    public void requestAngles() {
        // The reply is parsed in REQUEST_ANGLES_1, which needs only two words (horizontal and
        // vertical) and passes radians to readAngles.
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_angles_1"));
        state = State.REQUEST_ANGLES_1;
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
        // Error replies are checked before the state is looked at, so an @W or @E reply wins in
        // every state. Any unlisted @W or @E code, even during init or a settings change, is
        // reported through setError, to the listener of the pending request.
        if (sentence.getOriginal().equals("@W139") || sentence.getOriginal().equals("@E139")) {
            // EDM错误
            setError(new TsException("EDM错误，请检查水平、瞄准目标或调为无棱镜模式，或因为信号太弱", sentence.getOriginal()));
        } else if (sentence.getOriginal().equals("@W100") || sentence.getOriginal().equals("@E100")) {
            // 设备正忙
            setError(new TsException("设备正忙", sentence.getOriginal()));
        } else if (sentence.getOriginal().equals("@W158") || sentence.getOriginal().equals("@E158")) {
            // 仪器需调平
            setError(new TsException("请调平仪器", sentence.getOriginal()));
        } else if (sentence.getOriginal().equals("@W127") || sentence.getOriginal().equals("@E127")) {
            // 仅在测量过程中提示
            if (state == State.REQUEST_MEAS_COORD_1 ||
                    state == State.REQUEST_MEAS_COORD_2 ||
                    state == State.REQUEST_MEAS_SD_ANGLES_1) {
                // Only reported during a measurement; in any other state @W127 or @E127 is dropped
                // with no listener call and no state change.
                setError(new TsException("可能有两个原因：\n" +
                        "1.当前设站不合法，设站坐标中高程不能为空，请补全Z坐标并重新设站\n" +
                        "2.Mask2未设置正确，请按照教程设置", sentence.getOriginal()));
            }
        } else if (sentence.getOriginal().startsWith("@W") || sentence.getOriginal().startsWith("@E")) {
            // 未知错误
            setError(new TsException("未知错误", sentence.getOriginal()));
        } else if (state == State.REQUEST_MEAS_COORD_1) {
            // A measurement reply without the leading '*' only shows a toast. No listener is told
            // and the state stays, so a later '*' line can still complete the request.
            if (!sentence.getOriginal().startsWith("*")) {
                ToastUtils.showShort("请检查数据线是否接触不良");
                return;
            }
            // 数据长度不足时忽略
            if (sentence.getOriginal().length() < 71) {
                // A short reply is dropped silently, with no error to the listener; the state
                // stays REQUEST_MEAS_COORD_1 for the next line.
                return;
            }
            // Every '*' is removed and the line is split on single spaces. With limit 0, trailing
            // empty strings are discarded, so a line ending in a space still counts only its real
            // words.
            String[] arr = sentence.getOriginal().replaceAll("\\*", "").split(" ", 0);
            if (arr.length < 3) {
                setCoordinate(new TsException("数据组小于3", sentence.getOriginal()));
                return;
            }
            // Each word needs at least 23 characters so that the 17-character tail and the unit
            // character at index 5 are both in range.
            if (arr[0].length() < 23 || arr[1].length() < 23 || arr[2].length() < 23) {
                setCoordinate(new TsException("GSI16字符数不够", sentence.getOriginal()));
                return;
            }
            // 取最后17个字符
            String xs = arr[0].substring(arr[0].length() - 17);
            String ys = arr[1].substring(arr[1].length() - 17);
            String zs = arr[2].substring(arr[2].length() - 17);
            // 单元代码
            char unit = arr[2].charAt(5);
            // One unit character, index 5 of the third word, scales all three values. A tail of
            // "+0000000001234567" parses to 1234567, which gives 1234.567 with unit '0' (divide by
            // 1000) or 123.4567 with any other unit (divide by 10000).
            try {
                // 单元为0用毫米公式，否则用1/10000米公式
                double x = Double.parseDouble(xs) / (unit == '0' ? 1000 : 10000);
                double y = Double.parseDouble(ys) / (unit == '0' ? 1000 : 10000);
                double z = Double.parseDouble(zs) / (unit == '0' ? 1000 : 10000);
                setCoordinate(x, y, z);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Parse failures go to the coordinate listener through setCoordinate; the state is
                // left unchanged.
                setCoordinate(new TsException("GSI16数字转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setCoordinate(new TsException("GSI16未知错误", sentence.getOriginal()));
            }
        } else if (state == State.REQUEST_MEAS_COORD_2) {
            // Unlike REQUEST_MEAS_COORD_1, there is no minimum line length here; only the word
            // count and word lengths are checked.
            if (!sentence.getOriginal().startsWith("*")) {
                ToastUtils.showShort("请检查数据线是否接触不良");
                return;
            }
            String[] arr = sentence.getOriginal().replaceAll("\\*", "").split(" ", 0);
            if (arr.length < 3) {
                setCoordinate(new TsException("数据组小于3", sentence.getOriginal()));
                return;
            }
            if (arr[0].length() < 23 || arr[1].length() < 23 || arr[2].length() < 23) {
                setCoordinate(new TsException("GSI16字符数不够", sentence.getOriginal()));
                return;
            }
            // 判断左转角
            if (isCounterclockwise) {
                setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                return;
            }
            // 取最后16个字符
            String horString = arr[0].substring(arr[0].length() - 16);
            // Angle and distance values use the last 16 characters of each word, one fewer than
            // the coordinate words above.
            String verString = arr[1].substring(arr[1].length() - 16);
            String sdString = arr[2].substring(arr[2].length() - 16);

            // 单元代码
            char hor_unit = arr[0].charAt(5);
            // Each word carries its own unit character at index 5, so the horizontal and vertical
            // angles may use different angle units.
            char ver_unit = arr[1].charAt(5);
            char length_unit = arr[2].charAt(5);

            try {
                // 角度值为十万分之一单位
                double HA = Double.parseDouble(horString) / 100000.0;
                // Angles are scaled by 1/100000 before the unit switch. With unit '3', a value of
                // 9000000 gives 90 degrees, which becomes π/2 rad. With unit '2', 10000000 gives
                // 100 gon, and 100 × 0.005π is also π/2, because 0.005π is π/200 and 400 gon
                // equals 2π.
                double VA = Double.parseDouble(verString) / 100000.0;
                // 单元为0用毫米公式，否则用1/10000米公式
                double SD = Double.parseDouble(sdString) / (length_unit == '0' ? 1000.0 : 10000.0);

                // Unit '0' and any unrecognised unit character are both read as
                // degrees-minutes-seconds and converted by CoordUtil.dmsDoubleToRadian.
                double ha, va;
                // 角度单元
                switch (hor_unit) {
                    case '3':
                        // 十进制度
                        ha = Math.toRadians(HA);
                        break;
                    case '2':
                        // gon
                        ha = HA * 0.005 * Math.PI;
                        break;
                    case '0':
                    default:
                        // 度分秒转弧度
                        ha = CoordUtil.dmsDoubleToRadian(HA, true);
                        break;
                }
                // The vertical angle gets the same three-way unit handling as the horizontal one,
                // driven by its own unit character.
                switch (ver_unit) {
                    case '3':
                        // 十进制度
                        va = Math.toRadians(VA);
                        break;
                    case '2':
                        // gon
                        va = VA * 0.005 * Math.PI;
                        break;
                    case '0':
                    default:
                        // 度分秒转弧度
                        va = CoordUtil.dmsDoubleToRadian(VA, true);
                        break;
                }
                // Slope distance in metres and both angles in radians go to setCoordinateBySdHaVa.
                setCoordinateBySdHaVa(SD, ha, va);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinateBySdHaVa(new TsException("GSI16数字转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                setCoordinateBySdHaVa(new TsException("GSI16未知错误", sentence.getOriginal()));
                e.printStackTrace();
            }
        } else if (state == State.REQUEST_MEAS_SD_ANGLES_1) {
            // Parsing mirrors REQUEST_MEAS_COORD_2 word for word; only the outlet differs, since
            // every result and failure goes to setSdAngles.
            if (!sentence.getOriginal().startsWith("*")) {
                ToastUtils.showShort("请检查数据线是否接触不良");
                return;
            }
            // Three words are expected: horizontal angle, vertical angle, slope distance.
            String[] arr = sentence.getOriginal().replaceAll("\\*", "").split(" ", 0);
            if (arr.length < 3) {
                setSdAngles(new TsException("数据组小于3：", sentence.getOriginal()));
                return;
            }
            if (arr[0].length() < 23 || arr[1].length() < 23 || arr[2].length() < 23) {
                setSdAngles(new TsException("GSI16字符数不够", sentence.getOriginal()));
                return;
            }
            // 判断左转角
            if (isCounterclockwise) {
                // The same counterclockwise check applies, so no distance or angles are delivered
                // while the instrument counts angles the other way.
                setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                return;
            }
            // 取最后16个字符
            String horString = arr[0].substring(arr[0].length() - 16);
            String verString = arr[1].substring(arr[1].length() - 16);
            String sdString = arr[2].substring(arr[2].length() - 16);

            // 单元代码
            char hor_unit = arr[0].charAt(5);
            char ver_unit = arr[1].charAt(5);
            char length_unit = arr[2].charAt(5);

            try {
                // 角度值为十万分之一单位
                double HA = Double.parseDouble(horString) / 100000.0;
                double VA = Double.parseDouble(verString) / 100000.0;
                // 单元为0用毫米公式，否则用1/10000米公式
                double SD = Double.parseDouble(sdString) / (length_unit == '0' ? 1000.0 : 10000.0);

                double ha, va;
                // 角度单元
                switch (hor_unit) {
                    case '3':
                        // 十进制度
                        ha = Math.toRadians(HA);
                        break;
                    case '2':
                        // gon
                        ha = HA * 0.005 * Math.PI;
                        break;
                    case '0':
                    default:
                        // 度分秒转弧度
                        ha = CoordUtil.dmsDoubleToRadian(HA, true);
                        break;
                }
                switch (ver_unit) {
                    case '3':
                        // 十进制度
                        va = Math.toRadians(VA);
                        break;
                    case '2':
                        // gon
                        va = VA * 0.005 * Math.PI;
                        break;
                    case '0':
                    default:
                        // 度分秒转弧度
                        va = CoordUtil.dmsDoubleToRadian(VA, true);
                        break;
                }
                // Delivers slope distance in metres and both angles in radians.
                setSdAngles(SD, ha, va);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setSdAngles(new TsException("GSI16数字转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                setSdAngles(new TsException("GSI16未知错误", sentence.getOriginal()));
                e.printStackTrace();
            }
        } else if (state == State.REQUEST_ANGLES_1) {
            // Angle-only reply: same checks and unit handling as above, but with two words and no
            // distance.
            if (!sentence.getOriginal().startsWith("*")) {
                ToastUtils.showShort("请检查数据线是否接触不良");
                return;
            }

            String[] arr = sentence.getOriginal().replaceAll("\\*", "").split(" ", 0);
            // Here a line with only two words is enough, where the measurement states require
            // three.
            if (arr.length < 2) {
                readAngles(new TsException("数据组小于2：", sentence.getOriginal()));
                return;
            }
            if (arr[0].length() < 23 || arr[1].length() < 23) {
                readAngles(new TsException("GSI16字符数不够", sentence.getOriginal()));
                return;
            }
            // 判断左转角
            if (isCounterclockwise) {
                // The counterclockwise check applies here too, reported through readAngles.
                readAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                return;
            }
            // 取最后16个字符
            String horString = arr[0].substring(arr[0].length() - 16);
            String verString = arr[1].substring(arr[1].length() - 16);

            // 单元代码
            char hor_unit = arr[0].charAt(5);
            char ver_unit = arr[1].charAt(5);

            try {
                // 角度值为十万分之一单位
                double HA = Double.parseDouble(horString) / 100000.0;
                double VA = Double.parseDouble(verString) / 100000.0;

                double ha, va;
                // 角度单元
                switch (hor_unit) {
                    case '3':
                        // 十进制度
                        ha = Math.toRadians(HA);
                        break;
                    case '2':
                        // gon
                        ha = HA * 0.005 * Math.PI;
                        break;
                    case '0':
                    default:
                        // 度分秒转弧度
                        ha = CoordUtil.dmsDoubleToRadian(HA, true);
                        break;
                }
                switch (ver_unit) {
                    case '3':
                        // 十进制度
                        va = Math.toRadians(VA);
                        break;
                    case '2':
                        // gon
                        va = VA * 0.005 * Math.PI;
                        break;
                    case '0':
                    default:
                        // 度分秒转弧度
                        va = CoordUtil.dmsDoubleToRadian(VA, true);
                        break;
                }
                // Both angles reach readAngles in radians.
                readAngles(ha, va);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                readAngles(new TsException("GSI16数字转换错误", sentence.getOriginal()));
            } catch (Exception e) {
                readAngles(new TsException("GSI16未知错误", sentence.getOriginal()));
                e.printStackTrace();
            }
        } else if (state == State.INIT_1) {
            // 如果收到?发送初始化2
            if (sentence.getOriginal().equals("?")) {
                // Only an exact "?" advances init; any other line is ignored and the chain waits.
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_init_2"));
                state = State.INIT_2;
            }
        } else if (state == State.INIT_2) {
            // 如果收到?发送初始化3
            if (sentence.getOriginal().equals("?")) {
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_init_3"));
                state = State.INIT_3;
            }
        } else if (state == State.INIT_3) {
            // 如果收到0171/，读取水平角方向
            if (sentence.getOriginal().startsWith("0171/")) {
                try {
                    // Removing the "0171/" prefix leaves just the number. For example, "0171/1"
                    // gives 1, so isCounterclockwise becomes true, while "0171/0" makes it false.
                    // If parsing fails, the flag keeps its previous value, but init still moves
                    // on.
                    int type = Integer.parseInt(sentence.getOriginal().replaceAll("0171/", ""));
                    isCounterclockwise = type != 0;
                } catch (NumberFormatException ignored) {
                }
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_init_4"));
                state = State.INIT_4;
            }
        } else if (state == State.INIT_4) {
            // 如果收到0177/
            if (sentence.getOriginal().startsWith("0177/")) {
                // 更改同步开机后的倾斜选项，倾斜改正
                try {
                    int type = Integer.parseInt(sentence.getOriginal().replaceAll("0177/", ""));
                    // Any nonzero value maps to DUAL and zero to OFF; this reply never produces
                    // SINGLE.
                    TsConfig.getInstance().setInclineType(type != 0 ? InclineTypeEnum.DUAL : InclineTypeEnum.OFF);
                } catch (NumberFormatException ignored) {
                }
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_init_5"));
                state = State.INIT_5;
            }
        } else if (state == State.INIT_5) {
            // 如果收到0036/
            if (sentence.getOriginal().startsWith("0036/")) {
                // 1 表示开机激光是自动开启  0 表示开机激光是关闭的
                try {
                    int type = Integer.parseInt(sentence.getOriginal().replaceAll("0036/", ""));
                    // Nonzero means the laser is on; zero means off.
                    TsConfig.getInstance().setLaserOn(type != 0);
                } catch (NumberFormatException ignored) {
                }
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_init_6"));
                state = State.INIT_6;
            }
        } else if (state == State.INIT_6) {
            // 如果收到字符串*85，读取测站坐标、仪器高和棱镜高
            if (sentence.getOriginal().startsWith("*85")) {
                // Five words are expected: station X, Y and Z, then instrument height, then target
                // height.
                String[] arr = sentence.getOriginal().replaceAll("\\*", "").split(" ", 0);
                if (arr.length >= 5) {
                    // 单元代码
                    char unit = arr[0].charAt(5);
                    // Values are set one by one, so a parse failure on a later word leaves the
                    // earlier ones already written to TsConfig.
                    try {
                        TsConfig.getInstance().setStationX(
                                Double.parseDouble(arr[0].substring(arr[0].length() - 17)) / (unit == '0' ? 1000 : 10000)
                        );
                        TsConfig.getInstance().setStationY(
                                Double.parseDouble(arr[1].substring(arr[1].length() - 17)) / (unit == '0' ? 1000 : 10000)
                        );
                        TsConfig.getInstance().setStationZ(
                                Double.parseDouble(arr[2].substring(arr[2].length() - 17)) / (unit == '0' ? 1000 : 10000)
                        );
                        TsConfig.getInstance().setHi(
                                Double.parseDouble(arr[3].substring(arr[3].length() - 17)) / (unit == '0' ? 1000 : 10000)
                        );
                        TsConfig.getInstance().setHr(
                                Double.parseDouble(arr[4].substring(arr[4].length() - 17)) / (unit == '0' ? 1000 : 10000)
                        );
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Success is announced once a "*85" line arrives, whether or not all five values
                // could be read.
                ToastUtils.showShort(Rstring.initialize_done());
                for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                    ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
                }
                // INIT_7 has no branch below, so later non-error lines are ignored until a new
                // request sets another state.
                state = State.INIT_7;
            }
        } else if (state == State.QUERY_BATTERY_1) {
            // 如果收到电量
            if (sentence.getOriginal().startsWith("0090/")) {
                try {
                    // The reply number times ten becomes the level, so "0090/0005" gives 50; a
                    // malformed number leaves the level unchanged and posts no event.
                    BradeLio.getInstance().setPowerLevel(
                            Integer.parseInt(sentence.getOriginal().replaceAll("0090/", "")) * 10
                    );
                    // The event carries no value, so subscribers read the level stored just above.
                    EventBus.getDefault().post(new TsUpdateBatteryEvent());
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (state == State.REQUEST_SETUP_STATION_1) {
            // 发送测站Y坐标
            if (sentence.getOriginal().equals("?")) {
                // Each "?" acknowledges the previous setup value, so Y is sent only after X is
                // accepted, and so on down the chain.
                double y10000 = CoordUtil.formatDouble2Double(TsConfig.getInstance().getStationY() * 10000, 0);
                String y10000String = CoordUtil.formatDouble2String(Math.abs(TsConfig.getInstance().getStationY() * 10000), 0, 16);
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_setup_station_2") + (y10000 >= 0 ? "+" : "-") + y10000String + " \r\n");
                state = State.REQUEST_SETUP_STATION_2;
            }
        } else if (state == State.REQUEST_SETUP_STATION_2) {
            // 发送测站Z坐标
            if (sentence.getOriginal().equals("?")) {
                double z10000 = CoordUtil.formatDouble2Double(TsConfig.getInstance().getStationZ() * 10000, 0);
                String z10000String = CoordUtil.formatDouble2String(Math.abs(TsConfig.getInstance().getStationZ() * 10000), 0, 16);
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_setup_station_3") + (z10000 >= 0 ? "+" : "-") + z10000String + " \r\n");
                state = State.REQUEST_SETUP_STATION_3;
            }
        } else if (state == State.REQUEST_SETUP_STATION_3) {
            // 发送仪器高
            if (sentence.getOriginal().equals("?")) {
                double hi10000 = CoordUtil.formatDouble2Double(TsConfig.getInstance().getHi() * 10000, 0);
                String hi10000String = CoordUtil.formatDouble2String(Math.abs(TsConfig.getInstance().getHi() * 10000), 0, 16);
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_setup_station_4") + (hi10000 >= 0 ? "+" : "-") + hi10000String + " \r\n");
                state = State.REQUEST_SETUP_STATION_4;
            }
        } else if (state == State.REQUEST_SETUP_STATION_4) {
            // 请求当前角度
            if (sentence.getOriginal().equals("?")) {
                // After the instrument height is acknowledged, the current angles are requested;
                // REQUEST_SETUP_STATION_5 handles the reply.
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_setup_station_5"));
                state = State.REQUEST_SETUP_STATION_5;
            }
        } else if (state == State.REQUEST_SETUP_STATION_5) {
            // 收到角度后，扣除角度差并发送水平角
            if (sentence.getOriginal().startsWith("*21")) {
                // If parsing fails, the setup listeners are told, no command is sent and the state
                // stays at REQUEST_SETUP_STATION_5, so only a later *21 reply can move setup on.
                try {
                    // 返回的角度
                    String[] arr = sentence.getOriginal().replaceAll("\\*", "").split(" ", 0);
                    // arr[1] and both substring calls can throw IndexOutOfBoundsException on a
                    // short or one-word reply; the outer catch reports it to the setup listeners.
                    String horString = arr[0].substring(arr[0].length() - 16);
                    String verString = arr[1].substring(arr[1].length() - 16);

                    // 单元代码
                    char hor_unit = arr[0].charAt(5);
                    char ver_unit = arr[1].charAt(5);

                    try {
                        // 角度值为十万分之一单位
                        double HA = Double.parseDouble(horString) / 100000.0;
                        double VA = Double.parseDouble(verString) / 100000.0;

                        double temp_ha, temp_va;
                        // 角度单元
                        switch (hor_unit) {
                            case '3':
                                // 十进制度
                                temp_ha = Math.toRadians(HA);
                                break;
                            case '2':
                                // gon
                                temp_ha = HA * 0.005 * Math.PI;
                                break;
                            case '0':
                            default:
                                // 度分秒转弧度
                                temp_ha = CoordUtil.dmsDoubleToRadian(HA, true);
                                break;
                        }
                        switch (ver_unit) {
                            case '3':
                                // 十进制度
                                temp_va = Math.toRadians(VA);
                                break;
                            case '2':
                                // gon
                                temp_va = VA * 0.005 * Math.PI;
                                break;
                            case '0':
                            default:
                                // 度分秒转弧度
                                temp_va = CoordUtil.dmsDoubleToRadian(VA, true);
                                break;
                        }
                        // The stored angle difference is subtracted, and the result is wrapped
                        // into [0, 2π). For example, a measured 0.1 rad minus a difference of 0.3
                        // rad gives -0.2, which becomes -0.2 + 2π ≈ 6.0832. A measured 6.5 with a
                        // difference of 0 becomes 6.5 - 2π ≈ 0.2168.
                        double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();
                        while (trueHa < 0)
                            trueHa += Math.PI * 2;
                        while (trueHa >= Math.PI * 2)
                            trueHa -= Math.PI * 2;

                        // The wrapped angle goes to CoordUtil.radianToDmsDouble and is scaled by
                        // 100000 before formatting. No sign character is added, since the value is
                        // never negative after wrapping.
                        String trueHa100000String = CoordUtil.formatDouble2String(CoordUtil.radianToDmsDouble(trueHa, true) * 100000, 0, 16);
                        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_setup_station_6") + trueHa100000String + " \r\n");
                        state = State.REQUEST_SETUP_STATION_6;
                    } catch (Exception e) {
                        e.printStackTrace();
                        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                            ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed("error:" + sentence.getOriginal()));
                        }
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                        ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed("error:" + sentence.getOriginal()));
                    }
                }
            }
        } else if (state == State.REQUEST_SETUP_STATION_6) {
            // 设站完成
            if (sentence.getOriginal().equals("?")) {
                // The difference is already built into the angle just written, so it is reset to 0
                // and saved. Otherwise a later setup would subtract it again.
                TsConfig.getInstance().setAngleDifference(0.0);
                TsConfig.getInstance().save();
                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                    ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                }
            }
        } else if (state == State.REQUEST_CHANGE_HR_1) {
            // 收到目标类型的回值
            if (sentence.getOriginal().startsWith("0161/")) {
                // Each listed "0161/" code sets the target type before the height is sent. An
                // unlisted "0161/" code leaves the target type as it was, but the height is still
                // sent.
                switch (sentence.getOriginal()) {
                    case "0161/0000":
                    case "0161/0001":
                    case "0161/0002":
                    case "0161/0003":
                    case "0161/0004":
                    case "0161/0005":
                    case "0161/0010":
                        // 设为棱镜模式
                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                        break;
                    case "0161/0006":
                    case "0161/0007":
                    case "0161/0008":
                    case "0161/0009":
                    case "0161/0011":
                    case "0161/0012":
                        // 设为无棱镜模式
                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                        break;
                }
                // 发送更改HR命令
                state = State.REQUEST_CHANGE_HR_2;
                double hr10000 = CoordUtil.formatDouble2Double(tempHr * 10000, 0);
                String hr10000String = CoordUtil.formatDouble2String(Math.abs(tempHr * 10000), 0, 16);
                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_gsi_request_change_hr_2") + (hr10000 >= 0 ? "+" : "-") + hr10000String + " \r\n");
            } else {
                // Any other non-error line fails the change; the state stays REQUEST_CHANGE_HR_1.
                for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("error:" + sentence.getOriginal()));
                }
            }
        } else if (state == State.REQUEST_CHANGE_HR_2) {
            // 收到?保存棱镜高
            if (sentence.getOriginal().equals("?")) {
                // The height is stored in the slot for the current target type, which the "0161/"
                // reply may have just changed.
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
        } else if (state == State.REQUEST_SWITCH_LASER_1) {
            // 收到?表示激光开关成功
            if (sentence.getOriginal().equals("?")) {
                // The laser setting is committed and saved only on "?"; any other line fails the
                // switch and leaves TsConfig untouched.
                TsConfig.getInstance().setLaserOn(tempLaserIsOn);
                TsConfig.getInstance().save();
                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
                }
            } else {
                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed("error:" + sentence.getOriginal()));
                }
            }
        } else if (state == State.REQUEST_SWITCH_LDP_1) {
            // 收到?表示激光指向开关成功
            if (sentence.getOriginal().equals("?")) {
                // Same as the laser branch, applied to the LDP setting and its listeners.
                TsConfig.getInstance().setLdpOn(tempLdpIsOn);
                TsConfig.getInstance().save();
                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpSuccess(tempLdpIsOn));
                }
            } else {
                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed("error:" + sentence.getOriginal()));
                }
            }
        } else if (state == State.REQUEST_CHANGE_INCLINE_1) {
            // 收到倾斜改正选项
            if (sentence.getOriginal().equals("?")) {
                // The stored incline type is the requested enum, so SINGLE and DUAL stay distinct
                // in TsConfig even though both sent the same command.
                TsConfig.getInstance().setInclineType(tempInclineType);
                TsConfig.getInstance().save();
                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineSuccess(tempInclineType));
                }
            } else {
                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed("error:" + sentence.getOriginal()));
                }
            }
        } else if (state == State.REQUEST_SWITCH_TARGET_TYPE_1) {
            // 工作命令的返回值
            if (sentence.getOriginal().equals("?")) {
                // Target type and height are committed together on "?". The prism type and EDM
                // mode held in tempPrismType and tempEdmMode are not written here.
                TsConfig.getInstance().setTargetType(tempTargetType);
                TsConfig.getInstance().setHr(tempHr);
                TsConfig.getInstance().save();
                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                    ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                }
            } else {
                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed("error:" + sentence.getOriginal()));
                }
            }
        }
    }

    /**
     * An @W or @E code goes to the listener of the pending request: distance and angles, read
     * angles, target height, laser, station setup, or else coordinates.
     */
    private void setError(TsException exception) {
        // The text is built once before branching so the lambdas below can capture it; it holds
        // the raw reply, not the exception's readable message.
        String message = "error:" + exception.getOriginal();
        // Distance-and-angle and angle-only requests receive the TsException itself, while the
        // settings listeners get only the "error:" text.
        if (state == State.REQUEST_MEAS_SD_ANGLES_1) {
            setSdAngles(exception);
        } else if (state == State.REQUEST_ANGLES_1) {
            readAngles(exception);
        } else if (state == State.REQUEST_CHANGE_HR_1 || state == State.REQUEST_CHANGE_HR_2) {
            for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
                ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed(message));
            }
        } else if (state == State.REQUEST_SWITCH_LASER_1) {
            for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(message));
            }
        } else if (state == State.REQUEST_SETUP_STATION_1 || state == State.REQUEST_SETUP_STATION_2 || state == State.REQUEST_SETUP_STATION_3
                || state == State.REQUEST_SETUP_STATION_4 || state == State.REQUEST_SETUP_STATION_5 || state == State.REQUEST_SETUP_STATION_6) {
            for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(message));
            }
        } else {
            // Every state not listed above falls through here to the coordinate listeners. That
            // covers the coordinate requests as well as init, battery, LDP, incline and
            // target-type exchanges.
            setCoordinate(exception);
        }
    }

    /**
     * 通讯状态值
     */
    private static final class State {
        /**
         * Plain int codes compared with ==. Within this class all twenty-four are distinct, and
         * the numbers carry no order the code relies on.
         */
        static final int INIT_1 = 29;
        static final int INIT_2 = 30;
        static final int INIT_3 = 32;
        static final int INIT_4 = 33;
        static final int INIT_5 = 34;
        static final int INIT_6 = 36;
        static final int INIT_7 = 37;
        static final int REQUEST_MEAS_COORD_1 = 5;
        static final int REQUEST_MEAS_COORD_2 = 7;
        static final int REQUEST_MEAS_SD_ANGLES_1 = 10;
        static final int REQUEST_ANGLES_1 = 15;
        static final int QUERY_BATTERY_1 = 96;
        static final int REQUEST_CHANGE_HR_1 = 56;
        static final int REQUEST_CHANGE_HR_2 = 57;
        static final int REQUEST_SWITCH_LASER_1 = 24;
        static final int REQUEST_SWITCH_LDP_1 = 27;
        static final int REQUEST_CHANGE_INCLINE_1 = 88;
        static final int REQUEST_SWITCH_TARGET_TYPE_1 = 71;
        static final int REQUEST_SETUP_STATION_1 = 47;
        static final int REQUEST_SETUP_STATION_2 = 48;
        static final int REQUEST_SETUP_STATION_3 = 49;
        static final int REQUEST_SETUP_STATION_4 = 50;
        static final int REQUEST_SETUP_STATION_5 = 51;
        static final int REQUEST_SETUP_STATION_6 = 52;
    }
}
