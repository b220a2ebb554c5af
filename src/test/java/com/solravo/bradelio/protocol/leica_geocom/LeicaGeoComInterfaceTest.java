/*
 * Drives the GeoCOM total-station drivers through scripted exchanges. Each test connects a driver
 * type, subscribes recorders to one listener list, calls a request method, checks the exact
 * command line that went out, and feeds back a reply line. It repeats this until the chain of
 * commands ends in a success or failure callback. TsConfig is state shared between the test and
 * the driver: tests set it before a request and read it back afterwards. A request's chain has to
 * be answered to its end before the next request starts, because step and expect always look at
 * the last line sent.
 */
package com.solravo.bradelio.protocol.leica_geocom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.AimModeEnum;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import blankj.utilcode.util.StringUtils;

public class LeicaGeoComInterfaceTest extends DriverTestBase {

    @Test
    public void measSdAnglesReachesListenerWithComputedValues() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        // got holds the seven listener arguments in call order; only got[0], the original
        // horizontal angle, is never checked.
        double[] got = new double[7];
        TsListener.getInstance().measSdAnglesListeners.add(new TsListener.MeasSdAnglesListener() {
            @Override
            public void onMeasSdAnglesSuccess(double originalHa, double originalVa, double sd, double clockwiseHa,
                                              double topVa, double hd, double vd) {
                got[0] = originalHa; got[1] = originalVa; got[2] = sd; got[3] = clockwiseHa;
                got[4] = topVa; got[5] = hd; got[6] = vd;
            }

            @Override
            public void onMeasSdAnglesFailed(String description, String original) {
                // Any failure callback fails the test at once, so reaching the asserts proves the
                // success path ran.
                throw new AssertionError(description);
            }
        });

        ts.requestMeasSdAngles();
        // Face two: zenith 300° is mirrored to 60° and the horizontal angle turned by 180°.
        reply("%R1P,0,1:0," + 30 * DEG + "," + 300 * DEG + ",100.0\r\n");

