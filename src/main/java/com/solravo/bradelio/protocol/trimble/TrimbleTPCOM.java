/*
 * Stand-in: the project does not hold the Trimble TPCOM protocol. This driver only lets
 * BradeLio.getInstance() return an instance for its type; it sends nothing and answers nothing.
 */
package com.solravo.bradelio.protocol.trimble;

/**
 * trimble - TPCOM
 */
public class TrimbleTPCOM extends TrimbleS8 {

    /**
     * Adds nothing to TrimbleS8, so every request made on this type behaves exactly as there: the
     * method returns at once without sending.
     */
    public TrimbleTPCOM() {
        super();
    }

}
