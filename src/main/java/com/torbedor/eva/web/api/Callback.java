package com.torbedor.eva.web.api;

import android.os.Bundle;

/**
 * Replies of the ad plugin to {@link IWebProvider#adTransact}, each on the main thread. Java, as
 * callers override {@code onReply} both with {@code vararg obj: Any?} and {@code vararg args: Any}.
 */
public interface Callback {
    void onReply(Bundle reply, Object... obj);
}
