/*
 * Checks the Ruide Android driver, which must be a RuideAndroid. Each job calls the services of
 * the RuideDevice singleton, which the test loads with readings and makes fail a named call with
 * an error code through fail(name, code). Results arrive on another thread as listener calls
 * recorded in heard. next() waits for the next call of one method and consumes it, so each test
 * reads the callbacks in order, and unlocked() waits for the measuring lock before a measurement
 * is started again. Each error code is mapped to its own string resource, and a failed call leaves
 * TsConfig as it was.
 */
package com.solravo.bradelio.protocol.ruide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ruide.aidl.para.BAP;
import com.ruide.aidl.para.EDM;
import com.ruide.aidl.para.TMC;
import com.ruide.extension.core.RuideDevice;
import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Ruide Android driver through BradeLio.getInstance(): every job calls the instrument's own
 * services, played by RuideDevice, and hears its result on the main thread.
 */
public class Ruide340InterfaceTest extends DriverTestBase {

    /**
     * A singleton shared by all tests, so setUp resets it before every test.
     */
    private final RuideDevice device = RuideDevice.getInstance();
    /** How many calls of each listener method next() has taken. */
    private final Map<String, Integer> taken = new HashMap<>();
    private Ruide340Interface driver;
    private TsConfig cfg;

    @Before
    public void setUp() {
        // The reset comes before connect so the driver starts from the default device state.
        device.reset();
        driver = (Ruide340Interface) connect(BradeLioEnum.TOTAL_STATION_RUIDE_ANDROID);
        assertTrue(driver instanceof RuideAndroid);
        cfg = TsConfig.getInstance();
    }

    @Test
    public void initReadsSettingsIntoTsConfigAndSkipsAFailedRead() {
        device.instrumentNo = 340123L;
        device.prismType = BAP.PrismType.BAP_PRISM_MINI;
        device.stationE = 200;
        device.stationN = 100;
        device.stationH = 10;
        device.instrumentHeight = 1.5;
        device.prismCorr = 17.5;
        device.edmMode = TMC.EdmModeForNTS.NTS_EDM_MODE_CONT_TRACK;
        device.tiltSwitch = TMC.TiltSwitch.TILT_SWITCH_X;
        // getInstrumentName fails once with code 1. Init still succeeds and leaves the model as
        // "".
        device.fail("getInstrumentName", 1);
        cfg.setAngleDifference(0.3);
        listen(TsListener.InitializeListener.class, TsListener.getInstance().initializeListeners);

        ts.init();
        next("onInitializeSuccess");

        assertEquals("", cfg.getModel());
        // The numeric instrument number 340123L is stored as the text "340123".
        assertEquals("340123", cfg.getInstrumentSn());
        assertEquals(TargetTypeEnum.REFLECTOR_USE, cfg.getTargetType());
        assertEquals(PrismTypeEnum.PRISM_MINI, cfg.getRefUsePrismType());
        // North (dn0) goes to X, east (de0) to Y.
        assertEquals(100, cfg.getStationX(), EPS);
        assertEquals(200, cfg.getStationY(), EPS);
        assertEquals(10, cfg.getStationZ(), EPS);
        assertEquals(1.5, cfg.getHi(), EPS);
        // Init clears the 0.3 set above, just as the serial driver does.
        assertEquals(0, cfg.getAngleDifference(), EPS);
        // The prism correction of 17.5 is read back unchanged as the user absolute constant.
        assertEquals(17.5, cfg.getUserAbsConstant(), EPS);
        // NTS_EDM_MODE_CONT_TRACK means continuous measuring with EDM_CONT_FAST.
        assertTrue(cfg.isContinuously());
        assertEquals(EdmModeEnum.EDM_CONT_FAST, cfg.getRefUseContEdmConfig());
        // TILT_SWITCH_X is reported as single-axis tilt compensation.
        assertEquals(InclineTypeEnum.SINGLE, cfg.getInclineType());
    }

