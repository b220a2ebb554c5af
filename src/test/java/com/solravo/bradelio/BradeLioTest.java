/*
 * JUnit tests of the shared BradeLio driver behaviour, run through DriverTestBase. Each test
 * connects a chosen instrument type, drives the driver, then checks the strings recorded in sent,
 * the listener callbacks and the config. Timing checks count sends against the milliseconds moved
 * on by advance, so each test's numbers hold only for the intervals it passes. TsConfig and
 * TsListener singletons carry settings and listeners between the driver and the test.
 */
package com.solravo.bradelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateStatusEvent;
import com.solravo.bradelio.protocol.leica_geocom.LeicaGeoCom;
import com.solravo.bradelio.protocol.leica_gsi.Leica3;
import com.solravo.bradelio.protocol.topcon.Topcon;
import com.solravo.coordlib.model.Coordinate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What every driver rests on: picking the driver, the link, framing, polling and settings. */
public class BradeLioTest extends DriverTestBase {

    @Test
    public void everyTypeGetsItsDriverAndDisplayName() {
        // Every enum value must yield a driver that getInstance returns again as the same object,
        // a non-empty display name and, except for TOTAL_STATION_FOCUS, a code that valueOf maps
        // back to the same value.
        for (BradeLioEnum type : BradeLioEnum.values()) {
            TsConfig.getInstance().lastTsType = type;
            BradeLio driver = BradeLio.getInstance();
            assertSame(type.name(), driver, BradeLio.getInstance());
            assertFalse(type.name(), type.getName().isEmpty());
            assertTrue(type.name(), type == BradeLioEnum.TOTAL_STATION_FOCUS
                    || BradeLioEnum.valueOf(type.getValue()) == type);
        }
        TsConfig.getInstance().lastTsType = BradeLioEnum.TOTAL_STATION_TOPCON;
        assertTrue(BradeLio.getInstance() instanceof Topcon);
        // Two types served by one class keep the instance; a type of another class replaces it.
        TsConfig.getInstance().lastTsType = BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM;
        BradeLio geoCom = BradeLio.getInstance();
        TsConfig.getInstance().lastTsType = BradeLioEnum.TOTAL_STATION_THINRAD_MOTOR;
        assertSame(geoCom, BradeLio.getInstance());
        assertTrue(geoCom instanceof LeicaGeoCom);
        TsConfig.getInstance().lastTsType = BradeLioEnum.TOTAL_STATION_LEICA3;
        assertNotSame(geoCom, BradeLio.getInstance());
        assertTrue(BradeLio.getInstance() instanceof Leica3);
        // Codes are longs and may be negative: -5 names LEICA3.
        assertEquals(BradeLioEnum.TOTAL_STATION_LEICA3, BradeLioEnum.valueOf(-5L));
    }

    @Test
    public void repeatedCommandIsResentUntilTimeout() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        int[] timeouts = {0};
        // With no reply, the command is sent at 0, 500 and 1000 ms, then the timeout runs at 1500
        // ms, one interval after the last send.
        ts.sendSingleCmd2Ts("A\r\n", 500, 3, () -> timeouts[0]++);
        idle();
        assertEquals(1, sent.size());
        advance(1000);
        assertEquals(Arrays.asList("A\r\n", "A\r\n", "A\r\n"), sent);
        assertEquals(0, timeouts[0]);
        advance(500);
        assertEquals(1, timeouts[0]);
        // Long after the timeout, no further copy follows.
        advance(5000);
        assertEquals(3, sent.size());

