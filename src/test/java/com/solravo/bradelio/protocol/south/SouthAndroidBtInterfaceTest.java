/*
 * Checks the South 5XX Android Bluetooth driver against scripted instrument lines. Each test picks
 * the driver with connect and records listener callbacks with hearAll. It then calls a request
 * method, feeds TANGLE and TDIS lines through reply, and checks the command keys in sent and the
 * callbacks in heard. Angle results use the last streamed TANGLE, so a TANGLE fed before the TDIS
 * sets the angles of the result. For two-command requests the test must wait in awaitState before
 * replying, because the second command and the driver's state are set on another thread.
 */
package com.solravo.bradelio.protocol.south;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.coordlib.model.Coordinate;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;


/**
 * South 5XX over Android Bluetooth: the instrument streams TANGLE (angles) and answers a
 * measurement with TDIS; two-command requests send the second after the comm delay on a thread.
 */
public class SouthAndroidBtInterfaceTest extends DriverTestBase {
    /** TANGLE of 15 fields: horizontal angle and the instrument's vertical angle, in degrees. */
    private static String tangle(double ha, double v) {
        // After the tag, index 1 holds ha and index 2 holds v, both in degrees, followed by twelve
        // fixed values and CRLF. The driver drops a TANGLE with any other field count, as the
        // four-field line in the first test shows.
        return "TANGLE," + ha + "," + v + ",0.5681,0,0,0,0.000,0.000,0.048,0,0,0,0,0\r\n";
    }

    /** TDIS of 14 fields: slope distance and x, y, z. */
    private static String tdis(double sd, double x, double y, double z) {
        // Index 2 holds the slope distance and indexes 4 to 6 hold x, y and z. A line with any
        // other field count fails the request with "arr.length != 14".
        return "TDIS,0," + sd + ",0," + x + "," + y + "," + z + ",0,0,0,0,0,0,0\r\n";
    }

    /** Waits until the driver's thread has sent the second command and set the state it waits in. */
    private void awaitState(int state) {
        // The states used below are 10 for distance and angles, 5 for a coordinate taken from the
        // instrument, and 7 for a coordinate computed from the app station or for a test. await
        // returns once the condition holds.
        await(() -> ts.getState() == state);
    }

    @Test
    public void initAndStreamedAnglesReachRefreshListener() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        assertTrue(ts instanceof South5XX);
        hearAll();

        // init sends one command key; after it, TANGLE lines reach the refresh listener without
        // any request.
        ts.init();
        assertEquals("ts_cmd_south_android_bt_init_1", lastSent());
        // Vertical 30° above the horizon is zenith 60°; 120° is taken as 330°.
        reply(tangle(45, 30));
        reply(tangle(45, 120));
        // A TANGLE of another field count is dropped.
        reply("TANGLE,45,30,0\r\n");

