/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses; RuideDevice answers them.
 */
package com.ruide.aidl.func;

import com.ruide.aidl.bean.Response;
import com.ruide.aidl.para.TMC;

/**
 * Measurement: angles, distances, station, prism constant, EDM mode, compensator, atmosphere.
 * Angles are in radians.
 */
public interface ITMCService {

    Response<Void> doMeasure(TMC.MeasurePrg measurePrg, TMC.InclinePrg inclinePrg);

    /**
     * Waits up to {@code waitMillis} for a measurement started by doMeasure and returns it.
     */
    Response<TMC.FullMeaBean> getFullMeasForNTS(long waitMillis, TMC.InclinePrg inclinePrg);

    Response<TMC.Angle> getAngle1(TMC.InclinePrg inclinePrg);

    Response<TMC.HVAngle> getAngle5(TMC.InclinePrg inclinePrg);

    /**
     * Sets the current horizontal angle reading.
     */
    Response<Void> setOrientation(double hz);

    Response<TMC.Station> getStation();

    Response<Void> setStation(TMC.Station station);

    /**
     * Sets the target height.
     */
    Response<Void> setHeight(double height);

    Response<Double> getPrismCorr();

    Response<Void> setPrismCorr(double prismCorr);

    Response<TMC.EdmModeForNTS> getEdmModeForNTS();

    Response<Void> setEdmModeForNTS(TMC.EdmModeForNTS edmMode);

    Response<TMC.TiltSwitch> getInclineSwitch();

    Response<Void> setInlineSwitch(TMC.TiltSwitch tiltSwitch);

    Response<TMC.PpmAutoSwitch> getPpmAutoSwitchOn();

    Response<Void> setPpmAutoSwitchOn(TMC.PpmAutoSwitch ppmAutoSwitch);

    Response<TMC.AtomsTemperature> getAtmCorr();

    Response<Void> setAtmCorr(TMC.AtomsTemperature atmosphere);

    Response<Double> getAtmPpm();
}
