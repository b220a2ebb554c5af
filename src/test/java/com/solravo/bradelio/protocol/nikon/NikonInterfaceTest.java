/*
 * Checks a serial total-station driver, reached through several BradeLioEnum brands, by comparing
 * each command it writes with an expected frame and then feeding it instrument replies. Each test
 * connects a brand and starts a request on ts. It then compares lastSent() with a frame that
 * framed() builds from table strings, answers with reply() using ack() or data(), and checks
 * TsConfig, the recorded listener calls and the sent list. Requests chain: the next command goes
 * out only after the reply the driver expects, so the reply() calls must keep that order. Numeric
 * reply fields are fixed-width digit strings separated by four spaces.
 */
package com.solravo.bradelio.protocol.nikon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.liuyanbing.surveyor.constants.BradeLioStringConstants;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.R;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.util.TsUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * Nikon: commands, ack, data prefix and battery header are hidden strings, so commands are checked
 * as framed stand-in tokens and replies carry the tokens as the driver decodes them.
 */
public class NikonInterfaceTest extends DriverTestBase {

    /**
     * Init is a chain of commands, and each one is sent only when the previous command has been
     * answered.
     */
    @Test
    public void initSendsTiltAndZeroThenReadsStationHeightsAndLaser() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON);
        listen(TsListener.InitializeListener.class, TsListener.getInstance().initializeListeners);
        TsConfig cfg = TsConfig.getInstance();
        cfg.setInclineType(InclineTypeEnum.OFF);
        cfg.setAngleDifference(0.3);
        ts.init();
        assertEquals(framed(s(259) + s(264) + s(219) + s(262) + s(224)), lastSent());
        // Anything but the ack leaves the chain waiting.
        reply(data("0"));
        // Only the first init command is in sent, which proves the data reply "0" did not move the
        // chain on.
        assertEquals(1, sent.size());
        reply(ack());
        assertEquals(framed(s(242)), lastSent());
        reply(ack());
        assertEquals(framed(s(245)), lastSent());
        reply(ack());
        assertEquals(framed(s(237)), lastSent());
        // Fields are in 1/10000 m: 0015000 gives an instrument height of 1.5, 000012345670 gives X
        // 1234.567, 000023456780 gives Y 2345.678 and 000000567890 gives Z 56.789.
        reply(data("0015000" + "    " + "000012345670" + "    " + "000023456780" + "    " + "000000567890"));
        assertEquals(framed(s(236)), lastSent());
        assertEquals(1234.567, cfg.getStationX(), EPS);
        assertEquals(2345.678, cfg.getStationY(), EPS);
        assertEquals(56.789, cfg.getStationZ(), EPS);
        assertEquals(1.5, cfg.getHi(), EPS);
        // Reading the station resets the angle difference set to 0.3 above to 0.
        assertEquals(0.0, cfg.getAngleDifference(), EPS);
        // A target height of 0018000 is 18000 / 10000 = 1.8 m.
        reply(data("0018000"));
        assertEquals(framed(s(228)), lastSent());
        assertEquals(1.8, cfg.getHr(), EPS);
        reply(ack());
        assertEquals(framed(s(244)), lastSent());
        // A data reply of "1" to this query is what stores laserOn as true in the preferences.
        reply(data("1"));
        assertEquals(framed(s(243)), lastSent());
        assertTrue(prefs().getBoolean("laserOn", false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.initialize_done),
                ShadowToast.getTextOfLatestToast());
        // Only one listener call is heard, onInitializeSuccess, and it comes after the whole
        // chain.
        assertEquals(1, heard.size());
        assertEquals("onInitializeSuccess", heard.get(0)[0]);
    }

    @Test
    public void measSdAnglesReadsFieldsAndFailsOnShortReply() {
        connect(BradeLioEnum.TOTAL_STATION_RUIDE);
        Rec rec = listen();
        ts.requestMeasSdAngles();
        assertEquals(framed(s(253)), lastSent());
        // sd in 1/10000 m, then HA and VA as DDDMMSSs.
        reply(data("001000000" + "    " + "012345300" + "    " + "008530000"));
        assertEquals("sdAngles", rec.last());
        double[] v = rec.values;
        // The HA field 012345300 is 123°45'30.0", which is 123 + 45/60 + 30/3600 = 123.758333°.
        // The tolerance is wider because that value is rounded.
        assertEquals(123.758333 * DEG, v[0], 1e-5);
        assertEquals(85.5 * DEG, v[1], EPS);
        // The slope distance field 001000000 is 1000000 / 10000 = 100 m. It lands in v[2], after
        // HA in v[0] and VA in v[1].
        assertEquals(100.0, v[2], EPS);
        // v[5] is the horizontal distance, sd · sin(VA) = 100 · sin 85.5°.
        assertEquals(100 * Math.sin(85.5 * DEG), v[5], EPS);

        ts.requestMeasSdAngles();
        // A data reply too short for the three fields fails the request with the message s(249).
        reply(data("12"));
        assertEquals("sdAnglesFailed:" + s(249), rec.last());
    }

    @Test
    public void batteryIsPolledAndReadInAnyState() {
        connect(BradeLioEnum.TOTAL_STATION_THINRAD2);
        Rec rec = listen();
        EventBus.getDefault().register(this);
        // Polling starts here. After 10000 ms of scheduler time the battery query is the last
        // command sent.
        ts.runnableStart();
        advance(10000);
        assertEquals(framed(s(235)), lastSent());
        ts.requestMeasSdAngles();
        // Level out of 16: 08 is 50 %. The running measurement still takes its reply.
        reply(token(217) + "---08\r\n");
        // The reply level 08 out of 16 becomes 8 / 16 = 50 %.
        assertEquals(50, ts.getPowerLevel());
        // batteryEvents counts the battery events posted on the EventBus after the test registered
        // itself.
        assertEquals(1, batteryEvents);
        reply(data("001000000" + "    " + "003000000" + "    " + "009000000"));
        assertEquals("sdAngles", rec.last());
    }

    @Test
    public void measCoordIsComputedInAppOrReadFromInstrument() {
        connect(BradeLioEnum.TOTAL_STATION_QIANTU2);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        cfg.setStationX(1000);
        cfg.setStationY(2000);
        cfg.setStationZ(50);
        cfg.setHi(1.5);
        cfg.setHr(1.8);
        ts.requestMeasCoord();
        assertEquals(framed(s(253)), lastSent());
        reply(data("001000000" + "    " + "003000000" + "    " + "009000000"));
        assertEquals("coord", rec.last());
        // Station (1000, 2000, 50), sd 100, HA 30° and VA 90° give X = 1000 + 100·cos 30° ≈
        // 1086.6, Y = 2000 + 100·sin 30° = 2050 and Z = 50 + 100·cos 90° + hi 1.5 − hr 1.8 = 49.7.
        assertCoord(rec.coord, 1000 + 100 * Math.cos(30 * DEG), 2050.0, 49.7);

        // Set up on the instrument: the first data reply asks for the coordinate.
        cfg.setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_SKIP);
        ts.requestTest();
        reply(data("0"));
        // Under TS_DONE_SKIP the data reply "0" leads to the s(239) command, which asks for the
        // instrument's coordinate.
        assertEquals(framed(s(239)), lastSent());
        reply(data("000012345670" + "    " + "000023456780" + "    " + "000000567890"));
        assertEquals("test", rec.last());
        // The coordinate fields use the same 1/10000 m scale as the station fields in init.
        assertCoord(rec.coord, 1234.567, 2345.678, 56.789);

        ts.requestMeasCoord();
        reply(data("0"));
        // Forty-four characters that are not digits fail the coordinate read with the message
        // s(226).
        reply(data("x".repeat(44)));
        assertEquals("coordFailed:" + s(226), rec.last());

        // The command follows the reflector single EDM mode and the setup.
        cfg.setRefUseSingleEdmConfig(EdmModeEnum.EDM_CONT_FAST);
        ts.requestMeasCoord();
        // With EDM_CONT_FAST and TS_DONE_SKIP the command is s(255). With APP_SETUP_RESECTION it
        // becomes s(254). Switching the single EDM mode to EDM_SINGLE_TAPE_ONCE brings it back to
        // s(255).
        assertEquals(framed(s(255)), lastSent());
        cfg.setSetupStationMethod(TsConfig.SetupStationMethodEnum.APP_SETUP_RESECTION);
        ts.requestMeasCoord();
        assertEquals(framed(s(254)), lastSent());
        cfg.setRefUseSingleEdmConfig(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
        ts.requestMeasCoord();
        assertEquals(framed(s(255)), lastSent());
    }

    @Test
    public void measCoordAfterFailedTestIsAPlainMeasurement() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON);
        Rec rec = listen();
        ts.requestTest();
        reply(data("x".repeat(44)));
        // The test request that failed leaves no coordinate read pending. This reply is therefore
        // parsed as sd and angles and gives a coordinate computed in the app.
        ts.requestMeasCoord();
        reply(data("001000000" + "    " + "003000000" + "    " + "009000000"));
        assertEquals("coord", rec.last());
    }

    @Test
    public void changeHrStoresTheHeightOnAck() {
        connect(BradeLioEnum.TOTAL_STATION_GEODIMETER2);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        ts.requestChangeHr(1.65);
        // The height goes into the hidden format 252, which the stand-in does not show.
        assertEquals(framed(s(234) + s(252)), lastSent());
        // The new height is not stored until the ack arrives.
        assertEquals(0.0, cfg.getRefUseHr(), EPS);
        reply(ack());
        assertEquals("hr:1.65", rec.last());
        assertEquals(1.65, cfg.getRefUseHr(), EPS);

        ts.requestChangeHr(2.0);
        reply(data("0"));
        // A reply that is not an ack fails the change and keeps the earlier stored height of 1.65.
        assertEquals("hrFailed", rec.last());
        assertEquals(1.65, cfg.getRefUseHr(), EPS);
    }

    @Test
    public void setupStationWritesStationHrAndCorrectedHa() {
        connect(BradeLioEnum.TOTAL_STATION_TRIMBLE_C);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        cfg.setAngleDifference(20 * DEG);
        ts.requestSetupStation();
        // Setup opens with one frame that carries the station and height values in the table
        // formats, with the numbers filled in.
        assertEquals(framed(s(241) + s(252) + s(265) + s(240) + s(265) + s(240) + s(265) + s(240)), lastSent());
        reply(ack());
        assertEquals(framed(s(234) + s(252)), lastSent());
        reply(ack());
        assertEquals(framed(s(248)), lastSent());
        // The two data replies here, 009000000 and then 001000000, feed the last setup command.
        // Its numeric content is not visible in the expected frame.
        reply(data("009000000"));
        assertEquals(framed(s(247)), lastSent());
        reply(data("001000000"));
        assertEquals(framed(s(238) + s(246)), lastSent());
        reply(ack());
        assertEquals("setup", rec.last());
        // The ack of the final command completes setup, and the angle difference of 20° goes back
        // to 0.
        assertEquals(0.0, cfg.getAngleDifference(), EPS);
    }

    @Test
    public void targetTypeAndPrismTypeAreStored() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        ts.requestSwitchTargetType(TargetTypeEnum.REFLECTOR_LESS);
        assertEquals(framed(s(230)), lastSent());
        reply(ack());
        // On the ack the target type is stored, and the reflector prism type becomes ANY_SURFACE.
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, cfg.getTargetType());
        assertEquals(PrismTypeEnum.ANY_SURFACE, cfg.getRefUsePrismType());
        // Every switch goes on to set the height to 0.
        assertEquals(framed(s(234) + s(252)), lastSent());
        reply(ack());
        assertEquals("hr:0.0", rec.last());

        ts.requestChangePrismType(PrismTypeEnum.PRISM_TAPE, 0);
        assertEquals(framed(s(231)), lastSent());
        // PRISM_TAPE sends s(231) and is stored at once, before any reply arrives.
        assertEquals(PrismTypeEnum.PRISM_TAPE, cfg.getRefUsePrismType());
        int count = sent.size();
        ts.requestChangePrismType(PrismTypeEnum.PRISM_MINI, 0);
        idle();
        // idle() runs the pending work. PRISM_MINI sends nothing, yet it is still stored as the
        // prism type.
        assertEquals(count, sent.size());
        assertEquals(PrismTypeEnum.PRISM_MINI, cfg.getRefUsePrismType());
    }

    @Test
    public void singleContinuousAndLaserSendByModeAndStoreOnAck() {
        connect(BradeLioEnum.TOTAL_STATION_RUIDE);
        TsConfig cfg = TsConfig.getInstance();
        cfg.setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_FAST);
        ts.requestSwitchSingleContinuous(true);
        // Continuous mode with EDM_CONT_FAST sends s(229), and the ack keeps that EDM mode in
        // TsConfig.
        assertEquals(framed(s(229)), lastSent());
        reply(ack());
        assertEquals(EdmModeEnum.EDM_CONT_FAST, cfg.getRefUseContEdmConfig());
        ts.requestSwitchSingleContinuous(false);
        // Single mode sends s(228), the same command the init chain sends after reading the
        // height.
        assertEquals(framed(s(228)), lastSent());

        ts.requestSwitchLaser(true);
        assertEquals(framed(s(233)), lastSent());
        reply(ack());
        // The laser state is kept in the preferences under laserOn only after the ack.
        assertTrue(prefs().getBoolean("laserOn", false));
    }

    @Test
    public void measCoordAfterSwitchToContinuousSendsTheContinuousCommand() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON);
        TsConfig.getInstance().setRefUseContEdmConfig(EdmModeEnum.EDM_CONT_FAST);
        ts.requestSwitchSingleContinuous(true);
        reply(ack());
        ts.requestMeasCoord();
        // Once the switch to continuous has been acked, the coordinate request sends s(254) and
        // not the single-measurement command.
        assertEquals(framed(s(254)), lastSent());
    }

    private static String s(int n) {
        // Returns table entry n. All expected commands and reply tokens come from this table.
        return BradeLioStringConstants.bradeLioString(n);
    }

    /** The token as the driver reads it from the instrument (hex-decoded). */
    private static String token(int n) {
        // The bytes are turned into a String with the platform default charset.
        return new String(TsUtil.hexStringToBytes(s(n)));
    }

    private static String ack() {
        // An ack is token 218 followed by CRLF, with no fields.
        return token(218) + "\r\n";
    }

    /** A data reply: prefix and 3 characters, so {@code fields} starts at offset 4 of the data. */
    private static String data(String fields) {
        return token(220) + "---" + fields + "\r\n";
    }

    /** Opening token, the checked part, its block check (byte sum % 64 + 0x20) and the closing token. */
    private static String framed(String command) {
        // The block check covers these two table strings, the command and s(257), but not the
        // opening or closing token.
        String checked = s(260) + s(258) + command + s(257);
        int sum = 0;
        // It adds up the signed byte values of the default-charset encoding. For ASCII every byte
        // is 0–127.
        for (byte b : checked.getBytes()) {
            sum += b;
        }
        // sum % 64 + 0x20 always falls in 0x20–0x5F for a non-negative sum. For example, a sum of
        // 200 gives 200 % 64 = 8 and the character 0x28 '('.
        return s(256) + checked + (char) (sum % 64 + 0x20) + s(223);
    }
}
