/*
 * Carries either one total station reading of angles and distances or the error raised in place of
 * that reading. The seven-value constructor fills in the measurement and clears the exception. The
 * TsException constructor stores only the error and leaves every double at its default of 0.0.
 * Readers should test getException() for null before trusting the numbers, because a zero reading
 * looks like valid data. Setters allow any field to be changed after construction.
 */
package com.solravo.bradelio.event;

import com.solravo.bradelio.TsException;

/**
 * 全站仪测角测距数据事件
 */
public class TsMeasureSdAngleEvent {

    private double originalHa;  //原始水平角
    private double originalVa;  //原始竖直角
    private double sd;  //斜距
    private double clockwiseHa;     //顺时针水平角
    private double topVa;     //天顶为0度时的竖直角
    private double hd;  //平距
    private double vd;  //高差
    /**
     * Null means the numeric fields hold a reading; non-null means they hold defaults only.
     */
    private TsException exception;

    public TsMeasureSdAngleEvent(double originalHa, double originalVa, double sd, double clockwiseHa, double topVa, double hd, double vd) {
        this.originalHa = originalHa;
        this.originalVa = originalVa;
        this.sd = sd;
        this.clockwiseHa = clockwiseHa;
        this.topVa = topVa;
        this.hd = hd;
        this.vd = vd;
        this.exception = null;
    }

    public TsMeasureSdAngleEvent(TsException tsException) {
        this.exception = tsException;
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

    public double getSd() {
        return sd;
    }

    public void setSd(double sd) {
        this.sd = sd;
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

    public double getHd() {
        return hd;
    }

    public void setHd(double hd) {
        this.hd = hd;
    }

    public double getVd() {
        return vd;
    }

    public void setVd(double vd) {
        this.vd = vd;
    }

    public TsException getException() {
        return exception;
    }

    public void setException(TsException exception) {
        this.exception = exception;
    }


}
