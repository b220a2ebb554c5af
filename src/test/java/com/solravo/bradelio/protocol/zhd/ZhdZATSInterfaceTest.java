/*
 * Drives the ZHD Android total-station driver and checks three things for each request: its
 * command chain, the TsConfig it leaves behind and the listener calls it makes. A request sends
 * one command, waits for its reply, and only then sends the next. Tests therefore alternate
 * expectSent, which rebuilds the framed command from K and a suffix, with r, which frames a reply
 * body with its "%ZATS,R," head and XOR checksum. take keeps a cursor, taken, into heard, so
 * expectCalls and names consume calls, while arg and d read the last matching call without moving
 * the cursor. Timeouts are checked by advancing the clock with no reply.
 */
package com.solravo.bradelio.protocol.zhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import blankj.utilcode.util.StringUtils;
import bradelio.Rstring;

/**
 * ZHD "%ZATS" driver (TOTAL_STATION_ZHD_ANDROID). Commands are framed as cmd, '*', the XOR of cmd
 * in hex and CRLF; replies are "%ZATS,R,funcId,SC,params*XX". One listener records every callback.
 */
public class ZhdZATSInterfaceTest extends DriverTestBase {

    /**
     * This prefix turns a suffix such as "init_1" into the full command key that the driver
     * records in sent.
     */
    private static final String K = "ts_cmd_zhd_zats_";
    /**
     * After the status code come the slope distance 100.0, two zeros, then x, y and z. Each test
     * appends the horizontal and vertical angle in radians.
     */
    private static final String MEAS = "13205,0,100.0,0,0,1234.5,2345.6,56.7,";

    /** Every listener callback, as "name[args]", in the order the main looper ran them. */

