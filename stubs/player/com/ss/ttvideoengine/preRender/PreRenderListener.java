// Stand-in for TTSDK's pre-render listener (com.ss.ttvideoengine), which is not served.
package com.ss.ttvideoengine.preRender;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.source.Source;
import com.ss.ttvideoengine.utils.Error;

public interface PreRenderListener {
    void onPreRenderStart(TTVideoEngine engine, Source source);

    void onPreRenderSuccess(TTVideoEngine engine, Source source);

    void onPreRenderError(TTVideoEngine engine, Source source, int error, Error errorMsg);
}
