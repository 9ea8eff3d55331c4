package com.torbedor.security;

/**
 * Signing keys read by JNISecurity.signWithKey. The real keys are not part of this code base:
 * every field is null, so signing for these editions returns null.
 */
final class EditionKeysB {
    private EditionKeysB() {
    }

    static final byte[] HAIWAI_SANDBOX_KEY = null;
    static final byte[] HAIWAI_KEY = null;
    static final byte[] OPPO_KEY = null;
    static final byte[] OPPO_SANDBOX_KEY = null;
    static final byte[] DAISUDIANDIAN_KEY = null;
    static final byte[] DAISUDIANDIAN_SANDBOX_KEY = null;
    static final byte[] DEJIAN_KEY = null;
    static final byte[] DEJIAN_SANDBOX_KEY = null;
    static final byte[] VIVO_SANDBOX_KEY = null;
    static final byte[] VIVO_KEY = null;
    static final byte[] SHICHANG_SANDBOX_KEY = null;
    static final byte[] SHICHANG_KEY = null;
}
