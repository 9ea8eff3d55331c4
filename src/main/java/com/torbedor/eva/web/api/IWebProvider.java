package com.torbedor.eva.web.api;

import android.os.Bundle;

import com.torbedor.router.api.IProvider;

import org.json.JSONObject;

/**
 * The web module's services (H5 pages, login for them), registered at router path
 * "/main/web/provider/"; get it with {@code webProvider()}. Java, so that {@code isLogin()} also
 * reads as the property {@code isLogin}.
 */
public interface IWebProvider extends IProvider {

    /** Opens the H5 page at url. */
    void startToH5(String url);

    /** Opens the H5 page at url under the given title. */
    default void startToH5(String url, String title) {
        startToH5(url);
    }

    boolean isLogin();

    /**
     * Opens the login page; bundle carries its extras (e.g. "loginSources"), and callback gets the
     * result when it closes.
     */
    void jumpToLogin(Bundle bundle, boolean isNeedUserInfo, ProviderLoginCallback callback);

    interface ProviderLoginCallback {
        /** The user's data, or null when the user did not log in. */
        void onLoginResult(JSONObject obj);
    }
}