        // A new repeating command cancels the one before, whose timeout then never fires.
        sent.clear();
        ts.sendSingleCmd2Ts("B", 500, 2, () -> timeouts[0] += 10);
        ts.sendSingleCmd2Ts("C", 50, 5, () -> timeouts[0] += 100);
        advance(5000);
        // Each command went out once and the count is still 1, so neither B's 10 nor C's 100 was
        // added within the 5000 ms.
        assertEquals(Arrays.asList("B", "C"), sent);
        assertEquals(1, timeouts[0]);
    }

    @Test
    public void dualCommandCarriesCyclingTransactionIds() {
        connect(BradeLioEnum.TOTAL_STATION_TOPCON);
        ts.setStartTrId(1);
        ts.setEndTrId(2);
        boolean[] timedOut = {false};
        // Each copy is prefix + id + suffix, with the id running from start to end and wrapping:
        // 1, 2, 1 over three sends 200 ms apart, then the timeout at 600 ms.
        ts.sendDualCmd2Ts("%R1Q,9:", ":\r\n", 200, 3, () -> timedOut[0] = true);
        advance(600);
        assertEquals(Arrays.asList("%R1Q,9:1:\r\n", "%R1Q,9:2:\r\n", "%R1Q,9:1:\r\n"), sent);
        assertTrue(timedOut[0]);
    }

    @Test
    public void delayedAndByteSendsReachTheLink() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        ts.sendString2Ts("late", 50);
        ts.sendBytes2Ts(new byte[]{0x41, 0x42});
        await(() -> sent.size() == 2);
        // The byte send goes out before the string delayed by 50 ms, even though it was called
        // later; await waits until both have been sent.
        assertEquals(Arrays.asList("AB", "late"), sent);
    }

    @Test
    public void bytesAreFramedIntoSentencesAcrossChunks() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        double[] sd = {0};
        TsListener.getInstance().measSdAnglesListeners.add(new TsListener.MeasSdAnglesListener() {
            @Override
            public void onMeasSdAnglesSuccess(double originalHa, double originalVa, double s, double clockwiseHa,
                                              double topVa, double hd, double vd) {
                sd[0] = s;
            }

            @Override
            public void onMeasSdAnglesFailed(String description, String original) {
            }
        });
        ts.requestMeasSdAngles();
        idle();
        // A reply split over two chunks is joined; the line before it is another sentence.
        ts.offerBuffer("noise\n%R1P,0,1:0,0.5,".getBytes());
        idle();
        assertEquals(0, sd[0], 0);
        // The second chunk closes the line, and the fourth value, 12.5, is reported as the slope
        // distance.
        ts.offerBuffer("1.5,12.5\r\n".getBytes());
        idle();
        assertEquals(12.5, sd[0], EPS);
    }

    @Test
    public void firmwareUpdatePassesRawBytes() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        List<byte[]> received = new ArrayList<>();
        TsListener.getInstance().firmwareUpdateReceiveListeners.add(received::add);
        // With isUpdating set, incoming bytes go unframed to the firmware listeners as one array,
        // and sendUpdateString2Ts writes its text as given.
        ts.isUpdating = true;
        ts.offerBuffer(new byte[]{1, 2, 3});
        ts.sendUpdateString2Ts("block");
        idle();
        assertEquals(1, received.size());
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, received.get(0)));
        assertEquals(Arrays.asList("block"), sent);
    }

    @Test
    public void pollingQueriesAnglesUntilStopped() {
        connect(BradeLioEnum.TOTAL_STATION_FOIF_ANDROID);
        // The first angle query comes after 1000 ms and then one every 300 ms, so there are sends
        // at 1000 and 1300.
        ts.runnableStart();
        advance(999);
        assertTrue(sent.isEmpty());
        advance(1);
        assertEquals(1, sent.size());
        advance(300);
        assertEquals(2, sent.size());
        // Starting again replaces the loops instead of adding a second one.
        ts.runnableStart();
        advance(1300);
        assertEquals(4, sent.size());
        ts.stopAll();
        // After stopAll, a full minute passes with no query.
        advance(60000);
        assertEquals(4, sent.size());
    }

    public static class StatusSubscriber {
        final List<String> statuses = new ArrayList<>();

        @Subscribe
        public void onStatus(TsUpdateStatusEvent event) {
            statuses.add(event.getStatus());
        }
    }

    @Test
    public void statusIsStoredAndPosted() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        StatusSubscriber subscriber = new StatusSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            ts.updateStatus("measuring");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertEquals(Arrays.asList("measuring"), subscriber.statuses);
        assertEquals("measuring", ts.getStatus());
    }

    @Test
    public void coordinatePrefixesApplyToNonNegativeValues() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        TsConfig.getInstance().setPrefixX("38");
        Coordinate[] got = {null};
        TsListener.getInstance().measCoordinateListeners.add(new TsListener.MeasCoordinateListener() {
            @Override
            public void onMeasCoordinateSuccess(Coordinate coordinate) {
                got[0] = coordinate;
            }

            @Override
            public void onMeasCoordinateFailed(String description, String original) {
            }
        });
        ts.setCoordinate(1234.5, 20, -3);
        idle();
        // The X prefix "38" goes before the value's digits, so 1234.5 becomes 381234.5; Y and Z
        // come back unchanged, including the negative Z.
        assertEquals(381234.5, got[0].getX(), EPS);
        assertEquals(20, got[0].getY(), EPS);
        assertEquals(-3, got[0].getZ(), EPS);
        // A prefix that is not digits turns the result into a failure, and the second listener
        // receives a description.
        TsConfig.getInstance().setPrefixX("x");
        got[0] = null;
        String[] failure = {null};
        TsListener.getInstance().measCoordinateListeners.add(new TsListener.MeasCoordinateListener() {
            @Override
            public void onMeasCoordinateSuccess(Coordinate coordinate) {
            }

            @Override
            public void onMeasCoordinateFailed(String description, String original) {
                failure[0] = description;
            }
        });
        ts.setCoordinate(1, 2, 3);
        idle();
        assertTrue(failure[0] != null);
    }

    @Test
    public void settingsAreKeptAcrossRuns() {
        connect(BradeLioEnum.TOTAL_STATION_NIKON);
        TsConfig config = TsConfig.getInstance();
        config.setStationX(1000.25);
        // The target type is set before the height; the test reads the height back as the
        // reflector-less one, and the EDM mode under REFLECTOR_LESS.
        config.setTargetType(TargetTypeEnum.REFLECTOR_LESS);
        config.setHr(1.75);
        config.setEdmMode(EdmModeEnum.EDM_CONT_FAST);
        config.save();

        // reloadConfig yields a new TsConfig, so equal values show they were written by save and
        // read back, including the type chosen by connect.
        TsConfig reread = reloadConfig();
        assertNotSame(config, reread);
        assertEquals(BradeLioEnum.TOTAL_STATION_NIKON, reread.lastTsType);
        assertEquals(1000.25, reread.getStation().getX(), 0);
        assertEquals(TargetTypeEnum.REFLECTOR_LESS, reread.getTargetType());
        assertEquals(1.75, reread.getRefLessHr(), 0);
        assertEquals(EdmModeEnum.EDM_CONT_FAST, reread.getEdmMode(TargetTypeEnum.REFLECTOR_LESS, true));
    }

    @Test
    public void focusTypeIsKeptAcrossRunsThoughSouth5xxSharesItsCode() {
        connect(BradeLioEnum.TOTAL_STATION_FOCUS);
        TsConfig.getInstance().save();
        // FOCUS must come back as FOCUS after save and reload, even though the first test does not
        // require its code to map back to it.
        assertEquals(BradeLioEnum.TOTAL_STATION_FOCUS, reloadConfig().lastTsType);
    }
}
