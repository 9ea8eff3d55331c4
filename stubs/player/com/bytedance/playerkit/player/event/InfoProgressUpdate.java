// Stand-in for the video player SDK's progress event (com.bytedance.playerkit), which is not served.
package com.bytedance.playerkit.player.event;

import com.bytedance.playerkit.player.PlayerEvent;
import com.bytedance.playerkit.utils.event.Event;

public class InfoProgressUpdate extends Event {
    /** ms */
    public final long currentPosition;
    public final long duration;

    public InfoProgressUpdate(long currentPosition, long duration) {
        super(PlayerEvent.INFO_PROGRESS_UPDATE);
        this.currentPosition = currentPosition;
        this.duration = duration;
    }
}
