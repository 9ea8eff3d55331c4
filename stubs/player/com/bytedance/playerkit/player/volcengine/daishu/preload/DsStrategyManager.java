// Stand-in for the video player SDK's pre-render strategy (com.bytedance.playerkit), which is not
// served: one page's sources, the one playing, and which vids were pre-rendered.
package com.bytedance.playerkit.player.volcengine.daishu.preload;

import com.ss.ttvideoengine.source.Source;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DsStrategyManager {
    public final Map<String, Boolean> renderSuccess = new ConcurrentHashMap<>();
    /** The page [source] belongs to. */
    public String currentPage;
    public List<Source> source;
    public int playIndex;
    public String currentVid = "";

    /** Where [vid] is in the sources of [page]; -1 when it is not, or [page] is not the current one. */
    public int getSourceIndex(String vid, String page) {
        if (source == null || page == null || !page.equals(currentPage)) return -1;
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).vid().equals(vid)) return i;
        }
        return -1;
    }
}
