/*
 * Static helpers the drivers use on raw link data and text: searching and slicing byte buffers,
 * hex text in both directions, and a time stamp used as a station name. No state is kept between
 * calls.
 */
package com.solravo.bradelio.util;

import com.solravo.utils.BytesUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Byte and text helpers of the drivers.
 */
public class TsUtil {

    private TsUtil() {
    }

    /**
     * Index of the first occurrence of {@code pattern} in {@code src} at or after {@code from},
     * or -1 if there is none.
     */
    public static int getByteIndexOf(byte[] src, byte[] pattern, int from) {
        // A negative from is treated as 0; an empty pattern matches at start itself, so from 2
        // returns 2 when src holds at least 2 bytes.
        int start = Math.max(0, from);
        // The last start tried is src.length - pattern.length, so a pattern longer than src gives
        // -1 without reading past the end; for example, src 41 42 0D 0A with pattern 0D 0A from 0
        // gives 2.
        for (int i = start; i <= src.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && src[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copy of {@code count} bytes of {@code src} from {@code begin}; a count of 0 gives an empty
     * array.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        // A begin past the end or a negative count throws; a count reaching past the end pads the
        // copy with zero bytes, as Arrays.copyOfRange does.
        return Arrays.copyOfRange(src, begin, begin + count);
    }

    /**
     * Hex text of the bytes, for logs: the same as BytesUtil.bytesToHexString.
     */
    public static String bytesToHexString(byte[] bytes) {
        return BytesUtil.bytesToHexString(bytes);
    }

    /**
     * Bytes of a hex text such as "3C3231383E" (either case; spaces are skipped). A null or
     * empty text gives an empty array.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex text: " + hex);
            }
            // Two digits make one byte: "3C" gives 3 << 4 | 12 = 60.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * The current date and time as text without spaces, yyyyMMddHHmmss (e.g. "20240131154502"),
     * used as the name of a station read from the instrument.
     */
    public static String toFullWithoutSpace() {
        // A new formatter on every call, because a SimpleDateFormat must not be shared across
        // threads; the default time zone applies.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
