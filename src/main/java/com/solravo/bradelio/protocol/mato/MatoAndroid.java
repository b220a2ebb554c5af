/*
 * Concrete driver with no behaviour of its own; it passes its three capability flags unchanged to
 * MatoInterface.
 */
package com.solravo.bradelio.protocol.mato;

/**
 * 直接使用MatoInterface
 * 后续接口协议不同可以在此类覆写类方法
 */
public class MatoAndroid extends MatoInterface{

    public MatoAndroid(boolean isSupportCoordinate, boolean isAck, boolean isSupportPowerOff){
        super(isSupportCoordinate, isAck, isSupportPowerOff);
    }

}
