/*
 * Builds text from numbers and angles for commands and display. The fixed-point form is delegated
 * to CoordUtil, while the degree-minute-second form is computed here from a rounded count of
 * fractional second units.
 */
package com.solravo.utils;

import com.solravo.coordlib.util.CoordUtil;

import java.util.Locale;

/**
 * Number and angle text.
 */
public class Util {

    private Util() {
    }

    /**
     * Fixed-point text with exactly {@code decimals} places and '.' as separator, for instrument
     * commands; the same as CoordUtil.formatDouble2String(v, decimals).
     */
    public static String formatDouble2String(double v, int decimals) {
        return CoordUtil.formatDouble2String(v, decimals);
    }

    /**
     * Readable DMS text of an angle, seconds with {@code decimals} places: 123°45'30.5" for
     * decimals 1. The sign is kept.
     */
    public static String radianToDmsString(double rad, int decimals) {
        return radianToDmsString(rad, decimals, false);
    }

    /**
     * As {@link #radianToDmsString(double, int)}; with {@code wrap} true the angle is first
     * wrapped into [0, 2π), with false its sign is kept (differences and tilts).
     */
    public static String radianToDmsString(double rad, int decimals, boolean wrap) {
        double angle = rad;
        if (wrap) {
            // % keeps the sign, so -90° stays -90° here and becomes 270° after 2π is added.
            angle %= 2 * Math.PI;
            if (angle < 0) {
                angle += 2 * Math.PI;
            }
        }
        int places = Math.max(0, decimals);
        long scale = 1;
        for (int i = 0; i < places; i++) {
            scale *= 10;
        }
        // Seconds times 10^places, rounded, so a carry moves into minutes and degrees.
        long units = Math.round(Math.abs(angle) * 648000.0 / Math.PI * scale);
        // Rounding can still reach a full turn after wrapping: 359°59'59.99" with 1 place rounds
        // to 12960000 units and is written 0°00'00.0".
        if (wrap && units >= 360L * 3600 * scale) {
            units -= 360L * 3600 * scale;
        }
        long degrees = units / (3600 * scale);
        long minutes = units / (60 * scale) % 60;
        long secondUnits = units % (60 * scale);
        String seconds = places == 0
                ? String.format(Locale.ROOT, "%02d", secondUnits)
                : String.format(Locale.ROOT, "%02d.%0" + places + "d", secondUnits / scale, secondUnits % scale);
        // units > 0 drops the '-' from a negative angle that rounds to zero; with wrap true the
        // angle is never negative.
        String sign = angle < 0 && units > 0 ? "-" : "";
        return sign + degrees + "°" + String.format(Locale.ROOT, "%02d", minutes) + "'" + seconds + "\"";
    }
}
