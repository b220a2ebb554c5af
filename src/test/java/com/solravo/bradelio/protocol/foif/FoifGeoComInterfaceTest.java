/*
 * Tests the FOIF total-station driver by playing the instrument. Each test calls a driver request,
 * and step reads the command the driver sent last, checks its key and parameter tail, and answers
 * with that command's own transaction id and the given return code and fields; that answer makes
 * the driver send the next command in the chain. Listener calls recorded in heard, EventBus status
 * texts, TsConfig, shared preferences and driver getters are then asserted. Silence is tested by
 * advancing the test clock past the driver's retry and timeout waits. The arg and num helpers
 * always read the latest matching listener call, so one test can run several requests in turn.
 */
package com.solravo.bradelio.protocol.foif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateStatusEvent;
import com.solravo.coordlib.model.Coordinate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FoifAndroid and FoifMotor: "%R1P,0,<id>:<rc>,<fields>" replies, each chain driven step by step.
 */
public class FoifGeoComInterfaceTest extends DriverTestBase {
    /**
     * Every command the driver sends in this class starts with this prefix, then the step key,
     * then the transaction id; step counts characters from here to find where the id begins.
     */
    private static final String G = "ts_cmd_foif_geocom_";
    private static final BradeLioEnum ANDROID = BradeLioEnum.TOTAL_STATION_FOIF_ANDROID;

