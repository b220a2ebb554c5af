/*
 * Checks the Alpha T driver's exchange with the instrument one message at a time. Each test calls
 * a request on the driver, checks the latest command with expect() or step(), and answers with
 * answer(), which copies the transaction id cut from that command, so the driver moves one state
 * per reply. Results are read from proxy listeners through once() and count(), and from TsConfig
 * through getters or, for fields without getters, through cfg() by reflection. Retries and
 * timeouts are checked by moving the looper clock with advance(). Unasked readings (id 3) and
 * battery reports (id 1) go in directly through reply().
 */
package com.solravo.bradelio.protocol.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

import blankj.utilcode.util.StringUtils;

/**
 * The Alpha GeoCom family, played as the app does with the Alpha T type: every command carries a
 * transaction id after its key ("key" + id + ":" + values), and the instrument answers
 * "%R1P,0,id:RC,params"; id 1 (battery) and id 3 (a full reading) arrive unasked.
 */
public class AlphaGeoComInterfaceTest extends DriverTestBase {
    /**
     * Prefix of every keyed command; step() appends the name, as in K + "init_1", and the sent
     * command must start with the result.
     */
    private static final String K = "ts_cmd_alpha_geocom_";
    /**
     * Taken when the test object is built; connect() never resets TsListener, so this is still the
     * instance the driver calls.
     */
    private final TsListener l = TsListener.getInstance();

    @Before
    public void setUp() {
        // Only connect(), not start(): nothing is heard until a test adds a proxy with
        // listen(type, list) for the lists it checks.
        connect(BradeLioEnum.TOTAL_STATION_ALPHA_T);
    }

    // ---------------- connect ----------------

    @Test
    public void initReadsSettingsThroughLongChainOnNewFirmware() throws Exception {
        listen(TsListener.InitializeListener.class, l.initializeListeners);
        // On 1.4.0 the chain goes on past the average-count reply.
        runInitTo43("1.4.0");
        // Firmware 1.3.8 and later also read angle correction, refractive index and scale factor.
        assertEquals("UNIS,4097:\r\n", lastSent());
        // The UNIS answer carries no transaction id; its last value 1 later reads back as
        // horAngleCorrect true.
        reply("UNIS,0,4097:0,1\r\n");
        // This read has no K prefix, and its empty values only check that the command ends in
        // ":\r\n"; the 0.13 it returns is stored as refractiveIndex.
        step("\n%R1Q,60042,", "", 0, ",0.13");
        // Success waits for the last read of the chain.
        assertEquals(0, count("onInitializeSuccess"));
        // Returns a scale factor of 1.000012 and a projection ppm of 12.0.
        step("\n%R1Q,60107,", "", 0, ",1.000012,12.0");
        once("onInitializeSuccess");

        TsConfig c = TsConfig.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        // The serial reply ",X1234567890" is stored with its leading X dropped.
        assertEquals("1234567890", c.getInstrumentSn());
        assertEquals("AT-02", c.getModel());
        assertEquals("1.4.0", ts.getFirmwareVersion());
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertFalse(c.isContinuously());
        assertEquals(EdmModeEnum.EDM_AVERAGE_IR, c.getRefUseSingleEdmConfig());
        // The station comes Y first.
        assertEquals(1000.0, c.getStationX(), EPS);
        assertEquals(2000.0, c.getStationY(), EPS);
        assertEquals(50.0, c.getStationZ(), EPS);
        assertEquals(1.5, c.getHi(), EPS);
        assertEquals(0.0, c.getAngleDifference(), EPS);
        // Constant 0.0344 (device unit) on a tape target is the preset tape.
        assertEquals(PrismTypeEnum.PRISM_TAPE, c.getRefUsePrismType());
        assertEquals(1.8, c.getRefUseHr(), EPS);
        assertEquals(InclineTypeEnum.SINGLE, c.getInclineType());
        assertEquals(true, cfg("laserOn"));
        // The init_12 reply 301231 becomes 2030-12-31 and the init_13 reply 291130 becomes
        // 2029-11-30, six digits read as yyMMdd. The init_14 reply "2024,05,06,07,08,09" becomes
        // the current date.
        assertEquals(f.parse("20301231000000"), cfg("expireDate"));
        assertEquals(f.parse("20291130000000"), cfg("intlExpireDate"));
        assertEquals(f.parse("20240506070809"), cfg("currentDate"));
        // The 5 comes from the init_15 reply.
        assertEquals(5, cfg("edmAvgTimes"));
        assertEquals(true, cfg("horAngleCorrect"));
        assertEquals(0.13, (double) cfg("refractiveIndex"), EPS);
        assertEquals(1.000012, (double) cfg("scaleFactor"), EPS);
        assertEquals(12.0, (double) cfg("projPpm"), EPS);
    }

    @Test
    public void initOnOlderFirmwareEndsAfterAverageCount() {
        listen(TsListener.InitializeListener.class, l.initializeListeners);
        runInitTo43("1.3.7");
        once("onInitializeSuccess");
        // The last command is still init_15, so nothing followed the success.
        assertTrue(lastSent().startsWith(K + "init_15"));
    }

