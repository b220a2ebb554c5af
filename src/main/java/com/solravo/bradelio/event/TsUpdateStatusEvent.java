/*
 * Immutable event holding one status string, set once at construction and read via getStatus.
 */
package com.solravo.bradelio.event;

/**
 * 全站仪状态更新事件
 */
public class TsUpdateStatusEvent {

    private final String status; //状态

    public TsUpdateStatusEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
