/*
 * Stand-in for the hidden string table of the drivers. The real table is not part of this
 * project and is not reconstructed here. bradeLioString(n) returns the upper-case hex text of the
 * bytes of "<" + n + ">" (for 218: "3C3231383E"): callers that hex-decode it
 * (TsUtil.hexStringToBytes) get the token "<218>", and every other caller gets an opaque token
 * that no instrument reply contains by chance.
 */
package cn.liuyanbing.surveyor.constants;

import java.nio.charset.StandardCharsets;

/**
 * Strings of the drivers by number (stand-in: an opaque token per number).
 */
public class BradeLioStringConstants {

    private BradeLioStringConstants() {
    }

    /**
     * Upper-case hex text of the ASCII bytes of "&lt;n&gt;".
     */
    public static String bradeLioString(int n) {
        // Two hex digits per byte, so the result is twice as long as the token: for n = 7 the
        // token "<7>" is three bytes and yields "3C373E".
        StringBuilder hex = new StringBuilder();
        // US-ASCII is enough because the token only holds angle brackets, digits and, for a
        // negative n, a minus sign.
        for (byte b : ("<" + n + ">").getBytes(StandardCharsets.US_ASCII)) {
            // %02X gives exactly two upper-case digits per byte; every byte here is below 0x80.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
