/*
 * Stand-in: the project does not hold the Pentax X100 protocol. This driver only lets
 * BradeLio.getInstance() return an instance for its type; it sends nothing and answers nothing.
 */
package com.solravo.bradelio.protocol.pentax;

/**
 * 宾得 - X100
 */
public class PentaxX100 extends Pentax1 {

    /**
     * Adds no methods or state; every call lands in the empty overrides of Pentax1.
     */
    public PentaxX100() {
        super();
    }

}