    @Test
    public void initReadsTheInstrumentIntoTsConfigAndSavesIt() {
        start();
        // This value is set in advance so that the zero checked later shows init clears the angle
        // difference.
        cfg().setAngleDifference(0.4);
        // Each pair holds a command suffix and the reply body that answers it. The driver sends
        // the next command only after that reply, so the pairs must stay in this order.
        String[][] steps = {
                {"init_1", "11000,0,1,2,3,0"}, {"init_2", "11002,0,ZTS-M8"}, {"init_3", "11003,0,SN42"},
                {"init_4", "11006,0,1.2,20240101"}, {"init_50", "12100,0"}, {"init_6", "13007,0,0"},
                {"init_7", "13001,0,3"}, {"init_8", "13003,0,5"}, {"init_9", "13009,0,1,ST1,1000.5,2000.25,50.125"},
                {"init_10", "13012,0,1.55"}, {"init_11", "13005,0,-30"}, {"init_12", "13014,0,1.7"},
                {"init_13", "12300,0,1"}, {"init_14", "11204,0,1"}, {"init_15", "11100,0,1767225600000"},
                {"init_16", "12305,0,0.0015,0.003"}, {"init_17", "13206,0"}};
        ts.init();
        for (String[] step : steps) {
            // The command is checked before its reply is fed, because the driver sends it only
            // after the previous reply.
            expectSent(step[0]);
            r(step[1]);
        }
        expectCalls("onInitializeSuccess");
        // One command per step and none extra: the chain ends with the reply to "init_17".
        assertEquals(steps.length, sent.size());

        assertEquals("ZTS-M8", cfg().getModel());
        assertEquals("SN42", cfg().getInstrumentSn());
        // The two fields of the 11006 reply are joined with a hyphen.
        assertEquals("1.2-20240101", ts.getFirmwareVersion());
        assertEquals(TargetTypeEnum.REFLECTOR_USE, cfg().getTargetType());
        // Code 3 is the averaging mode, a single (not continuous) mode.
        assertEquals(EdmModeEnum.EDM_AVERAGE_IR, cfg().getEdmMode());
        assertFalse(cfg().isContinuously());
        // The average count comes from the 13003 reply, 5 here.
        assertEquals(5, field("edmAvgTimes"));
        assertEquals("ST1", cfg().getStationName());
        assertEquals(1000.5, cfg().getStationX(), EPS);
        assertEquals(2000.25, cfg().getStationY(), EPS);
        assertEquals(50.125, cfg().getStationZ(), EPS);
        assertEquals(0, cfg().getAngleDifference(), EPS);
        assertEquals(1.55, cfg().getHi(), EPS);
        // The prism constant -30 from the 13005 reply maps to ZHD_PRISM_ROUND_30.
        assertEquals(PrismTypeEnum.ZHD_PRISM_ROUND_30, cfg().getRefUsePrismType());
        assertEquals(1.7, cfg().getRefUseHr(), EPS);
        assertEquals(InclineTypeEnum.SINGLE, cfg().getInclineType());
        assertEquals(true, field("laserOn"));
        assertEquals(new Date(1767225600000L), field("expireDate"));
        // The first value of the 12305 reply becomes the tilt limit.
        assertEquals(0.0015, ts.getInclineMax(), EPS);
        // The tilt check reads that limit: 0.002 is past it, though within the default 10'.
        r("12101,0,0,0.0001,0.002,0");
        assertTrue(ts.isLengthInclineOutOfRange());
        // The model read during init is saved under "model" in the "ts_config" preferences.
        assertEquals("ZTS-M8", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ts_config", Context.MODE_PRIVATE).getString("model", ""));
    }

    @Test
    public void initStopsWhenTheDeviceIsOccupied() {
        start();
        ts.init();
        // A last field of 1 in the 11000 reply fails init with the occupied message.
        r("11000,0,1,2,3,1");
        expectCalls("onInitializeFailed[" + str(R.string.the_device_is_occupied) + "]");
        // Five seconds later still only one command has been sent, so the chain stops at the
        // failure.
        advance(5000);
        assertEquals(1, sent.size());
    }

    @Test
    public void singleMeasurementReachesDistanceCoordinateAndCombinedListeners() {
        start();
        // Prefix "38" is prepended to x, so 1234.5 is reported as 381234.5.
        cfg().setPrefixX("38");
        ts.requestMeasSdAngles();
        expectSent("request_meas_sd_angles_coordinate_1");
        // Status 0 in 13204 accepts the start, and the 13205 line then carries the result.
        r("13204,0");
        // Face two: zenith 300° is mirrored to 60° and the horizontal angle turned by 180°.
        r(MEAS + 30 * DEG + "," + 300 * DEG);
        // After the result, no further command and no timeout follow within 10000 ms.
        advance(10000);
        assertEquals(1, sent.size());
        assertEquals(Arrays.asList("onMeasSdAnglesSuccess", "onMeasCoordinateSuccess", "onMeasSdAnglesCoordinateSuccess"), names());
        // The list holds the raw ha and va, the slope distance, then the face-one ha 30 + 180 =
        // 210° and zenith 360 - 300 = 60°. Next come the horizontal distance 100 × sin 60° =
        // 86.6025404, the height difference 100 × cos 60° = 50, and the prefixed x, y and z.
        double[] want = {30 * DEG, 300 * DEG, 100, 210 * DEG, 60 * DEG, 86.6025404, 50, 381234.5, 2345.6, 56.7};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], d("onMeasSdAnglesCoordinateSuccess", i), EPS);
        }
        assertEquals(100, d("onMeasSdAnglesSuccess", 2), EPS);
        // arg drops the name, so index 0 is the first argument.
        Coordinate c = (Coordinate) arg("onMeasCoordinateSuccess")[0];
        assertEquals(381234.5, c.getX(), EPS);
        assertEquals(2345.6, c.getY(), EPS);
        assertEquals(56.7, c.getZ(), EPS);
    }

    @Test
    public void measurementFailsOnTimeoutAndOnExpiredLicence() {
        start();
        // A failure reaches the same listeners as a result: distance-and-angles, coordinate (or test), combined.
        ts.requestMeasCoord();
        // With no reply, three commands are sent within 9000 ms, and then the timeout failure is
        // reported.
        advance(9000);
        assertEquals(3, sent.size());
        // Each failure carries the message and an empty second argument.
        String f = "[" + str(R.string.time_out_please_try_again) + ", ]";
        expectCalls("onMeasSdAnglesFailed" + f, "onMeasCoordinateFailed" + f, "onMeasSdAnglesCoordinateFailed" + f);

        ts.requestTest();
        // Status 4 in 13204 fails the measurement with the expired-licence message.
        r("13204,4");
        advance(10000);
        f = "[" + str(R.string.the_factory_license_has_expired) + ", ]";
        expectCalls("onMeasSdAnglesFailed" + f, "onTsTestFailed" + f, "onMeasSdAnglesCoordinateFailed" + f);
    }

    @Test
    public void continuousMeasurementStartsStreamsAndStopsOnTheNextCall() {
        start();
        // In continuous mode, an accepted 13204 starts a stream, and each 13205 produces the three
        // result calls.
        cfg().setContinuously(true);
        ts.requestMeasSdAnglesCoordinate();
        expectSent("request_meas_sd_angles_coordinate_1");
        r("13204,0");
        expectCalls("onRepeatStart");
        assertTrue(ts.isMeasuringContinuously());
        r(MEAS + 30 * DEG + "," + 80 * DEG);
        r("13205,0,101.0,0,0,1234.5,2345.6,56.7," + 30 * DEG + "," + 80 * DEG);
        // Two streamed results with three calls each give 6.
        assertEquals(6, names().size());
        assertEquals(101.0, d("onMeasSdAnglesCoordinateSuccess", 2), EPS);

        // A second call while the stream runs sends stop_meas_1 instead of starting another
        // measurement.
        ts.requestMeasSdAnglesCoordinate();
        expectSent("stop_meas_1");
        r("13206,0");
        expectCalls("onRepeatStop");
        assertFalse(ts.isMeasuringContinuously());
        // Once the stream has stopped, stopMeasure sends nothing, so the count stays at 2.
        ts.stopMeasure();
        assertEquals(2, sent.size());
    }

    @Test
    public void testMeasurementGoesToTheTestListener() {
        start();
        // A test measurement sends its coordinate only to the test listener, not to the coordinate
        // callbacks.
        ts.requestTest();
        r("13204,0");
        r(MEAS + 30 * DEG + "," + 80 * DEG);
        assertEquals(Arrays.asList("onMeasSdAnglesSuccess", "onTsTestSuccess", "onMeasSdAnglesCoordinateSuccess"), names());
        Coordinate c = (Coordinate) arg("onTsTestSuccess")[0];
        assertEquals(1234.5, c.getX(), EPS);
        assertEquals(2345.6, c.getY(), EPS);
        assertEquals(56.7, c.getZ(), EPS);
    }

    @Test
    public void streamedAnglesAndTiltRefreshAndReadAnglesUsesThem() {
        start();
        // queryAngles and queryBattery are empty: the instrument streams 12101 by itself.
        ts.runnableStart();
        // Polling sends no command; the driver waits for the instrument's own 12101 lines.
        advance(2000);
        assertTrue(sent.isEmpty());

        // ha, va, cross tilt, length tilt: the length tilt is past the 10' limit.
        r("12101," + 10 * DEG + "," + 200 * DEG + ",0.0001,0.01,0");
        // The tilt callback takes the length tilt first and the cross tilt second, the reverse of
        // the 12101 order.
        assertEquals(Arrays.asList("onAnglesRefresh", "onInclineRefresh"), names());
        assertEquals(10 * DEG, d("onAnglesRefresh", 0), EPS);
        assertEquals(200 * DEG, d("onAnglesRefresh", 1), EPS);
        assertEquals(0.01, d("onInclineRefresh", 0), EPS);
        assertEquals(0.0001, d("onInclineRefresh", 1), EPS);
        // 0.01 is past the 10' limit (about 0.0029 rad), while 0.0001 cross tilt is within it.
        assertTrue(ts.isLengthInclineOutOfRange());
        assertFalse(ts.isCrossInclineOutOfRange());
        assertNotEquals(Long.MAX_VALUE, ts.getLastInclineOutOfRangeTime());
        r("12101," + 20 * DEG + "," + 200 * DEG + ",0.0001,0.0002,0");
        // Once both tilts are back within range, the out-of-range time resets to Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, ts.getLastInclineOutOfRangeTime());
        // take discards the refresh calls so the next check sees only the read-angles call.
        take();

        // Face two: 200° is mirrored to 160° and 20° turned to 200°.
        ts.requestAngles();
        // requestAngles answers from the last streamed angles without sending a command.
        assertEquals(Arrays.asList("onReadAnglesSuccess"), names());
        double[] want = {20 * DEG, 200 * DEG, 200 * DEG, 160 * DEG};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], d("onReadAnglesSuccess", i), EPS);
        }
        assertTrue(sent.isEmpty());
    }

    @Test
    public void changeHrReadsTheTargetTypeAndStoresTheHeightInItsSlot() {
        start();
        cfg().setRefUseHr(1.2);
        ts.requestChangeHr(1.8);
        // The driver first reads the target type with 13007; a reply of 1 means reflectorless, and
        // the height is then sent with four decimals.
        expectSent("request_hr_1");
        r("13007,0,1");
        expectSent("request_hr_21.8000");
        r("13015,0,0");
        expectCalls("onChangeHrSuccess[1.8]");
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, cfg().getTargetType());
        assertEquals(1.8, cfg().getRefLessHr(), EPS);
        // The height is stored only in the slot of the type the device reported, so the reflector
        // height stays at 1.2.
        assertEquals(1.2, cfg().getRefUseHr(), EPS);

        ts.requestChangeHr(2.0);
        r("13007,0,0");
        r("13015,0,3");
        // A nonzero 13015 status fails with "RC code:" and leaves the stored height unchanged.
        expectCalls("onChangeHrFailed[RC code:3]");
        assertEquals(1.2, cfg().getRefUseHr(), EPS);
    }

    @Test
    public void changeHaSendsTheAngleAndClearsTheAngleDifference() {
        start();
        cfg().setAngleDifference(0.3);
        ts.requestChangeHa(0.5);
        // The angle is sent in radians with ten decimals.
        expectSent("request_change_ha_10.5000000000");
        r("12200,0");
        expectCalls("onChangeHaSuccess[0.5]");
        // A successful change clears the angle difference.
        assertEquals(0, cfg().getAngleDifference(), EPS);

        ts.requestChangeHa(1.0);
        r("12200,7");
        // A nonzero 12200 status fails with "Error code:".
        expectCalls("onChangeHaFailed[Error code:7]");
    }

    @Test
    public void setupStationSendsNameYXZAndAzimuth() {
        start();
        cfg().setStationName("S1");
        cfg().setStationX(1000);
        cfg().setStationY(2000);
        cfg().setStationZ(50);
        cfg().setAngleDifference(0.2);
        // This streamed line sets ha to 0.1, and take discards its refresh calls.
        r("12101,0.1,1.5,0,0,0");
        take();
        // Azimuth = ha - angle difference, brought into [0, 2π): 0.1 - 0.2 + 2π.
        ts.requestSetupStation();
        // The fields are name, then Y before X, then Z with four decimals, then the azimuth in
        // radians to eleven decimals.
        expectSent("request_setup_station_1S1,2000.0000,1000.0000,50.0000,6.18318530718");
        r("13011,0");
        expectCalls("onSetupStationSuccess");
        assertEquals(0, cfg().getAngleDifference(), EPS);

        ts.requestSetupStation();
        // With no 13011 reply, the request times out after 3000 ms.
        advance(3000);
        expectCalls("onSetupStationFailed[" + str(R.string.time_out_please_try_again) + "]");
    }

    @Test
    public void switchTargetTypeSendsTypeConstantEdmModeAndHeight() {
        start();
        cfg().setRefLessHr(0.9);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        // Code 1 selects reflectorless, and this chain then skips the prism-constant step.
        expectSent("request_switch_target_type_11");
        r("13008,0");
        expectSent("request_switch_target_type_30");
        r("13002,0");
        // Coming from a reflector, the reflectorless height starts at 0.
        expectSent("request_switch_target_type_40.0000");
        r("13015,0");
        expectCalls("onSwitchTargetTypeSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, cfg().getTargetType());
        assertEquals(0, cfg().getRefLessHr(), EPS);

        cfg().setRefUsePrismType(PrismTypeEnum.ZHD_PRISM_ROUND_30);
        cfg().setRefUseSingleEdmConfig(EdmModeEnum.EDM_AVERAGE_IR);
        cfg().setRefUseHr(1.6);
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_USE);
        expectSent("request_switch_target_type_10");
        r("13008,0");
        // For a reflector, the prism constant goes out with two decimals: -30.00 for
        // ZHD_PRISM_ROUND_30.
        expectSent("request_switch_target_type_2-30.00");
        r("13006,0");
        // EDM_AVERAGE_IR is sent as mode code 3, the code init reads back as that mode.
        expectSent("request_switch_target_type_33");
        r("13002,0");
        expectSent("request_switch_target_type_41.6000");
        r("13015,0");
        expectCalls("onSwitchTargetTypeSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_USE, cfg().getTargetType());

        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        r("13008,5");
        // A nonzero status on the first step fails the whole chain with "Error code:".
        expectCalls("onSwitchTargetTypeFailed[Error code:5]");
    }

    @Test
    public void changePrismTypeSwitchesTheTargetWhenNeededAndKeepsTheGivenConstant() {
        start();
        cfg().setRefUseHr(1.6);
        cfg().setRefLessHr(0.4);
        // The device is reflectorless: it is switched to reflector before the constant is sent.
        ts.requestChangePrismType(PrismTypeEnum.PRISM_USER_ROUND, 12.5);
        expectSent("request_change_prism_type_1");
        // Reading the type first decides whether a switch step is needed; a reply of 1 is
        // reflectorless.
        r("13007,0,1");
        expectSent("request_change_prism_type_20");
        r("13008,0");
        // The given constant 12.5 is sent with two decimals and kept as the user constant.
        expectSent("request_change_prism_type_312.50");
        r("13006,0");
        expectSent("request_change_prism_type_40");
        r("13002,0");
        // The height sent is the slot of the new type, here the reflector's 1.6.
        expectSent("request_change_prism_type_51.6000");
        r("13015,0");
        expectCalls("onChangePrismTypeSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_USE, cfg().getTargetType());
        assertEquals(PrismTypeEnum.PRISM_USER_ROUND, cfg().getRefUsePrismType());
        assertEquals(12.5, cfg().getUserAbsConstant(), EPS);

        // Any surface turns the device reflectorless.
        ts.requestChangePrismType(PrismTypeEnum.ANY_SURFACE, 0);
        r("13007,0,0");
        expectSent("request_change_prism_type_21");
        r("13008,0");
        // For any surface the constant step is skipped, so the 13008 reply is followed by the mode
        // step.
        r("13002,0");
        // The reflectorless slot's 0.4 is sent as the height.
        expectSent("request_change_prism_type_50.4000");
        r("13015,0");
        expectCalls("onChangePrismTypeSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, cfg().getTargetType());

        ts.requestChangePrismType(PrismTypeEnum.PRISM_TAPE, 0);
        // A failure while reading the type ends the chain with "Error code:".
        r("13007,2");
        expectCalls("onChangePrismTypeFailed[Error code:2]");
    }

    @Test
    public void setTargetPrismEdmModeAverageCountRunsItsChain() {
        start();
        cfg().setRefUseHr(1.6);
        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_USE, PrismTypeEnum.PRISM_TAPE, EdmModeEnum.EDM_AVERAGE_IR, 5);
        // The chain sets target type, constant, mode, average count and height in that order, each
        // after the previous reply.
        expectSent("request_set_target_prism_edm_avg_times_10");
        r("13008,0");
        expectSent("request_set_target_prism_edm_avg_times_234.40");
        r("13006,0");
        expectSent("request_set_target_prism_edm_avg_times_33");
        r("13002,0");
        // The average count 5 is sent as given.
        expectSent("request_set_target_prism_edm_avg_times_45");
        r("13004,0");
        expectSent("request_set_target_prism_edm_avg_times_51.6000");
        r("13015,0");
        expectCalls("onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess");
        assertEquals(TargetTypeEnum.REFLECTOR_USE, cfg().getTargetType());
        assertEquals(PrismTypeEnum.PRISM_TAPE, cfg().getRefUsePrismType());
        assertEquals(EdmModeEnum.EDM_AVERAGE_IR, cfg().getEdmMode());
        assertFalse(cfg().isContinuously());

        // Reflectorless, a continuous mode: no constant and no average count are sent.
        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_LESS, PrismTypeEnum.ANY_SURFACE, EdmModeEnum.EDM_CONT_FAST, 0);
        expectSent("request_set_target_prism_edm_avg_times_11");
        r("13008,0");
        expectSent("request_set_target_prism_edm_avg_times_31");
        r("13002,0");
        // The reflectorless height goes out as 0.0000 here.
        expectSent("request_set_target_prism_edm_avg_times_50.0000");
        r("13015,0");
        expectCalls("onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess");
        assertEquals(EdmModeEnum.EDM_CONT_FAST, cfg().getEdmMode());
        assertTrue(cfg().isContinuously());

        ts.requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum.REFLECTOR_USE, PrismTypeEnum.PRISM_TAPE, EdmModeEnum.EDM_AVERAGE_IR, 5);
        r("13008,3");
        expectCalls("onSetTargetPrismEdmModeAverageEdmAvgTimesFailed[Error code:3]");
    }

    @Test
    public void switchSingleContinuousSendsTheModeOfTheDevicesTargetType() {
        start();
        cfg().setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_DYNAMIC);
        // The mode sent depends on the device's target type, read with 13007.
        ts.requestSwitchSingleContinuous(true);
        expectSent("request_switch_single_continuous_1");
        r("13007,0,0");
        // Reply 0 is a reflector, so the reflector's continuous setting EDM_CONT_DYNAMIC goes out
        // as code 2.
        expectSent("request_switch_single_continuous_22");
        r("13002,0");
        expectCalls("onSwitchSingleContinuousSuccess");
        assertTrue(cfg().isContinuously());

        ts.requestSwitchSingleContinuous(false);
        // On a timeout the stored flag keeps its earlier value.
        advance(3000);
        expectCalls("onSwitchSingleContinuousFailed[" + str(R.string.time_out_please_try_again) + "]");
        assertTrue(cfg().isContinuously());
    }

    @Test
    public void laserPlummetAndBrightness() {
        start();
        ts.requestSwitchLaser(true);
        // Suffix 1 switches the laser on; the flag in TsConfig is set only on success.
        expectSent("request_switch_laser_11");
        r("11205,0");
        expectCalls("onSwitchLaserSuccess[true]");
        assertEquals(true, field("laserOn"));
        ts.requestSwitchLaser(false);
        // Status 5 in 11205 reports that the instrument does not support the laser switch.
        r("11205,5");
        expectCalls("onSwitchLaserFailed[" + str(Rstring.instrument_not_support_laser_switch()) + "]");
        assertEquals(true, field("laserOn"));

        // Percent to level: 0-24 -> 1, 25-49 -> 2, 50-74 -> 3, 75+ -> 4; off is 0.
        cfg().setLdpLightPercent(80);
        ts.requestSwitchLdp(true);
        // 80 percent maps to level 4.
        expectSent("request_switch_ldp_14");
        r("11203,0");
        expectCalls("onSwitchLdpSuccess[true]");
        assertEquals(true, field("ldpOn"));
        ts.requestSwitchLdp(false);
        expectSent("request_switch_ldp_10");
        r("11203,9");
        expectCalls("onSwitchLdpFailed[Error code:9]");

        // The same reply 11203 goes to the brightness listener here.
        ts.requestSetLdpLightPercent(30);
        // 30 percent maps to level 2; the percentage is stored only on success.
        expectSent("request_set_ldp_light_percent_12");
        r("11203,0");
        expectCalls("onSetLdpLightPercentSuccess[30]");
        assertEquals(30, cfg().getLdpLightPercent());
        ts.requestSetLdpLightPercent(60);
        expectSent("request_set_ldp_light_percent_13");
        r("11203,1");
        expectCalls("onSetLdpLightPercentFailed[Error code:1]");
        assertEquals(30, cfg().getLdpLightPercent());
    }

    @Test
    public void changeIncline() {
        start();
        cfg().setInclineType(InclineTypeEnum.OFF);
        ts.requestChangeIncline(InclineTypeEnum.DUAL);
        // DUAL is sent as 2 and SINGLE as 1; the stored type changes only on success.
        expectSent("request_change_incline_12");
        r("12301,0");
        expectCalls("onChangeInclineSuccess[DUAL]");
        assertEquals(InclineTypeEnum.DUAL, cfg().getInclineType());

        ts.requestChangeIncline(InclineTypeEnum.SINGLE);
        expectSent("request_change_incline_11");
        r("12301,1");
        expectCalls("onChangeInclineFailed[Error code:1]");
        assertEquals(InclineTypeEnum.DUAL, cfg().getInclineType());
    }

    @Test
    public void setAndGetTemperaturePressure() {
        start();
        // The ppm sent is computed from temperature and pressure.
        double ppm = 277.825 - 0.29434 * 1000 / (1 + 25 / 273.15);
        ts.requestSetTemperaturePressure(false, 25, 1000, 40, 3);
        expectSent("request_set_temperature_pressure_1" + String.format(Locale.ROOT, "%.10f", ppm));
        r("13019,0");
        expectCalls("onSetTemperaturePressureSuccess");
        assertEquals(25, cfg().getTemperature(), EPS);
        assertEquals(1000, cfg().getPressure(), EPS);
        // The humidity argument 40 is stored too.
        assertEquals(40.0, field("humidity"));
        assertEquals(false, field("tempPressAuto"));
        // Automatic: only the flag is kept.
        ts.requestSetTemperaturePressure(true, 5, 900, 10, 0);
        r("13019,0");
        expectCalls("onSetTemperaturePressureSuccess");
        assertEquals(true, field("tempPressAuto"));
        assertEquals(25, cfg().getTemperature(), EPS);
        ts.requestSetTemperaturePressure(false, 5, 900, 10, 0);
        // A nonzero 13019 status leaves the automatic flag as it was.
        r("13019,2");
        expectCalls("onSetTemperaturePressureFailed[Error code:2]");
        assertEquals(true, field("tempPressAuto"));

        ts.requestGetTemperaturePressure(true);
        expectSent("request_get_temperature_pressure_1");
        // Temperature comes from the 11200 reply and pressure from the 11201 reply, each in the
        // field after the reply status.
        r("11200,0,0,21.5");
        expectSent("request_get_temperature_pressure_2");
        r("11201,0,0,1005.2");
        expectCalls("onGetTemperaturePressureSuccess");
        assertEquals(21.5, ts.getTemperature(), EPS);
        assertEquals(1005.2, ts.getPressure(), EPS);
        ts.requestGetTemperaturePressure(true);
        // A nonzero value in the field after the status fails the request with "RC Error code:".
        r("11200,0,4,0");
        expectCalls("onGetTemperaturePressureFailed[RC Error code:4]");
    }

    @Test
    public void registerStoresTheNewExpiryAndRefusalsFail() {
        start();
        ts.requestRegister("AB CD 12");
        // Spaces are removed from the code before it is sent.
        expectSent("request_register_1ABCD12");
        // An accepted code leads to a second command that reads the new expiry from the 11100
        // reply.
        r("11101,0,0");
        expectSent("request_register_2");
        r("11100,0,1767225600000");
        expectCalls("onRegisterSuccess");
        assertEquals(new Date(1767225600000L), field("expireDate"));

        ts.requestRegister("XX");
        // A 0 status with a result of 1 is a refusal and fails with the licence message.
        r("11101,0,1");
        expectCalls("onRegisterFailed[" + str(R.string.license_failed) + "]");
        // lastSent still shows the single command of the refused attempt.
        expectSent("request_register_1XX");
        ts.requestRegister("XX");
        r("11101,6");
        expectCalls("onRegisterFailed[Error code:6]");
        ts.requestRegister("XX");
        advance(3000);
        expectCalls("onRegisterFailed[" + str(R.string.time_out_please_try_again) + "]");
    }

    @Test
    public void motorPresetPrismRejectsUserPrismsAndEmptyRequestsSendNothing() {
        start();
        Coordinate target = new Coordinate(1, 2, 3);
        // User-defined prisms are refused at once with an empty second argument.
        ts.requestMotorMeasCoordWithPresetPrism(true, target, 1.5, PrismTypeEnum.PRISM_USER_ROUND);
        expectCalls("onMeasCoordinateFailed[Prism type is not preset, ]");
        ts.requestMotorMeasCoordWithPresetPrism(true, target, 1.5, PrismTypeEnum.PRISM_TAPE);
        ts.requestMotorMeasCoordWithAnySurface(true, target, 1.5);
        ts.requestMotorTurnToTarget(target, 1.5, true);
        ts.requestMotorTurnToAngles(1, 1, true);
        ts.requestMotorMeasDist(true, true, true, false, target, 1.5, 0, target, 1.5, 1, PrismTypeEnum.PRISM_TAPE, "", 0);
        ts.requestSwitchAtr(true);
        ts.requestChangeFace();
        ts.requestSetRefractiveIndex(0.2);
        ts.requestSetScaleProjPpm(1.0001);
        ts.requestSwitchHorAngleCorrect(true);
        ts.requestSwitchScreenMode(ScreenModeEnum.SINGLE_SCREEN);
        ts.queryBattery();
        ts.queryAngles();
        ts.stopMeasure();
        // None of these requests sends a command or calls a listener on this driver.
        assertTrue(take().isEmpty());
        assertTrue(sent.isEmpty());
    }

    // ---------------- helpers ----------------

    /** Connects the ZHD Android type and records every listener callback. */
    /** How many of the heard calls take() has handed out. */
    private int taken;

    /**
     * Every test starts here, so connect resets the driver and hearAll records all callbacks from
     * then on.
     */
    private void start() {
        connect(BradeLioEnum.TOTAL_STATION_ZHD_ANDROID);
        hearAll();
    }

    /** Feeds one instrument reply "%ZATS,R,body*XX". */
    private void r(String body) {
        // The checksum covers the whole frame before '*', including the "%ZATS,R," head.
        String s = "%ZATS,R," + body;
        reply(s + "*" + xor(s) + "\r\n");
    }

    private void expectSent(String cmd) {
        // The expected frame uses the same checksum over the key and its parameters, compared with
        // the last command sent.
        assertEquals(K + cmd + "*" + xor(K + cmd) + "\r\n", lastSent());
    }

    /**
     * XOR of the ISO-8859-1 bytes, as two upper-case hex digits. For example "A" (0x41) and "B"
     * (0x42) give "03". The mask removes the sign bits that bytes above 0x7F carry when widened to
     * int.
     */
    private static String xor(String s) {
        int x = 0;
        for (byte b : s.getBytes(StandardCharsets.ISO_8859_1)) x ^= b;
        return String.format("%02X", x & 0xFF);
    }

    /** The calls heard since the last take. */
    private List<String> take() {
        // idle first lets the looper run any posted callbacks, so none are missed.
        idle();
        List<String> l = new ArrayList<>();
        for (Object[] c : heard.subList(taken, heard.size())) {
            // A call with no arguments shows only its name; otherwise the arguments follow as in
            // "onChangeHrSuccess[1.8]".
            l.add(c[0] + (c.length == 1 ? "" : Arrays.toString(Arrays.copyOfRange(c, 1, c.length))));
        }
        // Moving the cursor means each call is handed out once, while heard itself keeps every
        // call.
        taken += l.size();
        return l;
    }

    private void expectCalls(String... c) {
        assertEquals(Arrays.asList(c), take());
    }

    private List<String> names() {
        List<String> l = new ArrayList<>();
        // The text from the first '[' on is cut off, leaving only the call name.
        for (String c : take()) l.add(c.replaceAll("\\[.*", ""));
        return l;
    }

    /** Arguments of the last call of that name. */
    private Object[] arg(String name) {
        Object[] a = null;
        // This scans all of heard regardless of the cursor and keeps the last match; it returns
        // null if no call has that name.
        for (Object[] c : heard) if (c[0].equals(name)) a = Arrays.copyOfRange(c, 1, c.length);
        return a;
    }

    private double d(String name, int i) {
        // Going through Number lets int, float and double arguments all be compared as double.
        return ((Number) arg(name)[i]).doubleValue();
    }

    private static TsConfig cfg() {
        return TsConfig.getInstance();
    }

    /** A TsConfig value the code stores but no getter reads. */
    private static Object field(String name) {
        try {
            // Reading the private field by reflection checks state that TsConfig has no getter
            // for. A missing field becomes an AssertionError, so the test fails instead of
            // erroring.
            Field f = TsConfig.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(cfg());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String str(int id) {
        // Resolves a string resource id to its text, so messages compare equal to what the driver
        // passes to listeners.
        return StringUtils.getString(id);
    }
}