    @Test
    public void measSdAnglesMirrorsFaceTwoAndMapsAFailedRead() {
        device.hz = 30 * DEG;
        device.v = 300 * DEG;
        device.slopeDistance = 100;
        listen(TsListener.MeasSdAnglesListener.class, TsListener.getInstance().measSdAnglesListeners);

        ts.requestMeasSdAngles();
        Object[] got = next("onMeasSdAnglesSuccess");
        // A single measurement runs the TMC_DEF_DIST program.
        assertEquals(TMC.MeasurePrg.TMC_DEF_DIST, device.measurePrg);
        assertEquals(30 * DEG, (double) got[0], EPS);
        assertEquals(300 * DEG, (double) got[1], EPS);
        assertEquals(100, (double) got[2], EPS);
        // With V at 300° the reading is face two. got[3] is HZ + 180° = 210° and got[4] is 360° −
        // 300° = 60°.
        assertEquals(210 * DEG, (double) got[3], EPS);
        assertEquals(60 * DEG, (double) got[4], EPS);
        // got[5] is sd · sin 60° = 86.6025404 and got[6] is sd · cos 60° = 50, both using the
        // face-one zenith angle.
        assertEquals(86.6025404, (double) got[5], EPS);
        assertEquals(50, (double) got[6], EPS);

        // Waits until the last measurement has released isMeasuringLock before the next one
        // starts.
        unlocked();
        device.fail("getFullMeasForNTS", 13);
        ts.requestMeasSdAngles();
        // Error code 13 from getFullMeasForNTS becomes error_system_busy.
        assertEquals(str(R.string.error_system_busy), next("onMeasSdAnglesFailed")[0]);
    }

    @Test
    public void measCoordTakesTheInstrumentsCoordinateWithPrefixAndMapsAFailedStart() {
        device.n = 1234.5;
        device.e = 2345.25;
        device.h = 55.125;
        cfg.setPrefixX("38");
        listen(TsListener.MeasCoordinateListener.class, TsListener.getInstance().measCoordinateListeners);

        ts.requestMeasCoord();
        Coordinate c = (Coordinate) next("onMeasCoordinateSuccess")[0];
        // North goes to X with prefix "38" in front, so 1234.5 becomes 381234.5. East and height
        // get no prefix.
        assertEquals(381234.5, c.getX(), EPS);
        assertEquals(2345.25, c.getY(), EPS);
        assertEquals(55.125, c.getZ(), EPS);

        unlocked();
        device.fail("doMeasure", 6);
        ts.requestMeasCoord();
        // Code 6, here from doMeasure, becomes error_interface_execution_timeout.
        assertEquals(str(R.string.error_interface_execution_timeout), next("onMeasCoordinateFailed")[0]);
    }

