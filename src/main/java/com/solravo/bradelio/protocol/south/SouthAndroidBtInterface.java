/*
 * Adapts the generic instrument interface to a total station reached over Android Bluetooth. Each
 * request becomes a command string looked up through TsCmd and sent with sendString2Ts. Incoming
 * text is parsed in processSentence. The shared state field records which measurement is pending,
 * so the TDIS reply can be routed to coordinate, slope-distance or distance-and-angles handling.
 * Most two-step measurements send their second command on a new thread after the configured
 * communication delay. Many requests are empty or marked unused and send nothing.
 */
package com.solravo.bradelio.protocol.south;

import android.util.Log;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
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

import java.util.function.Consumer;

/**
 * 南方全站仪 安卓蓝牙接口
 */

public abstract class SouthAndroidBtInterface extends BradeLio {

    /**
     * Capability flags inherited from BradeLio, set so callers know power-off, EDM settings,
     * coordinates and prism-height editing are offered.
     */
    public SouthAndroidBtInterface() {
        isSupportPowerOff = true; // 支持关机
        isShowEdmSetting = true; // 显示EDM设置
        isSupportCoordinate = true; // 支持坐标
        isSupportEditHr = true; // 支持编辑棱镜高
    }

    @Override
    public void init() {
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_init_1"));
    }