        // Only the two 15-field lines reach the refresh listener. In each heard entry, index 0 is
        // the callback name, index 1 the horizontal angle and index 2 the zenith, both in radians.
        assertEquals(2, heard.size());
        assertEquals(45 * DEG, (double) heard.get(0)[1], EPS);
        assertEquals(60 * DEG, (double) heard.get(0)[2], EPS);
        // The zenith is 90° less the vertical value, brought into [0°, 360°): 90 - 120 = -30, plus
        // 360, gives 330°.
        assertEquals(330 * DEG, (double) heard.get(1)[2], EPS);
    }

    @Test
    public void measSdAnglesUsesLastStreamedAngles() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        hearAll();

        // Once the driver's thread reaches state 10, both commands of the request are in sent. The
        // TANGLE then sets the angles and the TDIS sets the distance.
        ts.requestMeasSdAngles();
        awaitState(10);
        assertEquals("ts_cmd_south_android_bt_request_meas_sd_angles_1", sent.get(0));
        assertEquals("ts_cmd_south_android_bt_request_meas_sd_angles_2", sent.get(1));
        reply(tangle(30, 30));
        reply(tdis(100, 0, 0, 0));

        // Index 1 is the horizontal angle, 2 the zenith, 3 the slope distance, 6 the horizontal
        // distance 100 × sin 60° = 86.6025404 and 7 the height difference 100 × cos 60° = 50.
        Object[] r = once("onMeasSdAnglesSuccess");
        assertEquals(30 * DEG, (double) r[1], EPS);
        assertEquals(60 * DEG, (double) r[2], EPS);
        assertEquals(100.0, (double) r[3], EPS);
        assertEquals(86.6025404, (double) r[6], EPS);
        assertEquals(50.0, (double) r[7], EPS);
        // A finished request returns the driver to state 0.
        assertEquals(0, ts.getState());
    }

    @Test
    public void measCoordFromInstrument() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        // With TS_DONE_SKIP the driver waits in state 5 and takes the coordinate from the TDIS x,
        // y and z exactly as sent.
        TsConfig.getInstance().setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        hearAll();

        ts.requestMeasCoord();
        awaitState(5);
        assertEquals("ts_cmd_south_android_bt_request_meas_coord_1", sent.get(0));
        assertEquals("ts_cmd_south_android_bt_request_meas_coord_2", sent.get(1));
        reply(tdis(100, 1086.603, 2050.0, 49.7));

        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1086.603, c.getX(), EPS);
        assertEquals(2050.0, c.getY(), EPS);
        assertEquals(49.7, c.getZ(), EPS);
    }

    @Test
    public void measCoordComputedFromAppStation() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        TsConfig config = TsConfig.getInstance();
        config.setStationX(1000);
        config.setStationY(2000);
        config.setStationZ(50);
        config.setHi(1.5);
        config.setRefUseHr(1.8);
        hearAll();

        // Here the station is known only to the app, so the driver waits in state 7 and computes
        // the point. Zenith 60° gives a horizontal distance of 86.6025404, so x = 1000 +
        // 86.6025404 × cos 90° = 1000, y = 2000 + 86.6025404 × sin 90° = 2086.6025404 and z = 50 +
        // 1.5 - 1.8 + 50 = 99.7.
        ts.requestMeasCoord();
        awaitState(7);
        reply(tangle(90, 30));
        // The x, y, z the instrument sends are not used here.
        reply(tdis(100, 1, 2, 3));

        Coordinate c = (Coordinate) once("onMeasCoordinateSuccess")[1];
        assertEquals(1000.0, c.getX(), EPS);
        assertEquals(2086.6025404, c.getY(), EPS);
        assertEquals(99.7, c.getZ(), EPS);
    }

    @Test
    public void shortTdisFailsCoordinate() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        hearAll();

        ts.requestMeasCoord();
        awaitState(7);
        // A four-field TDIS fails the coordinate. Argument 1 is the reason and argument 2 is the
        // line without its CRLF.
        reply("TDIS,0,100.0,0\r\n");

        Object[] r = once("onMeasCoordinateFailed");
        assertEquals("arr.length != 14", r[1]);
        assertEquals("TDIS,0,100.0,0", r[2]);
    }

    @Test
    public void badTdisFailsSdAngles() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        hearAll();

        ts.requestMeasSdAngles();
        awaitState(10);
        // The first line fails by its length. The second has 14 fields but "abc" as the distance,
        // and fails with the message checked below; each failure reaches the listener once.
        reply("TDIS,0,1\r\n");
        assertEquals("arr.length != 14", once("onMeasSdAnglesFailed")[1]);
        reply("TDIS,0,abc,0,0,0,0,0,0,0,0,0,0,0\r\n");
        assertEquals(2, heard.size());
        assertEquals("onMeasSdAnglesFailed", heard.get(1)[0]);
        assertEquals("数字转换错误", heard.get(1)[1]);
    }

    @Test
    public void requestTestSendsFirstCoordinateToTestListener() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        hearAll();

        // A test measurement takes the state-7 path: ha 0°, vertical 0° (zenith 90°) and 100 m
        // give x = 100 and y = 0.
        ts.requestTest();
        awaitState(7);
        reply(tangle(0, 0));
        reply(tdis(100, 0, 0, 0));

        Coordinate c = (Coordinate) once("onTsTestSuccess")[1];
        assertEquals(100.0, c.getX(), EPS);
        assertEquals(0.0, c.getY(), EPS);
        // The result goes only to the test listener and never to the coordinate callbacks.
        assertTrue(heard.stream().noneMatch(call -> call[0].toString().startsWith("onMeasCoordinate")));
    }

    @Test
    public void batteryIsPolledAndPosted() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        // Registering the test on the default EventBus lets the posted battery event reach the
        // batteryEvents counter.
        EventBus.getDefault().register(this);
        ts.runnableStart();
        // After 10000 ms of polling, the last command sent is the battery query. Calling stopAll
        // before the reply shows that the reply is still handled after polling stops.
        advance(10000);
        assertEquals("ts_cmd_south_android_bt_query_battery_1", lastSent());
        ts.stopAll();
        reply("TS,POWER,85%,0\r\n");

        assertEquals(1, batteryEvents);
        // The "85%" field becomes level 85, and the second battery level stays at -1.
        assertEquals(85, ts.getPowerLevel());
        assertEquals(-1, ts.getPowerLevel2());
        // Having the level, the driver stops the angle stream.
        assertEquals("TS,CRCL,ANGLE,0\r\n", lastSent());
    }

    @Test
    public void targetHeightIsSentAndKeptForBothTargetTypes() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        hearAll();

        // One call stores the height in both the reflector and the reflectorless slot.
        ts.requestChangeHr(1.8);

        // The height follows the key with four decimals and then CRLF.
        assertEquals("ts_cmd_south_android_bt_request_change_hr_11.8000\r\n", lastSent());
        assertEquals(1.8, TsConfig.getInstance().getRefUseHr(), EPS);
        assertEquals(1.8, TsConfig.getInstance().getRefLessHr(), EPS);
        assertEquals(1.8, (double) once("onChangeHrSuccess")[1], EPS);
    }

    @Test
    public void horizontalAngleIsSentInDegrees() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);

        // The angle is given in radians, so π/2 is sent after the key as 90 degrees.
        ts.requestChangeHa(Math.PI / 2);

        String key = "ts_cmd_south_android_bt_request_change_ha_1";
        assertTrue(lastSent().startsWith(key));
        assertEquals(90.0, Double.parseDouble(lastSent().substring(key.length()).trim()), EPS);
    }

    @Test
    public void setupStationSendsStationAndBacksight() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        TsConfig config = TsConfig.getInstance();
        config.setStationX(1000.5);
        config.setStationY(2000);
        config.setStationZ(50);
        config.setHi(1.5);
        config.setAngleDifference(40 * DEG);
        hearAll();
        // The backsight is the current horizontal angle less the angle difference, 30° - 40° = 350°.
        reply(tangle(30, 0));

        ts.requestSetupStation();
        // idle lets the driver's queued work finish, so all three commands are in sent.
        idle();

        assertEquals(3, sent.size());
        // Station x, y and z and the instrument height follow the key with four decimals, then
        // ",0".
        assertEquals("ts_cmd_south_android_bt_request_setup_station_11000.5000,2000.0000,50.0000,1.5000,0\r\n",
                sent.get(0));
        String key = "ts_cmd_south_android_bt_request_setup_station_2";
        assertTrue(sent.get(1).startsWith(key));
        assertEquals(350.0, Double.parseDouble(sent.get(1).substring(key.length()).trim()), 1e-9);
        assertEquals("ts_cmd_south_android_bt_request_setup_station_3", sent.get(2));
        once("onSetupStationSuccess");
    }

    @Test
    public void laserAndPowerOff() {
        connect(BradeLioEnum.TOTAL_STATION_SOUTH_5XX_ANDROID_BT);
        hearAll();

        // Laser on and laser off use different command keys; only the switch-on reports its state
        // to the listener.
        ts.requestSwitchLaser(true);
        assertEquals("ts_cmd_south_android_bt_request_switch_laser_1", lastSent());
        assertEquals(true, once("onSwitchLaserSuccess")[1]);
        ts.requestSwitchLaser(false);
        assertEquals("ts_cmd_south_android_bt_request_switch_laser_2", lastSent());

        ts.powerOff();
        assertEquals("ts_cmd_south_android_bt_power_off_1", lastSent());
    }
}
