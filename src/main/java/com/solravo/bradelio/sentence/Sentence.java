/*
 * Holds one received text sentence and its receive time in milliseconds since the epoch.
 */
package com.solravo.bradelio.sentence;

public class Sentence {

    /**
     * Starts as an empty string, so a Sentence built without text does not hold null.
     */
    private String original = "";
    private long receiveTime;

    public Sentence() {
        receiveTime = System.currentTimeMillis();
    }

    public Sentence(String original) {
        this.receiveTime = System.currentTimeMillis();
        this.original = original;
    }

    /**
     * Keeps the caller's time rather than reading the clock.
     */
    public Sentence(long receiveTime, String original) {
        this.receiveTime = receiveTime;
        this.original = original;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }


    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }
}
