/*
 * Drives a Ruide total station through four service proxies built by ServiceRepository, turning
 * app requests into instrument calls and instrument replies into TsConfig values and listener
 * callbacks. Most requests run their instrument calls in a ThreadPoolUtil task and write the
 * results into the TsConfig singleton. They usually call save once the last step succeeds, and
 * post one callback per registered TsListener listener through executeInMain. Measurement requests
 * share isMeasuringLock with the setting requests, which return with no call and no callback while
 * it is set, and share the base class flag isMeasuringContinuously with stopMeasure, which ends a
 * continuous loop. init reads the model, serial, target and prism type, station, EDM mode and tilt
 * setting so that TsConfig starts from the instrument's state.
 */
package com.solravo.bradelio.protocol.ruide;

import android.util.Log;

import blankj.utilcode.util.StringUtils;

import cn.liuyanbing.surveyor.model.util.CUtil;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.bradelio.R;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.ThreadPoolUtil;
import com.solravo.utils.Util;
import com.ruide.aidl.bean.Response;
import com.ruide.aidl.func.IBaseFuncService;
import com.ruide.aidl.func.ICSVService;
import com.ruide.aidl.func.IEDMService;
import com.ruide.aidl.func.ITMCService;
import com.ruide.aidl.para.BAP;
import com.ruide.aidl.para.EDM;
import com.ruide.aidl.para.TMC;
import com.ruide.extension.core.ServiceRepository;

import java.util.Arrays;

/**
 * BradeLio implementation whose request methods map onto ICSVService, IBaseFuncService,
 * ITMCService and IEDMService calls. Results are reported through setCoordinate-style base class
 * methods or TsListener lists, and failure codes are turned into user text by castCode2Message.
 */
public class Ruide340Interface extends BradeLio {

    /**
     * Set while a measurement task runs. Most setting requests return at once while it is set, so
     * they are dropped, not queued. It is set together with the caller's check, before the task
     * starts.
     */
    boolean isMeasuringLock = false;
    /**
     * 控制接口
     */
    ICSVService icsvService;

    /**
     * 常用设置
     */
    IBaseFuncService bapService;
    /**
     * 角度测量设置
     */
    ITMCService itmcService;
    /**
     * 电子测距接口
     */
    IEDMService iedmService;

