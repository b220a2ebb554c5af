package com.solravo.bradelio.protocol.south;

/**
 * 南方 5XX 全站仪 安卓蓝牙接口
 */

public class South5XX extends SouthAndroidBtInterface {
}