    /**
     * Status texts from TsUpdateStatusEvent, in arrival order; the copy-on-write list lets the
     * subscriber add entries while a test reads the list.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();

    /** Puts a recording listener on every TsListener list but the link's. */
    @Before
    public void listenToAll() {
        // Listeners are hooked before the EventBus registration, so callbacks and status events
        // from the first request of a test are both caught.
        hearAll();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onStatus(TsUpdateStatusEvent e) {
        // Tests check either that a text is present or that it is the newest entry, which holds
        // the status set by the latest request.
        statuses.add(e.getStatus());
    }

    /** The last command is G + key + transaction id + ':' ... tail; the instrument answers that id. */
    private void step(String key, String tail, String rcFields) {
        String cmd = lastSent();
        int at = G.length() + key.length();
        // The command itself is the assertion message, so a failed check shows what the driver
        // actually sent.
        assertTrue(cmd, cmd.startsWith(G + key) && cmd.endsWith(tail));
        // The id runs from the end of the key up to the first ':' after it. Example: a sent
        // command of G + "init_1" + "7:\r\n" with fields "0,SN1" gives the reply
        // "%R1P,0,7:0,SN1\r\n".
        reply("%R1P,0," + cmd.substring(at, cmd.indexOf(':', at)) + ":" + rcFields + "\r\n");
    }

    /** Field i of the last command's parameters (after ':'). */
    private double field(int i) {
        String cmd = lastSent();
        // Splits the text after the first ':' on commas, after trim has dropped the trailing CR
        // LF. Example: ":2000.0000,1000.0000,50.0000,1.5000\r\n" with i = 1 gives 1000.0.
        return Double.parseDouble(cmd.substring(cmd.indexOf(':') + 1).trim().split(",")[i]);
    }

    /** Names of the listener methods called, in order. */
    private List<String> calls() {
        // Each recorded call is an array whose element 0 is the listener method name and whose
        // later elements are its arguments.
        return heard.stream().map(c -> (String) c[0]).collect(Collectors.toList());
    }

    private Object arg(String call, int i) {
        Object[] a = null;
        // The loop keeps overwriting a, so the last call with this name wins; earlier results of
        // the same test never hide a newer one.
        for (Object[] c : heard) if (c[0].equals(call)) a = c;
        assertNotNull(call + " not called; calls: " + calls(), a);
        // The offset of one skips the method name in element 0.
        return a[i + 1];
    }

    private double num(String call, int i) {
        // Going through Number lets int, float and double arguments all be compared as double.
        return ((Number) arg(call, i)).doubleValue();
    }

    private static String res(int id) {
        // Failure texts are compared with the app's resolved strings, not with resource ids.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void initReadsTheInstrumentIntoConfigAndSavesIt() {
        connect(ANDROID);
        ts.init();
        // Eleven commands are chained in a fixed order; each is sent only after the previous one
        // is answered, so the steps must be taken in this order.
        step("init_1", ":\r\n", "0,SN1");
        step("init_2", ":\r\n", "0,\"RTS362\"");
        step("init_3", ":\r\n", "0,0");
        step("init_4", ":\r\n", "0,10");
        step("init_5", ":\r\n", "0,2000.0,1000.0,50.0,1.5");
        step("init_6", ":\r\n", "0,0,-30");
        step("init_7", ":\r\n", "0,1.8");
        step("init_8", ":\r\n", "0,0");
        step("init_9", ":\r\n", "0,0");
        // The last field of this reply ends up as the ppm and the second as the temperature, as
        // the getter checks below show.
        step("init_10", ":1\r\n", "0,0,21.5,1000.0,55.0,3.2");
        // Success must wait for the eleventh answer; ten answered steps are not enough.
        assertFalse(calls().contains("onInitializeSuccess"));
        step("init_11", ":\r\n", "0,0");

        assertTrue(calls().contains("onInitializeSuccess"));
        TsConfig c = TsConfig.getInstance();
        assertEquals("SN1", c.getInstrumentSn());
        assertEquals("RTS362", c.getModel());
        // Code 0 in the third answer maps to REFLECTOR_USE and code 10 in the fourth to
        // EDM_AVERAGE_IR.
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(EdmModeEnum.EDM_AVERAGE_IR, c.getEdmMode());
        assertFalse(c.isContinuously());
        // The station comes as Y, X, Z, instrument height.
        assertEquals(1000.0, c.getStationX(), EPS);
        assertEquals(2000.0, c.getStationY(), EPS);
        assertEquals(50.0, c.getStationZ(), EPS);
        assertEquals(1.5, c.getHi(), EPS);
        // The sixth answer "0,0,-30" becomes the round 30 prism, and the seventh gives the
        // reflector target height of 1.8.
        assertEquals(PrismTypeEnum.FOIF_PRISM_ROUND_30, c.getRefUsePrismType());
        assertEquals(1.8, c.getRefUseHr(), EPS);
        assertEquals(InclineTypeEnum.OFF, c.getInclineType());
        assertEquals(21.5, ts.getTemperature(), EPS);
        assertEquals(3.2, ts.getPpm(), EPS);
        assertEquals("AIM_MODE_MANUAL", prefs().getString("aimMode", null));
        assertEquals("DOUBLE_SCREEN", prefs().getString("screenMode", null));
        assertEquals("SN1", prefs().getString("instrumentSn", null));
    }

    @Test
    public void initReadsCompensatorCodeTwoAsSingle() {
        connect(ANDROID);
        ts.init();
        // Only the first eight steps are answered, which shows the compensator setting is written
        // to TsConfig as soon as its own answer arrives, before the chain ends.
        String[] answers = {"0,SN1", "0,\"RTS362\"", "0,0", "0,10", "0,2000.0,1000.0,50.0,1.5", "0,0,-30", "0,1.8", "0,2"};
        for (int i = 0; i < answers.length; i++) step("init_" + (i + 1), ":\r\n", answers[i]);
        assertEquals(InclineTypeEnum.SINGLE, TsConfig.getInstance().getInclineType());
    }

    @Test
    public void measSdAnglesMirrorsFaceTwoAndTheExactOneSendsThePrismFirst() {
        connect(ANDROID);
        ts.requestMeasSdAngles();
        // The reply gives 30° and 300°. Horizontal 30 + 180 = 210° and zenith 360 − 300 = 60° map
        // the face-two reading back, while position 1 keeps the raw 300°.
        step("request_meas_sd_angles_2", ":2\r\n", "0," + 30 * DEG + "," + 300 * DEG + ",100.0");
        assertEquals(300 * DEG, num("onMeasSdAnglesSuccess", 1), EPS);
        assertEquals(210 * DEG, num("onMeasSdAnglesSuccess", 3), EPS);
        assertEquals(60 * DEG, num("onMeasSdAnglesSuccess", 4), EPS);
        // From slope distance 100 at zenith 60°: horizontal 100 · sin 60° = 86.6025404 and height
        // difference 100 · cos 60° = 50.
        assertEquals(86.6025404, num("onMeasSdAnglesSuccess", 5), EPS);
        assertEquals(50.0, num("onMeasSdAnglesSuccess", 6), EPS);

        ts.requestMeasSdAnglesExact(true, PrismTypeEnum.PRISM_MINI, "mini", 0);
        // The prism is written before the measurement: PRISM_MINI goes out as "1,17.50".
        step("request_meas_sd_angles_exact_1", ":1,17.50\r\n", "0");
        // 1283 is taken as success.
        step("request_meas_sd_angles_exact_2", ":2\r\n", "1283,0.5,1.5,12.5");
        // The distance from the last reply field reaches listener position 2 unchanged.
        assertEquals(12.5, num("onMeasSdAnglesSuccess", 2), EPS);

        ts.requestMeasSdAngles();
        step("request_meas_sd_angles_2", ":2\r\n", "8710");
        assertEquals(res(R.string.target_not_found), arg("onMeasSdAnglesFailed", 0));
        // Code 8710 goes to the listener as the target-not-found text, and the same text is also
        // posted as a status event.
        assertTrue(statuses.contains(res(R.string.target_not_found)));
    }

    @Test
    public void measCoordReadsYxzWithPrefixesAndTestGoesToTestListeners() {
        connect(ANDROID);
        // The X prefix is placed in front of the digits of X: "38" and 1234.5 give 381234.5.
        TsConfig.getInstance().setPrefixX("38");
        ts.requestMeasCoord();
        step("request_meas_coord_2", ":1,1\r\n", "0");
        // Coordinates arrive Y, X, Z after four other fields, and the slope distance comes last.
        step("request_meas_coord_3", ":10000,1\r\n", "0,0.1,1.5,0,0,2345.6,1234.5,56.7,100.0");
        Coordinate c = (Coordinate) arg("onMeasCoordinateSuccess", 0);
        assertEquals(381234.5, c.getX(), EPS);
        assertEquals(2345.6, c.getY(), EPS);
        assertEquals(56.7, c.getZ(), EPS);
        assertEquals(100.0, ts.getSd(), EPS);

        ts.requestTest();
        step("request_meas_coord_2", ":1,1\r\n", "0");
        step("request_meas_coord_3", ":10000,1\r\n", "0,0,0,0,0,2.0,1.0,3.0,4.0");
        // requestTest uses the same two commands but reports to the test listeners; the prefix
        // still applies, so X 1.0 becomes 381.0.
        assertEquals(381.0, ((Coordinate) arg("onTsTestSuccess", 0)).getX(), EPS);
        // The count stays at one, so the test measurement did not also reach the coordinate
        // listeners.
        assertEquals(1, calls().stream().filter("onMeasCoordinateSuccess"::equals).count());

        // No reply: three sends 3 s apart, then the timeout.
        ts.requestMeasCoord();
        // 9100 ms passes the end of three 3000 ms waits by 100 ms.
        advance(9100);
        assertEquals(res(R.string.time_out_please_try_again), arg("onMeasCoordinateFailed", 0));
    }

    @Test
    public void measSdAnglesCoordinateSingleThenContinuousStartAndStop() {
        connect(ANDROID);
        ts.requestMeasSdAnglesCoordinate();
        // A slope distance of 100 at zenith 90° leaves a horizontal distance of 100 and a height
        // difference of 0.
        step("request_meas_sd_angles_coord_2", ":2\r\n", "0," + 90 * DEG + "," + 90 * DEG + ",0,0,100.0,0,0,1100.0,2100.0,60.0");
        assertEquals(100.0, num("onMeasSdAnglesCoordinateSuccess", 2), EPS);
        assertEquals(100.0, num("onMeasSdAnglesCoordinateSuccess", 5), EPS);
        // In this single reply the coordinate pair comes X first, so 1100 lands at position 7 and
        // 2100 at position 8.
        assertEquals(1100.0, num("onMeasSdAnglesCoordinateSuccess", 7), EPS);
        assertEquals(2100.0, num("onMeasSdAnglesCoordinateSuccess", 8), EPS);
        assertEquals(60.0, num("onMeasSdAnglesCoordinateSuccess", 9), EPS);

        ts.requestMeasSdAnglesCoordinate();
        step("request_meas_sd_angles_coord_2", ":2\r\n", "1285");
        // An unknown failure code is appended after a colon to the failure message.
        assertTrue(((String) arg("onMeasSdAnglesCoordinateFailed", 0)).endsWith(":1285"));

        // Continuous: the start has no id; data arrive on id 3 with code 60, Y before X.
        TsConfig.getInstance().setContinuously(true);
        ts.requestMeasSdAnglesCoordinate();
        // The start command is compared whole because it has no transaction id, so step cannot be
        // used for it.
        assertEquals(G + "request_meas_sd_angles_coord_1", lastSent());
        reply("%R1P,0,3:60,0.5,1.5,0,0,2200.0,1200.0,61.0,50.0\r\n");
        assertTrue(calls().contains("onRepeatStart"));
        assertEquals(1200.0, num("onMeasSdAnglesCoordinateSuccess", 7), EPS);
        assertEquals(2200.0, num("onMeasSdAnglesCoordinateSuccess", 8), EPS);
        // The slope distance is the last field of the streamed reply.
        assertEquals(50.0, num("onMeasSdAnglesCoordinateSuccess", 2), EPS);
        // A second call stops it.
        ts.requestMeasSdAnglesCoordinate();
        // The request that stops the stream does carry an id, so its answer goes through step.
        step("stop_measure_1", ":\r\n", "0");
        assertTrue(calls().contains("onRepeatStop"));

        // TsConfig still says continuous, so this request takes the repeat path: its silence is
        // reported to onRepeatFailed, and 3100 ms are enough here, against 9100 for a single
        // coordinate request.
        ts.requestMeasCoord();
        advance(3100);
        assertEquals(res(R.string.time_out_please_try_again), arg("onRepeatFailed", 0));
    }

    @Test
    public void readAnglesPolledAnglesTiltAndBattery() {
        connect(ANDROID);
        ts.requestAngles();
        step("request_angles_1", ":1\r\n", "0,0.5," + 200 * DEG);
        // Face-two reading again: 0.5 + π for the horizontal angle and 360 − 200 = 160° for the
        // zenith.
        assertEquals(0.5 + Math.PI, num("onReadAnglesSuccess", 2), EPS);
        assertEquals(160 * DEG, num("onReadAnglesSuccess", 3), EPS);
        ts.requestAngles();
        step("request_angles_1", ":1\r\n", "1");
        // Here the failure message is the read-angles text plus ":" and the code, not "Error
        // code:".
        assertEquals(res(R.string.read_angles_failed) + ":1", arg("onReadAnglesFailed", 0));

        // Polling sends the literal query with id 2; the length tilt is negated.
        ts.runnableStart();
        advance(1000);
        // One second after runnableStart the poll goes out as this fixed string, leading newline
        // included.
        assertEquals("\n%R1Q,2003,2:1\r\n", lastSent());
        reply("%R1P,0,2:0,1.0,1.5,0,0,0.01,-0.0002\r\n");
        assertEquals(1.0, num("onAnglesRefresh", 0), EPS);
        assertEquals(1.5, num("onAnglesRefresh", 1), EPS);
        // Of the two tilt fields 0.01 and −0.0002, only the first changes sign.
        assertEquals(-0.01, num("onInclineRefresh", 0), EPS);
        assertEquals(-0.0002, num("onInclineRefresh", 1), EPS);
        // The sign flip does not change the result: 0.01 counts as out of range on the length
        // axis, and −0.0002 stays inside on the cross axis.
        assertTrue(ts.isLengthInclineOutOfRange());
        assertFalse(ts.isCrossInclineOutOfRange());

        // Battery arrives unasked on id 1, only with exactly three fields.
        reply("%R1P,0,1:0,75,0,0\r\n");
        // The second message has only two fields after the code, so the level stays 75 and only
        // one battery event is counted.
        reply("%R1P,0,1:0,60,0\r\n");
        assertEquals(75, ts.getPowerLevel());
        assertEquals(1, batteryEvents);

        // Only FoifAndroid polls.
        ts.stopAll();
        connect(BradeLioEnum.TOTAL_STATION_FOIF_MOTOR);
        // Clearing sent first means any poll sent during the next second would show up as a
        // non-empty list.
        sent.clear();
        ts.runnableStart();
        advance(1000);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void changeHrWritesTheHeightOfTheInstrumentsTargetTypeAndChangeHaClearsTheDifference() {
        connect(ANDROID);
        ts.requestChangeHr(1.25);
        // The "1" in this answer decides the target type: the height is then written to the
        // reflectorless slot and the type becomes REFLECTOR_LESS.
        step("request_change_hr_1", ":\r\n", "0,1");
        // Heights go out with four decimals.
        step("request_change_hr_2", ":1.2500\r\n", "0");
        assertEquals(1.25, num("onChangeHrSuccess", 0), EPS);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, TsConfig.getInstance().getTargetType());
        assertEquals(1.25, TsConfig.getInstance().getRefLessHr(), EPS);
        ts.requestChangeHr(2);
        step("request_change_hr_1", ":\r\n", "1");
        // A non-zero code in the first step ends the chain with "Error code:" plus that code.
        assertEquals("Error code:1", arg("onChangeHrFailed", 0));

        TsConfig.getInstance().setAngleDifference(0.3);
        ts.requestChangeHa(Math.PI / 2);
        // Angles go out with ten decimals.
        step("request_change_ha_1", ":1.5707963268\r\n", "0");
        assertEquals(Math.PI / 2, num("onChangeHaSuccess", 0), EPS);
        // A successful horizontal-angle write resets the stored angle difference of 0.3 to zero.
        assertEquals(0.0, TsConfig.getInstance().getAngleDifference(), EPS);
        ts.requestChangeHa(1);
        advance(3100);
        assertTrue(calls().contains("onChangeHaFailed"));
    }

    @Test
    public void setupStationSendsYxzThenWritesTheCorrectedAngle() {
        connect(ANDROID);
        TsConfig c = TsConfig.getInstance();
        c.setStationX(1000);
        c.setStationY(2000);
        c.setStationZ(50);
        c.setHi(1.5);
        c.setAngleDifference(0.3);
        ts.requestSetupStation();
        // The station goes out Y first: X 1000 and Y 2000 are sent as "2000.0000,1000.0000", then
        // Z and hi.
        step("request_setup_station_1", ":2000.0000,1000.0000,50.0000,1.5000\r\n", "0");
        step("request_setup_station_2", ":1\r\n", "0,0.1,1.5");
        // 0.1 - 0.3 wraps into [0, 2π).
        assertEquals(0.1 - 0.3 + 2 * Math.PI, field(0), 1e-11);
        step("request_setup_station_3", "\r\n", "0");
        assertTrue(calls().contains("onSetupStationSuccess"));
        assertEquals(0.0, c.getAngleDifference(), EPS);

        ts.requestSetupStation();
        step("request_setup_station_1", ":2000.0000,1000.0000,50.0000,1.5000\r\n", "1");
        assertEquals("Error code:1", arg("onSetupStationFailed", 0));
    }

    @Test
    public void switchTargetTypeSendsPrismModeAndHeight() {
        connect(ANDROID);
        TsConfig c = TsConfig.getInstance();
        c.setRefUsePrismType(PrismTypeEnum.FOIF_PRISM_ROUND_30);
        c.setRefUseHr(1.8);
        c.setRefLessHr(0.5);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        // REFLECTOR_USE goes out as 0, and the round 30 prism from TsConfig follows as "0,-30.00".
        step("request_switch_target_type_1", ":0\r\n", "0");
        step("request_switch_target_type_2", ":0,-30.00\r\n", "0");
        step("request_switch_target_type_3", ":2\r\n", "0");
        // The reflector height 1.8 from TsConfig is the last value written.
        step("request_switch_target_type_4", ":1.8000\r\n", "0");
        assertTrue(calls().contains("onSwitchTargetTypeSuccess"));

        // Entering reflectorless skips the prism and sets its target height to 0.
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        step("request_switch_target_type_1", ":1\r\n", "0");
        // Step 2 is skipped here; the stored reflectorless height of 0.5 is neither sent nor kept.
        step("request_switch_target_type_3", ":2\r\n", "0");
        step("request_switch_target_type_4", ":0.0000\r\n", "0");
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, c.getTargetType());
        assertEquals(0.0, c.getRefLessHr(), EPS);

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        step("request_switch_target_type_1", ":0\r\n", "1");
        assertEquals("Error code:1", arg("onSwitchTargetTypeFailed", 0));
    }