    /** Drives init from its delayed start to the average count reply (state 43). */
    private void runInitTo43(String firmware) {
        // The init_7 reply later overwrites this with 1000.
        TsConfig.getInstance().setStationX(1);
        ts.init();
        // Waits until the driver reports state 29 and its first command has gone out, running the
        // looper meanwhile.
        await(() -> ts.getState() == 29 && !sent.isEmpty());
        // Each step checks the command's values, then answers with a return code and parameters;
        // only init_1, init_12 and init_13 carry values.
        step(K + "init_1", "1", 0, "");
        step(K + "init_2", "", 0, ",X1234567890");
        step(K + "init_3", "", 0, ",AT-02");
        step(K + "init_4", "", 0, "," + firmware);
        step(K + "init_5", "", 0, ",2");
        step(K + "init_6", "", 0, ",10");
        step(K + "init_7", "", 0, ",2000.0,1000.0,50.0,1.5");
        step(K + "init_8", "", 0, ",0.0344");
        step(K + "init_9", "", 0, ",1.8");
        step(K + "init_10", "", 0, ",1");
        step(K + "init_11", "", 0, ",1");
        // init_12 and init_13 ask with 0 and 1, and each gets a date back.
        step(K + "init_12", "0", 0, ",301231");
        step(K + "init_13", "1", 0, ",291130");
        step(K + "init_14", "", 0, ",2024,05,06,07,08,09");
        assertEquals(0, count("onInitializeSuccess"));
        step(K + "init_15", "", 0, ",5");
    }

    // ---------------- measuring ----------------

