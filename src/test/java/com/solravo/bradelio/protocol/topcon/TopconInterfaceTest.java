package com.solravo.bradelio.protocol.topcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;

/** Topcon protocol: ack "\u0006006", the driver's follow-up command, then one data line; ETX ends each. */
public class TopconInterfaceTest extends DriverTestBase {
    private static final String ETX = "\u0003";
    private static final String ACK = "\u0006006" + ETX;

    private static double dms(int d, int m, double s) {
        return (d + m / 60d + s / 3600d) * DEG;
    }

    @Test
    public void measSdAnglesAcksThenParsesDataLine() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        hearAll();

        ts.requestMeasSdAngles();
        assertTrue(lastSent().startsWith("ts_cmd_topcon_request_meas_sd_angles_1"));
        reply(ACK);
        assertTrue(lastSent().startsWith("ts_cmd_topcon_process_sentence_1"));
        // 100 m, zenith 60°, horizontal 30°.
        reply("?+00100000m0600000+0300000d" + ETX);

        Object[] r = once("onMeasSdAnglesSuccess");
        assertEquals(30 * DEG, (double) r[1], EPS);
        assertEquals(60 * DEG, (double) r[2], EPS);
        assertEquals(100.0, (double) r[3], EPS);
        assertEquals(30 * DEG, (double) r[4], EPS);
        assertEquals(60 * DEG, (double) r[5], EPS);
        assertEquals(86.6025404, (double) r[6], EPS);
        assertEquals(50.0, (double) r[7], EPS);

