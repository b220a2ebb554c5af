/*
 * Holds the shared state and plumbing for one surveying instrument connection, with getInstance
 * choosing or replacing the cached subclass according to TsConfig's lastTsType and the subclass
 * supplying the abstract request and parsing methods. Incoming bytes enter through offerBuffer,
 * are split into Sentence objects by SentenceExtractor into sentenceQueue, and each non-empty one
 * is passed to processSentence. The set*, read* and refresh* methods store angles, distances and
 * coordinates in the fields here and queue the matching TsListener callbacks on the main thread.
 * Outgoing data goes through the send* methods, which usually clear the receive buffer first and
 * can resend on a main-looper Handler until a timeout callback runs, while runnableStart and
 * stopAll drive the periodic battery and angle polling on that same Handler.
 */
package com.solravo.bradelio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import blankj.utilcode.util.AppUtils;
import blankj.utilcode.util.StringUtils;
import blankj.utilcode.util.ToastUtils;
import blankj.utilcode.util.Utils;

import com.solravo.AppChannel;
import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.enums.AimModeEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.event.TsUpdateStatusEvent;
import com.solravo.bradelio.protocol.alpha.AlphaAndroid;
import com.solravo.bradelio.protocol.alpha.AlphaT;
import com.solravo.bradelio.protocol.alpha.Situoli_R3;
import com.solravo.bradelio.protocol.alpha.UFO_T5;
import com.solravo.bradelio.protocol.focus.Focus35;
import com.solravo.bradelio.protocol.foif.Foif3;
import com.solravo.bradelio.protocol.foif.Foif4;
import com.solravo.bradelio.protocol.foif.FoifAndroid;
import com.solravo.bradelio.protocol.foif.FoifMotor;
import com.solravo.bradelio.protocol.geomax.GeoMaxZt10;
import com.solravo.bradelio.protocol.geomax.GeoMaxZt30;
import com.solravo.bradelio.protocol.geomax.MoxingMt20;
import com.solravo.bradelio.protocol.haiyunboif.HaiYunBoif;
import com.solravo.bradelio.protocol.leica_geocom.GeoMax75;
import com.solravo.bradelio.protocol.leica_geocom.GeoMax95;
import com.solravo.bradelio.protocol.leica_geocom.LeicaGeoCom;
import com.solravo.bradelio.protocol.leica_geocom.LeicaTPS;
import com.solravo.bradelio.protocol.leica_gsi.GeoMax;
import com.solravo.bradelio.protocol.leica_gsi.GeoMax2;
import com.solravo.bradelio.protocol.leica_gsi.Leica3;
import com.solravo.bradelio.protocol.leica_gsi.Leica4;
import com.solravo.bradelio.protocol.leica_gsi.Sanding;
import com.solravo.bradelio.protocol.nikon.Geodimeter2;
import com.solravo.bradelio.protocol.nikon.Nikon;
import com.solravo.bradelio.protocol.nikon.Qiantu2;
import com.solravo.bradelio.protocol.nikon.Ruide;
import com.solravo.bradelio.protocol.nikon.Thinrad2;
import com.solravo.bradelio.protocol.nikon.Trimble;
import com.solravo.bradelio.protocol.pentax.Pentax1;
import com.solravo.bradelio.protocol.pentax.Pentax2;
import com.solravo.bradelio.protocol.pentax.PentaxATX;
import com.solravo.bradelio.protocol.pentax.PentaxX100;
import com.solravo.bradelio.protocol.ruide.RuideAndroid;
import com.solravo.bradelio.protocol.sokkia_full.NikonSET;
import com.solravo.bradelio.protocol.sokkia_full.Sokkia;
import com.solravo.bradelio.protocol.sokkia_full.SokkiaMotor;
import com.solravo.bradelio.protocol.sokkia_simply.BeijingBoif;
import com.solravo.bradelio.protocol.sokkia_simply.Foif;
import com.solravo.bradelio.protocol.sokkia_simply.Foif2;
import com.solravo.bradelio.protocol.sokkia_simply.Johanna;
import com.solravo.bradelio.protocol.sokkia_simply.Kolida;
import com.solravo.bradelio.protocol.sokkia_simply.Mato;
import com.solravo.bradelio.protocol.sokkia_simply.Ruide2;
import com.solravo.bradelio.protocol.sokkia_simply.Tjop;
import com.solravo.bradelio.protocol.south.South5XX;
import com.solravo.bradelio.protocol.topcon.BoXin;
import com.solravo.bradelio.protocol.topcon.Boif;
import com.solravo.bradelio.protocol.topcon.Geodimeter;
import com.solravo.bradelio.protocol.topcon.GoWin;
import com.solravo.bradelio.protocol.topcon.Huace;
import com.solravo.bradelio.protocol.topcon.Kolida2;
import com.solravo.bradelio.protocol.topcon.Mato2;
import com.solravo.bradelio.protocol.topcon.NewMap;
import com.solravo.bradelio.protocol.topcon.Qiantu;
import com.solravo.bradelio.protocol.topcon.Sanding2;
import com.solravo.bradelio.protocol.topcon.Situoli;
import com.solravo.bradelio.protocol.topcon.South;
import com.solravo.bradelio.protocol.topcon.South2;
import com.solravo.bradelio.protocol.topcon.South3;
import com.solravo.bradelio.protocol.topcon.South4;
import com.solravo.bradelio.protocol.topcon.South5;
import com.solravo.bradelio.protocol.topcon.Thinrad;
import com.solravo.bradelio.protocol.topcon.Topcon;
import com.solravo.bradelio.protocol.topcon.Topcon2;
import com.solravo.bradelio.protocol.topcon.Zhd;
import com.solravo.bradelio.protocol.trimble.TrimbleS8;
import com.solravo.bradelio.protocol.trimble.TrimbleTPCOM;
import com.solravo.bradelio.protocol.zhd.ZhdAndroid;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.sentence.SentenceExtractor;
import com.solravo.utils.BytesUtil;
import com.solravo.utils.DateUtils;
import com.solravo.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

@Keep
public abstract class BradeLio {
    /**
     * The object getInstance returns; null until the first call, and replaced by a freshly
     * constructed subclass whenever the cached object is not an instance of the class wanted for
     * the current lastTsType, so values held in fields do not carry over across such a switch.
     */
    private static BradeLio bradeLioInstance = null;

    /**
     * Only read through isMeasuringContinuously(); no method in this class sets it away from
     * false.
     */
    protected boolean isMeasuringContinuously = false;
    /**
     * Free integer exposed through getState/setState; this class attaches no meaning to its values
     * and starts it at 0.
     */
    protected int state = 0;

    protected Coordinate presetTarget;

    /**
     * Last text given to updateStatus; starts as an empty string rather than null, so getStatus
     * has a non-null value before any update.
     */
    protected String status = "";
    /**
     * Raw angles in radians as last passed to refreshHaVa, setSdAngles, readAngles or
     * setCoordinateBySdHaVa; setSdAngles(sd) and setCoordinateBySd reuse them when only a distance
     * arrives, and they are 0.0 if nothing has stored an angle yet.
     */
    protected double originalHa;
    protected double originalVa;
    /**
     * Equals originalHa except after the face step in setCoordinateBySdHaVa, setSdAngles and
     * readAngles, where a zenith angle above π adds π to it and the result is wrapped below 2π;
     * refreshHaVa copies the raw value without that step.
     */
    protected double clockwiseHa;
    /**
     * Zenith angle: originalVa itself when TsConfig reports the vertical zero at the top, which
     * the constructor turns on, otherwise originalVa + π/2; values above π are folded to 2π minus
     * the value by the face step.
     */
    protected double topVa;
    /**
     * hd and vd are written only by setSdAngles; setCoordinateBySdHaVa computes its horizontal
     * distance into a local variable and leaves these fields untouched.
     */
    protected double sd, hd, vd;
    /**
     * Last coordinate, written by setCoordinateBySdHaVa without prefixes and by setCoordinate with
     * TsConfig's optional X, Y and Z prefixes.
     */
    protected double x, y, z;

