// Stand-in for the Pangle short-drama SDK's entry (com.bytedance.sdk.djx.DJXSdk). The SDK is not
// rebuilt: init keeps the context, start reports success once init has run, and service() then
// answers the app's customizationCapability queries locally (see LocalDJXService). Java, so that
// service() has a platform type: the app calls it both with `.` and with `?.`; it is null before start.
package com.bytedance.sdk.djx;

import android.content.Context;

import com.bytedance.sdk.djx.model.DJXError;

public final class DJXSdk {

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message, DJXError error);
    }

    private static Context context;
    private static IDJXService service;

    private DJXSdk() {}

    public static void init(Context ctx, String settingsAsset, DJXSdkConfig config) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static void start(StartListener listener) {
        if (context == null) {
            listener.onStartComplete(false, "init not called", new DJXError(-1, "init not called"));
            return;
        }
        service = new LocalDJXService(context);
        listener.onStartComplete(true, "", null);
    }

    public static IDJXService service() {
        return service;
    }
}
