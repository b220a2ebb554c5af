/*
 * Turns measurement requests into command strings for an instrument link, and parses the text
 * replies back into coordinates or into distance-and-angle readings. requestMeasCoord and
 * requestMeasSdAngles send the same command, framed by getCommand with a BCC checksum from getBCC.
 * They differ only in the value they store in the shared state field. processSentence later reads
 * that field to decide whether a reply becomes a coordinate (state 5) or a slope distance with
 * angles (state 10). Configuration and station requests are answered locally by notifying
 * TsListener listeners on the main thread.
 */
package com.solravo.bradelio.protocol.foif;

import static cn.liuyanbing.surveyor.constants.BradeLioStringConstants.bradeLioString;

import blankj.utilcode.util.StringUtils;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.R;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

/**
 * The state and isTest fields, sendString2Ts and the result setters used below are inherited from
 * BradeLio.
 */
public abstract class FoifInterface extends BradeLio {


    @Override
    public void init() {

    }

    @Override
    public void requestMeasCoord() {
        // State 5 makes processSentence treat the next reply as a coordinate. Within this class,
        // state is assigned only here and in requestMeasSdAngles, so it holds until one of them is
        // called again. It is set before sending, so any reply processed after the send sees it.
        state = 5;
        // Sends the same framed command as requestMeasSdAngles, so only the state value decides
        // how processSentence reads the answer.
        sendString2Ts(getCommand(bradeLioString(622)));
    }

    @Override
    public void requestMeasSdAngles() {
        // State 10 routes the reply to setSdAngles instead of the coordinate setters.
        state = 10;
        sendString2Ts(getCommand(bradeLioString(622)));

    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        //精测也当普测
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
        // The flag is set before the measurement starts; nothing in this class reads or clears it.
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
        // The height is stored per target type: REFLECTOR_LESS keeps its own value, and every
        // other target type writes the reflector value.
        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
            TsConfig.getInstance().setRefLessHr(hr);
        } else {
            TsConfig.getInstance().setRefUseHr(hr);
        }
        // The value is saved before listeners are notified, so a listener that reads TsConfig sees
        // the new height. No command goes to the instrument, and success is reported
        // unconditionally.
        TsConfig.getInstance().save();
        // Each listener gets its own post to the main thread; with no listeners registered,
        // nothing is reported.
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
    public void requestSwitchSingleContinuous(boolean isContinuous) {

    }