        // A repeated data line is answered as handled and not reported again.
        int before = sent.size();
        reply("?+00100000m0600000+0300000d" + ETX);
        assertEquals(before + 1, sent.size());
        assertTrue(lastSent().startsWith("ts_cmd_topcon_process_sentence_2"));
        once("onMeasSdAnglesSuccess");
    }

    @Test
    public void sdAnglesReplyFormsGiveTheSameReading() {
        // "?" carries mm (9 characters) or 0.1 mm (10) and DDDMMSS; "(" and "W" carry 0.1 mm and DDDMMSSs.
        String[] lines = {
                "?+00123456m0853015+1234530d",
                "?+001234560m0853015+1234530d",
                "(+001234560m08530150+12345300d",
                "W+001234560m08530150+12345300d",
        };
        hearAll();
        for (String line : lines) {
            connect(BradeLioEnum.TOTAL_STATION_TOPCON);
            heard.clear();
            ts.requestMeasSdAngles();
            reply(ACK);
            reply(line + ETX);
            Object[] r = once("onMeasSdAnglesSuccess");
            assertEquals(line, dms(123, 45, 30), (double) r[1], EPS);
            assertEquals(line, dms(85, 30, 15), (double) r[2], EPS);
            assertEquals(line, 123.456, (double) r[3], EPS);
        }
    }

    @Test
    public void negativeHorizontalAngleFailsEachAngleJob() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        hearAll();
        String counterClockwise = "?+00100000m0900000-0300000d" + ETX;

        ts.requestMeasSdAngles();
        reply(ACK);
        reply(counterClockwise);
        ts.requestMeasCoord();
        reply(ACK);
        reply(counterClockwise);
        ts.requestAngles();
        reply(ACK);
        reply(counterClockwise);

        assertEquals(counterClockwise.replace(ETX, ""), once("onMeasSdAnglesFailed")[2]);
        assertFalse(((String) once("onMeasCoordinateFailed")[1]).isEmpty());
        once("onReadAnglesFailed");
        assertEquals(3, heard.size());
    }

    @Test
    public void measCoordFromInstrumentWithPrefix() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        TsConfig.getInstance().setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        TsConfig.getInstance().setPrefixX("38");
        hearAll();

        ts.requestMeasCoord();
        assertTrue(lastSent().startsWith("ts_cmd_topcon_request_meas_coord_1"));
        reply(ACK);
        assertTrue(lastSent().startsWith("ts_cmd_topcon_process_sentence_1"));
        reply("U+0001086603+0002050000+0000049700m" + ETX);

        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(381086.603, c.getX(), EPS);
        assertEquals(2050.0, c.getY(), EPS);
        assertEquals(49.7, c.getZ(), EPS);
    }

    @Test
    public void coordinateReplyForms() {
        // {reply, x, y, z}: U in mm (0.1 mm from 12 digits), signed or of equal widths; "/", "[/" and W in 0.1 mm.
        Object[][] cases = {
                {"U+0001086603-0002050000+0000049700m", 1086.603, -2050.0, 49.7},
                {"U+000010866030+000020500000+000000497000m", 1086.603, 2050.0, 49.7},
                {"U000108660300020500000000049700m", 1086.603, 2050.0, 49.7},
                {"U" + "0000010866030" + "0000020500000" + "0000000497000" + "m", 1086.603, 2050.0, 49.7},
                {"/+0010866030+-0020500000+0000497000m", 1086.603, -2050.0, 49.7},
                {"[/" + "0010866030" + "0020500000" + "0000497000" + "m", 1086.603, 2050.0, 49.7},
                {"Wd+0010866030+0020500000-0000497000t", 1086.603, 2050.0, -49.7},
        };
        hearAll();
        for (Object[] c : cases) {
            connect(BradeLioEnum.TOTAL_STATION_TOPCON);
            TsConfig.getInstance().setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_INPUT_INTO_APP);
            heard.clear();
            ts.requestMeasCoord();
            reply(ACK);
            reply(c[0] + ETX);
            Coordinate got = (Coordinate) once("onMeasCoordinateSuccess")[1];
            assertEquals((String) c[0], (double) c[1], got.getX(), EPS);
            assertEquals((String) c[0], (double) c[2], got.getY(), EPS);
            assertEquals((String) c[0], (double) c[3], got.getZ(), EPS);
        }
    }

    @Test
    public void malformedCoordinateReplyFails() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        TsConfig.getInstance().setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        hearAll();

        ts.requestMeasCoord();
        reply(ACK);
        reply("U+1+2m" + ETX);

        assertEquals("U+1+2m", once("onMeasCoordinateFailed")[2]);
    }

    @Test
    public void measCoordComputedFromAppStation() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        TsConfig config = TsConfig.getInstance();
        config.setStationX(1000);
        config.setStationY(2000);
        config.setStationZ(50);
        config.setHi(1.5);
        config.setRefUseHr(1.8);
        config.setAngleDifference(30 * DEG);
        hearAll();

        ts.requestMeasCoord();
        assertTrue(lastSent().startsWith("ts_cmd_topcon_request_meas_coord_4"));
        reply(ACK);
        // Horizontal 120° less the angle difference 30° is a bearing of 90°; zenith 60°, 100 m.
        reply("(+001000000m06000000+12000000d" + ETX);

        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1000.0, c.getX(), EPS);
        assertEquals(2086.6025404, c.getY(), EPS);
        assertEquals(50 + 1.5 - 1.8 + 50, c.getZ(), EPS);
    }

    @Test
    public void requestTestSendsFirstCoordinateToTestListener() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        TsConfig.getInstance().setStationX(1000);
        TsConfig.getInstance().setStationY(2000);
        hearAll();

        ts.requestTest();
        reply(ACK);
        reply("?+00100000m0900000+0000000d" + ETX);

        Coordinate c = (Coordinate) once("onTsTestSuccess")[1];
        assertEquals(1100.0, c.getX(), EPS);
        assertEquals(2000.0, c.getY(), EPS);
        assertEquals(1, heard.size());

        // A counter-clockwise angle fails the test once, and the finished state answers a repeat.
        ts.requestTest();
        reply(ACK);
        reply("?+00100000m0900000-0100000d" + ETX);
        reply("?+00100000m0900000-0100000d" + ETX);
        once("onTsTestFailed");
        assertEquals(2, heard.size());
        assertTrue(lastSent().startsWith("ts_cmd_topcon_process_sentence_2"));
    }

    @Test
    public void readAnglesMirrorsFaceTwo() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        hearAll();

        ts.requestAngles();
        assertTrue(lastSent().startsWith("ts_cmd_topcon_request_angles_1"));
        reply(ACK);
        assertTrue(lastSent().startsWith("ts_cmd_topcon_process_sentence_1"));
        reply("?+00000000m2700000+0300000d" + ETX);

        Object[] r = once("onReadAnglesSuccess");
        assertEquals(30 * DEG, (double) r[1], EPS);
        assertEquals(270 * DEG, (double) r[2], EPS);
        assertEquals(210 * DEG, (double) r[3], EPS);
        assertEquals(90 * DEG, (double) r[4], EPS);
    }

    @Test
    public void targetHeightIsKeptForTheCurrentTargetType() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        hearAll();

        ts.requestChangeHr(1.8);
        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        ts.requestChangeHr(0.2);
        idle();

        assertEquals(1.8, TsConfig.getInstance().getRefUseHr(), EPS);
        assertEquals(0.2, TsConfig.getInstance().getRefLessHr(), EPS);
        assertEquals("onChangeHrSuccess", heard.get(0)[0]);
        assertEquals(1.8, (double) heard.get(0)[1], EPS);
        assertEquals(0.2, (double) heard.get(1)[1], EPS);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void setupStationSucceedsWithoutCommand() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        hearAll();

        ts.requestSetupStation();

        once("onSetupStationSuccess");
        assertTrue(sent.isEmpty());
    }

    @Test
    public void motorMeasureIsAPlainCoordinateMeasure() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        hearAll();

        ts.requestMotorMeasCoordWithPresetPrism(true, new Coordinate(1, 2, 3), 1.8, PrismTypeEnum.PRISM_USER_ROUND);
        assertEquals("Prism type is not preset", once("onMeasCoordinateFailed")[1]);
        assertTrue(sent.isEmpty());

        ts.requestMotorMeasCoordWithAnySurface(true, new Coordinate(1, 2, 3), 1.8);
        reply(ACK);
        reply("?+00100000m0900000+0000000d" + ETX);
        assertEquals(100.0, ((Coordinate) once("onMeasCoordinateSuccess")[1]).getX(), EPS);
    }
}
