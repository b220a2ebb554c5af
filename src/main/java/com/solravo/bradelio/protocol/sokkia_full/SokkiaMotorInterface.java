/*
 * Runs multistep motorized measurements by sending command strings to the instrument and moving an
 * integer state forward as replies reach processSentence. The request methods work out a
 * horizontal and a vertical angle from station to target, send a turn command and set a starting
 * state. Each later reply that matches the current state and an expected start or end text sends
 * the next command and moves the state on. A chain ends when a coordinate or a slope distance with
 * angles, or an exception, is handed to setCoordinate or setSdAngles. A plain turn ends instead by
 * notifying the auto-position listeners. The temp fields carry a distance request's settings from
 * requestMotorMeasDist to the later reply steps.
 */
package com.solravo.bradelio.protocol.sokkia_full;

import blankj.utilcode.util.ToastUtils;

import cn.liuyanbing.surveyor.constants.BradeLioStringConstants;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

public abstract class SokkiaMotorInterface extends SokkiaFullInterface {

    //电机测坐标
    private static final int NP_AIM_READY = 1000;
    /**
     * The coordinate chain runs NP_AIM_READY, then NP_CHECK_REFLECTOR, then NP_GET_COORD, and ends
     * at state 0.
     */
    private static final int NP_CHECK_REFLECTOR = 1002;
    private static final int NP_GET_COORD = 1003;
    //电机测距
    private static final int PR_ROTATE_READY = 1004;
    /**
     * The distance chain runs PR_ROTATE_READY, PR_CHECK_REFLECTOR, PR_AIM_READY, PR_GET_ANGLE_SD
     * and optionally PR_GET_ANGLE_SD_SECOND, so the numeric order is not the order of the steps.
     */
    private static final int PR_AIM_READY = 1005;
    private static final int PR_CHECK_REFLECTOR = 1006;
    private static final int PR_GET_ANGLE_SD = 1007;
    private static final int PR_GET_ANGLE_SD_SECOND = 1008;

    /**
     * Read at the PR_ROTATE_READY step: when false, the chain stops after the turn and only the
     * listeners are called.
     */
    private boolean tempIsMeasureDist = true;

    /**
     * Hold the station and target raised by hi and hr, used for the preset distance at the
     * reflector-check step; a null here selects the command without a distance.
     */
    private Coordinate tempStation;
    private Coordinate tempTarget;

    public SokkiaMotorInterface() {
        // The three flags go to the parent as given; isSupportMotor then marks this driver as able
        // to drive the motor.
        super(true, true, false);
        isSupportMotor = true;
    }

    /**
     * Left empty, so a call sends nothing and leaves the state unchanged.
     */
    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {

    }

    /**
     * 盘左转盘右
     */
    @Override
    public void requestChangeFace() {
        // Checksummed commands are framed as body, then checkSum of that body, then a closing
        // string; every checksummed send below uses the same framing.
        String str = BradeLioStringConstants.bradeLioString(371);
        sendString2Ts(str + checkSum(str) + BradeLioStringConstants.bradeLioString(387));
    }

    /**
     * 测试按键
     */
    @Override
    public void requestTest() {
        // isTest is set before the measurement starts, so it is already in place when the reply to
        // the measurement arrives.
        isTest = true;
        requestMeasCoord();
    }


