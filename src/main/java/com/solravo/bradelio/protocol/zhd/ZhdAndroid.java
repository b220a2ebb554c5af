/*
 * Declares a subclass of ZhdZATSInterface that adds no members.
 */
package com.solravo.bradelio.protocol.zhd;

public class ZhdAndroid extends ZhdZATSInterface {

}
