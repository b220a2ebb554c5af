/*
 * Drives a total station over the GeoCom ASCII protocol. Each request method builds a command from
 * a TsCmd template, the transaction id from getTrId and the parameters, sends it with
 * sendString2Ts, and sets the inherited state field to the step whose reply it awaits.
 * processSentence parses each reply of the form %R1P,0,id:code,params and handles battery replies
 * by their id. For any other reply it switches on state, either sending the next command and
 * advancing state, or finishing by saving TsConfig and calling the matching TsListener callbacks
 * on the main thread. The temp fields carry a request's arguments across those steps. The
 * capability flags are cleared when a reply returns code 27, which moves later requests onto
 * read-angles-then-relative-move paths. A single state field tracks progress, so a request started
 * while another awaits its reply takes over the handling of that reply.
 */
package com.solravo.bradelio.protocol.leica_geocom;

import android.util.Log;

import blankj.utilcode.util.StringUtils;
import blankj.utilcode.util.ToastUtils;
import blankj.utilcode.util.Utils;

import cn.liuyanbing.surveyor.model.util.CUtil;

import com.solravo.coordlib.model.Coordinate;
import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.R;
import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsCmd;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.AimModeEnum;
import com.solravo.bradelio.enums.EdmModeEnum;
import com.solravo.bradelio.enums.InclineTypeEnum;
import com.solravo.bradelio.enums.PrismTypeEnum;
import com.solravo.bradelio.enums.ScreenModeEnum;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.bradelio.util.TsUtil;
import com.solravo.utils.ThreadPoolUtil;
import com.jallevik.authenticationlibrary.AuthenticationLibrary;
import com.jallevik.authenticationlibrary.SECURITY_CONTEXT;
import com.jallevik.authenticationlibrary.SequenceNumberGenerator;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import bradelio.Rstring;

/**
 * Shared by several instrument classes: the code branches on BradeLio.getInstance() being
 * GeoMax75, GeoMax95, LeicaTPS or LeicaGeoCom. state, isTest, the tempHr, tempPrismType and
 * tempAimMode style fields and the listener helpers such as setCoordinate and setSdAngles are
 * inherited from BradeLio.
 */
public abstract class LeicaGeoComInterface extends BradeLio {
    /**
     * Set in state 29 when the reported instrument name starts with "TCA2003". When true, states
     * 91 and 94 always send "1" as the measurement setting, whatever the prism.
     */
    private boolean isGeoCom2003 = false;//是否是GeoCom2003
	/**
	 * Starts true. It is cleared when a reply carries code 27 in states 1, 10, 106, 109, 111, 114,
	 * 118 or 120, and nothing here sets it back. While it is false, aiming and face changes first
	 * read the current angles and then send a relative move instead of one absolute turn.
	 */
	private boolean isGeoComActivate = true;//GeoCom端口是否激活
	/**
	 * Set in state 29 from the name prefixes TS30 through MS60. It makes states 91 and 94 send
	 * "13" or "14" instead of "2" or "1".
	 */
	private boolean isSupportIRPrecise = false;//是否支持精测模式（TS30/TS50/TS60等）
	/**
	 * Cleared on code 27 after a relative move (states 107, 110, 119, 122) or the offset move of
	 * state 114. Once both this flag and isGeoComActivate are false, requestMotorTurnToTarget and
	 * requestMotorMeasCoord report failure without sending anything.
	 */
	private boolean isSupport6007 = true;//是否支持马达自动瞄准角度的GeoCom命令
	/**
	 * Chooses between the two measurement command pairs. While true, requestMeasCoord uses states
	 * 1 then 5 and requestMeasSdAngles uses state 10. After code 27 in state 1 or 10 it is cleared
	 * together with isGeoComActivate, and the two-step commands of states 2→6 and 12→13 are used
	 * from then on.
	 */
	private boolean isSupport17017 = true;//是否支持17017获取坐标参数，GeoComActivate未激活得不支持该参数
	/**
	 * Arguments of the request in flight, stored here so the reply states can use them after
	 * several round trips.
	 */
	private String tempPrismName = "";
	private boolean tempIsFace1 = true;
	private boolean tempIsMeasureDist = true;
	private boolean tempIsReAiming = false;
	/**
	 * Filled by requestMotorMeasDist with the instrument height already added to Z, so the aiming
	 * maths in motorMeasDistAim2Target and state 108 uses it unchanged.
	 */
	private Coordinate tempStation = new Coordinate();
	/**
	 * requestMotorMeasDist stores the target with the reflector height added to Z.
	 * requestMotorTurnToTarget stores the caller's coordinate as given, for the code 27 retry in
	 * state 118.
	 */
	private Coordinate tempTarget = new Coordinate();
	private double tempAngleDifference;
	/**
	 * Count passed to requestMotorMeasDist. Zero aims at once; a larger value re-measures or first
	 * moves off target.
	 */
	private int tempTimes = 0;
	private boolean tempIsMeasureCoord = true;
	private boolean tempIsAim = false;
	/**
	 * Raw angles from requestMotorTurnToAngles, kept unnormalised. State 121 uses them as the
	 * relative-move goal, and the code 27 retry in state 120 uses them to call the method again.
	 */
	private double tempTurnToHa;
	private double tempTurnToVa;
	/**
	 * Counts code 1285 replies in states 6 and 13. State 2 resets it before the first read of
	 * state 6, and state 12 before the first read of state 13.
	 */
	private int readCoordCount = 0;

    /**
     * Advertises the capabilities inherited from BradeLio that this protocol supports. It also
     * sets isAck false.
     */
    public LeicaGeoComInterface() {
        this.isSupportCoordinate = true;
		this.isAck = false;
		this.isSupportPowerOff = true;
        this.isShowEdmSetting = true;
		this.isSupportMotor = true;
		this.isSupportEditHr = true;
    }

    /**
     * The same generator is handed to AuthenticationLibrary during the GeoMax handshake in states
     * 101 and 103. Later transaction ids are then drawn from it by getTrId and getBatteryTrId.
     */
    private final SequenceNumberGenerator seqNumGen = new SequenceNumberGenerator();//仪器认证等使用的序号

	/**
	 * The returned id is appended to every command template before the colon. For GeoMax75 and
	 * GeoMax95 it is the generator's next number. A -1 from the generator shows a
	 * reconnect-and-reauthenticate toast and is still returned, so that command goes out with -1.
	 * All other instruments always use 0.
	 */
	@Override
	public int getTrId() {
		if ((BradeLio.getInstance() instanceof GeoMax75) || (BradeLio.getInstance() instanceof GeoMax95)) {
			int TrId = seqNumGen.getNextSequenceNumber();
			if (TrId == -1) {
				ToastUtils.showShort("请重新连接仪器，重新认证");
				return -1;
			} else {
				return TrId;
			}
		} else {
			return 0;
		}
	}

    /**
     * -2 means no battery reply is awaited. queryBattery replaces it with a fresh id, and
     * processSentence puts -2 back once the matching reply arrives.
     */
    private int batteryTrId = -2;

    /**
     * Non-GeoMax instruments use 1 here while getTrId gives 0 for every other command. A battery
     * reply can therefore be told apart by its id alone, without touching state. For example, a
     * reply "%R1P,0,1:0,a,b,c" matches; one with id 0 goes to the state switch.
     */
    private int getBatteryTrId() {
        if ((BradeLio.getInstance() instanceof GeoMax75) || (BradeLio.getInstance() instanceof GeoMax95)) {
            int TrId = seqNumGen.getNextSequenceNumber();
            if (TrId == -1) {
                ToastUtils.showShort("请重新连接仪器，重新认证");
                return -1;
            } else {
                return TrId;
            }
        } else {
            return 1;
        }
    }

	/**
	 * GeoMax models send init_1 without an id and start the authentication handshake in state 101,
	 * which reaches state 29 through 102. Other models go straight to 29. From 29, states 30, 32,
	 * 33, 34, 35, 36, 37 and 38 each read one setting and send the next query, so the chain runs
	 * to the end even when single reads fail.
	 */
	@Override
	public void init() {
		if ((BradeLio.getInstance() instanceof GeoMax75) || (BradeLio.getInstance() instanceof GeoMax95)) {
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_1"));
			state = 101;
		} else {
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_2") + getTrId() + ":" + "\r\n");
			state = 29;
		}
	}

