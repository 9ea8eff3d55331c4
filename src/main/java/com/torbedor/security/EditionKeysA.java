package com.torbedor.security;

/**
 * Signing keys read by JNISecurity.signWithKey. The real keys are not part of this code base:
 * every field is null, so signing for these editions returns null.
 */
final class EditionKeysA {
    private EditionKeysA() {
    }

    static final byte[] SUKAN_SANBOX_KEY = null;
    static final byte[] SUKAN_KEY = null;
    static final byte[] EVA_SANDBOX_KEY = null;
    static final byte[] EVA_KEY = null;
    static final byte[] YIKAN_SANDBOX_KEY = null;
    static final byte[] YIKAN_KEY = null;
    static final byte[] FENGYI_SANDBOX_KEY = null;
    static final byte[] FENGYI_KEY = null;
    static final byte[] YIMI_SANDBOX_KEY = null;
    static final byte[] YIMI_KEY = null;
}
