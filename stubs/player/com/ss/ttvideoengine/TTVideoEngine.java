// Stand-in for TTSDK's video engine (com.ss.ttvideoengine), which is not served: the engine a
// VolcPlayer or a pre-render runs on. It decodes nothing and so holds nothing to free.
package com.ss.ttvideoengine;

public class TTVideoEngine {
    public void release() {
    }

    public void releaseAsync() {
        release();
    }
}
