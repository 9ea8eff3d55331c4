package com.torbedor.security;

/**
 * Signing keys read by JNISecurity.signWithKey. The real keys are not part of this code base:
 * every field is null, so signing for these editions returns null.
 */
final class EditionKeysC {
    private EditionKeysC() {
    }

    static final byte[] SCAN_SANDBOX_KEY = null;
    static final byte[] SCAN_RELEASE_KEY = null;
    static final byte[] OVERSEA_SUBSCRIBE_SANDBOX_KEY = null;
    static final byte[] OVERSEA_SUBSCRIBE_RELEASE_KEY = null;
    static final byte[] OVERSEA_FATEDNOVEL_SANDBOX_KEY = null;
    static final byte[] OVERSEA_FATEDNOVEL_RELEASE_KEY = null;
    static final byte[] OVERSEA_NOVELPACK_SANDBOX_KEY = null;
    static final byte[] OVERSEA_NOVELPACK_RELEASE_KEY = null;
    static final byte[] OVERSEA_MOONSTORIES_SANDBOX_KEY = null;
    static final byte[] OVERSEA_MOONSTORIES_RELEASE_KEY = null;
    static final byte[] OVERSEA_TASTENOVEL_SANDBOX_KEY = null;
    static final byte[] OVERSEA_TASTENOVEL_RELEASE_KEY = null;
    static final byte[] OVERSEA_SUKAN_SANDBOX_KEY = null;
    static final byte[] OVERSEA_SUKAN_RELEASE_KEY = null;
    static final byte[] MY_SANDBOX_KEY = null;
    static final byte[] MY_RELEASE_KEY = null;
}
