// Stand-in for TTSDK's media source (com.ss.ttvideoengine), which is not served.
package com.ss.ttvideoengine.source;

public interface Source {
    String vid();
}
