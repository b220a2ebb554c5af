/*
 * Reads and changes instrument state through service proxies from the IMLibClient singleton
 * (ICSVService, IBaseFuncService, ITMCService and IEDMService). Each working request follows the
 * same path. It queues a task with ThreadPoolUtil.execute, checks the connection state, builds the
 * needed proxy and calls it synchronously, then tests Response.isSuccess. It then hands the
 * outcome to every listener in the matching TsListener list through ThreadPoolUtil.executeInMain.
 * init copies the instrument name, serial number, target and prism type, station values and EDM
 * mode into the shared TsConfig singleton and persists them with save. requestSwitchLaser writes
 * its flag to TsConfig only after the device accepts the change. The any-surface and preset-prism
 * motor requests both funnel into requestMotorMeasCoord with a fixed prism label and a constant of
 * 0.0.
 */
package com.solravo.bradelio.protocol.ruide;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;
import com.ruide.aidl.bean.Response;
import com.ruide.aidl.func.IBaseFuncService;
import com.ruide.aidl.func.ICSVService;
import com.ruide.aidl.func.IEDMService;
import com.ruide.aidl.func.ITMCService;
import com.ruide.aidl.para.BAP;
import com.ruide.aidl.para.TMC;
import com.ruide.lib.IMLibClient;

/**
 * BradeLio implementation that talks to the instrument through IMLibClient service proxies.
 * Each implemented request checks the connection, runs the device calls on a pool thread, and
 * reports results to the TsListener lists on the main thread.
 */
public class RuideMotorInterface extends BradeLio {