    /**
     * Atmospheric values that this class only stores and returns through their getters and
     * setters.
     */
    protected double temperature;
    protected double pressure;
    protected double humidity;
    protected double ppm;

    /**
     * Written by refreshIncline and the setters; nothing in this class compares them with
     * inclineMax.
     */
    protected double lengthIncline, crossIncline;
    /**
     * One sixth of a degree converted to radians, about 0.002909 rad (10 arc-minutes); only
     * exposed through getInclineMax/setInclineMax here.
     */
    protected double inclineMax = Math.toRadians(1d / 6d);
    protected boolean lengthInclineOutOfRange = false;
    protected boolean crossInclineOutOfRange = false;
    /**
     * Starts at Long.MAX_VALUE rather than 0, so it is larger than any real
     * System.currentTimeMillis() reading until setLastInclineOutOfRangeTime stores one.
     */
    protected long lastInclineOutOfRangeTime = Long.MAX_VALUE;
    protected long inclineOutOfRangeThreshold = 3000;

    /**
     * Milliseconds between the end of one queryAngles call and the next, as used by
     * runnableStart's postDelayed; 300 means roughly three queries a second.
     */
    protected long queryAnglesInterval = 300;
    /**
     * Milliseconds between battery queries in runnableStart; 60000 is one minute, with the first
     * query after a fixed 10 seconds.
     */
    protected long queryBatteryInterval = 60000;

    // 是否支持坐标测量
    protected boolean isSupportCoordinate = true;
    /**
     * Capability flags with the defaults shown, exposed by getters and setters; isSupportMotor has
     * a getter only, so only code in this package or a subclass can change it.
     */
    protected boolean isAck = true;
    protected boolean isSupportPowerOff = false;
    protected boolean isDistPrecise = true;
    protected boolean isSupportMotor = false;
    protected boolean isShowEdmSetting = false;
    protected boolean isSupportEditHr = false;

    /**
     * Stays -1 until setBattery or setPowerLevel stores a reading, a value that no battery level
     * of 0 or more can take.
     */
    protected int powerLevel = -1;
    protected int powerLevel2 = -1;

    /**
     * Bound to the main looper, so the polling and resend runnables all run one after another on
     * the UI thread; that is what lets the resend loops keep their countdown in a plain int array
     * without locking.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each of these holds the last runnable created, so stopAll and the send methods can remove it
     * from the Handler; null until first created.
     */
    protected Runnable queryBatteryRunnable;
    protected Runnable queryAnglesRunnable;
    protected Runnable sendCmdRunnable;

    /**
     * Filled by SentenceExtractor in offerBuffer and drained there under its own monitor;
     * clearBuffer empties it without taking that monitor.
     */
    protected final ConcurrentLinkedQueue<Sentence> sentenceQueue = new ConcurrentLinkedQueue<>();

    /**
     * No method in this class reads or writes the temp* fields; they keep Java defaults except the
     * ones with explicit initialisers such as tempAimMode and tempScreenMode.
     */
    protected TargetTypeEnum tempTargetType;
    protected boolean tempIsContinuous = false;
    protected EdmModeEnum tempEdmMode;
    protected PrismTypeEnum tempPrismType;
    protected InclineTypeEnum tempInclineType;
    protected double tempHr;
    protected double tempHa;
    protected double tempUserAbsConstant;
    protected int tempEdmAvgTimes;
    protected boolean tempLdpIsOn, tempLaserIsOn, tempAtrOn;
    protected AimModeEnum tempAimMode = AimModeEnum.AIM_MODE_AUTO;
    /**
     * When true, the next coordinate outcome from setCoordinateBySdHaVa, setCoordinate or
     * setCoordinate(TsException) goes to tsTestListeners instead of measCoordinateListeners, and
     * the flag is reset to false at that moment, so exactly one outcome is diverted; setSdAngles
     * and readAngles ignore it.
     */
    protected boolean isTest = false;//是否测试
    protected String firmwareVersion = "";
    /**
     * While true, offerBuffer passes every received byte array straight to
     * firmwareUpdateReceiveListeners and skips sentence extraction entirely.
     */
    public boolean isUpdating = false;//是否正在固件升级

    protected int tempLdpLightPercent;
    protected double tempTemperature;
    protected double tempPressure;
    protected double tempHumidity;
    protected double tempPpm;
    protected boolean tempIsTempPressAuto = false;
    protected ScreenModeEnum tempScreenMode = ScreenModeEnum.SINGLE_SCREEN;
    protected boolean tempHorAngleCorrectIsOn;
    protected double tempRefractiveIndex;
    protected double tempScaleFactor;

    /**
     * Defaults are built with Collections.singletonList and Arrays.asList, which reject add and
     * remove with UnsupportedOperationException; the getters return these same objects, so growing
     * a list means passing a new one to the setter.
     */
    protected List<EdmModeEnum> supportRefUseSingleEdmModes = Collections.singletonList(EdmModeEnum.EDM_SINGLE_STANDARD);
    protected List<EdmModeEnum> supportRefLessSingleEdmModes = Collections.singletonList(EdmModeEnum.EDM_SINGLE_STANDARD);
    protected List<EdmModeEnum> supportRefUseContEdmModes = Collections.singletonList(EdmModeEnum.EDM_CONT_STANDARD);
    protected List<EdmModeEnum> supportRefLessContEdmModes = Collections.singletonList(EdmModeEnum.EDM_CONT_REF_LESS);
    protected List<PrismTypeEnum> supportPrismTypes = Arrays.asList(
            PrismTypeEnum.PRISM_ROUND,
            PrismTypeEnum.PRISM_MINI,
            PrismTypeEnum.PRISM_TAPE,
            PrismTypeEnum.ANY_SURFACE);

    /**
     * Counter for getTrId; startTrId and endTrId both default to 0, and with those bounds getTrId
     * returns 0 on every call.
     */
    protected int trId;
    protected int startTrId;
    protected int endTrId;
    /**
     * Synchronized list of every id getTrId hands out; sendSingleCmd2Ts and sendDualCmd2Ts clear
     * it before their first send and each resend loop clears it again when it times out.
     */
    protected final List<Integer> trIdList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Cycles through startTrId..endTrId inclusive: an in-range value below endTrId is incremented,
     * anything else restarts at startTrId. With start 1 and end 3 and trId at 0, successive calls
     * return 1, 2, 3, 1; if endTrId is below startTrId every call returns startTrId.
     */
    protected int getTrId() {
        if (trId >= startTrId && trId < endTrId) {
            trId++;
        } else {
            trId = startTrId;
        }
        trIdList.add(trId);
        return trId;
    }

    /**
     * Changing a bound does not reset trId, so the next getTrId tests the old counter against the
     * new range and restarts at startTrId if it falls outside.
     */
    public void setStartTrId(int startTrId) {
        this.startTrId = startTrId;
    }

    public void setEndTrId(int endTrId) {
        this.endTrId = endTrId;
    }

    /**
     * Stored by the six-argument sendSingleCmd2Ts and never cleared here; no method in this class
     * reads either field.
     */
    protected String cmdAnswer;
    protected TsListener.SendResponseListener sendResponseListener;

    /**
     * Every construction, including each one triggered by a type switch in getInstance, sets the
     * shared TsConfig vertical-zero-at-top flag to true, which makes topVa start out equal to
     * originalVa.
     */
    public BradeLio() {
        TsConfig.getInstance().setVerTopZero(true);
    }

    /**
     * No method in this class calls init.
     */
    public abstract void init();

    /**
     * Called from offerBuffer once for each extracted sentence with non-empty original text, on
     * the thread that delivered the bytes and while that thread holds the sentenceQueue monitor.
     */
    public abstract void processSentence(Sentence sentence);

    // 发送测量坐标命令
    public abstract void requestMeasCoord();

    // 发送测量距离角度命令
    public abstract void requestMeasSdAngles();

