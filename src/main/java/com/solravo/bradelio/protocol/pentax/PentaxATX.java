/*
 * Stand-in: the project does not hold the Pentax ATX protocol. This driver only lets
 * BradeLio.getInstance() return an instance for its type; it sends nothing and answers nothing.
 */
package com.solravo.bradelio.protocol.pentax;

/**
 * 宾得 - ATX
 */
public class PentaxATX extends Pentax1 {

    /**
     * Overrides nothing; a change to any Pentax1 method changes this type's behaviour too.
     */
    public PentaxATX() {
        super();
    }

}
