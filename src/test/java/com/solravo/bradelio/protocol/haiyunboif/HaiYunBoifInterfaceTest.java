/*
 * Tests the HaiYun Boif driver: each measurement first sends step one, and only a "%TPS,5007:0"
 * line triggers the second command. The result line then reaches exactly one listener. Coordinates
 * come either from the instrument, when the station setup method is TS_DONE_SKIP, or from angles
 * combined with the station held in TsConfig. Height changes and station setup never reach the
 * instrument.
 */
package com.solravo.bradelio.protocol.haiyunboif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;


/**
 * HaiYun Boif: each measurement is two commands, the second sent after "%TPS,5007:0" and the comm
 * delay (slept on the thread that feeds the reply); results are %TPS lines with angles in radians.
 */
public class HaiYunBoifInterfaceTest extends DriverTestBase {
    /**
     * Code 0 after 5007 is the only ready signal that sends the second command.
     */
    private static final String READY = "%TPS,5007:0\r\n";

    /** Angles and distance line: ha, va (radians), sd. */
    private static String angles(double ha, double va, double sd) {
        // Doubles are concatenated with Java's default formatting, so the line carries
        // full-precision radians.
        return "%TPS,5008:1," + ha + "," + va + "," + sd + "\r\n";
    }

    @Test
    public void measSdAnglesAfterReady() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        hearAll();

        ts.requestMeasSdAngles();
        assertEquals("ts_cmd_haiyunboif_request_meas_sd_angles_1", lastSent());
        reply(READY);
        assertEquals("ts_cmd_haiyunboif_request_meas_sd_angles_2", lastSent());
        reply(angles(30 * DEG, 60 * DEG, 100));

        // Arguments 1–3 echo the horizontal angle, zenith and slope distance. Argument 6 is
        // 100·sin60° = 86.603, and argument 7 is 100·cos60° = 50.
        Object[] r = once("onMeasSdAnglesSuccess");
        assertEquals(30 * DEG, (double) r[1], EPS);
        assertEquals(60 * DEG, (double) r[2], EPS);
        assertEquals(100.0, (double) r[3], EPS);
        assertEquals(86.6025404, (double) r[6], EPS);
        assertEquals(50.0, (double) r[7], EPS);

        // A CRLF split after the CR: the next chunk's line is read without the LF.
        ts.requestMeasSdAngles();
        // A 5007 line with code 1 is not ready, so no second command follows it.
        reply("%TPS,5007:1\r");
        reply("\n" + READY);
        assertEquals("ts_cmd_haiyunboif_request_meas_sd_angles_2", lastSent());
    }

    @Test
    public void shortSdAnglesReplyFails() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        hearAll();

        ts.requestMeasSdAngles();
        reply(READY);
        reply("%TPS,5008:1,0.5\r\n");

        // Too few fields fail the measurement, and argument 2 is the raw line without CRLF.
        assertEquals("%TPS,5008:1,0.5", once("onMeasSdAnglesFailed")[2]);
    }

    @Test
    public void measCoordFromInstrumentSwapsFirstTwoFields() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        // TS_DONE_SKIP selects command _2, which returns coordinates from the instrument.
        TsConfig.getInstance().setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        TsConfig.getInstance().setPrefixY("4");
        hearAll();

        ts.requestMeasCoord();
        assertEquals("ts_cmd_haiyunboif_request_meas_coord_1", lastSent());
        reply(READY);
        assertEquals("ts_cmd_haiyunboif_request_meas_coord_2", lastSent());
        // The first field becomes Y and the second becomes X. The Y prefix "4" is then put in
        // front, so 2050.0 becomes 42050.0.
        reply("%TPS,5010:1,2050.0,1086.603,49.7\r\n");

        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1086.603, c.getX(), EPS);
        assertEquals(42050.0, c.getY(), EPS);
        assertEquals(49.7, c.getZ(), EPS);
    }

    @Test
    public void measCoordComputedFromAppStation() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        TsConfig config = TsConfig.getInstance();
        config.setStationX(1000);
        config.setStationY(2000);
        config.setStationZ(50);
        config.setHi(1.5);
        config.setRefUseHr(1.8);
        config.setAngleDifference(30 * DEG);
        hearAll();

        ts.requestMeasCoord();
        reply(READY);
        // Without TS_DONE_SKIP, command _3 is sent and an angle line is expected instead.
        assertEquals("ts_cmd_haiyunboif_request_meas_coord_3", lastSent());
        reply(angles(120 * DEG, 60 * DEG, 100));

        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1000.0, c.getX(), EPS);
        // The bearing is 120° − 30° = 90°, so X stays 1000 and Y = 2000 + 86.603. Z = 50 + 1.5 −
        // 1.8 + 50 = 99.7.
        assertEquals(2086.6025404, c.getY(), EPS);
        assertEquals(99.7, c.getZ(), EPS);
    }

    @Test
    public void otherResultCodeFailsCoordinate() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        TsConfig.getInstance().setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        hearAll();

        ts.requestMeasCoord();
        reply(READY);
        // For 5010 the success code is 1, so 0 fails here, the opposite of the ready line.
        reply("%TPS,5010:0,0,0,0\r\n");

        assertEquals("%TPS,5010:0,0,0,0", once("onMeasCoordinateFailed")[2]);
    }

    @Test
    public void requestTestSendsFirstCoordinateToTestListener() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        hearAll();

        ts.requestTest();
        reply(READY);
        reply(angles(0, 90 * DEG, 100));

        Coordinate c = (Coordinate) once("onTsTestSuccess")[1];
        // A zenith of 90° makes the full 100 horizontal, along bearing 0 from station X = 0.
        assertEquals(100.0, c.getX(), EPS);
        // Only the test listener is called, and the coordinate listeners hear nothing.
        assertEquals(1, heard.size());
    }

    @Test
    public void targetHeightAndSetupStationStayInTheApp() {
        connect(BradeLioEnum.TOTAL_STATION_HAIYUN_BOIF);
        hearAll();

        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        ts.requestChangeHr(0.2);
        ts.requestSetupStation();

        // In reflectorless mode only refLessHr changes, the reflector height stays 0, and no
        // command is sent.
        assertEquals(0.2, TsConfig.getInstance().getRefLessHr(), EPS);
        assertEquals(0.0, TsConfig.getInstance().getRefUseHr(), EPS);
        assertEquals(0.2, (double) once("onChangeHrSuccess")[1], EPS);
        once("onSetupStationSuccess");
        assertTrue(sent.isEmpty());
    }
}
