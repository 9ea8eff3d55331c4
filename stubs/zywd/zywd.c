/*
 * Stand-in for libzywd, the native signing library that com.torbedor.security.JNISecurity loads
 * (System.loadLibrary("zywd")) and that is not part of this code base. It does what the Java side
 * hands it, holding no key of its own: hash and sr build the private key from the key bytes
 * through the given KeyFactory (PKCS8EncodedKeySpec -> generatePrivate), then sign the data with
 * the given Signature (initSign, update, sign) and return the signature bytes. Any Java exception
 * (an empty key throws) is left pending, so it propagates to JNISecurity, which returns null.
 * sr's grp map and timestamp, and hash's edition number, are not used.
 */
#include <jni.h>

static jbyteArray sign_with(JNIEnv *env, jbyteArray key, jobject sig, jobject kf, jbyteArray data) {
    jclass spec_class = (*env)->FindClass(env, "java/security/spec/PKCS8EncodedKeySpec");
    if (spec_class == NULL) return NULL;
    jmethodID spec_init = (*env)->GetMethodID(env, spec_class, "<init>", "([B)V");
    if (spec_init == NULL) return NULL;
    jobject spec = (*env)->NewObject(env, spec_class, spec_init, key);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jmethodID generate = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, kf), "generatePrivate",
            "(Ljava/security/spec/KeySpec;)Ljava/security/PrivateKey;");
    if (generate == NULL) return NULL;
    jobject private_key = (*env)->CallObjectMethod(env, kf, generate, spec);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass sig_class = (*env)->GetObjectClass(env, sig);
    jmethodID init_sign = (*env)->GetMethodID(env, sig_class, "initSign", "(Ljava/security/PrivateKey;)V");
    jmethodID update = (*env)->GetMethodID(env, sig_class, "update", "([B)V");
    jmethodID sign = (*env)->GetMethodID(env, sig_class, "sign", "()[B");
    if (init_sign == NULL || update == NULL || sign == NULL) return NULL;
    (*env)->CallVoidMethod(env, sig, init_sign, private_key);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, sig, update, data);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (jbyteArray) (*env)->CallObjectMethod(env, sig, sign);
}

JNIEXPORT jbyteArray JNICALL Java_com_torbedor_security_JNISecurity_hash(
        JNIEnv *env, jclass cls, jint edition, jbyteArray key, jobject sig, jobject kf, jbyteArray data) {
    (void) cls;
    (void) edition;
    return sign_with(env, key, sig, kf, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_torbedor_security_JNISecurity_sr(
        JNIEnv *env, jclass cls, jboolean debug, jbyteArray key, jobject sig, jobject kf, jbyteArray data,
        jobject grp, jlong timestamp) {
    (void) cls;
    (void) debug;
    (void) grp;
    (void) timestamp;
    return sign_with(env, key, sig, kf, data);
}