    /**
     * 初始化全站仪数据
     */
    @Override
    public void init() {
        // Every proxy call below blocks, so the whole read sequence runs on a pool thread. init
        // returns before any value reaches TsConfig, and code that reads TsConfig right after
        // calling init has no guarantee that the new values are there yet.
        ThreadPoolUtil.execute(() -> {
            // The connection is checked once, before any proxy is built. The disconnected branch
            // at the end only notifies InitializeListeners and neither reads nor writes TsConfig.
            if (IMLibClient.getInstance().getConnectState()) {
                // The instrument name and serial number are each applied only when their own read
                // succeeds. A failed read leaves the stored value unchanged and raises no
                // callback.
                ICSVService icsvService = (ICSVService) IMLibClient.getInstance().buildClientFunc(ICSVService.class);
                Response<String> instrumentNameResponse = icsvService.getInstrumentName();
                if (instrumentNameResponse.isSuccess()) {
                    TsConfig.getInstance().setModel(instrumentNameResponse.data);
                }
                Response<Long> instrumentNoResponse = icsvService.getInstrumentNo();
                if (instrumentNoResponse.isSuccess()) {
                    // The numeric serial is stored as its decimal string, so a data value of 12345
                    // is saved as "12345".
                    TsConfig.getInstance().setInstrumentSn(String.valueOf(instrumentNoResponse.data));
                }

                IBaseFuncService ibaseFuncService = (IBaseFuncService) IMLibClient.getInstance().buildClientFunc(IBaseFuncService.class);
                // The target type is read before the prism type and the EDM mode. The prism step
                // tests this response's data, and the EDM switch reads the TsConfig target type
                // set just below.
                Response<BAP.TargetType> targetTypeResponse = ibaseFuncService.getTargetType();
                if (targetTypeResponse.isSuccess()) {
                    // Only BAP_REFL_LESS maps to REFLECTOR_LESS; every other reported target type
                    // is stored as REFLECTOR_USE. If the read fails, the stored target type keeps
                    // its earlier value.
                    if (targetTypeResponse.data == BAP.TargetType.BAP_REFL_LESS) {
                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                    } else {
                        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                    }
                }
                Response<BAP.PrismType> prismTypeResponse = ibaseFuncService.getPrismType();
                // A prism type is stored only when the device reports BAP_REFL_USE, so for a
                // reflectorless target the stored prism type stays as it was. A device prism type
                // without a case here falls to default and changes nothing.
                if (prismTypeResponse.isSuccess() && targetTypeResponse.data == BAP.TargetType.BAP_REFL_USE) {
                    switch (prismTypeResponse.data) {
                        case BAP_PRISM_ROUND:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_ROUND);
                            break;
                        case BAP_PRISM_MINI:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI);
                            break;
                        case BAP_PRISM_TAPE:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_TAPE);
                            break;
                        case BAP_PRISM_360:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360);
                            break;
                        case BAP_PRISM_360_MINI:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360_MINI);
                            break;
                        case BAP_PRISM_MINI_ZERO:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI_ZERO);
                            break;
                        case BAP_PRISM_NDS_TAPE:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_NDS_TAPE);
                            break;
                        case BAP_PRISM_GRZ121_ROUND:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_GRZ121_ROUND);
                            break;
                        case BAP_PRISM_MA_MPR122:
                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MA_MPR122);
                            break;
                        default:
                            break;
                    }
                }

                // The station read fills four TsConfig fields: dn0 goes to station X, de0 to Y,
                // dh0 to Z and dhi to the instrument height. The mapping order matters because X
                // and Y are not named after the device fields.
                ITMCService itmcService = (ITMCService) IMLibClient.getInstance().buildClientFunc(ITMCService.class);
                Response<TMC.Station> stationResponse = itmcService.getStation();
                if (stationResponse.isSuccess()) {
                    TsConfig.getInstance().setStationX(stationResponse.data.dn0);
                    TsConfig.getInstance().setStationY(stationResponse.data.de0);
                    TsConfig.getInstance().setStationZ(stationResponse.data.dh0);
                    TsConfig.getInstance().setHi(stationResponse.data.dhi);
                    // Saving here persists the station together with every value read earlier in
                    // this run, before the EDM step begins.
                    TsConfig.getInstance().save();
                }else {
                    // A failed station read is the only failure inside a connected init that
                    // notifies listeners. The task still goes on to the EDM read and the final
                    // save, so the listeners may hear of the failure while the config is still
                    // being updated.
                    for (TsListener.InitializeListener initializeListener :
                            TsListener.getInstance().initializeListeners) {
                        // Each listener gets its own main-thread task carrying the device's error
                        // message. The lambda can capture stationResponse because it is
                        // effectively final.
                        ThreadPoolUtil.executeInMain(() -> initializeListener.onInitializeFailed(stationResponse.errorMsg));
                    }
                }

                // The device EDM mode is translated to an EdmModeEnum and written with
                // setRefLessSingleEdmConfig. In every case both branches of the target-type test
                // write the same value, so the stored result depends only on the device mode. For
                // example, EDM_SINGLE_LRANGE stores EDM_SINGLE_LONG_RANGE for both REFLECTOR_LESS
                // and REFLECTOR_USE.
                Response<TMC.EdmMode> edmModeResponse = itmcService.getEdmMode();
                if (edmModeResponse.isSuccess()) {
                    switch (edmModeResponse.data) {
                        case EDM_MODE_NOT_USED:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_MODE_NOT_USED);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_MODE_NOT_USED
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_MODE_NOT_USED);
                            }
                            break;
                        // The device name and the stored name differ here: EDM_SINGLE_TAPE becomes
                        // EDM_SINGLE_TAPE_ONCE. A search for the device name alone will not find
                        // the stored value.
                        case EDM_SINGLE_TAPE:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_SINGLE_TAPE_ONCE
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
                            }
                            break;
                        case EDM_SINGLE_STANDARD:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_STANDARD);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_SINGLE_STANDARD
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_STANDARD);
                            }
                            break;
                        case EDM_SINGLE_FAST:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_FAST);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_SINGLE_FAST
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_FAST);
                            }
                            break;
                        case EDM_SINGLE_LRANGE:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_LONG_RANGE);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_SINGLE_LONG_RANGE
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_LONG_RANGE);
                            }
                            break;
                        // EDM_SINGLE_SRANGE is stored as EDM_SINGLE_REF_LESS_LONG_RANGE, not under
                        // a short-range name, so anything reading the config back sees that value.
                        case EDM_SINGLE_SRANGE:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_REF_LESS_LONG_RANGE);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_SINGLE_REF_LESS_LONG_RANGE
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_REF_LESS_LONG_RANGE);
                            }
                            break;
                        case EDM_CONT_STANDARD:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_STANDARD);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_CONT_STANDARD
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_STANDARD);
                            }
                            break;
                        case EDM_CONT_DYNAMIC:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_DYNAMIC);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_CONT_DYNAMIC
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_DYNAMIC);
                            }
                            break;
                        // The device's EDM_CONT_REFLESS is stored under the differently spelled
                        // EDM_CONT_REF_LESS.
                        case EDM_CONT_REFLESS:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_REF_LESS);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_CONT_REF_LESS
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_REF_LESS);
                            }
                            break;
                        case EDM_CONT_FAST:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_FAST);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_CONT_FAST
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_CONT_FAST);
                            }
                            break;
                        case EDM_AVERAGE_IR:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_AVERAGE_IR
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
                            }
                            break;
                        // The device's averaging mode EDM_AVERAGE_SR is stored as
                        // EDM_AVERAGE_REF_LESS. The neighbouring IR and LR averaging modes keep
                        // names closer to the device ones.
                        case EDM_AVERAGE_SR:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_REF_LESS);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_AVERAGE_REF_LESS
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_REF_LESS);
                            }
                            break;
                        case EDM_AVERAGE_LR:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_LONG_RANGE);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_AVERAGE_LONG_RANGE
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_LONG_RANGE);
                            }
                            break;
                        // The two precise modes map to enum values with a TS30 suffix:
                        // EDM_PRECISE_IR becomes EDM_PRECISE_PRISM_TS30, and EDM_PRECISE_TAPE
                        // below becomes EDM_PRECISE_TAPE_TS30.
                        case EDM_PRECISE_IR:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_PRECISE_PRISM_TS30);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_PRECISE_PRISM_TS30
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_PRECISE_PRISM_TS30);
                            }
                            break;
                        case EDM_PRECISE_TAPE:
                            if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_PRECISE_TAPE_TS30);
                            } else {
                                // 有合作目标时,设置红光模式为EDM_PRECISE_TAPE_TS30
                                TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_PRECISE_TAPE_TS30);
                            }
                            break;
                        // A device EDM mode with no case here leaves the stored EDM setting as it
                        // was. A failed EDM read is skipped the same way, with no callback.
                        default:
                            break;
                    }
                }
                // This second save runs even when the station read failed. That way the name,
                // serial, target, prism and EDM values read in this run are persisted in every
                // connected init.
                TsConfig.getInstance().save();
            }else{
                for (TsListener.InitializeListener initializeListener :
                        TsListener.getInstance().initializeListeners) {
                    // The fixed text "Device is disconnected" goes to each InitializeListener on
                    // the main thread. No device call is made.
                    ThreadPoolUtil.executeInMain(() -> initializeListener.onInitializeFailed("Device is disconnected"));
                }
            }
        });
    }

    /**
     * 处理设备发送的帧数据
     * @param sentence
     */
    @Override
    public void processSentence(Sentence sentence) {

    }

    /**
     * 获取测量坐标
     * 仪器测量成功后，会回调TsListener.MeasCoordinateListener接口的onMeasCoordinateSuccess/onMeasCoordinateFailed方法
     */
    @Override
    public void requestMeasCoord() {
        // The measurement has two steps. doMeasure triggers the measurement, and only after it
        // succeeds does getCoordinate read the result. Both calls pass TMC_AUTO_INC as the incline
        // argument.
        ThreadPoolUtil.execute(() -> {
            if (IMLibClient.getInstance().getConnectState()) {
                ITMCService itmcService = (ITMCService) IMLibClient.getInstance().buildClientFunc(ITMCService.class);
                // doMeasure returns a Response<Void>, so only its success flag and error fields
                // are used.
                Response<Void> measureResponse = itmcService.doMeasure(TMC.MeasurePrg.TMC_DEF_DIST, TMC.InclinePrg.TMC_AUTO_INC);
                if (measureResponse.isSuccess()) {
                    // The Coordinate is built with its arguments in the order dN, dE, dH from the
                    // device coordinate. The literal 12000L is passed through unchanged as
                    // getCoordinate's first argument.
                    Response<TMC.Coordinate> coordinateResponse = itmcService.getCoordinate(12000L, TMC.InclinePrg.TMC_AUTO_INC);
                    if (coordinateResponse.isSuccess()) {
                        for (TsListener.MeasCoordinateListener measCoordinateListener :
                                TsListener.getInstance().measCoordinateListeners) {
                            ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateSuccess(new Coordinate(coordinateResponse.data.dN, coordinateResponse.data.dE, coordinateResponse.data.dH)));
                        }
                    }else {
                        for (TsListener.MeasCoordinateListener measCoordinateListener :
                                TsListener.getInstance().measCoordinateListeners) {
                            // Failure text is built as errorCode, a comma, then errorMsg, so code
                            // 5 with message "timeout" gives "5,timeout". Every failure path in
                            // this method passes null as the second argument.
                            ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed(coordinateResponse.errorCode + "," + coordinateResponse.errorMsg, null));
                        }
                    }
                }else {
                    for (TsListener.MeasCoordinateListener measCoordinateListener :
                            TsListener.getInstance().measCoordinateListeners) {
                        // A failed trigger skips getCoordinate entirely and reports the trigger's
                        // own code and message.
                        ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed(measureResponse.errorCode + "," + measureResponse.errorMsg, null));
                    }
                }
            }else {
                for (TsListener.MeasCoordinateListener measCoordinateListener :
                        TsListener.getInstance().measCoordinateListeners) {
                    ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Device is disconnected", null));
                }
            }
        });
    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    /**
     * 获取斜距、水平角和天顶距
     * 仪器测量成功后，会回调TsListener.MeasSdAnglesListener接口的onMeasSdAnglesSuccess/onMeasSdAnglesFailed方法
     */
    @Override
    public void requestMeasSdAngles() {
        // This uses the same trigger-then-read pattern as requestMeasCoord. The read here is
        // getFullMeas, which returns the horizontal angle, vertical angle and slope distance in
        // one response.
        ThreadPoolUtil.execute(() -> {
            if (IMLibClient.getInstance().getConnectState()) {
                ITMCService itmcService = (ITMCService) IMLibClient.getInstance().buildClientFunc(ITMCService.class);
                Response<Void> measureResponse = itmcService.doMeasure(TMC.MeasurePrg.TMC_DEF_DIST, TMC.InclinePrg.TMC_AUTO_INC);
                if (measureResponse.isSuccess()) {
                    Response<TMC.FullMeaBean> fullMeaResponse = itmcService.getFullMeas(12000L, TMC.InclinePrg.TMC_AUTO_INC);
                    if (fullMeaResponse.isSuccess()) {
                        // Horizontal and vertical distance are derived from the slope distance and
                        // vertical angle. Math.sin and Math.cos take radians, so rdVAngle is used
                        // as radians. With slope 100 and rdVAngle π/3, hd = |100·sin(π/3)| ≈ 86.60
                        // and vd = 100·cos(π/3) = 50; with π/2, hd is 100 and vd is about 0.
                        // Math.abs keeps hd non-negative past π, while vd keeps its sign and is
                        // negative between π/2 and 3π/2.
                        double hd = Math.abs(fullMeaResponse.data.rdSlopeDist * Math.sin(fullMeaResponse.data.rdVAngle));
                        double vd = fullMeaResponse.data.rdSlopeDist * Math.cos(fullMeaResponse.data.rdVAngle);

                        for (TsListener.MeasSdAnglesListener measSdAnglesListener :
                                TsListener.getInstance().measSdAnglesListeners) {
                            // The arguments go in this order: horizontal angle, vertical angle,
                            // slope distance, then the horizontal and vertical angle a second
                            // time, then hd and vd. Unlike requestMeasCoord, the failure paths
                            // below pass only errorMsg, without the error code.
                            ThreadPoolUtil.executeInMain(() -> measSdAnglesListener.onMeasSdAnglesSuccess(fullMeaResponse.data.rdHzAngle, fullMeaResponse.data.rdVAngle, fullMeaResponse.data.rdSlopeDist,
                                    fullMeaResponse.data.rdHzAngle, fullMeaResponse.data.rdVAngle, hd, vd));
                        }
                    }else {
                        for (TsListener.MeasSdAnglesListener measSdAnglesListener :
                                TsListener.getInstance().measSdAnglesListeners) {
                            ThreadPoolUtil.executeInMain(() -> measSdAnglesListener.onMeasSdAnglesFailed(fullMeaResponse.errorMsg, null));
                        }
                    }
                }else {
                    for (TsListener.MeasSdAnglesListener measSdAnglesListener :
                            TsListener.getInstance().measSdAnglesListeners) {
                        ThreadPoolUtil.executeInMain(() -> measSdAnglesListener.onMeasSdAnglesFailed(measureResponse.errorMsg, null));
                    }
                }
            }else {
                for (TsListener.MeasSdAnglesListener measSdAnglesListener :
                        TsListener.getInstance().measSdAnglesListeners) {
                    ThreadPoolUtil.executeInMain(() -> measSdAnglesListener.onMeasSdAnglesFailed("Device is disconnected", null));
                }
            }
        });
    }

    /**
     * 获取精准斜距、水平角和天顶距
     *
     * @param isAtrOn
     * @param prismType
     * @param prismName
     * @param userAbsConstant
     */
    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {

    }

    /**
     * 停止上一次的自动测量
     */
    @Override
    public void stopMeasure() {

    }

    /**
     * 测试测量功能
     */
    @Override
    public void requestTest() {
        // The inherited isTest flag is set to true before the coordinate request is queued, and
        // nothing in this class sets it back. requestMeasCoord itself then runs on a pool thread
        // as usual.
        isTest = true;
        requestMeasCoord();
    }

    /**
     * 查询电池电量
     */
    @Override
    public void queryBattery() {

    }

    /**
     * 查询水平角天顶距
     */
    @Override
    public void queryAngles() {

    }

    /**
     * 关机指令
     */
    @Override
    public void powerOff() {

    }

    /**
     * 设置目标高
     *
     * @param hr
     */
    @Override
    public void requestChangeHr(double hr) {

    }

    /**
     * 控制红光开关
     *
     * @param isOn
     */
    @Override
    public void requestSwitchLaser(boolean isOn) {
        // The laser pointer is switched through IEDMService. TsConfig's laser flag is written and
        // saved only after the device reports success, so a failed or disconnected call leaves the
        // stored state as it was.
        ThreadPoolUtil.execute(() -> {
            if (IMLibClient.getInstance().getConnectState()) {
                IEDMService iedmService = (IEDMService) IMLibClient.getInstance().buildClientFunc(IEDMService.class);
                Response<Void> response = iedmService.setLaserPointer(isOn);
                if (response.isSuccess()) {
                    for (TsListener.SwitchLaserListener switchLaserListener :
                            TsListener.getInstance().switchLaserListeners) {
                        // Listener callbacks are posted to the main thread before setLaserOn runs
                        // on the pool thread. A listener that reads TsConfig may therefore see the
                        // flag before or after it changes.
                        ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(isOn));
                    }
                    TsConfig.getInstance().setLaserOn(isOn);
                    TsConfig.getInstance().save();
                }else {
                    for (TsListener.SwitchLaserListener switchLaserListener :
                            TsListener.getInstance().switchLaserListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(response.errorMsg));
                    }
                }
            }else {
                for (TsListener.SwitchLaserListener switchLaserListener :
                        TsListener.getInstance().switchLaserListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed("Device is disconnected"));
                }
            }
        });
    }

    /**
     * 控制导向光激光器
     * 指令用于打开或关闭导向光激光器
     *
     * @param isOn
     */
    @Override
    public void requestSwitchLdp(boolean isOn) {

    }

    /**
     * 设置导向光亮度
     *
     * @param lightPercent
     */
    @Override
    public void requestSetLdpLightPercent(int lightPercent) {

    }

    /**
     * 是否打开ATR
     *
     * @param isOn
     */
    @Override
    public void requestSwitchAtr(boolean isOn) {

    }

    /**
     * 切换盘左盘右,给盘左变盘右,给盘右变盘左
     */
    @Override
    public void requestChangeFace() {

    }

    /**
     * 切换倾斜补偿
     *
     * @param inclineType 倾斜补偿类型
     */
    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {

    }

    /**
     * 设置仪器当前的合作目标类型
     *
     * @param targetType
     */
    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {

    }

    /**
     * 设置当前正使用的棱镜
     *
     * @param prismType       棱镜类型
     * @param userAbsConstant 自定义棱镜常数
     */
    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {

    }

    /**
     * 切换单次、连续状态
     *
     * @param isContinuous true--连续，false--单次
     */
    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {

    }

    /**
     * 设置测站
     */
    @Override
    public void requestSetupStation() {

    }

    /**
     * 设置水平角
     *
     * @param ha
     */
    @Override
    public void requestChangeHa(double ha) {

    }

    /**
     * 命令全站仪转动到目标点方向
     *
     * @param target 转动目标位置
     * @param hr     目标高
     * @param locked 是否锁定
     */
    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {

    }

    /**
     * 命令全站仪转动到指定水平角和天顶距方向
     *
     * @param ha     水平角
     * @param va     天顶距
     * @param locked 是否锁定
     */
    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {

    }

    /**
     * 免棱镜情况下,仪器转动且测量
     *
     * @param isMeasCoord 是否测量坐标
     * @param target      测量目标位置
     * @param hr          目标高
     */
    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
        // The reflectorless request is passed on as PrismTypeEnum.ANY_SURFACE with the label
        // "Prism Less" and a prism constant of 0.0. Any change to requestMotorMeasCoord's
        // parameters must keep this call in step.
        requestMotorMeasCoord(isMeasCoord, target, hr, PrismTypeEnum.ANY_SURFACE, "Prism Less", 0.0);
    }

    /**
     * 在预设棱镜的情况下,仪器转动且测量
     *
     * @param isMeasCoord 是否测量坐标
     * @param target      目标
     * @param hr          目标高
     * @param prismType   棱镜类型
     */
    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
        // PRISM_USER is rejected, since this method takes no constant to pass on. Every other
        // prism type goes to requestMotorMeasCoord with the label "Preset Prism" and constant 0.0.
        if (prismType != PrismTypeEnum.PRISM_USER) {
            requestMotorMeasCoord(isMeasCoord, target, hr, prismType, "Preset Prism", 0.0);
        } else {
            for (TsListener.MeasCoordinateListener measCoordinateListener :
                    TsListener.getInstance().measCoordinateListeners) {
                // The rejection is delivered synchronously on the caller's thread rather than
                // through executeInMain. Its second argument is an empty string, where
                // requestMeasCoord passes null.
                measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", "");
            }
        }
    }

    /**
     * 在指定棱镜情况下,仪器转动且测量
     *
     * @param isMeasCoord   是否测量坐标
     * @param target        目标
     * @param hr            目标高
     * @param prismType     棱镜类型
     * @param prismName     棱镜名称
     * @param prismConstant 棱镜常数
     */
    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    /**
     * 命令全站仪转动定位且测量
     *
     * @param isFace1         是否盘左
     * @param isAtrOn         是否打开ATR
     * @param isMeasureDist   是否测距
     * @param isReAiming      是否重新照准
     * @param station         测站坐标
     * @param hi              仪器高
     * @param angleDifference 角度差
     * @param target          目标位置
     * @param hr              目标高
     * @param times           次数
     * @param prismType       棱镜类型
     * @param prismName       棱镜名称
     * @param prismConstant   棱镜常数
     */
    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    /**
     * 查询水平角天顶距
     */
    @Override
    public void requestAngles() {

    }

    /**
     * 设置大气温度气压
     *
     * @param isManual    是否手动设置
     * @param temperature
     * @param pressure
     * @param humidity
     * @param ppm
     */
    @Override
    public void requestSetTemperaturePressure(boolean isManual, double temperature, double pressure, double humidity, double ppm) {

    }

    /**
     * 获取大气温度气压
     *
     * @param isManual
     */
    @Override
    public void requestGetTemperaturePressure(boolean isManual) {

    }

    /**
     * 设置屏幕显示模式
     *
     * @param screenModeEnum
     */
    @Override
    public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {

    }

    /**
     * 注册
     *
     * @param regCode
     */
    @Override
    public void requestRegister(String regCode) {

    }
}
