/*
 * Immutable pair of strings describing one failed instrument request, read back only through the
 * two getters.
 */
package com.solravo.bradelio;

/**
 * A failed request to the total station: a description and the raw instrument sentence. It is
 * never thrown; it is passed to the failure paths of BradeLio, which hand both strings to the
 * listeners.
 */
public class TsException {

    private final String description; //描述
    private final String original; //仪器原始语句

    public TsException(String description, String original) {
        this.description = description;
        this.original = original;
    }

    /**
     * For failures without an instrument sentence (timeouts, licence checks); the original is "".
     */
    public TsException(String description) {
        // Delegates to the full constructor, so original is never null on this path; a null
        // description is stored unchanged.
        this(description, "");
    }

    public String getDescription() {
        return description;
    }

    public String getOriginal() {
        return original;
    }
}
