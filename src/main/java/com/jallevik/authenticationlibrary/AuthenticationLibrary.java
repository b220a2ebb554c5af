/*
 * Exposes a static Java entry point that passes an identifier array, a session id and a
 * SequenceNumberGenerator to a native routine and returns the string it produces.
 */
package com.jallevik.authenticationlibrary;

import androidx.annotation.Keep;

@Keep
public class AuthenticationLibrary {

    private AuthenticationLibrary() {
        //Do nothing
    }

    public static String getAuthenticationData(int[] identifier, long sessionID, SequenceNumberGenerator sequenceNumberGenerator) {
        // The cast keeps only the low 32 bits. For example, 4294967297L becomes 1.
        return getAuthenticationData(identifier, (int) sessionID, sequenceNumberGenerator);
    }

    public static String getAuthenticationData(int[] identifier, int sessionID, SequenceNumberGenerator sequenceNumberGenerator) {
        return getAuthenticationDataNative(identifier, sessionID, sequenceNumberGenerator);
    }

    static {
        System.loadLibrary("AuthenticationLibrary");
    }

    /**
     * synchronized static makes concurrent callers take turns on the class lock.
     */
    private synchronized static native String getAuthenticationDataNative(int[] securityContext, int sessionID, SequenceNumberGenerator sequenceNumberGenerator);
}
