/*
 * Stand-in for a total station that speaks the Topcon protocol (a device, which is not rebuilt
 * here). It listens on the link as an app's ISend2TsListener and answers through offerBuffer as
 * TopconInterface.processSentence reads: the acknowledgement for a request, then, after the
 * driver's follow-up command, one data line of slope distance, zenith angle and horizontal angle,
 * each ended by ETX. The data line is built from the readings it was given.
 */
package com.solravo.bradelio.stub;

import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.TsListener;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TopconStation implements TsListener.ISend2TsListener {
    private static final String ETX = "\u0003";
    private static final String ACK = "\u0006006";

    private final double haDeg;
    private final double zenithDeg;
    private final double sd;

    /**
     * @param haDeg     horizontal angle in decimal degrees
     * @param zenithDeg zenith angle in decimal degrees
     * @param sd        slope distance in metres
     */
    public TopconStation(double haDeg, double zenithDeg, double sd) {
        this.haDeg = haDeg;
        this.zenithDeg = zenithDeg;
        this.sd = sd;
    }

    @Override
    public void sendString2Ts(String content) {
        // The command table's stand-in gives each command its own name, so the request is read
        // from the command text.
        if (content.contains("_request_")) {
            answer(ACK);
        } else if (content.contains("process_sentence_1")) {
            answer(dataLine());
        }
    }

    @Override
    public void sendBytes2Ts(byte[] bytes) {
        sendString2Ts(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    /**
     * "?" + signed slope distance in millimetres + "m" + zenith DDDMMSS + "+" + horizontal DDDMMSS
     * + "d", e.g. ?+00100000m0900000+0300000d for 100 m, 90° and 30°.
     */
    String dataLine() {
        long mm = Math.round(sd * 1000);
        return String.format(Locale.ROOT, "?%s%08dm%s+%sd", mm < 0 ? "-" : "+", Math.abs(mm),
                dddmmss(zenithDeg), dddmmss(haDeg));
    }

    private static String dddmmss(double deg) {
        long seconds = Math.round(deg * 3600);
        return String.format(Locale.ROOT, "%03d%02d%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private void answer(String sentence) {
        BradeLio.getInstance().offerBuffer((sentence + ETX).getBytes(StandardCharsets.ISO_8859_1));
    }
}