    @Test
    public void measSdAnglesCoordinateOnceThenContinuousUntilTheAppStopsIt() {
        device.hz = 90 * DEG;
        device.v = 60 * DEG;
        device.slopeDistance = 100;
        device.n = 10;
        device.e = 20;
        device.h = 30;
        listen(TsListener.MeasSdAnglesCoordinateListener.class, TsListener.getInstance().measSdAnglesCoordinateListeners);
        listen(TsListener.RepeatMeasureListener.class, TsListener.getInstance().repeatMeasureListeners);

        ts.requestMeasSdAnglesCoordinate();
        Object[] got = next("onMeasSdAnglesCoordinateSuccess");
        assertEquals(100, (double) got[2], EPS);
        assertEquals(86.6025404, (double) got[5], EPS);
        assertEquals(50, (double) got[6], EPS);
        // got[7..9] are the instrument's N, E and H after the distance values.
        assertEquals(10, (double) got[7], EPS);
        assertEquals(20, (double) got[8], EPS);
        assertEquals(30, (double) got[9], EPS);
        // In the reset EDM mode the request is a single measurement and does not start a repeat.
        assertTrue(calls("onRepeatStart").isEmpty());

        unlocked();
        device.edmMode = TMC.EdmModeForNTS.NTS_EDM_MODE_CONT;
        ts.requestMeasSdAnglesCoordinate();
        // In NTS_EDM_MODE_CONT the same request starts repeated measuring, and at least two
        // results are awaited.
        next("onRepeatStart");
        await(() -> calls("onMeasSdAnglesCoordinateSuccess").size() >= 2);
        assertTrue(ts.isMeasuringContinuously());
        // A repeated request stops the running measurement.
        ts.requestMeasSdAnglesCoordinate();
        next("onRepeatStop");
        // Stopping sets the device program to TMC_STOP and clears isMeasuringContinuously.
        assertEquals(TMC.MeasurePrg.TMC_STOP, device.measurePrg);
        assertFalse(ts.isMeasuringContinuously());

        unlocked();
        device.edmMode = TMC.EdmModeForNTS.NTS_EDM_MODE_N_TIMES;
        device.fail("getEdmModeForNTS", 3080);
        ts.requestMeasSdAnglesCoordinate();
        // The EDM mode is read before measuring, so code 3080 from that read fails the request
        // with error_hardware_not_initialized.
        assertEquals(str(R.string.error_hardware_not_initialized), next("onMeasSdAnglesCoordinateFailed")[0]);
    }

    @Test
    public void readAnglesAndPolledAnglesWithTilt() {
        device.hz = 10 * DEG;
        device.v = 200 * DEG;
        device.lengthIncline = 0.0002;
        device.crossIncline = 0.0003;
        listen(TsListener.ReadAnglesListener.class, TsListener.getInstance().readAnglesListeners);
        listen(TsListener.AnglesRefreshListener.class, TsListener.getInstance().anglesRefreshListeners);
        listen(TsListener.InclineRefreshListener.class, TsListener.getInstance().inclineRefreshListeners);

        ts.requestAngles();
        Object[] got = next("onReadAnglesSuccess");
        assertEquals(10 * DEG, (double) got[0], EPS);
        // V at 200° is face two, so got[2] is 10° + 180° = 190° and got[3] is 360° − 200° = 160°.
        assertEquals(190 * DEG, (double) got[2], EPS);
        assertEquals(160 * DEG, (double) got[3], EPS);

        device.fail("getAngle5", 2);
        ts.requestAngles();
        // Code 2 from getAngle5 becomes error_invalid_parameter.
        assertEquals(str(R.string.error_invalid_parameter), next("onReadAnglesFailed")[0]);

        ts.runnableStart();
        // After 1000 ms of scheduler time the poll reports the raw angles, without the face-two
        // mirroring.
        advance(1000);
        got = next("onAnglesRefresh");
        assertEquals(10 * DEG, (double) got[0], EPS);
        assertEquals(200 * DEG, (double) got[1], EPS);
        got = next("onInclineRefresh");
        assertEquals(0.0002, (double) got[0], EPS);
        // The cross incline is reported with its sign flipped, so 0.0003 becomes −0.0003, while
        // the length incline keeps its sign.
        assertEquals(-0.0003, (double) got[1], EPS);
        assertFalse(ts.isLengthInclineOutOfRange());

        // 1283 (tilt out of range) still carries the reading and marks both axes.
        device.fail("getAngle1", 1283);
        // Another 300 ms brings the next poll, which is the one that hits code 1283.
        advance(300);
        next("onInclineRefresh");
        assertTrue(ts.isLengthInclineOutOfRange());
        assertTrue(ts.isCrossInclineOutOfRange());

        // Any other error, here a timeout, has no reading to show.
        ts.stopAll();
        int shown = count("onAnglesRefresh");
        device.fail("getAngle1", 6);
        ts.queryAngles();
        ts.requestAngles();
        // Waiting for the later request gives queryAngles time to run. The count is unchanged
        // because a timeout shows no reading.
        next("onReadAnglesSuccess");
        assertEquals(shown, count("onAnglesRefresh"));
    }

