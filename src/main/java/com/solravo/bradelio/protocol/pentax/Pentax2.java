/*
 * Stand-in: the project does not hold the Pentax protocol. This driver only lets
 * BradeLio.getInstance() return an instance for its type; it sends nothing and answers nothing.
 */
package com.solravo.bradelio.protocol.pentax;

/**
 * 宾得 2
 */
public class Pentax2 extends Pentax1 {

    /**
     * Inherits every empty method of Pentax1 unchanged, so it differs from Pentax1 only by its
     * type.
     */
    public Pentax2() {
        super();
    }

}