    @Test
    public void changePrismTypeSwitchesAReflectorlessInstrumentToReflectorFirst() {
        connect(ANDROID);
        TsConfig c = TsConfig.getInstance();
        c.setRefUseHr(1.8);
        ts.requestChangePrismType(PrismTypeEnum.PRISM_360, 0);
        // The answer "0,1" reports a reflectorless instrument, so step 2 sends 0 before the prism
        // is written.
        step("request_change_prism_type_1", ":\r\n", "0,1");
        step("request_change_prism_type_2", ":0\r\n", "0");
        // PRISM_360 goes out as "3,23.10".
        step("request_change_prism_type_3", ":3,23.10\r\n", "0");
        step("request_change_prism_type_4", ":2\r\n", "0");
        step("request_change_prism_type_5", ":1.8000\r\n", "0");
        assertTrue(calls().contains("onChangePrismTypeSuccess"));
        assertEquals(TargetTypeEnum.REFLECTOR_USE, c.getTargetType());
        assertEquals(PrismTypeEnum.PRISM_360, c.getRefUsePrismType());

        ts.requestChangePrismType(PrismTypeEnum.PRISM_MINI, 0);
        step("request_change_prism_type_1", ":\r\n", "1");
        assertEquals("Error code:1", arg("onChangePrismTypeFailed", 0));
    }

