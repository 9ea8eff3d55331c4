// Stand-in for the video player SDK's error event (com.bytedance.playerkit), which is not served.
package com.bytedance.playerkit.player.event;

import com.bytedance.playerkit.player.PlayerEvent;
import com.bytedance.playerkit.player.PlayerException;
import com.bytedance.playerkit.utils.event.Event;

public class StateError extends Event {
    public final PlayerException e;

    public StateError(PlayerException e) {
        super(PlayerEvent.STATE_ERROR);
        this.e = e;
    }
}
