/*
 * Stand-in: the project does not hold the Focus protocol. This driver only lets
 * BradeLio.getInstance() return an instance for its type; it sends nothing and answers nothing.
 */
package com.solravo.bradelio.protocol.focus;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.sentence.Sentence;

/**
 * focus
 */
public abstract class FocusInterface extends BradeLio {

    /**
     * The class is abstract although every method below has an empty body, so only a concrete
     * subclass constructor reaches this one.
     */
    public FocusInterface() {
        super();
    }

    /**
     * Empty: nothing is sent to the instrument and InitializeListener never fires from this call.
     */
    @Override
    public void init() {

    }

    /**
     * Drops each Sentence unread; no field or listener changes as a result.
     */
    @Override
    public void processSentence(Sentence sentence) {

    }

    /**
     * Returns immediately; neither onMeasCoordinateSuccess nor onMeasCoordinateFailed is called,
     * and the other request methods behave the same way.
     */
    @Override
    public void requestMeasCoord() {

    }

    @Override
    public void requestMeasSdAngles() {

    }

    /**
     * isAtrOn, prismType, prismName and userAbsConstant are all ignored.
     */
    @Override
    public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant) {

    }

    @Override
    public void requestMeasSdAnglesCoordinate() {

    }

    /**
     * Has no effect whether or not a measurement was requested.
     */
    @Override
    public void stopMeasure() {

    }

    /**
     * No test is run, so TsTestListener receives neither a Coordinate nor a failure.
     */
    @Override
    public void requestTest() {

    }

    @Override
    public void queryBattery() {

    }

    @Override
    public void queryAngles() {

    }

    /**
     * The instrument stays as it is; nothing is sent.
     */
    @Override
    public void powerOff() {

    }

    @Override
    public void requestChangeHr(double hr) {

    }

    @Override
    public void requestSwitchLaser(boolean isOn) {

    }

    @Override
    public void requestSwitchLdp(boolean isOn) {

    }

    @Override
    public void requestSetLdpLightPercent(int percent) {

    }

    @Override
    public void requestSwitchAtr(boolean isOn) {

    }

    @Override
    public void requestChangeFace() {

    }

    /**
     * Any InclineTypeEnum, including null, is accepted and ignored because the parameter is never
     * read.
     */
    @Override
    public void requestChangeIncline(InclineTypeEnum inclineType) {

    }

    @Override
    public void requestSwitchTargetType(TargetTypeEnum targetType) {

    }

    /**
     * prismConstant is not compared with prismType's own constant or stored anywhere.
     */
    @Override
    public void requestChangePrismType(PrismTypeEnum prismType, double prismConstant) {

    }

    @Override
    public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int averageCount) {

    }

    /**
     * Whether true or false, isContinuous changes nothing.
     */
    @Override
    public void requestSwitchSingleContinuous(boolean isContinuous) {

    }

    @Override
    public void requestSetupStation() {

    }

    @Override
    public void requestChangeHa(double ha) {

    }

    @Override
    public void requestMotorTurnToTarget(Coordinate targetCoord, double prismHeight, boolean isOnContact) {

    }

    /**
     * ha and va are ignored; the instrument does not turn.
     */
    @Override
    public void requestMotorTurnToAngles(double ha, double va, boolean isOnContact) {

    }

    @Override
    public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate targetCoord, double height) {

    }

    @Override
    public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate targetCoord, double height, PrismTypeEnum prismType) {

    }

    @Override
    public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate targetCoord, double prismHeight, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    /**
     * All thirteen arguments are ignored; no motor movement or distance result follows.
     */
    @Override
    public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate targetCoord, double prismHeight, int times, PrismTypeEnum prismType, String prismName, double prismConstant) {

    }

    @Override
    public void requestAngles() {

    }

    @Override
    public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {

    }

    /**
     * isPrintLog has no effect, as nothing is read or logged.
     */
    @Override
    public void requestGetTemperaturePressure(boolean isPrintLog) {

    }

    @Override
    public void requestSwitchScreenMode(ScreenModeEnum mode) {

    }

    @Override
    public void requestSwitchHorAngleCorrect(boolean isOn) {

    }

    /**
     * The refractive index is neither checked nor sent.
     */
    @Override
    public void requestSetRefractiveIndex(double refractiveIndex) {

    }

    @Override
    public void requestSetScaleProjPpm(double scaleProjPpm) {

    }

    /**
     * The password is ignored and RegisterListener is never called from here.
     */
    @Override
    public void requestRegister(String password) {

    }
}
