/*
 * Wraps two native signing routines behind Java entry points that first prepare the JCA objects
 * they need. signData builds a SHA256WithRSA Signature, signWithFactory adds an RSA KeyFactory
 * whose provider depends on the Android API level, and signWithKey picks the edition's key bytes
 * and passes them, with the edition's ordinal, to the native hash. signRequest follows a parallel
 * path: it chooses one of the two AppConstants keys by its debug flag and calls the native sr.
 * Each Java stage catches any Exception, prints its stack trace and returns null, so callers see
 * null both for failure and for a missing key.
 */
package com.torbedor.security;

import android.os.Build;

import java.security.KeyFactory;
import java.security.Signature;
import java.util.Map;

public class JNISecurity {

    /**
     * Declaration order matters because signWithKey sends ordinal() to native code, so
     * YIMI_SANDBOX is 0, YIMI is 1 and OVERSEA_SUKAN_RELEASE is 37; inserting or reordering
     * constants changes the number that every later edition sends.
     */
    public enum EDITION {
        YIMI_SANDBOX,
        YIMI,
        SUKAN_SANBOX,
        SUKAN,
        EVA_SANDBOX,
        EVA,
        YIKAN_SANDBOX,
        YIKAN,
        FENGYI_SANDBOX,
        FENGYI,
        HAIWAI_SANDBOX,
        HAIWAI,
        OPPO_SANDBOX,
        OPPO,
        DAISUDIANDIAN_SANDBOX,
        DAISUDIANDIAN,
        DEJIAN_SANDBOX,
        DEJIAN,
        VIVO_SANDBOX,
        VIVO,
        SHICHANG_SANDBOX,
        SHICHANG,
        SCAN_SANDBOX,
        SCAN_RELEASE,
        OVERSEA_SUBSCRIBE_SANDBOX,
        OVERSEA_SUBSCRIBE_RELEASE,
        MY_SANDBOX,
        MY_RELEASE,
        OVERSEA_FATEDNOVEL_SANDBOX,
        OVERSEA_FATEDNOVEL_RELEASE,
        OVERSEA_NOVELPACK_SANDBOX,
        OVERSEA_NOVELPACK_RELEASE,
        OVERSEA_TASTENOVEL_SANDBOX,
        OVERSEA_TASTENOVEL_RELEASE,
        OVERSEA_MOONSTORIES_SANDBOX,
        OVERSEA_MOONSTORIES_RELEASE,
        OVERSEA_SUKAN_SANDBOX,
        OVERSEA_SUKAN_RELEASE
    }