    @Override
    public void requestSetupStation() {
        // Station setup is reported as succeeded straight away, with nothing sent to the
        // instrument. Each registered listener gets a separate main-thread callback.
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
        // Passes ANY_SURFACE with a prism constant of 0. requestMotorMeasCoord then issues a plain
        // coordinate measurement, so the target, hr and prism details do not reach the instrument.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);

    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // Only PRISM_USER is rejected; every other type, including ANY_SURFACE, is forwarded with
        // a prism constant of 0.
        if (prismType != PrismTypeEnum.PRISM_USER) {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0);
        } else {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                // The failure goes to measCoordinateListeners with an empty second argument. No
                // command is sent, so state keeps its previous value.
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
            }
        }
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr,
                                      PrismTypeEnum prismType, String prismName, double prismConstant) {
        // Motor-driven measurement is reduced to a plain coordinate request: state becomes 5, and
        // the reply is handled like any requestMeasCoord answer.
        requestMeasCoord();
    }


    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {
    }

    @Override
    public void requestAngles() {

    }

    @Override
    public void requestSetTemperaturePressure(boolean isManual,
                                              double temperature, double pressure, double humidity, double ppm) {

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
     * Called for each received sentence; it only parses and reports, and relies on the state left
     * by the last request.
     */
    @Override
    public void processSentence(Sentence sentence) {
        // Replies of 10 characters or fewer are dropped in either state, as are replies that
        // arrive while state holds any value other than 5 or 10. In state 5 a reply is read either
        // as a direct coordinate (markers 621, 620, 619) or as a distance-and-angle reading (627,
        // 626, 625, or a 624 prefix) that setCoordinateBySdHaVa turns into a coordinate.
        if (state == 5 && sentence.getOriginal().length() > 10) {
            // The markers are tested in order and the first match wins, so a reply holding more
            // than one marker is parsed by the earliest branch. Because 619 is caught here, the
            // state-5 distance-and-angle group has no 619 branch.
            if (sentence.getOriginal().contains(bradeLioString(621))
                    || sentence.getOriginal().contains(bradeLioString(620))
                    || sentence.getOriginal().contains(bradeLioString(619))) {
                // Any failure inside this block reaches setCoordinate as a TsException carrying
                // the raw reply. The one exception is when arr has fewer than two parts: then no
                // callback is made at all.
                try {
                    if (sentence.getOriginal().contains(bradeLioString(621))) {
                        // The 614 to 618 replacement normalises the reply before it is split on
                        // 610. Both replaceAll and split treat these strings as regular
                        // expressions. The negative limit keeps trailing empty parts, and arr[1]
                        // is the text after the first delimiter.
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(610), -2);
                        if (arr.length > 1) {
                            // Four parts means three 606 separators. The offsets below treat
                            // xyzArr[0] as empty, that is, arr[1] starting with a separator, and
                            // use only the lengths of xyzArr[1] to xyzArr[3].
                            String[] xyzArr = arr[1].split(bradeLioString(606), -2);
                            if (xyzArr.length == 4) {
                                // Each field is cut together with the separator before it, so that
                                // character is part of what Double.parseDouble reads. For field
                                // lengths 5, 3 and 1, X spans [0,6), Y spans [6,10) and Z spans
                                // [10,12). Values in this branch are divided by 1000.
                                double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 1000;
                                double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 1000;
                                double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 1000;
                                setCoordinate(X, Y, Z);
                            } else {
                                // Without separators, arr[1] is taken as three fields of equal
                                // width. For a 24-character arr[1], w is 8, and X, Y and Z come
                                // from [0,8), [8,16) and [16,24). A length not divisible by 3 is
                                // reported as a TsException with message 597.
                                if (arr[1].length() % 3 == 0) {
                                    int w = arr[1].length() / 3;
                                    double X = Double.parseDouble(arr[1].substring(0, w)) / 1000;
                                    double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 1000;
                                    double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 1000;
                                    setCoordinate(X, Y, Z);
                                } else {
                                    setCoordinate(new TsException(bradeLioString(597), sentence.getOriginal()));
                                }
                            }
                        }
                    } else if (sentence.getOriginal().contains(bradeLioString(620))) {
                        // This branch has the same layout as the 621 branch, but it splits on 609
                        // and scales by 1/10000, so a field reading 123456 gives 12.3456.
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(609), -2);
                        if (arr.length > 1) {
                            String[] xyzArr = arr[1].split(bradeLioString(606), -2);
                            if (xyzArr.length == 4) {
                                double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 10000;
                                double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 10000;
                                double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 10000;
                                setCoordinate(X, Y, Z);
                            } else {
                                if (arr[1].length() % 3 == 0) {
                                    int w = arr[1].length() / 3;
                                    double X = Double.parseDouble(arr[1].substring(0, w)) / 10000;
                                    double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 10000;
                                    double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 10000;
                                    setCoordinate(X, Y, Z);
                                } else {
                                    setCoordinate(new TsException(bradeLioString(597), sentence.getOriginal()));
                                }
                            }
                        }
                    } else if (sentence.getOriginal().contains(bradeLioString(619))) {
                        // For 619 the split is on 608, with the same 1/10000 scale as the 620
                        // branch.
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(608), -2);
                        if (arr.length > 1) {
                            String[] xyzArr = arr[1].split(bradeLioString(606), -2);
                            if (xyzArr.length == 4) {
                                double X = Double.parseDouble(arr[1].substring(0, xyzArr[1].length() + 1)) / 10000;
                                double Y = Double.parseDouble(arr[1].substring(xyzArr[1].length() + 1, xyzArr[1].length() + xyzArr[2].length() + 2)) / 10000;
                                double Z = Double.parseDouble(arr[1].substring(xyzArr[1].length() + xyzArr[2].length() + 2, xyzArr[1].length() + xyzArr[2].length() + xyzArr[3].length() + 3)) / 10000;
                                setCoordinate(X, Y, Z);
                            } else {
                                if (arr[1].length() % 3 == 0) {
                                    int w = arr[1].length() / 3;
                                    double X = Double.parseDouble(arr[1].substring(0, w)) / 10000;
                                    double Y = Double.parseDouble(arr[1].substring(w, w * 2)) / 10000;
                                    double Z = Double.parseDouble(arr[1].substring(w * 2, w * 3)) / 10000;
                                    setCoordinate(X, Y, Z);
                                } else {
                                    setCoordinate(new TsException(bradeLioString(597), sentence.getOriginal()));
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // NumberFormatException must be caught before the general Exception. A field
                    // that does not parse gets message 605. Any other failure, such as a substring
                    // past the end of arr[1], gets message 613.
                    e.printStackTrace();
                    setCoordinate(new TsException(bradeLioString(605), sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCoordinate(new TsException(bradeLioString(613), sentence.getOriginal()));
                }

            } else if (sentence.getOriginal().contains(bradeLioString(627))
                    || sentence.getOriginal().contains(bradeLioString(626))
                    || sentence.getOriginal().contains(bradeLioString(625))
                    || sentence.getOriginal().startsWith(bradeLioString(624))) {

                // These replies carry a distance and a pair of angles. Results reach
                // setCoordinateBySdHaVa as slope distance, horizontal angle and vertical angle, in
                // that order.
                try {
                    if (sentence.getOriginal().contains(bradeLioString(627))) {
                        // For 627 the reply is split on 603: arr[1] is the slope distance, scaled
                        // by 1/1000, and arr[2] holds the two angles. Math.abs drops any sign on
                        // the distance.
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(603), -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 1000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        // angleArr[0] is the vertical angle and angleArr[1] the horizontal one. Both are
                        // packed integers with four implied decimals here, so 1234530 becomes
                        // 123.4530 before conversion. The 626 and 624 branches use five decimals
                        // and a 1/10000 distance scale.
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        // After the 614 to 618 replacement, finding 618 anywhere in arr[2] rejects
                        // the reading with the turning-direction message instead of a result. The
                        // check covers both angles, and it runs after they are parsed, so an
                        // unparsable angle is reported as 605 first.
                        if (arr[2].contains(bradeLioString(618))) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setCoordinateBySdHaVa(SD, hor, v);
                        }

                    } else if (sentence.getOriginal().contains(bradeLioString(626))) {
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(602), -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setCoordinateBySdHaVa(SD, hor, v);
                        }

                    } else if (sentence.getOriginal().contains(bradeLioString(625))) {
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(598), -2);
                        // For 625, arr[1] holds the horizontal distance, arr[2] the angles and
                        // arr[3] the vertical distance, with both distances scaled by 1/1000. The
                        // reply needs at least four parts; otherwise the index error ends in
                        // message 613.
                        double HD = Math.abs(Double.parseDouble(arr[1]) / 1000);
                        double VD = Math.abs(Double.parseDouble(arr[3]) / 1000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            // Slope distance is rebuilt from the two components: HD 3.000 and VD
                            // 4.000 give SD 5.000. Because Math.abs was applied earlier, the signs
                            // of HD and VD do not matter here.
                            double SD = Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2));
                            setCoordinateBySdHaVa(SD, hor, v);
                        }

                    } else if (sentence.getOriginal().startsWith(bradeLioString(624))) {
                        // Unlike the other markers, 624 must appear at the start of the reply. Its
                        // fields sit where they do in the 625 branch.
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(598), -2);
                        double HD = Math.abs(Double.parseDouble(arr[1]) / 10000);
                        double VD = Math.abs(Double.parseDouble(arr[3]) / 10000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setCoordinateBySdHaVa(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            double SD = Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2));
                            setCoordinateBySdHaVa(SD, hor, v);
                        }

                    }
                } catch (NumberFormatException e) {
                    // Errors from this group go through setCoordinateBySdHaVa, the same setter
                    // this group uses for results, with the same 605 and 613 messages as the
                    // direct-coordinate group.
                    e.printStackTrace();
                    setCoordinateBySdHaVa(new TsException(bradeLioString(605), sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCoordinateBySdHaVa(new TsException(bradeLioString(613), sentence.getOriginal()));
                }
            }
        } else if (state == 10 && sentence.getOriginal().length() > 10) {
            // In this state only replies holding one of these markers are handled, and anything
            // else is ignored. Readings, rejections and parse errors all go to setSdAngles.
            if (sentence.getOriginal().contains(bradeLioString(627)) || sentence.getOriginal().contains(bradeLioString(626)) || sentence.getOriginal().contains(bradeLioString(619))
                    || sentence.getOriginal().contains(bradeLioString(625)) || sentence.getOriginal().startsWith(bradeLioString(624))) {
                // The 627, 626, 625 and 624 branches split and scale exactly as in state 5; they
                // differ only in handing results and rejections to setSdAngles.
                try {
                    if (sentence.getOriginal().contains(bradeLioString(627))) {
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(603), -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 1000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setSdAngles(SD, hor, v);
                        }
                    } else if (sentence.getOriginal().contains(bradeLioString(626))) {
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(602), -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setSdAngles(SD, hor, v);
                        }
                    } else if (sentence.getOriginal().contains(bradeLioString(619))) {
                        // In state 10, 619 is read as a slope-distance reply split on 599, with a
                        // 1/10000 distance and five implied angle decimals. In state 5 the same
                        // marker means a direct coordinate.
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(599), -2);
                        double SD = Math.abs(Double.parseDouble(arr[1]) / 10000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            setSdAngles(SD, hor, v);
                        }
                    } else if (sentence.getOriginal().contains(bradeLioString(625))) {
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(598), -2);
                        double HD = Math.abs(Double.parseDouble(arr[1]) / 1000);
                        double VD = Math.abs(Double.parseDouble(arr[3]) / 1000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 10000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 10000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            double SD = Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2));
                            setSdAngles(SD, hor, v);
                        }

                    } else if (sentence.getOriginal().startsWith(bradeLioString(624))) {
                        String[] arr = sentence.getOriginal().replaceAll(bradeLioString(614), bradeLioString(618)).split(bradeLioString(598), -2);
                        double HD = Math.abs(Double.parseDouble(arr[1]) / 10000);
                        double VD = Math.abs(Double.parseDouble(arr[3]) / 10000);
                        String[] angleArr = arr[2].split(bradeLioString(606), -2);
                        double v = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[0]) / 100000, true);
                        double hor = CoordUtil.dmsDoubleToRadian(Double.parseDouble(angleArr[1]) / 100000, true);
                        if (arr[2].contains(bradeLioString(618))) {
                            setSdAngles(new TsException(StringUtils.getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), sentence.getOriginal()));
                        } else {
                            double SD = Math.sqrt(Math.pow(HD, 2) + Math.pow(VD, 2));
                            setSdAngles(SD, hor, v);
                        }
                    }
                } catch (NumberFormatException e) {
                    // A parse failure gives message 605 and any other failure gives 613, both
                    // delivered through setSdAngles.
                    e.printStackTrace();
                    setSdAngles(new TsException(bradeLioString(605), sentence.getOriginal()));
                } catch (Exception e) {
                    e.printStackTrace();
                    setSdAngles(new TsException(bradeLioString(613), sentence.getOriginal()));
                }
            }
        }
    }

    /**
     * The checksum covers only cmd, computed from cmd.getBytes() in the platform default charset.
     * The trailing strings are appended after it and are not part of the checksum.
     */
    private String getCommand(String cmd) {

        String end = bradeLioString(612);

        // command, then BCC checksum, then terminator
        StringBuffer sb = new StringBuffer(cmd).append(getBCC(cmd.getBytes())).append(end);

        // A second trailing string follows the 612 string and is likewise outside the checksum.
        sb.append(bradeLioString(611));
        return sb.toString();
    }

    /**
     * XORs every byte of data into one byte that starts at 0, so an empty array yields 0, and
     * returns the result as decimal text. The method is static and keeps no state between calls.
     */
    public static String getBCC(byte[] data) {

        byte[] BCC = new byte[1];

        int num = 0;

        for (; num < data.length; num++) {
            // XOR does not depend on byte order: for the bytes 0x41 and 0x42, the result is 0x03.
            BCC[0] = (byte) (BCC[0] ^ data[num]);
        }

        // Masking with 0xff reads the byte as unsigned, so 0xC8 gives "200" rather than "-56". The
        // text therefore has one to three digits.
        String decimal = Integer.toString(BCC[0] & 0xff);

        // A one-digit result such as "3" gets the 617 prefix, and a two-digit result gets the 623
        // prefix.
        if (decimal.length() == 1) {
            decimal = bradeLioString(617) + decimal;
        } else if (decimal.length() == 2) {
            decimal = bradeLioString(623) + decimal;
        } else {
            // The value is at most 255, so this branch always keeps all three digits unchanged.
            decimal = decimal.substring(decimal.length() - 3);
        }

        return decimal;
    }
}
