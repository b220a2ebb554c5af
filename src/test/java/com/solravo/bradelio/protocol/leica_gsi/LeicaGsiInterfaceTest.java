/*
 * Drives the GSI-family drivers (Leica3, Leica4, GeoMax, GeoMax2, Sanding) through scripted
 * exchanges. start picks a type and returns its TsConfig; the test then makes a request, checks
 * the exact command line sent and feeds back a reply line. Replies are "?" acknowledgements,
 * "code/value" pairs, "@E"/"@W" error codes, or lines starting with "*" that hold GSI16 words
 * built by w, whose unit character sets the scale. Each test checks which listener heard the
 * result, what TsConfig kept and, in some tests, what prefs() persisted.
 */
package com.solravo.bradelio.protocol.leica_gsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


public class LeicaGsiInterfaceTest extends DriverTestBase {
    /**
     * Commands that carry a value append a sign, 16 digits and a space to this key before the
     * CRLF.
     */
    private static final String CMD = "ts_cmd_leica_gsi_";

    private void answer(String line) {
        // Every reply line gets CRLF appended.
        reply(line + "\r\n");
    }

    /** A GSI16 word: six characters of word index and info (unit at index 5), sign, 16 digits. */
    private static String w(String head, long value) {
        // For example, w("21.324", 12345300) gives "21.324+0000000012345300", 23 characters long.
        return head + (value < 0 ? "-" : "+") + String.format("%016d", Math.abs(value));
    }

    private static double d(Object[] e, int i) {
        // Unboxes one recorded listener argument; it throws if that argument is not a Double.
        return (Double) e[i];
    }

