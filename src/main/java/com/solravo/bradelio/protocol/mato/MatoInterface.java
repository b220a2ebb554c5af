/*
 * Talks to a surveying instrument over a framed text protocol. Each request method wraps a command
 * string between STX and ETX bytes, sends it, and records in the inherited state field which reply
 * it expects. processSentence then reads each incoming sentence. It first handles the angle, tilt
 * and battery prefixes whatever state holds, and only then uses state to decide whether a
 * measurement reply or a bare ACK byte belongs to the last request. Laser, pointer and tilt
 * settings reach TsConfig only when the ACK arrives, while target height and station setup are
 * handled locally and reported to listeners on the main thread.
 */
package com.solravo.bradelio.protocol.mato;

import android.util.Log;

import cn.liuyanbing.surveyor.constants.BradeLioStringConstants;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

import org.greenrobot.eventbus.EventBus;

public abstract class MatoInterface extends BradeLio {
    // ACK 应答字符
    protected String ack = new String(new byte[]{0x06});


    /**
     * Stores the three capability flags in inherited fields and sets the tilt limit to 0.05
     * degrees, which is passed on in radians as about 0.000873.
     */
    public MatoInterface(boolean isSupportCoordinate, boolean isAck, boolean isSupportPowerOff) {
        this.isSupportCoordinate = isSupportCoordinate;
        this.isAck = isAck;
        this.isSupportPowerOff = isSupportPowerOff;
        setInclineMax(Math.toRadians(0.05));
    }

    /**
     * 以 STX(0x02) 开头、ETX(0x03) 结尾封装命令
     */
    private byte[] getCommand(String cmd) {
        // The frame adds one byte on each side, so "AB" becomes 0x02, 0x41, 0x42, 0x03 and an
        // empty command becomes just 0x02, 0x03. getBytes() is called three times with the same
        // default charset, so the size of the array matches the bytes copied into it.
        byte[] result = new byte[cmd.getBytes().length + 2];
        System.arraycopy(new byte[]{(byte) 0x02}, 0, result, 0, 1);
        System.arraycopy(cmd.getBytes(), 0, result, 1, cmd.getBytes().length);
        System.arraycopy(new byte[]{(byte) 0x03}, 0, result, 1 + cmd.getBytes().length, 1);
        return result;
    }

    @Override
    public void init() {

    }

