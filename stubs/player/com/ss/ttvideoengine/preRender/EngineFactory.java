// Stand-in for TTSDK's pre-render engine factory (com.ss.ttvideoengine), which is not served.
package com.ss.ttvideoengine.preRender;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.source.Source;

public interface EngineFactory {
    /** The engine to pre-render [source] on, or null when none may be made. */
    TTVideoEngine createEngine(Source source);
}