    @Test
    public void initReadsDirectionInclineLaserAndStation() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_LEICA3);
        assertTrue(ts instanceof Leica3);

        ts.init();
        assertEquals(CMD + "init_1", lastSent());
        // Only "?" moves the chain on.
        answer("0171/0000");
        assertEquals(1, sent.size());
        answer("?");
        assertEquals(CMD + "init_2", lastSent());
        answer("?");
        assertEquals(CMD + "init_3", lastSent());
        // A non-zero 0171 value makes this driver refuse counterclockwise angles later in the
        // test.
        answer("0171/0001");
        assertEquals(CMD + "init_4", lastSent());
        answer("0177/0000");
        assertEquals(InclineTypeEnum.OFF, c.getInclineType());
        assertEquals(CMD + "init_5", lastSent());
        answer("0036/0001");
        assertEquals(CMD + "init_6", lastSent());
        // Station X, Y, Z, instrument and target height in mm (unit '0' of the first word).
        answer("*" + w("85...0", 1000250) + " " + w("84...0", 2000500) + " " + w("86...0", -50750)
                + " " + w("88...0", 1550) + " " + w("87...0", 1600) + " ");
        // Unit '0' is mm: 1000250 becomes 1000.25, and −50750 becomes −50.75.
        assertEquals(1000.25, c.getStationX(), EPS);
        assertEquals(2000.5, c.getStationY(), EPS);
        assertEquals(-50.75, c.getStationZ(), EPS);
        assertEquals(1.55, c.getHi(), EPS);
        assertEquals(1.6, c.getHr(), EPS);
        // Success is reported only after idle, not directly on the station reply.
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.initialize_done),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("onInitializeSuccess"));
        c.save();
        // After save, prefs() holds laserOn as true, following the 0036/0001 reply.
        assertTrue(prefs().getBoolean("laserOn", false));

        // 0171 non-zero: counterclockwise angles are refused, not converted.
        String refused = RuntimeEnvironment.getApplication().getString(R.string.hor_angle_should_be_increased_by_turning_right_instead);
        ts.requestAngles();
        answer("*" + w("21.324", 1000000) + " " + w("22.324", 9000000));
        assertEquals(refused, last("onReadAnglesFailed")[1]);
        ts.requestMeasSdAngles();
        answer("*" + w("21.324", 1000000) + " " + w("22.324", 9000000) + " " + w("31..00", 100000));
        assertEquals(refused, last("onMeasSdAnglesFailed")[1]);
        // The refusals give no angle success and do not reach the coordinate listeners.
        assertEquals(0, count("onReadAnglesSuccess") + count("onMeasCoordinateFailed"));
    }

    @Test
    public void initEndsOnBareStationReply() {
        start(BradeLioEnum.TOTAL_STATION_LEICA3);
        ts.init();
        // These five replies step init through to init_6 with clockwise angles and incline and
        // laser both off.
        for (String r : new String[]{"?", "?", "0171/0000", "0177/0000", "0036/0000"}) answer(r);
        assertEquals(CMD + "init_6", lastSent());
        // Too few words to read the station from: nothing is stored and init is done.
        answer("*85");
        assertEquals(1, count("onInitializeSuccess"));
    }

    @Test
    public void measSdAnglesReadsDmsWords() {
        start(BradeLioEnum.TOTAL_STATION_LEICA4);
        assertTrue(ts instanceof Leica4);

        ts.requestMeasSdAnglesExact(true, PrismTypeEnum.PRISM_360, "x", 0.1);
        // The exact request sends the plain measure command; the prism arguments add nothing to
        // it.
        assertEquals(CMD + "request_meas_sd_angles_1", lastSent());
        // Unit '4' is DMS ×100000: 123°45'30" and 60°; distance unit '0' is mm.
        answer("*" + w("21.324", 12345300) + " " + w("22.324", 6000000) + " " + w("31..00", 100000) + " ");
        Object[] e = last("onMeasSdAnglesSuccess");
        double ha = (123 + 45 / 60d + 30 / 3600d) * DEG;
        assertEquals(ha, d(e, 1), 1e-9);
        // 12345300 is 123.45300, i.e. 123°45'30"; 6000000 is 60°. On face one the clockwise HA and
        // top zenith equal the read values.
        assertEquals(60 * DEG, d(e, 2), 1e-9);
        assertEquals(100.0, d(e, 3), EPS);
        assertEquals(ha, d(e, 4), 1e-9);
        assertEquals(60 * DEG, d(e, 5), 1e-9);
        assertEquals(86.6025404, d(e, 6), EPS);
        // Slope 100 at zenith 60° gives hd ≈ 86.6025 and vd 50.
        assertEquals(50.0, d(e, 7), EPS);

        ts.requestMeasSdAngles();
        // The "xx" inside the first word makes the number unparsable.
        answer("*21.324+00000000123453xx " + w("22.324", 6000000) + " " + w("31..00", 100000));
        assertEquals("GSI16数字转换错误", last("onMeasSdAnglesFailed")[1]);
        // Too few words, too short words and an error code reach the same listeners.
        answer("*" + w("21.324", 12345300) + " " + w("22.324", 6000000));
        answer("*21.324+1 22.324+1 31..00+1");
        answer("@E139");
        // Four sd-angle failures: bad number, two words, words too short, and @E139.
        assertEquals(4, count("onMeasSdAnglesFailed"));
        assertEquals("EDM错误，请检查水平、瞄准目标或调为无棱镜模式，或因为信号太弱", last("onMeasSdAnglesFailed")[1]);
        assertEquals(0, count("onMeasCoordinateFailed"));
    }

    @Test
    public void measCoordComputesFromAppStationInGon() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX);
        assertTrue(ts instanceof GeoMax);
        c.setStationX(1000);
        c.setStationY(2000);
        c.setStationZ(50);
        c.setHi(1.5);
        c.setRefUseHr(1.8);

        // The motor request ignores its target and measures coordinates.
        ts.requestMotorMeasCoordWithAnySurface(true, new Coordinate(1, 2, 3), 1.8);
        assertEquals(CMD + "request_meas_coord_2", lastSent());
        // Unit '2' is gon: 50 gon = 45°, 100 gon = 90°; distance unit '6' is 1/10 mm.
        answer("*" + w("21.322", 5000000) + " " + w("22.322", 10000000) + " " + w("31..06", 1000000));
        Coordinate p = (Coordinate) last("onMeasCoordinateSuccess")[1];
        // Zenith 90° makes hd the full 100 m, split by HA 45° from the station set in the app
        // config.
        assertEquals(1000 + 100 * Math.cos(45 * DEG), p.getX(), EPS);
        assertEquals(2000 + 100 * Math.sin(45 * DEG), p.getY(), EPS);
        // The height is station Z + Hi − hr: 50 + 1.5 − 1.8 = 49.7.
        assertEquals(49.7, p.getZ(), EPS);

        ts.requestMeasCoord();
        answer("@E139");
        assertEquals("EDM错误，请检查水平、瞄准目标或调为无棱镜模式，或因为信号太弱", last("onMeasCoordinateFailed")[1]);
        // Code 127 is reported only while a measurement is pending.
        ts.requestChangeHr(1);
        answer("@W127");
        // The @W127 that arrives during a height change adds no coordinate failure.
        assertEquals(1, count("onMeasCoordinateFailed"));
    }

    @Test
    public void measCoordFromInstrumentAppliesPrefixes() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_GEOMAX2);
        assertTrue(ts instanceof GeoMax2);
        // With this setup method the driver asks the instrument for coordinates (command _1)
        // instead of computing them.
        c.setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        c.setPrefixX("38");
        c.setPrefixZ("9");

        ts.requestMeasCoord();
        assertEquals(CMD + "request_meas_coord_1", lastSent());
        // A reply under 71 characters is ignored.
        answer("*" + w("81..00", 1) + " " + w("82..00", 2));
        // This reply is 48 characters long, under the limit; a full three-word reply is 73.
        assertEquals(0, count("onMeasCoordinateSuccess") + count("onMeasCoordinateFailed"));
        // Unit '0' of the third word: mm. A negative value keeps no prefix.
        answer("*" + w("81..00", 1234567) + " " + w("82..00", 2345678) + " " + w("83..00", -12345) + " ");
        Coordinate p = (Coordinate) last("onMeasCoordinateSuccess")[1];
        // X 1234.567 takes prefix 38, giving 381234.567. Y has no prefix, and Z is negative, so
        // its prefix 9 is not applied.
        assertEquals(381234.567, p.getX(), EPS);
        assertEquals(2345.678, p.getY(), EPS);
        assertEquals(-12.345, p.getZ(), EPS);
    }

    @Test
    public void requestTestReportsOnceToTestListeners() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_SANDING);
        assertTrue(ts instanceof Sanding);
        c.setStationX(10);

        ts.requestTest();
        assertEquals(CMD + "request_meas_coord_2", lastSent());
        answer("*" + w("21.323", 0) + " " + w("22.323", 9000000) + " " + w("31..00", 5000));
        // Zenith 90° and distance 5000 mm give 5 m along HA 0: X = 10 + 5 = 15.
        assertEquals(15.0, ((Coordinate) last("onTsTestSuccess")[1]).getX(), EPS);
        assertEquals(0, count("onMeasCoordinateSuccess"));

        ts.requestTest();
        answer("@E100");
        assertEquals("设备正忙", last("onTsTestFailed")[1]);
        // Both results reach only the test listeners.
        assertEquals(0, count("onMeasCoordinateFailed"));
    }

    @Test
    public void readAnglesInDecimalDegreesMirrorsFaceTwo() {
        start(BradeLioEnum.TOTAL_STATION_LEICA3);

        ts.requestAngles();
        assertEquals(CMD + "request_angles_1", lastSent());
        answer("*" + w("21.323", 1000000) + " " + w("22.323", 20000000));
        Object[] e = last("onReadAnglesSuccess");
        assertEquals(10 * DEG, d(e, 1), EPS);
        assertEquals(200 * DEG, d(e, 2), EPS);
        assertEquals(190 * DEG, d(e, 3), EPS);
        // 10° and 200° are decimal degrees (unit '3'); face two gives 10 + 180 = 190° and 360 −
        // 200 = 160°.
        assertEquals(160 * DEG, d(e, 4), EPS);

        // A bad number, a single word and an error code reach the read-angles listeners.
        ts.requestAngles();
        answer("*21.323+000000000100000x " + w("22.323", 20000000));
        assertEquals("GSI16数字转换错误", last("onReadAnglesFailed")[1]);
        answer("*" + w("21.323", 1000000));
        answer("@E100");
        // A bad number, a single word and @E100 give three read-angle failures.
        assertEquals(3, count("onReadAnglesFailed"));
        assertEquals("设备正忙", last("onReadAnglesFailed")[1]);
        assertEquals(0, count("onMeasSdAnglesFailed") + count("onMeasCoordinateFailed"));
    }

    @Test
    public void batteryIsPolledAndScaledByTen() {
        start(BradeLioEnum.TOTAL_STATION_LEICA3);

        // queryAngles is empty; the first battery query goes out after 10 s.
        ts.runnableStart();
        advance(9000);
        assertEquals(0, sent.size());
        advance(1000);
        assertEquals(CMD + "query_battery_1", lastSent());
        answer("0090/0007");
        // 0090/0007 reads as 7 and is scaled by ten to 70.
        assertEquals(70, ts.getPowerLevel());
        assertEquals(1, batteryEvents);
    }

    @Test
    public void changeHrReadsTargetTypeThenSendsHeight() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_LEICA4);

        ts.requestChangeHr(1.5);
        assertEquals(CMD + "request_change_hr_1", lastSent());
        answer("0161/0007");
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());
        // The height goes out scaled by 10 000: 1.5 becomes 15000.
        assertEquals(CMD + "request_change_hr_2+0000000000015000 \r\n", lastSent());
        answer("?");
        assertEquals(1.5, d(last("onChangeHrSuccess"), 1), EPS);
        assertEquals(1.5, c.getRefLessHr(), EPS);
        // The height is persisted as the long bits of the double.
        assertEquals(1.5, Double.longBitsToDouble(prefs().getLong("refLessHr", 0)), EPS);

        ts.requestChangeHr(2);
        answer("?");
        // "?" as the answer to the type query is a failure, so the stored height stays 1.5.
        assertEquals("error:?", last("onChangeHrFailed")[1]);
        assertEquals(1.5, c.getRefLessHr(), EPS);

        // 0161/0010 is a prism code as well: the height goes on.
        ts.requestChangeHr(1.2);
        answer("0161/0010");
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(CMD + "request_change_hr_2+0000000000012000 \r\n", lastSent());
    }

    @Test
    public void setupStationSendsScaledValuesAndWrappedAngle() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_LEICA4);
        c.setStationX(1234.5678);
        c.setStationY(-2000.5);
        c.setStationZ(50);
        c.setHi(1.55);
        c.setAngleDifference(40 * DEG);

        ts.requestSetupStation();
        // X 1234.5678 becomes 12345678 after scaling by 10 000.
        assertEquals(CMD + "request_setup_station_1+0000000012345678 \r\n", lastSent());
        answer("?");
        // Y −2000.5 becomes −20005000, with a minus sign.
        assertEquals(CMD + "request_setup_station_2-0000000020005000 \r\n", lastSent());
        answer("?");
        assertEquals(CMD + "request_setup_station_3+0000000000500000 \r\n", lastSent());
        answer("?");
        assertEquals(CMD + "request_setup_station_4+0000000000015500 \r\n", lastSent());
        answer("?");
        assertEquals(CMD + "request_setup_station_5", lastSent());
        // A single word is dropped; setup waits for both angles.
        answer("*" + w("21.324", 3000000));
        // No sixth line went out after the single-word reply.
        assertEquals(5, sent.size());
        // 30° minus the 40° difference wraps to 350°, sent as DMS ×100000 without a sign.
        answer("*" + w("21.324", 3000000) + " " + w("22.324", 9000000));
        assertEquals(CMD + "request_setup_station_60000000035000000 \r\n", lastSent());
        answer("?");
        assertEquals(1, count("onSetupStationSuccess"));
        // The difference is cleared once the orientation is acknowledged.
        assertEquals(0, c.getAngleDifference(), EPS);
    }

    @Test
    public void laserAndLdpSwitchOnQuestionMark() {
        start(BradeLioEnum.TOTAL_STATION_LEICA3);

        ts.requestSwitchLaser(true);
        assertEquals(CMD + "request_switch_laser_1", lastSent());
        answer("?");
        assertEquals(true, last("onSwitchLaserSuccess")[1]);
        assertTrue(prefs().getBoolean("laserOn", false));
        ts.requestSwitchLaser(false);
        assertEquals(CMD + "request_switch_laser_2", lastSent());
        answer("0036/0000");
        assertEquals("error:0036/0000", last("onSwitchLaserFailed")[1]);
        // The refused switch-off leaves laserOn true in prefs.
        assertTrue(prefs().getBoolean("laserOn", false));

        ts.requestSwitchLdp(true);
        assertEquals(CMD + "request_switch_ldp_1", lastSent());
        answer("?");
        assertEquals(true, last("onSwitchLdpSuccess")[1]);
        assertTrue(prefs().getBoolean("ldpOn", false));
        ts.requestSwitchLdp(false);
        assertEquals(CMD + "request_switch_ldp_2", lastSent());
        answer("x");
        // Any reply other than "?" fails, with "error:" followed by the reply.
        assertEquals("error:x", last("onSwitchLdpFailed")[1]);
    }

    @Test
    public void changeInclineStoresRequestedType() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_LEICA3);

        // SINGLE and DUAL share one command; the requested type is stored.
        ts.requestChangeIncline(InclineTypeEnum.SINGLE);
        // SINGLE is sent with the _2 command.
        assertEquals(CMD + "request_change_incline_2", lastSent());
        answer("?");
        assertEquals(InclineTypeEnum.SINGLE, last("onChangeInclineSuccess")[1]);
        assertEquals(InclineTypeEnum.SINGLE, c.getInclineType());

        ts.requestChangeIncline(InclineTypeEnum.OFF);
        assertEquals(CMD + "request_change_incline_1", lastSent());
        answer("x");
        assertEquals("error:x", last("onChangeInclineFailed")[1]);
        // The refusal keeps the SINGLE type stored before.
        assertEquals(InclineTypeEnum.SINGLE, c.getInclineType());
    }

    @Test
    public void switchTargetTypeSendsHeightOfNewType() {
        TsConfig c = start(BradeLioEnum.TOTAL_STATION_LEICA3);
        c.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        c.setRefUseHr(1.5);

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        // The stored reflector-use height of 1.5 is sent as 15000.
        assertEquals(CMD + "request_switch_target_type_1+0000000000015000 \r\n", lastSent());
        answer("?");
        assertEquals(1, count("onSwitchTargetTypeSuccess"));
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(1.5, c.getHr(), EPS);

        // Into reflectorless: its stored height is cleared at once and 0 is sent.
        c.setRefLessHr(0.7);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        assertEquals(CMD + "request_switch_target_type_1+0000000000000000 \r\n", lastSent());
        // The reflectorless height is already 0 before any reply comes.
        assertEquals(0, c.getRefLessHr(), EPS);
        answer("x");
        assertEquals("error:x", last("onSwitchTargetTypeFailed")[1]);
        // After the refusal the target type stays REFLECTOR_USE, while the reflectorless height
        // remains cleared.
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
    }

    @Test
    public void powerOffAndUserPrismRefusal() {
        start(BradeLioEnum.TOTAL_STATION_LEICA3);
        ts.powerOff();
        assertEquals(CMD + "power_off_1", lastSent());

        ts.requestMotorMeasCoordWithPresetPrism(true, new Coordinate(1, 2, 3), 1.8, PrismTypeEnum.PRISM_USER_TAPE);
        assertEquals("Prism type is not preset", last("onMeasCoordinateFailed")[1]);
        // The user prism is refused without sending a command; only power_off_1 went out.
        assertEquals(1, sent.size());
    }
}