    /**
     * Builds the four proxies before any request method can run, so those methods use the fields
     * without a null check. It then fixes the tilt limit and the EDM modes the base class offers
     * for this instrument.
     */
    public Ruide340Interface() {
        icsvService = ServiceRepository.getINSTANCE().buildClientFuncProxy(ICSVService.class);
        bapService = ServiceRepository.getINSTANCE().buildClientFuncProxy(IBaseFuncService.class);
        itmcService = ServiceRepository.getINSTANCE().buildClientFuncProxy(ITMCService.class);
        iedmService = ServiceRepository.getINSTANCE().buildClientFuncProxy(IEDMService.class);

        // 4/60 of a degree is four arcminutes; Math.toRadians turns about 0.0667 degrees into
        // about 0.001164 rad, the value handed to setInclineMax.
        setInclineMax(Math.toRadians(4d / 60d));

        // The single-shot lists hold EDM_SINGLE_STANDARD and EDM_AVERAGE_IR, and the continuous
        // lists hold EDM_CONT_STANDARD and EDM_CONT_FAST, the same for reflector and reflectorless
        // use. These are the four modes that cast2RuideEdmMode sends as four distinct NTS modes
        // and that init maps back.
        setSupportRefUseSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_STANDARD, EdmModeEnum.EDM_AVERAGE_IR));
        setSupportRefLessSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_STANDARD, EdmModeEnum.EDM_AVERAGE_IR));

        setSupportRefUseContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_STANDARD, EdmModeEnum.EDM_CONT_FAST));
        setSupportRefLessContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_STANDARD, EdmModeEnum.EDM_CONT_FAST));
    }

    @Override
    public void init() {
        // All reads run in one queued task in a fixed order. The target type is read before the
        // prism and EDM steps because both branch on it. A failed read is skipped and the later
        // reads still run.
        ThreadPoolUtil.executeInQueue(() -> {
            //型号
            Response<String> instrumentNameResponse = icsvService.getInstrumentName();
            // Model and serial are copied only when their read succeeds; otherwise the earlier
            // TsConfig values stay.
            if (instrumentNameResponse.isSuccess()) {
                TsConfig.getInstance().setModel(instrumentNameResponse.data);
            }

            //序列号
            Response<Long> instrumentNoResponse = icsvService.getInstrumentNo();
            // The serial arrives as a Long and is stored as its decimal string, e.g. 123456
            // becomes "123456".
            if (instrumentNoResponse.isSuccess()) {
                TsConfig.getInstance().setInstrumentSn(String.valueOf(instrumentNoResponse.data));
            }

            //模式
            Response<BAP.TargetType> response_TargetType = bapService.getTargetType();
            // Only BAP_REFL_LESS maps to REFLECTOR_LESS; every other reported value is treated as
            // REFLECTOR_USE.
            if (response_TargetType.isSuccess()) {
                if (response_TargetType.data == BAP.TargetType.BAP_REFL_LESS) {
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                } else {
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                }
            }
            //棱镜类型
            Response<BAP.PrismType> prismTypeResponse = bapService.getPrismType();
            // The prism type is applied only when the instrument reports reflector use. A reported
            // prism with no case below leaves the stored refUsePrismType unchanged.
            if (prismTypeResponse.isSuccess() && response_TargetType.data == BAP.TargetType.BAP_REFL_USE) {
                switch (prismTypeResponse.data) {
                    case BAP_PRISM_ROUND: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_ROUND);
                        break;
                    }
                    case BAP_PRISM_MINI: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI);
                        break;
                    }
                    case BAP_PRISM_TAPE: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_TAPE);
                        break;
                    }
                    case BAP_PRISM_360: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360);
                        break;
                    }
                    case BAP_PRISM_360_MINI: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360_MINI);
                        break;
                    }
                    case BAP_PRISM_MINI_ZERO: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI_ZERO);
                        break;
                    }
                    case BAP_PRISM_NDS_TAPE: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_NDS_TAPE);
                        break;
                    }
                    case BAP_PRISM_GRZ121_ROUND: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_GRZ121_ROUND);
                        break;
                    }
                    case BAP_PRISM_MA_MPR122: {
                        TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MA_MPR122);
                        break;
                    }
                }
            }

            //测站设置
            Response<TMC.Station> stationResponse = itmcService.getStation();
            if (stationResponse.isSuccess()) {
                double north = stationResponse.data.dn0;
                double east = stationResponse.data.de0;
                double altitude = stationResponse.data.dh0;
                // The station name is replaced only when at least one coordinate differs from
                // TsConfig as judged by CUtil.isEqual, so reading an unchanged station again keeps
                // its name. dn0, de0 and dh0 go to station X, Y and Z, so X holds north and Y
                // holds east.
                if (!CUtil.isEqual(north, TsConfig.getInstance().getStationX()) ||
                        !CUtil.isEqual(east, TsConfig.getInstance().getStationY()) ||
                        !CUtil.isEqual(altitude, TsConfig.getInstance().getStationZ())) {
                    TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());
                    TsConfig.getInstance().setStationX(north);
                    TsConfig.getInstance().setStationY(east);
                    TsConfig.getInstance().setStationZ(altitude);
                }
                // The instrument height is taken on every successful station read. The angle
                // difference is set to 0, so a later requestSetupStation subtracts nothing from
                // the measured horizontal angle.
                TsConfig.getInstance().setHi(stationResponse.data.dhi);
                TsConfig.getInstance().setAngleDifference(0);
            }
            //用户自定义棱镜常数
            Response<Double> prismCorrResponse = itmcService.getPrismCorr();
            // The instrument's prism correction is stored as the user constant whatever prism type
            // is selected.
            if (prismCorrResponse.isSuccess()) {
                TsConfig.getInstance().setUserAbsConstant(prismCorrResponse.data);
            }

            Response<TMC.EdmModeForNTS> edmModeResponse = itmcService.getEdmModeForNTS();
            if (edmModeResponse.isSuccess()) {
                // Each NTS mode sets three things for the target type TsConfig now holds: the
                // continuous flag, that type's config for the flag, and the active mode copied
                // from that config. The other target type's settings are left alone. E.g.
                // NTS_EDM_MODE_CONT_TRACK in reflectorless mode gives continuously true and
                // refLessContEdmConfig = refLessEdmMode = EDM_CONT_FAST.
                switch (edmModeResponse.data) {
                    case NTS_EDM_MODE_CONT: {
                        TsConfig.getInstance().setContinuously(true);
                        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                            TsConfig.getInstance().setRefLessContEdmConfig(EdmModeEnum.EDM_CONT_STANDARD);
                            TsConfig.getInstance().setRefLessEdmMode(TsConfig.getInstance().getRefLessContEdmConfig());
                        } else {
                            TsConfig.getInstance().setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_STANDARD);
                            TsConfig.getInstance().setRefUseEdmMode(TsConfig.getInstance().getRefUseContEdmConfig());
                        }
                        break;
                    }
                    case NTS_EDM_MODE_CONT_TRACK: {
                        TsConfig.getInstance().setContinuously(true);
                        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                            TsConfig.getInstance().setRefLessContEdmConfig(EdmModeEnum.EDM_CONT_FAST);
                            TsConfig.getInstance().setRefLessEdmMode(TsConfig.getInstance().getRefLessContEdmConfig());
                        } else {
                            TsConfig.getInstance().setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_FAST);
                            TsConfig.getInstance().setRefUseEdmMode(TsConfig.getInstance().getRefUseContEdmConfig());
                        }
                        break;
                    }
                    case NTS_EDM_MODE_AVERAGE: {
                        TsConfig.getInstance().setContinuously(false);
                        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                            TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
                            TsConfig.getInstance().setRefLessEdmMode(TsConfig.getInstance().getRefLessSingleEdmConfig());
                        } else {
                            TsConfig.getInstance().setRefUseSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
                            TsConfig.getInstance().setRefUseEdmMode(TsConfig.getInstance().getRefUseSingleEdmConfig());
                        }
                        break;
                    }
                    // Every mode without its own case, NTS_EDM_MODE_N_TIMES among them, lands here
                    // as EDM_SINGLE_STANDARD. cast2RuideEdmMode maps EDM_SINGLE_STANDARD back to
                    // NTS_EDM_MODE_N_TIMES, so that round trip is stable.
                    default: {
                        TsConfig.getInstance().setContinuously(false);
                        if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                            TsConfig.getInstance().setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_STANDARD);
                            TsConfig.getInstance().setRefLessEdmMode(TsConfig.getInstance().getRefLessSingleEdmConfig());
                        } else {
                            TsConfig.getInstance().setRefUseSingleEdmConfig(EdmModeEnum.EDM_SINGLE_STANDARD);
                            TsConfig.getInstance().setRefUseEdmMode(TsConfig.getInstance().getRefUseSingleEdmConfig());
                        }
                        break;
                    }
                }
            }

            Response<TMC.TiltSwitch> inclineSwitchResponse = itmcService.getInclineSwitch();
            if (inclineSwitchResponse.isSuccess()) {
                // TILT_SWITCH_X reads as single-axis and TILT_SWITCH_OFF as off. Any other value,
                // TILT_SWITCH_XY included, reads as dual, the inverse of the mapping
                // requestChangeIncline sends.
                switch (inclineSwitchResponse.data) {
                    case TILT_SWITCH_X: {
                        TsConfig.getInstance().setInclineType(InclineTypeEnum.SINGLE);
                        break;
                    }
                    case TILT_SWITCH_OFF: {
                        TsConfig.getInstance().setInclineType(InclineTypeEnum.OFF);
                        break;
                    }
                    default: {
                        TsConfig.getInstance().setInclineType(InclineTypeEnum.DUAL);
                        break;
                    }
                }
            }

            // Called once after all reads, so it records whatever succeeded; it still runs when
            // every read failed.
            TsConfig.getInstance().save();

            // Initialize listeners receive onInitializeSuccess after the save whether or not the
            // reads succeeded; this path has no failure callback.
            for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
                ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
            }
        });
    }

    @Override
    public void processSentence(Sentence sentence) {

    }

    /**
     * Measures and reports north, east and height through setCoordinate. The same call works as a
     * toggle: while a continuous run is active it stops that run instead, and while a single
     * measurement is pending it is ignored. The instrument's current EDM mode, not the TsConfig
     * flag, decides between single and continuous.
     */
    @Override
    public void requestMeasCoord() {
        // This check comes before the lock check because the lock stays set for the whole
        // continuous loop. If the lock were checked first, a continuous run could not be stopped
        // from here.
        if (isMeasuringContinuously) {
            stopMeasure();
            return;
        }
        // A new request made while a single measurement is pending is dropped with no callback.
        if (isMeasuringLock) {
            return;
        }
        // Set with the check, before the task starts, so a second request right after this one
        // is dropped. Cleared at the end of the task and also by stopMeasure.
        this.isMeasuringLock = true;

        ThreadPoolUtil.execute(() -> {
            // The EDM mode is read from the instrument on each request, so a mode changed on the
            // instrument itself is honoured. If this read fails, the error goes to setCoordinate
            // and nothing is measured.
            Response<TMC.EdmModeForNTS> edmModeResponse = itmcService.getEdmModeForNTS();
            if (edmModeResponse.isSuccess()) {
                // TMC_DEF_DIST with automatic incline starts the distance measurement; the fetch
                // calls below run only after this start call succeeded.
                Response<Void> measureResponse = itmcService.doMeasure(TMC.MeasurePrg.TMC_DEF_DIST, TMC.InclinePrg.TMC_AUTO_INC);
                if (measureResponse.isSuccess()) {
                    // Only NTS_EDM_MODE_CONT and NTS_EDM_MODE_CONT_TRACK count as continuous; the
                    // averaging and N-times modes take the single-shot branch.
                    boolean isContinuously = (edmModeResponse.data == TMC.EdmModeForNTS.NTS_EDM_MODE_CONT
                            || edmModeResponse.data == TMC.EdmModeForNTS.NTS_EDM_MODE_CONT_TRACK);
                    if (isContinuously) {
                        // Set before the listeners and the loop, so that stopMeasure, whether
                        // called directly or by a second request, ends the loop after its current
                        // fetch.
                        this.isMeasuringContinuously = true;

                        // Each repeat listener gets onRepeatStart once per run, each posted
                        // separately.
                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStart);
                        }

                        Response<TMC.FullMeaBean> fullMeaResponse;

                        // The loop condition is checked again after every fetch, so a stop takes
                        // effect only when the pending getFullMeasForNTS returns. One more
                        // coordinate may therefore be reported after the stop.
                        do {
                            Log.d("requestMeasCoord", "loop_measure");
                            fullMeaResponse = itmcService.getFullMeasForNTS(2000L, TMC.InclinePrg.TMC_AUTO_INC);

                            if (fullMeaResponse.isSuccess()) {
                                setCoordinate(fullMeaResponse.data.dN, fullMeaResponse.data.dE, fullMeaResponse.data.dH);
                            } else {
                                // A failed fetch reports the error and then calls stopMeasure,
                                // which clears the loop flag, sends TMC_STOP and clears the lock,
                                // so the run ends after this iteration.
                                setCoordinate(new TsException(castCode2Message(fullMeaResponse.errorCode, fullMeaResponse.errorMsg)));
                                stopMeasure();
                            }
                        } while (isMeasuringContinuously);
                    } else {
                        // Single-shot run: one fetch gives one result or one error, and no repeat
                        // listener is called.
                        isMeasuringContinuously = false;
                        Response<TMC.FullMeaBean> fullMeaResponse = itmcService
                                .getFullMeasForNTS(2000L, TMC.InclinePrg.TMC_AUTO_INC);
                        if (fullMeaResponse.isSuccess()) {
                            setCoordinate(fullMeaResponse.data.dN, fullMeaResponse.data.dE, fullMeaResponse.data.dH);
                        } else {
                            setCoordinate(new TsException(castCode2Message(fullMeaResponse.errorCode, fullMeaResponse.errorMsg)));
                        }
                    }
                } else {
                    // If the start call fails, nothing is fetched and the start call's own error
                    // code is reported.
                    setCoordinate(new TsException(castCode2Message(measureResponse.errorCode, measureResponse.errorMsg)));
                }
            } else {
                setCoordinate(new TsException(castCode2Message(edmModeResponse.errorCode, edmModeResponse.errorMsg)));
            }

            // Cleared after whichever branch ran has reported, so setting requests and new
            // measurements are accepted again.
            isMeasuringLock = false;
        });
    }

    /**
     * Same sequence, toggle and locking as requestMeasCoord, but each result carries the slope
     * distance, horizontal angle and vertical angle from the full-measurement bean and goes to
     * setSdAngles.
     */
    @Override
    public void requestMeasSdAngles() {
        if (isMeasuringContinuously) {
            stopMeasure();
            return;
        }

        if (isMeasuringLock) {
            return;
        }
        this.isMeasuringLock = true;
        ThreadPoolUtil.execute(() -> {
            Response<TMC.EdmModeForNTS> edmModeResponse = itmcService.getEdmModeForNTS();
            if (edmModeResponse.isSuccess()) {
                Response<Void> measureResponse = itmcService.doMeasure(TMC.MeasurePrg.TMC_DEF_DIST, TMC.InclinePrg.TMC_AUTO_INC);
                if (measureResponse.isSuccess()) {
                    boolean isContinuously = (edmModeResponse.data == TMC.EdmModeForNTS.NTS_EDM_MODE_CONT
                            || edmModeResponse.data == TMC.EdmModeForNTS.NTS_EDM_MODE_CONT_TRACK);
                    if (isContinuously) {
                        this.isMeasuringContinuously = true;

                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStart);
                        }

                        Response<TMC.FullMeaBean> fullMeaResponse;
                        do {
                            Log.d("requestMeasSdAngles", "loop_measure");
                            fullMeaResponse = itmcService.getFullMeasForNTS(2000L, TMC.InclinePrg.TMC_AUTO_INC);
                            if (fullMeaResponse.isSuccess()) {
                                setSdAngles(fullMeaResponse.data.rdSlopeDist, fullMeaResponse.data.rdHzAngle, fullMeaResponse.data.rdVAngle);
                            } else {
                                // rdSlopeDist, rdHzAngle and rdVAngle are passed in that order on
                                // success. A failure inside the loop reports the error and stops
                                // the run, as in requestMeasCoord.
                                setSdAngles(new TsException(castCode2Message(fullMeaResponse.errorCode, fullMeaResponse.errorMsg)));
                                stopMeasure();
                            }
                        } while (isMeasuringContinuously);
                    } else {
                        isMeasuringContinuously = false;
                        Response<TMC.FullMeaBean> fullMeaResponse = itmcService
                                .getFullMeasForNTS(2000L, TMC.InclinePrg.TMC_AUTO_INC);
                        if (fullMeaResponse.isSuccess()) {
                            setSdAngles(fullMeaResponse.data.rdSlopeDist, fullMeaResponse.data.rdHzAngle, fullMeaResponse.data.rdVAngle);
                        } else {
                            setSdAngles(new TsException(castCode2Message(fullMeaResponse.errorCode, fullMeaResponse.errorMsg)));
                        }
                    }
                } else {
                    setSdAngles(new TsException(castCode2Message(measureResponse.errorCode, measureResponse.errorMsg)));
                }
            } else {
                setSdAngles(new TsException(castCode2Message(edmModeResponse.errorCode, edmModeResponse.errorMsg)));
            }

            // Requests dropped while the lock was held are not replayed; clearing it only lets new
            // ones through.
            isMeasuringLock = false;
        });
    }

    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {
        requestMeasSdAngles();
    }

    /**
     * The same flow a third time; each fetch reports both the polar values and the coordinates
     * through setSdAnglesCoordinate.
     */
    @Override
    public void requestMeasSdAnglesCoordinate() {
        if (isMeasuringContinuously) {
            stopMeasure();
            return;
        }

        if (isMeasuringLock) {
            return;
        }
        this.isMeasuringLock = true;
        ThreadPoolUtil.execute(() -> {
            Response<TMC.EdmModeForNTS> edmModeResponse = itmcService.getEdmModeForNTS();
            if (edmModeResponse.isSuccess()) {
                Response<Void> measureResponse = itmcService.doMeasure(TMC.MeasurePrg.TMC_DEF_DIST, TMC.InclinePrg.TMC_AUTO_INC);
                if (measureResponse.isSuccess()) {
                    boolean isContinuously = (edmModeResponse.data == TMC.EdmModeForNTS.NTS_EDM_MODE_CONT
                            || edmModeResponse.data == TMC.EdmModeForNTS.NTS_EDM_MODE_CONT_TRACK);
                    if (isContinuously) {
                        this.isMeasuringContinuously = true;

                        for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                            ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStart);
                        }

                        Response<TMC.FullMeaBean> fullMeaResponse;
                        do {
                            Log.d("requestMeasSdAnglesCoordinate", "loop_measure");
                            fullMeaResponse = itmcService.getFullMeasForNTS(2000L, TMC.InclinePrg.TMC_AUTO_INC);
                            if (fullMeaResponse.isSuccess()) {
                                // Six values per fetch in this order: slope distance, horizontal
                                // angle, vertical angle, then dN, dE, dH.
                                setSdAnglesCoordinate(fullMeaResponse.data.rdSlopeDist, fullMeaResponse.data.rdHzAngle, fullMeaResponse.data.rdVAngle, fullMeaResponse.data.dN, fullMeaResponse.data.dE, fullMeaResponse.data.dH);
                            } else {
                                // As in the other measuring loops, a failed fetch reports its
                                // error and stops the continuous run.
                                setSdAnglesCoordinate(new TsException(castCode2Message(fullMeaResponse.errorCode, fullMeaResponse.errorMsg)));
                                stopMeasure();
                            }
                        } while (isMeasuringContinuously);
                    } else {
                        isMeasuringContinuously = false;
                        Response<TMC.FullMeaBean> fullMeaResponse = itmcService
                                .getFullMeasForNTS(2000L, TMC.InclinePrg.TMC_AUTO_INC);
                        if (fullMeaResponse.isSuccess()) {
                            setSdAnglesCoordinate(fullMeaResponse.data.rdSlopeDist, fullMeaResponse.data.rdHzAngle, fullMeaResponse.data.rdVAngle, fullMeaResponse.data.dN, fullMeaResponse.data.dE, fullMeaResponse.data.dH);
                        } else {
                            setSdAnglesCoordinate(new TsException(castCode2Message(fullMeaResponse.errorCode, fullMeaResponse.errorMsg)));
                        }
                    }
                } else {
                    setSdAnglesCoordinate(new TsException(castCode2Message(measureResponse.errorCode, measureResponse.errorMsg)));
                }
            } else {
                setSdAnglesCoordinate(new TsException(castCode2Message(edmModeResponse.errorCode, edmModeResponse.errorMsg)));
            }

            isMeasuringLock = false;
        });
    }

    /**
     * Ends a continuous run and tells the instrument to stop. The loop flag is cleared at once on
     * the calling thread, while the TMC_STOP command and the listener callbacks run in a worker
     * task.
     */
    @Override
    public void stopMeasure() {
        // Cleared before the task starts, so a running measurement loop sees it at its next
        // condition check even if the stop command is slow or fails.
        isMeasuringContinuously = false;
        ThreadPoolUtil.execute(() -> {
            Response<Void> stopResponse = itmcService.doMeasure(TMC.MeasurePrg.TMC_STOP, TMC.InclinePrg.TMC_AUTO_INC);
            if (stopResponse.isSuccess()) {
                // onRepeatStop goes out only when the stop command succeeds. A failed stop sends
                // no callback, but the loop flag is already cleared.
                for (TsListener.RepeatMeasureListener repeatMeasureListener : TsListener.getInstance().repeatMeasureListeners) {
                    ThreadPoolUtil.executeInMain(repeatMeasureListener::onRepeatStop);
                }
            }

            // Released whether or not the stop command succeeded, so setting requests are accepted
            // again.
            isMeasuringLock = false;
        });
    }

    @Override
    public void requestTest() {
        // Sets the base class isTest flag and then takes the normal coordinate path, including its
        // toggle and lock checks.
        isTest = true;
        requestMeasCoord();
    }

    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {
        // Runs without checking isMeasuringLock, so angles can be polled during a measurement. The
        // reading goes to the base class through refreshHaVa and refreshIncline, not to a
        // listener.
        ThreadPoolUtil.executeInQueue(() -> {
            Response<TMC.Angle> getAngle1Resp = itmcService.getAngle1(TMC.InclinePrg.TMC_AUTO_INC);
            if (!getAngle1Resp.isSuccess()) {
                // A failure is only logged here; no exception is passed on to the base class.
                Log.d("queryAngles_error", castCode2Message(getAngle1Resp.errorCode, getAngle1Resp.errorMsg));
            }

            // Only a good reading, or 1283 (tilt out of range), which still carries it, is shown;
            // any other error (hardware not registered, a timeout) has no reading.
            if (getAngle1Resp.isSuccess() || getAngle1Resp.errorCode == 1283) {
                TMC.Angle data = getAngle1Resp.data;

                // Horizontal and vertical angles are refreshed before the incline, so both come
                // from the same getAngle1 reading.
                refreshHaVa(data.dHz, data.dV);
                Log.d("refreshIncline", Util.radianToDmsString(data.incline.dLengthIncline, 6, false) + "," + Util.radianToDmsString(data.incline.dCrossIncline, 6, false));
                // 1283: incline out of range
                lengthInclineOutOfRange = (getAngle1Resp.errorCode == 1283);
                // Both axes get the same flag value: a successful read clears both flags and a
                // 1283 read sets both.
                crossInclineOutOfRange = (getAngle1Resp.errorCode == 1283);
                // The cross incline is negated before refreshIncline, e.g. a reported 0.0005 rad
                // becomes -0.0005 rad; the length incline passes unchanged.
                refreshIncline(data.incline.dLengthIncline, -1.0 * data.incline.dCrossIncline);
            }
        });
    }

    @Override
    public void powerOff() {

    }

    /**
     * Sends the reflector height to the instrument. TsConfig's hr changes only after the
     * instrument accepts it, and each change listener receives the height that was sent. The value
     * is not written into refUseHr or refLessHr here.
     */
    @Override
    public void requestChangeHr(double hr) {
        // While a measurement holds the lock the request is dropped with no callback, so a caller
        // waiting on a listener hears nothing.
        if (isMeasuringLock) {
            return;
        }

        ThreadPoolUtil.executeInQueue(() -> {
            Response<Void> changeHrResponse = itmcService.setHeight(hr);
            if (changeHrResponse.isSuccess()) {
                TsConfig.getInstance().setHr(hr);
                TsConfig.getInstance().save();
                for (TsListener.ChangeHrListener changeHrListener : TsListener.getInstance().changeHrListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeHrListener.onChangeHrSuccess(hr));
                }
            } else {
                for (TsListener.ChangeHrListener changeHrListener : TsListener.getInstance().changeHrListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeHrListener.onChangeHrFailed(castCode2Message(changeHrResponse.errorCode, changeHrResponse.errorMsg)));
                }
            }
        });
    }

    @Override
    public void requestSwitchLaser(boolean isOn) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            // On success the listeners are posted before laserOn is stored and saved, the reverse
            // of the order the other setting requests use.
            Response<Void> voidResponse = iedmService.setLaserPointer(isOn);
            if (voidResponse.isSuccess()) {
                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(isOn));
                }

                TsConfig.getInstance().setLaserOn(isOn);
                TsConfig.getInstance().save();
            } else {
                for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserFailed(castCode2Message(voidResponse.errorCode, voidResponse.errorMsg)));
                }
            }
        });
    }

    /**
     * Turning on chooses one of five plummet intensity levels from the stored ldpLightPercent;
     * turning off sends EDM_LASER_PLUMMET_INTEN_OFF. The on/off state is stored only after the
     * instrument accepts the command.
     */
    @Override
    public void requestSwitchLdp(boolean isOn) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<Void> voidResponse;

            if (isOn) {
                // The percent bands are 20 wide: below 20 is level 1, 20–39 level 2, 40–59 level
                // 3, 60–79 level 4, and 80 or more level 5. E.g. 45 gives INTEN_3; values outside
                // 0–100 fall into level 1 or level 5.
                if (TsConfig.getInstance().getLdpLightPercent() < 20) {
                    voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_1);
                } else if (TsConfig.getInstance().getLdpLightPercent() < 40) {
                    voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_2);
                } else if (TsConfig.getInstance().getLdpLightPercent() < 60) {
                    voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_3);
                } else if (TsConfig.getInstance().getLdpLightPercent() < 80) {
                    voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_4);
                } else {
                    voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_5);
                }
            } else {
                voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_OFF);
            }

            if (voidResponse.isSuccess()) {
                TsConfig.getInstance().setLdpOn(isOn);
                TsConfig.getInstance().save();
                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpSuccess(isOn));
                }
            } else {
                for (TsListener.SwitchLdpListener switchLdpListener : TsListener.getInstance().switchLdpListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchLdpListener.onSwitchLdpFailed(castCode2Message(voidResponse.errorCode, voidResponse.errorMsg)));
                }
            }
        });
    }

    /**
     * Sends the intensity for lightPercent using the same 20-point bands as requestSwitchLdp,
     * whatever the stored on/off state. On success it stores the exact percent, not the level.
     */
    @Override
    public void requestSetLdpLightPercent(int lightPercent) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<Void> voidResponse;

            // E.g. 61 and 79 both send INTEN_4 but are saved as 61 and 79.
            if (lightPercent < 20) {
                voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_1);
            } else if (lightPercent < 40) {
                voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_2);
            } else if (lightPercent < 60) {
                voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_3);
            } else if (lightPercent < 80) {
                voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_4);
            } else {
                voidResponse = iedmService.SetLaserPlummet(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_5);
            }

            if (voidResponse.isSuccess()) {
                TsConfig.getInstance().setLdpLightPercent(lightPercent);
                TsConfig.getInstance().save();

                for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentSuccess(lightPercent));
                }
            } else {
                for (TsListener.SetLdpLightPercentListener setLdpLightPercentListener : TsListener.getInstance().setLdpLightPercentListeners) {
                    ThreadPoolUtil.executeInMain(() -> setLdpLightPercentListener.onSetLdpLightPercentFailed(castCode2Message(voidResponse.errorCode, voidResponse.errorMsg)));
                }
            }
        });
    }

    @Override
    public void requestSwitchAtr(boolean isOn) {

    }

    @Override
    public void requestChangeFace() {

    }

    /**
     * Maps the app incline type to the instrument tilt switch and stores the requested type only
     * after setInlineSwitch succeeds.
     */
    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            TMC.TiltSwitch tiltSwitch;
            // OFF and SINGLE have their own cases; DUAL and any other value send TILT_SWITCH_XY.
            // Because init reads TILT_SWITCH_X as SINGLE and other non-OFF values as DUAL, the
            // three types survive a round trip.
            switch (inclineType) {
                case OFF: {
                    tiltSwitch = TMC.TiltSwitch.TILT_SWITCH_OFF;
                    break;
                }
                case SINGLE: {
                    tiltSwitch = TMC.TiltSwitch.TILT_SWITCH_X;
                    break;
                }
                default: {
                    tiltSwitch = TMC.TiltSwitch.TILT_SWITCH_XY;
                    break;
                }
            }
            Response<Void> inclineSwitchResponse = itmcService.setInlineSwitch(tiltSwitch);
            if (inclineSwitchResponse.isSuccess()) {
                TsConfig.getInstance().setInclineType(inclineType);
                TsConfig.getInstance().save();
                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineSuccess(inclineType));
                }
            } else {
                for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed(castCode2Message(inclineSwitchResponse.errorCode, inclineSwitchResponse.errorMsg)));
                }
            }
        });
    }

    /**
     * Switches between reflectorless and reflector use as a chain of instrument calls. Each step
     * runs only if the one before it succeeded, and the first failure is reported with that step's
     * error code while the later steps are skipped. The base class temp fields carry the mode,
     * prism, constant and height between steps.
     */
    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            /**
             * 切换模式
             */
            if (targetType == TargetTypeEnum.REFLECTOR_LESS) {

                // In this branch the prism is ANY_SURFACE, and the EDM mode to restore is the one
                // last stored for reflectorless use.
                tempPrismType = PrismTypeEnum.ANY_SURFACE;

                tempEdmMode = TsConfig.getInstance().getRefLessEdmMode();

                // The reflectorless height is reset to 0 only when switching from reflector use; a
                // switch made while already reflectorless keeps the stored height.
                if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS) {
                    TsConfig.getInstance().setRefLessHr(0);
                }

                Response<Void> targetTypeResponse = bapService.setTargetType(BAP.TargetType.BAP_REFL_LESS);
                if (targetTypeResponse.isSuccess()) {
                    // TsConfig's target type changes as soon as the instrument accepts the switch,
                    // before the EDM mode and height are set. If a later step fails, TsConfig
                    // keeps the new type and the failure listeners are called.
                    TsConfig.getInstance().setTargetType(targetType);

                    //重新设置测量模式
                    Response<Void> setEdmModeForNTSResponse = itmcService.setEdmModeForNTS(cast2RuideEdmMode(tempEdmMode));
                    if (setEdmModeForNTSResponse.isSuccess()) {
                        // The continuous flag follows the restored mode, e.g. EDM_CONT_FAST gives
                        // true and EDM_AVERAGE_IR gives false.
                        TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());

                        // The height is read after the possible reset above, so a switch from
                        // reflector use sends 0.
                        tempHr = TsConfig.getInstance().getRefLessHr();

                        //重新设置高度
                        Response<Void> changeHrResponse = itmcService.setHeight(tempHr);
                        if (changeHrResponse.isSuccess()) {
                            TsConfig.getInstance().setHr(tempHr);
                            // Save runs only once the target, EDM mode and height steps have all
                            // succeeded.
                            TsConfig.getInstance().save();
                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                            }
                        } else {
                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(changeHrResponse.errorCode, changeHrResponse.errorMsg)));
                            }
                        }
                    } else {
                        for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(setEdmModeForNTSResponse.errorCode, setEdmModeForNTSResponse.errorMsg)));
                        }
                    }

                } else {
                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(targetTypeResponse.errorCode, targetTypeResponse.errorMsg)));
                    }
                }
            } else {
                // Reflector steps in order: target type, prism constant, EDM mode, height. The EDM
                // mode and prism type restored are the ones last stored for reflector use.
                Response<Void> targetTypeResponse = bapService.setTargetType(BAP.TargetType.BAP_REFL_USE);
                if (targetTypeResponse.isSuccess()) {
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);

                    tempEdmMode = TsConfig.getInstance().getRefUseEdmMode();
                    tempPrismType = TsConfig.getInstance().getRefUsePrismType();

                    //重新设置棱镜模式
                    Response<Void> setPrismResponse;
                    // A built-in prism sends its own getAbsConstant. PRISM_USER sends the stored
                    // user constant, which is also kept in tempUserAbsConstant.
                    if (tempPrismType != PrismTypeEnum.PRISM_USER) {
                        setPrismResponse = itmcService.setPrismCorr(tempPrismType.getAbsConstant());
                    } else {
                        tempUserAbsConstant = TsConfig.getInstance().getUserAbsConstant();
                        setPrismResponse = itmcService.setPrismCorr(tempUserAbsConstant);
                    }
                    if (setPrismResponse.isSuccess()) {
                        //重新设置测量模式
                        Response<Void> setEdmModeForNTSResponse = itmcService.setEdmModeForNTS(cast2RuideEdmMode(tempEdmMode));
                        if (setEdmModeForNTSResponse.isSuccess()) {
                            TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());

                            // Reflector use restores refUseHr, which this method never resets,
                            // unlike the reflectorless height.
                            tempHr = TsConfig.getInstance().getRefUseHr();

                            //重新设置高度
                            Response<Void> changeHrResponse = itmcService.setHeight(tempHr);
                            if (changeHrResponse.isSuccess()) {
                                TsConfig.getInstance().setHr(tempHr);
                                TsConfig.getInstance().save();
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
                                }
                            } else {
                                for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(changeHrResponse.errorCode, changeHrResponse.errorMsg)));
                                }
                            }
                        } else {
                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(setEdmModeForNTSResponse.errorCode, setEdmModeForNTSResponse.errorMsg)));
                            }
                        }
                    } else {
                        for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                            ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(setPrismResponse.errorCode, setPrismResponse.errorMsg)));
                        }
                    }

                } else {
                    for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener.onSwitchTargetTypeFailed(castCode2Message(targetTypeResponse.errorCode, targetTypeResponse.errorMsg)));
                    }
                }
            }
        });
    }

    /**
     * Changes the prism type and switches the target type when needed. The current target type is
     * read from the instrument, not from TsConfig, and written into TsConfig first. Four cases
     * follow: reflectorless to a prism, reflectorless staying reflectorless, reflector to
     * ANY_SURFACE, and reflector to another prism.
     */
    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<BAP.TargetType> targetTypeResponse = bapService.getTargetType();
            if (targetTypeResponse.isSuccess()) {
                //当前是无棱镜模式
                if (targetTypeResponse.data == BAP.TargetType.BAP_REFL_LESS) {
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                    //设置有棱镜模式
                    if (prismType != PrismTypeEnum.ANY_SURFACE) {
                        // Any prism other than ANY_SURFACE needs reflector use, so the target
                        // type, EDM mode, prism constant and height are set in that order, each
                        // only after the one before it succeeded.
                        Response<Void> setTargetResp = bapService.setTargetType(BAP.TargetType.BAP_REFL_USE);
                        if (setTargetResp.isSuccess()) {
                            TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                            //重新设置测量模式
                            tempEdmMode = TsConfig.getInstance().getRefUseEdmMode();

                            Response<Void> setEdmModeForNTSResponse = itmcService.setEdmModeForNTS(cast2RuideEdmMode(tempEdmMode));
                            if (setEdmModeForNTSResponse.isSuccess()) {
                                TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());

                                Response<Void> setPrismCorrResp;
                                // For PRISM_USER the given constant is sent, and it is stored as
                                // the user constant before the reply is checked, so TsConfig keeps
                                // it whether or not the instrument accepts it.
                                if (prismType == PrismTypeEnum.PRISM_USER) {
                                    // Sent in mm as passed, as the built-in constants are.
                                    setPrismCorrResp = itmcService.setPrismCorr(userAbsConstant);
                                    TsConfig.getInstance().setUserAbsConstant(userAbsConstant);
                                } else {
                                    setPrismCorrResp = itmcService.setPrismCorr(prismType.getAbsConstant());
                                }
                                if (setPrismCorrResp.isSuccess()) {
                                    // The new prism type is stored once the constant is accepted,
                                    // before the height step; save waits until the height
                                    // succeeds.
                                    TsConfig.getInstance().setRefUsePrismType(prismType);

                                    tempHr = TsConfig.getInstance().getRefUseHr();

                                    //重新设置高度
                                    Response<Void> changeHrResponse = itmcService.setHeight(tempHr);
                                    if (changeHrResponse.isSuccess()) {
                                        TsConfig.getInstance().setHr(tempHr);
                                        TsConfig.getInstance().save();
                                        for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                            ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                                        }
                                    } else {
                                        for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                            ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(changeHrResponse.errorCode, changeHrResponse.errorMsg)));
                                        }
                                    }
                                } else {
                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(setPrismCorrResp.errorCode, setPrismCorrResp.errorMsg)));
                                    }
                                }
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(setEdmModeForNTSResponse.errorCode, setEdmModeForNTSResponse.errorMsg)));
                                }
                            }
                        } else {
                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(setTargetResp.errorCode, setTargetResp.errorMsg)));
                            }
                        }
                    } else {//无棱镜模式
                        // Reflectorless with ANY_SURFACE already match, so success is reported
                        // with no instrument call and no TsConfig write beyond the target type
                        // above.
                        for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                            ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                        }
                    }
                } else {//当前有棱镜模式
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);

                    // ANY_SURFACE on a reflector setup switches to reflectorless: target type
                    // first, then EDM mode, then height.
                    if (prismType == PrismTypeEnum.ANY_SURFACE) {
                        Response<Void> setTargetResp = bapService.setTargetType(BAP.TargetType.BAP_REFL_LESS);
                        if (setTargetResp.isSuccess()) {
                            TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                            tempEdmMode = TsConfig.getInstance().getRefLessEdmMode();
                            //重新设置测量模式
                            Response<Void> setEdmModeForNTSResponse = itmcService.setEdmModeForNTS(cast2RuideEdmMode(tempEdmMode));
                            if (setEdmModeForNTSResponse.isSuccess()) {
                                TsConfig.getInstance().setContinuously(tempEdmMode.isContinue());

                                // On this path the reflectorless height is always set to 0,
                                // stored, and sent as the instrument height.
                                tempHr = 0;
                                TsConfig.getInstance().setRefLessHr(tempHr);

                                //重新设置高度
                                Response<Void> changeHrResponse = itmcService.setHeight(tempHr);
                                if (changeHrResponse.isSuccess()) {
                                    TsConfig.getInstance().setHr(tempHr);
                                    TsConfig.getInstance().save();
                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                                    }
                                } else {
                                    for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                        ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(changeHrResponse.errorCode, changeHrResponse.errorMsg)));
                                    }
                                }
                            } else {
                                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(setEdmModeForNTSResponse.errorCode, setEdmModeForNTSResponse.errorMsg)));
                                }
                            }
                        } else {
                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(setTargetResp.errorCode, setTargetResp.errorMsg)));
                            }
                        }
                    } else {
                        // Staying on a reflector only needs the new prism constant; the EDM mode
                        // and height are left as they are.
                        Response<Void> setPrismCorrResp;
                        if (prismType == PrismTypeEnum.PRISM_USER) {
                            setPrismCorrResp = itmcService.setPrismCorr(userAbsConstant);
                            TsConfig.getInstance().setUserAbsConstant(userAbsConstant);
                        } else {
                            setPrismCorrResp = itmcService.setPrismCorr(prismType.getAbsConstant());
                        }
                        if (setPrismCorrResp.isSuccess()) {
                            TsConfig.getInstance().setRefUsePrismType(prismType);
                            TsConfig.getInstance().save();
                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                            }
                        } else {
                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(setPrismCorrResp.errorCode, setPrismCorrResp.errorMsg)));
                            }
                        }
                    }
                }
            } else {
                for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                    ThreadPoolUtil.executeInMain(() -> changePrismTypeListener.onChangePrismTypeFailed(castCode2Message(targetTypeResponse.errorCode, targetTypeResponse.errorMsg)));
                }
            }
        });
    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {

    }

    /**
     * Chooses the stored continuous or single EDM config for the target type the instrument
     * reports and sends it. On success it records the continuous flag and the active mode for that
     * target type.
     */
    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<BAP.TargetType> targetTypeResponse = bapService.getTargetType();
            if (targetTypeResponse.isSuccess()) {
                if (targetTypeResponse.data == BAP.TargetType.BAP_REFL_LESS) {
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
                    // E.g. reflector use with isContinuous true sends refUseContEdmConfig; if that
                    // holds EDM_CONT_FAST, the instrument gets NTS_EDM_MODE_CONT_TRACK.
                    if (isContinuous) {
                        tempEdmMode = TsConfig.getInstance().getRefLessContEdmConfig();
                    } else {
                        tempEdmMode = TsConfig.getInstance().getRefLessSingleEdmConfig();
                    }
                } else {
                    TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
                    if (isContinuous) {
                        tempEdmMode = TsConfig.getInstance().getRefUseContEdmConfig();
                    } else {
                        tempEdmMode = TsConfig.getInstance().getRefUseSingleEdmConfig();
                    }
                }

                //重新设置测量模式
                Response<Void> setEdmModeForNTSResponse = itmcService.setEdmModeForNTS(cast2RuideEdmMode(tempEdmMode));
                if (setEdmModeForNTSResponse.isSuccess()) {
                    // The stored flag is the requested isContinuous, not a value read back from
                    // the mode that was sent.
                    TsConfig.getInstance().setContinuously(isContinuous);
                    if (targetTypeResponse.data == BAP.TargetType.BAP_REFL_LESS) {
                        TsConfig.getInstance().setRefLessEdmMode(tempEdmMode);
                    } else {
                        TsConfig.getInstance().setRefUseEdmMode(tempEdmMode);
                    }

                    for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                        ThreadPoolUtil.executeInMain(switchSingleContinuousListener::onSwitchSingleContinuousSuccess);
                    }
                } else {
                    for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                        ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(castCode2Message(setEdmModeForNTSResponse.errorCode, setEdmModeForNTSResponse.errorMsg)));
                    }
                }
            } else {
                for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
                    ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener.onSwitchSingleContinuousFailed(castCode2Message(targetTypeResponse.errorCode, targetTypeResponse.errorMsg)));
                }
            }
        });
    }

    /**
     * Sends the station stored in TsConfig, then sets the instrument's orientation to the current
     * horizontal angle minus angleDifference, and clears angleDifference once that is accepted.
     */
    @Override
    public void requestSetupStation() {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            // The Station is built from stationY, stationX, stationZ and hi in that order; init
            // fills stationX from dn0 and stationY from de0.
            Response<Void> setupStationResp = itmcService.setStation(new TMC.Station(TsConfig.getInstance().getStationY(), TsConfig.getInstance().getStationX(), TsConfig.getInstance().getStationZ(), TsConfig.getInstance().getHi()));
            if (setupStationResp.isSuccess()) {
                Response<TMC.HVAngle> getAngle5Resp = itmcService.getAngle5(TMC.InclinePrg.TMC_AUTO_INC);
                if (getAngle5Resp.isSuccess()) {
                    double temp_ha = getAngle5Resp.data.dha;
                    double temp_va = getAngle5Resp.data.dv;
                    // Worked example: a reading of 0.5 rad with angleDifference 1.0 gives -0.5,
                    // which the loop below raises by 2π to about 5.783 rad.
                    double trueHa = temp_ha - TsConfig.getInstance().getAngleDifference();
                    // normalize into [0, 2π)
                    while (trueHa < 0) {
                        trueHa += 2 * Math.PI;
                    }

                    // The second loop handles the other side, e.g. 7.0 rad becomes about 0.717
                    // rad. Using loops rather than one step also handles differences larger than a
                    // full turn.
                    while (trueHa >= 2 * Math.PI) {
                        trueHa -= 2 * Math.PI;
                    }

                    Response<Void> setHaResp = itmcService.setOrientation(trueHa);
                    if (setHaResp.isSuccess()) {
                        // With the correction now held by the instrument's orientation,
                        // angleDifference is set back to 0 and saved, so a second setup with no
                        // new difference subtracts nothing.
                        TsConfig.getInstance().setAngleDifference(0);
                        TsConfig.getInstance().save();
                        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                            ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
                        }
                    } else {
                        for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                            ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(castCode2Message(setHaResp.errorCode, setHaResp.errorMsg)));
                        }
                    }
                } else {
                    for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                        ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(castCode2Message(getAngle5Resp.errorCode, getAngle5Resp.errorMsg)));
                    }
                }
            } else {
                for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
                    ThreadPoolUtil.executeInMain(() -> setupStationListener.onSetupStationFailed(castCode2Message(setupStationResp.errorCode, setupStationResp.errorMsg)));
                }
            }
        });
    }

    /**
     * Sets the instrument's horizontal orientation to ha as given, without the normalising that
     * requestSetupStation does, and clears angleDifference on success. Listeners receive the ha
     * that was sent.
     */
    @Override
    public void requestChangeHa(double ha) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<Void> setHaResp = itmcService.setOrientation(ha);
            if (setHaResp.isSuccess()) {
                TsConfig.getInstance().setAngleDifference(0);
                TsConfig.getInstance().save();
                for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaSuccess(ha));
                }
            } else {
                for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
                    ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed(castCode2Message(setHaResp.errorCode, setHaResp.errorMsg)));
                }
            }
        });
    }

    @Override
    public void requestMotorTurnToTarget(Coordinate target, double hr, boolean locked) {
    }

    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean locked) {
    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType, String prismName, double prismConstant) {
    }

    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate target, double hr, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {
    }

    /**
     * Reads the horizontal and vertical angles once with getAngle5 and passes them, or the
     * translated error, to readAngles. Unlike queryAngles, it is dropped while a measurement holds
     * the lock.
     */
    @Override
    public void requestAngles() {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<TMC.HVAngle> getAngle5Resp = itmcService.getAngle5(TMC.InclinePrg.TMC_AUTO_INC);
            if (getAngle5Resp.isSuccess()) {
                readAngles(getAngle5Resp.data.dha, getAngle5Resp.data.dv);
            } else {
                readAngles(new TsException(castCode2Message(getAngle5Resp.errorCode, getAngle5Resp.errorMsg)));
            }
        });
    }

    /**
     * Manual mode turns the instrument's automatic ppm off and then sends pressure and
     * temperature. Auto mode turns it on and reads back the instrument's own values. Each path
     * reports success only after its last required call succeeds.
     */
    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            if (!isAuto) {//手动获取
                // The auto switch is turned off and temperatureManual is set before the values are
                // sent, so a failed setAtmCorr still leaves the switch off.
                Response<Void> setPpmAutoSwitchOnResp = itmcService.setPpmAutoSwitchOn(TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_OFF);
                if (setPpmAutoSwitchOnResp.isSuccess()) {
                    TsConfig.getInstance().setTemperatureManual(true);

                    //存温度和气压
                    Response<Void> setAtmCorrResp = itmcService.setAtmCorr(new TMC.AtomsTemperature(0, pressure, temperature, 0));
                    if (setAtmCorrResp.isSuccess()) {
                        // TsConfig gets the temperature and pressure only after setAtmCorr accepts
                        // them.
                        TsConfig.getInstance().setTemperature(temperature);
                        TsConfig.getInstance().setPressure(pressure);
                        TsConfig.getInstance().save();

                        for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                            ThreadPoolUtil.executeInMain(setTemperaturePressureListener::onSetTemperaturePressureSuccess);
                        }
                    } else {
                        for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                            ThreadPoolUtil.executeInMain(() -> setTemperaturePressureListener.onSetTemperaturePressureFailed(castCode2Message(setAtmCorrResp.errorCode, setAtmCorrResp.errorMsg)));
                        }
                    }
                } else {
                    for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                        ThreadPoolUtil.executeInMain(() -> setTemperaturePressureListener.onSetTemperaturePressureFailed(castCode2Message(setPpmAutoSwitchOnResp.errorCode, setPpmAutoSwitchOnResp.errorMsg)));
                    }
                }
            } else {//自动获取
                Response<Void> setPpmAutoSwitchOnResp = itmcService.setPpmAutoSwitchOn(TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_ON);
                if (setPpmAutoSwitchOnResp.isSuccess()) {
                    TsConfig.getInstance().setTemperatureManual(false);

                    Response<TMC.AtomsTemperature> getAtmCorrResp = itmcService.getAtmCorr();
                    if (getAtmCorrResp.isSuccess()) {
                        // In auto mode the readings go into the base class fields, not TsConfig,
                        // and nothing is saved.
                        this.temperature = getAtmCorrResp.data.dDryTemperature;
                        this.pressure = getAtmCorrResp.data.dPressure;
                        this.humidity = getAtmCorrResp.data.dWetTemperature;

                        Response<Double> getAtmPpmResp = itmcService.getAtmPpm();
                        // A failed ppm read keeps the previous ppm value and still leads to a
                        // success callback.
                        if (getAtmPpmResp.isSuccess()) {
                            this.ppm = getAtmPpmResp.data;
                        }

                        for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                            ThreadPoolUtil.executeInMain(setTemperaturePressureListener::onSetTemperaturePressureSuccess);
                        }
                    } else {
                        for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                            ThreadPoolUtil.executeInMain(() -> setTemperaturePressureListener.onSetTemperaturePressureFailed(castCode2Message(getAtmCorrResp.errorCode, getAtmCorrResp.errorMsg)));
                        }
                    }
                } else {
                    for (TsListener.SetTemperaturePressureListener setTemperaturePressureListener : TsListener.getInstance().setTemperaturePressureListeners) {
                        ThreadPoolUtil.executeInMain(() -> setTemperaturePressureListener.onSetTemperaturePressureFailed(castCode2Message(setPpmAutoSwitchOnResp.errorCode, setPpmAutoSwitchOnResp.errorMsg)));
                    }
                }
            }
        });
    }

    /**
     * Asks the instrument whether ppm is automatic and reads the atmosphere values. The
     * instrument's switch decides which store is updated.
     */
    @Override
    public void requestGetTemperaturePressure(boolean isManual) {
        if (isMeasuringLock) {
            return;
        }
        ThreadPoolUtil.executeInQueue(() -> {
            Response<TMC.PpmAutoSwitch> getPpmAutoSwitchOnResp = itmcService.getPpmAutoSwitchOn();
            if (getPpmAutoSwitchOnResp.isSuccess()) {
                //获取气象信息
                Response<TMC.AtomsTemperature> getAtmCorrResp = itmcService.getAtmCorr();
                if (getAtmCorrResp.isSuccess()) {
                    // Automatic: the values go into the base class temperature, pressure, humidity
                    // and ppm fields, as in requestSetTemperaturePressure.
                    if (getPpmAutoSwitchOnResp.data == TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_ON) {//自动获取
                        TsConfig.getInstance().setTemperatureManual(false);

                        this.temperature = getAtmCorrResp.data.dDryTemperature;
                        this.pressure = getAtmCorrResp.data.dPressure;
                        this.humidity = getAtmCorrResp.data.dWetTemperature;

                        Response<Double> getAtmPpmResp = itmcService.getAtmPpm();
                        if (getAtmPpmResp.isSuccess()) {
                            this.ppm = getAtmPpmResp.data;
                        }
                    } else {//手动获取
                        // Manual: only temperature and pressure are copied into TsConfig and
                        // saved.
                        TsConfig.getInstance().setTemperatureManual(true);

                        TsConfig.getInstance().setTemperature(getAtmCorrResp.data.dDryTemperature);
                        TsConfig.getInstance().setPressure(getAtmCorrResp.data.dPressure);
                        TsConfig.getInstance().save();
                    }


                    // Success is reported once the atmosphere read succeeds, even if the ppm read
                    // above failed.
                    for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                        ThreadPoolUtil.executeInMain(getTemperaturePressureListener::onGetTemperaturePressureSuccess);
                    }
                } else {
                    for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                        ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed(castCode2Message(getAtmCorrResp.errorCode, getAtmCorrResp.errorMsg)));
                    }
                }
            } else {
                for (TsListener.GetTemperaturePressureListener getTemperaturePressureListener : TsListener.getInstance().getTemperaturePressureListeners) {
                    ThreadPoolUtil.executeInMain(() -> getTemperaturePressureListener.onGetTemperaturePressureFailed(castCode2Message(getPpmAutoSwitchOnResp.errorCode, getPpmAutoSwitchOnResp.errorMsg)));
                }
            }
        });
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

    /**
     * Turns an instrument error code into localised text through StringUtils.getString, after
     * logging the raw code and message. The instrument's errorMsg appears only in the log, not in
     * the returned text. E.g. 6 gives the timeout string, and 3 falls through to the unknown-error
     * string.
     */
    private String castCode2Message(int code, String errorMsg) {
        Log.d("castCode2Message", "code:" + code + ",msg:" + errorMsg);
        switch (code) {
            case 1: {
                return StringUtils.getString(R.string.ruide_error_hardware_error);
            }
            case 2:
                return StringUtils.getString(R.string.error_invalid_parameter);
            case 4:
                return StringUtils.getString(R.string.error_internal_error);
            case 5:
                return StringUtils.getString(R.string.error_interface_not_implemented);
            case 6:
                return StringUtils.getString(R.string.error_interface_execution_timeout);
            case 13: {
                return StringUtils.getString(R.string.error_system_busy);
            }
            case 20: {
                return StringUtils.getString(R.string.error_hardware_not_registered);
            }
            // 258 and 1283 share the two-axis over-limit text; queryAngles treats a 1283 reply as
            // still holding a reading.
            case 258:
            case 1283: {
                return StringUtils.getString(R.string.error_double_axis_over_limit);
            }
            case 3080: {
                return StringUtils.getString(R.string.error_hardware_not_initialized);
            }
            default: {
                return StringUtils.getString(R.string.error_unknown);
            }
        }
    }

    /**
     * Maps app EDM modes to the instrument's NTS modes; init does the reverse. Three modes have
     * their own case.
     */
    private TMC.EdmModeForNTS cast2RuideEdmMode(EdmModeEnum edmMode) {
        switch (edmMode) {
            case EDM_CONT_STANDARD:
                return TMC.EdmModeForNTS.NTS_EDM_MODE_CONT;
            case EDM_CONT_FAST:
                return TMC.EdmModeForNTS.NTS_EDM_MODE_CONT_TRACK;
            case EDM_AVERAGE_IR:
                return TMC.EdmModeForNTS.NTS_EDM_MODE_AVERAGE;
            // EDM_SINGLE_STANDARD and every other mode without a case become NTS_EDM_MODE_N_TIMES.
            default:
                return TMC.EdmModeForNTS.NTS_EDM_MODE_N_TIMES;
        }
    }
}
