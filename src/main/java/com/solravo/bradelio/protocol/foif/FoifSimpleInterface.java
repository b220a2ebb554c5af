package com.solravo.bradelio.protocol.foif;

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
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

public abstract class FoifSimpleInterface extends BradeLio {
    @Override
    public void init() {

    }

    @Override
    public void requestMeasCoord() {
        isTest = false;
        //测量坐标
        state = 5;
        sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_foif_simple_request_meas_coord_1")));
    }

    @Override
    public void requestMeasSdAngles() {
        //测量斜距和角度
        state = 10;
        sendString2Ts(getCommand(TsCmd.getCmd("ts_cmd_foif_simple_request_meas_sd_angles_1")));
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {

    }

    @Override
    public void stopMeasure() {

    }

    @Override
    public void requestTest() {
        //1.请求测量坐标，获取坐标即可
        requestMeasCoord();
        isTest = true;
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
        //成功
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
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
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
        if (state == 5) {
            if (sentence.getOriginal().length() > 10) {
                //坐标格式：U、/、W；斜距角度格式：?、(、R、*
                if (sentence.getOriginal().contains("U")
                        || sentence.getOriginal().contains("/")
                        || sentence.getOriginal().contains("W")) {
                    try {
                        if (sentence.getOriginal().contains("U")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Umf]", -2);
                            if (arr.length > 1) {
                                String[] xyzArr = arr[1].split("[+\\-]", -2);
                                if (xyzArr.length == 4) {
                                    double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 1000;
                                    double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 1000;
                                    double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 1000;
                                    setCoordinate(X, Y, Z);
                                } else if (arr[1].length() % 3 == 0) {//没有正负号，就看能否三等分
                                    int w = arr[1].length() / 3;
                                    double X = Double.parseDouble(arr[1].substring(0, w)) / 1000;
                                    double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 1000;
                                    double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 1000;
                                    setCoordinate(X, Y, Z);
                                } else {
                                    setCoordinate(new TsException("解析错误，请反馈给开发者", sentence.getOriginal()));
                                }
                            }
                        } else if (sentence.getOriginal().contains("/")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[/mf]", -2);
                            if (arr.length > 1) {
                                String[] xyzArr = arr[1].split("[+\\-]", -2);
                                if (xyzArr.length == 4) {
                                    double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 10000;
                                    double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 10000;
                                    double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 10000;
                                    setCoordinate(X, Y, Z);
                                } else if (arr[1].length() % 3 == 0) {//没有正负号，就看能否三等分
                                    int w = arr[1].length() / 3;
                                    double X = Double.parseDouble(arr[1].substring(0, w)) / 10000;
                                    double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 10000;
                                    double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 10000;
                                    setCoordinate(X, Y, Z);
                                } else {
                                    setCoordinate(new TsException("解析错误，请反馈给开发者", sentence.getOriginal()));
                                }
                            }
                        } else if (sentence.getOriginal().contains("W")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[dt*]", -2);
                            if (arr.length > 1) {
                                String[] xyzArr = arr[1].split("[+\\-]", -2);
                                if (xyzArr.length == 4) {
                                    double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 10000;
                                    double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 10000;
                                    double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 10000;
                                    setCoordinate(X, Y, Z);
                                } else if (arr[1].length() % 3 == 0) {//没有正负号，就看能否三等分
                                    int w = arr[1].length() / 3;
                                    double X = Double.parseDouble(arr[1].substring(0, w)) / 10000;
                                    double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 10000;
                                    double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 10000;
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
                } else if (sentence.getOriginal().contains("?")
                        || sentence.getOriginal().contains("(")
                        || sentence.getOriginal().contains("R")
                        || sentence.getOriginal().startsWith("*")) {
                    try {
                        if (sentence.getOriginal().contains("?")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[?mfdg]", -2);
                            double SD = Math.abs(Double.parseDouble(arr[1])) / 1000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                            if (arr[2].contains("-")) {
                                setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setCoordinateBySdHaVa(SD, hor, v);
                            }
                        } else if (sentence.getOriginal().contains("(")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[(mfdg]", -2);
                            double SD = Math.abs(Double.parseDouble(arr[1])) / 10000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                            if (arr[2].contains("-")) {
                                setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setCoordinateBySdHaVa(SD, hor, v);
                            }
                        } else if (sentence.getOriginal().contains("R")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Rmfdgt*]", -2);
                            double HD = Math.abs(Double.parseDouble(arr[1])) / 1000;
                            double VD = Math.abs(Double.parseDouble(arr[3])) / 1000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                            if (arr[2].contains("-")) {
                                setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setCoordinateBySdHaVa(Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2)), hor, v);
                            }
                        } else if (sentence.getOriginal().startsWith("*")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Rmfdgt*]", -2);
                            double HD = Math.abs(Double.parseDouble(arr[1])) / 10000;
                            double VD = Math.abs(Double.parseDouble(arr[3])) / 10000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                            if (arr[2].contains("-")) {
                                setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setCoordinateBySdHaVa(Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2)), hor, v);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setCoordinateBySdHaVa(new TsException("数字转换异常", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setCoordinateBySdHaVa(new TsException("未知异常", sentence.getOriginal()));
                    }
                }
            }
        } else if (state == 10) {
            if (sentence.getOriginal().length() > 10) {
                if (sentence.getOriginal().contains("?")
                        || sentence.getOriginal().contains("(")
                        || sentence.getOriginal().contains("W")
                        || sentence.getOriginal().contains("R")
                        || sentence.getOriginal().startsWith("*")) {
                    try {
                        if (sentence.getOriginal().contains("?")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[?mfdg]", -2);
                            double SD = Math.abs(Double.parseDouble(arr[1])) / 1000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                            if (arr[2].contains("-")) {
                                setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setSdAngles(SD, hor, v);
                            }
                        } else if (sentence.getOriginal().contains("(")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[(mfdg]", -2);
                            double SD = Math.abs(Double.parseDouble(arr[1])) / 10000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                            if (arr[2].contains("-")) {
                                setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setSdAngles(SD, hor, v);
                            }
                        } else if (sentence.getOriginal().contains("W")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Wmifdg]", -2);
                            double SD = Math.abs(Double.parseDouble(arr[1])) / 10000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                            if (arr[2].contains("-")) {
                                setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setSdAngles(SD, hor, v);
                            }
                        } else if (sentence.getOriginal().contains("R")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Rmfdgt*]", -2);
                            double HD = Math.abs(Double.parseDouble(arr[1])) / 1000;
                            double VD = Math.abs(Double.parseDouble(arr[3])) / 1000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                            if (arr[2].contains("-")) {
                                setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setSdAngles(Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2)), hor, v);
                            }
                        } else if (sentence.getOriginal().startsWith("*")) {
                            String[] arr = sentence.getOriginal().replaceAll("\\+-", "-").split("[Rmfdgt*]", -2);
                            double HD = Math.abs(Double.parseDouble(arr[1])) / 10000;
                            double VD = Math.abs(Double.parseDouble(arr[3])) / 10000;
                            String[] angleArr = arr[2].split("[+\\-]", -2);
                            double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                            double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                            if (arr[2].contains("-")) {
                                setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                            } else {
                                setSdAngles(Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2)), hor, v);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setSdAngles(new TsException("数字转换异常", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setSdAngles(new TsException("未知异常", sentence.getOriginal()));
                    }
                }
            }
        }
    }

    private String getCommand(String cmd) {
        String etx = "\u0003";
        //BCC
        StringBuilder builder = new StringBuilder();
        builder.append(cmd);
        builder.append(getBCC(cmd.getBytes()));
        builder.append(etx);
        builder.append("\r\n");
        return builder.toString();
    }

    /**
     * 计算异或校验码（BCC），以三位十进制字符串返回
     */
    public static String getBCC(byte[] data) {
        byte[] BCC = new byte[1];
        for (byte datum : data) {
            BCC[0] ^= datum;
        }
        String decimal = Integer.toString(BCC[0] & 0xff);
        if (decimal.length() == 1) { // 不够3位转为3位
            decimal = "00" + decimal;
        } else if (decimal.length() == 2) {
            decimal = "0" + decimal;
        }
        return decimal;
    }
}
