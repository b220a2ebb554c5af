/*
 * Keeps one shared registry of callback lists, one list per kind of instrument result, together
 * with the callback interfaces those lists hold. The app adds and removes implementations through
 * the public final fields; code that produces a result walks the matching list and calls each
 * entry's success or failure method. The registry is built once when the class loads, so every
 * caller of getInstance shares the same lists and the same registrations. The field references
 * never change, only the list contents.
 */
package com.solravo.bradelio;

import com.solravo.bradelio.enums.AimModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.coordlib.model.Coordinate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener groups of the library. The app adds its listeners to these lists; the drivers loop
 * over them and post each call to the main thread (ThreadPoolUtil.executeInMain).
 * <p>
 * The loops run on the main thread, on pool threads and on the thread that delivers bytes, while
 * the app may add or remove listeners at any time, so every list is a CopyOnWriteArrayList:
 * a loop sees the listeners present when it started and never fails on a concurrent change.
 * <p>
 * Angles are in radians, distances and coordinates in metres. Failure callbacks with two strings
 * get a description first and the instrument's raw sentence second (which may be "" or null).
 */
public class TsListener {
    /**
     * Created during class initialisation, which the JVM runs once under a lock, so concurrent
     * first calls to getInstance cannot see two registries.
     */
    private static final TsListener instance = new TsListener();

    public static TsListener getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance is the only registry and all registration goes through
     * getInstance.
     */
    private TsListener() {
    }

    /**
     * Each list keeps duplicates: adding one listener twice makes it receive every callback twice,
     * and remove(Object) takes out only the first copy.
     */
    public final List<AnglesRefreshListener> anglesRefreshListeners = new CopyOnWriteArrayList<>();
    public final List<AutoPositionListener> autoPositionListeners = new CopyOnWriteArrayList<>();
    public final List<ChangeFaceListener> changeFaceListeners = new CopyOnWriteArrayList<>();
    public final List<ChangeHaListener> changeHaListeners = new CopyOnWriteArrayList<>();
    public final List<ChangeHrListener> changeHrListeners = new CopyOnWriteArrayList<>();
    public final List<ChangeInclineListener> changeInclineListeners = new CopyOnWriteArrayList<>();
    public final List<ChangePrismTypeListener> changePrismTypeListeners = new CopyOnWriteArrayList<>();
    public final List<FirmwareUpdateReceiveListener> firmwareUpdateReceiveListeners = new CopyOnWriteArrayList<>();
    public final List<GetTemperaturePressureListener> getTemperaturePressureListeners = new CopyOnWriteArrayList<>();
    /**
     * These entries receive raw content, a String through sendString2Ts or bytes through
     * sendBytes2Ts, rather than a parsed result with success and failure methods.
     */
    public final List<ISend2TsListener> send2TsListeners = new CopyOnWriteArrayList<>();
    public final List<InclineRefreshListener> inclineRefreshListeners = new CopyOnWriteArrayList<>();
    public final List<InitializeListener> initializeListeners = new CopyOnWriteArrayList<>();
    public final List<MeasCoordinateListener> measCoordinateListeners = new CopyOnWriteArrayList<>();
    public final List<MeasSdAnglesCoordinateListener> measSdAnglesCoordinateListeners = new CopyOnWriteArrayList<>();
    public final List<MeasSdAnglesListener> measSdAnglesListeners = new CopyOnWriteArrayList<>();
    public final List<ReadAnglesListener> readAnglesListeners = new CopyOnWriteArrayList<>();
    public final List<RegisterListener> registerListeners = new CopyOnWriteArrayList<>();
    public final List<RepeatMeasureListener> repeatMeasureListeners = new CopyOnWriteArrayList<>();
    public final List<SetLdpLightPercentListener> setLdpLightPercentListeners = new CopyOnWriteArrayList<>();
    public final List<SetRefractiveIndexListener> setRefractiveIndexListeners = new CopyOnWriteArrayList<>();
    public final List<SetScaleFactorListener> setScaleFactorListeners = new CopyOnWriteArrayList<>();
    public final List<SetScreenModeListener> setScreenModeListeners = new CopyOnWriteArrayList<>();
    public final List<SetTargetPrismEdmModeAverageEdmAvgTimesListener> setTargetPrismEdmModeAverageEdmAvgTimesListeners = new CopyOnWriteArrayList<>();
    public final List<SetTemperaturePressureListener> setTemperaturePressureListeners = new CopyOnWriteArrayList<>();
    public final List<SwitchAtrListener> switchAtrListeners = new CopyOnWriteArrayList<>();
    public final List<SwitchHorAngleCorrectListener> switchHorAngleCorrectListeners = new CopyOnWriteArrayList<>();
    public final List<SwitchLaserListener> switchLaserListeners = new CopyOnWriteArrayList<>();
    public final List<SwitchLdpListener> switchLdpListeners = new CopyOnWriteArrayList<>();
    public final List<SwitchSingleContinuousListener> switchSingleContinuousListeners = new CopyOnWriteArrayList<>();
    public final List<SwitchTargetTypeListener> switchTargetTypeListeners = new CopyOnWriteArrayList<>();
    public final List<TsSetupStationListener> setupStationListeners = new CopyOnWriteArrayList<>();
    public final List<TsTestListener> tsTestListeners = new CopyOnWriteArrayList<>();