    @Test
    public void targetHeightAndHorizontalAngle() {
        listen(TsListener.ChangeHrListener.class, TsListener.getInstance().changeHrListeners);
        listen(TsListener.ChangeHaListener.class, TsListener.getInstance().changeHaListeners);

        ts.requestChangeHr(1.8);
        assertEquals(1.8, (double) next("onChangeHrSuccess")[0], EPS);
        assertEquals(1.8, device.targetHeight, EPS);
        // The target height is written to the device and stored as hr.
        assertEquals(1.8, cfg.getHr(), EPS);

        device.fail("setHeight", 4);
        ts.requestChangeHr(2.0);
        // Code 4 becomes error_internal_error, and hr stays 1.8.
        assertEquals(str(R.string.error_internal_error), next("onChangeHrFailed")[0]);
        assertEquals(1.8, cfg.getHr(), EPS);

        cfg.setAngleDifference(0.4);
        ts.requestChangeHa(1.0);
        assertEquals(1.0, (double) next("onChangeHaSuccess")[0], EPS);
        assertEquals(1.0, device.hz, EPS);
        // HZ is written to the device exactly as asked, 1.0 rad, and the stored angle difference
        // of 0.4 is cleared.
        assertEquals(0, cfg.getAngleDifference(), EPS);
    }

    @Test
    public void prismTypeAndConstantInTheInstrumentsUnitWhicheverTargetTypeItReports() {
        listen(TsListener.ChangePrismTypeListener.class, TsListener.getInstance().changePrismTypeListeners);

        // Reflector mode: only the constant changes. The user constant goes over in mm, as it is
        // kept, as the built-in constants are sent, and as init reads it back.
        ts.requestChangePrismType(PrismTypeEnum.PRISM_USER, 30);
        next("onChangePrismTypeSuccess");
        // The constant of 30 reaches the device unchanged, in mm.
        assertEquals(30, device.prismCorr, EPS);
        assertEquals(30, cfg.getUserAbsConstant(), EPS);
        assertEquals(PrismTypeEnum.PRISM_USER, cfg.getRefUsePrismType());
        listen(TsListener.InitializeListener.class, TsListener.getInstance().initializeListeners);
        ts.init();
        next("onInitializeSuccess");
        // Init reads the 30 back from the device, so the value survives a fresh init.
        assertEquals(30, cfg.getUserAbsConstant(), EPS);

        // Reflector-less on the instrument: back to reflector, its EDM mode and height, then the prism.
        device.targetType = BAP.TargetType.BAP_REFL_LESS;
        device.edmMode = TMC.EdmModeForNTS.NTS_EDM_MODE_CONT;
        cfg.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        cfg.setRefUseHr(1.6);
        cfg.setRefUseSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
        ts.requestChangePrismType(PrismTypeEnum.PRISM_360, 0);
        next("onChangePrismTypeSuccess");
        assertEquals(BAP.TargetType.BAP_REFL_USE, device.targetType);
        // The reflector single EDM config EDM_AVERAGE_IR is sent as NTS_EDM_MODE_AVERAGE and
        // replaces the continuous mode.
        assertEquals(TMC.EdmModeForNTS.NTS_EDM_MODE_AVERAGE, device.edmMode);
        // PRISM_360 sends its built-in constant of 23.1, and the reflector height of 1.6 is
        // restored.
        assertEquals(23.1, device.prismCorr, EPS);
        assertEquals(1.6, device.targetHeight, EPS);
        assertEquals(TargetTypeEnum.REFLECTOR_USE, cfg.getTargetType());
        assertEquals(PrismTypeEnum.PRISM_360, cfg.getRefUsePrismType());

        device.fail("setPrismCorr", 5);
        ts.requestChangePrismType(PrismTypeEnum.PRISM_MINI, 0);
        // Code 5 from setPrismCorr becomes error_interface_not_implemented, and the stored prism
        // type stays PRISM_360.
        assertEquals(str(R.string.error_interface_not_implemented), next("onChangePrismTypeFailed")[0]);
        assertEquals(PrismTypeEnum.PRISM_360, cfg.getRefUsePrismType());
    }