	/**
	 * isTest is cleared here; requestTest sets it again afterwards. With 17017 support the reply
	 * goes to state 1 and then 5. Without it, state 2 is followed by state 6, which retries up to
	 * the count kept in readCoordCount.
	 */
	@Override
	public void requestMeasCoord() {
		isTest = false;
		if (isSupport17017) {
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_1") + getTrId() + ":2\r\n");
			state = 1;
		} else {
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_2") + getTrId() + ":" + 1 +
					"," +
					1 + "\r\n");
			state = 2;
		}
	}

	/**
	 * Same split as requestMeasCoord. States 10 and 12/13 parse horizontal angle, vertical angle
	 * and slope distance from the first three parameters and pass them to setSdAngles.
	 */
	@Override
	public void requestMeasSdAngles() {
		if (isSupport17017) {
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_1") + getTrId() + ":2\r\n");
			state = 10;
		} else {
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_2") + getTrId() + ":" + 1
					+ "," +
					1 + "\r\n");
			state = 12;
		}
	}

	/**
	 * Prepares the instrument before measuring. User prisms are first defined (state 90), then
	 * selected by name (91), then given a measurement setting (89) and an ATR switch (9), and
	 * state 9 starts requestMeasSdAngles. Listed prisms start at 91, and reflectorless targets
	 * jump to 9. A failure at 90, 91 or 89 ends the chain through setSdAngles.
	 */
	@Override
	public void requestMeasSdAnglesExact(boolean isAtrOn, PrismTypeEnum prismType, String prismName,
	                                     double userAbsConstant) {
		tempAimMode = isAtrOn?AimModeEnum.AIM_MODE_AUTO:AimModeEnum.AIM_MODE_MANUAL;
		tempPrismType = prismType;
		tempPrismName = prismName;
		tempUserAbsConstant = userAbsConstant;
		if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
			// The user's absolute constant, in millimetres, is shifted by 34.4 and sent in metres
			// with five decimals. For example, -30 becomes (-30 + 34.4) / 1000 = 0.0044, formatted
			// "0.00440". State 35 applies the reverse conversion.
			String leicaConstant = CoordUtil.formatDouble2String((tempUserAbsConstant + 34.4) / 1000, 5);
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_exact_1") + getTrId() + ":\"" + tempPrismName + "\"," +leicaConstant +",1,\"bingce\"\r\n");
			state = 90;
			updateStatus("自定义棱镜：" + tempPrismName);
		} else {
			if (prismType == PrismTypeEnum.ANY_SURFACE || prismType == PrismTypeEnum.PRISM_USER_ANY_SURFACE) {
				sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_exact_2") + getTrId() + ":" + 1 + "\r\n");
				state = 9;
				updateStatus("切换到免棱镜");
			} else {
				// Types without a case, PRISM_ROUND among them, send "0".
				String typeValue = "0";
				switch (prismType) {
					case PRISM_MINI:
						typeValue = "1";
						break;
					case PRISM_TAPE:
						typeValue = "2";
						break;
					case PRISM_360:
						typeValue = "3";
						break;
					case PRISM_360_MINI:
						typeValue = "4";
						break;
				}
				sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_exact_3") + getTrId() + ":" + typeValue + "\r\n");
				state = 91;
				updateStatus("切换到棱镜");
			}
		}
	}

	@Override
	public void requestMeasSdAnglesCoordinate() {
		//Leica暂无该功能
	}

	@Override
	public void stopMeasure() {
		//Leica暂无该功能
	}
	/**
	 * isTest is set after the dispatch because requestMeasCoord, called for LeicaTPS, clears it
	 * first. Setting it earlier would leave it false.
	 */
	@Override
	public void requestTest() {
		if (BradeLio.getInstance() instanceof LeicaTPS) {
			requestMeasCoord();
		} else if ((BradeLio.getInstance() instanceof LeicaGeoCom)) {
			requestChangeFace();
		} else if (BradeLio.getInstance() instanceof GeoMax75) {
			requestChangeFace();
		} else if (BradeLio.getInstance() instanceof GeoMax95) {
			requestChangeFace();
		}
		isTest = true;
	}

	/**
	 * state is left untouched. The reply is recognised by batteryTrId before the state switch, so
	 * a query sent in the middle of another sequence does not disturb it.
	 */
	@Override
	public void queryBattery() {
        batteryTrId = getBatteryTrId();
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_query_battery_1") + batteryTrId + ":\r\n");
	}

	@Override
	public void queryAngles() {
		//该仪器暂无该功能
	}

	@Override
	public void powerOff() {
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_power_off_1") + getTrId() + ":0\r\n");
	}

	/**
	 * State 56 first reads the current target type, so state 57 knows whether to store the height
	 * as the reflectorless or the reflector height.
	 */
	@Override
	public void requestChangeHr(double hr) {
		tempHr = hr;
		state = 56;
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_change_hr_1") + getTrId() + ":" + "\r\n");
	}

	/**
	 * Handled in state 24. Codes 5, 778 and 3081 report the switch as unsupported; any other
	 * non-zero code calls no listener.
	 */
	@Override
	public void requestSwitchLaser(boolean isOn) {
		tempLaserIsOn = isOn;
		state = 24;
		String onOffValue;
		if (isOn) {
			onOffValue = "1";
		} else {
			onOffValue = "0";
		}
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_switch_laser_1") + getTrId() + ":" + onOffValue + "\r\n");
	}

	@Override
	public void requestSwitchLdp(boolean isOn) {
		//该品牌无该功能
	}

	@Override
	public void requestSetLdpLightPercent(int lightPercent) {
		//该品牌无该功能
	}

	/**
	 * The requested mode is kept in tempAimMode and saved to TsConfig only when state 80 sees code
	 * 0.
	 */
	@Override
	public void requestSwitchAtr(boolean isOn) {
		tempAimMode = isOn ? AimModeEnum.AIM_MODE_AUTO : AimModeEnum.AIM_MODE_MANUAL;
		state = 80;
		String s = "0";
		if (isOn) {
			s = "1";
		}
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_switch_atr_1") + getTrId() + ":" + s + "\r\n");
	}

	/**
	 * With an activated port a single command changes face and state 111 reports the result. Code
	 * 27 there clears the flag and calls this method again. That takes the second path, which
	 * reads the angles (112) and then sends a relative half-turn (113).
	 */
	@Override
	public void requestChangeFace() {
		if (isGeoComActivate)
		{
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_change_face_1") + getTrId() + ":0,0,0\r\n");
			state = 111;
		}
		else
		{
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_change_face_2") + getTrId() + ":1\r\n");
			state = 112;
			updateStatus(StringUtils.getString(R.string.read_angles));
		}
	}

	/**
	 * The switch falls through from DUAL into SINGLE, so both send "1"; every other value, such as
	 * OFF, sends "0". State 37 reads "1" back as DUAL only.
	 */
	@Override
	public void requestChangeIncline(InclineTypeEnum inclineType) {
		tempInclineType = inclineType;
		state  = 88;
		String typeValue = "0";
		switch (inclineType) {
			case DUAL:
			case SINGLE:
                typeValue ="1";
		}
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_change_incline_1") + getTrId() + ":" + typeValue + "\r\n");
	}

	/**
	 * State 68 confirms the switch and then sends the stored reflector height for the new type.
	 * State 71 saves that height as the current one.
	 */
	@Override
	public void requestSwitchTargetType(TargetTypeEnum targetType) {
		tempTargetType = targetType;
        String typeValue = "0";
		if (targetType == TargetTypeEnum.REFLECTOR_LESS){
			typeValue = "1";
		}
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_switch_target_1") + getTrId() + ":" + typeValue + "\r\n");
		state = 68;
	}

	/**
	 * Each prism type maps to its own instrument code. Types without a case, PRISM_USER_TAPE and
	 * PRISM_ROUND among them, send 0. State 60 accepts codes 0, 3081 and 2 as success.
	 */
	@Override
	public void requestChangePrismType(PrismTypeEnum prismType, double userAbsConstant) {
		tempPrismType = prismType;
		String reflectorlessCmd,prismCmd;
		reflectorlessCmd = TsCmd.getCmd("ts_cmd_leica_geocom_request_change_prism_1");
		prismCmd = TsCmd.getCmd("ts_cmd_leica_geocom_request_change_prism_2");
		switch (prismType) {
			case ANY_SURFACE:
                sendString2Ts(reflectorlessCmd + getTrId() + ":" + 1 + "\r\n");
                break;
			case PRISM_MINI:
                sendString2Ts(prismCmd + getTrId() + ":1\r\n");
                break;
			case PRISM_360:
                sendString2Ts(prismCmd + getTrId() + ":3\r\n");
                break;
			case PRISM_TAPE:
                sendString2Ts(prismCmd + getTrId() + ":2\r\n");
                break;
			case PRISM_360_MINI:
                sendString2Ts(prismCmd + getTrId() + ":7\r\n");
                break;
			case PRISM_USER_ROUND:
                sendString2Ts(prismCmd + getTrId() + ":9\r\n");
                break;
			default:
                sendString2Ts(prismCmd + getTrId() + ":0\r\n");
        }
		state = 60;
	}

	@Override
	public void requestSetTargetPrismEdmModeAverageCount(TargetTypeEnum targetType, PrismTypeEnum prismType, EdmModeEnum edmMode, int edmAvgTimes) {
        //该品牌无该功能
	}

	@Override
	public void requestSwitchSingleContinuous(boolean isContinuous) {
		// The target type is read first (the query of init state 30); state 66 reads it from the
		// reply's first parameter.
		this.tempIsContinuous = isContinuous;
		state = 66;
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_6") + getTrId() + ":" + "\r\n");
	}

	/**
	 * Starts the chain 47→48→49→50. Each step proceeds only on code 0; any other code stops the
	 * chain without calling a listener. State 48 writes the station from TsConfig, and state 49
	 * rewrites the horizontal angle with the stored angle difference removed.
	 */
	@Override
	public void requestSetupStation() {
		sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_setup_station_1") + getTrId() + ":3,1\r\n");
		state = 47;
	}

	/**
	 * Locale.US keeps the decimal separator a dot whatever the device locale, and ten decimals are
	 * sent; 1.5 becomes "1.5000000000".
	 */
	@Override
	public void requestChangeHa(double ha) {
		tempHa = ha;
		sendString2Ts(String.format(Locale.US, TsCmd.getCmd("ts_cmd_leica_geocom_request_change_ha_1") + getTrId() + ":"
				+ "%.10f\r\n", ha));
		state = 86;
	}

	/**
	 * The target is copied into the preset target and hr into TsConfig, because state 116 reads
	 * both after fetching the station. The request goes ahead if either flag is still set. After
	 * both have been cleared it fails at once through setCoordinate.
	 */
	@Override
	public void requestMotorTurnToTarget(Coordinate target, double hr, boolean aim) {
		tempTarget = target;
		tempHr = hr;
		tempIsAim = aim;
		if(isGeoComActivate || isSupport6007)
		{
			setPresetTarget(new Coordinate(target.getX(),target.getY(),target.getZ()));
			TsConfig.getInstance().setHr(hr);
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_target_1") + getTrId() + ":" + "\r\n");
			state = 116;
		}
		else
		{
			String s = "GeoCom端口未激活，请联系客服";
			updateStatus(s);
			setCoordinate(new TsException(s, ""));
		}
	}

	/**
	 * This method checks only isGeoComActivate. The activated path sends one absolute turn (state
	 * 120). The other reads the angles (121) and then turns relatively (122).
	 */
	@Override
	public void requestMotorTurnToAngles(double ha, double va, boolean aim) {
		tempTurnToHa = ha;
		tempTurnToVa = va;
		tempIsAim = aim;
		if (isGeoComActivate)
		{
			// Both angles are wrapped into [0, 2π) before sending. For example, ha = -0.3 becomes
			// 5.983 and 7.0 becomes 0.717.
			double ha1 = ha;
			double va1 = va;
			while (va1 < 0)
				va1 += 2 * Math.PI;
			while (va1 >= 2 * Math.PI)
				va1 -= 2 * Math.PI;
			while (ha1 < 0)
				ha1 += 2 * Math.PI;
			while (ha1 >= 2 * Math.PI)
				ha1 -= 2 * Math.PI;
			// The doubles are concatenated with Java's default formatting, so all their digits are
			// sent.
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_angles_1") + getTrId() + ":" + ha1 + "," + va1+ "," + 1 + ",0,0\r\n");
			state = 120;
			updateStatus("开始瞄准");
		}
		else
		{
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_angles_2") + getTrId() + ":1\r\n");
			state = 121;
			updateStatus(StringUtils.getString(R.string.read_angles));
		}
	}

	/**
	 * Reflectorless measurement uses a fixed name and a zero constant.
	 */
	@Override
	public void requestMotorMeasCoordWithAnySurface(boolean isMeasCoord, Coordinate target, double hr) {
		//免棱镜
		requestMotorMeasCoord(isMeasCoord,target,hr,PrismTypeEnum.ANY_SURFACE, "Prism Less", 0);
	}

	/**
	 * User prisms need a name and a constant that this overload does not take, so they are refused
	 * through the coordinate listeners and nothing is sent.
	 */
	@Override
	public void requestMotorMeasCoordWithPresetPrism(boolean isMeasCoord, Coordinate target, double hr, PrismTypeEnum prismType) {
		//指定棱镜
		if((prismType == PrismTypeEnum.PRISM_USER_ROUND) || (prismType == PrismTypeEnum.PRISM_USER_TAPE)) {
			for (TsListener.MeasCoordinateListener measCoordinateListener : TsListener.getInstance().measCoordinateListeners) {
				ThreadPoolUtil.executeInMain(() -> measCoordinateListener.onMeasCoordinateFailed("Prism type is not preset", ""));
			}
		}
		else
		{
			requestMotorMeasCoord(isMeasCoord,target,hr,prismType,"Preset Prism", 0);
		}
	}

	/**
	 * First reads the station from the instrument (state 104) so the aim is computed from the
	 * instrument's own setup. The prism arguments wait in the temp fields until aiming ends in
	 * state 106 or 107.
	 */
	@Override
	public void requestMotorMeasCoord(boolean isMeasCoord, Coordinate target, double hr,
	                                  PrismTypeEnum prismType, String prismName,
	                                  double prismConstant) {
		if(isGeoComActivate || isSupport6007)
		{
			tempIsMeasureCoord = isMeasCoord;
			tempPrismType = prismType;
			tempPrismName = prismName;
			tempUserAbsConstant = prismConstant;
			setPresetTarget(new Coordinate(target.getX(),target.getY(),target.getZ()));
			TsConfig.getInstance().setHr(hr);
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_coord_1") + getTrId() + ":" + "\r\n");
			state = 104;
		}
		else
		{
			String s = "GeoCom端口未激活，请联系客服";
			updateStatus(s);
			setCoordinate(new TsException(s, ""));
		}
	}

	/**
	 * Runs after the motor has aimed. User prisms go through 93→94→92→95→8. Listed prisms start at
	 * 94; state 92 writes the reflector height and state 95 switches ATR. Reflectorless targets
	 * jump to state 8, and state 8 calls requestMeasCoord.
	 */
	private void requestMeasCoordAfterAim(PrismTypeEnum prismType, String prismName, double prismConstant) {
		tempPrismType = prismType;
		tempPrismName = prismName;
		tempUserAbsConstant = prismConstant;
		if (tempPrismType == PrismTypeEnum.PRISM_USER_ROUND || tempPrismType == PrismTypeEnum.PRISM_USER_TAPE) {
			String leicaConstant = CoordUtil.formatDouble2String((tempUserAbsConstant + 34.4) / 1000, 5);
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_1") + getTrId() + ":\"" + tempPrismName + "\"," +
					leicaConstant +
					",1,\"bingce\"\r\n");
			state = 93;
			updateStatus("自定义棱镜：" + tempPrismName);
		} else {
			if (prismType == PrismTypeEnum.ANY_SURFACE || prismType == PrismTypeEnum.PRISM_USER_ANY_SURFACE) {
				// The stored reflector height is set to 0 before a reflectorless measurement.
				TsConfig.getInstance().setHr(0);
				sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_2") + getTrId() + ":" + 1 + "\r\n");
				updateStatus("切换到免棱镜");
				state = 8;
			} else {
				// This method sends "4" for PRISM_360_MINI, while requestChangePrismType sends 7
				// for the same type.
				String typeValue = "0";
				switch (prismType) {
					case PRISM_MINI:
						typeValue = "1";
						break;
					case PRISM_TAPE:
						typeValue = "2";
						break;
					case PRISM_360:
						typeValue = "3";
						break;
					case PRISM_360_MINI:
						typeValue = "4";
						break;
				}
				sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_3") + getTrId() + ":" + typeValue + "\r\n");
				state = 94;
				updateStatus("切换到棱镜");
			}
		}
	}

	/**
	 * Stores every argument so that later states can aim, re-aim after code 27 and measure. The
	 * station and target are copied rather than kept.
	 */
	@Override
	public void requestMotorMeasDist(boolean isFace1, boolean isAtrOn, boolean isMeasureDist, boolean isReAiming,
	                                 Coordinate station, double hi,
	                                 double angleDifference, Coordinate target,
	                                 double hr, int times,
	                                 PrismTypeEnum prismType, String prismName,
	                                 double prismConstant) {
		tempIsFace1 = isFace1;
		tempAimMode = isAtrOn? AimModeEnum.AIM_MODE_AUTO:AimModeEnum.AIM_MODE_MANUAL;
		tempIsMeasureDist = isMeasureDist;
		tempIsReAiming = isReAiming;
		// The heights are folded into Z here. Later steps, including the code 27 retry in state
		// 109, pass 0.0 for hi and hr so they are not added twice.
		tempStation = new Coordinate(station.getX(),station.getY(),station.getZ() + hi);
		tempTarget = new Coordinate(target.getX(),target.getY(),target.getZ() + hr);
		tempAngleDifference = angleDifference;
		tempTimes = times;
		tempPrismType = prismType;
		tempPrismName = prismName;
		tempUserAbsConstant = prismConstant;

		// The first measurement aims directly. Later ones either move the telescope off target
		// first (re-aiming) or measure again in place.
		if(0 == times)
		{
			//即刻开始瞄准
			motorMeasDistAim2Target();
		}
		else {
			if(isReAiming)
			{
				//马达偏转到2° 2°
				sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_dist_1") + getTrId() + ":" + Math.toRadians(2) + "," + Math.toRadians(2) + "," + 0 + ",0,0\r\n");
				state = 114;
			}
			else {
				// times counts earlier measurements, so times = 1 announces the second one.
				updateStatus("开始第" + (times + 1)  + "次测量");
				requestMeasSdAngles();
			}
		}
	}

	/**
	 * A refused or unreadable station read in state 104 reaches the coordinate listeners, and in
	 * state 116, a turn only, the position listeners.
	 */
	private void setStationReadFailed(Sentence sentence, int RC) {
		if (state == 104) {
			setCoordinate(new TsException("获取测站信息失败：" + RC, sentence.getOriginal()));
		} else {
			for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
				ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed("获取测站信息失败：" + RC, sentence.getOriginal()));
			}
		}
	}

	/**
	 * Face 1 aims at the azimuth plus the angle difference and the zenith angle to the target.
	 * Face 2 adds half a circle to the azimuth and mirrors the vertical angle. For example,
	 * azimuth 0.5 and va 1.5 give ha 3.642 and va 4.783 on face 2. An activated port turns
	 * absolutely (state 109); otherwise the angles are read first (state 108).
	 */
	private void motorMeasDistAim2Target() {
		if(isGeoComActivate)
		{
			double ha = CoordUtil.calcAzimuth(tempStation, tempTarget) + tempAngleDifference;
			double va = CoordUtil.getVerAngle(tempStation, tempTarget);
			if (!tempIsFace1) {
				va = 2 * Math.PI - va;
				ha += Math.PI;
			}
			while (va < 0)
				va += 2 * Math.PI;
			while (va >= 2 * Math.PI)
				va -= 2 * Math.PI;
			while (ha < 0)
				ha += 2 * Math.PI;
			while (ha >= 2 * Math.PI)
				ha -= 2 * Math.PI;
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_dist_2") + getTrId() + ":" + ha + "," + va + "," + 1 + ",0,0\r\n");
			state = 109;
			updateStatus("开始瞄准");
		}
		else
		{
			sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_dist_3") + getTrId() + ":1\r\n");
			state = 108;
			updateStatus(StringUtils.getString(R.string.read_angles));
		}
	}

	/**
	 * State 15 treats codes 0, 1283, 1284 and 1288 as a usable reading and passes the first two
	 * parameters to readAngles.
	 */
	@Override
	public void requestAngles() {
        sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_angles_1") + getTrId() + ":" + 1 + "\r\n");
        state = 15;
        updateStatus(StringUtils.getString(R.string.read_angles));
	}

	@Override
	public void requestSetTemperaturePressure(boolean isAuto, double temperature, double pressure, double humidity, double ppm) {
		//该品牌无该功能
	}

	@Override
	public void requestGetTemperaturePressure(boolean isAuto) {
		//该品牌无该功能
	}

	@Override
	public void requestSwitchScreenMode(ScreenModeEnum screenModeEnum) {
		//该品牌无该功能
	}

	@Override
	public void requestSwitchHorAngleCorrect(boolean isOn) {
		//该品牌无该功能
	}

	@Override
	public void requestSetRefractiveIndex(double refractiveIndex) {
		//该品牌无该功能
	}

	@Override
	public void requestSetScaleProjPpm(double scaleFactor) {
		//该品牌无该功能
	}

	@Override
	public void requestRegister(String regCode) {
		//该品牌无该功能
	}

	/**
	 * Only replies from the instrument are handled; other sentences are ignored.
	 */
	@Override
    public void processSentence(Sentence sentence) {
        if (!sentence.getOriginal().startsWith("%R1P,0,"))
            return;
        // A negative limit keeps trailing empty fields. "%R1P,0,5:0,1.2,3.4" splits into "%R1P",
        // "0", "5", "0", "1.2", "3.4": the id is 5, the code 0, and the parameters are the rest.
        // With exactly four fields, para is empty.
        String[] arr = sentence.getOriginal().split("[,:]", -2);
        if (arr.length < 4) {
            return;
        }
		try {
			int TrId = Integer.parseInt(arr[2]);
			int RC = Integer.parseInt(arr[3]);
			String[] para = Arrays.copyOfRange(arr, 4, arr.length);
			// A battery reply must carry the awaited id and exactly three parameters. Only the
			// first is used, as the power level. Anything else falls through to the state switch.
			if ((TrId == batteryTrId) && (para.length == 3)) {
				batteryTrId = -2;
				BradeLio.getInstance().setPowerLevel(Integer.parseInt(para[0]));
				EventBus.getDefault().post(new TsUpdateBatteryEvent());
			} else {
				double stationX, stationY, stationZ;
				double X, Y, Z;
				int targetType;
				int prismType;
				int measureMode;
				double leicaConstant;
				double ha, va, temp_ha;
				double lastHz;
				double lastV;
				Coordinate temp_station_hi, temp_target_hr;
				double ha_radian;
				double va_radian;
				double sd;
				double meas_h_radian;
				double meas_v_radian;
				double include_h_radian;
				double include_v_radian;
				String str;
				switch (state) {
					// Station setup, first step. The station coordinates are written only after
					// the reply to requestSetupStation succeeds.
					case 47:
						if (RC == 0) {
							// The instrument's first coordinate field is this code's Y and the
							// second its X. Every station write and parse here keeps that order,
							// and each value is sent with four decimals.
							String buffer = TsCmd.getCmd("ts_cmd_leica_geocom_request_setup_station_2") + getTrId() + ":" +
									CoordUtil.formatDouble2String(TsConfig.getInstance().getStationY(), 4) + "," +
									CoordUtil.formatDouble2String(TsConfig.getInstance().getStationX(), 4) + "," +
									CoordUtil.formatDouble2String(TsConfig.getInstance().getStationZ(), 4) + "," +
									CoordUtil.formatDouble2String(TsConfig.getInstance().getHi(), 4)+ "\r\n";
							sendString2Ts(buffer);
							state = 48;
						}
						break;
					case 48:
						if (RC == 0) {
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_setup_station_3") + getTrId() + ":1\r\n");
							state = 49;
						}
						break;
					case 49:
						if (RC == 0) {
							// The read horizontal angle minus the stored angle difference is
							// wrapped into [0, 2π) and written back. For example, 0.5 with a
							// difference of 1.0 gives -0.5, then 5.783. The vertical angle is
							// parsed only to check its format.
							temp_ha = Double.parseDouble(para[0]);
							Double.parseDouble(para[1]);
							ha = temp_ha - TsConfig.getInstance().getAngleDifference();
							while (ha < 0)
								ha += 2 * Math.PI;
							while (ha >= 2 * Math.PI)
								ha -= 2 * Math.PI;
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_setup_station_4") + getTrId() + ":" + CoordUtil.formatDouble2Double(ha, 12) + "\r\n");
							state = 50;
						}
						break;
					// The instrument now holds the corrected angle, so the stored difference is
					// reset to 0 before the setup listeners are told.
					case 50:
						if (RC == 0) {
							TsConfig.getInstance().setAngleDifference(0);
							TsConfig.getInstance().save();
							for (TsListener.TsSetupStationListener setupStationListener : TsListener.getInstance().setupStationListeners) {
								ThreadPoolUtil.executeInMain(setupStationListener::onSetupStationSuccess);
							}
						}
						break;
					// Codes 0 and 3081 both save tempUserAbsConstant.
					case 65:
						if (RC == 0 || RC == 3081) {
							TsConfig.getInstance().setUserAbsConstant(tempUserAbsConstant);
							TsConfig.getInstance().save();
						}
						break;
					// The reply carries the current target type: 1 is reflectorless and anything
					// else uses a reflector. TsConfig then chooses the EDM mode for that type and
					// for the single or continuous choice, and state 67 awaits the write.
					case 66:
						if (RC == 0) {
							int type_int = 0;
							if (para.length >= 1) {
								type_int = Integer.parseInt(para[0]);
								switch (type_int) {
									case 1:
										tempTargetType = TargetTypeEnum.REFLECTOR_LESS;
										TsConfig.getInstance().setTargetType(tempTargetType);
										break;
									default:
										tempTargetType = TargetTypeEnum.REFLECTOR_USE;
										TsConfig.getInstance().setTargetType(tempTargetType);
										break;
								}
								tempEdmMode = TsConfig.getInstance().getEdmMode(tempTargetType, tempIsContinuous);

                                state = 67;
                                String edmMode;
                                // Modes without a case, EDM_SINGLE_TAPE_ONCE among them, send "1".
                                // State 34 reads 8 and 9 both back as EDM_CONT_FAST, so a round
                                // trip of that mode writes 9.
                                switch (tempEdmMode) {
                                    case EDM_SINGLE_STANDARD:
                                        edmMode = "2";
                                        break;
                                    case EDM_CONT_FAST:
                                        edmMode = "9";
                                        break;
                                    case EDM_CONT_DYNAMIC:
                                        edmMode = "7";
                                        break;
                                    case EDM_CONT_STANDARD:
                                        edmMode = "6";
                                        break;
                                    case EDM_AVERAGE_IR:
                                        edmMode = "10";
                                        break;
                                    case EDM_SINGLE_TAPE_ONCE:
                                    default:
                                        edmMode = "1";
                                        break;
                                }
                                sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_switch_single_continuous_1") +
                                        getTrId() + ":" + edmMode + "\r\n");
							} else {
								for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener
										.getInstance().switchSingleContinuousListeners) {
									ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener
											.onSwitchSingleContinuousFailed("RC code:" + RC));
								}
							}
						} else {
							for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
								ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener
										.onSwitchSingleContinuousFailed("RC code:" + RC));
							}
						}
						break;
					// The continuous flag is saved only after the instrument accepts the new EDM
					// mode.
					case 67:
						if (RC == 0) {
							TsConfig.getInstance().setContinuously(tempIsContinuous);
							TsConfig.getInstance().save();
							for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
								ThreadPoolUtil.executeInMain(switchSingleContinuousListener::onSwitchSingleContinuousSuccess);
							}
						} else {
							for (TsListener.SwitchSingleContinuousListener switchSingleContinuousListener : TsListener.getInstance().switchSingleContinuousListeners) {
								ThreadPoolUtil.executeInMain(() -> switchSingleContinuousListener
										.onSwitchSingleContinuousFailed("RC code:" + RC));
							}
						}
						break;
					// The target type read here decides in state 57 which stored height receives
					// the new value: 0 means a reflector, any other value reflectorless. The
					// height is sent with four decimals.
					case 56:
						if (RC == 0) {
							long targetTypeLong = Long.parseLong(para[0]);
							if (targetTypeLong == 0L) {
								TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
							} else {
								TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
							}
							state = 57;
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_change_hr_2") + getTrId() + ":" + CoordUtil.formatDouble2String(tempHr, 4) + "\r\n");
						} else {
							for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
								ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("RC code:" + RC));
							}
						}
						break;
					// The new height goes to the reflectorless or the reflector slot according to
					// the target type stored in state 56.
					case 57:
						if (RC == 0) {
							if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
								TsConfig.getInstance().setRefLessHr(tempHr);
							} else {
								TsConfig.getInstance().setRefUseHr(tempHr);
							}
							TsConfig.getInstance().save();
							for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
								ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrSuccess(tempHr));
							}
						} else {
							for (TsListener.ChangeHrListener changeHrRespListener : TsListener.getInstance().changeHrListeners) {
								ThreadPoolUtil.executeInMain(() -> changeHrRespListener.onChangeHrFailed("RC code:" + RC));
							}
						}
						break;
					// Codes 0, 3081 and 2 count as success. Reflectorless types store only the
					// target type. Other types also become the remembered reflector prism.
					case 60:
						if (RC != 0 && RC != 3081 &&
								RC != 2)
                        {
                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> changePrismTypeListener
                                        .onChangePrismTypeFailed("RC code:" + RC));
                            }
                        }
						else
						{
							if(tempPrismType == PrismTypeEnum.ANY_SURFACE || tempPrismType == PrismTypeEnum.PRISM_USER_ANY_SURFACE) {
								TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
							}
							else {
								TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
								TsConfig.getInstance().setRefUsePrismType(tempPrismType);
							}
							TsConfig.getInstance().save();
                            for (TsListener.ChangePrismTypeListener changePrismTypeListener : TsListener.getInstance().changePrismTypeListeners) {
                                ThreadPoolUtil.executeInMain(changePrismTypeListener::onChangePrismTypeSuccess);
                            }
						}
						break;
					// The target type is stored, and the height remembered for that type is sent
					// to the instrument with four decimals. Reflectorless uses refLessHr, anything
					// else refUseHr with the remembered reflector prism.
					case 68:
						if (RC == 0 || RC == 3081) {
                            TsConfig.getInstance().setTargetType(tempTargetType);
                            switch (tempTargetType) {
                                case REFLECTOR_LESS:
                                    tempPrismType = PrismTypeEnum.ANY_SURFACE;
                                    if (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_LESS) {
                                        tempHr = TsConfig.getInstance().getRefLessHr();
                                    } else {
                                        TsConfig.getInstance().setRefLessHr(0);
                                        tempHr = 0;
                                    }
                                    break;
                                default:
                                    tempPrismType = TsConfig.getInstance().getRefUsePrismType();
                                    tempHr = TsConfig.getInstance().getRefUseHr();
                                    break;
                            }
                            tempEdmMode = TsConfig.getInstance().getEdmMode();
                            sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_switch_target_2") + getTrId()
                                    + ":" + CoordUtil.formatDouble2String(tempHr, 4) +"\r\n");
                            state = 71;
						} else {
                            for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
                                ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener
                                        .onSwitchTargetTypeFailed("RC code:" + RC));
                            }
						}
						break;
					// The height sent in state 68 becomes the current height once the instrument
					// accepts it.
					case 71:
						if (RC == 0) {
							TsConfig.getInstance().setHr(tempHr);
							TsConfig.getInstance().save();
							for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
								ThreadPoolUtil.executeInMain(switchTargetTypeListener::onSwitchTargetTypeSuccess);
							}
						} else {
							for (TsListener.SwitchTargetTypeListener switchTargetTypeListener : TsListener.getInstance().switchTargetTypeListeners) {
								ThreadPoolUtil.executeInMain(() -> switchTargetTypeListener
										.onSwitchTargetTypeFailed("RC code:" + RC));
							}
						}
						break;
					// Only code 0 saves the requested aim mode.
					case 80:
						if (RC == 0) {
							TsConfig.getInstance().setAimModeEnum(tempAimMode);
							TsConfig.getInstance().save();
							for (TsListener.SwitchAtrListener switchATRListener : TsListener.getInstance().switchAtrListeners) {
								ThreadPoolUtil.executeInMain(() -> switchATRListener.onSwitchATRSuccess(tempAimMode));
							}
						} else {
							for (TsListener.SwitchAtrListener switchATRListener : TsListener.getInstance().switchAtrListeners) {
								ThreadPoolUtil.executeInMain(() -> switchATRListener.onSwitchATRFailed("RC code:" + RC));
							}
						}
						break;
					// Only code 0 saves the requested incline type.
					case 88:
						if (RC == 0) {
							TsConfig.getInstance().setInclineType(tempInclineType);
							TsConfig.getInstance().save();
							for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
								ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineSuccess(tempInclineType));
							}
						} else {
							for (TsListener.ChangeInclineListener changeInclineListener : TsListener.getInstance().changeInclineListeners) {
								ThreadPoolUtil.executeInMain(() -> changeInclineListener.onChangeInclineFailed("RC code:" + RC));
							}
						}
						break;
					// The horizontal angle on the instrument now holds the requested value, so the
					// stored angle difference is reset to 0, as in state 50.
					case 86:
						if (RC == 0) {
							TsConfig.getInstance().setAngleDifference(0);
							TsConfig.getInstance().save();
							for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
								ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaSuccess(tempHa));
							}
						} else {
							for (TsListener.ChangeHaListener changeHaListener : TsListener.getInstance().changeHaListeners) {
								ThreadPoolUtil.executeInMain(() -> changeHaListener.onChangeHaFailed("RC code:" + RC));
							}
						}
						break;
					// Code 0 saves the laser state; 5, 778 and 3081 report the switch as
					// unsupported.
					case 24:
						if (RC == 0) {
							TsConfig.getInstance().setLaserOn(tempLaserIsOn);
							TsConfig.getInstance().save();
							for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
								ThreadPoolUtil.executeInMain(() -> switchLaserListener.onSwitchLaserSuccess(tempLaserIsOn));
							}
						} else if (RC == 5 || RC == 778
								|| RC == 3081) {
							for (TsListener.SwitchLaserListener switchLaserListener : TsListener.getInstance().switchLaserListeners) {
								ThreadPoolUtil.executeInMain(() -> switchLaserListener
										.onSwitchLaserFailed(Utils.getApp().getString(Rstring.instrument_not_support_laser_switch())));
							}
						}
						break;
					// Codes 0, 1283, 1284 and 1288 are accepted as readings here and in the other
					// angle-reading states. Any other code goes to readAngles as an exception.
					case 15:
						if (RC == 0 || RC == 1283 ||
								RC == 1284 || RC == 1288) {
							ha_radian = Double.parseDouble(para[0]);
							va_radian = Double.parseDouble(para[1]);
							readAngles(ha_radian, va_radian);
							updateStatus("读取角度完成");
						} else {
							updateStatus(StringUtils.getString(R.string.read_angles_failed) + ":" + RC);
							readAngles(new TsException("读取角度失败," + TrId + ":" + RC, sentence.getOriginal()));
						}
						break;
					// Instrument name, first step of the common init chain. The name comes with
					// its opening quote, so each prefix test includes it. The name only sets
					// isSupportIRPrecise and isGeoCom2003; unknown names clear both.
					case 29:
						if (RC == 0) {
							if (para.length >= 1) {
								String instrumentName = para[0];
                                if (instrumentName.startsWith("\"TS30") ||
                                        instrumentName.startsWith("\"TM30") ||
                                        instrumentName.startsWith("\"MS30") ||
                                        instrumentName.startsWith("\"TS50") ||
                                        instrumentName.startsWith("\"TM50") ||
                                        instrumentName.startsWith("\"MS50") ||
                                        instrumentName.startsWith("\"TS60") ||
                                        instrumentName.startsWith("\"TM60") ||
                                        instrumentName.startsWith("\"MS60"))
                                {
                                    isSupportIRPrecise = true;
									isGeoCom2003 = false;
                                }
                                else if(instrumentName.startsWith("\"TS15") ||
                                        instrumentName.startsWith("\"TS16") ||
                                        instrumentName.startsWith("\"TS13") ||
                                        instrumentName.startsWith("\"TZ") ||
                                        instrumentName.startsWith("\"TCRP") ||
                                        instrumentName.startsWith("\"TCRA") ||
                                        instrumentName.startsWith("\"ZOOM75") ||
                                        instrumentName.startsWith("\"ZOOM95"))
                                {
                                    isSupportIRPrecise = false;
									isGeoCom2003 = false;
                                }
								else if(instrumentName.startsWith("\"TCA2003"))
								{
									isSupportIRPrecise = false;
									isGeoCom2003 = true;
								}
                                else
                                {
                                    isSupportIRPrecise = false;
									isGeoCom2003 = false;
                                }
								// Logs the name with its bytes in hex.
								Log.d("instrumentName", instrumentName + "," + TsUtil.bytesToHexString(instrumentName.getBytes()));
							}
						}
						// The next init query is sent whatever the code, so the chain never stops
						// at this step.
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_6") + getTrId() + ":" + "\r\n");
						state = 30;
						break;
					// Target type: code 3081 defaults to a reflector. Otherwise a single parameter
					// equal to 0 means a reflector and any other value reflectorless.
					case 30:
						if (RC == 3081) {
							TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
						} else if (RC == 0) {
							if (para.length == 1) {
								targetType = Integer.parseInt(para[0]);
								if (targetType == 0) {
									TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_USE);
								} else {
									TsConfig.getInstance().setTargetType(TargetTypeEnum.REFLECTOR_LESS);
								}
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_7") + getTrId() + ":" + "\r\n");
						state = 32;
						break;
					// Station read: four parameters Y, X, Z and instrument height. A malformed
					// number is ignored here, so the chain still moves on to state 33.
					case 32:
						if (RC == 0) {
							if (para.length == 4) {
								try {
									stationX = Double.parseDouble(para[1]);
									stationY = Double.parseDouble(para[0]);
									stationZ = Double.parseDouble(para[2]);
									// The station name is replaced only when the read coordinates
									// differ from the stored ones under CUtil.isEqual.
									// Reconnecting to an unchanged setup therefore keeps its name.
									if (!CUtil.isEqual(stationX, TsConfig.getInstance().getStationX()) || !CUtil.isEqual(stationY
											, TsConfig.getInstance().getStationY()) || !CUtil.isEqual(stationZ
											, TsConfig.getInstance().getStationZ()))
									{
										TsConfig.getInstance().setStationName(TsUtil.toFullWithoutSpace());
										TsConfig.getInstance().setStationX(stationX);
										TsConfig.getInstance().setStationY(stationY);
										TsConfig.getInstance().setStationZ(stationZ);
									}
									// The instrument height is always taken, and the angle
									// difference is reset because the instrument's own setup is
									// now the reference.
									TsConfig.getInstance().setHi(Double.parseDouble(para[3]));
									TsConfig.getInstance().setAngleDifference(0.0);
									TsConfig.getInstance().save();
								} catch (NumberFormatException e) {
									//测站数据格式有误时忽略
								}
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_8") + getTrId() + ":" + "\r\n");
						state = 33;
						break;
					// The prism code becomes the remembered reflector prism only while the target
					// type from state 30 is not reflectorless. Code 3081 forces PRISM_ROUND, and
					// unknown codes map to PRISM_ROUND.
					case 33:
						if (RC == 3081) {
							TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_ROUND);
						} else if (RC == 0) {
							if (para.length == 1) {
								prismType = Integer.parseInt(para[0]);
								switch (prismType) {
									case 1:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI);
										break;
									case 2:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_TAPE);
										break;
									case 3:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360);
										break;
									case 7:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_360_MINI);
										break;
									case 8:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MINI_ZERO);
										break;
									case 9:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_USER_ROUND);
										break;
									case 10:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_NDS_TAPE);
										break;
                                    case 11:
                                        if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
                                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_GRZ121_ROUND);
                                        break;
                                    case 12:
                                        if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
                                            TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_MA_MPR122);
                                        break;
									default:
										if (TsConfig.getInstance().getTargetType() != TargetTypeEnum.REFLECTOR_LESS)
											TsConfig.getInstance().setRefUsePrismType(PrismTypeEnum.PRISM_ROUND);
										break;
								}
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_9") + getTrId() + ":" + "\r\n");
						state = 34;
						break;
					// EDM codes 1 and 3 map to tape-once, 6, 7 and 8 or 9 to the continuous modes,
					// and 10 to the averaged mode. Codes 2, 4, 5, any unknown code and reply code
					// 3081 give EDM_SINGLE_STANDARD.
					case 34:
						if (RC == 3081) {
							TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
						} else if (RC == 0) {
							if (para.length == 1) {
								measureMode = Integer.parseInt(para[0]);
								switch (measureMode) {
									case 1:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
										break;
									case 2:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
										break;
									case 3:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_TAPE_ONCE);
										break;
									case 4:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
										break;
									case 5:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
										break;
									case 6:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_STANDARD);
										break;
									case 7:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_DYNAMIC);
										break;
									case 8:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_FAST);
										break;
                                    case 9:
                                        TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_CONT_FAST);
                                        break;
									case 10:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_AVERAGE_IR);
										break;
									default:
										TsConfig.getInstance().setEdmMode(EdmModeEnum.EDM_SINGLE_STANDARD);
										break;
								}
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_10") + getTrId() + ":" + "\r\n");
						state = 35;
						break;
					// Inverse of the conversion in requestMeasSdAnglesExact: a constant of 0.0044
					// is stored as 0.0044 × 1000 - 34.4 = -30.0.
					case 35:
						if (RC == 0) {
							if (para.length == 1) {
								leicaConstant = Double.parseDouble(para[0]);
								TsConfig.getInstance().setUserAbsConstant(leicaConstant * 1000 - 34.4);
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_11") + getTrId() + ":" + "\r\n");
						state = 36;
						break;
					// A single parameter is stored as the current reflector height.
					case 36:
						if (RC == 0) {
							if (para.length == 1) {
								TsConfig.getInstance().setHr(Double.parseDouble(para[0]));
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_12") + getTrId() + ":" + "\r\n");
						state = 37;
						break;
					// Only 1 means DUAL; every other value, including one written for SINGLE,
					// reads as OFF.
					case 37:
						if (RC == 0) {
							if (para.length == 1) {
								InclineTypeEnum inclineType = Integer.parseInt(para[0]) == 1 ? InclineTypeEnum.DUAL : InclineTypeEnum.OFF;
								TsConfig.getInstance().setInclineType(inclineType);
							}
						}
						sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_13") + getTrId() + ":" + "\r\n");
						state = 38;
						break;
					// Last init step: 1 means automatic aiming. All values gathered by the chain
					// are saved together here before the initialize listeners are called.
					case 38:
						if (RC == 0) {
							if (para.length == 1) {
								AimModeEnum aimMode = Integer.parseInt(para[0]) == 1 ? AimModeEnum.AIM_MODE_AUTO : AimModeEnum.AIM_MODE_MANUAL;
								TsConfig.getInstance().setAimModeEnum(aimMode);
							}
						}
						TsConfig.getInstance().save();
						ToastUtils.showShort(Rstring.initialize_done());
						for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
							ThreadPoolUtil.executeInMain(initializeListener::onInitializeSuccess);
						}
						break;
					// Prism selected; the measurement setting now depends on the model flags from
					// state 29. Off the 2003 model, precise-capable models send 14 for tape and 13
					// otherwise, and other models send 1 for tape and 2 otherwise. The 2003 model
					// always sends 1.
					case 91:
						if (RC == 0) {
							if(!isGeoCom2003) {
								if (isSupportIRPrecise) {
									if(tempPrismType == PrismTypeEnum.PRISM_TAPE) {
										str = "14";
									} else {
										str = "13";
									}
								} else {
									if (tempPrismType == PrismTypeEnum.PRISM_TAPE) {
										str = "1";
									} else {
										str = "2";
									}
								}
							}
							else
							{
								str = "1";
							}
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_exact_5") + getTrId() +
									":" + str + "\r\n");
							state = 89;
							updateStatus("修改目标类型");
						} else {
							updateStatus("棱镜" + tempPrismName + "未定义");
							setSdAngles(new TsException("棱镜" + tempPrismName + "未定义:" + RC, sentence.getOriginal()));
						}
						break;
					// User prism defined; it is selected by code 9 and its name, and the reply
					// returns to state 91.
					case 90:
						if (RC == 0) {
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_exact_4") + getTrId() + ":" + 9 + ",\"" + tempPrismName + "\"\r\n");
							state = 91;
							updateStatus("切换到自定义棱镜");
						} else {
							updateStatus("自定义棱镜失败：" + RC);
							setSdAngles(new TsException("自定义棱镜失败：" + RC, sentence.getOriginal()));
						}
						break;
					// ATR is switched off for tape prisms or manual aiming and on otherwise, and
					// the measurement follows in state 9.
					case 89:
						if (RC == 0) {
							if (tempPrismType == PrismTypeEnum.PRISM_TAPE || tempAimMode == AimModeEnum.AIM_MODE_MANUAL) {
								str = "0";
								updateStatus("关闭ATR");
							} else {
								str = "1";
								updateStatus("开启ATR");
							}
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_exact_6") + getTrId() +
									":" + str + "\r\n");
							state = 9;
						} else {
							updateStatus("设置ATR失败：" + RC);
							setSdAngles(new TsException("设置ATR失败：" + RC, sentence.getOriginal()));
						}
						break;
					// Reached after the ATR switch or a reflectorless switch. It starts the
					// measurement without checking the reply code.
					case 9:
						requestMeasSdAngles();
						break;
					// Success codes fetch the coordinates in state 5 with a second command. Code
					// 27 drops to the commands of states 2 and 6 by clearing both flags and
					// calling requestMeasCoord again. The other codes end in setCoordinate with a
					// matching message.
					case 1:
						if (RC == 0 || RC == 1283 || RC == 1284
								|| RC == 1288) {
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_3") + getTrId() + ":" + 10000 + "," + 1 + "\r\n");
							state = 5;
						} else if (RC == 27) {
							isGeoComActivate = false;
							isSupport17017 = false;
							requestMeasCoord();
						}
						else if (RC == 8710) {
							setCoordinate(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
						}
						else if (RC == 8704) {
							setCoordinate(new TsException(StringUtils.getString(R.string.positioning_time_out), sentence.getOriginal()));
						}
						else if (RC == 1285) {
							setCoordinate(new TsException("请瞄准目标", sentence.getOriginal()));
						}
						else {
							setCoordinate(new TsException("测量异常", sentence.getOriginal()));
						}
						break;
					// Success resets the retry counter before the first coordinate fetch of state
					// 6. Other codes call no listener.
					case 2:
						if (RC == 0 || RC == 1283 || RC == 1284
								|| RC == 1288) {
							readCoordCount = 0;
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_3") + getTrId() + ":" + 10000 + "," + 1 + "\r\n");
							state = 6;
						}
						break;
					// A usable reply has exactly eight parameters: Y, X and Z come first. A height
					// containing "#INF" is reported as an error asking for the control point
					// height and a new station setup rather than parsed.
					case 5:
						if (para.length == 8 && (RC == 0 || RC == 1283 ||
								RC == 1284 || RC == 1288)) {
							if (para[2].contains("#INF")) {
								setCoordinate(new TsException("请把控制点高程补全，重新设站", sentence.getOriginal()));
							} else {
								try {
									X = Double.parseDouble(para[1]);
									Y = Double.parseDouble(para[0]);
									Z = Double.parseDouble(para[2]);
									setCoordinate(X, Y, Z);
								} catch (NumberFormatException e) {
									e.printStackTrace();
									setCoordinate(new TsException(StringUtils.getString(R.string.number_format_exception), sentence.getOriginal()));
								}
							}
						}
						break;
					// Same parsing as state 5, but code 1285 re-sends the fetch. The first fetch
					// comes from state 2; each 1285 raises the counter, and the fetch is repeated
					// while it stays below 8. That makes eight fetches in all before "aim at the
					// target" is reported.
					case 6:
						if (para.length == 8) {
							if (RC == 0) {
								if (para[2].contains("#INF")) {
									setCoordinate(new TsException("请把控制点高程补全，重新设站", sentence.getOriginal()));
								} else {
									try {
										X = Double.parseDouble(para[1]);
										Y = Double.parseDouble(para[0]);
										Z = Double.parseDouble(para[2]);
										setCoordinate(X, Y, Z);
									} catch (NumberFormatException e) {
										e.printStackTrace();
										setCoordinate(new TsException(StringUtils.getString(R.string.number_format_exception), sentence.getOriginal()));
									}
								}
							} else if (RC == 1285) {
								this.readCoordCount++;
								if (this.readCoordCount < 8) {
									sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_3") + getTrId() + ":" + 10000 + "," + 1 + "\r\n");
									state = 6;
								} else {
									setCoordinate(new TsException("请瞄准目标", sentence.getOriginal()));
								}
							} else if (RC == 8710) {
								setCoordinate(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
							} else if (RC == 8704) {
								setCoordinate(new TsException(StringUtils.getString(R.string.positioning_time_out), sentence.getOriginal()));
							} else {
								setCoordinate(new TsException("测量异常", sentence.getOriginal()));
							}
						}
						break;
					// Code 27 clears both flags and repeats the request on the commands of states
					// 12 and 13. Codes 8710 and 1285 get their own messages.
					case 10:
						if (RC == 0 || RC == 1283 || RC == 1284
								|| RC == 1288) {
							if (para.length >= 3) {
								ha_radian = Double.parseDouble(para[0]);
								va_radian = Double.parseDouble(para[1]);
								sd = Double.parseDouble(para[2]);
								setSdAngles(sd, ha_radian, va_radian);
							} else {
								updateStatus("测距异常：" + RC);
								setSdAngles(new TsException("测距异常：" + RC, sentence.getOriginal()));
							}
						}else if(RC == 27) {
							isGeoComActivate = false;
							isSupport17017 = false;
							requestMeasSdAngles();
						}
						else if (RC == 8710) {
							updateStatus(StringUtils.getString(R.string.target_not_found));
							setSdAngles(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
						}
						else if (RC == 1285) {
							updateStatus("无法测距");
							setSdAngles(new TsException("无法测距", sentence.getOriginal()));
						} else {
							updateStatus("测距异常：" + RC);
							setSdAngles(new TsException("测距异常：" + RC, sentence.getOriginal()));
						}
						break;
					// Success resets the retry counter before the first read of state 13. Other
					// codes call no listener.
					case 12:
						if (RC == 0) {
							this.readCoordCount = 0;
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_3") + getTrId() + ":" + 10000 + "," + 1 + "\r\n");
							state = 13;
						}
						break;
					// Code 1285 re-sends the read while the counter stays below 8, as in state 6,
					// and then reports that no distance could be measured.
					case 13:
						if (RC == 0 || RC == 1283 || RC == 1284
								|| RC == 1288) {
							if (para.length >= 3) {
								ha_radian = Double.parseDouble(para[0]);
								va_radian = Double.parseDouble(para[1]);
								sd = Double.parseDouble(para[2]);
								setSdAngles(sd, ha_radian, va_radian);
							} else {
								updateStatus("测距异常：" + RC);
								setSdAngles(new TsException("测距异常：" + RC, sentence.getOriginal()));
							}
						} else if (RC == 1285) {
							this.readCoordCount++;
							if (this.readCoordCount < 8) {
								sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_sd_angles_3") + getTrId() + ":" + 10000 + "," + 1 + "\r\n");
								state = 13;
							} else {
								updateStatus("无法测距");
								setSdAngles(new TsException("无法测距", sentence.getOriginal()));
							}
						} else if (RC == 8710) {
							updateStatus(StringUtils.getString(R.string.target_not_found));
							setSdAngles(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
						} else {
							updateStatus("测距异常：" + RC);
							setSdAngles(new TsException("测距异常：" + RC, sentence.getOriginal()));
						}
						break;
					// Same choice of measurement setting as state 91, but in the after-aim chain.
					// It continues to state 92, which writes the reflector height, and failures go
					// to setCoordinate.
					case 94:
						if (RC == 0) {
							if(!isGeoCom2003) {
								if (isSupportIRPrecise) {
									if(tempPrismType == PrismTypeEnum.PRISM_TAPE) {
										str = "14";
									} else {
										str = "13";
									}
								} else {
									if (tempPrismType == PrismTypeEnum.PRISM_TAPE) {
										str = "1";
									} else {
										str = "2";
									}
								}
							}
							else
							{
								str = "1";
							}
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_5") + getTrId() +
									":" + str + "\r\n");
							state = 92;
							updateStatus("修改目标类型");
						} else {
							updateStatus("棱镜" + tempPrismName + "未定义");
							setCoordinate(new TsException("棱镜" + tempPrismName + "未定义:" + RC, sentence.getOriginal()));
						}
						break;
					// User prism defined; it is selected by code 9 and its name, and the reply
					// returns to state 94.
					case 93:
						if (RC == 0) {
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_4") + getTrId() + ":" + 9 + ",\"" + tempPrismName + "\"\r\n");
							state = 94;
							updateStatus("切换到自定义棱镜");
						} else {
							updateStatus("自定义棱镜失败：" + RC);
							setCoordinate(new TsException("自定义棱镜失败：" + RC, sentence.getOriginal()));
						}
						break;
					// The reflector height stored in TsConfig, possibly set by
					// requestMotorMeasCoord, is written with four decimals before ATR is switched.
					case 92:
						if (RC == 0) {
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_6") + getTrId() + ":" + CoordUtil.formatDouble2String(TsConfig.getInstance().getHr(), 4) + "\r\n");
							state = 95;
							updateStatus("修改棱镜高:" + CoordUtil.formatDouble2String(TsConfig.getInstance().getHr(), 4));
						} else {
							updateStatus("修改棱镜类型失败:" + RC);
							setCoordinate(new TsException("修改棱镜类型失败:" + RC, sentence.getOriginal()));
						}
						break;
					// Unlike state 89, only the tape prism turns ATR off here; the aim mode is not
					// consulted.
					case 95:
						if (RC == 0) {
							if (tempPrismType == PrismTypeEnum.PRISM_TAPE) {
								str = "0";
								updateStatus("关闭ATR");
							} else {
								str = "1";
								updateStatus("开启ATR");
							}
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_meas_coord_after_aim_7") + getTrId() + ":" + str + "\r\n");
							state = 8;
						} else {
							updateStatus("设置ATR失败");
							setCoordinate(new TsException("设置ATR失败：" + RC, sentence.getOriginal()));
						}
						break;
					// End of the after-aim chain. It measures coordinates only when the motor
					// request asked for them, and the reply code is not checked.
					case 8:
						if(tempIsMeasureCoord)
						{
							requestMeasCoord();
						}
						break;
					// The GeoMax handshake starts here. State 103 is the second try and shares
					// this code.
					case 101:
					//GEOMAX 认证
					case 103:
						//GEOMAX 认证1
						if ((RC == 0) && (para.length >= 1)) {
							// The session id from the first parameter and the model's security
							// context produce the key. The key is followed by a closing quote, a
							// comma and the session id, and no transaction id is added. A
							// non-numeric session id reaches the outer NumberFormatException
							// handler.
							int sessionId = Integer.parseInt(para[0]);
							String authKey = "";
							if (BradeLio.getInstance() instanceof GeoMax75) {
								authKey = AuthenticationLibrary.getAuthenticationData(SECURITY_CONTEXT.IDENTIFIER_ZOOM75
										, sessionId
										, seqNumGen);
							} else {
								authKey = AuthenticationLibrary.getAuthenticationData(SECURITY_CONTEXT.IDENTIFIER_ZOOM95
										, sessionId
										, seqNumGen);
							}
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_3") + authKey + "\"," + sessionId + "\r\n");
							state = 102;
						} else {
							// A failed first reply in state 101 retries once with a different
							// command and moves to 103. A second failure shows a toast, tells the
							// init listeners and ends the sequence.
							if (state != 103) {
								sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_4"));
								state = 103;
							} else {
								ToastUtils.showShort("认证失败，请断开仪器从新连接");
								for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
									ThreadPoolUtil.executeInMain(() -> initializeListener.onInitializeFailed("认证失败，请断开仪器从新连接"));
								}
								state = 0;
							}
						}
						break;
					// Authentication done: the instrument name is requested and the common init
					// chain continues from state 29. Failure resets state to 0.
					case 102:
						//GEOMAX 认证2
						if (RC == 0) {
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_init_5") + getTrId() + ":" + "\r\n");
							state = 29;
						} else {
							ToastUtils.showShort("授权失败-2");
							for (TsListener.InitializeListener initializeListener : TsListener.getInstance().initializeListeners) {
								ThreadPoolUtil.executeInMain(() -> initializeListener.onInitializeFailed("授权失败-2"));
							}
							state = 0;
						}
						break;
					// Station reply for a motor request. State 104 came from requestMotorMeasCoord
					// and 116 from requestMotorTurnToTarget. Exactly four parameters Y, X, Z and
					// instrument height are needed. The station is stored, and the target angles
					// are then computed from it and the preset target plus the reflector height.
					case 116:
					case 104:
						if(RC == 0)
						{
							if (para.length == 4) {
								try {
									TsConfig.getInstance().setStationX(Double.parseDouble(para[1]));
									TsConfig.getInstance().setStationY(Double.parseDouble(para[0]));
									TsConfig.getInstance().setStationZ(Double.parseDouble(para[2]));
									TsConfig.getInstance().setHi(Double.parseDouble(para[3]));
									TsConfig.getInstance().setAngleDifference(0.0);
									temp_station_hi = new Coordinate(TsConfig.getInstance().getStation().getX(),
											TsConfig.getInstance().getStation().getY(),
											TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi());
									temp_target_hr = new Coordinate(getPresetTarget().getX(),
											getPresetTarget().getY(),
											getPresetTarget().getZ() + TsConfig.getInstance().getHr());
									if(isGeoComActivate) {
										// Azimuth does not depend on heights, so the bare station
										// serves. The vertical angle uses the station raised by
										// the instrument height.
										ha = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), temp_target_hr);
										va = CoordUtil.getVerAngle(temp_station_hi, temp_target_hr);
										if (state == 104) {
											state = 106;
											sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_coord_2") + getTrId() + ":" + ha + "," + va + "," + 0 + ",0," + 0 + "\r\n");
										} else {
											//116
											state = 118;
											sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_target_2") + getTrId() + ":" + ha + "," + va + "," + 0 + ",0," + 0 + "\r\n");
										}
										updateStatus("开始瞄准");
									}
									else
									{
										// Without an activated port the current angles are read
										// first. 104 becomes 105 and 116 becomes 117, so the next
										// reply still knows which request it serves.
										sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_target_3") + getTrId() + ":" + 1 + "\r\n");
										if (state == 104) {
											state = 105;
										}
										else
										{
											state = 117;
										}
										updateStatus(StringUtils.getString(R.string.read_angles));
									}
								} catch (NumberFormatException e) {
									setStationReadFailed(sentence, RC);
								}
							}
						}
						else
						{
							setStationReadFailed(sentence, RC);
						}
						break;
					case 117:
					case 121:
					// States 117, 121 and 105 all read the current angles and send a relative move
					// toward the preset target, or for 121 toward the angles asked in
					// requestMotorTurnToAngles. The state also chooses the follow-up command and
					// the next state.
					case 105:
						if (RC == 0 || RC == 1283 ||
								RC == 1284 || RC == 1288)
						{
							ha_radian = Double.parseDouble(para[0]);
							va_radian = Double.parseDouble(para[1]);
							updateStatus("读取角度完成");
							// State 121 turns to stored angles and needs no preset target. States
							// 105 and 117 fail through setCoordinate when none is set.
							if(state != 121 && getPresetTarget() == null)
							{
								updateStatus("待测点为空");
								setCoordinate(new TsException("待测点为空", sentence.getOriginal()));
							}
							else {
								if (state == 121) {
									ha = tempTurnToHa;
									va = tempTurnToVa;
								} else {
									temp_station_hi = new Coordinate(TsConfig.getInstance().getStation().getX(),
											TsConfig.getInstance().getStation().getY(),
											TsConfig.getInstance().getStation().getZ() + TsConfig.getInstance().getHi());
									temp_target_hr = new Coordinate(getPresetTarget().getX(),
											getPresetTarget().getY(),
											getPresetTarget().getZ() + TsConfig.getInstance().getHr());
									ha = CoordUtil.calcAzimuth(TsConfig.getInstance().getStation(), temp_target_hr);
									va = CoordUtil.getVerAngle(temp_station_hi, temp_target_hr);
								}
								// The included angles are moved into a range centred on zero
								// before sending: a value of π or more has 2π subtracted. For
								// example, 1.5π becomes -0.5π, while 0.5π is sent unchanged.
								include_h_radian = CoordUtil.getIncludedAngle(ha_radian, ha, true);
								include_v_radian = CoordUtil.getIncludedAngle(va_radian, va, true);
								meas_h_radian = include_h_radian < Math.PI ? include_h_radian : include_h_radian - 2 * Math.PI;
								meas_v_radian = include_v_radian < Math.PI ? include_v_radian : include_v_radian - 2 * Math.PI;
								if (state == 105) {
									state = 107;
									sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_coord_3") + getTrId() + ":" + meas_h_radian + "," + meas_v_radian + "," + 0 + ",0," + 0 + "\r\n");
								}
								else if (state == 117) {
									state = 119;
									sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_angles_3") + getTrId() + ":" + meas_h_radian + "," + meas_v_radian + "," + 0 + ",0," + 0 + "\r\n");
								}
								else if (state == 121) {
									state = 122;
									sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_turn_to_angles_3") + getTrId() + ":" + meas_h_radian + "," + meas_v_radian + "," + 0 + ",0," + 0 + "\r\n");
								}
								updateStatus("开始瞄准");
							}
						}
						else
						{
							updateStatus(StringUtils.getString(R.string.read_angles_failed) + ":" + RC);
							if (state == 105) {
								setCoordinate(new TsException(StringUtils.getString(R.string.read_angles_failed) + ":" + RC, sentence.getOriginal()));
							} else {
								// 117 and 121 only turn: their requester hears the position listeners.
								for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
									ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.read_angles_failed) + ":" + RC, sentence.getOriginal()));
								}
							}
						}
						break;
					// Turn finished. Only the absolute turns, 118 and 120, may go on to a target
					// search, and only when aiming was asked and a reflector is in use. The
					// relative turns 119 and 122 report success at once.
					case 118:
					case 119:
					case 120:
					case 122:
						if(RC == 0)
						{
							if((tempIsAim) && (TsConfig.getInstance().getTargetType() == TargetTypeEnum.REFLECTOR_USE) && (state == 118 || state == 120))
							{
								//搜索并精确瞄准目标
								sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_dist_5") + getTrId() + ":" +
										Math.toRadians(10) +
										"," +
										Math.toRadians(10) + ",0" + "\r\n");
								state = 21;
							}
							else
							{
								for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
									ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
								}
							}
						}
						else if(RC == 27){
							if((state == 118) || (state == 120))
							{
								isGeoComActivate = false;
								if (state == 118) {
									requestMotorTurnToTarget(tempTarget, tempHr, tempIsAim);
								} else {
									requestMotorTurnToAngles(tempTurnToHa, tempTurnToVa, tempIsAim);
								}
							}
							else {
								isSupport6007 = false;
								String s = "GeoCom端口未激活，请联系客服";
								updateStatus(s);
								for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
									ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(s, sentence.getOriginal()));
								}
							}
						}
						else if (RC == 8704)
						{
							String s = "未旋转到指定位置";
							updateStatus(s);
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(s, sentence.getOriginal()));
							}
						}
						else if (RC == 8710)
						{
							updateStatus(StringUtils.getString(R.string.target_not_found));
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
							}
						}
						else if (RC == 8714)
						{
							updateStatus(StringUtils.getString(R.string.atr_not_turned_on));
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.atr_not_turned_on), sentence.getOriginal()));
							}
						}
						else
						{
							updateStatus(StringUtils.getString(R.string.error) + ":" + RC);
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.error) + ":" + RC, sentence.getOriginal()));
							}
						}
						break;
					// Result of the target search started after an absolute turn, reported through
					// the position listeners.
					case 21:
						if(RC == 0)
						{
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
							}
						}
						else if(RC == 8710){
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
							}
						}
						else if(RC == 8704){
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.positioning_time_out), sentence.getOriginal()));
							}
						}else
						{
							for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
								ThreadPoolUtil.executeInMain(() -> autoPositionListener.onPositionFailed(StringUtils.getString(R.string.error) + RC, sentence.getOriginal()));
							}
						}
						break;
					// Result of the prism search in the motor-distance flow. Success prepares and
					// measures with ATR on; failures go to setSdAngles.
					case 20:
						if(RC == 0)
						{
							requestMeasSdAnglesExact(true, tempPrismType, tempPrismName, tempUserAbsConstant);
						}else if(RC == 8710){
							setSdAngles(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
						}else if(RC == 8704){
							setSdAngles(new TsException(StringUtils.getString(R.string.positioning_time_out), sentence.getOriginal()));
						}else
						{
							setSdAngles(new TsException("测量异常", sentence.getOriginal()));
						}
						break;
					// Aiming of the motor coordinate request finished. With coordinates asked for,
					// the prism is prepared and measured through requestMeasCoordAfterAim;
					// otherwise only the position listeners hear of success.
					case 106:
					case 107:
						if(RC == 0)
						{
							updateStatus("瞄准结束");
							if (tempIsMeasureCoord) {
								requestMeasCoordAfterAim(tempPrismType, tempPrismName, tempUserAbsConstant);
								updateStatus("开始测量");
							} else {
								for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
									ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
								}
							}
						}
						else if(RC == 27){
                            // Code 27 after the absolute turn of state 106 repeats the whole
                            // request from the station read, now on the read-angles path. After
                            // the relative turn of state 107 the request fails instead.
                            if (state == 106) {
                                isGeoComActivate = false;
                                //重新执行马达测量
                                requestMotorMeasCoord(tempIsMeasureCoord, getPresetTarget(), TsConfig.getInstance().getHr(), tempPrismType, tempPrismName, tempUserAbsConstant);
                            } else {
								isSupport6007 = false;
								String s = "GeoCom端口未激活，请联系客服";
								updateStatus(s);
								setCoordinate(new TsException(s, sentence.getOriginal()));
							}
						}
						else if(RC == 8704){
							String s = "未旋转到指定位置";
							updateStatus(s);
							setCoordinate(new TsException(s, sentence.getOriginal()));
						}
						else
						{
							updateStatus(StringUtils.getString(R.string.error) + ":" + RC);
							setCoordinate(new TsException(StringUtils.getString(R.string.error) + ":" + RC, sentence.getOriginal()));
						}
						break;
					// Same target angles as motorMeasDistAim2Target, including the face 2
					// mirroring and wrapping. They are turned into a relative move from the angles
					// just read, and the reply is handled in state 110.
					case 108:
						if (RC == 0 || RC == 1283 ||
								RC == 1284 || RC == 1288)
						{
							ha_radian = Double.parseDouble(para[0]);
							va_radian = Double.parseDouble(para[1]);
							updateStatus("读取角度完成");
							ha = CoordUtil.calcAzimuth(tempStation, tempTarget) + tempAngleDifference;
							va = CoordUtil.getVerAngle(tempStation, tempTarget);
							if (!tempIsFace1) {
								va = 2 * Math.PI - va;
								ha += Math.PI;
							}
							while (va < 0)
								va += 2 * Math.PI;
							while (va >= 2 * Math.PI)
								va -= 2 * Math.PI;
							while (ha < 0)
								ha += 2 * Math.PI;
							while (ha >= 2 * Math.PI)
								ha -= 2 * Math.PI;
							include_h_radian = CoordUtil.getIncludedAngle(ha_radian, ha, true);
							include_v_radian = CoordUtil.getIncludedAngle(va_radian, va, true);
							meas_h_radian = include_h_radian < Math.PI ? include_h_radian : include_h_radian - 2 * Math.PI;
							meas_v_radian = include_v_radian < Math.PI ? include_v_radian : include_v_radian - 2 * Math.PI;
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_dist_4") + getTrId() + ":" + meas_h_radian + "," + meas_v_radian + "," + 1 + ",0,0\r\n");
							state = 110;
							updateStatus("开始瞄准");
						}
						else
						{
							updateStatus(StringUtils.getString(R.string.read_angles_failed) + ":" + RC);
							setSdAngles(new TsException(StringUtils.getString(R.string.read_angles_failed) + ":" + RC, sentence.getOriginal()));
						}
						break;
					// Aiming for the distance measurement finished. Only an absolute turn (109)
					// with ATR not in manual mode searches for the prism first (state 20). The
					// other cases measure straight away with ATR off.
					case 109:
					case 110:
						if(RC == 0)
						{
							updateStatus("瞄准结束");
							if(tempIsMeasureDist) {
								if ((state == 109) && (tempAimMode != AimModeEnum.AIM_MODE_MANUAL)) {
									//搜索棱镜
									sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_motor_meas_dist_5") + getTrId() + ":" +
											Math.toRadians(10) +
											"," +
											Math.toRadians(10) + ",0" + "\r\n");
									state = 20;
								}
								else
								{
									requestMeasSdAnglesExact(false, tempPrismType, tempPrismName, tempUserAbsConstant);
								}
							}
							else
							{
								for (TsListener.AutoPositionListener autoPositionListener : TsListener.getInstance().autoPositionListeners) {
									ThreadPoolUtil.executeInMain(autoPositionListener::onPositionDoneSuccess);
								}
							}
						}
						else if(RC == 27){
							if (state == 109) {
								isGeoComActivate = false;
								// tempStation and tempTarget already include the heights, so 0.0
								// is passed for both.
								requestMotorMeasDist(tempIsFace1, tempAtrOn, tempIsMeasureDist, tempIsReAiming, tempStation,
										0.0, tempAngleDifference, tempTarget, 0.0, tempTimes, tempPrismType, tempPrismName, tempUserAbsConstant);
							} else {
								isSupport6007 = false;
								String s = "GeoCom端口未激活，请联系客服";
								updateStatus(s);
								setSdAngles(new TsException(s, sentence.getOriginal()));
							}
						}
						else if(RC == 8704){
							String s = "未旋转到指定位置";
							updateStatus(s);
							setSdAngles(new TsException(s, sentence.getOriginal()));
						}
						else
						{
							updateStatus(StringUtils.getString(R.string.error) + ":" + RC);
							setSdAngles(new TsException(StringUtils.getString(R.string.error) + ":" + RC, sentence.getOriginal()));
						}
						break;
					// Face change with an activated port. Code 27 retries through
					// requestChangeFace on the read-angles path. The failure codes are reported to
					// the face listeners and also through setSdAngles.
					case 111:
						if(RC == 0)
						{
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(changeFaceListener::onChangeFaceSuccess);
							}
							updateStatus("换面成功");
						}else if(RC == 27){
							isGeoComActivate = false;
							requestChangeFace();
						}
						else if (RC == 8714){
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(StringUtils.getString(R.string.atr_not_turned_on)));
							}
							updateStatus(StringUtils.getString(R.string.atr_not_turned_on));
							setSdAngles(new TsException(StringUtils.getString(R.string.atr_not_turned_on), sentence.getOriginal()));
						}
						else if (RC == 8710){
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(
										StringUtils.getString(R.string.target_not_found)));
							}
							updateStatus(StringUtils.getString(R.string.target_not_found));
							setSdAngles(new TsException(StringUtils.getString(R.string.target_not_found), sentence.getOriginal()));
						}
						else {
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(StringUtils.getString(R.string.error)+":" + RC));
							}
							updateStatus(StringUtils.getString(R.string.error)+":" + RC);
							setSdAngles(new TsException(StringUtils.getString(R.string.error)+":" + RC, sentence.getOriginal()));
						}
						break;
					case 112:
						if(RC == 0 || RC == 1283 ||
								RC == 1284 || RC == 1288)
						{
							lastHz = Double.parseDouble(para[0]);
							lastV = Double.parseDouble(para[1]);
							updateStatus("读取角度完成");
							// Changing face without an activated port reads the current angles,
							// turns the horizontal angle by half a circle and mirrors the vertical
							// one, as motorMeasDistAim2Target does for face 2.
							ha = lastHz + Math.PI;
							va = 2 * Math.PI - lastV;
							include_h_radian = CoordUtil.getIncludedAngle(lastHz, ha, true);
							include_v_radian = CoordUtil.getIncludedAngle(lastV, va, true);
							meas_h_radian = include_h_radian < Math.PI ? include_h_radian : include_h_radian - 2 * Math.PI;
							meas_v_radian = include_v_radian < Math.PI ? include_v_radian : include_v_radian - 2 * Math.PI;
							sendString2Ts(TsCmd.getCmd("ts_cmd_leica_geocom_request_change_face_3") + getTrId() + ":" +
									meas_h_radian + "," +
									meas_v_radian + "," + 0 + "," + 0+
									",0\r\n");
							state = 113;
							updateStatus("开始瞄准");
						}
						else
						{
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(StringUtils.getString(R.string.read_angles_failed) + ":" + RC));
							}
							updateStatus(StringUtils.getString(R.string.read_angles_failed) + ":" + RC);
							setCoordinate(new TsException(StringUtils.getString(R.string.read_angles_failed) + ":" + RC, sentence.getOriginal()));
						}
						break;
					// Result of the relative half-turn from state 112, reported to the face
					// listeners, with failures also sent through setCoordinate.
					case 113:
						if(RC == 0)
						{
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceSuccess());
							}
							updateStatus("换面成功");
						}
						else
						{
							for (TsListener.ChangeFaceListener changeFaceListener : TsListener.getInstance().changeFaceListeners) {
								ThreadPoolUtil.executeInMain(() -> changeFaceListener.onChangeFaceFailed(StringUtils.getString(R.string.error) + ":" + RC));
							}
							updateStatus(StringUtils.getString(R.string.error) + ":" + RC);
							setCoordinate(new TsException(StringUtils.getString(R.string.error) + ":" + RC, sentence.getOriginal()));
						}
						break;
					// The telescope has been moved off target for re-aiming, so aiming starts from
					// there. Code 27 here clears both capability flags and ends the request.
					case 114:
						if(RC == 0) {
							updateStatus("移出镜头中心成功");
							motorMeasDistAim2Target();
						}
						else if(RC == 27){
							isGeoComActivate = false;
							isSupport6007 = false;
							String s = "未开通GeoCom端口，请联系客服";
							ToastUtils.showShort(s);
							setSdAngles(new TsException("GeoCom端口未激活，请联系客服", sentence.getOriginal()));
						}
						else
						{
							updateStatus(StringUtils.getString(R.string.error) + ":" + RC);
							setCoordinate(new TsException(StringUtils.getString(R.string.error) + ":" + RC, sentence.getOriginal()));
						}
						break;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			this.setSdAngles(new TsException("转换错误", sentence.getOriginal()));
		} catch (Exception e) {
			e.printStackTrace();
			this.setSdAngles(new TsException("未知错误", sentence.getOriginal()));
		}
    }
}