    /**
     * Called when a repeated command has been sent its number of times without an answer.
     */
    @FunctionalInterface
    public static interface SendTimeoutListener {
        /**
         * No list in this class holds this type, so it is not registered through the registry;
         * being a functional interface it can be given as a lambda.
         */
        void timeout();
    }

    /**
     * Receives the sentence that holds the awaited answer of a repeated command.
     */
    @FunctionalInterface
    public static interface SendResponseListener {
        /**
         * Gets the whole sentence as one String; any splitting into fields is left to the
         * receiver.
         */
        void response(String sentence);
    }

    public static interface AnglesRefreshListener {
        /**
         * Only the raw pair is delivered; unlike ReadAnglesListener there are no clockwiseHa or
         * topVa values, so any conversion is up to the receiver.
         */
        void onAnglesRefresh(double originalHa, double originalVa);
    }

    public static interface AutoPositionListener {
        void onPositionDoneSuccess();

        /**
         * One of the few failure callbacks taking two strings, matching TsException's description
         * and original; most interfaces here take a single message.
         */
        void onPositionFailed(String description, String original);
    }

    public static interface ChangeFaceListener {
        void onChangeFaceSuccess();

        void onChangeFaceFailed(String message);
    }

    public static interface ChangeHaListener {
        void onChangeHaSuccess(double ha);

        void onChangeHaFailed(String message);
    }

    public static interface ChangeHrListener {
        void onChangeHrSuccess(double hr);

        void onChangeHrFailed(String message);
    }

    public static interface ChangeInclineListener {
        /**
         * Success reports the applied mode as an InclineTypeEnum, not as its integer code.
         */
        void onChangeInclineSuccess(InclineTypeEnum inclineType);

        void onChangeInclineFailed(String message);
    }

    public static interface ChangePrismTypeListener {
        void onChangePrismTypeSuccess();

        void onChangePrismTypeFailed(String message);
    }

    public static interface FirmwareUpdateReceiveListener {
        /**
         * No length or offset is passed, so buffer.length is all the receiver has to size the
         * data.
         */
        void receive(byte[] buffer);
    }

    public static interface GetTemperaturePressureListener {
        /**
         * The success call carries no temperature, pressure or other values.
         */
        void onGetTemperaturePressureSuccess();

        void onGetTemperaturePressureFailed(String message);
    }

    public static interface ISend2TsListener {
        void sendString2Ts(String content);

        void sendBytes2Ts(byte[] bytes);
    }

    public static interface InclineRefreshListener {
        /**
         * Like AnglesRefreshListener and FirmwareUpdateReceiveListener, it has no failure method,
         * so only successful updates are ever reported.
         */
        void onInclineRefresh(double lengthIncline, double crossIncline);
    }

    public static interface InitializeListener {
        void onInitializeSuccess();

        void onInitializeFailed(String message);
    }

    public static interface MeasCoordinateListener {
        /**
         * Success hands over one Coordinate object rather than separate x, y, z doubles.
         */
        void onMeasCoordinateSuccess(Coordinate coordinate);

        void onMeasCoordinateFailed(String description, String original);
    }

