/*
 * Stand-in for the native authentication library "AuthenticationLibrary" that the GeoMax Zoom 75/95
 * handshake loads (com.jallevik.authenticationlibrary.AuthenticationLibrary). The real library
 * cannot be had here. This is a licence check and stays in force: the stand-in makes no key and
 * always refuses, by returning an empty key, so the instrument rejects the handshake.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_jallevik_authenticationlibrary_AuthenticationLibrary_getAuthenticationDataNative(
        JNIEnv *env, jclass clazz, jintArray securityContext, jint sessionId, jobject sequenceNumberGenerator) {
    (void) clazz;
    (void) securityContext;
    (void) sessionId;
    (void) sequenceNumberGenerator;
    return (*env)->NewStringUTF(env, "");
}
