package com.torbedor.eva.web.api;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.torbedor.eva.web.bean.GetLocalImgParam;
import com.torbedor.eva.web.bean.UploadImgParam;
import com.torbedor.router.api.IProvider;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The web module's services (H5 pages and what their JS bridge asks of the app), registered at
 * router path "/main/web/provider/"; get it with {@code webProvider()}. Java, so that
 * {@code isLogin()} also reads as the property {@code isLogin}, and so that the short forms of
 * {@code startToH5} stay defaults beside the full one an implementation overrides.
 */
public interface IWebProvider extends IProvider {

    /** Opens the H5 page at url, with a title bar. */
    default void startToH5(String url) {
        startToH5(url, null);
    }

    default void startToH5(String url, String title) {
        startToH5(url, title, true, null);
    }

    default void startToH5(String url, String title, boolean showToolBar, String postData) {
        startToH5(url, title, showToolBar, postData, null);
    }

    /**
     * Opens the H5 page at url under title (with a title bar when showToolBar); postData, when
     * given, is posted to it. Without a context the top activity starts it.
     */
    void startToH5(String url, String title, boolean showToolBar, String postData, Context context);

    default void startToDialogH5(String url, String title, boolean showToolBar, String postData) {
        startToDialogH5(url, title, showToolBar, postData, null);
    }

    /** As startToH5, over the lower half of the screen. */
    void startToDialogH5(String url, String title, boolean showToolBar, String postData, Context context);

    /** Hands bundle to the ad plugin; its replies go to callback. */
    void adTransact(Bundle bundle, Callback callback);

    /** Registers the page's listener for results of type (e.g. "weiXinAuthor"), replacing any earlier one. */
    void addWebCallBack(String type, WebCallBack listener);

    void removeWebCallBack(String type);

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for permission. */
    int checkState(String permission);

    /** Downloads the file that bundle names. */
    void downLoadApp(Bundle bundle, WebView webview);

    JSONObject getCalendarsInfo();

    /** Answers listener with the URIs of the newest count images on the device. */
    void getImgUris(int count, IImgUrisCallback listener);

    WebResourceResponse getInterceptRequest(WebView view, WebResourceRequest request, String url);

    /** Answers listener with the image that params names, Base64-encoded. */
    void getLocalImgData(GetLocalImgParam params, IGetLocalImgCallback listener);

    /** The app-store packages the app knows. */
    List<String> getMarketPackage();

    String getOriginPageInfo();

    void setOriginPageInfo(Object page);

    String getRiskId();

    /** The tracked page's fields as JSON text. */
    String getSensorsData(Object param);

    /** Signature headers for a request of the page to path. */
    Map<String, String> getSignHeaders(String path, Map<String, String> queryParams, String postBody, boolean isEva);

    Map<String, String> getSoundFileMap();

    /** The user of the account store. */
    JSONObject getUserInfo();

    void gotoPlayPage(String dramaId, String episodeId, Bundle bundle);

    boolean hasCollectBook();

    boolean isLogin();

    /**
     * Opens the login page; bundle carries its extras (e.g. "loginSources"), and callback gets the
     * result when it closes.
     */
    void jumpToLogin(Bundle bundle, boolean isNeedUserInfo, ProviderLoginCallback callback);

    /** Opens the main page at bottom tab index. */
    void jumpToStore(int index);

    /** Follows an app link the page opened (daishu://, sukan://). */
    void processUrl(String url);

    void reportCustomErr(String message, String type, HashMap<String, String> map);

    String getWebUAName();

    void updateOrderVerification();

    void updateUserInfo(String protocolName, Object param);

    /** Answers listener with the upload's result. */
    void uploadImg(UploadImgParam params, IUploadImgCallback listener);

    /** Makes sure there is an account (registering a visitor if needed), then calls back true. */
    void webRetryClick(Function1<? super Boolean, Unit> callback);

    /** A WeChat result for the page's listener; true when it was handled. */
    boolean weixinResultCallBack(int type, int errCode, Bundle bundle);

    String getWeixinAppId();

    interface ProviderLoginCallback {
        /** The user's data, or null when the user did not log in. */
        void onLoginResult(JSONObject obj);
    }

    interface IImgUrisCallback {
        void onResult(List<String> uris);
    }

    interface IGetLocalImgCallback {
        /** The image as Base64, or null when it can't be read. */
        void onResult(String base64);
    }

    interface IUploadImgCallback {
        /** The uploaded image's URL, or null when the upload failed. */
        void onResult(boolean success, String url);
    }
}
