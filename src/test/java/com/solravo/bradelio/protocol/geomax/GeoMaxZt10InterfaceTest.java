/*
 * Drives the GeoMax-family driver through the shared DriverTestBase: each request sends one
 * command, and each answered line, a "USER,0,0:" result code plus optional comma-separated values,
 * either sends the next command of a chain or ends in exactly one listener call. ZT10, ZT30, ZT30
 * Pro and MT20 models are all expected to send commands with the same prefix. Several tests follow
 * multi-step chains, where every step waits for the exact acknowledgement before the next command
 * goes out. Other tests check what TsConfig and the preferences hold after success and after
 * failure.
 */
package com.solravo.bradelio.protocol.geomax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


public class GeoMaxZt10InterfaceTest extends DriverTestBase {
    /**
     * Every expected command is this prefix plus the request name and a step number, whichever of
     * the four models is connected.
     */
    private static final String CMD = "ts_cmd_geomax_zt10_";
    /**
     * Result code 0, which is success. The values a step returns follow it after a comma. Any
     * other code, such as ":1", is not success.
     */
    private static final String ACK = "USER,0,0:0";

    /**
     * Adds CRLF so the driver sees one complete line per answer.
     */
    private void answer(String line) {
        reply(line + "\r\n");
    }

    /**
     * Index 0 of a recorded call holds the listener method name, so the first argument is i = 1.
     * The cast fails if that argument is not a boxed Double.
     */
    private static double d(Object[] e, int i) {
        return (Double) e[i];
    }

