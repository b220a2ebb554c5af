package com.solravo.bradelio.protocol.sokkia_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

public class SokkiaFullInterfaceTest extends DriverTestBase {
    private static final String ACK = "\u0006";
    private static final String NAK = "\u0015";
    private static final String MEASURE = "\u0011\r\n";
    private static final String STOP = "\u0012\r\n";

    @Test
    public void initReadsStationHeightsAndSettingsStepByStep() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON_SET);
        listen(TsListener.InitializeListener.class, TsListener.getInstance().initializeListeners);
        TsConfig cfg = TsConfig.getInstance();
        cfg.setAngleDifference(0.3);
        ts.init();
        assertEquals("ts_cmd_sokkia_full_init_1", lastSent());
        // A line without the awaited prefix is skipped and the chain waits.
        reply("De1.5,1.8,25,1000,\r\n");
        assertEquals(1, sent.size());
        reply("Da1000.0000,2000.0000,50.0000,\r\n");
        assertEquals("ts_cmd_sokkia_full_init_2", lastSent());
        assertEquals(1000.0, cfg.getStationX(), EPS);
        assertEquals(2000.0, cfg.getStationY(), EPS);
        assertEquals(50.0, cfg.getStationZ(), EPS);
        assertEquals(14, cfg.getStationName().length());
        assertEquals(0.0, cfg.getAngleDifference(), EPS);
        reply("De1.5000,1.8000,25,1000,\r\n");
        assertEquals("ts_cmd_sokkia_full_init_3", lastSent());
        assertEquals(1.5, cfg.getHi(), EPS);
        assertEquals(1.8, cfg.getHr(), EPS);
        assertEquals(25.0, cfg.getTemperature(), EPS);
        assertEquals(1000.0, cfg.getPressure(), EPS);
        reply("B0,0,0,-30,0,0,1,0,1,0,1\r\n");
        assertEquals("ts_cmd_sokkia_full_init_4", lastSent());
        assertEquals(-30.0, cfg.getUserAbsConstant(), EPS);
        assertFalse(cfg.isVerTopZero());
        assertEquals(InclineTypeEnum.OFF, cfg.getInclineType());
        reply(ACK);
        assertEquals(33, ts.getState());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.initialize_done),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, heard.size());
        assertEquals("onInitializeSuccess", heard.get(0)[0]);
    }

    @Test
    public void measSdAnglesReadsBothFieldWidthsAndFailsWhenBusy() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA);
        Rec rec = listen();
        ts.requestMeasSdAngles();
        assertEquals(MEASURE, lastSent());
        // 24 digits: sd in 1/10000 m, then VA and HA as DDDMMSSs.
        reply("01000000 08530000 12345300\r\n");
        assertEquals(STOP, lastSent());
        assertValues(rec.values, 123.758333 * DEG, 85.5 * DEG, 100.0, 123.758333 * DEG, 85.5 * DEG,
                100 * Math.sin(85.5 * DEG), 100 * Math.cos(85.5 * DEG));

        // 21 digits: sd in mm, angles as DDDMMSS; a zenith past 180° is face two.
        ts.requestMeasSdAngles();
        reply("0123456 2743000 0300000\r\n");
        assertValues(rec.values, 30 * DEG, 274.5 * DEG, 123.456, 210 * DEG, 85.5 * DEG,
                123.456 * Math.sin(85.5 * DEG), 123.456 * Math.cos(85.5 * DEG));

        ts.requestMeasSdAngles();
        reply(NAK);
        assertEquals("sdAnglesFailed:设备正忙", rec.last());
        assertEquals(STOP, lastSent());
    }

    @Test
    public void measCoordIsComputedInAppOrTakenFromInstrumentWithPrefix() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        setStation(1000, 2000, 50, 1.5);
        cfg.setHr(1.8);
        ts.requestMeasCoord();
        assertEquals(MEASURE, lastSent());
        reply("0100000 0900000 0300000\r\n");
        assertCoord(rec.coord, 1086.602540, 2050.0, 49.7);

        cfg.setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        cfg.setPrefixX("38");
        ts.requestMeasCoord();
        assertEquals("ts_cmd_sokkia_full_request_meas_coord_1", lastSent());
        reply("Ed0,0,1.6000,0,1234.5670,2345.6780,56.7890\r\n");
        assertEquals(STOP, lastSent());
        assertEquals("coord", rec.last());
        assertCoord(rec.coord, 381234.567, 2345.678, 56.789);
        assertEquals(1.6, cfg.getHr(), EPS);

        ts.requestMeasCoord();
        reply("E200\r\n");
        assertEquals("coordFailed:测距超时，请瞄准目标或调整免棱镜模式", rec.last());

        // A test measurement takes the same way and reaches the test listener instead.
        ts.requestTest();
        reply("Ed0,0,1.6000,0,10.0000,20.0000,30.0000\r\n");
        assertEquals("test", rec.last());
        assertCoord(rec.coord, 3810.0, 20.0, 30.0);
    }

    @Test
    public void readAnglesTakesEeFieldsAndRefusesCounterclockwise() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON_SET);
        Rec rec = listen();
        ts.requestAngles();
        assertEquals("ts_cmd_sokkia_full_request_angles_1", lastSent());
        reply("Ee0000,0,0,0,85.3000,123.4530\r\n");
        assertValues(rec.values, 123.758333 * DEG, 85.5 * DEG, 123.758333 * DEG, 85.5 * DEG);

        ts.requestAngles();
        reply("Ee0001,0,0,0,85.3000,123.4530\r\n");
        assertEquals("anglesFailed:" + RuntimeEnvironment.getApplication()
                .getString(R.string.hor_angle_should_be_increased_by_turning_right_instead), rec.last());
    }

    @Test
    public void changeHrSendsTheNewHeightAndStoresItOnAck() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        cfg.setHi(1.5);
        cfg.setRefUseHr(1.2);
        ts.requestChangeHr(1.65);
        // hi, the new hr, temperature and pressure, then the checksum.
        assertEquals(framed("ts_cmd_sokkia_full_request_change_hr_11.5000,1.6500,20,1013,"), lastSent());
        assertEquals(1.2, cfg.getRefUseHr(), EPS);
        reply(ACK);
        assertEquals("hr", rec.last());
        assertEquals(1.65, rec.values[0], EPS);
        assertEquals(1.65, cfg.getRefUseHr(), EPS);
        // A later ACK, here for a face change, is not taken for another height change.
        ts.requestChangeFace();
        reply(ACK);
        assertEquals(1, rec.count("hr"));

        cfg.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        ts.requestChangeHr(0.3);
        reply(NAK);
        assertEquals("hrFailed", rec.last());
        assertEquals(0.0, cfg.getRefLessHr(), EPS);
    }

    @Test
    public void setupStationWritesStationHeightsAndCorrectedHa() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        setStation(1000, 2000, 50, 1.5);
        cfg.setHr(1.8);
        cfg.setAngleDifference(20 * DEG);
        ts.requestSetupStation();
        assertEquals(framed("ts_cmd_sokkia_full_request_setup_station_11000.0000,2000.0000,50.0000,"), lastSent());
        reply(ACK);
        assertEquals(framed("ts_cmd_sokkia_full_request_setup_station_21.5000,1.8000,20,1013,"), lastSent());
        reply(ACK);
        assertEquals("ts_cmd_sokkia_full_request_setup_station_3", lastSent());
        // HA 10° less the 20° difference, wrapped to 350°.
        reply("Ee0000,0,0,0,90.0000,10.0000\r\n");
        assertEquals(framed("ts_cmd_sokkia_full_request_setup_station_4350.0000,"), lastSent());
        reply(ACK);
        assertEquals("setup", rec.last());
        assertEquals(0.0, cfg.getAngleDifference(), EPS);
        ts.requestChangeFace();
        reply(ACK);
        assertEquals(1, rec.count("setup"));

        ts.requestSetupStation();
        reply(ACK);
        reply(ACK);
        reply("Ee0001,0,0,0,90.0000,10.0000\r\n");
        assertEquals("setupFailed", rec.last());
    }

    @Test
    public void changeFaceSendsItsCommandWithChecksum() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA_MOTOR);
        ts.requestChangeFace();
        assertEquals(framed("ts_cmd_sokkia_full_request_change_face_1"), lastSent());
    }

    @Test
    public void motorTurnsToTargetAndMeasuresItsCoordinate() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA_MOTOR);
        assertTrue(ts.isSupportMotor());
        Rec rec = listen();
        setStation(1000, 2000, 50, 1.5);
        // 100 m away at azimuth 30°, level with the instrument once hr is added.
        Coordinate target = new Coordinate(1000 + 100 * Math.cos(30 * DEG), 2000 + 100 * Math.sin(30 * DEG), 49.7);
        ts.requestMotorTurnToTarget(target, 1.8, false);
        assertEquals(framed("ts_cmd_sokkia_full_request_motor_turn_to_target_10300000VA0900000,"), lastSent());
        reply("OK\r\n");
        assertEquals("position", rec.last());

        ts.requestMotorMeasCoordWithAnySurface(true, target, 1.8);
        assertEquals(framed("ts_cmd_sokkia_full_request_motor_meas_coord_10300000VA0900000,"), lastSent());
        reply("OK\r\n");
        assertEquals("ts_cmd_sokkia_full_request_motor_meas_coord_2", lastSent());
        reply("C 2\r\n");
        assertEquals("ts_cmd_sokkia_full_request_motor_meas_coord_3", lastSent());
        reply("Ed,0,0,0,1086.6025,2050.0000,49.7000\r\n");
        assertEquals(STOP, lastSent());
        assertEquals("coord", rec.last());
        assertCoord(rec.coord, 1086.6025, 2050.0, 49.7);

        // Only the reflectorless mode ("2") may measure here.
        ts.requestMotorMeasCoordWithAnySurface(true, target, 1.8);
        reply("OK\r\n");
        reply("C 0\r\n");
        assertEquals("coordFailed:请改为免棱镜模式:", rec.last());
    }

    @Test
    public void motorMeasDistOnFaceTwoRetriesOnceWhenBusy() {
        connect(BradeLioEnum.TOTAL_STATION_SOKKIA_MOTOR);
        Rec rec = listen();
        Coordinate station = new Coordinate(0, 0, 0);
        Coordinate target = new Coordinate(100, 0, 0);
        // Azimuth 0° plus the 10° difference, turned to face two: HA 190°, VA 270°.
        ts.requestMotorMeasDist(false, true, true, false, station, 0, 10 * DEG, target, 0, 1,
                PrismTypeEnum.PRISM_ROUND, "Round", 0);
        assertEquals(framed("ts_cmd_sokkia_full_request_motor_meas_dist_11900000VA2700000,"), lastSent());
        reply("OK\r\n");
        assertEquals("ts_cmd_sokkia_full_request_motor_meas_dist_2", lastSent());
        reply("C,0\r\n");
        assertEquals(framed("ts_cmd_sokkia_full_request_motor_meas_dist_4100,"), lastSent());
        reply("OK\r\n");
        await(() -> ts.getState() == 1007);
        assertEquals(MEASURE, lastSent());
        int count = sent.size();
        reply(NAK);
        // The first busy reply is retried, not reported.
        assertEquals(0, rec.count("sdAnglesFailed:设备正忙"));
        await(() -> ts.getState() == 1008);
        assertEquals(count + 1, sent.size());
        assertEquals(MEASURE, lastSent());
        reply("01000000 27000000 19000000\r\n");
        assertEquals(STOP, lastSent());
        assertValues(rec.values, 190 * DEG, 270 * DEG, 100.0, 10 * DEG, 90 * DEG, 100.0, 0.0);
        // Busy again on the retry: one failure.
        ts.requestMotorMeasDist(false, true, true, false, station, 0, 10 * DEG, target, 0, 1,
                PrismTypeEnum.PRISM_ROUND, "Round", 0);
        reply("OK\r\n");
        reply("C,0\r\n");
        reply("OK\r\n");
        await(() -> ts.getState() == 1007);
        reply(NAK);
        await(() -> ts.getState() == 1008);
        reply(NAK);
        assertEquals(1, rec.count("sdAnglesFailed:设备正忙"));

        // No station or target: no turn, and the distance command carries no preset distance.
        ts.requestMotorMeasDist(true, true, true, false, null, 0, 0, null, 0, 1,
                PrismTypeEnum.PRISM_ROUND, "Round", 0);
        assertEquals("ts_cmd_sokkia_full_request_motor_meas_dist_2", lastSent());
        reply("C,0\r\n");
        assertEquals(framed("ts_cmd_sokkia_full_request_motor_meas_dist_3"), lastSent());

        // Turning only: success as soon as the instrument is there. The target 1.5 m above the
        // station mark is level with the instrument axis once hi 1.5 is added: VA 90°.
        ts.requestMotorMeasDist(true, true, false, false, station, 1.5, 0, new Coordinate(100, 0, 1.5), 0, 1,
                PrismTypeEnum.PRISM_ROUND, "Round", 0);
        assertEquals(framed("ts_cmd_sokkia_full_request_motor_meas_dist_10000000VA0900000,"), lastSent());
        reply("OK\r\n");
        assertEquals("position", rec.last());
    }

    private void setStation(double x, double y, double z, double hi) {
        TsConfig.getInstance().setStationX(x);
        TsConfig.getInstance().setStationY(y);
        TsConfig.getInstance().setStationZ(z);
        TsConfig.getInstance().setHi(hi);
    }

    /** The command followed by the low byte of its byte sum in hex and CRLF. */
    private static String framed(String command) {
        int sum = 0;
        for (byte b : command.getBytes(StandardCharsets.ISO_8859_1)) {
            sum += b;
        }
        return command + String.format("%02X", sum & 0xFF) + "\r\n";
    }

    private static void assertValues(double[] got, double... expected) {
        assertEquals(expected.length, got.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("value " + i, expected[i], got[i], 1e-5);
        }
    }

    @Override
    protected Rec listen() {
        Rec rec = listen(new Rec());
        TsListener.getInstance().readAnglesListeners.add(rec);
        TsListener.getInstance().autoPositionListeners.add(rec);
        return rec;
    }

    /** Also hears the read-angles and turn listeners, and keeps a changed Hr as a value. */
    private static final class Rec extends DriverTestBase.Rec implements TsListener.ReadAnglesListener,
            TsListener.AutoPositionListener {
        int count(String event) {
            return (int) events.stream().filter(event::equals).count();
        }

        public void onReadAnglesSuccess(double oHa, double oVa, double ha, double va) {
            events.add("angles");
            values = new double[]{oHa, oVa, ha, va};
        }

        public void onReadAnglesFailed(String description, String o) { events.add("anglesFailed:" + description); }

        @Override
        public void onChangeHrSuccess(double hr) {
            events.add("hr");
            values = new double[]{hr};
        }

        public void onPositionDoneSuccess() { events.add("position"); }

        public void onPositionFailed(String d, String o) { events.add("positionFailed"); }
    }
}