    /**
     * 测量坐标 优先进行原始数据测量 再换算为坐标
     */
    @Override
    public void requestMeasCoord() {
        // Sends the same framed command as requestMeasSdAngles. Only state 7 versus 10 makes
        // processSentence send the reply down the coordinate path rather than the
        // distance-and-angles path, and that value stays until the next request overwrites it.
        sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(573)));
        state = 7;
    }

    @Override
    public void requestMeasSdAngles() {
        sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(573)));
        state = 10;
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        // The ATR, prism and constant arguments are ignored; the instrument gets the same plain
        // measurement request.
        requestMeasSdAngles();
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    /**
     * 立即终止当前测量
     */
    @Override
    public void stopMeasure() {

    }

    /**
     * 测试通讯（发送一次坐标测量）
     */
    @Override
    public void requestTest() {
        // The flag is set before the measurement is sent, so it is already in place when the reply
        // is handled; this class never clears it.
        isTest = true;
        requestMeasCoord();
    }

    /**
     * 查询电量
     */
    @Override
    public void queryBattery() {
        // No state is set, because processSentence recognises the battery reply by its prefix
        // whatever state holds.
        sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(572)));
    }

    @Override
    public void queryAngles() {

    }

    /**
     * 关机
     */
    @Override
    public void powerOff() {
        // Sent once, with no state recorded and no acknowledgement handling.
        sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(571)));
    }

    /**
     * 改变目标高
     *
     * @param hr 目标高
     */
    @Override
    public void requestChangeHr(double hr) {
        // Nothing is sent to the instrument. The height goes into the reflectorless slot only when
        // the configured target type is REFLECTOR_LESS, otherwise into the reflector slot, and is
        // then persisted.
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            TsConfig.getInstance().setRefLessHr(hr);
        } else {
            TsConfig.getInstance().setRefUseHr(hr);
        }
        TsConfig.getInstance().save();
        for (TsListener.ChangeHrListener changeHrListener : TsListener.getInstance().changeHrListeners) {
            // Each listener is called separately on the main thread with the same height value,
            // which the lambda captures.
            ThreadPoolUtil.executeInMain(() -> changeHrListener.onChangeHrSuccess(hr));
        }
    }

    /**
     * 开关激光
     */
    @Override
    public void requestSwitchLaser(boolean isOn) {
        // The laser flag in the config is not changed here; processSentence sets it to true for
        // state 21 or false for state 22 only when the ACK byte arrives.
        if (isOn) {
            sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(570)));
            state = 21;
        } else {
            sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(569)));
            state = 22;
        }
    }

    /**
     * 开关激光指向
     */
    @Override
    public void requestSwitchLdp(boolean isOn) {
        // As with the laser, the pointer flag is only written once an ACK arrives under state 24
        // or 25.
        if (isOn) {
            sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(568)));
            state = 24;
        } else {
            sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(567)));
            state = 25;
        }
    }

    @Override
    public void requestSetLdpLightPercent(int lightPercent) {

    }

    /**
     * 开关自动照准
     */
    @Override
    public void requestSwitchAtr(boolean isOn) {

    }

    /**
     * 变换盘面
     */
    @Override
    public void requestChangeFace() {

    }

    /**
     * 切换倾斜补偿
     */
    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
        // Each case sends its command and records 70, 71 or 69, so that processSentence writes
        // SINGLE, DUAL or OFF into TsConfig on ACK. SINGLE sends a literal command string while
        // the other two cases take theirs from string constants. A null argument throws
        // NullPointerException at the switch.
        switch (inclineType) {
            case SINGLE:
                sendBytes2Ts(getCommand("C1 1"));
                state = 70;
                break;
            case DUAL:
                sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(555)));
                state = 71;
                break;
            case OFF:
                sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(554)));
                state = 69;
                break;
        }
    }

    /**
     * 选择目标类型
     */
    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {

    }

    /**
     * 选择棱镜
     *
     * @param prismType        棱镜类型
     * @param userAbsConstant  常数
     */
    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {

    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {

    }

    /**
     * 开关单次连续测量
     */
    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {

    }

    /**
     * 设置测站
     */
    @Override
    public void requestSetupStation() {
        // No command is sent; every registered setup-station listener is told of success on the
        // main thread.
        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
            ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
        }
    }

    /**
     * 改变水平角
     *
     * @param ha 单位弧度
     */
    @Override
    public void requestChangeHa(double ha) {

    }

    /**
     * 开启马达转向指定位置
     */
    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {

    }

    /**
     * 开启马达转向指定位置
     *
     * @param ha 水平角,单位弧度
     * @param va 竖直角,单位弧度
     */
    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {

    }

    /**
     * 照准测量任意表面坐标
     */
    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // Delegates with a fixed prism name and a zero constant, which requestMotorMeasCoord
        // ignores before it measures coordinates directly.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
    }

    /**
     * 使用预置棱镜照准测量坐标
     */
    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // Any preset prism type goes on to measurement. PRISM_USER is refused instead, and each
        // coordinate listener gets a failure on the main thread with an empty second argument.
        if (prismType != PrismTypeEnum.PRISM_USER) {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        }else{
            for (TsListener.MeasCoordinateListener measCoordinateListener: TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        }
    }

    /**
     * 照准测量坐标
     */
    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
        // 使用普通坐标测量
        requestMeasCoord();
    }

    /**
     * 照准测量斜距
     */
    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi,
                                     double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    /**
     * 请求角度
     */
    @Override
    public void requestAngles() {

    }

    /**
     * 设置气压温度
     */
    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {

    }

    /**
     * 获取气压温度
     */
    @Override
    public void requestGetTemperaturePressure(boolean isManual) {

    }

    /**
     * 切换屏幕
     */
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
     * 注册
     */
    @Override
    public void requestRegister(String regCode) {

    }

    /**
     * The three prefix checks run before any state check, so a sentence with one of those prefixes
     * is never treated as a measurement or ACK reply, even while a request is pending.
     */
    @Override
    public void processSentence(Sentence sentence) {
        if (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(526))) {
            // A sentence carrying this marker has no usable angles and is passed on as -1.0 for
            // both values.
            if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(525))) {
                refreshHaVa(-1.0, -1.0);
            } else {
                // replaceAll treats its first constant as a regular expression. A negative split
                // limit keeps trailing empty fields, so a sentence ending in the separator gives
                // an extra field and fails the two-field check.
                String[] arr = sentence.getOriginal().replaceAll(BradeLioStringConstants.bradeLioString(513), BradeLioStringConstants.bradeLioString(578)).split(BradeLioStringConstants.bradeLioString(550), -2);
                if (arr.length == 2) {
                    try {
                        // Fields are read as arcseconds and divided by 3600 to get degrees before
                        // conversion, so 3600 becomes 1 degree, about 0.01745 rad. arr[1] is
                        // passed as the first argument and arr[0] as the second, and unparsable
                        // numbers are dropped without any update.
                        refreshHaVa(Math.toRadians(Double.parseDouble(arr[1]) / 60.0 / 60), Math.toRadians(Double.parseDouble(arr[0]) / 60.0 / 60));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Incline
        } else if (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(518))) {
            // Uses the same cleanup and split as the angle branch, and exactly two fields are
            // required.
            String[] arr = sentence.getOriginal().replaceAll(BradeLioStringConstants.bradeLioString(512), BradeLioStringConstants.bradeLioString(578)).split(BradeLioStringConstants.bradeLioString(550), -2);
            if (arr.length == 2) {
                try {
                    // A field equal to constant 549 becomes 9999 instead of being parsed; any
                    // other non-numeric field drops the whole sentence.
                    double lengthIncline = BradeLioStringConstants.bradeLioString(549).equals(arr[0]) ? 9999 : Double.parseDouble(arr[0]);
                    double crossIncline = BradeLioStringConstants.bradeLioString(549).equals(arr[1]) ? 9999 : Double.parseDouble(arr[1]);
                    refreshIncline(lengthIncline, crossIncline);
                } catch (NumberFormatException ignored) {
                }
            }
            // BatteryLevel
        } else if (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(517))) {
            try {
                // The digits left after the prefix pattern is removed are multiplied by 25, so 3
                // becomes 75 and 4 becomes 100, with no upper bound applied. The level is written
                // through BradeLio.getInstance().
                BradeLio.getInstance().setPowerLevel(Integer.parseInt(sentence.getOriginal().replaceAll(BradeLioStringConstants.bradeLioString(515), BradeLioStringConstants.bradeLioString(578))) * 25);
                // The event is posted only after the level is stored, and then another framed
                // command is sent back. A parse failure skips all three steps.
                EventBus.getDefault().post(new TsUpdateBatteryEvent());
                sendBytes2Ts(getCommand(BradeLioStringConstants.bradeLioString(576)));
            } catch (NumberFormatException ignored) {
            }
        } else {
            // Every sentence that matched none of the three prefixes is logged before the state
            // checks.
            Log.d(BradeLioStringConstants.bradeLioString(528), sentence.getOriginal());
            // A measurement reply counts only while state is 7 or 10 and the sentence has the
            // shared reply prefix. The two blocks differ only in whether they deliver through the
            // coordinate setters or through setSdAngles.
            if (state == 7 && sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(524))) {
                if (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(516))) {
                    // After the pattern is removed, the fields are slope distance, vertical angle
                    // and horizontal angle in that order. Any count other than three is reported
                    // as an error carrying the raw sentence.
                    String[] arr = sentence.getOriginal().replaceAll(BradeLioStringConstants.bradeLioString(511), BradeLioStringConstants.bradeLioString(578)).split(BradeLioStringConstants.bradeLioString(577), -2);
                    if (arr.length != 3) {
                        setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(510), sentence.getOriginal()));
                    } else {
                        try {
                            // Angles use the same arcsecond-to-radian conversion as the angle
                            // branch. A parse failure and any other exception produce errors with
                            // different messages.
                            double ha_radian = Math.toRadians(Double.parseDouble(arr[2]) / 60.0 / 60);
                            double va_radian = Math.toRadians(Double.parseDouble(arr[1]) / 60.0 / 60);
                            double sd = Double.parseDouble(arr[0]);
                            setCoordinateBySdHaVa(sd, ha_radian, va_radian);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(548), sentence.getOriginal()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(547), sentence.getOriginal()));
                        }
                    }
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(525))) {
                    // A reply without the success prefix is classified by the marker it contains,
                    // checked in this order. The first match wins, and an unrecognised reply falls
                    // back to the generic error.
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(546), sentence.getOriginal()));
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(533))) {
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(545), sentence.getOriginal()));
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(532)) || sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(530))) {
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(557), sentence.getOriginal()));
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(514))) {
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(544), sentence.getOriginal()));
                } else {
                    setCoordinateBySdHaVa(new TsException(BradeLioStringConstants.bradeLioString(547), sentence.getOriginal()));
                }
            } else if (state == 10 && sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(524))) {
                if (sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(516))) {
                    // Parsing is the same as on the coordinate path, but results go to
                    // setSdAngles, so no coordinate is computed here.
                    String[] arr = sentence.getOriginal().replaceAll(BradeLioStringConstants.bradeLioString(511), BradeLioStringConstants.bradeLioString(578)).split(BradeLioStringConstants.bradeLioString(577), -2);
                    if (arr.length != 3) {
                        setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(510), sentence.getOriginal()));
                    } else {
                        try {
                            double ha_radian = Math.toRadians(Double.parseDouble(arr[2]) / 60.0 / 60);
                            double va_radian = Math.toRadians(Double.parseDouble(arr[1]) / 60.0 / 60);
                            double sd = Double.parseDouble(arr[0]);
                            setSdAngles(sd, ha_radian, va_radian);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(548), sentence.getOriginal()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(547), sentence.getOriginal()));
                        }
                    }
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(525))) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(546), sentence.getOriginal()));
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(533))) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(545), sentence.getOriginal()));
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(532)) || sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(530))) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(557), sentence.getOriginal()));
                } else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(514))) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(544), sentence.getOriginal()));
                } else {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(547), sentence.getOriginal()));
                }
            } else if (state == 21 && ack.equals(sentence.getOriginal())) {
                // Config changes only when the sentence is exactly the ACK byte and state still
                // names the matching request. state is left as it is afterwards.
                TsConfig.getInstance().setLaserOn(true);
                TsConfig.getInstance().save();
            } else if (state == 22 && ack.equals(sentence.getOriginal())) {
                TsConfig.getInstance().setLaserOn(false);
                TsConfig.getInstance().save();
            } else if (state == 71 && ack.equals(sentence.getOriginal())) {
                // Tilt mode is stored only on ACK, so a refused or lost reply leaves the previous
                // mode in TsConfig.
                TsConfig.getInstance().setInclineType(InclineTypeEnum.DUAL);
                TsConfig.getInstance().save();
            } else if (state == 70 && ack.equals(sentence.getOriginal())) {
                TsConfig.getInstance().setInclineType(InclineTypeEnum.SINGLE);
                TsConfig.getInstance().save();
            } else if (state == 69 && ack.equals(sentence.getOriginal())) {
                TsConfig.getInstance().setInclineType(InclineTypeEnum.OFF);
                TsConfig.getInstance().save();
            } else if (state == 24 && ack.equals(sentence.getOriginal())) {
                TsConfig.getInstance().setLdpOn(true);
                TsConfig.getInstance().save();
            } else if (state == 25 && ack.equals(sentence.getOriginal())) {
                TsConfig.getInstance().setLdpOn(false);
                TsConfig.getInstance().save();
            }
        }
    }

}