        assertTrue(lastSent().contains("request_meas_sd_angles"));
        // Traced with HA 30°, zenith 300° and slope 100: clockwise HA 30 + 180 = 210°, top zenith
        // 360 − 300 = 60°, hd = 100·sin 60° ≈ 86.6025 and vd = 100·cos 60° = 50. The original
        // zenith passes through unchanged.
        assertEquals(300 * DEG, got[1], EPS);
        assertEquals(100.0, got[2], EPS);
        assertEquals(210 * DEG, got[3], EPS);
        assertEquals(60 * DEG, got[4], EPS);
        assertEquals(86.6025404, got[5], EPS);
        assertEquals(50.0, got[6], EPS);
    }

    // Commands are key + TrId (0 here) + ":" + values + CRLF; replies "%R1P,0,TrId:RC,params".
    private static final String K = "ts_cmd_leica_geocom_";
    /**
     * l is the TsListener singleton, kept so that listen can be handed its listener lists briefly.
     */
    private final TsListener l = TsListener.getInstance();

    @Test
    public void initReadsNameStationAndSettingsThenReportsReady() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.InitializeListener.class, l.initializeListeners);
        TsConfig c = TsConfig.getInstance();
        // Incline is set OFF before init, so the final check shows that the rejected init_12 left
        // it untouched.
        c.setInclineType(InclineTypeEnum.OFF);
        ts.init();
        step("init_2", "", 0, ",\"TS30 0.5\"");
        // Reply 0 to this query ends up as REFLECTOR_USE in the config; the single/continuous test
        // shows that 1 gives reflectorless.
        step("init_6", "", 0, ",0");
        // The station comes Y, X, Z, Hi.
        step("init_7", "", 0, ",2000.0,1000.0,50.0,1.5");
        step("init_8", "", 0, ",3");
        step("init_9", "", 0, ",7");
        // 0.0044 is stored as an absolute constant of −30: 0.0044·1000 − 34.4 = −30. This is the
        // reverse of the formula used when a user prism constant is sent.
        step("init_10", "", 0, ",0.0044");
        step("init_11", "", 0, ",1.8");
        // A rejected query keeps the setting and the chain goes on.
        step("init_12", "", 1, "");
        // No success has been reported yet: init reports ready only after init_13 is answered.
        assertEquals(0, count("onInitializeSuccess"));
        step("init_13", "", 0, ",1");
        once("onInitializeSuccess");
        assertEquals(StringUtils.getString(R.string.initialize_done), ShadowToast.getTextOfLatestToast());

        // The config is reloaded before the checks. The Y-first station reply lands with X 1000
        // and Y 2000 swapped into place.
        c = reloadConfig();
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(1000.0, c.getStationX(), EPS);
        assertEquals(2000.0, c.getStationY(), EPS);
        assertEquals(50.0, c.getStationZ(), EPS);
        assertEquals(1.5, c.getHi(), EPS);
        assertFalse(c.getStationName().isEmpty());
        assertEquals(PrismTypeEnum.PRISM_360, c.getRefUsePrismType());
        assertEquals(EdmModeEnum.EDM_CONT_DYNAMIC, c.getRefUseContEdmConfig());
        assertEquals(-30.0, c.getUserAbsConstant(), EPS);
        assertEquals(1.8, c.getRefUseHr(), EPS);
        assertEquals(InclineTypeEnum.OFF, c.getInclineType());

        // A TS30 measures preset prisms in its precise IR mode (13).
        ts.requestMeasSdAnglesExact(true, PrismTypeEnum.PRISM_ROUND, "", 0);
        // After exact_3 is answered, exact_5 is the last line sent, so no exact_4 goes out for a
        // round prism with an empty name.
        step("request_meas_sd_angles_exact_3", "0", 0, "");
        expect("request_meas_sd_angles_exact_5", "13");
    }

    @Test
    public void measSdAnglesFailsAndFallsBackToPlainCommandsOnRc27() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.MeasSdAnglesListener.class, l.measSdAnglesListeners);
        ts.requestMeasSdAngles();
        // RC 8710 maps to the target-not-found text. Recorded arrays hold the listener arguments
        // from index 1 onward, so [1] is the description.
        step("request_meas_sd_angles_1", "2", 8710, "");
        assertEquals(StringUtils.getString(R.string.target_not_found), once("onMeasSdAnglesFailed")[1]);

        // RC 27: the port is not activated; measure with the other pair of commands.
        ts.requestMeasSdAngles();
        step("request_meas_sd_angles_1", "2", 27, "");
        // After RC 27 the chain moves on to _2 and then _3 without sending _1 again.
        step("request_meas_sd_angles_2", "1,1", 0, "");
        // No distance yet (1285): read again, eight reads in all, then fail.
        for (int i = 0; i < 8; i++) step("request_meas_sd_angles_3", "10000,1", 1285, "");
        // Filtering sent by the _3 prefix proves that exactly eight distance reads go out before
        // the request fails.
        assertEquals(8, sent.stream().filter(s -> s.startsWith(K + "request_meas_sd_angles_3")).count());
        // Two failures in all: the earlier 8710 one and the one after the retries run out.
        assertEquals(2, count("onMeasSdAnglesFailed"));

        // The fallback stays.
        ts.requestMeasSdAngles();
        // The new request opens directly with _2, so the switch made on RC 27 outlasts the failed
        // request.
        step("request_meas_sd_angles_2", "1,1", 0, "");
        step("request_meas_sd_angles_3", "10000,1", 0, "," + 30 * DEG + "," + 60 * DEG + ",100.0");
        Object[] r = once("onMeasSdAnglesSuccess");
        assertEquals(30 * DEG, (double) r[1], EPS);
        assertEquals(100.0, (double) r[3], EPS);
        // r[6] is hd: zenith 60° with slope 100 gives 100·sin 60° ≈ 86.6025.
        assertEquals(86.6025404, (double) r[6], EPS);
    }

    @Test
    public void measCoordReadsInstrumentCoordinatesYFirst() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        ts.requestMeasCoord();
        step("request_meas_coord_1", "2", 0, "");
        // The reply gives Y, X, Z first, so 2050.5 becomes Y and 1086.25 becomes X.
        step("request_meas_coord_3", "10000,1", 0, ",2050.5,1086.25,49.7,0,0,0,0,0");
        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1086.25, c.getX(), EPS);
        assertEquals(2050.5, c.getY(), EPS);
        assertEquals(49.7, c.getZ(), EPS);

        ts.requestMeasCoord();
        step("request_meas_coord_1", "2", 8710, "");
        assertEquals(StringUtils.getString(R.string.target_not_found), once("onMeasCoordinateFailed")[1]);
        // A station without height gives #INF.
        ts.requestMeasCoord();
        step("request_meas_coord_1", "2", 0, "");
        step("request_meas_coord_3", "10000,1", 0, ",2050.5,1086.25,-1.#INF,0,0,0,0,0");
        // The #INF height ends the request as the second coordinate failure, with its own message.
        assertEquals(2, count("onMeasCoordinateFailed"));
        assertEquals("请把控制点高程补全，重新设站", heard.get(heard.size() - 1)[1]);
    }

    @Test
    public void requestTestOnTpsMeasuresCoordinateForTestListenersOnly() {
        // The TPS type is used here, because on it requestTest runs the coordinate chain.
        connect(BradeLioEnum.TOTAL_STATION_LEICA_TPS);
        listen(TsListener.TsTestListener.class, l.tsTestListeners);
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        ts.requestTest();
        step("request_meas_coord_1", "2", 0, "");
        step("request_meas_coord_3", "10000,1", 0, ",20.0,10.0,3.0,0,0,0,0,0");
        Coordinate c = (Coordinate) once("onTsTestSuccess")[1];
        assertEquals(10.0, c.getX(), EPS);
        assertEquals(20.0, c.getY(), EPS);

        ts.requestTest();
        step("request_meas_coord_1", "2", 8704, "");
        assertEquals(StringUtils.getString(R.string.positioning_time_out), once("onTsTestFailed")[1]);
        // heard holds only the two test callbacks, so the coordinate listener, though subscribed,
        // was never called.
        assertEquals(2, heard.size());
    }

    @Test
    public void readAnglesMirrorsFaceTwoAndBatteryReplyIsToldApartByTrId() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.ReadAnglesListener.class, l.readAnglesListeners);
        // Polling asks only for the battery: live angles and tilt are left empty.
        ts.runnableStart();
        // Polling waits 10 000 ms: nothing goes out at 9 999 ms, and one more millisecond sends
        // the query.
        advance(9999);
        assertTrue(sent.isEmpty());
        advance(1);
        // The battery command carries TrId 1 rather than the 0 used by requests; that is what lets
        // its reply be told apart later.
        assertEquals(Arrays.asList(K + "query_battery_1" + "1:\r\n"), sent);
        // Polling is stopped so that no further battery query lands between the angle command and
        // its answer.
        ts.stopAll();

        ts.requestAngles();
        EventBus.getDefault().register(this);
        // The battery reply (TrId 1) is taken while the angle query waits.
        reply("%R1P,0,1:0,85,0,1\r\n");
        // After the test registers on EventBus, the TrId-1 reply sets the power level to 85 and
        // gives one battery event. heard stays empty, so the pending angle query was not answered
        // by it.
        assertEquals(85, ts.getPowerLevel());
        assertEquals(1, batteryEvents);
        assertEquals(0, heard.size());
        step("request_angles_1", "1", 0, "," + 10 * DEG + "," + 200 * DEG + ",0");
        Object[] r = once("onReadAnglesSuccess");
        assertEquals(10 * DEG, (double) r[1], EPS);
        assertEquals(200 * DEG, (double) r[2], EPS);
        assertEquals(190 * DEG, (double) r[3], EPS);
        // HA 10° with zenith 200° is face two: HA 10 + 180 = 190° and zenith 360 − 200 = 160°.
        assertEquals(160 * DEG, (double) r[4], EPS);

        ts.requestAngles();
        step("request_angles_1", "1", 1285, "");
        // The failure text ends with "0:1285", the TrId and RC as they stood in the reply.
        assertEquals("读取角度失败,0:1285", once("onReadAnglesFailed")[1]);
    }

    @Test
    public void targetHeightIsStoredForTheTargetTypeTheInstrumentReports() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.ChangeHrListener.class, l.changeHrListeners);
        ts.requestChangeHr(1.8);
        // Reply 1 to the type query selects reflectorless, and the height then goes out with four
        // decimals.
        step("request_change_hr_1", "", 0, ",1");
        step("request_change_hr_2", "1.8000", 0, "");
        assertEquals(1.8, (double) once("onChangeHrSuccess")[1], EPS);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, TsConfig.getInstance().getTargetType());
        assertEquals(1.8, TsConfig.getInstance().getRefLessHr(), EPS);
        // The reflector-use height stays 0, so only the height of the type the instrument reported
        // is changed.
        assertEquals(0.0, TsConfig.getInstance().getRefUseHr(), EPS);

        ts.requestChangeHr(2.0);
        step("request_change_hr_1", "", 5, "");
        // A refused type query ends the request with "RC code:" followed by the RC.
        assertEquals("RC code:5", once("onChangeHrFailed")[1]);
    }

    @Test
    public void horizontalAngleIsSentAndClearsTheAngleDifference() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.ChangeHaListener.class, l.changeHaListeners);
        TsConfig.getInstance().setAngleDifference(0.3);
        ts.requestChangeHa(0.5);
        // The angle is sent with ten decimals.
        step("request_change_ha_1", "0.5000000000", 0, "");
        assertEquals(0.5, (double) once("onChangeHaSuccess")[1], EPS);
        // Success zeroes the 0.3 angle difference that was set before the request.
        assertEquals(0.0, TsConfig.getInstance().getAngleDifference(), EPS);

        ts.requestChangeHa(1.0);
        step("request_change_ha_1", "1.0000000000", 1, "");
        assertEquals("RC code:1", once("onChangeHaFailed")[1]);
    }

    @Test
    public void setupStationSendsStationThenFoldsAngleDifferenceIntoOrientation() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.TsSetupStationListener.class, l.setupStationListeners);
        TsConfig c = TsConfig.getInstance();
        c.setStationX(1000);
        c.setStationY(2000);
        c.setStationZ(50);
        c.setHi(1.5);
        c.setAngleDifference(0.5);
        ts.requestSetupStation();
        step("request_setup_station_1", "3,1", 0, "");
        // The station goes out Y, X, Z, Hi, each with four decimals.
        step("request_setup_station_2", "2000.0000,1000.0000,50.0000,1.5000", 0, "");
        // The first reply value, 0.2, is the instrument orientation that the stored difference of
        // 0.5 is taken from.
        step("request_setup_station_3", "1", 0, ",0.2,1.5");
        // 0.2 - 0.5 wraps to 2π - 0.3.
        assertEquals(2 * Math.PI - 0.3, values("request_setup_station_4")[0], 1e-11);
        answer(0, "");
        once("onSetupStationSuccess");
        // The reloaded config shows the difference cleared once the new orientation has been
        // accepted.
        assertEquals(0.0, reloadConfig().getAngleDifference(), EPS);

        // An error reply ends the chain without a callback (the code has no failure path here).
        ts.requestSetupStation();
        step("request_setup_station_1", "3,1", 1, "");
        // No command follows _1 after the RC 1 reply.
        assertTrue(lastSent().startsWith(K + "request_setup_station_1"));
        // heard still holds only the first success.
        assertEquals(1, heard.size());
    }

    @Test
    public void targetTypeSwitchSendsTheHeightKeptForThatType() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.SwitchTargetTypeListener.class, l.switchTargetTypeListeners);
        TsConfig.getInstance().setRefLessHr(0.3);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        // 3081 counts as done.
        step("request_switch_target_1", "1", 3081, "");
        // After 3081 the chain still sends the stored reflectorless height, 0.3 with four
        // decimals, and makes it the current hr.
        step("request_switch_target_2", "0.3000", 0, "");
        once("onSwitchTargetTypeSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, TsConfig.getInstance().getTargetType());
        assertEquals(0.3, TsConfig.getInstance().getHr(), EPS);

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        step("request_switch_target_1", "0", 1, "");
        // Switching to reflector use sends 0, and the refusal reports "RC code:1".
        assertEquals("RC code:1", once("onSwitchTargetTypeFailed")[1]);
    }

    @Test
    public void prismTypeSetsTargetTypeAndPrism() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.ChangePrismTypeListener.class, l.changePrismTypeListeners);
        ts.requestChangePrismType(PrismTypeEnum.ANY_SURFACE, 0);
        step("request_change_prism_1", "1", 0, "");
        // Any surface goes through the first prism command with 1 and marks the target
        // reflectorless.
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, TsConfig.getInstance().getTargetType());
        // 2 and 3081 count as done as well.
        ts.requestChangePrismType(PrismTypeEnum.PRISM_360, 0);
        step("request_change_prism_2", "3", 2, "");
        assertEquals(2, count("onChangePrismTypeSuccess"));
        assertEquals(TargetTypeEnum.REFLECTOR_USE, TsConfig.getInstance().getTargetType());
        assertEquals(PrismTypeEnum.PRISM_360, TsConfig.getInstance().getRefUsePrismType());

        ts.requestChangePrismType(PrismTypeEnum.PRISM_360_MINI, 0);
        step("request_change_prism_2", "7", 1, "");
        assertEquals("RC code:1", once("onChangePrismTypeFailed")[1]);
        // The refused mini prism leaves the earlier PRISM_360 in place.
        assertEquals(PrismTypeEnum.PRISM_360, TsConfig.getInstance().getRefUsePrismType());
    }

    @Test
    public void singleContinuousReadsTargetTypeThenSendsItsEdmMode() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.SwitchSingleContinuousListener.class, l.switchSingleContinuousListeners);
        TsConfig.getInstance().setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_FAST);
        ts.requestSwitchSingleContinuous(true);
        // The target type is read first with the init_6 query; reply 0 (reflector use) makes the
        // stored reflector-use continuous mode the value sent next.
        step("init_6", "", 0, ",0");
        step("request_switch_single_continuous_1", "9", 0, "");
        once("onSwitchSingleContinuousSuccess");
        // Success sets the continuous flag.
        assertTrue(TsConfig.getInstance().isContinuously());

        // Reflectorless, single: the standard mode (2); the instrument refuses.
        ts.requestSwitchSingleContinuous(false);
        step("init_6", "", 0, ",1");
        step("request_switch_single_continuous_1", "2", 1, "");
        assertEquals("RC code:1", once("onSwitchSingleContinuousFailed")[1]);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, TsConfig.getInstance().getTargetType());
        // The refusal still leaves the target type taken from the read, and the continuous flag
        // keeps its earlier true.
        assertTrue(TsConfig.getInstance().isContinuously());
    }

    @Test
    public void laserAtrAndInclineSendTheAskedSwitch() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.SwitchLaserListener.class, l.switchLaserListeners);
        listen(TsListener.SwitchAtrListener.class, l.switchAtrListeners);
        listen(TsListener.ChangeInclineListener.class, l.changeInclineListeners);
        ts.requestSwitchLaser(true);
        step("request_switch_laser_1", "1", 0, "");
        assertEquals(true, once("onSwitchLaserSuccess")[1]);
        ts.requestSwitchLaser(false);
        step("request_switch_laser_1", "0", 3081, "");
        // Here 3081 is a failure with its own not-supported message, unlike the target and prism
        // switches, where it counts as done.
        assertEquals(StringUtils.getString(R.string.instrument_not_support_laser_switch), once("onSwitchLaserFailed")[1]);

        ts.requestSwitchAtr(true);
        step("request_switch_atr_1", "1", 0, "");
        // Turning ATR on reports the automatic aim mode.
        assertEquals(AimModeEnum.AIM_MODE_AUTO, once("onSwitchATRSuccess")[1]);
        ts.requestSwitchAtr(false);
        step("request_switch_atr_1", "0", 1, "");
        assertEquals("RC code:1", once("onSwitchATRFailed")[1]);

        TsConfig.getInstance().setInclineType(InclineTypeEnum.OFF);
        ts.requestChangeIncline(InclineTypeEnum.DUAL);
        step("request_change_incline_1", "1", 0, "");
        assertEquals(InclineTypeEnum.DUAL, once("onChangeInclineSuccess")[1]);
        assertEquals(InclineTypeEnum.DUAL, TsConfig.getInstance().getInclineType());
        ts.requestChangeIncline(InclineTypeEnum.OFF);
        step("request_change_incline_1", "0", 1, "");
        assertEquals("RC code:1", once("onChangeInclineFailed")[1]);
        // The refused change keeps the DUAL type stored by the earlier success.
        assertEquals(InclineTypeEnum.DUAL, TsConfig.getInstance().getInclineType());

        // Laser plummet and its brightness: the family has none.
        int before = sent.size();
        ts.requestSwitchLdp(true);
        ts.requestSetLdpLightPercent(50);
        idle();
        // The count of sent lines is unchanged after idle, so neither request produced a command.
        assertEquals(before, sent.size());
    }

    @Test
    public void changeFaceTurnsHalfACircleAndMirrorsZenithWithoutActivatedPort() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.ChangeFaceListener.class, l.changeFaceListeners);
        // On this type the test request is a change of face.
        ts.requestTest();
        step("request_change_face_1", "0,0,0", 0, "");
        once("onChangeFaceSuccess");
        ts.requestChangeFace();
        step("request_change_face_1", "0,0,0", 8710, "");
        assertEquals(StringUtils.getString(R.string.target_not_found), once("onChangeFaceFailed")[1]);

        ts.requestChangeFace();
        step("request_change_face_1", "0,0,0", 27, "");
        step("request_change_face_2", "1", 0, "," + 30 * DEG + "," + 80 * DEG);
        double[] v = values("request_change_face_3");
        // The horizontal move is half a circle; only its size, π, is checked, not its sign.
        assertEquals(Math.PI, Math.abs(v[0]), EPS);
        // Zenith 80° becomes 280°: a move of -160°.
        assertEquals(-160 * DEG, v[1], EPS);
        // The third value is exactly zero.
        assertEquals(0.0, v[2], 0);
        answer(0, "");
        assertEquals(2, count("onChangeFaceSuccess"));
        // A refused move reaches the change-face listeners.
        ts.requestChangeFace();
        step("request_change_face_2", "1", 0, "," + 30 * DEG + "," + 80 * DEG);
        answer(1, "");
        // A refused relative move gives the error text followed by ":1".
        assertEquals(StringUtils.getString(R.string.error) + ":1", last("onChangeFaceFailed")[1]);
    }

    @Test
    public void motorTurnsToAnglesThenSearchesAndToTargetFromInstrumentStation() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.AutoPositionListener.class, l.autoPositionListeners);
        ts.requestMotorTurnToAngles(-0.1, 7.0, true);
        // −0.1 wraps to 2π − 0.1 and 7.0 to 7.0 − 2π ≈ 0.717, both inside 0..2π. The aim flag goes
        // as 1.0.
        double[] v = values("request_motor_turn_to_angles_1");
        assertEquals(2 * Math.PI - 0.1, v[0], EPS);
        assertEquals(7.0 - 2 * Math.PI, v[1], EPS);
        assertEquals(1.0, v[2], 0);
        answer(0, "");
        // Aim asked with a reflector: search a 10° window first.
        step("request_motor_meas_dist_5", 10 * DEG + "," + 10 * DEG + ",0", 0, "");
        once("onPositionDoneSuccess");

        ts.requestMotorTurnToAngles(1, 1, false);
        answer(8704, "");
        // RC 8704 on the turn gives the not-turned message and no search follows.
        assertEquals("未旋转到指定位置", once("onPositionFailed")[1]);

        ts.requestMotorTurnToTarget(new Coordinate(1100, 2100, 50), 1.5, false);
        // The station read gives Y, X, Z, Hi: X 1000, Y 2000, Z 50, Hi 1.5.
        step("request_motor_turn_to_target_1", "", 0, ",2000.0,1000.0,50.0,1.5");
        v = values("request_motor_turn_to_target_2");
        // ΔX = ΔY = 100 gives atan2(100, 100) = 45°. The target's 50 + 1.5 equals the station's 50
        // + 1.5, so the zenith is 90°.
        assertEquals(45 * DEG, v[0], EPS);
        assertEquals(90 * DEG, v[1], EPS);
        answer(0, "");
        assertEquals(2, count("onPositionDoneSuccess"));
        TsConfig c = TsConfig.getInstance();
        assertEquals(1000.0, c.getStationX(), EPS);
        assertEquals(2000.0, c.getStationY(), EPS);
        // The station just read and the passed target height are written into the config.
        assertEquals(1.5, c.getHr(), EPS);
        // A refused station read reaches the position listeners.
        ts.requestMotorTurnToTarget(new Coordinate(1100, 2100, 50), 1.5, false);
        step("request_motor_turn_to_target_1", "", 1, "");
        // The failure message ends with the RC of the refused station read.
        assertEquals("获取测站信息失败：1", last("onPositionFailed")[1]);

        // RC 27: without the port the angles are read and the move to the asked angles is relative.
        ts.requestMotorTurnToAngles(1.0, 1.5, false);
        answer(27, "");
        step("request_motor_turn_to_angles_2", "1", 0, ",0.25,1.75");
        v = values("request_motor_turn_to_angles_3");
        // The relative move is the asked minus the read angles: 1.0 − 0.25 = 0.75 and 1.5 − 1.75 =
        // −0.25.
        assertEquals(0.75, v[0], EPS);
        assertEquals(-0.25, v[1], EPS);
        answer(0, "");
        assertEquals(3, count("onPositionDoneSuccess"));
        // A refused angle read reaches the position listeners too.
        ts.requestMotorTurnToAngles(1.0, 1.5, false);
        step("request_motor_turn_to_angles_2", "1", 1, "");
        assertEquals(StringUtils.getString(R.string.read_angles_failed) + ":1", last("onPositionFailed")[1]);
    }

    @Test
    public void motorMeasCoordAimsSetsPrismHeightAndAtrThenMeasures() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.MeasCoordinateListener.class, l.measCoordinateListeners);
        ts.requestMotorMeasCoordWithPresetPrism(true, new Coordinate(1, 2, 3), 1.2, PrismTypeEnum.PRISM_USER_ROUND);
        // A user prism is refused before any command is sent.
        assertEquals("Prism type is not preset", once("onMeasCoordinateFailed")[1]);

        ts.requestMotorMeasCoord(true, new Coordinate(1100, 2000, 50), 1.2, PrismTypeEnum.PRISM_ROUND, "P", 0);
        step("request_motor_meas_coord_1", "", 0, ",2000.0,1000.0,50.0,1.5");
        double[] v = values("request_motor_meas_coord_2");
        assertEquals(0.0, v[0], EPS);
        // ΔX 100 and ΔY 0 give HA 0. The height difference is (50 + 1.2) − (50 + 1.5) = −0.3, so
        // the zenith is atan2(100, −0.3), just past 90°.
        assertEquals(Math.atan2(100, -0.3), v[1], EPS);
        answer(0, "");
        step("request_meas_coord_after_aim_3", "0", 0, "");
        step("request_meas_coord_after_aim_5", "2", 0, "");
        // The target height 1.2 goes out with four decimals among the after-aim steps.
        step("request_meas_coord_after_aim_6", "1.2000", 0, "");
        step("request_meas_coord_after_aim_7", "1", 0, "");
        step("request_meas_coord_1", "2", 0, "");
        step("request_meas_coord_3", "10000,1", 0, ",2000.0,1100.0,48.8,0,0,0,0,0");
        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1100.0, c.getX(), EPS);
        // The coordinate comes from the instrument reply, Y-first, not from the aimed target.
        assertEquals(48.8, c.getZ(), EPS);

        ts.requestMotorMeasCoord(true, new Coordinate(1100, 2000, 50), 1.2, PrismTypeEnum.PRISM_ROUND, "P", 0);
        step("request_motor_meas_coord_1", "", 0, ",2000.0,1000.0,50.0,1.5");
        answer(8704, "");
        assertEquals(2, count("onMeasCoordinateFailed"));
        assertEquals("未旋转到指定位置", heard.get(heard.size() - 1)[1]);
        // A refused prism reaches the coordinate listeners as well.
        ts.requestMotorMeasCoord(true, new Coordinate(1100, 2000, 50), 1.2, PrismTypeEnum.PRISM_ROUND, "P", 0);
        step("request_motor_meas_coord_1", "", 0, ",2000.0,1000.0,50.0,1.5");
        answer(0, "");
        step("request_meas_coord_after_aim_3", "0", 1, "");
        // The message names prism P and ends with the RC of the refusal.
        assertEquals("棱镜P未定义:1", last("onMeasCoordinateFailed")[1]);
    }

    @Test
    public void motorMeasDistAimsSearchesDefinesUserPrismAndMeasures() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.MeasSdAnglesListener.class, l.measSdAnglesListeners);
        Coordinate station = new Coordinate(1000, 2000, 50);
        Coordinate target = new Coordinate(1000, 2100, 50);
        ts.requestMotorMeasDist(true, true, true, false, station, 1.5, 0.1, target, 1.5, 0,
                PrismTypeEnum.PRISM_USER_ROUND, "P", -30);
        double[] v = values("request_motor_meas_dist_2");
        // ΔX 0 and ΔY 100 give 90°, and the 0.1 argument is added to that horizontal angle.
        assertEquals(90 * DEG + 0.1, v[0], EPS);
        assertEquals(90 * DEG, v[1], EPS);
        answer(0, "");
        step("request_motor_meas_dist_5", 10 * DEG + "," + 10 * DEG + ",0", 0, "");
        // A user prism constant of -30 mm is sent as (-30 + 34.4) / 1000.
        step("request_meas_sd_angles_exact_1", "\"P\",0.00440,1,\"bingce\"", 0, "");
        step("request_meas_sd_angles_exact_4", "9,\"P\"", 0, "");
        step("request_meas_sd_angles_exact_5", "2", 0, "");
        step("request_meas_sd_angles_exact_6", "1", 0, "");
        step("request_meas_sd_angles_1", "2", 0, "," + 90 * DEG + "," + 90 * DEG + ",100.0");
        // Index 3 is the slope distance from the final measure reply.
        assertEquals(100.0, (double) once("onMeasSdAnglesSuccess")[3], EPS);
    }

    @Test
    public void motorMeasDistRepeatsWithAndWithoutReAimingOnEitherFace() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        listen(TsListener.MeasSdAnglesListener.class, l.measSdAnglesListeners);
        Coordinate station = new Coordinate(1000, 2000, 50);
        Coordinate target = new Coordinate(1000, 2100, 50);
        // A later round without re-aiming only measures again.
        ts.requestMotorMeasDist(true, true, true, false, station, 1.5, 0, target, 1.5, 2,
                PrismTypeEnum.PRISM_ROUND, "", 0);
        // With the first flag set and round 2, only the plain measure command goes out, and no
        // turn or aim.
        expect("request_meas_sd_angles_1", "2");

        // Re-aiming on face two: turn 2° away, then aim at the mirrored angles, ATR off.
        ts.requestMotorMeasDist(false, false, true, true, station, 1.5, 0, target, 1.5, 1,
                PrismTypeEnum.PRISM_TAPE, "", 0);
        step("request_motor_meas_dist_1", 2 * DEG + "," + 2 * DEG + ",0,0,0", 0, "");
        double[] v = values("request_motor_meas_dist_2");
        // The face-one angles of 90° and 90° become 90 + 180 = 270° and 360 − 90 = 270°.
        assertEquals(270 * DEG, v[0], EPS);
        assertEquals(270 * DEG, v[1], EPS);
        answer(0, "");
        step("request_meas_sd_angles_exact_3", "2", 0, "");
        step("request_meas_sd_angles_exact_5", "1", 0, "");
        step("request_meas_sd_angles_exact_6", "0", 0, "");
        expect("request_meas_sd_angles_1", "2");

        ts.requestMotorMeasDist(true, true, true, false, station, 1.5, 0, target, 1.5, 0,
                PrismTypeEnum.PRISM_ROUND, "", 0);
        answer(8704, "");
        // RC 8704 on the turn reaches the sd-angle listeners with the not-turned message.
        assertEquals("未旋转到指定位置", once("onMeasSdAnglesFailed")[1]);
    }

    @Test
    public void powerOffSendsItsCommand() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        ts.powerOff();
        // Power off sends its key with TrId 0 and the value 0.
        assertEquals(K + "power_off_1" + "0:0\r\n", lastSent());
    }

    @Test
    public void zoom75HandshakeRefusedByInstrumentStopsBeforeNameQuery() {
        connect(BradeLioEnum.TOTAL_STATION_GEOMAX_ZOOM75);
        // The ZOOM75 type builds a GeoMax75.
        assertTrue(ts instanceof GeoMax75);
        listen(TsListener.InitializeListener.class, l.initializeListeners);
        ts.init();
        // The driver asks for the session id.
        assertEquals(K + "init_1", lastSent());
        // This reply gives RC 0 with session id 12345.
        reply("%R1P,0,0:0,12345\r\n");
        // The answer carries the key the library made (none: the stand-in refuses) and the session id.
        assertEquals(K + "init_3" + "" + "\",12345\r\n", lastSent());
        reply("%R1P,0,0:1\r\n");
        // RC 1 on init_3 gives the same text as a toast and as the failure.
        assertEquals("授权失败-2", ShadowToast.getTextOfLatestToast());
        assertEquals("授权失败-2", once("onInitializeFailed")[1]);
        // The refusal ends the sequence: a later RC 0 (the answer to powerOff) continues nothing.
        ts.powerOff();
        reply("%R1P,0,0:0\r\n");
        // Only three lines went out: init_1, init_3 and power_off_1.
        assertEquals(3, sent.size());
        assertFalse(sent.stream().anyMatch(s -> s.startsWith(K + "init_5") || s.startsWith(K + "init_2")));
    }

    // ---------------- helpers ----------------

    /** Asserts the last command is key + "0:" + values + CRLF, then answers it. */
    private void step(String key, String values, int rc, String params) {
        expect(key, values);
        answer(rc, params);
    }

    /**
     * expect compares the whole last line, so an extra, missing or differently formatted value
     * fails.
     */
    private void expect(String key, String values) {
        assertEquals(K + key + "0:" + values + "\r\n", lastSent());
    }

    /**
     * answer always replies with TrId 0, which fits requests. The battery reply, with TrId 1, has
     * to go through reply directly.
     */
    private void answer(int rc, String params) {
        reply("%R1P,0,0:" + rc + params + "\r\n");
    }

    /** The numbers the last command (of that key) carries. */
    private double[] values(String key) {
        String cmd = lastSent();
        assertTrue(cmd, cmd.startsWith(K + key + "0:") && cmd.endsWith("\r\n"));
        // The code skips K, the key and the two characters "0:", drops the trailing CRLF, and
        // parses the comma-separated rest; for example, "0.5000000000" gives {0.5}. It needs a
        // purely numeric list.
        return Arrays.stream(cmd.substring(K.length() + key.length() + 2, cmd.length() - 2).split(","))
                .mapToDouble(Double::parseDouble).toArray();
    }

}
