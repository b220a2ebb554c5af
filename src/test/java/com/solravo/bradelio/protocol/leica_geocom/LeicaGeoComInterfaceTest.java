package com.solravo.bradelio.protocol.leica_geocom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravo.bradelio.DriverTestBase;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.BradeLioEnum;

import org.junit.Test;

public class LeicaGeoComInterfaceTest extends DriverTestBase {

    @Test
    public void measSdAnglesReachesListenerWithComputedValues() {
        connect(BradeLioEnum.TOTAL_STATION_LEICA_GEOCOM);
        double[] got = new double[7];
        TsListener.getInstance().measSdAnglesListeners.add(new TsListener.MeasSdAnglesListener() {
            @Override
            public void onMeasSdAnglesSuccess(double originalHa, double originalVa, double sd, double clockwiseHa,
                                              double topVa, double hd, double vd) {
                got[0] = originalHa; got[1] = originalVa; got[2] = sd; got[3] = clockwiseHa;
                got[4] = topVa; got[5] = hd; got[6] = vd;
            }

            @Override
            public void onMeasSdAnglesFailed(String description, String original) {
                throw new AssertionError(description);
            }
        });

        ts.requestMeasSdAngles();
        // Face two: zenith 300° is mirrored to 60° and the horizontal angle turned by 180°.
        reply("%R1P,0,1:0," + 30 * DEG + "," + 300 * DEG + ",100.0\r\n");

        assertTrue(lastSent().contains("request_meas_sd_angles"));
        assertEquals(300 * DEG, got[1], EPS);
        assertEquals(100.0, got[2], EPS);
        assertEquals(210 * DEG, got[3], EPS);
        assertEquals(60 * DEG, got[4], EPS);
        assertEquals(86.6025404, got[5], EPS);
        assertEquals(50.0, got[6], EPS);
    }
}
