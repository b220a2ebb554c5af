/*
 * Splits bytes that arrive in chunks into text sentences and appends them to a caller's queue.
 * Each call joins the bytes held back from the last call with the new chunk, cuts a sentence at
 * each terminator and keeps any unterminated tail for the next call. Chunks must therefore go
 * through the one shared instance in arrival order. ETX ends sentences only when the BradeLio
 * instance is a TopconInterface; otherwise CRLF, LF or CR do.
 */
package com.solravo.bradelio.sentence;

import com.solravo.bradelio.BradeLio;
import com.solravo.bradelio.protocol.sokkia_full.SokkiaFullInterface;
import com.solravo.bradelio.protocol.topcon.TopconInterface;
import com.solravo.bradelio.util.TsUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SentenceExtractor {
    /**
     * Created lazily by getInstance, so every caller shares it and its held-back bytes.
     */
    private static SentenceExtractor instance = null;
    private final byte[] CRLF = {0x0d, 0x0a};
    private final byte[] CR = {0x0d};
    private final byte[] LF = {0x0a};
    private final byte[] ETX = {0x03};

    /**
     * Unterminated bytes from the end of the last chunk, placed before the next one.
     */
    private byte[] remaining = new byte[0];

    public static SentenceExtractor getInstance() {
        if (instance == null) {
            instance = new SentenceExtractor();
        }
        return instance;
    }

    public void extractBradeLioMessages(byte[] new_buffer, ConcurrentLinkedQueue<Sentence> sentences) {
        // A tail that grows past 2048 bytes without a terminator is dropped, which keeps the
        // held-back buffer bounded.
        if (remaining.length > 2048) {
            remaining = new byte[0];
        }

        // For example, remaining "C" and a new chunk "D\n" give "CD\n", which yields the sentence
        // "CD".
        byte[] buffer = new byte[remaining.length + new_buffer.length];
        if (remaining.length != 0) {
            System.arraycopy(remaining, 0, buffer, 0, remaining.length);
        }
        if (new_buffer.length != 0) {
            System.arraycopy(new_buffer, 0, buffer, remaining.length, new_buffer.length);
        }

        //clear the remaining buffer.

        remaining = new byte[0];

        // A LF first in the buffer is the rest of a CRLF whose CR ended the last chunk: skip it.
        int sentence_start = buffer.length > 0 && buffer[0] == LF[0] ? 1 : 0;
        while (sentence_start != -1 && sentence_start < buffer.length) {

            //Each terminator ends one sentence. Trailing bytes without a terminator
            //stay in the remaining buffer.
            int etx_idx = -1;
            int cr_lf_idx = -1;
            int lf_idx = -1;
            int cr_idx = -1;

            // The ETX position counts only for a TopconInterface instance; otherwise, or when no
            // ETX follows, the line terminators are searched.
            etx_idx = TsUtil.getByteIndexOf(buffer, ETX, sentence_start);
            if (etx_idx == -1 || !(BradeLio.getInstance() instanceof TopconInterface)) {
                // LF is searched only when no CRLF follows anywhere, and CR only when no LF does,
                // so "A\nB\r\n" yields the single sentence "A\nB".
                cr_lf_idx = TsUtil.getByteIndexOf(buffer, CRLF, sentence_start);
                if (cr_lf_idx == -1) {
                    lf_idx = TsUtil.getByteIndexOf(buffer, LF, sentence_start);
                    if (lf_idx == -1) {
                        cr_idx = TsUtil.getByteIndexOf(buffer, CR, sentence_start);
                    }
                }
            }

            if (etx_idx != -1 && BradeLio.getInstance() instanceof TopconInterface) {
                // Text up to the ETX becomes one sentence with every CR and LF removed, so line
                // breaks before the ETX do not split it.
                String original = new String(TsUtil.subBytes(buffer, sentence_start, etx_idx - sentence_start));
                sentences.offer(new Sentence(original.replaceAll("[\r\n]","")));
                sentence_start = etx_idx + ETX.length;
            } else if (cr_lf_idx != -1) {
                // new String decodes the bytes with the platform default charset.
                String original = new String(TsUtil.subBytes(buffer, sentence_start, cr_lf_idx - sentence_start));
                sentences.offer(new Sentence(original));
                sentence_start = cr_lf_idx + CRLF.length;
            } else if (lf_idx != -1) {
                if (lf_idx == 0) {
                    sentence_start = lf_idx + LF.length;
                } else {
                    String original = new String(TsUtil.subBytes(buffer, sentence_start, lf_idx - sentence_start));
                    sentences.offer(new Sentence(original));
                    sentence_start = lf_idx + LF.length;
                }
            } else if (cr_idx != -1) {
                // A lone CR ends a sentence even when it is the last byte of the chunk.
                String original = new String(TsUtil.subBytes(buffer, sentence_start, cr_idx - sentence_start));
                sentences.offer(new Sentence(original));
                sentence_start = cr_idx + CR.length;
            } else {
                // No terminator follows, so the bytes from sentence_start to the end wait for the
                // next chunk.
                remaining = TsUtil.subBytes(buffer, sentence_start, buffer.length - sentence_start);
                break;
            }
        }

        //A single leftover control byte (ACK 0x06 or NAK 0x15) is passed on
        //as a sentence of its own
        if (remaining.length == 1 && BradeLio.getInstance() instanceof SokkiaFullInterface) {
            // Only a one-byte remainder on a SokkiaFullInterface instance is checked; any other
            // byte stays in remaining.
            if (remaining[0] == 0x06 || remaining[0] == 0x15) {
                sentences.offer(new Sentence(new String(remaining)));
                remaining = new byte[0];
            }
        }

    }

    /**
     * Drops any held-back partial sentence, so the next chunk starts fresh.
     */
    public void clearBuffer() {
        remaining = new byte[0];
    }
}