    @Test
    public void changePrismTypeToAUserPrismSendsAndKeepsTheConstantPassedIn() {
        connect(ANDROID);
        ts.requestChangePrismType(PrismTypeEnum.PRISM_USER_ROUND, 12.5);
        step("request_change_prism_type_1", ":\r\n", "0,0");
        // With "0,0" the instrument is already in reflector mode, so step 2 is skipped and the
        // constant 12.5 passed in is sent as "12.50" and stored.
        step("request_change_prism_type_3", ":0,12.50\r\n", "0");
        assertEquals(12.5, TsConfig.getInstance().getUserAbsConstant(), EPS);
    }

    @Test
    public void setTargetPrismEdmModeAverageCountAndSingleContinuous() {
        connect(ANDROID);
        TsConfig c = TsConfig.getInstance();
        c.setRefUseHr(1.8);
        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_USE, PrismTypeEnum.PRISM_MINI, EdmModeEnum.EDM_AVERAGE_IR, 5);
        step("request_set_target_prism_edm_avg_times_1", ":0\r\n", "0");
        // This chain writes the prism constant with four decimals, unlike the two decimals of the
        // exact-measurement chain.
        step("request_set_target_prism_edm_avg_times_2", ":1,17.5000\r\n", "0");
        // EDM_AVERAGE_IR goes out as 10, the same code that init reads back as this mode; the
        // average count 5 follows.
        step("request_set_target_prism_edm_avg_times_3", ":10\r\n", "0");
        step("request_set_target_prism_edm_avg_times_4", ":5\r\n", "0");
        step("request_set_target_prism_edm_avg_times_5", ":1.8000\r\n", "0");
        assertTrue(calls().contains("onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess"));
        assertEquals(PrismTypeEnum.PRISM_MINI, c.getRefUsePrismType());
        assertEquals(EdmModeEnum.EDM_AVERAGE_IR, c.getRefUseSingleEdmConfig());
        assertFalse(c.isContinuously());
        // A first step that is never answered reports to this request's own listeners.
        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_LESS, PrismTypeEnum.ANY_SURFACE, EdmModeEnum.EDM_SINGLE_STANDARD, 0);
        advance(3100);
        assertTrue(calls().contains("onSetTargetPrismEdmModeAverageEdmAvgTimesFailed"));

        ts.requestSwitchSingleContinuous(true);
        // The first step only reads; its "0,0" answer leads to the write of 6 that turns
        // continuous measuring on.
        step("request_switch_single_continuous_1", ":\r\n", "0,0");
        step("request_switch_single_continuous_2", ":6\r\n", "0");
        assertTrue(calls().contains("onSwitchSingleContinuousSuccess"));
        assertTrue(c.isContinuously());
        ts.requestSwitchSingleContinuous(false);
        step("request_switch_single_continuous_1", ":\r\n", "1");
        assertEquals("Error code:1", arg("onSwitchSingleContinuousFailed", 0));
    }

    @Test
    public void laserPlummetBrightnessAtrInclineAndFace() {
        connect(ANDROID);
        ts.requestSwitchLaser(true);
        step("request_switch_laser_1", ":1\r\n", "0");
        assertEquals(true, arg("onSwitchLaserSuccess", 0));
        assertTrue(prefs().getBoolean("laserOn", false));
        ts.requestSwitchLaser(false);
        step("request_switch_laser_1", ":0\r\n", "5");
        assertTrue(calls().contains("onSwitchLaserFailed"));

        // Brightness goes in three buckets: under 33, under 66, the rest.
        TsConfig.getInstance().setLdpLightPercent(70);
        ts.requestSwitchLdp(true);
        // 70 is in the top bucket and goes out as 3.
        step("request_switch_ldp_1", ":3\r\n", "0");
        assertEquals(true, arg("onSwitchLdpSuccess", 0));
        assertTrue(prefs().getBoolean("ldpOn", false));
        ts.requestSetLdpLightPercent(40);
        // 40 is at least 33 but under 66, so it goes out as 2, and the percentage itself is stored
        // in TsConfig.
        step("request_set_ldp_light_percent_1", ":2\r\n", "0");
        assertEquals(40, arg("onSetLdpLightPercentSuccess", 0));
        assertEquals(40, TsConfig.getInstance().getLdpLightPercent());

        ts.requestSwitchAtr(false);
        step("request_switch_atr_1", ":0\r\n", "0");
        assertEquals(AimModeEnum.AIM_MODE_MANUAL, arg("onSwitchATRSuccess", 0));
        assertEquals("AIM_MODE_MANUAL", prefs().getString("aimMode", null));

        ts.requestChangeIncline(InclineTypeEnum.SINGLE);
        // SINGLE goes out as 2, the code that init reads back as SINGLE.
        step("request_change_incline_1", ":2\r\n", "0");
        assertEquals(InclineTypeEnum.SINGLE, arg("onChangeInclineSuccess", 0));
        assertEquals(InclineTypeEnum.SINGLE, TsConfig.getInstance().getInclineType());
        ts.requestChangeIncline(InclineTypeEnum.DUAL);
        step("request_change_incline_1", ":1\r\n", "1");
        assertEquals("Error code:1", arg("onChangeInclineFailed", 0));

        ts.requestChangeFace();
        step("request_change_face_1", ":1,1,0\r\n", "0");
        assertTrue(calls().contains("onChangeFaceSuccess"));
        ts.requestChangeFace();
        step("request_change_face_1", ":1,1,0\r\n", "8710");
        // Code 8710 gives the same target-not-found text here as it does for measurements.
        assertEquals(res(R.string.target_not_found), arg("onChangeFaceFailed", 0));
    }

    @Test
    public void motorAimsAtTheTargetFromTheStationThenMeasures() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF_MOTOR);
        // Target raised by hr is level with the station raised by hi, at bearing 45°.
        Coordinate target = new Coordinate(1100, 2100, 49.7);
        ts.requestMotorMeasCoordWithAnySurface(true, target, 1.8);
        // The station is read back as Y, X, Z, hi: Y 2000, X 1000, Z 50, hi 1.5.
        step("request_motor_meas_coord_1", ":\r\n", "0,2000.0,1000.0,50.0,1.5");
        assertEquals(45 * DEG, field(0), EPS);
        // dX = 1100 − 1000 = 100 and dY = 2100 − 2000 = 100 give a bearing of 45°. The target at
        // 49.7 + 1.8 = 51.5 matches the station at 50 + 1.5, so the zenith is 90°.
        assertEquals(90 * DEG, field(1), EPS);
        step("request_motor_meas_coord_2", ",0,0,0\r\n", "0");
        step("request_meas_coord_2", ":1,1\r\n", "0");
        step("request_meas_coord_3", ":10000,1\r\n", "0,0,0,0,0,2100.0,1100.0,49.7,141.4");
        assertEquals(1100.0, ((Coordinate) arg("onMeasCoordinateSuccess", 0)).getX(), EPS);

        // Face two: zenith mirrored, bearing turned by 180°; then the prism, then the measurement.
        Coordinate station = new Coordinate(1000, 2000, 50);
        // The first argument false asks for face two; here the station comes from the arguments,
        // so no station read is sent first.
        ts.requestMotorMeasDist(false, true, true, false, station, 1.5, 0, target, 1.8, 0, PrismTypeEnum.PRISM_MINI, "mini", 0);
        assertEquals("开始瞄准", statuses.get(statuses.size() - 1));
        // Face two: 45 + 180 = 225° horizontal and 360 − 90 = 270° zenith.
        assertEquals(225 * DEG, field(0), EPS);
        assertEquals(270 * DEG, field(1), EPS);
        step("request_motor_meas_dist_1", ",1,1,0\r\n", "0");
        step("request_meas_sd_angles_exact_1", ":1,17.50\r\n", "0");
        step("request_meas_sd_angles_exact_2", ":2\r\n", "0," + 225 * DEG + "," + 270 * DEG + ",141.4");
        // The 225° and 270° measured are mapped back to 45° and 90°.
        assertEquals(45 * DEG, num("onMeasSdAnglesSuccess", 3), EPS);
        assertEquals(90 * DEG, num("onMeasSdAnglesSuccess", 4), EPS);

        // Aim only.
        ts.requestMotorMeasDist(true, true, false, false, station, 1.5, 0, target, 1.8, 0, PrismTypeEnum.PRISM_MINI, "mini", 0);
        assertEquals(45 * DEG, field(0), EPS);
        // Aim-only requests end with ",1,0,0", where measuring ones end with ",1,1,0".
        step("request_motor_meas_dist_1", ",1,0,0\r\n", "0");
        assertTrue(calls().contains("onPositionDoneSuccess"));
        // A repeat measures where it points.
        ts.requestMotorMeasDist(true, true, true, false, station, 1.5, 0, target, 1.8, 1, PrismTypeEnum.PRISM_MINI, "mini", 0);
        assertEquals("开始第2次测量", statuses.get(statuses.size() - 1));
        // No aim command is sent; the measurement command comes directly.
        assertTrue(lastSent().startsWith(G + "request_meas_sd_angles_2"));

        ts.requestMotorMeasDist(true, true, true, false, station, 1.5, 0, target, 1.8, 0, PrismTypeEnum.PRISM_MINI, "mini", 0);
        step("request_motor_meas_dist_1", ",1,1,0\r\n", "8704");
        // A refused aim in a measuring request goes to the measurement failure listeners, with the
        // code appended.
        assertEquals(res(R.string.position_not_reached) + ":8704", arg("onMeasSdAnglesFailed", 0));
        sent.clear();
        ts.requestMotorMeasCoordWithPresetPrism(true, target, 1.8, PrismTypeEnum.PRISM_USER_ROUND);
        // idle lets queued work run; the user round prism is refused before anything is sent.
        idle();
        assertEquals("Prism type is not preset", arg("onMeasCoordinateFailed", 0));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void motorAimOnlyRefusalGoesToThePositionListeners() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF_MOTOR);
        ts.requestMotorMeasDist(true, true, false, false, new Coordinate(1000, 2000, 50), 1.5, 0,
                new Coordinate(1100, 2100, 49.7), 1.8, 0, PrismTypeEnum.PRISM_MINI, "mini", 0);
        step("request_motor_meas_dist_1", ",1,0,0\r\n", "8704");
        // The same refusal code as in the measuring case, but an aim-only request reports it to
        // the position listeners.
        assertEquals(res(R.string.position_not_reached) + ":8704", arg("onPositionFailed", 0));
        assertFalse(calls().contains("onMeasSdAnglesFailed"));
        // No answer at all: the timeout goes to the position listeners too.
        ts.requestMotorMeasDist(true, true, false, false, new Coordinate(1000, 2000, 50), 1.5, 0,
                new Coordinate(1100, 2100, 49.7), 1.8, 0, PrismTypeEnum.PRISM_MINI, "mini", 0);
        // Exactly 3000 ms of silence are enough to raise this timeout.
        advance(3000);
        assertEquals(res(R.string.time_out_please_try_again), arg("onPositionFailed", 0));
        assertFalse(calls().contains("onMeasSdAnglesFailed"));
    }

    @Test
    public void temperaturePressureAndScreenMode() {
        connect(ANDROID);
        ts.requestSetTemperaturePressure(false, 25, 1005, 40, 0);
        // The manual flag goes out as 1 (auto as 0), with the last value written to six decimals;
        // the echo carries rc 0 plus fields.
        step("request_set_temperature_pressure_1", ":1,25.0,1005.0,40.0,0.000000\r\n", "0,1,25.0,1005.0,40.0,0.0");
        assertTrue(calls().contains("onSetTemperaturePressureSuccess"));
        assertEquals(25.0, TsConfig.getInstance().getTemperature(), EPS);
        assertEquals(1005.0, TsConfig.getInstance().getPressure(), EPS);
        assertFalse(prefs().getBoolean("tempPressAuto", true));
        // Auto: the instrument's values go to the driver.
        ts.requestGetTemperaturePressure(true);
        // In auto mode the reply's temperature 18.5 and its last field 2.5 go to the driver as
        // temperature and ppm.
        step("request_get_temperature_pressure_1", ":0\r\n", "0,0,18.5,990.0,30.0,2.5");
        assertTrue(calls().contains("onGetTemperaturePressureSuccess"));
        assertEquals(18.5, ts.getTemperature(), EPS);
        assertEquals(2.5, ts.getPpm(), EPS);
        ts.requestSetTemperaturePressure(true, 0, 0, 0, 0);
        // The answer is rc 0 with no fields, yet it is reported as a failure, with "Error code:0".
        step("request_set_temperature_pressure_1", ":0,0.0,0.0,0.0,0.000000\r\n", "0");
        assertEquals("Error code:0", arg("onSetTemperaturePressureFailed", 0));

        ts.requestSwitchScreenMode(ScreenModeEnum.DOUBLE_SCREEN);
        // DOUBLE_SCREEN goes out as 0 and is saved to preferences once the write succeeds.
        step("request_switch_screen_mode_1", ":0\r\n", "0,0");
        assertTrue(calls().contains("onSetScreenModeSuccess"));
        assertEquals("DOUBLE_SCREEN", prefs().getString("screenMode", null));
        ts.requestSwitchScreenMode(ScreenModeEnum.SINGLE_SCREEN);
        step("request_switch_screen_mode_1", ":1\r\n", "1");
        assertEquals("Error code:1", arg("onSetScreenModeFailed", 0));
    }

    @Test
    public void getTemperaturePressureInManualModeKeepsTheInstrumentsValues() {
        connect(ANDROID);
        ts.requestGetTemperaturePressure(false);
        // In manual mode the temperature and pressure in the reply are stored in TsConfig.
        step("request_get_temperature_pressure_1", ":1\r\n", "0,1,22.0,1001.0,50.0,0.0");
        assertEquals(22.0, TsConfig.getInstance().getTemperature(), EPS);
        assertEquals(1001.0, TsConfig.getInstance().getPressure(), EPS);
    }
}
