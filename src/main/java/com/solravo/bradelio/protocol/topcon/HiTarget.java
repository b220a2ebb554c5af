package com.solravo.bradelio.protocol.topcon;

public class HiTarget extends TopconInterface {

    public HiTarget() {
        // Fixed flags for TopconInterface; order must match its constructor parameters.
        super(true,true,false,true);
    }

}
