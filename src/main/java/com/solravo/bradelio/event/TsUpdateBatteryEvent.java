package com.solravo.bradelio.event;

/**
 * 电量更新事件，不携带数据
 */
public class TsUpdateBatteryEvent {
}
