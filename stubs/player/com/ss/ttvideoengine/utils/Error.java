// Stand-in for TTSDK's error (com.ss.ttvideoengine), which is not served.
package com.ss.ttvideoengine.utils;

public class Error {
    public final int code;
    public final String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
