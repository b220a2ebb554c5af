/*
 * Tolerance-based equality for doubles, so that values which round-trip through text with a
 * limited number of decimals still compare equal.
 */
package cn.liuyanbing.surveyor.model.util;

/**
 * Comparisons of measured values.
 */
public class CUtil {
    /**
     * Two values closer than this are equal: 0.1 mm for station coordinates in metres (a value
     * sent with four decimals and read back compares equal), and far below the 0.1 mm steps of
     * prism constants, which are compared in millimetres.
     */
    private static final double TOLERANCE = 1e-4;

    private CUtil() {
    }

    public static boolean isEqual(double a, double b) {
        // Strict less-than: values exactly 1e-4 apart are unequal, and NaN equals nothing, not
        // even itself.
        return Math.abs(a - b) < TOLERANCE;
    }
}
