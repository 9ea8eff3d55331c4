// Stand-in for the video player SDK's error (com.bytedance.playerkit), which is not served.
package com.bytedance.playerkit.player;

public class PlayerException extends Exception {
    /** The source has no URL to play. */
    public static final int CODE_SOURCE_URL_EMPTY = -1000;

    private final int code;

    public PlayerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
