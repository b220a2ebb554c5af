/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses.
 */
package com.ruide.aidl.para;

/**
 * Parameter types of the measurement services (ITMCService). Angles and inclines are in radians,
 * distances, coordinates and heights in metres.
 */
public class TMC {

    private TMC() {
    }

    /**
     * What doMeasure starts: a distance measurement with the current EDM mode, or stop.
     */
    public enum MeasurePrg {
        TMC_DEF_DIST,
        TMC_STOP
    }

    /**
     * How the compensator is used for a reading.
     */
    public enum InclinePrg {
        TMC_AUTO_INC
    }

    /**
     * EDM modes: single (n times), average, continuous and continuous tracking.
     */
    public enum EdmModeForNTS {
        NTS_EDM_MODE_N_TIMES,
        NTS_EDM_MODE_AVERAGE,
        NTS_EDM_MODE_CONT,
        NTS_EDM_MODE_CONT_TRACK
    }

    /**
     * Compensator: off, one axis or two axes.
     */
    public enum TiltSwitch {
        TILT_SWITCH_OFF,
        TILT_SWITCH_X,
        TILT_SWITCH_XY
    }

    /**
     * Whether the instrument takes temperature and pressure from its own sensors.
     */
    public enum PpmAutoSwitch {
        PPM_AUTO_SWITCH_OFF,
        PPM_AUTO_SWITCH_ON
    }

    /**
     * Station coordinates and instrument height. The constructor takes east, north, height,
     * instrument height.
     */
    public static class Station {
        public double de0;
        public double dn0;
        public double dh0;
        public double dhi;

        public Station(double de0, double dn0, double dh0, double dhi) {
            this.de0 = de0;
            this.dn0 = dn0;
            this.dh0 = dh0;
            this.dhi = dhi;
        }
    }

    /**
     * Compensator reading along and across the line of sight.
     */
    public static class Incline {
        public double dLengthIncline;
        public double dCrossIncline;

        public Incline(double dLengthIncline, double dCrossIncline) {
            this.dLengthIncline = dLengthIncline;
            this.dCrossIncline = dCrossIncline;
        }
    }

    /**
     * Angles with the compensator reading.
     */
    public static class Angle {
        public double dHz;
        public double dV;
        public Incline incline;

        public Angle(double dHz, double dV, Incline incline) {
            this.dHz = dHz;
            this.dV = dV;
            this.incline = incline;
        }
    }

    /**
     * Horizontal and vertical angle.
     */
    public static class HVAngle {
        public double dha;
        public double dv;

        public HVAngle(double dha, double dv) {
            this.dha = dha;
            this.dv = dv;
        }
    }

    /**
     * One full measurement: slope distance, angles and the target's coordinates.
     */
    public static class FullMeaBean {
        public double rdSlopeDist;
        public double rdHzAngle;
        public double rdVAngle;
        public double dN;
        public double dE;
        public double dH;

        public FullMeaBean(double rdSlopeDist, double rdHzAngle, double rdVAngle, double dN, double dE, double dH) {
            this.rdSlopeDist = rdSlopeDist;
            this.rdHzAngle = rdHzAngle;
            this.rdVAngle = rdVAngle;
            this.dN = dN;
            this.dE = dE;
            this.dH = dH;
        }
    }

    /**
     * Atmosphere: the first value (the driver passes 0), pressure, dry and wet temperature.
     */
    public static class AtomsTemperature {
        public double dLambda;
        public double dPressure;
        public double dDryTemperature;
        public double dWetTemperature;

        public AtomsTemperature(double dLambda, double dPressure, double dDryTemperature, double dWetTemperature) {
            this.dLambda = dLambda;
            this.dPressure = dPressure;
            this.dDryTemperature = dDryTemperature;
            this.dWetTemperature = dWetTemperature;
        }
    }
}
