package com.solravo.bradelio.protocol.topcon;

import blankj.utilcode.util.StringUtils;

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
import com.solravo.utils.ThreadPoolUtil;

public abstract class TopconInterface extends BradeLio {

    public TopconInterface(boolean isSupportCoordinate,
                           boolean isAck,
                           boolean isSupportPowerOff,
                           boolean isDistPrecise) {
        this.isSupportCoordinate = isSupportCoordinate;
        this.isAck = isAck;
        this.isSupportPowerOff = isSupportPowerOff;
        this.isDistPrecise = isDistPrecise;
    }

    @Override
    public void init() {

    }

    @Override
    public void requestMeasCoord() {
        isTest = false;

        if (TsConfig.getInstance().getSetupStationMethod().getMode() == SetupStationModeEnum.ON_TOTAL_STATION
                && isSupportCoordinate) {
            if (isDistPrecise) {
                if (isAck) {
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_1")));
                    state = 1;
                } else {
                    state = 5;
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_1")) + getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_2")));
                }
            } else {
                if (isAck) {
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_3")));
                    state = 1;
                } else {
                    state = 5;
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_3")) + getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_2")));
                }
            }
        } else {
            if (isDistPrecise) {
                if (isAck) {
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_4")));
                    state = 3;
                } else {
                    state = 7;
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_4")) + getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_2")));
                }
            } else {
                if (isAck) {
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_5")));
                    state = 3;
                } else {
                    state = 7;
                    sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_5")) + getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_coord_2")));
                }
            }
        }
    }

    @Override
    public void requestMeasSdAngles() {
        if (isAck) {
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_sd_angles_1")));
            state = 4;
        } else {
            state = 10;
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_sd_angles_1")) + getCommand(TsCmd.getCmd("ts_cmd_topcon_request_meas_sd_angles_2")));
        }
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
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
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            TsConfig.getInstance().setRefLessHr(hr);
        } else {
            TsConfig.getInstance().setRefUseHr(hr);
        }
        TsConfig.getInstance().save();

        for (TsListener.ChangeHrListener changeHrListener : TsListener.getInstance().changeHrListeners) {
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
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0d);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", "");
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0d);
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
        if (isAck) {
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_angles_1")));
            state = 14;
        } else {
            state = 15;
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_request_angles_1")) + getCommand(TsCmd.getCmd("ts_cmd_topcon_request_angles_2")));
        }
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
        if (state == 1 && sentence.getOriginal().equals("\u0006006")) {// ACK，收到确认应答
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_process_sentence_1")));
            state = 5;
        } else if (state == 3 && sentence.getOriginal().equals("\u0006006")) {// ACK，收到确认应答
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_process_sentence_1")));
            state = 7;
        } else if (state == 4 && sentence.getOriginal().equals("\u0006006")) {// ACK，收到确认应答
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_process_sentence_1")));
            state = 10;
        } else if (state == 14 && sentence.getOriginal().equals("\u0006006")) {// ACK，收到确认应答
            sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_process_sentence_1")));
            state = 15;
        }
        // 解析坐标
        else if (state == 5) {
            if (sentence.getOriginal().startsWith("U") || sentence.getOriginal().startsWith("/")
                    || sentence.getOriginal().startsWith("[/") || sentence.getOriginal().startsWith("W")) {
                try {
                    String[] arr;
                    if (sentence.getOriginal().startsWith("U")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Umf]", -2);
                        if (arr.length > 1) {
                            String[] xyzArr = arr[1].split("[+\\-]", -2);
                            if (xyzArr.length == 4) { // 带符号的三段坐标
                                boolean is0_1mm = xyzArr[1].length() >= 12 || xyzArr[2].length() >= 12 || xyzArr[3].length() >= 12;
                                double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / (is0_1mm ? 10000 : 1000d);
                                double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / (is0_1mm ? 10000 : 1000d);
                                double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / (is0_1mm ? 10000 : 1000d);
                                setCoordinate(X, Y, Z);
                            } else if (arr[1].length() % 3 == 0) {// 等宽三段坐标
                                int w = arr[1].length() / 3;
                                double X = Double.parseDouble(arr[1].substring(0, w)) / (w >= 13 ? 10000 : 1000d);
                                double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / (w >= 13 ? 10000 : 1000d);
                                double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / (w >= 13 ? 10000 : 1000d);
                                setCoordinate(X, Y, Z);
                            } else {
                                setCoordinate(new TsException("解析错误，请反馈给开发者", sentence.getOriginal()));
                            }
                        }
                    } else if (sentence.getOriginal().startsWith("/") || sentence.getOriginal().startsWith("[/")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[/mf]", -2);
                        if (arr.length > 1) {
                            String[] xyzArr = arr[1].split("[+\\-]", -2);
                            if (xyzArr.length == 4) { // 带符号的三段坐标
                                double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 10000d;
                                double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 10000d;
                                double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 10000d;
                                setCoordinate(X, Y, Z);
                            } else if (arr[1].length() % 3 == 0) {// 等宽三段坐标
                                int w = arr[1].length() / 3;
                                double X = Double.parseDouble(arr[1].substring(0, w)) / 10000d;
                                double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 10000d;
                                double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 10000d;
                                setCoordinate(X, Y, Z);
                            } else {
                                setCoordinate(new TsException("解析错误，请反馈给开发者", sentence.getOriginal()));
                            }
                        }
                    } else if (sentence.getOriginal().startsWith("W")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[dt*]", -2);
                        if (arr.length > 1) {
                            String[] xyzArr = arr[1].split("[+\\-]", -2);
                            if (xyzArr.length == 4) { // 带符号的三段坐标
                                double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 10000d;
                                double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 10000d;
                                double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 10000d;
                                setCoordinate(X, Y, Z);
                            } else if (arr[1].length() % 3 == 0) {// 等宽三段坐标
                                int w = arr[1].length() / 3;
                                double X = Double.parseDouble(arr[1].substring(0, w)) / 10000d;
                                double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 10000d;
                                double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 10000d;
                                setCoordinate(X, Y, Z);
                            } else {
                                setCoordinate(new TsException("解析错误，请反馈给开发者", sentence.getOriginal()));
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setCoordinate(new TsException("数字转换异常", sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCoordinate(new TsException("未知异常", sentence.getOriginal()));
                }

                state = 16;
            }
        }
        // 解析斜距和角度并计算坐标
        else if (state == 7) {
            if (sentence.getOriginal().startsWith("?") || sentence.getOriginal().startsWith("(")
                    || sentence.getOriginal().startsWith("W")) {
                try {
                    String[] arr;
                    if (sentence.getOriginal().startsWith("?")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[?mfdg]", -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / (arr[1].length() > 9 ? 10000d : 1000d));
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        if (arr[2].contains("-")) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setCoordinateBySdHaVa(SD, ha, va);
                        }
                    } else if (sentence.getOriginal().startsWith("(")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[(mfdg]", -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000d);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains("-")) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setCoordinateBySdHaVa(SD, ha, va);
                        }
                    } else if (sentence.getOriginal().startsWith("W")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Wmifdg]", -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000d);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains("-")) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setCoordinateBySdHaVa(SD, ha, va);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setCoordinateBySdHaVa(new TsException("数字转换异常", sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCoordinateBySdHaVa(new TsException("未知异常", sentence.getOriginal()));
                }

                state = 16;
            }
        }
        // 解析斜距和角度
        else if (state == 10) {
            if (sentence.getOriginal().startsWith("?") || sentence.getOriginal().startsWith("(")
                    || sentence.getOriginal().startsWith("W")) {
                try {
                    String[] arr;
                    if (sentence.getOriginal().startsWith("?")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[?mfdg]", -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / (arr[1].length() > 9 ? 10000d : 1000d));
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        if (arr[2].contains("-")) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setSdAngles(SD, ha, va);
                        }
                    } else if (sentence.getOriginal().startsWith("(")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[(mfdg]", -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000d);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains("-")) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setSdAngles(SD, ha, va);
                        }
                    } else if (sentence.getOriginal().startsWith("W")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Wmifdg]", -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000d);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains("-")) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setSdAngles(SD, ha, va);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setSdAngles(new TsException("数字转换异常", sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setSdAngles(new TsException("未知异常", sentence.getOriginal()));
                }

                state = 16;
            }
        }
        // 解析角度
        else if (state == 15) {
            if (sentence.getOriginal().startsWith("?") || sentence.getOriginal().startsWith("(")
                    || sentence.getOriginal().startsWith("W")) {
                try {
                    String[] arr;
                    if (sentence.getOriginal().startsWith("?")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[?mfdg]", -2);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        if (arr[2].contains("-")) {
                            readAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            readAngles(ha, va);
                        }
                    } else if (sentence.getOriginal().startsWith("(")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[(mfdg]", -2);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains("-")) {
                            readAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            readAngles(ha, va);
                        }
                    } else if (sentence.getOriginal().startsWith("W")) {
                        arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Wmifdg]", -2);
                        String[] angleArr = arr[2].split("[+\\-]", -2);
                        double va = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double ha = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains("-")) {
                            readAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            readAngles(ha, va);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    readAngles(new TsException("数字转换异常", sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    readAngles(new TsException("未知异常", sentence.getOriginal()));
                }

                state = 16;
            }
        } else if (state == 16) {
            if (sentence.getOriginal().startsWith("U") || sentence.getOriginal().startsWith("/")
                    || sentence.getOriginal().startsWith("W") || sentence.getOriginal().startsWith("?")
                    || sentence.getOriginal().startsWith("(")) {
                // 信息处理完成告诉全站仪处理完毕，可回复
                sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_topcon_process_sentence_2")));
            }
        }
    }

    private String getCommand(String originStr) {
        String etx = TsCmd.getCmd("ts_cmd_topcon_get_cmd_1");
        return originStr + getBCC(originStr.getBytes()) + etx + TsCmd.getCmd("ts_cmd_topcon_get_cmd_2");
    }

    /**
     * @param data 待校验的数据字节数组
     * @return 异或校验值的十进制字符串
     * @Description 获取BCC校验
     */
    public static String getBCC(byte[] data) {
        byte[] BCC = new byte[1];
        for (byte datum : data) {
            BCC[0] = (byte) (BCC[0] ^ (datum & 0xff));
        }
        String decimal = Integer.toString(BCC[0] & 0xff);
        if (decimal.length() == 1) {
            decimal = TsCmd.getCmd("ts_cmd_topcon_get_bcc_1") + decimal;
        } else if (decimal.length() == 2) {
            decimal = TsCmd.getCmd("ts_cmd_topcon_get_bcc_2") + decimal;
        }
        return decimal;
    }

}
