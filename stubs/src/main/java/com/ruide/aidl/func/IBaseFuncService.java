/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Only the members that Ruide340Interface uses; RuideDevice answers them.
 */
package com.ruide.aidl.func;

import com.ruide.aidl.bean.Response;
import com.ruide.aidl.para.BAP;

/**
 * Common settings: target type and prism type.
 */
public interface IBaseFuncService {

    Response<BAP.TargetType> getTargetType();

    Response<Void> setTargetType(BAP.TargetType targetType);

    Response<BAP.PrismType> getPrismType();
}
