// Stand-in for the ad plugin's reply callback (com.torbedor.ad.api.Callback). Java, because the
// app overrides onReply both with `vararg obj: Any` and with `vararg obj: Any?`.
package com.torbedor.ad.api;

import android.os.Bundle;

public interface Callback {
    void onReply(Bundle reply, Object... obj);
}
