package com.solravo.bradelio.protocol.leica_geocom;

/**
 * Integer codes for GeoCom parameters. Values repeat across prefix groups, such as 0 and 1, so a
 * code has meaning only together with the parameter it is sent for.
 */
public class GeoComConst {
    public static final int TMC_MEASURE_PRG_STOP = 0; // Stop distance measurement program
    public static final int TMC_MEASURE_PRG_DEF_DIST = 1; // Default distance (IR)
    public static final int TMC_EDM_MODE_CLEAR = 3; // Stop distance measurement program
    public static final int TMC_EDM_MODE_SIGNAL = 4; // Signal measurement (test only)
    public static final int TMC_EDM_MODE_DO_MEASURE = 6; // (Re-)start distance measurement
    public static final int TMC_EDM_MODE_RTRK_DIST = 8; // IR tracking
    public static final int TMC_EDM_MODE_RED_TRK_DIST = 10; // Red Laser tracking
    public static final int TMC_EDM_MODE_FREQUENCY = 11; // Frequency measurement (test only)
    public static final int TMC_INCLINE_PRG_MEA_INC	= 0; //Medium accuracy incline only
    public static final int TMC_INCLINE_PRG_AUTO_INC = 1; //Automatic selection
    public static final int TMC_INCLINE_PRG_PLANE_INC = 2; // Biaxial (problems: accuracy)
    public static final int AUT_POSMODE_NORMAL = 0; // Normal mode (standard)
    public static final int AUT_POSMODE_PRECISE = 1; // Precise mode (slow for highest precision)
    public static final int AUT_POSMODE_Fast = 2; // Fast mode (fast for lower precision)
    public static final int AUT_ADJMODE_NORM_MODE = 0; //Normal measurement mode
    public static final int AUT_ADJMODE_POINT_MODE = 1; //Point to point measurement mode
    public static final int AUT_ADJMODE_DEFINE_MODE = 2;
    public static final int AUT_ATRMODE_POSITION = 0; //Positioning mode
    public static final int AUT_ATRMODE_TARGET = 1; // Tracking mode
}