    @Test
    public void initReadsStationSettingsAndBatteryStepByStep() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);
        assertTrue(ts instanceof GeoMaxZt10);
        // Both values are set opposite to what the init replies carry, so the assertions below
        // prove the chain overwrote them.
        c.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        c.setVerTopZero(false);

        ts.init();
        assertEquals(CMD + "init_1", lastSent());
        // Station fields come as Y, X, Z.
        answer(ACK + ",2000.5,1000.25,50.75");
        assertEquals(1000.25, c.getStationX(), EPS);
        assertEquals(2000.5, c.getStationY(), EPS);
        assertEquals(50.75, c.getStationZ(), EPS);
        // The init_1 answer carries no name, yet a non-empty station name is still stored.
        assertFalse(c.getStationName().isEmpty());
        assertEquals(CMD + "init_2", lastSent());
        answer(ACK + ",1.55");
        assertEquals(1.55, c.getHi(), EPS);
        assertEquals(CMD + "init_3", lastSent());
        // Anything but the acknowledgement stalls the chain.
        int before = sent.size();
        answer("USER,0,0:1");
        assertEquals(before, sent.size());
        answer(ACK);
        // A bare acknowledgement to init_3 is enough to turn vertical-top-zero on.
        assertTrue(c.isVerTopZero());
        assertEquals(CMD + "init_4", lastSent());
        answer(ACK);
        assertEquals(CMD + "init_5", lastSent());
        // Target code 2 is a reflector, as the requests send it; EDM 1 tape once, prism 2 mini, constant, HR.
        answer(ACK + ",2,1,2,0.0175,1.6");
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, c.getRefUseSingleEdmConfig());
        assertEquals(PrismTypeEnum.PRISM_MINI, c.getRefUsePrismType());
        assertEquals(0.0175, c.getUserAbsConstant(), EPS);
        assertEquals(1.6, c.getRefUseHr(), EPS);
        assertEquals(CMD + "init_6", lastSent());
        answer(ACK + ",1");
        assertEquals(CMD + "init_7", lastSent());
        // The incline code is read through InclineTypeEnum.valueOf(int).
        answer(ACK + ",1");
        assertEquals(InclineTypeEnum.SINGLE, c.getInclineType());
        assertEquals(CMD + "init_8", lastSent());
        answer(ACK + ",85");
        // The battery value 85 sets the power level and fires exactly one battery event.
        assertEquals(85, ts.getPowerLevel());
        assertEquals(1, batteryEvents);
        assertEquals(CMD + "init_9", lastSent());
        answer(ACK);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.initialize_done),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("onInitializeSuccess"));
        // The station X is persisted as the raw bits of the double, so it is read back through
        // longBitsToDouble.
        assertTrue(prefs().getBoolean("laserOn", false));
        assertEquals(InclineTypeEnum.SINGLE.name(), prefs().getString("inclineType", null));
        assertEquals(1000.25, Double.longBitsToDouble(prefs().getLong("stationX", 0)), EPS);
    }

    @Test
    public void measSdAnglesFetchesResultAfterAcceptedCode() {
        start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT30_PRO);
        assertTrue(ts instanceof GeoMaxZt30);

        // The exact request sends the same step-one command as the plain one, whatever prism, name
        // and constant are passed.
        ts.requestMeasSdAnglesExact(true, PrismTypeEnum.PRISM_360, "x", 0.1);
        assertEquals(CMD + "request_meas_sd_angles_1", lastSent());
        // 1283 and 1284 go on to fetch the result like 0.
        answer("USER,0,0:1283");
        assertEquals(CMD + "request_meas_sd_angles_2", lastSent());
        // Face two: zenith 300° is mirrored to 60° and the horizontal angle turned by 180°.
        answer(ACK + "," + 30 * DEG + "," + 300 * DEG + ",100.0");
        // Arguments: 1–3 are the raw horizontal angle, zenith and slope distance. 4–5 are the
        // corrected horizontal angle and zenith (30°+180° = 210°, 360°−300° = 60°). 6–7 are the
        // horizontal distance 100·sin60° = 86.603 and the vertical distance 100·cos60° = 50.
        Object[] e = last("onMeasSdAnglesSuccess");
        assertEquals(30 * DEG, d(e, 1), EPS);
        assertEquals(300 * DEG, d(e, 2), EPS);
        assertEquals(100.0, d(e, 3), EPS);
        assertEquals(210 * DEG, d(e, 4), EPS);
        assertEquals(60 * DEG, d(e, 5), EPS);
        assertEquals(86.6025404, d(e, 6), EPS);
        assertEquals(50.0, d(e, 7), EPS);

        ts.requestMeasSdAngles();
        answer(ACK);
        // A non-numeric zenith field makes the parse fail, which gives one failure and no success.
        answer(ACK + ",0.5,x,100.0");
        assertEquals(1, count("onMeasSdAnglesFailed"));
    }

    @Test
    public void measSdAnglesErrorCodeReachesSdAnglesListener() {
        start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);
        ts.requestMeasSdAngles();
        answer("USER,0,0:1294");
        // Code 1294 maps to its own fixed message text, and only the SD-angles listener hears it.
        assertEquals("未收到反射信号，请检查EDM反射体类型", last("onMeasSdAnglesFailed")[1]);
        assertEquals(0, count("onMeasCoordinateFailed"));
    }

    @Test
    public void measCoordComputesFromAppStationAndReportsErrorCodes() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_MOXING_MT20);
        assertTrue(ts instanceof MoxingMt20);
        c.setStationX(1000);
        c.setStationY(2000);
        c.setStationZ(50);
        c.setHi(1.5);
        c.setRefUseHr(1.8);
        // This difference is subtracted from the measured horizontal angle to give the bearing
        // used below.
        c.setAngleDifference(30 * DEG);

        // The motor request ignores its target and measures coordinates.
        ts.requestMotorMeasCoordWithAnySurface(true, new Coordinate(1, 2, 3), 1.8);
        assertEquals(CMD + "request_meas_coord_1", lastSent());
        answer(ACK);
        assertEquals(CMD + "request_meas_coord_2", lastSent());
        // Bearing = 60° - 30°; zenith 60°: hd 86.603, vd 50.
        answer(ACK + "," + 60 * DEG + "," + 60 * DEG + ",100.0");
        Coordinate p = (Coordinate) last("onMeasCoordinateSuccess")[1];
        // X = 1000 + 86.603·cos30° ≈ 1075.0 and Y = 2000 + 86.603·sin30° ≈ 2043.3.
        assertEquals(1000 + 86.6025404 * Math.cos(30 * DEG), p.getX(), EPS);
        assertEquals(2000 + 86.6025404 * Math.sin(30 * DEG), p.getY(), EPS);
        // Height = station Z + instrument height − reflector height + vertical distance = 50 + 1.5
        // − 1.8 + 50 = 99.7.
        assertEquals(50 + 1.5 - 1.8 + 50, p.getZ(), EPS);

        ts.requestMeasCoord();
        answer("USER,0,0:6");
        // Code 6 maps to its own fixed message text.
        assertEquals("测量超时", last("onMeasCoordinateFailed")[1]);

        // A user prism is refused before anything is sent.
        int before = sent.size();
        // PRISM_USER_ROUND is refused before anything is sent. The failure text is asserted below,
        // and the sent-list size stays unchanged.
        ts.requestMotorMeasCoordWithPresetPrism(true, new Coordinate(1, 2, 3), 1.8, PrismTypeEnum.PRISM_USER_ROUND);
        assertEquals("Prism type is not preset", last("onMeasCoordinateFailed")[1]);
        assertEquals(before, sent.size());
    }

    @Test
    public void requestTestReportsOnceToTestListeners() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT30);
        c.setStationX(10);

        ts.requestTest();
        // The test request reuses the coordinate command chain.
        assertEquals(CMD + "request_meas_coord_1", lastSent());
        answer(ACK);
        // Horizontal angle 0, zenith 90° and slope distance 5 give a horizontal distance of 5
        // along bearing 0, so X = 10 + 5 = 15.
        answer(ACK + ",0.0," + 90 * DEG + ",5.0");
        assertEquals(15.0, ((Coordinate) last("onTsTestSuccess")[1]).getX(), EPS);
        assertEquals(0, count("onMeasCoordinateSuccess"));

        ts.requestTest();
        answer("USER,0,0:6");
        assertEquals("测量超时", last("onTsTestFailed")[1]);
        // The flag is one-shot: the next measurement reaches the coordinate listeners.
        ts.requestMeasCoord();
        answer(ACK);
        answer(ACK + ",0.0," + 90 * DEG + ",5.0");
        assertEquals(1, count("onMeasCoordinateSuccess"));
    }

    @Test
    public void readAnglesAndPushedAnglesAndBattery() {
        start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);

        ts.requestAngles();
        assertEquals(CMD + "request_angles_1", lastSent());
        // Pushed angles and battery do not disturb the pending read.
        answer("USER,ANGLE:0.5,1.2,0,0");
        // A pushed battery line outside the request chain sets the power level to 64.
        answer("&F1Q,4:64");
        answer(ACK + "," + 10 * DEG + "," + 200 * DEG);
        Object[] e = last("onReadAnglesSuccess");
        assertEquals(10 * DEG, d(e, 1), EPS);
        assertEquals(200 * DEG, d(e, 2), EPS);
        // Zenith 200° is past 180°, so the reading is mirrored: horizontal 10°+180° = 190° and
        // zenith 360°−200° = 160°.
        assertEquals(190 * DEG, d(e, 3), EPS);
        assertEquals(160 * DEG, d(e, 4), EPS);
        e = last("onAnglesRefresh");
        // The first two values of the pushed ANGLE line become the refresh arguments.
        assertEquals(0.5, d(e, 1), EPS);
        assertEquals(1.2, d(e, 2), EPS);
        assertEquals(64, ts.getPowerLevel());
        assertEquals(1, batteryEvents);

        ts.requestAngles();
        answer(ACK + ",x,1.0");
        assertEquals(1, count("onReadAnglesFailed"));

        // queryAngles and queryBattery are empty: polling sends nothing.
        int before = sent.size();
        ts.runnableStart();
        // Eleven seconds of polling go by without a single write.
        advance(11000);
        assertEquals(before, sent.size());
    }

    @Test
    public void changeHrStoresHeightOfCurrentTargetType() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);

        ts.requestChangeHr(1.56789);
        assertEquals(CMD + "request_change_hr_1", lastSent());
        answer(ACK);
        // The default target is a reflector, so the height lands in refUseHr. getHr returns that
        // same value, and it is persisted as raw double bits.
        assertEquals(1.56789, d(last("onChangeHrSuccess"), 1), EPS);
        assertEquals(1.56789, c.getRefUseHr(), EPS);
        assertEquals(1.56789, c.getHr(), EPS);
        assertEquals(1.56789, Double.longBitsToDouble(prefs().getLong("refUseHr", 0)), EPS);

        c.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        ts.requestChangeHr(0.3);
        answer("USER,0,0:1");
        // A failure message is "error:" followed by the raw reply line without its CRLF.
        assertEquals("error:USER,0,0:1", last("onChangeHrFailed")[1]);
        // The reflectorless height stays 0 because only a successful reply stores it.
        assertEquals(0, c.getRefLessHr(), EPS);
    }

    @Test
    public void setupStationChainClearsAngleDifference() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);
        c.setStationX(1000);
        c.setStationY(2000.5);
        c.setStationZ(50);
        c.setAngleDifference(0.3);

        ts.requestSetupStation();
        // Step one carries the station as Y, X, Z with four decimals, and CRLF follows inside the
        // command string.
        assertEquals(CMD + "request_setup_station_12000.5000,1000.0000,50.0000\r\n", lastSent());
        answer(ACK);
        assertEquals(CMD + "request_setup_station_2", lastSent());
        answer(ACK);
        assertEquals(CMD + "request_setup_station_3", lastSent());
        answer(ACK + ",0.1,1.5");
        assertEquals(CMD + "request_setup_station_4", lastSent());
        // The values answered to step three do not touch the angle difference. It is only cleared
        // once step four is acknowledged.
        assertEquals(0.3, c.getAngleDifference(), EPS);
        answer(ACK);
        assertEquals(1, count("onSetupStationSuccess"));
        assertEquals(0, c.getAngleDifference(), EPS);
    }

    @Test
    public void laserAndLdpSwitchOnExactAcknowledgement() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);

        ts.requestSwitchLaser(true);
        assertEquals(CMD + "request_switch_laser_1", lastSent());
        answer(ACK);
        assertEquals(true, last("onSwitchLaserSuccess")[1]);
        assertTrue(prefs().getBoolean("laserOn", false));
        ts.requestSwitchLaser(false);
        assertEquals(CMD + "request_switch_laser_2", lastSent());
        // An acknowledgement followed by extra values is not the exact ACK, so switching the laser
        // off fails with the not-supported text. The stored laserOn stays true.
        answer(ACK + ",1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.instrument_not_support_laser_switch),
                last("onSwitchLaserFailed")[1]);
        assertTrue(prefs().getBoolean("laserOn", false));

        ts.requestSwitchLdp(true);
        assertEquals(CMD + "request_switch_ldp_1", lastSent());
        answer(ACK);
        // Turning LDP on also persists ldpOn.
        assertEquals(true, last("onSwitchLdpSuccess")[1]);
        assertTrue(prefs().getBoolean("ldpOn", false));
        ts.requestSwitchLdp(false);
        assertEquals(CMD + "request_switch_ldp_2", lastSent());
        answer("USER,0,0:1");
        assertEquals("error:USER,0,0:1", last("onSwitchLdpFailed")[1]);
    }

    @Test
    public void changeInclineStoresRequestedType() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);

        // Code 0 resolves to OFF, and each incline type sends its own numbered command.
        ts.requestChangeIncline(InclineTypeEnum.valueOf(0));
        assertEquals(CMD + "request_change_incline_1", lastSent());
        answer(ACK);
        assertEquals(InclineTypeEnum.OFF, last("onChangeInclineSuccess")[1]);
        assertEquals(InclineTypeEnum.OFF, c.getInclineType());

        ts.requestChangeIncline(InclineTypeEnum.SINGLE);
        assertEquals(CMD + "request_change_incline_2", lastSent());
        // The SINGLE request gets no reply. The failure that follows the DUAL command leaves the
        // stored type at OFF.
        ts.requestChangeIncline(InclineTypeEnum.DUAL);
        assertEquals(CMD + "request_change_incline_3", lastSent());
        answer("USER,0,0:1");
        assertEquals("error:USER,0,0:1", last("onChangeInclineFailed")[1]);
        assertEquals(InclineTypeEnum.OFF, c.getInclineType());
    }

    @Test
    public void switchTargetTypeClearsReflectorlessHeight() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);
        c.setRefLessHr(2.0);

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        assertEquals(CMD + "request_switch_target_type_1", lastSent());
        // Cleared at once, before the reply.
        assertEquals(0, c.getRefLessHr(), EPS);
        answer(ACK);
        assertEquals(1, count("onSwitchTargetTypeSuccess"));
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        answer("USER,0,0:1");
        assertEquals("error:USER,0,0:1", last("onSwitchTargetTypeFailed")[1]);
        // After the failed switch, the stored target type is still REFLECTOR_LESS.
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());
    }

    @Test
    public void changePrismTypeIsStoredForReflectorTargetsOnly() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);

        ts.requestChangePrismType(PrismTypeEnum.PRISM_360, 0);
        assertEquals(CMD + "request_change_prism_type_1", lastSent());
        answer(ACK);
        assertEquals(1, count("onChangePrismTypeSuccess"));
        assertEquals(PrismTypeEnum.PRISM_360, c.getRefUsePrismType());

        c.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        ts.requestChangePrismType(PrismTypeEnum.PRISM_MINI, 0);
        // With a reflectorless target the acknowledgement still reports success, but the reflector
        // prism type stays PRISM_360.
        answer(ACK);
        assertEquals(2, count("onChangePrismTypeSuccess"));
        assertEquals(PrismTypeEnum.PRISM_360, c.getRefUsePrismType());

        ts.requestChangePrismType(PrismTypeEnum.PRISM_MINI, 0);
        answer("USER,0,0:5");
        assertEquals("error:USER,0,0:5", last("onChangePrismTypeFailed")[1]);
    }

    @Test
    public void switchSingleContinuousStoresModeOfCurrentTarget() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);
        c.setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_DYNAMIC);

        ts.requestSwitchSingleContinuous(true);
        assertEquals(CMD + "request_switch_single_continuous_1", lastSent());
        answer(ACK);
        assertEquals(1, count("onSwitchSingleContinuousSuccess"));
        // On success the EDM mode becomes the current target's continuous configuration, which is
        // EDM_CONT_DYNAMIC here.
        assertEquals(EdmModeEnum.EDM_CONT_DYNAMIC, c.getEdmMode());

        ts.requestSwitchSingleContinuous(false);
        answer("USER,0,0:1");
        assertEquals("error:USER,0,0:1", last("onSwitchSingleContinuousFailed")[1]);
        // A failure leaves the EDM mode as it was.
        assertEquals(EdmModeEnum.EDM_CONT_DYNAMIC, c.getEdmMode());
    }

    @Test
    public void powerOffSendsItsCommand() {
        start(BradeLioEnum.TOTAL_STATION_GEOMAX_ZT10_ZT16);
        ts.powerOff();
        // Power-off is a single command, and no reply is awaited.
        assertEquals(CMD + "power_off_1", lastSent());
    }
}
