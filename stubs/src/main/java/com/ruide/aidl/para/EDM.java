/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses.
 */
package com.ruide.aidl.para;

/**
 * Parameter types of the distance meter services (IEDMService).
 */
public class EDM {

    private EDM() {
    }

    /**
     * Laser plummet: off or one of five intensity levels.
     */
    public enum LaserPlummetIntensityType {
        EDM_LASER_PLUMMET_INTEN_OFF,
        EDM_LASER_PLUMMET_INTEN_1,
        EDM_LASER_PLUMMET_INTEN_2,
        EDM_LASER_PLUMMET_INTEN_3,
        EDM_LASER_PLUMMET_INTEN_4,
        EDM_LASER_PLUMMET_INTEN_5
    }
}