    @Test
    public void targetTypeAndSingleOrContinuousEdmMode() {
        listen(TsListener.SwitchTargetTypeListener.class, TsListener.getInstance().switchTargetTypeListeners);
        listen(TsListener.SwitchSingleContinuousListener.class, TsListener.getInstance().switchSingleContinuousListeners);
        cfg.setRefUseHr(1.7);
        cfg.setRefLessHr(0.5);
        cfg.setRefUsePrismType(PrismTypeEnum.PRISM_MINI);

        // Coming from reflector mode, the reflector-less height starts at 0.
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        next("onSwitchTargetTypeSuccess");
        assertEquals(BAP.TargetType.BAP_REFL_LESS, device.targetType);
        // Reflector-less mode uses NTS_EDM_MODE_N_TIMES.
        assertEquals(TMC.EdmModeForNTS.NTS_EDM_MODE_N_TIMES, device.edmMode);
        // The height is 0 even though refLessHr is 0.5, because the switch comes from reflector
        // mode.
        assertEquals(0, device.targetHeight, EPS);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, cfg.getTargetType());

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        next("onSwitchTargetTypeSuccess");
        assertEquals(BAP.TargetType.BAP_REFL_USE, device.targetType);
        // Going back to reflector sends the stored PRISM_MINI constant of 17.5 and the reflector
        // height of 1.7, which becomes hr.
        assertEquals(17.5, device.prismCorr, EPS);
        assertEquals(1.7, device.targetHeight, EPS);
        assertEquals(1.7, cfg.getHr(), EPS);

        ts.requestSwitchSingleContinuous(true);
        next("onSwitchSingleContinuousSuccess");
        // Continuous is sent as NTS_EDM_MODE_CONT and marks TsConfig as continuous.
        assertEquals(TMC.EdmModeForNTS.NTS_EDM_MODE_CONT, device.edmMode);
        assertTrue(cfg.isContinuously());

