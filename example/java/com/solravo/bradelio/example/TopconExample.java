/*
 * Fills the shared TsConfig with an instrument type, station coordinates and heights, and gets the
 * BradeLio driver. It then registers a TopconStation built from three readings, plus three result
 * listeners that print, on the shared TsListener. Finally it issues three measurement requests,
 * draining the main Looper after each one so that the work each request queued there has run
 * before the next starts. Every input can be overridden from outside through reading().
 */
package com.solravo.bradelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.stub.TopconStation;
import com.solravo.coordlib.model.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * What an app does: picks the Topcon type, sets up the station in the app, wires the driver to
 * the link (here a stand-in total station) and measures. Robolectric is the Android host.
 * Readings come from -Dha= -Dzenith= -Dsd= (degrees, metres) or HA, ZENITH, SD in the
 * environment; the station from x, y, z, hi, hr likewise.
 */
@RunWith(RobolectricTestRunner.class)
public class TopconExample {

    @Test
    public void run() {
        TsConfig config = TsConfig.getInstance();
        // Set before BradeLio.getInstance() is first called, because lastTsType is the type that
        // call builds its driver for.
        config.lastTsType = BradeLioEnum.TOTAL_STATION_TOPCON;
        config.setStationX(reading("x", 1000));
        config.setStationY(reading("y", 2000));
        config.setStationZ(reading("z", 50));
        config.setHi(reading("hi", 1.5));
        // setHr writes the height of the current target type: with the default REFLECTOR_USE, 1.8
        // lands in refUseHr, while a saved REFLECTOR_LESS would send it to refLessHr.
        config.setHr(reading("hr", 1.8));

        BradeLio ts = BradeLio.getInstance();
        TsListener listeners = TsListener.getInstance();
        listeners.send2TsListeners.add(new TopconStation(reading("ha", 30), reading("zenith", 90), reading("sd", 100)));
        listeners.measSdAnglesListeners.add(new TsListener.MeasSdAnglesListener() {
            @Override
            public void onMeasSdAnglesSuccess(double originalHa, double originalVa, double sd, double clockwiseHa,
                                              double topVa, double hd, double vd) {
                // Angles arrive in radians and are printed in degrees; the clockwise and top-zero
                // forms are shown, not the original ones.
                print("distance and angles: ha %.4f° zenith %.4f° sd %.3f hd %.3f vd %.3f",
                        Math.toDegrees(clockwiseHa), Math.toDegrees(topVa), sd, hd, vd);
            }

            @Override
            public void onMeasSdAnglesFailed(String description, String original) {
                print("distance and angles failed: %s", description);
            }
        });
        listeners.measCoordinateListeners.add(new TsListener.MeasCoordinateListener() {
            @Override
            public void onMeasCoordinateSuccess(Coordinate c) {
                print("coordinate: x %.3f y %.3f z %.3f", c.getX(), c.getY(), c.getZ());
            }

            @Override
            public void onMeasCoordinateFailed(String description, String original) {
                print("coordinate failed: %s", description);
            }
        });
        listeners.readAnglesListeners.add(new TsListener.ReadAnglesListener() {
            @Override
            public void onReadAnglesSuccess(double originalHa, double originalVa, double clockwiseHa, double topVa) {
                print("angles: ha %.4f° zenith %.4f°", Math.toDegrees(clockwiseHa), Math.toDegrees(topVa));
            }

            @Override
            public void onReadAnglesFailed(String description, String original) {
                print("angles failed: %s", description);
            }
        });

        ts.requestMeasSdAngles();
        // Runs everything queued on the main Looper, so the work this request posted there
        // finishes before the next request is made.
        idle();
        ts.requestMeasCoord();
        idle();
        ts.requestAngles();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double reading(String name, double fallback) {
        // A system property wins over the environment variable, whose name is upper-cased with
        // Locale.ROOT, so "hi" always becomes HI whatever the default locale.
        String value = System.getProperty(name, System.getenv(name.toUpperCase(Locale.ROOT)));
        // Null or empty falls back to the default; a non-numeric text throws NumberFormatException
        // and fails the test. Example: -Dsd=250 gives 250.0, and with no property and SD unset the
        // result is 100.
        return value == null || value.isEmpty() ? fallback : Double.parseDouble(value);
    }

    private static void print(String format, Object... args) {
        // Locale.ROOT keeps a dot as the decimal separator.
        System.out.println(String.format(Locale.ROOT, format, args));
    }
}
