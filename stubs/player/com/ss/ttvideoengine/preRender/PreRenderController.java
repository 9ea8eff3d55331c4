// Stand-in for TTSDK's pre-render controller (com.ss.ttvideoengine), which is not served. Nothing is
// decoded, so a source is pre-rendered as soon as the factory gives it an engine.
package com.ss.ttvideoengine.preRender;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.source.Source;
import com.ss.ttvideoengine.utils.Error;

public class PreRenderController {
    /** The factory made no engine. */
    public static final int ERROR_NO_ENGINE = -1;

    private final EngineFactory factory;
    private PreRenderListener listener;
    private Source source;
    private volatile boolean stopped;

    public PreRenderController(EngineFactory factory) {
        this.factory = factory;
    }

    public void setListener(PreRenderListener listener) {
        this.listener = listener;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void start() {
        if (source == null || listener == null || stopped) return;
        TTVideoEngine engine = factory.createEngine(source);
        listener.onPreRenderStart(engine, source);
        if (engine != null) {
            listener.onPreRenderSuccess(engine, source);
        } else {
            listener.onPreRenderError(null, source, ERROR_NO_ENGINE, new Error(ERROR_NO_ENGINE, "no engine for " + source.vid()));
        }
    }

    /** A stopped controller pre-renders nothing more. */
    public void stop() {
        stopped = true;
    }
}
