// Stand-in for the video player SDK's pre-render settings (com.bytedance.playerkit), which is not
// served: how many items around the playing one are pre-rendered, and whether those before it are.
package com.bytedance.playerkit.player.volcengine.preload;

public class MyStrategyManager {
    public static boolean isRenderPrevious = false;
    public static int renderCount = 2;
}
