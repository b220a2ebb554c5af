/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses; RuideDevice answers them.
 */
package com.ruide.aidl.func;

import com.ruide.aidl.bean.Response;

/**
 * Instrument information.
 */
public interface ICSVService {

    Response<String> getInstrumentName();

    Response<Long> getInstrumentNo();
}