    public static interface MeasSdAnglesCoordinateListener {
        /**
         * Ten doubles in fixed order: originalHa, originalVa, sd, clockwiseHa, topVa, hd, vd, x,
         * y, z; swapped arguments still compile, so call sites must keep this order.
         */
        void onMeasSdAnglesCoordinateSuccess(double originalHa, double originalVa, double sd, double clockwiseHa, double topVa, double hd, double vd, double x, double y, double z);

        void onMeasSdAnglesCoordinateFailed(String description, String original);
    }

    public static interface MeasSdAnglesListener {
        /**
         * Its seven parameters equal the first seven of onMeasSdAnglesCoordinateSuccess in name
         * and order.
         */
        void onMeasSdAnglesSuccess(double originalHa, double originalVa, double sd, double clockwiseHa, double topVa, double hd, double vd);

        void onMeasSdAnglesFailed(String description, String original);
    }

    public static interface ReadAnglesListener {
        /**
         * Each angle arrives twice: as originalHa and originalVa, and again as clockwiseHa and
         * topVa.
         */
        void onReadAnglesSuccess(double originalHa, double originalVa, double clockwiseHa, double topVa);

        void onReadAnglesFailed(String description, String original);
    }

    public static interface RegisterListener {
        void onRegisterSuccess();

        void onRegisterFailed(String message);
    }

    public static interface RepeatMeasureListener {
        /**
         * Start and stop are separate calls, so a receiver can keep a running flag between them;
         * failure takes one message.
         */
        void onRepeatStart();

        void onRepeatStop();

        void onRepeatFailed(String message);
    }

    public static interface SetLdpLightPercentListener {
        /**
         * Success echoes the percent as an int.
         */
        void onSetLdpLightPercentSuccess(int percent);

        void onSetLdpLightPercentFailed(String message);
    }

    public static interface SetRefractiveIndexListener {
        void onSetRefractiveIndexSuccess();

        void onSetRefractiveIndexFailed(String message);
    }

    public static interface SetScaleFactorListener {
        void onSetScaleFactorSuccess();

        void onSetScaleFactorFailed(String message);
    }

    public static interface SetScreenModeListener {
        void onSetScreenModeSuccess();

        void onSetScreenModeFailed(String message);
    }

    public static interface SetTargetPrismEdmModeAverageEdmAvgTimesListener {
        void onSetTargetPrismEdmModeAverageEdmAvgTimesSuccess();

        void onSetTargetPrismEdmModeAverageEdmAvgTimesFailed(String message);
    }

    public static interface SetTemperaturePressureListener {
        void onSetTemperaturePressureSuccess();

        void onSetTemperaturePressureFailed(String message);
    }

    public static interface SwitchAtrListener {
        /**
         * Success reports the resulting AimModeEnum, not a boolean.
         */
        void onSwitchATRSuccess(AimModeEnum aimMode);

        void onSwitchATRFailed(String message);
    }

    public static interface SwitchHorAngleCorrectListener {
        void onSwitchHorAngleCorrectSuccess();

        void onSwitchHorAngleCorrectFailed(String message);
    }

    public static interface SwitchLaserListener {
        /**
         * One success method serves both directions; isOn tells the receiver which state took
         * effect.
         */
        void onSwitchLaserSuccess(boolean isOn);

        void onSwitchLaserFailed(String message);
    }

    public static interface SwitchLdpListener {
        void onSwitchLdpSuccess(boolean isOn);

        void onSwitchLdpFailed(String message);
    }

    public static interface SwitchSingleContinuousListener {
        /**
         * Success carries no argument, so the receiver must remember which mode it asked for.
         */
        void onSwitchSingleContinuousSuccess();

        void onSwitchSingleContinuousFailed(String message);
    }

    public static interface SwitchTargetTypeListener {
        void onSwitchTargetTypeSuccess();

        void onSwitchTargetTypeFailed(String message);
    }

    public static interface TsSetupStationListener {
        void onSetupStationSuccess();

        void onSetupStationFailed(String message);
    }

    public static interface TsTestListener {
        /**
         * Success gives a Coordinate, the same payload as MeasCoordinateListener; failure keeps
         * the description and raw sentence pair.
         */
        void onTsTestSuccess(Coordinate coordinate);

        void onTsTestFailed(String description, String original);
    }
}