    @Test
    public void measSdAnglesTakesAnglesAndDistanceFromReply() {
        listen(TsListener.MeasSdAnglesListener.class, l.measSdAnglesListeners);
        ts.requestMeasSdAngles();
        // 1283 counts as a usable result, as 0, 1284 and 1288 do.
        step(K + "request_meas_sd_angles_2", "2", 1283, "," + 30 * DEG + "," + 60 * DEG + ",100.0");
        Object[] r = once("onMeasSdAnglesSuccess");
        // hd = sd·sin(va) = 100·sin 60° = 86.6025 and vd = sd·cos(va) = 50. ha and va appear
        // twice, as the first pair and again after sd.
        double[] want = {30 * DEG, 60 * DEG, 100.0, 30 * DEG, 60 * DEG, 86.6025404, 50.0};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], (double) r[i + 1], EPS);

        ts.requestMeasSdAngles();
        // Return code 8710 with no parameters fails with the target_not_found text, at argument
        // index 1.
        answer(K + "request_meas_sd_angles_2", 8710, "");
        assertEquals(StringUtils.getString(R.string.target_not_found), once("onMeasSdAnglesFailed")[1]);
    }

    @Test
    public void averagingMeasurementIsSentOnce() {
        listen(TsListener.MeasSdAnglesListener.class, l.measSdAnglesListeners);
        TsConfig.getInstance().setRefUseSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
        ts.requestMeasSdAngles();
        idle();
        // Averaging takes long: no repeat, and a late answer is still taken.
        advance(60000);
        // Still only the one command after a minute, so averaging posts no retry.
        assertEquals(1, sent.size());
        answer(K + "request_meas_sd_angles_2", 0, ",0.5,1.5,20.0");
        // Argument index 3 is sd, after oHa and oVa.
        assertEquals(20.0, (double) once("onMeasSdAnglesSuccess")[3], EPS);
    }

    @Test
    public void measCoordTakesTwoCommandsAndAppliesPrefixes() {
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        // With prefix "38" the X of 1086.25 becomes 381086.25, so the prefix goes in front of X's
        // digits; Y gets none.
        TsConfig.getInstance().setPrefixX("38");
        ts.requestMeasCoord();
        // The first command carries "1,1" and the second "5000,1".
        step(K + "request_meas_coord_1", "1,1", 0, "");
        // The coordinates come Y, X, Z.
        step(K + "request_meas_coord_2", "5000,1", 0, ",2050.5,1086.25,49.7");
        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(381086.25, c.getX(), EPS);
        assertEquals(2050.5, c.getY(), EPS);
        assertEquals(49.7, c.getZ(), EPS);

        // No answer: three tries three seconds apart, then the failure.
        sent.clear();
        ts.requestMeasCoord();
        idle();
        // At 6000 ms the tries sent at 0, 3000 and 6000 ms are out but no failure has come; it
        // comes at 9000 ms.
        advance(6000);
        assertEquals(0, count("onMeasCoordinateFailed"));
        advance(3000);
        assertEquals(3, sent.size());
        assertEquals(StringUtils.getString(R.string.time_out_please_try_again), once("onMeasCoordinateFailed")[1]);
    }

    @Test
    public void requestTestReportsToTestListenersOnly() {
        listen(TsListener.TsTestListener.class, l.tsTestListeners);
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        // The same two coordinate commands as requestMeasCoord().
        ts.requestTest();
        step(K + "request_meas_coord_1", "1,1", 0, "");
        step(K + "request_meas_coord_2", "5000,1", 0, ",20.0,10.0,3.0");
        Coordinate c = (Coordinate) once("onTsTestSuccess")[1];
        assertEquals(10.0, c.getX(), EPS);
        assertEquals(20.0, c.getY(), EPS);

        ts.requestTest();
        // Return code 8704 on the first command fails with the positioning_time_out text.
        answer(K + "request_meas_coord_1", 8704, "");
        assertEquals(StringUtils.getString(R.string.positioning_time_out), once("onTsTestFailed")[1]);
        // Neither measurement-coordinate callback fired, on success or on failure.
        assertEquals(0, count("onMeasCoordinateSuccess") + count("onMeasCoordinateFailed"));
    }

    @Test
    public void sdAnglesCoordinateTakesOnlyTheReadingAfterItsCommandReply() {
        listen(TsListener.MeasSdAnglesCoordinateListener.class, l.measSdAnglesCoordinateListeners);
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        ts.requestMeasSdAnglesCoordinate();
        String key = K + "request_meas_sd_angles_coord_2";
        // Checks the command only; its reply comes later.
        expect(key, "2");
        // The id is taken now, before lastSent() moves on.
        String id = id(key);
        // A reading that arrives before the command's own reply is ignored.
        reply(reading(30, 60, 1086.6, 2050.0, 49.7, 100.0));
        assertEquals(0, count("onMeasSdAnglesCoordinateSuccess"));
        // Once the command is answered with return code 0, the next id-3 reading is taken.
        reply("%R1P,0," + id + ":0,0.1,0.2,0.3\r\n");
        reply(reading(30, 60, 1086.6, 2050.0, 49.7, 100.0));
        // A second reading after the success is not reported again, which once() confirms.
        reply(reading(31, 61, 1.0, 2.0, 3.0, 5.0));
        Object[] r = once("onMeasSdAnglesCoordinateSuccess");
        // Same angles, sd, hd and vd as before, then X, Y, Z; reading() writes Y before X, so
        // 1086.6 is X.
        double[] want = {30 * DEG, 60 * DEG, 100.0, 30 * DEG, 60 * DEG, 86.6025404, 50.0, 1086.6, 2050.0, 49.7};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], (double) r[i + 1], EPS);
        // Coordinate listeners are told as well.
        once("onMeasCoordinateSuccess");

        ts.requestMeasSdAnglesCoordinate();
        answer(key, 8710, "");
        assertEquals(StringUtils.getString(R.string.target_not_found), once("onMeasSdAnglesCoordinateFailed")[1]);
    }

    @Test
    public void continuousMeasurementStreamsUntilStopped() {
        listen(TsListener.MeasSdAnglesCoordinateListener.class, l.measSdAnglesCoordinateListeners);
        listen(TsListener.RepeatMeasureListener.class, l.repeatMeasureListeners);
        TsConfig.getInstance().setContinuously(true);
        ts.requestMeasSdAnglesCoordinate();
        // Command _1 with "1,1" gets no answer; the stream then runs on the unasked readings.
        expect(K + "request_meas_sd_angles_coord_1", "1,1");
        assertTrue(ts.isMeasuringContinuously());
        reply(reading(30, 60, 1.0, 2.0, 3.0, 10.0));
        reply(reading(31, 61, 1.5, 2.5, 3.5, 11.0));
        // A single onRepeatStart covers both readings.
        once("onRepeatStart");
        assertEquals(2, count("onMeasSdAnglesCoordinateSuccess"));
        // The last heard call is the second success, and its index 3 is sd 11.0.
        assertEquals(11.0, (double) heard.get(heard.size() - 1)[3], EPS);

        // Any measurement request while streaming stops the stream.
        ts.requestMeasCoord();
        assertFalse(ts.isMeasuringContinuously());
        // The stop command's reply with return code 0 brings onRepeatStop.
        step(K + "stop_measure_1", "0,1", 0, "");
        once("onRepeatStop");
        // A reading after the stop is ignored.
        reply(reading(32, 62, 1.0, 2.0, 3.0, 12.0));
        assertEquals(2, count("onMeasSdAnglesCoordinateSuccess"));

        // A stream that never starts fails after three tries a second apart.
        ts.requestMeasSdAnglesCoordinate();
        idle();
        // 3000 ms covers three tries one second apart, then the failure.
        advance(3000);
        assertEquals(StringUtils.getString(R.string.time_out_please_try_again), once("onRepeatFailed")[1]);
    }

    @Test
    public void readAnglesMirrorsFaceTwo() {
        listen(TsListener.ReadAnglesListener.class, l.readAnglesListeners);
        ts.requestAngles();
        // The reply gives ha = 10° and va = 200°.
        step(K + "request_angles_1", "1", 0, "," + 10 * DEG + "," + 200 * DEG);
        Object[] r = once("onReadAnglesSuccess");
        // With va past 180° the face-two values are mirrored: ha + 180° = 190° and 360° − 200° =
        // 160°.
        double[] want = {10 * DEG, 200 * DEG, 190 * DEG, 160 * DEG};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], (double) r[i + 1], EPS);

        ts.requestAngles();
        answer(K + "request_angles_1", 1, "");
        // The failure text is read_angles_failed followed by ":" and the return code.
        assertEquals(StringUtils.getString(R.string.read_angles_failed) + ":1", once("onReadAnglesFailed")[1]);
    }

    @Test
    public void pollingSendsNothingAndUnaskedReadingsRefreshAnglesAndTilt() {
        listen(TsListener.AnglesRefreshListener.class, l.anglesRefreshListeners);
        listen(TsListener.InclineRefreshListener.class, l.inclineRefreshListeners);
        listen(TsListener.MeasSdAnglesListener.class, l.measSdAnglesListeners);
        ts.runnableStart();
        // Covers eleven seconds of polling.
        advance(11000);
        // The instrument streams angles, tilt and battery by itself: the polls send nothing.
        assertTrue(sent.isEmpty());

        // Cross tilt 0.01 rad is past the 1/6° limit; refreshIncline takes length first.
        reply("%R1P,0,3:0," + 30 * DEG + "," + 60 * DEG + ",0.01,0.001,2.0,1.0,3.0,10.0\r\n");
        Object[] a = once("onAnglesRefresh");
        assertEquals(30 * DEG, (double) a[1], EPS);
        assertEquals(60 * DEG, (double) a[2], EPS);
        Object[] t = once("onInclineRefresh");
        assertEquals(0.001, (double) t[1], EPS);
        assertEquals(0.01, (double) t[2], EPS);
        // 1/6° is about 0.0029 rad, so 0.01 is past it and 0.001 is not.
        assertTrue(ts.isCrossInclineOutOfRange());
        assertFalse(ts.isLengthInclineOutOfRange());
        // Going out of range records a real time in place of Long.MAX_VALUE.
        assertNotEquals(Long.MAX_VALUE, ts.getLastInclineOutOfRangeTime());
        // An unasked reading is not reported as a measurement.
        assertEquals(0, count("onMeasSdAnglesSuccess"));

        // Both tilts are 0.0001, inside the limit, so the time goes back to Long.MAX_VALUE.
        reply("%R1P,0,3:0,0.1,0.2,0.0001,0.0001,2.0,1.0,3.0,10.0\r\n");
        assertFalse(ts.isCrossInclineOutOfRange());
        assertEquals(Long.MAX_VALUE, ts.getLastInclineOutOfRangeTime());
    }

    @Test
    public void batteryComesUnaskedWithExactlyThreeParameters() {
        // Registered here because setUp() does not call start().
        EventBus.getDefault().register(this);
        // id 1 with return code 0 and the three values 85, 0, 0 sets the power to 85 and posts one
        // event.
        reply("%R1P,0,1:0,85,0,0\r\n");
        assertEquals(85, ts.getPowerLevel());
        assertEquals(1, batteryEvents);
        // Two values are ignored: the power stays 85 and no event follows.
        reply("%R1P,0,1:0,40,0\r\n");
        assertEquals(85, ts.getPowerLevel());
        assertEquals(1, batteryEvents);
    }

    // ---------------- settings ----------------

    @Test
    public void changeHrFilesHeightUnderTargetTypeTheDeviceReports() {
        listen(TsListener.ChangeHrListener.class, l.changeHrListeners);
        ts.requestChangeHr(1.75);
        // The first command reads the target type; the reply 1 files the height under
        // REFLECTOR_LESS.
        step(K + "request_change_hr_1", "", 0, ",1");
        // The height goes out with four decimals.
        step(K + "request_change_hr_2", "1.7500", 0, "");
        assertEquals(1.75, (double) once("onChangeHrSuccess")[1], EPS);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, TsConfig.getInstance().getTargetType());
        assertEquals(1.75, TsConfig.getInstance().getRefLessHr(), EPS);

        ts.requestChangeHr(2.0);
        step(K + "request_change_hr_1", "", 0, ",2");
        // Return code 1 on the height command fails with "Error code:" plus the code, and no
        // height is stored.
        step(K + "request_change_hr_2", "2.0000", 1, "");
        assertEquals("Error code:1", once("onChangeHrFailed")[1]);
        assertEquals(0.0, TsConfig.getInstance().getRefUseHr(), EPS);
    }

    @Test
    public void changeHaSendsAngleAndClearsAngleDifference() {
        listen(TsListener.ChangeHaListener.class, l.changeHaListeners);
        // Preset so the test can show that success clears it.
        TsConfig.getInstance().setAngleDifference(0.3);
        ts.requestChangeHa(1.2345);
        // The angle goes out with ten decimals.
        step(K + "request_change_ha_1", "1.2345000000", 0, "");
        assertEquals(1.2345, (double) once("onChangeHaSuccess")[1], EPS);
        assertEquals(0.0, TsConfig.getInstance().getAngleDifference(), EPS);

        ts.requestChangeHa(1.0);
        answer(K + "request_change_ha_1", 2, "");
        assertEquals("Error code:2", once("onChangeHaFailed")[1]);
    }

    @Test
    public void setupStationSendsStationThenCorrectedDirection() {
        listen(TsListener.TsSetupStationListener.class, l.setupStationListeners);
        TsConfig c = TsConfig.getInstance();
        c.setStationX(1000);
        c.setStationY(2000);
        c.setStationZ(50);
        c.setHi(1.5);
        c.setAngleDifference(0.3);
        ts.requestSetupStation();
        // Station sent Y first, each value with four decimals.
        step(K + "request_setup_station_1", "2000.0000,1000.0000,50.0000,1.5000", 0, "");
        // The reply's 0.1 is the direction the station correction starts from.
        step(K + "request_setup_station_2", "1", 0, ",0.1,1.5");
        // 0.1 - 0.3 folds into one turn.
        String cmd = lastSent();
        assertTrue(cmd.startsWith(K + "request_setup_station_3"));
        // 0.1 − 0.3 = −0.2, plus 2π gives about 6.0832; the value is parsed back from the command
        // text.
        assertEquals(2 * Math.PI - 0.2, Double.parseDouble(cmd.substring(cmd.indexOf(':') + 1).trim()), 1e-9);
        answer(K + "request_setup_station_3", 0, "");
        once("onSetupStationSuccess");
        assertEquals(0.0, c.getAngleDifference(), EPS);

        ts.requestSetupStation();
        // Return code 3 on the first command ends the setup at once.
        answer(K + "request_setup_station_1", 3, "");
        assertEquals("Error code:3", once("onSetupStationFailed")[1]);
    }

    @Test
    public void switchTargetTypeSendsPrismConstantEdmModeAndHeight() {
        listen(TsListener.SwitchTargetTypeListener.class, l.switchTargetTypeListeners);
        TsConfig c = TsConfig.getInstance();
        c.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        c.setRefUsePrismType(PrismTypeEnum.ALPHA_PRISM_ROUND_30);
        c.setRefUseHr(1.8);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        // The type goes out as 0 for REFLECTOR_USE and as 1 for REFLECTOR_LESS.
        step(K + "request_switch_target_type_1", "0", 0, "");
        // The constant goes in the device unit, a thousandth of the stored one.
        step(K + "request_switch_target_type_2", "-0.0300", 0, "");
        // Then EDM mode 2 and the stored refUseHr with four decimals.
        step(K + "request_switch_target_type_3", "2", 0, "");
        step(K + "request_switch_target_type_4", "1.8000", 0, "");
        once("onSwitchTargetTypeSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(PrismTypeEnum.ALPHA_PRISM_ROUND_30, c.getRefUsePrismType());

        // Reflectorless: height reset at once, no constant step.
        c.setRefLessHr(1.2);
        c.setRefLessSingleEdmConfig(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        // The reflectorless height is zeroed before any reply arrives.
        assertEquals(0.0, c.getRefLessHr(), EPS);
        // Reflectorless runs steps 1, 3 and 4 only.
        step(K + "request_switch_target_type_1", "1", 0, "");
        step(K + "request_switch_target_type_3", "1", 0, "");
        step(K + "request_switch_target_type_4", "0.0000", 0, "");
        assertEquals(2, count("onSwitchTargetTypeSuccess"));
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        // A failure at step 1 ends the switch.
        answer(K + "request_switch_target_type_1", 1, "");
        assertEquals("Error code:1", once("onSwitchTargetTypeFailed")[1]);
    }

    @Test
    public void changePrismTypeSendsTypeConstantEdmModeAndHeight() {
        listen(TsListener.ChangePrismTypeListener.class, l.changePrismTypeListeners);
        TsConfig c = TsConfig.getInstance();
        c.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        c.setRefUseHr(1.8);
        ts.requestChangePrismType(PrismTypeEnum.PRISM_TAPE, 0);
        // The target type follows the prism at once, before any reply.
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        // The chain starts at _2; for the tape it sends type 2, constant 0.0344, EDM mode 2 and
        // height 1.8.
        step(K + "request_change_prism_type_2", "2", 0, "");
        step(K + "request_change_prism_type_3", "0.0344", 0, "");
        step(K + "request_change_prism_type_4", "2", 0, "");
        step(K + "request_change_prism_type_5", "1.8000", 0, "");
        once("onChangePrismTypeSuccess");
        assertEquals(PrismTypeEnum.PRISM_TAPE, c.getRefUsePrismType());

        ts.requestChangePrismType(PrismTypeEnum.ANY_SURFACE, 0);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());
        // ANY_SURFACE gives type 1, and return code 1 at _2 fails.
        step(K + "request_change_prism_type_2", "1", 1, "");
        assertEquals("Error code:1", once("onChangePrismTypeFailed")[1]);
    }

    @Test
    public void changePrismTypeToAUserPrismSendsAndKeepsTheConstantPassedIn() {
        ts.requestChangePrismType(PrismTypeEnum.PRISM_USER_ROUND, -17.5);
        step(K + "request_change_prism_type_2", "0", 0, "");
        // The passed −17.5 goes out as −17.5 / 1000 = −0.0175, and the value passed in is kept as
        // userAbsConstant.
        step(K + "request_change_prism_type_3", "-0.0175", 0, "");
        assertEquals(-17.5, TsConfig.getInstance().getUserAbsConstant(), EPS);
    }

    @Test
    public void setTargetPrismEdmModeSendsAverageCountOnlyForAveraging() {
        listen(TsListener.SetTargetPrismEdmModeAverageEdmAvgTimesListener.class,
                l.setTargetPrismEdmModeAverageEdmAvgTimesListeners);
        String key = K + "request_set_target_prism_edm_avg_times_";
        TsConfig c = TsConfig.getInstance();
        c.setRefUseHr(1.8);
        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_USE,
                PrismTypeEnum.ALPHA_PRISM_ROUND_30, EdmModeEnum.EDM_AVERAGE_IR, 5);
        // Reflector use sends all five steps: type 0, constant −0.0300, mode 10, count 5, height
        // 1.8.
        step(key + 1, "0", 0, "");
        step(key + 2, "-0.0300", 0, "");
        step(key + 3, "10", 0, "");
        step(key + 4, "5", 0, "");
        step(key + 5, "1.8000", 0, "");
        once("onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess");
        assertEquals(PrismTypeEnum.ALPHA_PRISM_ROUND_30, c.getRefUsePrismType());
        assertEquals(EdmModeEnum.EDM_AVERAGE_IR, c.getRefUseSingleEdmConfig());
        // An averaging mode leaves continuous off.
        assertFalse(c.isContinuously());

        c.setRefLessHr(1.2);
        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_LESS,
                PrismTypeEnum.ANY_SURFACE, EdmModeEnum.EDM_CONT_FAST, 3);
        assertEquals(0.0, c.getRefLessHr(), EPS);
        // Reflectorless continuous skips step 2 (constant) and step 4 (count): mode 9, height
        // zeroed.
        step(key + 1, "1", 0, "");
        step(key + 3, "9", 0, "");
        step(key + 5, "0.0000", 0, "");
        assertEquals(2, count("onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess"));
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());
        assertEquals(EdmModeEnum.EDM_CONT_FAST, c.getRefLessContEdmConfig());
        // A continuous EDM mode turns continuous on.
        assertTrue(c.isContinuously());

        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_LESS,
                PrismTypeEnum.ANY_SURFACE, EdmModeEnum.EDM_CONT_FAST, 3);
        answer(key + 1, 1, "");
        assertEquals("Error code:1", once("onSetTargetPrismEdmModeAverageEdmAvgTimesFailed")[1]);
    }

    @Test
    public void switchSingleContinuousSendsModeOfDeviceTargetType() {
        listen(TsListener.SwitchSingleContinuousListener.class, l.switchSingleContinuousListeners);
        ts.requestSwitchSingleContinuous(true);
        // Step 1 reads the target type (reply 2), and step 2 then sends mode 6.
        step(K + "request_switch_single_continuous_1", "", 0, ",2");
        step(K + "request_switch_single_continuous_2", "6", 0, "");
        once("onSwitchSingleContinuousSuccess");
        assertTrue(TsConfig.getInstance().isContinuously());

        ts.requestSwitchSingleContinuous(false);
        // Return code 0 with no target type still fails, and the message carries the code.
        answer(K + "request_switch_single_continuous_1", 0, "");
        assertEquals("Error code:0", once("onSwitchSingleContinuousFailed")[1]);
        // Still true from the earlier success.
        assertTrue(TsConfig.getInstance().isContinuously());
    }

    @Test
    public void switchLaser() {
        listen(TsListener.SwitchLaserListener.class, l.switchLaserListeners);
        ts.requestSwitchLaser(true);
        step(K + "request_switch_laser_1", "1", 0, "");
        assertEquals(true, once("onSwitchLaserSuccess")[1]);
        assertEquals(true, cfg("laserOn"));

        ts.requestSwitchLaser(false);
        // Return code 5 maps to the instrument_not_support_laser_switch text, and laserOn stays as
        // it was.
        step(K + "request_switch_laser_1", "0", 5, "");
        assertEquals(StringUtils.getString(R.string.instrument_not_support_laser_switch), once("onSwitchLaserFailed")[1]);
        assertEquals(true, cfg("laserOn"));
    }

    @Test
    public void switchLdpSendsBrightnessLevelOfStoredPercent() {
        listen(TsListener.SwitchLdpListener.class, l.switchLdpListeners);
        TsConfig.getInstance().setLdpLightPercent(60);
        ts.requestSwitchLdp(true);
        // 60 % goes out as level 3.
        step(K + "request_switch_ldp_1", "3", 0, "");
        assertEquals(true, once("onSwitchLdpSuccess")[1]);
        assertEquals(true, cfg("ldpOn"));

        ts.requestSwitchLdp(false);
        step(K + "request_switch_ldp_1", "0", 1, "");
        assertEquals("Error code:1", once("onSwitchLdpFailed")[1]);
        assertEquals(true, cfg("ldpOn"));
    }

    @Test
    public void ldpBrightnessGoesOutInFourLevels() {
        listen(TsListener.SetLdpLightPercentListener.class, l.setLdpLightPercentListeners);
        String key = K + "request_set_ldp_light_percent_1";
        // Pairs of percent and level: the boundaries fall so that 25 is still 2, 74 is still 3 and
        // 75 becomes 4.
        int[][] levels = {{10, 1}, {25, 2}, {74, 3}, {75, 4}};
        for (int[] p : levels) {
            ts.requestSetLdpLightPercent(p[0]);
            expect(key, String.valueOf(p[1]));
        }
        // Only the last command is answered, by its id, and success reports 75 once.
        answer(key, 0, "");
        assertEquals(75, once("onSetLdpLightPercentSuccess")[1]);
        assertEquals(75, TsConfig.getInstance().getLdpLightPercent());

        ts.requestSetLdpLightPercent(20);
        answer(key, 1, "");
        assertEquals("Error code:1", once("onSetLdpLightPercentFailed")[1]);
        assertEquals(75, TsConfig.getInstance().getLdpLightPercent());
    }

    @Test
    public void changeIncline() {
        listen(TsListener.ChangeInclineListener.class, l.changeInclineListeners);
        ts.requestChangeIncline(InclineTypeEnum.SINGLE);
        // SINGLE goes out as 1; OFF, sent as 0, fails with return code 1 and leaves SINGLE stored.
        step(K + "request_change_incline_1", "1", 0, "");
        assertEquals(InclineTypeEnum.SINGLE, once("onChangeInclineSuccess")[1]);
        assertEquals(InclineTypeEnum.SINGLE, TsConfig.getInstance().getInclineType());

        ts.requestChangeIncline(InclineTypeEnum.OFF);
        step(K + "request_change_incline_1", "0", 1, "");
        assertEquals("Error code:1", once("onChangeInclineFailed")[1]);
        assertEquals(InclineTypeEnum.SINGLE, TsConfig.getInstance().getInclineType());
    }

    @Test
    public void motorMeasureRefusesUserPrismWithoutSending() {
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        Coordinate target = new Coordinate(1, 2, 3);
        ts.requestMotorMeasCoordWithPresetPrism(true, target, 1.5, PrismTypeEnum.PRISM_USER_ROUND);
        // The user prism is refused at once, before any command.
        assertEquals("Prism type is not preset", once("onMeasCoordinateFailed")[1]);
        // The turn and measure requests themselves are empty in this family.
        ts.requestMotorMeasCoordWithPresetPrism(true, target, 1.5, PrismTypeEnum.PRISM_TAPE);
        ts.requestMotorTurnToAngles(1, 1, true);
        ts.requestMotorTurnToTarget(target, 1.5, true);
        idle();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void setTemperaturePressureKeepsValuesOnlyWhenManual() {
        listen(TsListener.SetTemperaturePressureListener.class, l.setTemperaturePressureListeners);
        TsConfig c = TsConfig.getInstance();
        String key = K + "request_set_temperature_pressure_1";
        ts.requestSetTemperaturePressure(false, 25.5, 1000.2, 55, 0);
        // Manual values go out as given and are stored, together with the humidity and the auto
        // flag.
        step(key, "25.5,1000.2", 0, "");
        once("onSetTemperaturePressureSuccess");
        assertEquals(25.5, c.getTemperature(), EPS);
        assertEquals(1000.2, c.getPressure(), EPS);
        assertEquals(55.0, (double) cfg("humidity"), EPS);
        assertEquals(false, cfg("tempPressAuto"));

        ts.requestSetTemperaturePressure(true, 30, 900, 40, 0);
        // Auto still sends the values but does not overwrite the stored temperature.
        step(key, "30.0,900.0", 0, "");
        assertEquals(2, count("onSetTemperaturePressureSuccess"));
        assertEquals(true, cfg("tempPressAuto"));
        assertEquals(25.5, c.getTemperature(), EPS);

        ts.requestSetTemperaturePressure(false, 10, 800, 30, 0);
        answer(key, 1, "");
        assertEquals("Error code:1", once("onSetTemperaturePressureFailed")[1]);
        assertEquals(25.5, c.getTemperature(), EPS);
    }

    @Test
    public void getTemperaturePressureNeedsThreeValues() {
        listen(TsListener.GetTemperaturePressureListener.class, l.getTemperaturePressureListeners);
        String key = K + "request_get_temperature_pressure_1";
        ts.requestGetTemperaturePressure(false);
        // Three values: temperature, pressure and ppm.
        step(key, "", 0, ",18.5,990.0,-3.2");
        once("onGetTemperaturePressureSuccess");
        assertEquals(18.5, TsConfig.getInstance().getTemperature(), EPS);
        assertEquals(990.0, TsConfig.getInstance().getPressure(), EPS);
        assertEquals(-3.2, ts.getPpm(), EPS);

        ts.requestGetTemperaturePressure(false);
        // Only two values fail, with return code 0 in the message.
        answer(key, 0, ",18.5,990.0");
        assertEquals("Error code:0", once("onGetTemperaturePressureFailed")[1]);
    }

    @Test
    public void setRefractiveIndex() {
        listen(TsListener.SetRefractiveIndexListener.class, l.setRefractiveIndexListeners);
        ts.requestSetRefractiveIndex(0.2);
        // A numeric command with no K prefix; the index goes out with six decimals.
        step("\n%R1Q,60041,", "0.200000", 0, "");
        once("onSetRefractiveIndexSuccess");
        assertEquals(0.2, (double) cfg("refractiveIndex"), EPS);

        ts.requestSetRefractiveIndex(0.13);
        idle();
        // No answer: the failure comes within 3000 ms, and the stored index is unchanged.
        advance(3000);
        assertEquals(StringUtils.getString(R.string.time_out_please_try_again), once("onSetRefractiveIndexFailed")[1]);
        assertEquals(0.2, (double) cfg("refractiveIndex"), EPS);
    }

    @Test
    public void setScaleFactorDerivesProjectionPpm() {
        listen(TsListener.SetScaleFactorListener.class, l.setScaleFactorListeners);
        ts.requestSetScaleProjPpm(1.000012);
        step("\n%R1Q,60106,", "1.000012", 0, "");
        once("onSetScaleFactorSuccess");
        assertEquals(1.000012, (double) cfg("scaleFactor"), EPS);
        // (1.000012 − 1) × 10⁶ = 12.0.
        assertEquals(12.0, (double) cfg("projPpm"), EPS);

        ts.requestSetScaleProjPpm(0.99998);
        // A failure keeps the stored scale factor.
        answer("\n%R1Q,60106,", 1, "");
        assertEquals("Error code:1", once("onSetScaleFactorFailed")[1]);
        assertEquals(1.000012, (double) cfg("scaleFactor"), EPS);
    }

    @Test
    public void switchHorAngleCorrectNeedsExactReply() {
        listen(TsListener.SwitchHorAngleCorrectListener.class, l.switchHorAngleCorrectListeners);
        ts.requestSwitchHorAngleCorrect(true);
        assertEquals("UNIS,4098:1\r\n", lastSent());
        reply("UNIS,0,4098:0\r\n");
        once("onSwitchHorAngleCorrectSuccess");
        assertEquals(true, cfg("horAngleCorrect"));

        ts.requestSwitchHorAngleCorrect(false);
        idle();
        // No reply, so the request times out and the setting keeps its old value.
        advance(3000);
        assertEquals(StringUtils.getString(R.string.time_out_please_try_again), once("onSwitchHorAngleCorrectFailed")[1]);
        assertEquals(true, cfg("horAngleCorrect"));
    }

    @Test
    public void registerStoresExpiryDatesTheInstrumentReports() throws Exception {
        listen(TsListener.RegisterListener.class, l.registerListeners);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        String key = K + "request_register_1";
        ts.requestRegister("REGCODE");
        // The reply's first value picks the field, 0 for expireDate and 1 for intlExpireDate, and
        // the second is a yyMMdd date.
        step(key, "REGCODE", 0, ",0,301231");
        once("onRegisterSuccess");
        assertEquals(f.parse("20301231"), cfg("expireDate"));

        ts.requestRegister("REGCODE");
        step(key, "REGCODE", 0, ",1,291130");
        assertEquals(2, count("onRegisterSuccess"));
        assertEquals(f.parse("20291130"), cfg("intlExpireDate"));
    }

    @Test
    public void registerRefusedOrUnreadableEndsInFailure() {
        listen(TsListener.RegisterListener.class, l.registerListeners);
        String key = K + "request_register_1";
        ts.requestRegister("REGCODE");
        answer(key, 1, "");
        assertEquals("Error code:1", once("onRegisterFailed")[1]);

        ts.requestRegister("REGCODE");
        // Return code 0 with an unreadable date still fails and stores nothing.
        answer(key, 0, ",0,ABCDEF");
        assertEquals(2, count("onRegisterFailed"));
        assertEquals(0, count("onRegisterSuccess"));
        assertEquals(null, cfg("expireDate"));
    }

    // ---------------- helpers ----------------

    /** An unasked full reading (id 3): ha, va in degrees, cross and length tilt, Y, X, Z, sd. */
    private static String reading(double ha, double va, double x, double y, double z, double sd) {
        // Angles are turned into radians, tilts are zero, and Y is written before X as the
        // instrument sends it.
        return "%R1P,0,3:0," + ha * DEG + "," + va * DEG + ",0.0,0.0," + y + "," + x + "," + z + "," + sd + "\r\n";
    }

    /** Asserts the last command is key + id + ":" + values, then answers it. */
    private void step(String key, String values, int rc, String params) {
        expect(key, values);
        answer(key, rc, params);
    }

    private void expect(String key, String values) {
        String cmd = lastSent();
        // The command is the assertion message; the transaction id sits between the key and ":".
        assertTrue(cmd, cmd.startsWith(key) && cmd.endsWith(":" + values + "\r\n"));
    }

    /** The instrument's answer to the last command, carrying its transaction id. */
    private void answer(String key, int rc, String params) {
        // Parameters begin with their own comma, so answer(key, 0, ",5") gives
        // "%R1P,0,<id>:0,5\r\n".
        reply("%R1P,0," + id(key) + ":" + rc + params + "\r\n");
    }

    private String id(String key) {
        String cmd = lastSent();
        assertTrue(cmd, cmd.startsWith(key));
        // The id is the text from the end of the key to the next ':'; a command K + "init_3" +
        // "12:" gives "12".
        return cmd.substring(key.length(), cmd.indexOf(':', key.length()));
    }

    /** A TsConfig setting that has no getter. */
    private static Object cfg(String name) {
        try {
            // Only TsConfig's own declared fields are searched.
            Field f = TsConfig.class.getDeclaredField(name);
            f.setAccessible(true);
            // Reads the live instance, so values the driver saved during this test are seen.
            return f.get(TsConfig.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
