/*
 * Converts between radians and packed DMS numbers or text, writes fixed-point text for commands,
 * and does plane and 3D geometry on Coordinate points. All methods are static and stateless. Both
 * packed-DMS converters work through one integer layout (degrees, minutes, seconds and millionths
 * of a second), so reading and writing stay inverse to each other to 1e-6 of a second.
 */
package com.solravo.coordlib.util;

import com.solravo.coordlib.model.Coordinate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Angle and coordinate helpers. Angles are in radians unless they are packed DMS values
 * (ddd.mmss: 123.4530 is 123°45'30"). Bearings follow the code base: x takes the cosine and y
 * the sine, so bearing 0 points along +x.
 * <p>
 * The boolean arguments are true at every call site and change nothing here.
 */
public class CoordUtil {
    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Arc seconds in π radians (180°).
     */
    private static final double SECONDS_PER_PI = 648000.0;

    /**
     * Packed values are read and written to 1e-6 of a second.
     */
    private static final long MICRO = 1_000_000L;

    private CoordUtil() {
    }

    /**
     * Packed DMS (ddd.mmss, more digits are fractions of a second) to radians; the sign is kept.
     * The packed value is first read to 1e-6 of a second, so the float noise of a divided
     * instrument field (123.4599999999 for 123.4600) cannot move a unit into the wrong place.
     */
    public static double dmsDoubleToRadian(double dms, boolean b) {
        // NaN and infinities pass through unchanged rather than being rounded into a long.
        if (!Double.isFinite(dms)) {
            return dms;
        }
        // ddd mm ss ssssss: degrees, minutes, seconds and millionths of a second as one integer.
        long packed = Math.round(Math.abs(dms) * 1e10);
        long degrees = packed / 10_000_000_000L;
        long minutes = packed / 100_000_000L % 100;
        long microSeconds = packed % 100_000_000L;
        double seconds = degrees * 3600.0 + minutes * 60.0 + microSeconds / (double) MICRO;
        double radian = seconds / SECONDS_PER_PI * Math.PI;
        return dms < 0 ? -radian : radian;
    }

    /**
     * Radians to packed DMS (ddd.mmss...), the sign kept. For example, 30° gives exactly 30.0 and
     * 123°45'30" gives 123.4530.
     * <p>
     * The angle is rounded to 1e-6 of a second. Callers then scale by 10000 or 100000 and
     * truncate with an int cast; the nearest double to a packed value can sit just below it
     * (123.4530 * 10000 may give 1234529.99...), so the result is raised by a few ulps until
     * both scalings keep the whole seconds and tenths they hold.
     */
    public static double radianToDmsDouble(double rad, boolean b) {
        if (!Double.isFinite(rad)) {
            return rad;
        }
        // Total arc in millionths of a second: 30° is π/6, giving 108000000000, which splits into
        // 30 degrees, 0 minutes and 0 microSeconds.
        long micro = Math.round(Math.abs(rad) / Math.PI * SECONDS_PER_PI * MICRO);
        long degrees = micro / (3600 * MICRO);
        long minutes = micro / (60 * MICRO) % 60;
        long microSeconds = micro % (60 * MICRO);
        // Same layout as in dmsDoubleToRadian: ddd mm ss ssssss.
        long packed = degrees * 10_000_000_000L + minutes * 100_000_000L + microSeconds;
        double dms = packed / 1e10;
        // wholeSeconds is the dddmmss integer that dms * 10000 must truncate to, and tenths is the
        // dddmmsss integer for dms * 100000; for 123°45'30" they are 1234530 and 12345300.
        long wholeSeconds = packed / MICRO;
        long tenths = packed / (MICRO / 10);
        // Each step raises dms by one ulp, and the loop stops as soon as both truncations reach
        // their targets.
        while ((long) (dms * 10000) < wholeSeconds || (long) (dms * 100000) < tenths) {
            dms = Math.nextUp(dms);
        }
        return rad < 0 ? -dms : dms;
    }

    /**
     * Text of the packed DMS value, "ddd.mmss" followed by {@code decimals} digits of fractions
     * of a second; the seconds are rounded to that many places. The Sokkia setup command gets it
     * with 0, as the same instrument's Ee reply gives its angles: 123°45'30.4" becomes
     * "123.4530". A negative angle gets a leading '-'.
     */
    public static String radianToDmsDoubleString(double rad, int decimals, boolean b) {
        int places = Math.max(0, decimals);
        long scale = 1;
        for (int i = 0; i < places; i++) {
            scale *= 10;
        }
        // Rounding the total before splitting lets a carry roll upward: 123°45'59.6" with 0 places
        // gives 445560 units, written 123.4600, not 123.4560.
        long units = Math.round(Math.abs(rad) / Math.PI * SECONDS_PER_PI * scale);
        long degrees = units / (3600 * scale);
        long minutes = units / (60 * scale) % 60;
        long seconds = units % (60 * scale);
        // units > 0 keeps a tiny negative angle that rounds to zero from being written as -0.0000.
        String sign = rad < 0 && units > 0 ? "-" : "";
        // With 1 place, 123°45'30.4" is 4455304 units, giving minutes 45 and seconds 304 padded to
        // three digits, so the text is 123.45304.
        return sign + degrees + "." + String.format(Locale.ROOT, "%02d%0" + (2 + places) + "d", minutes, seconds);
    }

    /**
     * Fixed-point text with exactly {@code decimals} places and '.' as separator, for instrument
     * commands: 1234.5 with 4 gives "1234.5000", 1.56789 with 4 gives "1.5679". A value that
     * rounds to zero has no '-'.
     */
    public static String formatDouble2String(double v, int decimals) {
        return format("%." + Math.max(0, decimals) + "f", v);
    }

    /**
     * As {@link #formatDouble2String(double, int)}, left-padded with zeros to {@code width}
     * characters (after a '-', if any): 15000 with 0 and 16 gives "0000000000015000".
     */
    public static String formatDouble2String(double v, int decimals, int width) {
        // A width of 0 or less cannot fill the '%0<width>' pattern, so the unpadded form is used.
        if (width <= 0) {
            return formatDouble2String(v, decimals);
        }
        return format("%0" + width + "." + Math.max(0, decimals) + "f", v);
    }

    /**
     * The value rounded half up to {@code decimals} places: 1.56789 with 4 gives 1.5679.
     */
    public static double formatDouble2Double(double v, int decimals) {
        // BigDecimal cannot hold NaN or infinity, so those values return unchanged.
        if (!Double.isFinite(v)) {
            return v;
        }
        // BigDecimal.valueOf works from Double.toString, so 1.005 with 2 gives 1.01 rather than
        // the 1.00 that the exact binary value would round to. A negative decimals rounds to tens
        // and larger: 1234.5 with -1 gives 1230.0.
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Horizontal bearing from {@code from} to {@code to} in [0, 2π), heights ignored: atan2 of
     * the y difference over the x difference. Equal points give 0.
     */
    public static double calcAzimuth(Coordinate from, Coordinate to) {
        // From (0,0) to (0,10) gives π/2; to (0,-10) atan2 gives -π/2, which is wrapped to 3π/2.
        return wrap(Math.atan2(to.getY() - from.getY(), to.getX() - from.getX()));
    }

    /**
     * Zenith angle from {@code from} to {@code to} in [0, π]: 0 straight up, π/2 level, π
     * straight down. Equal points give 0.
     */
    public static double getVerAngle(Coordinate from, Coordinate to) {
        double hd = Math.hypot(to.getX() - from.getX(), to.getY() - from.getY());
        // A horizontal distance of 10 and a rise of 10 give atan2(10, 10) = π/4, 45° from the
        // zenith; a negative rise gives more than π/2.
        return Math.atan2(hd, to.getZ() - from.getZ());
    }

    /**
     * Slope (3D) distance between two points.
     */
    public static double getDistance3D(Coordinate a, Coordinate b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double dz = b.getZ() - a.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Angle turned from {@code from} to {@code to}, in [0, 2π): from 350° to 10° gives 20°, from
     * 10° to 350° gives 340°.
     */
    public static double getIncludedAngle(double from, double to, boolean b) {
        return wrap(to - from);
    }

    /**
     * Wraps an angle into [0, 2π).
     */
    private static double wrap(double rad) {
        // Java's % keeps the sign of the dividend, so -π/2 stays -π/2 here and becomes 3π/2 below;
        // NaN fails every test and comes back as NaN.
        double r = rad % TWO_PI;
        if (r < 0) {
            r += TWO_PI;
        }
        // A tiny negative remainder plus 2π can round to 2π itself.
        return r >= TWO_PI ? 0 : r;
    }

    /**
     * Formats with '.' as separator. A value that rounds to zero is sent without a sign: "-0.00"
     * is written as "0.00".
     */
    private static String format(String pattern, double v) {
        String text = String.format(Locale.ROOT, pattern, v);
        // The Double.isFinite test keeps "-Infinity", which has no digit from 1 to 9, from being
        // turned into zero.
        if (Double.isFinite(v) && text.startsWith("-") && text.chars().noneMatch(c -> c >= '1' && c <= '9')) {
            // Formatting 0.0 with the same pattern, rather than stripping the '-', keeps the
            // padding: "%05.1f" of -0.01 gives "-00.0", which is replaced by "000.0".
            text = String.format(Locale.ROOT, pattern, 0.0);
        }
        return text;
    }
}
