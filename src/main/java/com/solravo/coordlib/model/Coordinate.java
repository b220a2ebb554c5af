/*
 * Holds three final doubles set by a constructor and read through getters; CoordUtil's bearing,
 * zenith and distance helpers take these points as input.
 */
package com.solravo.coordlib.model;

/**
 * A point in metres. x pairs with the cosine and y with the sine of a bearing (see
 * CoordUtil.calcAzimuth); z is the height. A coordinate is not changed after construction.
 */
public class Coordinate {
    private final double x;
    private final double y;
    private final double z;

    /**
     * The origin (0, 0, 0).
     */
    public Coordinate() {
        this(0, 0, 0);
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