    /**
     * 角度转向目标
     *
     * @param target   目标坐标
     * @param hr       目标棱镜高
     * @param locked   是否锁定
     */
    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {
        // The target is raised by the prism height, so the vertical angle points at the prism
        // rather than the ground mark.
        setPresetTarget(new Coordinate(target.getX(), target.getY(), target.getZ() + hr));

        // The station is raised by the configured instrument height, giving the vertical angle its
        // starting point.
        Coordinate stationHi = new Coordinate(
                TsConfig.getInstance().getStation().getX(),
                TsConfig.getInstance().getStation().getY(),
                TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi());
        // The azimuth uses the unraised station, since heights do not change a horizontal
        // direction.
        double h_angle = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), getPresetTarget());
        double v_angle = CoordUtil.getVerAngle(stationHi, getPresetTarget());

        // Radians are turned into a DMS-coded double; multiplying by 10000 and casting to int
        // keeps four decimal digits and truncates the rest, e.g. 123.45309 becomes 1234530.
        double ha_double = CoordUtil.radianToDmsDouble(h_angle, true);
        double va_double = CoordUtil.radianToDmsDouble(v_angle, true);

        String ha_str = CoordUtil.formatDouble2String((int) (ha_double * 10000), 0, 7)
                .replace(BradeLioStringConstants.bradeLioString(397), BradeLioStringConstants.bradeLioString(398));
        String va_str = CoordUtil.formatDouble2String((int) (va_double * 10000), 0, 7)
                .replace(BradeLioStringConstants.bradeLioString(397), BradeLioStringConstants.bradeLioString(398));

        // The turn command is a prefix, the horizontal angle, a separator, the vertical angle and
        // a suffix, then framed with the checksum.
        String str = BradeLioStringConstants.bradeLioString(386) + ha_str + BradeLioStringConstants.bradeLioString(391) + va_str + BradeLioStringConstants.bradeLioString(396);
        sendString2Ts(str + checkSum(str) + BradeLioStringConstants.bradeLioString(387));
        // State 104 marks a turn with no measurement; processSentence answers the turn-done reply
        // in this state by notifying the listeners.
        state = 104;
    }

    /**
     * 电机测量坐标
     *
     * @param isMeasCoord       是否测坐标
     * @param target            目标坐标
     * @param hr                目标棱镜高
     * @param prismType         棱镜类型
     * @param prismName         棱镜名称
     * @param prismConstant     棱镜常数
     */
    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType,
                                      String prismName, double prismConstant) {

        // The same angle calculation as for a plain turn; only the state and status update at the
        // end differ.
        setPresetTarget(new Coordinate(target.getX(), target.getY(), target.getZ() + hr));

        Coordinate stationHi = new Coordinate(
                TsConfig.getInstance().getStation().getX(),
                TsConfig.getInstance().getStation().getY(),
                TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi());
        double h_angle = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), getPresetTarget());
        double v_angle = CoordUtil.getVerAngle(stationHi, getPresetTarget());

        double ha_double = CoordUtil.radianToDmsDouble(h_angle, true);
        double va_double = CoordUtil.radianToDmsDouble(v_angle, true);

        String ha_str = CoordUtil.formatDouble2String((int) (ha_double * 10000), 0, 7)
                .replace(BradeLioStringConstants.bradeLioString(397), BradeLioStringConstants.bradeLioString(398));
        String va_str = CoordUtil.formatDouble2String((int) (va_double * 10000), 0, 7)
                .replace(BradeLioStringConstants.bradeLioString(397), BradeLioStringConstants.bradeLioString(398));

        String str = BradeLioStringConstants.bradeLioString(386) + ha_str + BradeLioStringConstants.bradeLioString(391) + va_str + BradeLioStringConstants.bradeLioString(396);
        sendString2Ts(str + checkSum(str) + BradeLioStringConstants.bradeLioString(387));
        // In NP_AIM_READY, the next reply ending with the turn-done marker triggers the reflector
        // check.
        state = NP_AIM_READY;
        updateStatus(BradeLioStringConstants.bradeLioString(385));
    }

    /**
     * 电机测距
     *
     * @param isFace1           是否为盘左
     * @param isAtrOn           是否开启ATR模式
     * @param isMeasureDist     是否为测距模式
     * @param isReAiming        如果需要测距则测距前是否需要重新照准
     * @param station           测站坐标
     * @param hi                仪器高
     * @param angleDifference   两测站的角度差
     * @param target            目标坐标
     * @param hr                棱镜高
     * @param times             距离测量次数
     * @param prismType         棱镜类型
     * @param prismName         棱镜名称
     * @param prismConstant     棱镜常数
     */
    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming,
                                     Coordinate station, double hi, double angleDifference,
                                     Coordinate target, double hr, int times, PrismTypeEnum prismType,
                                     String prismName, double prismConstant) {

        // Stored before the null check, so the PR_ROTATE_READY step sees it on the shortcut path
        // as well.
        tempIsMeasureDist = isMeasureDist;

        // Kept as given first, so when either point is null the later reflector-check step finds a
        // null and sends the command without a preset distance.
        tempStation = station;
        tempTarget = target;
        if (station == null || target == null) {
            // Without both points there is nothing to turn to: go on at the current pointing as
            // after a turn.
            state = PR_ROTATE_READY;
            // A sentence holding the same marker the turn-done checks look for is fed straight to
            // processSentence; with the state at PR_ROTATE_READY it goes directly to the reflector
            // check or to the listener callback.
            processSentence(new Sentence(BradeLioStringConstants.bradeLioString(390)));
            return;
        }
        // Station and target are raised by hi and hr, so the vertical angle and the expected
        // distance run from the instrument axis to the prism.
        tempStation = new Coordinate(station.getX(), station.getY(), station.getZ() + hi);
        tempTarget = new Coordinate(target.getX(), target.getY(), target.getZ() + hr);

        // angleDifference is added in radians to the azimuth of the unraised points, e.g. 0.5 plus
        // 0.1 gives 0.6.
        double h_angle = CoordUtil.calcAzimuth(station, target) + angleDifference;
        double v_angle = CoordUtil.getVerAngle(tempStation, tempTarget);

        // For the second face the vertical angle is mirrored and the horizontal angle turned half
        // a circle, e.g. v = 1.4 gives 4.883 and h = 0.6 gives 3.742.
        if (!isFace1){
            v_angle = Math.PI * 2 - v_angle;
            h_angle += Math.PI;
        }

        // Both angles are brought into the range from 0 up to but excluding 2π before formatting,
        // e.g. h = 6.5 becomes 0.217 after one subtraction.
        while (v_angle < 0){
            v_angle += Math.PI * 2;
        }
        while (v_angle >= Math.PI * 2){
            v_angle -= Math.PI * 2;
        }

        while (h_angle < 0){
            h_angle += Math.PI * 2;
        }
        while (h_angle >= Math.PI * 2){
            h_angle -= Math.PI * 2;
        }

        // The same DMS coding and four-digit truncation as for the other turn commands.
        double ha_double = CoordUtil.radianToDmsDouble(h_angle, true);
        double va_double = CoordUtil.radianToDmsDouble(v_angle, true);

        String ha_str = CoordUtil.formatDouble2String((int) (ha_double * 10000), 0, 7)
                .replace(BradeLioStringConstants.bradeLioString(397), BradeLioStringConstants.bradeLioString(398));
        String va_str = CoordUtil.formatDouble2String((int) (va_double * 10000), 0, 7)
                .replace(BradeLioStringConstants.bradeLioString(397), BradeLioStringConstants.bradeLioString(398));

        String str = BradeLioStringConstants.bradeLioString(386) + ha_str + BradeLioStringConstants.bradeLioString(391) + va_str + BradeLioStringConstants.bradeLioString(396);
        sendString2Ts(str + checkSum(str) + BradeLioStringConstants.bradeLioString(387));
        // In PR_ROTATE_READY, the turn-done reply decides between the reflector check and ending
        // with the listener callback.
        state = PR_ROTATE_READY;
        updateStatus(BradeLioStringConstants.bradeLioString(385));
    }

    /**
     * 按步骤进行电机测量坐标或测距
     *
     * @param sentence 收到的报文
     */
    @Override
    public void processSentence(Sentence sentence) {
        // The parent handles every sentence first; after that at most one branch below runs,
        // chosen by the current state and the start or end text of the reply.
        super.processSentence(sentence);
        // The turn has finished, so the reflector check command is sent; the distance chain sends
        // the same command.
        if(state == NP_AIM_READY && sentence.getOriginal().endsWith(BradeLioStringConstants.bradeLioString(390))){
            updateStatus(BradeLioStringConstants.bradeLioString(366));
            sendString2Ts(BradeLioStringConstants.bradeLioString(370));
            state = NP_CHECK_REFLECTOR;
            updateStatus(BradeLioStringConstants.bradeLioString(352));
        }else if(state == 104 && sentence.getOriginal().endsWith(BradeLioStringConstants.bradeLioString(390))){
            // 转向完成，在主线程回调
            updateStatus(BradeLioStringConstants.bradeLioString(366));
            // Each listener callback is posted to the main thread on its own.
            for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
                ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
            }
        }else if(state == PR_ROTATE_READY && sentence.getOriginal().endsWith(BradeLioStringConstants.bradeLioString(390))){
            updateStatus(BradeLioStringConstants.bradeLioString(356));
            if(tempIsMeasureDist){
                sendString2Ts(BradeLioStringConstants.bradeLioString(370));
                state = PR_CHECK_REFLECTOR;
                updateStatus(BradeLioStringConstants.bradeLioString(363));
            }else{
                // 不测距时直接回调转向完成
                for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
                    // Unlike the plain-turn branch, the callback runs directly on the thread
                    // calling processSentence.
                    autoPositionListener.onPositionDoneSuccess();
                }
            }
        } else if(state == PR_CHECK_REFLECTOR && sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(395))){
            // A negative limit keeps trailing empty fields, so parts[1] is always the field after
            // the first separator when one is present.
            String[] parts = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(384), -2);
            if(parts.length >= 2 ) {
                // In this chain, bradeLioString(392) in the second field means the reflector was
                // found; a preset distance then goes with the aim command when both points are
                // known.
                if (BradeLioStringConstants.bradeLioString(392).equals(parts[1])) {
                    //瞄准成功
                    String str;
                    if (tempStation != null && tempTarget != null) {
                        // The distance is the 3D one between the raised station and target, so it
                        // runs from the instrument axis to the prism.
                        double presetDistance = CoordUtil.getDistance3D(tempStation, tempTarget);
                        str = "*SJ2 " + CoordUtil.formatDouble2String(presetDistance, 0) + ",";
                    } else {
                        str = BradeLioStringConstants.bradeLioString(344);
                    }
                    sendString2Ts(str + checkSum(str) + BradeLioStringConstants.bradeLioString(387));
                    // In PR_AIM_READY, a reply ending with the marker starts the delayed read of
                    // distance and angles.
                    state = PR_AIM_READY;
                    updateStatus(BradeLioStringConstants.bradeLioString(362));
                } else {
                    // On a failed check the state stays at PR_CHECK_REFLECTOR; the error goes to
                    // setSdAngles as an exception and a short toast is shown.
                    updateStatus(BradeLioStringConstants.bradeLioString(349) + sentence.getOriginal());
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(348), sentence.getOriginal()));
                    ToastUtils.showShort(BradeLioStringConstants.bradeLioString(355));
                }
            }else{
                // A reply with no separator cannot be checked and is reported as a format error.
                updateStatus(BradeLioStringConstants.bradeLioString(359) + sentence.getOriginal());
                setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(358), sentence.getOriginal()));
            }
        } else if(state == NP_CHECK_REFLECTOR && sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(395))){
            //检测棱镜返回
            updateStatus(BradeLioStringConstants.bradeLioString(366));
            String[] parts = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(384), -2);
            if(parts.length >= 2 ){
                // The coordinate chain accepts bradeLioString(394) as success, not the value used
                // by the distance chain.
                if (BradeLioStringConstants.bradeLioString(394).equals(parts[1])){
                    sendString2Ts(BradeLioStringConstants.bradeLioString(365));
                    state = NP_GET_COORD;
                    updateStatus(BradeLioStringConstants.bradeLioString(364));
                } else {
                    updateStatus(BradeLioStringConstants.bradeLioString(347) + sentence.getOriginal());
                    // A failed check is reported through setCoordinate with the raw reply, and the
                    // state stays at NP_CHECK_REFLECTOR.
                    setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(346), sentence.getOriginal()));
                    ToastUtils.showShort(BradeLioStringConstants.bradeLioString(351));
                }
            } else {
                updateStatus(BradeLioStringConstants.bradeLioString(359) + sentence.getOriginal());
                setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(358), sentence.getOriginal()));
            }
        } else if(state == NP_GET_COORD && sentence.getOriginal().startsWith(BradeLioStringConstants.bradeLioString(389))){
            // The follow-up command is sent and the state reset before parsing, so no later reply
            // reaches this branch whatever the parse outcome.
            sendString2Ts(BradeLioStringConstants.bradeLioString(345));
            state = 0;

            // At least seven fields are needed, because x, y and z are read from fields 4, 5 and
            // 6.
            String[] arr = sentence.getOriginal().split(BradeLioStringConstants.bradeLioString(396), -2);
            if(arr.length < 7){
                updateStatus(BradeLioStringConstants.bradeLioString(369) + sentence.getOriginal());
                setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(383), sentence.getOriginal()));
            }else if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(382)) ||
                    sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(380))) {
                // A reply holding either error marker is reported as an exception without trying
                // to parse it.
                updateStatus(BradeLioStringConstants.bradeLioString(336) + sentence.getOriginal());
                setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(340), sentence.getOriginal()));
            } else {
                try {
                    double x = Double.parseDouble(arr[4]);
                    double y = Double.parseDouble(arr[5]);
                    // When the trimmed seventh field equals bradeLioString(398), z is taken as 0
                    // instead of being parsed.
                    double z = arr[6].trim().equals(BradeLioStringConstants.bradeLioString(398)) ? 0 : Double.parseDouble(arr[6]);
                    setCoordinate(x, y, z);
                } catch (NumberFormatException e) {
                    // Any of the three parses can throw here; the raw reply goes into the
                    // exception.
                    e.printStackTrace();
                    setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(357), sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCoordinate(new TsException(BradeLioStringConstants.bradeLioString(381), sentence.getOriginal()));
                }
            }
        } else if(state == PR_AIM_READY && sentence.getOriginal().endsWith(BradeLioStringConstants.bradeLioString(390))){
            // 瞄准完成 需要延迟测量
            ThreadPoolUtil.execute(() -> {
                // Runs on a pool thread after 500 ms, and the state is set there after the send,
                // so a reply arriving before that point does not yet see PR_GET_ANGLE_SD.
                sendString2Ts(BradeLioStringConstants.bradeLioString(343));
                state = PR_GET_ANGLE_SD;
                updateStatus(BradeLioStringConstants.bradeLioString(379));
            }, 500);
        }else if(state == PR_GET_ANGLE_SD || state == PR_GET_ANGLE_SD_SECOND){
            // Only a nak in the first read schedules a retry, and is not reported. The retry is
            // sent from PR_GET_ANGLE_SD alone, so at most one retry follows each aim, and a nak to
            // it reports one failure.
            if (sentence.getOriginal().equals(nak)){
                // Only the first nak schedules a delayed second read of the same command.
                if (state == PR_GET_ANGLE_SD){
                    // 第一次失败后延迟重试一次
                    ThreadPoolUtil.execute(() -> {
                        sendString2Ts(BradeLioStringConstants.bradeLioString(343));
                        state = PR_GET_ANGLE_SD_SECOND;
                        updateStatus(BradeLioStringConstants.bradeLioString(379));
                    }, 500);
                } else {
                    // A nak to the second read ends the attempt with an exception; the state is
                    // not reset here.
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(378), sentence.getOriginal()));
                }

            } else {
                // The state is reset and the follow-up command sent before the checks below, so
                // each early return leaves the chain idle.
                state = 0;
                sendString2Ts(BradeLioStringConstants.bradeLioString(345));

                // Any of these four markers gives the same exception.
                if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(377)) ||
                        sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(382)) ||
                        sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(376)) ||
                        sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(375))
                ) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(339), sentence.getOriginal()));
                    return;
                }

                if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(380))) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(374), sentence.getOriginal()));
                    return;
                }

                if (sentence.getOriginal().contains(BradeLioStringConstants.bradeLioString(373))) {
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(367), sentence.getOriginal()));
                    return;
                }

                try {
                    // Every match of the pattern is replaced before fixed-width slicing, so the
                    // offsets below count positions in the compacted string.
                    String sentenceNoSpace = sentence.getOriginal().replaceAll(BradeLioStringConstants.bradeLioString(393), BradeLioStringConstants.bradeLioString(398));
                    // 按报文长度解析斜距、垂直角、水平角
                    try{
                        // A reply of 24 or more characters holds three 8-character fields: the
                        // slope distance over 10000, then the vertical and horizontal angles over
                        // 100000, e.g. 00123456 gives 12.3456 and 12345300 gives 123.453 in DMS
                        // coding.
                        if (sentenceNoSpace.length() >= 24) {
                            //角度
                            double ha_radian = CoordUtil.dmsDoubleToRadian((Double.parseDouble(sentenceNoSpace.substring(16, 24))) / 100000, true);
                            //竖角度
                            double va_radian = CoordUtil.dmsDoubleToRadian((Double.parseDouble(sentenceNoSpace.substring(8, 16))) / 100000, true);
                            //距离
                            double SD = (Double.parseDouble(sentenceNoSpace.substring(0, 8))) / 10000.0;
                            setSdAngles(SD, ha_radian, va_radian);
                        } else if (sentenceNoSpace.length() >= 21) {
                            //角度
                            double ha_radian = CoordUtil.dmsDoubleToRadian((Double.parseDouble(sentenceNoSpace.substring(14, 21))) / 10000, true);
                            //竖角度
                            double va_radian = CoordUtil.dmsDoubleToRadian((Double.parseDouble(sentenceNoSpace.substring(7, 14))) / 10000, true);
                            //距离
                            double SD = (Double.parseDouble(sentenceNoSpace.substring(0, 7))) / 1000.0;
                            // A reply of 21 to 23 characters holds three 7-character fields: the
                            // distance over 1000 and the angles over 10000, e.g. 0012345 gives
                            // 12.345.
                            setSdAngles(SD, ha_radian, va_radian);
                        } else{
                            // A reply shorter than 21 characters cannot hold the three fields and
                            // is reported as an exception.
                            setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(408), sentence.getOriginal()));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A field that is not a number ends here with its own exception; any other
                        // failure goes to the next handler.
                        setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(407), sentence.getOriginal()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(424), sentence.getOriginal()));
                    }
                } catch (NumberFormatException e) {
                    // These outer handlers catch what the pattern replacement throws, since
                    // failures in slicing and parsing are already caught by the inner handlers.
                    e.printStackTrace();
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(341), sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setSdAngles(new TsException(BradeLioStringConstants.bradeLioString(372), sentence.getOriginal()));
                }
            }
        }
    }
}