        device.fail("setTargetType", 999);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        // Code 999 has no mapping of its own and becomes error_unknown.
        assertEquals(str(R.string.error_unknown), next("onSwitchTargetTypeFailed")[0]);
        device.fail("setEdmModeForNTS", 258);
        ts.requestSwitchSingleContinuous(false);
        // Code 258 becomes error_double_axis_over_limit. The failed switch leaves isContinuously
        // true.
        assertEquals(str(R.string.error_double_axis_over_limit), next("onSwitchSingleContinuousFailed")[0]);
        assertTrue(cfg.isContinuously());
    }

    @Test
    public void laserPointerAndPlummetWithItsBrightness() {
        listen(TsListener.SwitchLaserListener.class, TsListener.getInstance().switchLaserListeners);
        listen(TsListener.SwitchLdpListener.class, TsListener.getInstance().switchLdpListeners);
        listen(TsListener.SetLdpLightPercentListener.class, TsListener.getInstance().setLdpLightPercentListeners);

        ts.requestSwitchLaser(true);
        assertEquals(true, next("onSwitchLaserSuccess")[0]);
        assertTrue(device.laserPointerOn);

        ts.requestSetLdpLightPercent(85);
        assertEquals(85, next("onSetLdpLightPercentSuccess")[0]);
        // 85 % is sent as plummet level 5 and stored as the percent.
        assertEquals(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_5, device.laserPlummet);
        assertEquals(85, cfg.getLdpLightPercent());
        // The stored percent picks the level the plummet comes on at: 45 gives level 3.
        cfg.setLdpLightPercent(45);
        ts.requestSwitchLdp(true);
        assertEquals(true, next("onSwitchLdpSuccess")[0]);
        assertEquals(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_3, device.laserPlummet);
        ts.requestSwitchLdp(false);
        assertEquals(false, next("onSwitchLdpSuccess")[0]);
        // Switching off sends EDM_LASER_PLUMMET_INTEN_OFF, whatever percent is stored.
        assertEquals(EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_OFF, device.laserPlummet);

        device.fail("SetLaserPlummet", 1);
        ts.requestSwitchLdp(true);
        // Code 1 from these laser calls becomes ruide_error_hardware_error.
        assertEquals(str(R.string.ruide_error_hardware_error), next("onSwitchLdpFailed")[0]);
        device.fail("setLaserPointer", 1);
        ts.requestSwitchLaser(false);
        assertEquals(str(R.string.ruide_error_hardware_error), next("onSwitchLaserFailed")[0]);
        // The failed switch-off leaves the device pointer on.
        assertTrue(device.laserPointerOn);
    }

    @Test
    public void tiltCompensation() {
        listen(TsListener.ChangeInclineListener.class, TsListener.getInstance().changeInclineListeners);

        ts.requestChangeIncline(InclineTypeEnum.SINGLE);
        assertEquals(InclineTypeEnum.SINGLE, next("onChangeInclineSuccess")[0]);
        // SINGLE is sent as TILT_SWITCH_X, the reverse of the mapping init reads.
        assertEquals(TMC.TiltSwitch.TILT_SWITCH_X, device.tiltSwitch);
        assertEquals(InclineTypeEnum.SINGLE, cfg.getInclineType());

        device.fail("setInlineSwitch", 20);
        ts.requestChangeIncline(InclineTypeEnum.OFF);
        // Code 20 becomes error_hardware_not_registered, and the incline type stays SINGLE.
        assertEquals(str(R.string.error_hardware_not_registered), next("onChangeInclineFailed")[0]);
        assertEquals(InclineTypeEnum.SINGLE, cfg.getInclineType());
    }

    @Test
    public void setupStationFoldsTheAngleDifferenceIntoTheOrientation() {
        listen(TsListener.TsSetupStationListener.class, TsListener.getInstance().setupStationListeners);
        cfg.setStationX(100);
        cfg.setStationY(200);
        cfg.setStationZ(10);
        cfg.setHi(1.5);
        cfg.setAngleDifference(1.0);
        device.hz = 0.5;

        ts.requestSetupStation();
        next("onSetupStationSuccess");
        assertEquals(100, device.stationN, EPS);
        // Station X goes to north and Y to east, matching how init reads them.
        assertEquals(200, device.stationE, EPS);
        assertEquals(10, device.stationH, EPS);
        assertEquals(1.5, device.instrumentHeight, EPS);
        // HZ 0.5 minus the angle difference 1.0 is −0.5, which wraps by +2π to about 5.783 rad.
        // The difference is then cleared.
        assertEquals(0.5 - 1.0 + 2 * Math.PI, device.hz, EPS);
        assertEquals(0, cfg.getAngleDifference(), EPS);

        device.fail("setStation", 6);
        ts.requestSetupStation();
        // Code 6 from setStation becomes error_interface_execution_timeout.
        assertEquals(str(R.string.error_interface_execution_timeout), next("onSetupStationFailed")[0]);
    }

    @Test
    public void temperatureAndPressureManualOrAutomatic() throws Exception {
        listen(TsListener.SetTemperaturePressureListener.class, TsListener.getInstance().setTemperaturePressureListeners);
        listen(TsListener.GetTemperaturePressureListener.class, TsListener.getInstance().getTemperaturePressureListeners);

        // isAuto false: the values asked for go to the instrument and TsConfig.
        ts.requestSetTemperaturePressure(false, 25, 1000, 60, 0);
        next("onSetTemperaturePressureSuccess");
        // Manual values switch the device's automatic ppm off and write the dry temperature and
        // pressure. The arguments 60 and 0 are not checked here.
        assertEquals(TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_OFF, device.ppmAutoSwitch);
        assertEquals(25, device.dryTemperature, EPS);
        assertEquals(1000, device.pressure, EPS);
        assertEquals(25, cfg.getTemperature(), EPS);
        assertEquals(1000, cfg.getPressure(), EPS);
        assertFalse(tempPressAuto());

        // isAuto true: the instrument's own readings are taken.
        device.dryTemperature = 18;
        device.pressure = 990;
        device.ppm = 7;
        ts.requestSetTemperaturePressure(true, 0, 0, 0, 0);
        next("onSetTemperaturePressureSuccess");
        assertEquals(TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_ON, device.ppmAutoSwitch);
        assertEquals(18, ts.getTemperature(), EPS);
        assertEquals(990, ts.getPressure(), EPS);
        assertEquals(7, ts.getPpm(), EPS);
        assertTrue(tempPressAuto());
        // The automatic readings are exposed through ts, and the manual temperature of 25 in
        // TsConfig is left untouched.
        assertEquals(25, cfg.getTemperature(), EPS);

        // A refused call is reported and stores nothing; the read queued after it is heard.
        device.ppmAutoSwitch = TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_OFF;
        device.fail("setAtmCorr", 6);
        ts.requestSetTemperaturePressure(false, 30, 1020, 60, 0);
        ts.requestGetTemperaturePressure(false);
        assertEquals(str(R.string.error_interface_execution_timeout), next("onSetTemperaturePressureFailed")[0]);
        next("onGetTemperaturePressureSuccess");
        assertTrue(calls("onSetTemperaturePressureSuccess").isEmpty());
        // The device still holds 18, so the refused set wrote neither 30 nor 1020.
        assertEquals(18, device.dryTemperature, EPS);
        // The queued get copies the device's 18 °C and 990 into TsConfig.
        assertEquals(18, cfg.getTemperature(), EPS);
        assertEquals(990, cfg.getPressure(), EPS);
        assertFalse(tempPressAuto());
    }

    // ---------------------------------------------------------------- helpers

    /** Arguments of the calls of that listener method heard and not yet taken by next(). */
    private List<Object[]> calls(String method) {
        List<Object[]> l = new ArrayList<>();
        // Keeps the recorded calls of one method in the order heard, with the method name in front
        // removed.
        for (Object[] c : heard) if (c[0].equals(method)) l.add(Arrays.copyOfRange(c, 1, c.length));
        // Skips the calls next() has already taken. Math.min keeps subList in range. For example,
        // three calls with one taken return the last two.
        return l.subList(Math.min(taken.getOrDefault(method, 0), l.size()), l.size());
    }

    /** Waits for the next call of the listener method and returns its arguments. */
    private Object[] next(String method) {
        // Blocks until an untaken call exists, takes the oldest, and then counts it so the next
        // call of next() returns the one after it.
        await(() -> !calls(method).isEmpty());
        Object[] args = calls(method).get(0);
        // merge starts the count at 1 for a method not seen before.
        taken.merge(method, 1, Integer::sum);
        return args;
    }

    /** Waits until the measuring task has released its lock, as an app waits for its result. */
    private void unlocked() {
        // Polls the driver's isMeasuringLock field directly.
        await(() -> !driver.isMeasuringLock);
    }

    private static String str(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** TsConfig keeps the temperature source without a getter. */
    private boolean tempPressAuto() throws Exception {
        // Reads the private field by its name, so renaming it in TsConfig breaks this helper at
        // run time.
        Field field = TsConfig.class.getDeclaredField("tempPressAuto");
        field.setAccessible(true);
        return field.getBoolean(cfg);
    }
}
