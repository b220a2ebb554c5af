/*
 * Sets up a FoifGeoComInterface variant that reports motor support and lists the EDM modes it
 * offers, split by reflector or reflectorless target and by single or continuous measuring.
 */
package com.solravo.bradelio.protocol.foif;

import com.solravo.bradelio.enums.EdmModeEnum;

import java.util.Arrays;

public class FoifMotor extends FoifGeoComInterface {
    public FoifMotor() {
        isSupportMotor = true;
        setSupportRefUseSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, EdmModeEnum.EDM_SINGLE_STANDARD, EdmModeEnum.EDM_AVERAGE_IR));
        setSupportRefLessSingleEdmModes(Arrays.asList(EdmModeEnum.EDM_SINGLE_TAPE_ONCE, EdmModeEnum.EDM_SINGLE_STANDARD, EdmModeEnum.EDM_AVERAGE_IR));
        setSupportRefUseContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_STANDARD, EdmModeEnum.EDM_CONT_FAST, EdmModeEnum.EDM_CONT_DYNAMIC));
        // Unlike the reflector list, the reflectorless continuous list leaves out
        // EDM_CONT_DYNAMIC.
        setSupportRefLessContEdmModes(Arrays.asList(EdmModeEnum.EDM_CONT_STANDARD, EdmModeEnum.EDM_CONT_FAST));
    }
}
