package com.solravo.bradelio.enums;

/**
 * Where the station is set up.
 */
public enum SetupStationModeEnum {

    /**
     * On the total station itself.
     */
    ON_TOTAL_STATION,

    /**
     * In the application.
     */
    IN_APPLICATION
}