    /**
     * Picks the key bytes for the given edition and hands them to the native hash;
     * returns null for an edition without a key or on error.
     * */
    private static byte[] signWithKey(EDITION edition, Signature signature, KeyFactory keyFactory, byte[] data) {
        try {
            byte[] key = null;
            // Every EDITION constant has a case here, so key stays null only when the selected key
            // field is itself null. A null edition makes the switch throw NullPointerException,
            // which the catch below turns into null.
            switch (edition) {
                case SUKAN_SANBOX:
                    key = EditionKeysA.SUKAN_SANBOX_KEY;
                    break;
                case SUKAN:
                    key = EditionKeysA.SUKAN_KEY;
                    break;
                case EVA_SANDBOX:
                    key = EditionKeysA.EVA_SANDBOX_KEY;
                    break;
                case EVA:
                    key = EditionKeysA.EVA_KEY;
                    break;
                case YIKAN_SANDBOX:
                    key = EditionKeysA.YIKAN_SANDBOX_KEY;
                    break;
                case YIKAN:
                    key = EditionKeysA.YIKAN_KEY;
                    break;
                case FENGYI_SANDBOX:
                    key = EditionKeysA.FENGYI_SANDBOX_KEY;
                    break;
                case FENGYI:
                    key = EditionKeysA.FENGYI_KEY;
                    break;
                case HAIWAI_SANDBOX:
                    key = EditionKeysB.HAIWAI_SANDBOX_KEY;
                    break;
                case HAIWAI:
                    key = EditionKeysB.HAIWAI_KEY;
                    break;
                case OPPO:
                    key = EditionKeysB.OPPO_KEY;
                    break;
                case OPPO_SANDBOX:
                    key = EditionKeysB.OPPO_SANDBOX_KEY;
                    break;
                case DAISUDIANDIAN:
                    key = EditionKeysB.DAISUDIANDIAN_KEY;
                    break;
                case DAISUDIANDIAN_SANDBOX:
                    key = EditionKeysB.DAISUDIANDIAN_SANDBOX_KEY;
                    break;
                case DEJIAN:
                    key = EditionKeysB.DEJIAN_KEY;
                    break;
                case DEJIAN_SANDBOX:
                    key = EditionKeysB.DEJIAN_SANDBOX_KEY;
                    break;
                case VIVO_SANDBOX:
                    key = EditionKeysB.VIVO_SANDBOX_KEY;
                    break;
                case VIVO:
                    key = EditionKeysB.VIVO_KEY;
                    break;
                case SHICHANG_SANDBOX:
                    key = EditionKeysB.SHICHANG_SANDBOX_KEY;
                    break;
                case SHICHANG:
                    key = EditionKeysB.SHICHANG_KEY;
                    break;
                case SCAN_SANDBOX:
                    key = EditionKeysC.SCAN_SANDBOX_KEY;
                    break;
                case SCAN_RELEASE:
                    key = EditionKeysC.SCAN_RELEASE_KEY;
                    break;
                case OVERSEA_SUBSCRIBE_SANDBOX:
                    key = EditionKeysC.OVERSEA_SUBSCRIBE_SANDBOX_KEY;
                    break;
                case OVERSEA_SUBSCRIBE_RELEASE:
                    key = EditionKeysC.OVERSEA_SUBSCRIBE_RELEASE_KEY;
                    break;
                case MY_SANDBOX:
                    key = EditionKeysC.MY_SANDBOX_KEY;
                    break;
                case MY_RELEASE:
                    key = EditionKeysC.MY_RELEASE_KEY;
                    break;
                case OVERSEA_FATEDNOVEL_SANDBOX:
                    key = EditionKeysC.OVERSEA_FATEDNOVEL_SANDBOX_KEY;
                    break;
                case OVERSEA_FATEDNOVEL_RELEASE:
                    key = EditionKeysC.OVERSEA_FATEDNOVEL_RELEASE_KEY;
                    break;
                case OVERSEA_NOVELPACK_SANDBOX:
                    key = EditionKeysC.OVERSEA_NOVELPACK_SANDBOX_KEY;
                    break;
                case OVERSEA_NOVELPACK_RELEASE:
                    key = EditionKeysC.OVERSEA_NOVELPACK_RELEASE_KEY;
                    break;
                case OVERSEA_MOONSTORIES_SANDBOX:
                    key = EditionKeysC.OVERSEA_MOONSTORIES_SANDBOX_KEY;
                    break;
                case OVERSEA_MOONSTORIES_RELEASE:
                    key = EditionKeysC.OVERSEA_MOONSTORIES_RELEASE_KEY;
                    break;
                case OVERSEA_TASTENOVEL_SANDBOX:
                    key = EditionKeysC.OVERSEA_TASTENOVEL_SANDBOX_KEY;
                    break;
                case OVERSEA_TASTENOVEL_RELEASE:
                    key = EditionKeysC.OVERSEA_TASTENOVEL_RELEASE_KEY;
                    break;
                case OVERSEA_SUKAN_SANDBOX:
                    key = EditionKeysC.OVERSEA_SUKAN_SANDBOX_KEY;
                    break;
                case OVERSEA_SUKAN_RELEASE:
                    key = EditionKeysC.OVERSEA_SUKAN_RELEASE_KEY;
                    break;
                case YIMI_SANDBOX:
                    key = EditionKeysA.YIMI_SANDBOX_KEY;
                    break;
                case YIMI:
                    key = EditionKeysA.YIMI_KEY;
                    break;
            }
            // Stops before the native call, so hash never receives a null key.
            if (key == null) return null;
            // The edition crosses to native code as its ordinal rather than as the enum; for
            // example, EVA arrives as 5.
            return hash(edition.ordinal(), key, signature, keyFactory, data);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * This middle stage creates the RSA KeyFactory and forwards the caller's Signature unchanged.
     * A missing provider or algorithm throws here and yields null without reaching signWithKey.
     */
    private static byte[] signWithFactory(EDITION edition, Signature signature, byte[] data) {
        try {
            KeyFactory kf = null;
            // below API 28 the BouncyCastle provider is requested explicitly
            if (Build.VERSION.SDK_INT >= 28) {
                kf = KeyFactory.getInstance(KEY_ALGORITHM);
            } else {
                kf = KeyFactory.getInstance(KEY_ALGORITHM, "BC");
            }
            return signWithKey(edition, signature, kf, data);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Public entry for edition-keyed signing. It returns whatever bytes the native hash produces,
     * or null if the Signature can't be created or any later stage fails. The null result does not
     * say which stage failed; only the printed stack trace does.
     */
    public static byte[] signData(EDITION edition, byte[] data) {
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            return signWithFactory(edition, sig, data);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Signs request data with one of the two AppConstants keys: debug true selects
     * PUBLIC_KEY_PRIMARY, and false selects PUBLIC_KEY_SECONDARY. The timestamp and grp map go
     * straight to native sr with no Java-side checks.
     */
    public static byte[] signRequest(boolean debug, byte[] data, long timestamp, Map<String, String> grp) {
        try {
            byte[] key = null;
            Signature sig = null;
            KeyFactory kf = null;
            key = debug ? AppConstants.PUBLIC_KEY_PRIMARY : AppConstants.PUBLIC_KEY_SECONDARY;
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            // Repeats the API-level provider choice from signWithFactory, so the two must be
            // changed together to keep both paths on the same provider.
            if (Build.VERSION.SDK_INT >= 28) {
                kf = KeyFactory.getInstance(KEY_ALGORITHM);
            } else {
                kf = KeyFactory.getInstance(KEY_ALGORITHM, "BC");
            }
            // sr takes timestamp as its last argument, whereas in signRequest it comes before grp.
            // Argument order must follow the native declaration, not this method's parameter list.
            return sr(debug, key, sig, kf, data, grp, timestamp);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * These are bound to the library loaded in the static block. Their Java signatures, including
     * parameter order and types, must match the native side, or the first call throws
     * UnsatisfiedLinkError, which the Exception handlers here do not catch.
     */
    private static native byte[] hash(int edition, byte[] key, Signature sig, KeyFactory kf, byte[] data);

    private static native byte[] sr(boolean debug, byte[] key, Signature sig, KeyFactory kf, byte[] data, Map<String, String> grp, long timestamp);

    /**
     * Used by both KeyFactory lookups; it is public, while the signature algorithm below is
     * package-private.
     */
    public static final String KEY_ALGORITHM = "RSA";//密钥算法
    static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";//签名算法
    static {
        // Runs once when the class is initialized, before any method here can run. If the library
        // is absent, UnsatisfiedLinkError is thrown at that point, and none of the catch blocks
        // above see it.
        System.loadLibrary("zywd");
    }
}
