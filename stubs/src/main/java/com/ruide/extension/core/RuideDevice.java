/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. This class plays the instrument behind the services; its public values are the test hooks.
 */
package com.ruide.extension.core;

import com.ruide.aidl.bean.Response;
import com.ruide.aidl.func.IBaseFuncService;
import com.ruide.aidl.func.ICSVService;
import com.ruide.aidl.func.IEDMService;
import com.ruide.aidl.func.ITMCService;
import com.ruide.aidl.para.BAP;
import com.ruide.aidl.para.EDM;
import com.ruide.aidl.para.TMC;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in instrument: one object answers every service call from the public values below.
 * A caller (a test, an example) sets the readings; the calls that set something store into the
 * same values, so a read after a write returns what was written. Angles and inclines are in
 * radians, distances, coordinates and heights in metres. The driver calls from pool threads, so
 * the values are volatile.
 * <p>
 * A call fails when {@link #fail(String, int)} armed it: it then answers
 * with that error code (a read still carries its reading, a set stores nothing).
 */
public class RuideDevice implements ICSVService, IBaseFuncService, ITMCService, IEDMService {

    private static final RuideDevice INSTANCE = new RuideDevice();

    public volatile String instrumentName;
    public volatile long instrumentNo;

    public volatile BAP.TargetType targetType;
    public volatile BAP.PrismType prismType;
    /**
     * Prism constant, stored as the driver sends it.
     */
    public volatile double prismCorr;
    public volatile TMC.EdmModeForNTS edmMode;
    public volatile TMC.TiltSwitch tiltSwitch;

    /**
     * Horizontal and vertical angle.
     */
    public volatile double hz;
    public volatile double v;
    /**
     * Compensator reading along and across the line of sight.
     */
    public volatile double lengthIncline;
    public volatile double crossIncline;
    public volatile double slopeDistance;
    /**
     * Coordinates of the measured target.
     */
    public volatile double n;
    public volatile double e;
    public volatile double h;

    public volatile double stationE;
    public volatile double stationN;
    public volatile double stationH;
    public volatile double instrumentHeight;
    public volatile double targetHeight;

    public volatile TMC.PpmAutoSwitch ppmAutoSwitch;
    /**
     * The first value of TMC.AtomsTemperature, kept as given.
     */
    public volatile double lambda;
    public volatile double pressure;
    public volatile double dryTemperature;
    public volatile double wetTemperature;
    public volatile double ppm;

    public volatile boolean laserPointerOn;
    public volatile EDM.LaserPlummetIntensityType laserPlummet;

    /**
     * Last program given to doMeasure (TMC_STOP after a stop); null before any.
     */
    public volatile TMC.MeasurePrg measurePrg;
    /**
     * How long one distance reading takes (getFullMeasForNTS waits this long, at most its wait).
     */
    public volatile long measureMillis;

    private final Map<String, Integer> failCodes = new HashMap<>();

    private RuideDevice() {
        reset();
    }

    public static RuideDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Puts every value back to its default and disarms the failures.
     */
    public synchronized void reset() {
        instrumentName = "RuideDevice";
        instrumentNo = 1L;
        targetType = BAP.TargetType.BAP_REFL_USE;
        prismType = BAP.PrismType.BAP_PRISM_ROUND;
        prismCorr = 0;
        edmMode = TMC.EdmModeForNTS.NTS_EDM_MODE_N_TIMES;
        tiltSwitch = TMC.TiltSwitch.TILT_SWITCH_XY;
        hz = 0;
        v = Math.PI / 2;
        lengthIncline = 0;
        crossIncline = 0;
        slopeDistance = 0;
        n = 0;
        e = 0;
        h = 0;
        stationE = 0;
        stationN = 0;
        stationH = 0;
        instrumentHeight = 0;
        targetHeight = 0;
        ppmAutoSwitch = TMC.PpmAutoSwitch.PPM_AUTO_SWITCH_OFF;
        lambda = 0;
        pressure = 1013.25;
        dryTemperature = 20;
        wetTemperature = 0;
        ppm = 0;
        laserPointerOn = false;
        laserPlummet = EDM.LaserPlummetIntensityType.EDM_LASER_PLUMMET_INTEN_OFF;
        measurePrg = null;
        measureMillis = 20;
        failCodes.clear();
    }

    /**
     * The next call of the service method named {@code call} (for example "getFullMeasForNTS")
     * fails with {@code errorCode}.
     *
     * @throws IllegalArgumentException if no service method has that name
     */
    public synchronized void fail(String call, int errorCode) {
        if (!isServiceMethod(call)) {
            throw new IllegalArgumentException("no service method " + call);
        }
        failCodes.put(call, errorCode);
    }

    private static boolean isServiceMethod(String name) {
        for (Class<?> service : RuideDevice.class.getInterfaces()) {
            for (Method method : service.getMethods()) {
                if (method.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The answer of the call named {@code call}: {@code data} with code 0, or with the armed
     * error code.
     */
    private synchronized <T> Response<T> answer(String call, T data) {
        Integer code = failCodes.remove(call);
        if (code == null) {
            return new Response<>(0, "", data);
        }
        return new Response<>(code, "error " + code + " (" + call + ")", data);
    }

    @Override
    public Response<String> getInstrumentName() {
        return answer("getInstrumentName", instrumentName);
    }

    @Override
    public Response<Long> getInstrumentNo() {
        return answer("getInstrumentNo", instrumentNo);
    }

    @Override
    public Response<BAP.TargetType> getTargetType() {
        return answer("getTargetType", targetType);
    }

    @Override
    public Response<Void> setTargetType(BAP.TargetType targetType) {
        Response<Void> response = answer("setTargetType", null);
        if (response.isSuccess()) {
            this.targetType = targetType;
        }
        return response;
    }

    @Override
    public Response<BAP.PrismType> getPrismType() {
        return answer("getPrismType", prismType);
    }

    @Override
    public Response<Void> doMeasure(TMC.MeasurePrg measurePrg, TMC.InclinePrg inclinePrg) {
        Response<Void> response = answer("doMeasure", null);
        if (response.isSuccess()) {
            this.measurePrg = measurePrg;
        }
        return response;
    }

    @Override
    public Response<TMC.FullMeaBean> getFullMeasForNTS(long waitMillis, TMC.InclinePrg inclinePrg) {
        try {
            Thread.sleep(Math.max(0, Math.min(measureMillis, waitMillis)));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return answer("getFullMeasForNTS", new TMC.FullMeaBean(slopeDistance, hz, v, n, e, h));
    }

    @Override
    public Response<TMC.Angle> getAngle1(TMC.InclinePrg inclinePrg) {
        return answer("getAngle1", new TMC.Angle(hz, v, new TMC.Incline(lengthIncline, crossIncline)));
    }

    @Override
    public Response<TMC.HVAngle> getAngle5(TMC.InclinePrg inclinePrg) {
        return answer("getAngle5", new TMC.HVAngle(hz, v));
    }

    @Override
    public Response<Void> setOrientation(double hz) {
        Response<Void> response = answer("setOrientation", null);
        if (response.isSuccess()) {
            this.hz = hz;
        }
        return response;
    }

    @Override
    public Response<TMC.Station> getStation() {
        return answer("getStation", new TMC.Station(stationE, stationN, stationH, instrumentHeight));
    }

    @Override
    public Response<Void> setStation(TMC.Station station) {
        Response<Void> response = answer("setStation", null);
        if (response.isSuccess()) {
            stationE = station.de0;
            stationN = station.dn0;
            stationH = station.dh0;
            instrumentHeight = station.dhi;
        }
        return response;
    }

    @Override
    public Response<Void> setHeight(double height) {
        Response<Void> response = answer("setHeight", null);
        if (response.isSuccess()) {
            targetHeight = height;
        }
        return response;
    }

    @Override
    public Response<Double> getPrismCorr() {
        return answer("getPrismCorr", prismCorr);
    }

    @Override
    public Response<Void> setPrismCorr(double prismCorr) {
        Response<Void> response = answer("setPrismCorr", null);
        if (response.isSuccess()) {
            this.prismCorr = prismCorr;
        }
        return response;
    }

    @Override
    public Response<TMC.EdmModeForNTS> getEdmModeForNTS() {
        return answer("getEdmModeForNTS", edmMode);
    }

    @Override
    public Response<Void> setEdmModeForNTS(TMC.EdmModeForNTS edmMode) {
        Response<Void> response = answer("setEdmModeForNTS", null);
        if (response.isSuccess()) {
            this.edmMode = edmMode;
        }
        return response;
    }

    @Override
    public Response<TMC.TiltSwitch> getInclineSwitch() {
        return answer("getInclineSwitch", tiltSwitch);
    }

    @Override
    public Response<Void> setInlineSwitch(TMC.TiltSwitch tiltSwitch) {
        Response<Void> response = answer("setInlineSwitch", null);
        if (response.isSuccess()) {
            this.tiltSwitch = tiltSwitch;
        }
        return response;
    }

    @Override
    public Response<TMC.PpmAutoSwitch> getPpmAutoSwitchOn() {
        return answer("getPpmAutoSwitchOn", ppmAutoSwitch);
    }

    @Override
    public Response<Void> setPpmAutoSwitchOn(TMC.PpmAutoSwitch ppmAutoSwitch) {
        Response<Void> response = answer("setPpmAutoSwitchOn", null);
        if (response.isSuccess()) {
            this.ppmAutoSwitch = ppmAutoSwitch;
        }
        return response;
    }

    @Override
    public Response<TMC.AtomsTemperature> getAtmCorr() {
        return answer("getAtmCorr", new TMC.AtomsTemperature(lambda, pressure, dryTemperature, wetTemperature));
    }

    @Override
    public Response<Void> setAtmCorr(TMC.AtomsTemperature atmosphere) {
        Response<Void> response = answer("setAtmCorr", null);
        if (response.isSuccess()) {
            lambda = atmosphere.dLambda;
            pressure = atmosphere.dPressure;
            dryTemperature = atmosphere.dDryTemperature;
            wetTemperature = atmosphere.dWetTemperature;
        }
        return response;
    }

    @Override
    public Response<Double> getAtmPpm() {
        return answer("getAtmPpm", ppm);
    }

    @Override
    public Response<Void> setLaserPointer(boolean isOn) {
        Response<Void> response = answer("setLaserPointer", null);
        if (response.isSuccess()) {
            laserPointerOn = isOn;
        }
        return response;
    }

    @Override
    public Response<Void> SetLaserPlummet(EDM.LaserPlummetIntensityType intensity) {
        Response<Void> response = answer("SetLaserPlummet", null);
        if (response.isSuccess()) {
            laserPlummet = intensity;
        }
        return response;
    }
}
