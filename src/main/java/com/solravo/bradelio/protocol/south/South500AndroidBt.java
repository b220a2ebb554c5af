/*
 * Declares a concrete subclass that adds nothing and inherits all behavior from
 * SouthAndroidBtInterface.
 */
package com.solravo.bradelio.protocol.south;

public class South500AndroidBt extends SouthAndroidBtInterface {
}