    @Override
    public void requestMeasCoord() {
        // Cleared first because requestTest sets isTest back to true only after this call returns.
        isTest = false;
        // 下发测距角
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_meas_coord_1"));
        // The second command waits for the configured delay on its own thread, so the caller is
        // not blocked. The pending state is assigned only after that second command has been sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(TsConfig.getInstance().getCommDelay().getValue());
                    sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_meas_coord_2"));
                    // 判断是设站模式
                    if (TsConfig.getInstance().getSetupStationMethod().getMode() == SetupStationModeEnum.ON_TOTAL_STATION && isSupportCoordinate) {
                        state = 5;
                    } else {
                        state = 7;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void requestMeasSdAngles() {
        // 只测距角
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_meas_sd_angles_1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(TsConfig.getInstance().getCommDelay().getValue());
                    sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_meas_sd_angles_2"));
                    // State 10 routes the next TDIS slope distance, and any parse failure, to the
                    // setSdAngles handlers.
                    state = 10;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // The ATR, prism and constant arguments are ignored, and a plain distance-and-angles
        // measurement runs instead.
        requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {
        // 无用
    }

    @Override
    public void stopMeasure() {
        // 无用
    }

    @Override
    public void requestTest() {
        // Order matters here: requestMeasCoord clears isTest, so setting it afterwards is what
        // leaves it true. The delayed half of the measurement is still running when the flag is
        // set.
        requestMeasCoord();
        isTest = true;
    }

    @Override
    public void queryBattery() {
        // The reply is handled by the TS,POWER branch of processSentence.
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_query_battery_1"));
    }

    @Override
    public void queryAngles() {
    }

    /**
     * 关机
     */
    @Override
    public void powerOff() {
        // 关机
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_power_off_1"));
    }

    /**
     * 修改棱镜高
     */
    @Override
    public void requestChangeHr(double hr) {
        // State 56 matches no branch of processSentence, so a TDIS reply received in this state is
        // parsed for field count only.
        tempHr = hr;
        state = 56;
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_change_hr_1") + CoordUtil.formatDouble2String(hr, 4) + "\r\n");
        // Both the reflectorless and the reflector heights take the new value and are saved.
        // Listeners are told of success at once, without waiting for any reply from the
        // instrument.
        TsConfig.getInstance().setRefLessHr(hr);
        TsConfig.getInstance().setRefUseHr(hr);
        TsConfig.getInstance().save();
        for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
            // Each listener callback is posted to the main thread, not run on the calling thread.
            ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrSuccess(hr));
        }
    }

    /**
     * 开关激光
     */
    @Override
    public void requestSwitchLaser(boolean isOn) {
        // As with prism height, the saved config and the listeners are updated right after
        // sending, whatever the instrument answers.
        tempLaserIsOn = isOn;
        state = 24;
        if (isOn) {
            // 打开激光指示
            sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_switch_laser_1"));
        } else {
            // 关闭激光指示
            sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_switch_laser_2"));
        }
        TsConfig.getInstance().setLaserOn(isOn);
        TsConfig.getInstance().save();

        for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
            ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(isOn));
        }
    }

    @Override
    public void requestSwitchLdp(boolean isOn) {
        // 无用
    }

    @Override
    public void requestSetLdpLightPercent(int lightPercent) {
        // 无用
    }

    @Override
    public void requestSwitchAtr(boolean isOn) {
        // 无用
    }

    @Override
    public void requestChangeFace() {
        // 无用
    }

    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
    }

    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        // 无用
    }

    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        // 无用
    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {
    }

    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        // 无用
    }

    @Override
    public void requestSetupStation() {
        // 完成三个设站操作

        // 设置仪器高、站点坐标
        StringBuffer buffer = new StringBuffer();
        // Builds one command carrying station X, Y, Z and instrument height, each formatted to 4
        // decimals and comma-separated, followed by a trailing ",0" and CRLF.
        buffer.append(TsCmd.getCmd("ts_cmd_south_android_bt_request_setup_station_1"));
        buffer.append(CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + ",");
        buffer.append(CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + ",");
        buffer.append(CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + ",");
        buffer.append(CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4) + ",0");
        sendString2Ts(buffer + "\r\n");
        try {
            // This 300 ms pause, and the one below, block the calling thread so the instrument can
            // process each command before the next arrives.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 计算后视水平角
        double trueHa = getOriginalHa() - TsConfig.getInstance().getAngleDifference(); // 当前水平角 - 角度差
        if(trueHa < 0) {
            trueHa += 2 * Math.PI;
        }
        // Only one turn is added or removed, and exactly 2π is left as it is.
        if (trueHa > 2 * Math.PI) {
            trueHa -= 2 * Math.PI;
        }

        // 发送后视水平角
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_setup_station_2") + Math.toDegrees(trueHa) + "\r\n");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Listeners are told of success before the final confirmation command is sent.
        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
            ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
        }

        // 确认后视角方位角
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_setup_station_3"));
    }

    @Override
    public void requestChangeHa(double ha) {
        // The radian input is sent in degrees using the default double-to-string conversion,
        // without the 4-decimal formatting used elsewhere.
        sendString2Ts(TsCmd.getCmd("ts_cmd_south_android_bt_request_change_ha_1") + Math.toDegrees(ha) + "\r\n");
    }

    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {
        // 无用
    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {
        // 无用
    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // Uses a fixed prism name and a zero constant. Like every motor-measure variant here, it
        // ends in a plain requestMeasCoord.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // User-defined round or tape prisms are refused, and the failure is reported to the
        // coordinate listeners on the main thread.
        if (prismType == PrismTypeEnum.PRISM_USER_ROUND || prismType == PrismTypeEnum.PRISM_USER_TAPE) {
            // 自定义棱镜类型不适用此方式
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        } else {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // Target, height, prism and constant are all ignored, because the measurement itself is
        // driven only by requestMeasCoord.
        requestMeasCoord();
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // 无用
    }

    @Override
    public void requestAngles() {
        // 无用
    }

    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {
        // 无用
    }

    @Override
    public void requestGetTemperaturePressure(boolean isAuto) {}

    @Override
    public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {
        // 无用
    }

    @Override
    public void requestSwitchHorAngleCorrect(boolean isOn) {
        // 无用
    }

    @Override
    public void requestSetRefractiveIndex(double refractiveIndex) {
        // 无用
    }

    @Override
    public void requestSetScaleProjPpm(double scaleFactor) {
        // 无用
    }

    @Override
    public void requestRegister(String regCode) {
        // 无用
    }

    @Override
    public void processSentence(Sentence sentence) {
        // TANGLE needs exactly 15 fields. Field 1 is the horizontal angle in degrees. Field 2 is
        // mapped as v > 90 → 450 - v, else 90 - v, so 30 becomes 60 and 100 becomes 350, before
        // both are converted to radians. Malformed numbers are silently skipped.
        if (sentence.getOriginal().startsWith("TANGLE,")) {
            String[] arr = sentence.getOriginal().split(",", -2); // 保留末尾的空字段
            if (arr.length == 15) {
                // TANGLE,0001.0000,0000.0000,0.5681,ddd.mmss,dd.mmss,0,0.000,0.000,0.048,0,0,0,0,0
                try {
                    double va_temp = Double.parseDouble(arr[2]);
                    refreshHaVa(Math.toRadians(Double.parseDouble(arr[1])), Math.toRadians(va_temp > 90 ? 450 - va_temp : 90 - va_temp));
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (sentence.getOriginal().startsWith("TS,POWER,")) {
            String[] arr = sentence.getOriginal().split(",", -2); // 保留末尾的空字段
            if (arr.length == 4) {
                try {
                    // The percent sign is stripped before parsing, so a field of "85%" becomes 85.
                    // The second argument passed is -1.
                    setBattery(Integer.parseInt(arr[2].replaceAll("%", "")), -1);
                    // 获取电量后，设置停止发送角度信息
                    sendString2Ts("TS,CRCL,ANGLE,0\r\n");
                } catch (NumberFormatException ignored) {
                }
            }
        } else {
            // Every sentence outside the two branches above is logged, including TDIS replies.
            Log.d("sentence", sentence.getOriginal());
            // 设站也属于：单次距离测量
            if (sentence.getOriginal().startsWith("TDIS,")) {
                String[] arr = sentence.getOriginal().split(",", -2); // 保留末尾的空字段
                // A wrong field count or a number that won't parse is reported to the
                // distance-and-angles listeners while that request is pending (state 10), and to
                // the coordinate listeners in any other state.
                Consumer<TsException> fail = state == 10 ? this::setSdAngles : this::setCoordinate;
                // TDIS replies must have exactly 14 fields. Field 2 holds the slope distance and
                // fields 4 to 6 hold the coordinates.
                if (arr.length != 14) {
                    fail.accept(new TsException("arr.length != 14", sentence.getOriginal()));
                } else {
                    try {
                        // The state is reset to 0 before parsing, so a bad number still clears the
                        // pending request. The fail target was chosen beforehand, so the error
                        // still reaches the right listeners. In any other state, a well-formed
                        // TDIS does nothing.
                        if (state == 5) {
                            state = 0;
                            double x = Double.parseDouble(arr[4]);
                            double y = Double.parseDouble(arr[5]);
                            double z = Double.parseDouble(arr[6]);
                            setCoordinate(x, y, z);
                        } else if (state == 7) {
                            state = 0;
                            double sd = Double.parseDouble(arr[2]);
                            setCoordinateBySd(sd);
                        } else if (state == 10) {
                            state = 0;
                            double sd = Double.parseDouble(arr[2]);
                            setSdAngles(sd);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        fail.accept(new TsException("数字转换错误", sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        fail.accept(new TsException("未知错误", sentence.getOriginal()));
                    }
                }
            }
        }
    }
}
