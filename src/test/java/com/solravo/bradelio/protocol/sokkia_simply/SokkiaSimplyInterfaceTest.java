package com.solravo.bradelio.protocol.sokkia_simply;

import static cn.liuyanbing.surveyor.constants.BradeLioStringConstants.bradeLioString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;

import org.junit.Test;

/**
 * The simple Sokkia protocol: its parser tests replies against hidden strings, so the replies here
 * carry the stand-in tokens where it looks for them.
 */
public class SokkiaSimplyInterfaceTest extends DriverTestBase {

    @Test
    public void measSdAnglesSkipsControlReplyAndFailsOnErrorCode() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF);
        Rec rec = listen();
        ts.requestMeasSdAngles();
        assertEquals("\u0011\r\n", lastSent());
        // The control reply without data leaves the request waiting for its data.
        reply("\u0006006\u0003\r\n");
        assertTrue(rec.events.isEmpty());
        // sd in mm, then VA and HA as DDDMMSS; a zenith past 180° is face two.
        reply("0123456" + "2743000" + "0300000\r\n");
        assertEquals("sdAngles", rec.last());
        double[] v = rec.values;
        assertEquals(30 * DEG, v[0], EPS);
        assertEquals(274.5 * DEG, v[1], EPS);
        assertEquals(123.456, v[2], EPS);
        assertEquals(210 * DEG, v[3], EPS);
        assertEquals(85.5 * DEG, v[4], EPS);
        assertEquals(123.456 * Math.sin(85.5 * DEG), v[5], EPS);

        connect(BradeLioEnum.TOTAL_STATION_FOIF2_SD);
        rec = listen();
        ts.requestMeasSdAngles();
        reply("E" + bradeLioString(716) + "\r\n");
        assertEquals("sdAnglesFailed:" + bradeLioString(703), rec.last());
    }

    @Test
    public void measCoordIsComputedInAppOrTakenFromInstrument() {
        connect(BradeLioEnum.TOTAL_STATION_JOHANNA);
        Rec rec = listen();
        TsConfig cfg = TsConfig.getInstance();
        setStation();
        ts.requestMeasCoord();
        assertEquals("\u0011\r\n", lastSent());
        reply("0100000" + "0900000" + "0300000\r\n");
        assertEquals("coord", rec.last());
        assertCoord(rec.coord, 1000 + 100 * Math.cos(30 * DEG), 2050.0, 49.7);

        cfg.setSetupStationMethod(TsConfig.SetupStationMethodEnum.TS_DONE_INPUT_INTO_APP);
        ts.requestMeasCoord();
        assertEquals("ts_cmd_sokkia_full_request_meas_coord_1", lastSent());
        reply(edReply("1.6000", "1234.5670", "2345.6780", "56.7890"));
        assertEquals("coord", rec.last());
        assertCoord(rec.coord, 1234.567, 2345.678, 56.789);
        assertEquals(1.6, cfg.getHr(), EPS);

        ts.requestMeasCoord();
        reply("E" + bradeLioString(720) + "\r\n");
        assertEquals("coordFailed:" + bradeLioString(707), rec.last());

        connect(BradeLioEnum.TOTAL_STATION_KOLIDA);
        rec = listen();
        setStation();
        ts.requestTest();
        reply("0100000" + "0900000" + "0300000\r\n");
        assertEquals("test", rec.last());
        assertCoord(rec.coord, 1000 + 100 * Math.cos(30 * DEG), 2050.0, 49.7);
    }

    @Test
    public void targetHeightAndStationAreKeptInTheAppWithoutCommand() {
        for (BradeLioEnum type : new BradeLioEnum[]{BradeLioEnum.TOTAL_STATION_MATO, BradeLioEnum.TOTAL_STATION_RUIDE2,
                BradeLioEnum.TOTAL_STATION_TJOP, BradeLioEnum.TOTAL_STATION_BJ_BOIF}) {
            connect(type);
            Rec rec = listen();
            TsConfig cfg = TsConfig.getInstance();
            ts.init();
            ts.requestChangeHr(1.65);
            cfg.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
            ts.requestChangeHr(0.3);
            ts.requestSetupStation();
            idle();
            assertTrue(type.name(), sent.isEmpty());
            assertEquals(1.65, cfg.getRefUseHr(), EPS);
            assertEquals(0.3, cfg.getRefLessHr(), EPS);
            // The station listener is called at once, the height listener through the main thread.
            assertEquals("[setup, hr:1.65, hr:0.3]", rec.events.toString());
        }
    }

    private static String edReply(String hr, String x, String y, String z) {
        String sep = bradeLioString(721);
        return bradeLioString(722) + "0" + sep + "0" + sep + hr + sep + "0" + sep + x + sep + y + sep + z + "\r\n";
    }

    private static void setStation() {
        TsConfig cfg = TsConfig.getInstance();
        cfg.setStationX(1000);
        cfg.setStationY(2000);
        cfg.setStationZ(50);
        cfg.setHi(1.5);
        cfg.setHr(1.8);
    }
}
