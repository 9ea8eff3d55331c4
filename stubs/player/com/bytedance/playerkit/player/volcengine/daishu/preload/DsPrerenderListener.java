// Stand-in for the video player SDK's pre-render strategy (com.bytedance.playerkit), which is not
// served: told whether a vid was pre-rendered.
package com.bytedance.playerkit.player.volcengine.daishu.preload;

public interface DsPrerenderListener {
    void onResult(boolean ok, String vid);
}
