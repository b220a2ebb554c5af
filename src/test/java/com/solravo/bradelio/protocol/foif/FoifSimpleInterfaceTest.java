package com.solravo.bradelio.protocol.foif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Foif3 and Foif4: BCC-framed commands, text replies whose marker letter tells the format.
 */
public class FoifSimpleInterfaceTest extends DriverTestBase {

    /** Puts a recording listener on every TsListener list but the link's. */
    @Before
    public void listenToAll() {
        hearAll();
    }

    /** Names of the listener methods called, in order. */
    private List<String> calls() {
        return heard.stream().map(c -> (String) c[0]).collect(Collectors.toList());
    }

    private Object arg(String call, int i) {
        Object[] a = null;
        for (Object[] c : heard) if (c[0].equals(call)) a = c;
        assertNotNull(call + " not called; calls: " + calls(), a);
        return a[i + 1];
    }

    private double num(String call, int i) {
        return ((Number) arg(call, i)).doubleValue();
    }

    private Coordinate coord(String call) {
        return (Coordinate) arg(call, 0);
    }

    /** The command framed as the instrument wants it: text, XOR of its bytes as three digits, ETX, CRLF. */
    private static String framed(String cmd) {
        int bcc = 0;
        for (byte b : cmd.getBytes(StandardCharsets.ISO_8859_1)) bcc ^= b;
        return cmd + String.format("%03d", bcc & 0xff) + "\u0003\r\n";
    }

    @Test
    public void measCoordReadsEachMarkersScaleAndLayout() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF3);
        TsConfig.getInstance().setPrefixY("4");
        ts.requestMeasCoord();
        assertEquals(framed("ts_cmd_foif_simple_request_meas_coord_1"), lastSent());
        // 'U': signed millimetres; "+-" reads as '-'.
        reply("U+00012345+00023456+-0001234m\r\n");
        assertEquals(12.345, coord("onMeasCoordinateSuccess").getX(), EPS);
        assertEquals(423.456, coord("onMeasCoordinateSuccess").getY(), EPS);
        assertEquals(-1.234, coord("onMeasCoordinateSuccess").getZ(), EPS);
        // '/': tenths of millimetres; without signs the digits are cut in three equal parts.
        reply("/001234500002345600000012300m\r\n");
        assertEquals(123.45, coord("onMeasCoordinateSuccess").getX(), EPS);
        assertEquals(4234.56, coord("onMeasCoordinateSuccess").getY(), EPS);
        assertEquals(1.23, coord("onMeasCoordinateSuccess").getZ(), EPS);
        // 'W': tenths of millimetres between 'd' and 't'.
        reply("Wd+00123450+00234560-00001230t\r\n");
        assertEquals(12.345, coord("onMeasCoordinateSuccess").getX(), EPS);
        assertEquals(-0.123, coord("onMeasCoordinateSuccess").getZ(), EPS);

        // Digits that neither carry three signs nor split in three.
        reply("U+123+45678m\r\n");
        assertTrue(calls().contains("onMeasCoordinateFailed"));
    }

    @Test
    public void measCoordFromDistanceAndAnglesUsesTheStationSetInTheApp() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF4_SD);
        TsConfig c = TsConfig.getInstance();
        c.setStationX(1000);
        c.setStationY(2000);
        c.setStationZ(50);
        c.setHi(1.5);
        c.setRefUseHr(1.8);
        ts.requestMeasCoord();
        // '?': slope distance in millimetres, zenith and horizontal angle as ddd.mmss * 10^4.
        reply("?+00100000m0900000+0300000d\r\n");
        assertEquals(1086.6025404, coord("onMeasCoordinateSuccess").getX(), EPS);
        assertEquals(2050.0, coord("onMeasCoordinateSuccess").getY(), EPS);
        assertEquals(49.7, coord("onMeasCoordinateSuccess").getZ(), EPS);

        // A horizontal angle counted to the left is refused.
        reply("?+00100000m0900000-0300000d\r\n");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hor_angle_should_be_increased_by_turning_right_instead),
                arg("onMeasCoordinateFailed", 0));
    }

    @Test
    public void measSdAnglesReadsDmsAnglesAndRefusesLeftTurningAngles() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF3);
        ts.requestMeasSdAngles();
        assertEquals(framed("ts_cmd_foif_simple_request_meas_sd_angles_1"), lastSent());
        reply("?+00100000m0900000+0300000d\r\n");
        assertEquals(100.0, num("onMeasSdAnglesSuccess", 2), EPS);
        assertEquals(30 * DEG, num("onMeasSdAnglesSuccess", 3), EPS);
        assertEquals(90 * DEG, num("onMeasSdAnglesSuccess", 4), EPS);
        // '(': tenths of millimetres and ddd.mmss * 10^5; 30°15'30".
        reply("(+001000000m09000000+03015300d\r\n");
        assertEquals((30 + 15 / 60d + 30 / 3600d) * DEG, num("onMeasSdAnglesSuccess", 3), EPS);
        assertEquals(100.0, num("onMeasSdAnglesSuccess", 2), EPS);
        // The exact request measures the same way.
        ts.requestMeasSdAnglesExact(true, null, "", 0);
        reply("W+001234500m08500000+01000000d\r\n");
        assertEquals(123.45, num("onMeasSdAnglesSuccess", 2), EPS);
        assertEquals(85 * DEG, num("onMeasSdAnglesSuccess", 4), EPS);

        reply("?+00100000m0900000-0300000d\r\n");
        assertTrue(calls().contains("onMeasSdAnglesFailed"));
        assertFalse(calls().contains("onMeasCoordinateFailed"));
    }

    @Test
    public void measSdAnglesReadsHorizontalAndVerticalDistance() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF3);
        ts.requestMeasSdAngles();
        // 'R': horizontal and vertical distance in millimetres around the angles; the slope distance follows.
        reply("R+00050000m0600000+0450000d+00028868t\r\n");
        assertEquals(Math.hypot(50, 28.868), num("onMeasSdAnglesSuccess", 2), EPS);
        assertEquals(45 * DEG, num("onMeasSdAnglesSuccess", 3), EPS);
        assertEquals(60 * DEG, num("onMeasSdAnglesSuccess", 4), EPS);
    }

    @Test
    public void testMeasurementGoesToTheTestListeners() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF3);
        ts.requestTest();
        reply("U+00012345+00023456+00001234m\r\n");
        assertEquals(12.345, coord("onTsTestSuccess").getX(), EPS);
        ts.requestTest();
        reply("U+123+45678m\r\n");
        assertTrue(calls().contains("onTsTestFailed"));
        assertFalse(calls().contains("onMeasCoordinateSuccess") || calls().contains("onMeasCoordinateFailed"));
    }

    @Test
    public void targetHeightAndStationAreKeptInTheAppOnly() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF3);
        sent.clear();
        TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        ts.requestChangeHr(1.25);
        ts.requestSetupStation();
        idle();
        assertEquals(1.25, num("onChangeHrSuccess", 0), EPS);
        assertEquals(1.25, TsConfig.getInstance().getRefLessHr(), EPS);
        assertTrue(calls().contains("onSetupStationSuccess"));
        assertTrue(sent.isEmpty());
    }
}
