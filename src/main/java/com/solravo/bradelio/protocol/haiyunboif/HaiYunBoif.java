/*
 * Concrete instrument type that takes all of its behaviour unchanged from HaiYunBoifInterface.
 */
package com.solravo.bradelio.protocol.haiyunboif;

public class HaiYunBoif extends HaiYunBoifInterface {

}
