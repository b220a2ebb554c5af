/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses; RuideDevice answers them.
 */
package com.ruide.aidl.func;

import com.ruide.aidl.bean.Response;
import com.ruide.aidl.para.EDM;

/**
 * Distance meter: laser pointer and laser plummet.
 */
public interface IEDMService {

    Response<Void> setLaserPointer(boolean isOn);

    Response<Void> SetLaserPlummet(EDM.LaserPlummetIntensityType intensity);
}