    /**
     * Abstract; the flags and prism values are passed through unchanged, and nothing here checks
     * them against supportPrismTypes.
     */
    public abstract void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName, double userAbsConstant);

    public abstract void requestMeasSdAnglesCoordinate();

    // 停止测量
    public abstract void stopMeasure();

    // 发送查询测试命令
    public abstract void requestTest();

    // 发送查询电量命令
    public abstract void queryBattery();

    // 发送循环查询角度命令
    public abstract void queryAngles();

    /**
     * This class does not consult isSupportPowerOff before any caller uses this.
     */
    public abstract void powerOff();

    public abstract void requestChangeHr(double hr);

    public abstract void requestSwitchLaser(boolean isOn);

    public abstract void requestSwitchLdp(boolean isOn);

    public abstract void requestSetLdpLightPercent(int percent);

    public abstract void requestSwitchAtr(boolean isOn);

    public abstract void requestChangeFace();

    public abstract void requestChangeIncline(InclineTypeEnum inclineType);

    public abstract void requestSwitchTargetType(TargetTypeEnum targetType);

    public abstract void requestChangePrismType(PrismTypeEnum prismType, double prismConstant);

    public abstract void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int averageCount);

    /**
     * No method here reads or updates isMeasuringContinuously around this call.
     */
    public abstract void requestSwitchSingleContinuous(boolean isContinuous);

    public abstract void requestSetupStation();

    public abstract void requestChangeHa(double ha);

    public abstract void requestMotorTurnToTarget(Coordinate targetCoord, double prismHeight, boolean isOnContact);

    public abstract void requestMotorTurnToAngles(double ha, double va, boolean isOnContact);

    public abstract void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate targetCoord, double height);

    public abstract void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate targetCoord, double height, PrismTypeEnum prismType);

    public abstract void requestMotorMeasCoord(boolean isMeasCoord, Coordinate targetCoord, double prismHeight, PrismTypeEnum prismType, String prismName, double prismConstant);

    /**
     * Abstract; station, hi, angleDifference and the target are passed in directly, whereas the
     * coordinate methods in this class read the station and angle difference from TsConfig.
     */
    public abstract void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming, Coordinate station, double hi, double angleDifference, Coordinate targetCoord, double prismHeight, int times, PrismTypeEnum prismType, String prismName, double prismConstant);

    public abstract void requestAngles();

    public abstract void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm);

    public abstract void requestGetTemperaturePressure(boolean isPrintLog);

    public abstract void requestSwitchScreenMode(ScreenModeEnum mode);

    public abstract void requestSwitchHorAngleCorrect(boolean isOn);

    public abstract void requestSetRefractiveIndex(double refractiveIndex);

    public abstract void requestSetScaleProjPpm(double scaleProjPpm);

    public abstract void requestRegister(String password);

    /**
     * 将接收到的数据，放到缓冲区中
     *
     * @param new_buffer
     */
    public void offerBuffer(final byte[] new_buffer) {
        // An empty array returns before any logging or listener dispatch, so zero-length reads
        // cause no work at all.
        if (new_buffer.length == 0) return;
        // Test mode appends the raw bytes decoded with the platform default charset to the shared
        // test buffer.
        if (Utils.isTest) {
            Utils.testBuffer.append(new String(new_buffer));
        }
        if (isUpdating) {
            // Each firmware listener gets the same array object, queued to the main thread; the
            // sentence extractor and queue are left untouched during an update.
            for (TsListener.FirmwareUpdateReceiveListener firmwareUpdateReceiveListener : TsListener.getInstance().firmwareUpdateReceiveListeners) {
                ThreadPoolUtil.executeInMain(() -> firmwareUpdateReceiveListener.receive(new_buffer));
            }
        } else {
            // The extractor receives the new bytes together with sentenceQueue; the drain below
            // handles whatever sentences are in the queue afterwards.
            SentenceExtractor.getInstance().extractBradeLioMessages(new_buffer, sentenceQueue);
            // Draining under the queue's monitor lets only one thread poll and dispatch at a time;
            // sentences that a concurrent offerBuffer adds before the loop finishes are dispatched
            // by whichever thread is already draining.
            synchronized (sentenceQueue) {
                while (!sentenceQueue.isEmpty()) {
                    // poll can still return null if clearBuffer, which does not take this monitor,
                    // empties the queue between the isEmpty check and this call.
                    Sentence sentence = sentenceQueue.poll();
                    if (sentence != null) {
                        // StringUtils.isEmpty treats both null and "" as empty, so sentences
                        // without original text are skipped before logging or dispatch.
                        if (StringUtils.isEmpty(sentence.getOriginal())) continue;
                        if (AppUtils.isAppDebug()) {
                            Log.d("sentence_original", sentence.getOriginal());
                        }
                        // The test toast shows the text and its hex bytes, but not when
                        // AppChannel.customChannel lies in 2000..2100 inclusive.
                        if (Utils.isTest &&
                                (!(AppChannel.customChannel >= 2000 && AppChannel.customChannel <= 2100))) {
                            ToastUtils.showShort(sentence.getOriginal() + "," + BytesUtil.bytesToHexString(sentence.getOriginal().getBytes()));
                        }
                        if (!"".equals(sentence.getOriginal())) {
                            processSentence(sentence);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calling stopAll first removes any loops already posted, so repeated calls do not stack extra
     * polling chains. Battery polling first runs after 10000 ms and then every
     * queryBatteryInterval; angle polling first runs after 1000 ms and then every
     * queryAnglesInterval. Each runnable reposts itself after its query, so with the defaults the
     * angle queries run at about 1000, 1300 and 1600 ms.
     */
    public void runnableStart() {
        stopAll();

        queryBatteryRunnable = new Runnable() {
            @Override
            public void run() {
                queryBattery();
                handler.postDelayed(this, queryBatteryInterval);
            }
        };
        handler.postDelayed(queryBatteryRunnable, 10000);

        queryAnglesRunnable = new Runnable() {
            @Override
            public void run() {
                queryAngles();
                handler.postDelayed(this, queryAnglesInterval);
            }
        };
        handler.postDelayed(queryAnglesRunnable, 1000);
    }

    /**
     * Removing the pending posts ends both loops, because each runnable only reschedules itself
     * while it is running; sendCmdRunnable resend loops are not touched.
     */
    public void stopAll() {
        if (queryBatteryRunnable != null) {
            handler.removeCallbacks(queryBatteryRunnable);
        }
        if (queryAnglesRunnable != null) {
            handler.removeCallbacks(queryAnglesRunnable);
        }
    }

    public boolean isMeasuringContinuously() {
        return isMeasuringContinuously;
    }

    public double getOriginalHa() {
        return originalHa;
    }

    public void setOriginalHa(double originalHa) {
        this.originalHa = originalHa;
    }

    public double getOriginalVa() {
        return originalVa;
    }

    public void setOriginalVa(double originalVa) {
        this.originalVa = originalVa;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getClockwiseHa() {
        return clockwiseHa;
    }

    public void setClockwiseHa(double clockwiseHa) {
        this.clockwiseHa = clockwiseHa;
    }

    public double getTopVa() {
        return topVa;
    }

    public void setTopVa(double topVa) {
        this.topVa = topVa;
    }

    public double getSd() {
        return sd;
    }

    public void setSd(double sd) {
        this.sd = sd;
    }

    public int getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public int getPowerLevel2() {
        return powerLevel2;
    }

    public void setPowerLevel2(int powerLevel2) {
        this.powerLevel2 = powerLevel2;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public List<EdmModeEnum> getSupportRefUseSingleEdmModes() {
        return supportRefUseSingleEdmModes;
    }

    public void setSupportRefUseSingleEdmModes(List<EdmModeEnum> supportRefUseSingleEdmModes) {
        this.supportRefUseSingleEdmModes = supportRefUseSingleEdmModes;
    }

    public List<EdmModeEnum> getSupportRefLessSingleEdmModes() {
        return supportRefLessSingleEdmModes;
    }

    public void setSupportRefLessSingleEdmModes(List<EdmModeEnum> supportRefLessSingleEdmModes) {
        this.supportRefLessSingleEdmModes = supportRefLessSingleEdmModes;
    }

    public List<EdmModeEnum> getSupportRefUseContEdmModes() {
        return supportRefUseContEdmModes;
    }

    public void setSupportRefUseContEdmModes(List<EdmModeEnum> supportRefUseContEdmModes) {
        this.supportRefUseContEdmModes = supportRefUseContEdmModes;
    }

    public List<EdmModeEnum> getSupportRefLessContEdmModes() {
        return supportRefLessContEdmModes;
    }

    public void setSupportRefLessContEdmModes(List<EdmModeEnum> supportRefLessContEdmModes) {
        this.supportRefLessContEdmModes = supportRefLessContEdmModes;
    }

    /**
     * Drops both partial data held by the extractor and parsed sentences that are not yet
     * dispatched; the send methods call it just before sending, so parsing starts from an empty
     * state for the reply.
     */
    public void clearBuffer() {
        SentenceExtractor.getInstance().clearBuffer();
        sentenceQueue.clear();
    }

    public String getStatus() {
        return status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The field is updated before the event is posted, so a subscriber that reads getStatus sees
     * the new text; the subscriber's EventBus ThreadMode decides which thread it runs on.
     */
    public void updateStatus(String status) {
        this.status = status;
        EventBus.getDefault().post(new TsUpdateStatusEvent(status));
    }

    public Coordinate getPresetTarget() {
        return presetTarget;
    }

    public void setPresetTarget(Coordinate presetTarget) {
        this.presetTarget = presetTarget;
    }

    public boolean isSupportCoordinate() {
        return isSupportCoordinate;
    }

    public void setSupportCoordinate(boolean supportCoordinate) {
        isSupportCoordinate = supportCoordinate;
    }

    public boolean isAck() {
        return isAck;
    }

    public void setAck(boolean ack) {
        isAck = ack;
    }

    public boolean isSupportPowerOff() {
        return isSupportPowerOff;
    }

    public void setSupportPowerOff(boolean supportPowerOff) {
        isSupportPowerOff = supportPowerOff;
    }

    public boolean isDistPrecise() {
        return isDistPrecise;
    }

    public void setDistPrecise(boolean distPrecise) {
        isDistPrecise = distPrecise;
    }

    public boolean isShowEdmSetting() {
        return isShowEdmSetting;
    }

    public void setShowEdmSetting(boolean showEdmSetting) {
        isShowEdmSetting = showEdmSetting;
    }

    public boolean isSupportEditHr() {
        return isSupportEditHr;
    }

    public void setSupportEditHr(boolean supportEditHr) {
        isSupportEditHr = supportEditHr;
    }

    /**
     * 发送单条指令到全站仪
     *
     * @param content
     */
    public void sendString2Ts(final String content) {
        // The log removes CR and LF from the text and adds the hex of content.getBytes() in the
        // platform default charset, which shows the line terminators that were removed.
        Log.d("sendString2BT", content.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(content.getBytes()));
        // Clearing happens before the listeners are queued, so leftover data from earlier traffic
        // cannot be parsed as part of the reply to this command.
        clearBuffer();
        // Every registered send listener receives the same string, each as its own task on the
        // main thread.
        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(content));
        }
    }

    /**
     * 延时发送单条指令到全站仪
     *
     * @param content
     * @param delay   延迟的毫秒数
     */
    public void sendString2Ts(final String content, final long delay) {
        // Each call starts a new thread that sleeps delay ms; an interrupt only prints its stack
        // trace and the send still happens, and clearBuffer runs at send time, not call time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("sendString2BT", content.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(content.getBytes()));
                clearBuffer();
                for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
                    ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(content));
                }
            }
        }).start();
    }

    /**
     * 循环发送单条指令到全站仪
     *
     * @param cmd
     * @param interval           间隔时间
     * @param times              循环次数
     * @param sendTimeoutListener 超时
     */
    public void sendSingleCmd2Ts(final String cmd, final long interval, final int times,
                                 TsListener.SendTimeoutListener sendTimeoutListener) {
        // Only one resend loop exists at a time: any pending resend from an earlier call is
        // cancelled before this command goes out.
        if (sendCmdRunnable != null) {
            handler.removeCallbacks(sendCmdRunnable);
            sendCmdRunnable = null;
        }
        trIdList.clear();
        clearBuffer();

        // The first send counts as one of times, so timesTemp is the number of resends; times of 1
        // or less means a single send.
        int timesTemp = times - 1;
        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(cmd));
        }
        Log.d("send2device", cmd.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(cmd.getBytes()));
        // getInstance re-reads lastTsType and may construct a new instance as a side effect of
        // this test-log check.
        if (Utils.isTest && getInstance() instanceof AlphaAndroid) {
            Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",sendCmd:" + cmd.replaceAll("\r|\n", "") + ",remaining time=" + timesTemp + "\r\n");
        }

        // Resends only happen when interval is at least 100 ms and times is at least 2, and only
        // then does the timeout listener fire. With times 3 and interval 500, sends occur at 0,
        // 500 and 1000 ms and timeout runs at 1500 ms.
        if (interval >= 100 && timesTemp > 0) {
            // A one-element array because the anonymous Runnable can only capture effectively
            // final locals but must decrement the count; all access is on the main-looper Handler.
            int[] timeArr = {timesTemp};

            sendCmdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (timeArr[0] > 0) {
                        timeArr[0]--;

                        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
                            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(cmd));
                        }
                        Log.d("send2device", cmd.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(cmd.getBytes()));
                        if (Utils.isTest && getInstance() instanceof AlphaAndroid) {
                            Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",sendCmd:" + cmd.replaceAll("\r|\n", "") + ",remaining time=" + timeArr[0] + "\r\n");
                        }
                        handler.postDelayed(this, interval);
                    } else {
                        trIdList.clear();
                        sendCmdRunnable = null;
                        if (sendTimeoutListener != null) {
                            sendTimeoutListener.timeout();
                        }
                    }
                }
            };
            handler.postDelayed(sendCmdRunnable, interval);
        }
    }

    /**
     * 循环发送单条指令到全站仪
     *
     * @param startCmd           开始
     * @param endCmd             结束
     * @param interval           间隔时间
     * @param times              循环次数
     * @param sendTimeoutListener 超时
     */
    public void sendDualCmd2Ts(final String startCmd, final String endCmd, final long interval, final int times,
                               TsListener.SendTimeoutListener sendTimeoutListener) {
        if (sendCmdRunnable != null) {
            handler.removeCallbacks(sendCmdRunnable);
            sendCmdRunnable = null;
        }
        trIdList.clear();
        clearBuffer();

        int timesTemp = times - 1;
        // Each send, first and repeated, takes a fresh id from getTrId, so with start 1, end 3 and
        // startCmd "A" the sends carry A1, A2, A3 and then A1 again; trIdList was just cleared, so
        // it lists exactly the ids sent so far.
        String allCmd = startCmd + getTrId() + endCmd;
        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(allCmd));
        }
        Log.d("send2device", allCmd.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(allCmd.getBytes()));
        if (Utils.isTest && getInstance() instanceof AlphaAndroid) {
            Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",sendCmd:" + allCmd.replaceAll("\r|\n", "") + "***remaining time=" + timesTemp + "\r\n");
        }

        if (interval >= 100 && timesTemp > 0) {
            int[] timeArr = {timesTemp};

            sendCmdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (timeArr[0] > 0) {
                        timeArr[0]--;

                        String allCmd = startCmd + getTrId() + endCmd;
                        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
                            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(allCmd));
                        }
                        Log.d("send2device", allCmd.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(allCmd.getBytes()));
                        if (Utils.isTest && getInstance() instanceof AlphaAndroid) {
                            Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",sendCmd:" + allCmd.replaceAll("\r|\n", "") + ",remaining time=" + timeArr[0] + "\r\n");
                        }
                        handler.postDelayed(this, interval);
                    } else {
                        trIdList.clear();
                        sendCmdRunnable = null;
                        if (sendTimeoutListener != null) {
                            sendTimeoutListener.timeout();
                        }
                    }
                }
            };
            // Same schedule as sendSingleCmd2Ts: the first resend after interval ms, then timeout
            // one interval after the last resend.
            handler.postDelayed(sendCmdRunnable, interval);
        }
    }

    /**
     * 循环发送单条指令到全站仪
     *
     * @param cmd
     * @param cmdAnswer
     * @param interval           间隔时间
     * @param times              循环次数
     * @param sendResponseListener
     * @param sendTimeoutListener
     */
    public void sendSingleCmd2Ts(final String cmd, final String cmdAnswer, final long interval, final int times,
                                 TsListener.SendResponseListener sendResponseListener,
                                 TsListener.SendTimeoutListener sendTimeoutListener) {
        // The expected answer and its listener are stored before the send and stay set after the
        // loop ends, since nothing in this class resets them.
        this.cmdAnswer = cmdAnswer;
        this.sendResponseListener = sendResponseListener;

        if (sendCmdRunnable != null) {
            handler.removeCallbacks(sendCmdRunnable);
            sendCmdRunnable = null;
        }
        // Unlike the other two resend methods, this one does not clear trIdList before sending;
        // the list is only cleared when its loop times out.
        clearBuffer();

        int timesTemp = times - 1;
        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(cmd));
        }
        Log.d("send2device", cmd.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(cmd.getBytes()));
        if (Utils.isTest && getInstance() instanceof AlphaAndroid) {
            Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",sendCmd:" + cmd.replaceAll("\r|\n", "") + ",remaining time=" + timesTemp + "\r\n");
        }

        // With interval below 100 ms or times of 1 or less, the command is sent once and
        // sendTimeoutListener is never called.
        if (interval >= 100 && timesTemp > 0) {
            int[] timeArr = {timesTemp};
            sendCmdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (timeArr[0] > 0) {
                        timeArr[0]--;
                        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
                            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(cmd));
                        }
                        Log.d("send2device", cmd.replaceAll("[\r\n]", "") + "->hex:" + BytesUtil.bytesToHexString(cmd.getBytes()));
                        if (Utils.isTest && getInstance() instanceof AlphaAndroid) {
                            Utils.testBuffer.append(DateUtils.toFullMillsWithoutSpace() + ",sendCmd:" + cmd.replaceAll("\r|\n", "") + ",remaining time=" + timeArr[0] + "\r\n");
                        }
                        handler.postDelayed(this, interval);
                    } else {
                        trIdList.clear();
                        sendCmdRunnable = null;
                        if (sendTimeoutListener != null) {
                            sendTimeoutListener.timeout();
                        }
                    }
                }
            };
            handler.postDelayed(sendCmdRunnable, interval);
        }
    }

    /**
     * 发送字节到全站仪
     *
     * @param bytes
     */
    public void sendBytes2Ts(final byte[] bytes) {
        // Sends raw bytes with the buffer cleared first but writes no log line, unlike
        // sendString2Ts.
        clearBuffer();

        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendBytes2Ts(bytes));
        }
    }

    /**
     * 延时发送字节到全站仪
     *
     * @param bytes
     * @param delay 延迟的时间，单位是毫秒
     */
    public void sendBytes2Ts(final byte[] bytes, final long delay) {
        // Sleeps delay ms on a new thread; an interrupt is only printed, and the buffer is cleared
        // at send time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clearBuffer();

                for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
                    ThreadPoolUtil.executeInMain(() -> send2TsListener.sendBytes2Ts(bytes));
                }
            }
        }).start();
    }

    /**
     * 发送固件升级字符串到全站仪
     *
     * @param content
     */
    public void sendUpdateString2Ts(final String content) {
        // Unlike every other send method, this one leaves the receive buffer as it is and writes
        // no log.
        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendString2Ts(content));
        }
    }

    /**
     * 发送固件升级字节到全站仪
     *
     * @param bytes
     */
    public void sendUpdateBytes2Ts(final byte[] bytes) {
        // Clears the receive buffer before queuing the bytes, unlike sendUpdateString2Ts.
        clearBuffer();

        for (TsListener.ISend2TsListener send2TsListener : TsListener.getInstance().send2TsListeners) {
            ThreadPoolUtil.executeInMain(() -> send2TsListener.sendBytes2Ts(bytes));
        }
    }

    /**
     * 刷新电量
     *
     * @param powerLevel
     */
    public void setBattery(int powerLevel, int powerLevel2) {
        // Both levels are stored before the event is posted; the event is built without arguments,
        // so subscribers get the values through getPowerLevel and getPowerLevel2.
        this.powerLevel = powerLevel;
        this.powerLevel2 = powerLevel2;
        EventBus.getDefault().post(new TsUpdateBatteryEvent());
    }

    /**
     * 刷新水平方向和竖直方向
     *
     * @param originalHa
     * @param originalVa
     */
    public void refreshHaVa(double originalHa, double originalVa) {
        // Unlike readAngles, there is no face step here: clockwiseHa is the raw angle even when
        // the zenith angle is above π.
        this.originalHa = originalHa;
        this.originalVa = originalVa;
        this.clockwiseHa = this.originalHa;
        this.topVa = TsConfig.getInstance().isVerTopZero() ? originalVa : originalVa + Math.PI / 2d;

        for (TsListener.AnglesRefreshListener anglesRefreshListener : TsListener.getInstance().anglesRefreshListeners) {
            // The lambda reads this.originalHa and this.originalVa when the main-thread task runs,
            // not when it is queued, so a newer update that comes first is the one delivered.
            ThreadPoolUtil.executeInMain(() -> anglesRefreshListener.onAnglesRefresh(this.originalHa, this.originalVa));
        }
    }

    public double getLengthIncline() {
        return lengthIncline;
    }

    public void setLengthIncline(double lengthIncline) {
        this.lengthIncline = lengthIncline;
    }

    public double getCrossIncline() {
        return crossIncline;
    }

    public void setCrossIncline(double crossIncline) {
        this.crossIncline = crossIncline;
    }

    public boolean isLengthInclineOutOfRange() {
        return lengthInclineOutOfRange;
    }

    public void setLengthInclineOutOfRange(boolean lengthInclineOutOfRange) {
        this.lengthInclineOutOfRange = lengthInclineOutOfRange;
    }

    public boolean isCrossInclineOutOfRange() {
        return crossInclineOutOfRange;
    }

    public void setCrossInclineOutOfRange(boolean crossInclineOutOfRange) {
        this.crossInclineOutOfRange = crossInclineOutOfRange;
    }

    public long getLastInclineOutOfRangeTime() {
        return lastInclineOutOfRangeTime;
    }

    public void setLastInclineOutOfRangeTime(long lastInclineOutOfRangeTime) {
        this.lastInclineOutOfRangeTime = lastInclineOutOfRangeTime;
    }

    public long getInclineOutOfRangeThreshold() {
        return inclineOutOfRangeThreshold;
    }

    public void setInclineOutOfRangeThreshold(long inclineOutOfRangeThreshold) {
        this.inclineOutOfRangeThreshold = inclineOutOfRangeThreshold;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public double getPpm() {
        return ppm;
    }

    public void setPpm(double ppm) {
        this.ppm = ppm;
    }

    public double getInclineMax() {
        return inclineMax;
    }

    public void setInclineMax(double inclineMax) {
        this.inclineMax = inclineMax;
    }

    public List<PrismTypeEnum> getSupportPrismTypes() {
        return supportPrismTypes;
    }

    public void setSupportPrismTypes(List<PrismTypeEnum> supportPrismTypes) {
        this.supportPrismTypes = supportPrismTypes;
    }

    /**
     * 刷新倾角
     *
     * @param lengthIncline
     * @param crossIncline
     */
    public void refreshIncline(double lengthIncline, double crossIncline) {
        // Listeners read the fields when their main-thread task runs, so two quick updates can
        // both deliver the later pair.
        this.lengthIncline = lengthIncline;
        this.crossIncline = crossIncline;

        for (TsListener.InclineRefreshListener inclineRefreshListener : TsListener.getInstance().inclineRefreshListeners) {
            ThreadPoolUtil.executeInMain(() -> inclineRefreshListener.onInclineRefresh(this.lengthIncline, this.crossIncline));
        }
    }

    /**
     * 根据sd, ha, 和va，计算坐标
     * 注意：输入的ha，va是原始值，在方法中会转换成顺时针角度
     *
     * @param sd
     * @param ha
     * @param va
     */
    public void setCoordinateBySdHaVa(double sd, double ha, double va) {
        // Example with vertical zero at the top, ha 0.5, va 4.0 and sd 10: 4.0 is above π, so
        // clockwiseHa becomes about 3.6416 and topVa about 2.2832, giving a horizontal distance
        // near 7.568 and a height term near -6.536.
        this.originalHa = ha;
        this.originalVa = va;
        this.clockwiseHa = this.originalHa;
        this.topVa = TsConfig.getInstance().isVerTopZero() ? originalVa : originalVa + Math.PI / 2d;

        this.sd = sd;
        // The face step: a zenith angle above π is folded back and the horizontal angle turned by
        // π, so both faces give the same direction.
        if (topVa > Math.PI) {
            clockwiseHa += Math.PI;
            topVa = 2 * Math.PI - topVa;
        }
        // Brings values of 2π or more down into [0, 2π) one turn at a time; a negative angle is
        // left as it is.
        while (clockwiseHa >= 2 * Math.PI) {
            clockwiseHa -= 2 * Math.PI;
        }

        // Local variable, so the hd field keeps the value from the last setSdAngles call.
        double hd = Math.abs(sd * Math.sin(topVa));
        // Subtracting TsConfig's angle difference turns the instrument reading into the grid
        // direction; with a difference of 0 the reading is used directly.
        double trueHa = clockwiseHa - TsConfig.getInstance().getAngleDifference();
        // Example with station (100, 200, 50), hi 1.5, hr 1.8, trueHa 0, topVa π/2 and sd 10: hd
        // is 10, so x = 110, y = 200 and z = 50 + 1.5 - 1.8 + 0 = 49.7.
        this.x = TsConfig.getInstance().getStationX() + hd * Math.cos(trueHa);
        this.y = TsConfig.getInstance().getStationY() + hd * Math.sin(trueHa);
        this.z = TsConfig.getInstance().getStationZ() + TsConfig.getInstance().getHi() - TsConfig.getInstance().getHr() + sd * Math.cos(topVa);

        // No TsConfig prefixes are applied on this path, unlike setCoordinate; the lambdas read x,
        // y and z when they run.
        if (isTest) {
            isTest = false;
            for (TsListener.TsTestListener tsTestListener : TsListener.getInstance().tsTestListeners) {
                ThreadPoolUtil.executeInMain(() -> tsTestListener.onTsTestSuccess(new Coordinate(this.x, this.y, this.z)));
            }
        } else {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateSuccess(new Coordinate(x, y, z)));
            }
        }
    }

    /**
     * 根据sd，使用上次记录的ha和va，计算坐标
     *
     * @param sd
     */
    public void setCoordinateBySd(double sd) {
        // Uses the raw angles from the last stored reading, which go through the face step again;
        // with no earlier reading both are 0.0.
        this.setCoordinateBySdHaVa(sd, this.originalHa, this.originalVa);
    }

    /**
     * 设置坐标测量失败
     *
     * @param exception
     */
    public void setCoordinateBySdHaVa(TsException exception) {
        // Failure counterpart of the coordinate calculation; like a result, it goes to the test
        // listeners once when isTest is set.
        setCoordinate(exception);
    }

    /**
     * 设置测量距离和角度
     *
     * @param sd
     * @param originalHa
     * @param originalVa
     */
    public void setSdAngles(double sd, double originalHa, double originalVa) {
        // Same face step as setCoordinateBySdHaVa, but it fills the hd and vd fields and leaves x,
        // y, z and isTest unchanged.
        this.originalHa = originalHa;
        this.originalVa = originalVa;
        this.clockwiseHa = this.originalHa;
        this.topVa = TsConfig.getInstance().isVerTopZero() ? originalVa : originalVa + Math.PI / 2d;

        this.sd = sd;
        if (topVa > Math.PI) {
            clockwiseHa += Math.PI;
            topVa = 2 * Math.PI - topVa;
        }
        while (clockwiseHa >= 2 * Math.PI) {
            clockwiseHa -= 2 * Math.PI;
        }

        // hd is always non-negative while vd keeps its sign: sd 10 with topVa π/3 gives hd about
        // 8.660 and vd 5.0, and topVa 2π/3 gives vd -5.0.
        hd = Math.abs(sd * Math.sin(topVa));
        vd = sd * Math.cos(topVa);

        for (TsListener.MeasSdAnglesListener measSdAnglesListener : TsListener.getInstance().measSdAnglesListeners) {
            ThreadPoolUtil.executeInMain(() -> measSdAnglesListener.onMeasSdAnglesSuccess(
                    this.originalHa,
                    this.originalVa,
                    this.sd,
                    this.clockwiseHa,
                    this.topVa,
                    this.hd,
                    this.vd
            ));
        }
    }

    /**
     * 设置测量距离和角度
     * 使用上次记录的角度
     *
     * @param sd
     */
    public void setSdAngles(double sd) {
        // Pairs a new distance with the angles last stored by any of the angle-setting methods.
        setSdAngles(sd, this.originalHa, this.originalVa);
    }

    /**
     * 距离角度测量失败
     *
     * @param exception
     */
    public void setSdAngles(TsException exception) {
        // Only sd-angle listeners are told; no field changes and isTest is left as it is.
        for (TsListener.MeasSdAnglesListener measSdAnglesListener : TsListener.getInstance().measSdAnglesListeners) {
            ThreadPoolUtil.executeInMain(() -> measSdAnglesListener.onMeasSdAnglesFailed(exception.getDescription(), exception.getOriginal()));
        }
    }

    /**
     * 设置测量距离、角度、坐标
     *
     * @param sd
     * @param ha
     * @param va
     * @param x
     * @param y
     * @param z
     */
    public void setSdAnglesCoordinate(double sd, double ha, double va, double x, double y, double z) {
        // Listeners are queued in three groups in this order: sd-angle, then coordinate or test
        // (setCoordinate consumes isTest), then combined. The combined group gets x, y and z after
        // setCoordinate's prefix handling, not the raw arguments.
        this.setSdAngles(sd, ha, va);
        this.setCoordinate(x, y, z);

        for (TsListener.MeasSdAnglesCoordinateListener measSdAnglesCoordinateListener : TsListener.getInstance().measSdAnglesCoordinateListeners) {
            ThreadPoolUtil.executeInMain(() -> measSdAnglesCoordinateListener.onMeasSdAnglesCoordinateSuccess(
                    this.originalHa,
                    this.originalVa,
                    this.sd,
                    this.clockwiseHa,
                    this.topVa,
                    this.hd,
                    this.vd,
                    this.x,
                    this.y,
                    this.z
            ));
        }
    }

    /**
     * 测量距离、角度、坐标失败
     *
     * @param exception
     */
    public void setSdAnglesCoordinate(TsException exception) {
        // Same three groups as the combined result: sd-angle, coordinate or test, then these.
        this.setSdAngles(exception);
        // This call is the one that consumes isTest, so in test mode the failure goes to test
        // listeners instead of coordinate listeners.
        this.setCoordinate(exception);
        for (TsListener.MeasSdAnglesCoordinateListener measSdAnglesCoordinateListener : TsListener.getInstance().measSdAnglesCoordinateListeners) {
            ThreadPoolUtil.executeInMain(() -> measSdAnglesCoordinateListener.onMeasSdAnglesCoordinateFailed(exception.getDescription(), exception.getOriginal()));
        }
    }

    /**
     * 读取角度
     *
     * @param originalHa
     * @param originalVa
     */
    public void readAngles(double originalHa, double originalVa) {
        // Fills only the angle fields with the face step applied; sd, hd, vd and the coordinate
        // stay as they were.
        this.originalHa = originalHa;
        this.originalVa = originalVa;
        this.clockwiseHa = this.originalHa;
        this.topVa = TsConfig.getInstance().isVerTopZero() ? originalVa : originalVa + Math.PI / 2d;

        if (topVa > Math.PI) {
            clockwiseHa += Math.PI;
            topVa = 2 * Math.PI - topVa;
        }

        while (clockwiseHa >= 2 * Math.PI) {
            clockwiseHa -= 2 * Math.PI;
        }

        for (TsListener.ReadAnglesListener readAnglesListener : TsListener.getInstance().readAnglesListeners) {
            ThreadPoolUtil.executeInMain(() -> readAnglesListener.onReadAnglesSuccess(this.originalHa, this.originalVa, this.clockwiseHa, this.topVa));
        }
    }

    /**
     * 读取角度失败
     *
     * @param exception
     */
    public void readAngles(TsException exception) {
        // Failure goes only to read-angle listeners and changes no field.
        for (TsListener.ReadAnglesListener readAnglesListener : TsListener.getInstance().readAnglesListeners) {
            ThreadPoolUtil.executeInMain(() -> readAnglesListener.onReadAnglesFailed(exception.getDescription(), exception.getOriginal()));
        }
    }

    /**
     * 设置测量的实际坐标
     *
     * @param x
     * @param y
     * @param z
     */
    public void setCoordinate(double x, double y, double z) {
        // For each axis, a null or empty prefix, or a value that is negative or NaN (both make !(v
        // >= 0) true), keeps the value as it is; otherwise the prefix is put in front of the value
        // formatted to 4 decimals and the string parsed back. If the formatter gives "512345.1235"
        // and the prefix is "38", the stored value is 38512345.1235.
        try {
            if (StringUtils.isEmpty(TsConfig.getInstance().getPrefixX()) || !(x >= 0)) {
                this.x = x;
            } else {
                this.x = Double.parseDouble(TsConfig.getInstance().getPrefixX() + CoordUtil.formatDouble2String(x, 4));
            }

            if (StringUtils.isEmpty(TsConfig.getInstance().getPrefixY()) || !(y >= 0)) {
                this.y = y;
            } else {
                this.y = Double.parseDouble(TsConfig.getInstance().getPrefixY() + CoordUtil.formatDouble2String(y, 4));
            }

            if (StringUtils.isEmpty(TsConfig.getInstance().getPrefixZ()) || !(z >= 0)) {
                this.z = z;
            } else {
                this.z = Double.parseDouble(TsConfig.getInstance().getPrefixZ() + CoordUtil.formatDouble2String(z, 4));
            }

            // isTest is tested and reset only after all three axes parse, so a parse failure
            // reaches the catch with the flag still set.
            if (isTest) {
                isTest = false;
                for (TsListener.TsTestListener tsTestListener : TsListener.getInstance().tsTestListeners) {
                    ThreadPoolUtil.executeInMain(() -> tsTestListener.onTsTestSuccess(new Coordinate(this.x, this.y, this.z)));
                }
            } else {
                for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                    ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateSuccess(new Coordinate(this.x, this.y, this.z)));
                }
            }
        } catch (Exception ex) {
            if (isTest) {
                isTest = false;
                for (TsListener.TsTestListener tsTestListener : TsListener.getInstance().tsTestListeners) {
                    ThreadPoolUtil.executeInMain(() -> tsTestListener.onTsTestFailed(ex.getMessage(), ex.getMessage()));
                }
            } else {
                for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                    ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed(ex.getMessage(), ex.getMessage()));
                }
            }
        }
    }

    /**
     * 坐标测量失败
     *
     * @param exception
     */
    public void setCoordinate(TsException exception) {
        // Failure counterpart of setCoordinate: consumes a set isTest flag in the same way and
        // passes the exception's description and original text.
        if (isTest) {
            isTest = false;
            for (TsListener.TsTestListener tsTestListener : TsListener.getInstance().tsTestListeners) {
                ThreadPoolUtil.executeInMain(() -> tsTestListener.onTsTestFailed(exception.getDescription(), exception.getOriginal()));
            }
        } else {
            for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
                ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed(exception.getDescription(), exception.getOriginal()));
            }
        }
    }

    public boolean isSupportMotor() {
        return isSupportMotor;
    }

    /**
     * Static and unsynchronized; it re-reads lastTsType on every call, and because instanceof also
     * accepts subclasses, a cached object of a subclass of the wanted class is kept. Switching on
     * an enum means a null lastTsType throws NullPointerException here.
     */
    public static BradeLio getInstance() {
        switch (TsConfig.getInstance().lastTsType) {
            case TOTAL_STATION_LEICA4:
                if (!(bradeLioInstance instanceof Leica4))
                    bradeLioInstance = new Leica4();
                break;
            case TOTAL_STATION_LEICA_TPS:
                if (!(bradeLioInstance instanceof LeicaTPS))
                    bradeLioInstance = new LeicaTPS();
                break;
            case TOTAL_STATION_TOPCON:
                if (!(bradeLioInstance instanceof Topcon))
                    bradeLioInstance = new Topcon();
                break;
            case TOTAL_STATION_TOPCON2:
                if (!(bradeLioInstance instanceof Topcon2))
                    bradeLioInstance = new Topcon2();
                break;
            case TOTAL_STATION_SOUTH_5XX_ANDROID_BT:
                if (!(bradeLioInstance instanceof South5XX))
                    bradeLioInstance = new South5XX();
                break;
            case TOTAL_STATION_SOUTH:
                if (!(bradeLioInstance instanceof South))
                    bradeLioInstance = new South();
                break;
            case TOTAL_STATION_SOUTH2:
                if (!(bradeLioInstance instanceof South2))
                    bradeLioInstance = new South2();
                break;
            case TOTAL_STATION_SOUTH3:
                if (!(bradeLioInstance instanceof South3))
                    bradeLioInstance = new South3();
                break;
            case TOTAL_STATION_SOUTH4:
                if (!(bradeLioInstance instanceof South4))
                    bradeLioInstance = new South4();
                break;
            case TOTAL_STATION_SOUTH5:
                if (!(bradeLioInstance instanceof South5))
                    bradeLioInstance = new South5();
                break;
            case TOTAL_STATION_SOKKIA:
                if (!(bradeLioInstance instanceof Sokkia))
                    bradeLioInstance = new Sokkia();
                break;
            case TOTAL_STATION_SANDING:
                if (!(bradeLioInstance instanceof Sanding))
                    bradeLioInstance = new Sanding();
                break;
            case TOTAL_STATION_SANDING2:
                if (!(bradeLioInstance instanceof Sanding2))
                    bradeLioInstance = new Sanding2();
                break;
            case TOTAL_STATION_FOIF:
                if (!(bradeLioInstance instanceof Foif))
                    bradeLioInstance = new Foif();
                break;
            case TOTAL_STATION_FOIF2_SD:
                if (!(bradeLioInstance instanceof Foif2))
                    bradeLioInstance = new Foif2();
                break;
            case TOTAL_STATION_FOIF3:
                if (!(bradeLioInstance instanceof Foif3))
                    bradeLioInstance = new Foif3();
                break;
            case TOTAL_STATION_FOIF4_SD:
                if (!(bradeLioInstance instanceof Foif4))
                    bradeLioInstance = new Foif4();
                break;
            case TOTAL_STATION_FOIF_MOTOR:
                if (!(bradeLioInstance instanceof FoifMotor))
                    bradeLioInstance = new FoifMotor();
                break;
            case TOTAL_STATION_FOIF_ANDROID:
                if (!(bradeLioInstance instanceof FoifAndroid))
                    bradeLioInstance = new FoifAndroid();
                break;
            case TOTAL_STATION_PENTAX_X100:
                if (!(bradeLioInstance instanceof PentaxX100))
                    bradeLioInstance = new PentaxX100();
                break;
            case TOTAL_STATION_PENTAX:
                if (!(bradeLioInstance instanceof Pentax1))
                    bradeLioInstance = new Pentax1();
                break;
            case TOTAL_STATION_PENTAX2:
                if (!(bradeLioInstance instanceof Pentax2))
                    bradeLioInstance = new Pentax2();
                break;
            case TOTAL_STATION_PENTAX_ATX:
                if (!(bradeLioInstance instanceof PentaxATX))
                    bradeLioInstance = new PentaxATX();
                break;
            case TOTAL_STATION_GEOMAX:
                if (!(bradeLioInstance instanceof GeoMax))
                    bradeLioInstance = new GeoMax();
                break;
            case TOTAL_STATION_GEOMAX2:
                if (!(bradeLioInstance instanceof GeoMax2))
                    bradeLioInstance = new GeoMax2();
                break;
            case TOTAL_STATION_GEOMAX_ZT30:
            // Both types map to one class, so switching between them keeps the same object and all
            // its field values.
            case TOTAL_STATION_GEOMAX_ZT30_PRO:
                if (!(bradeLioInstance instanceof GeoMaxZt30))
                    bradeLioInstance = new GeoMaxZt30();
                break;
            case TOTAL_STATION_GEOMAX_ZT10_ZT16:
                if (!(bradeLioInstance instanceof GeoMaxZt10))
                    bradeLioInstance = new GeoMaxZt10();
                break;
            case TOTAL_STATION_MOXING_MT20:
                if (!(bradeLioInstance instanceof MoxingMt20))
                    bradeLioInstance = new MoxingMt20();
                break;
            case TOTAL_STATION_GEOMAX_ZOOM75:
                if (!(bradeLioInstance instanceof GeoMax75))
                    bradeLioInstance = new GeoMax75();
                break;
            case TOTAL_STATION_GEOMAX_ZOOM95:
                if (!(bradeLioInstance instanceof GeoMax95))
                    bradeLioInstance = new GeoMax95();
                break;
            case TOTAL_STATION_KOLIDA:
                if (!(bradeLioInstance instanceof Kolida))
                    bradeLioInstance = new Kolida();
                break;
            case TOTAL_STATION_KOLIDA2:
                if (!(bradeLioInstance instanceof Kolida2))
                    bradeLioInstance = new Kolida2();
                break;
            case TOTAL_STATION_NIKON:
                if (!(bradeLioInstance instanceof Nikon))
                    bradeLioInstance = new Nikon();
                break;
            case TOTAL_STATION_NIKON_SET:
                if (!(bradeLioInstance instanceof NikonSET))
                    bradeLioInstance = new NikonSET();
                break;
            case TOTAL_STATION_GOWIN:
                if (!(bradeLioInstance instanceof GoWin))
                    bradeLioInstance = new GoWin();
                break;
            case TOTAL_STATION_BOIF:
                if (!(bradeLioInstance instanceof Boif))
                    bradeLioInstance = new Boif();
                break;
            case TOTAL_STATION_RUIDE:
                if (!(bradeLioInstance instanceof Ruide))
                    bradeLioInstance = new Ruide();
                break;
            case TOTAL_STATION_RUIDE2:
                if (!(bradeLioInstance instanceof Ruide2))
                    bradeLioInstance = new Ruide2();
                break;
            case TOTAL_STATION_RUIDE_ANDROID:
                if (!(bradeLioInstance instanceof RuideAndroid))
                    bradeLioInstance = new RuideAndroid();
                break;
            case TOTAL_STATION_THINRAD:
                if (!(bradeLioInstance instanceof Thinrad))
                    bradeLioInstance = new Thinrad();
                break;
            case TOTAL_STATION_THINRAD2:
                if (!(bradeLioInstance instanceof Thinrad2))
                    bradeLioInstance = new Thinrad2();
                break;
            case TOTAL_STATION_QIANTU:
                if (!(bradeLioInstance instanceof Qiantu))
                    bradeLioInstance = new Qiantu();
                break;
            case TOTAL_STATION_QIANTU2:
                if (!(bradeLioInstance instanceof Qiantu2))
                    bradeLioInstance = new Qiantu2();
                break;
            case TOTAL_STATION_ZHD:
                if (!(bradeLioInstance instanceof Zhd))
                    bradeLioInstance = new Zhd();
                break;
            case TOTAL_STATION_ZHD_ANDROID:
                if (!(bradeLioInstance instanceof ZhdAndroid))
                    bradeLioInstance = new ZhdAndroid();
                break;
            case TOTAL_STATION_LEICA_GEOCOM:
            // Two types share one class here, so switching between them does not construct a new
            // instance.
            case TOTAL_STATION_THINRAD_MOTOR:
                if (!(bradeLioInstance instanceof LeicaGeoCom))
                    bradeLioInstance = new LeicaGeoCom();
                break;
            case TOTAL_STATION_SOKKIA_MOTOR:
                if (!(bradeLioInstance instanceof SokkiaMotor))
                    bradeLioInstance = new SokkiaMotor();
                break;
            case TOTAL_STATION_JOHANNA:
                if (!(bradeLioInstance instanceof Johanna))
                    bradeLioInstance = new Johanna();
                break;
            case TOTAL_STATION_GEODIMETER:
                if (!(bradeLioInstance instanceof Geodimeter))
                    bradeLioInstance = new Geodimeter();
                break;
            case TOTAL_STATION_GEODIMETER2:
                if (!(bradeLioInstance instanceof Geodimeter2))
                    bradeLioInstance = new Geodimeter2();
                break;
            case TOTAL_STATION_SITUOLI:
                if (!(bradeLioInstance instanceof Situoli))
                    bradeLioInstance = new Situoli();
                break;
            case TOTAL_STATION_MATO:
            // Three types share one class, so switching among them keeps the existing object.
            case TOTAL_STATION_BOIF_TONGLI:
            case TOTAL_STATION_BEIYI_SURVEY:
                if (!(bradeLioInstance instanceof Mato))
                    bradeLioInstance = new Mato();
                break;
            case TOTAL_STATION_MATO_2:
                if (!(bradeLioInstance instanceof Mato2))
                    bradeLioInstance = new Mato2();
                break;
            case TOTAL_STATION_TRIMBLE_C:
                if (!(bradeLioInstance instanceof Trimble))
                    bradeLioInstance = new Trimble();
                break;
            case TOTAL_STATION_NEWMAP:
                if (!(bradeLioInstance instanceof NewMap))
                    bradeLioInstance = new NewMap();
                break;
            case TOTAL_STATION_HUACE:
                if (!(bradeLioInstance instanceof Huace))
                    bradeLioInstance = new Huace();
                break;
            case TOTAL_STATION_TJOP:
                if (!(bradeLioInstance instanceof Tjop))
                    bradeLioInstance = new Tjop();
                break;
            case TOTAL_STATION_BJ_BOIF:
                if (!(bradeLioInstance instanceof BeijingBoif))
                    bradeLioInstance = new BeijingBoif();
                break;
            case TOTAL_STATION_HAIYUN_BOIF:
                if (!(bradeLioInstance instanceof HaiYunBoif))
                    bradeLioInstance = new HaiYunBoif();
                break;
            case TOTAL_STATION_UFO_T5:
                if (!(bradeLioInstance instanceof UFO_T5))
                    bradeLioInstance = new UFO_T5();
                break;
            case TOTAL_STATION_BOXIN:
                if (!(bradeLioInstance instanceof BoXin))
                    bradeLioInstance = new BoXin();
                break;
            case TOTAL_STATION_FOCUS:
                if (!(bradeLioInstance instanceof Focus35))
                    bradeLioInstance = new Focus35();
                break;
            case TOTAL_STATION_SITUOLI_R3:
                if (!(bradeLioInstance instanceof Situoli_R3))
                    bradeLioInstance = new Situoli_R3();
                break;
            case TOTAL_STATION_ALPHA_T:
                if (!(bradeLioInstance instanceof AlphaT))
                    bradeLioInstance = new AlphaT();
                break;
            case TOTAL_STATION_ALPHA_ANDROID:
                if (!(bradeLioInstance instanceof AlphaAndroid))
                    bradeLioInstance = new AlphaAndroid();
                break;
            case TOTAL_STATION_TRIMBLE_S8:
                if (!(bradeLioInstance instanceof TrimbleS8))
                    bradeLioInstance = new TrimbleS8();
                break;
            case TOTAL_STATION_TRIMBLE_TPCOM:
                if (!(bradeLioInstance instanceof TrimbleTPCOM))
                    bradeLioInstance = new TrimbleTPCOM();
                break;
            // Any lastTsType without a case of its own, including any enum constant not listed
            // above, gets this class.
            default:
                if (!(bradeLioInstance instanceof Leica3))
                    bradeLioInstance = new Leica3();
                break;
        }
        // A newly constructed instance has also set TsConfig's vertical-zero-at-top flag back to
        // true in its constructor.
        return bradeLioInstance;
    }
}
