// Stand-in for the video player SDK's event (com.bytedance.playerkit), which is not served: an
// event code, and the object whose dispatcher sent it.
package com.bytedance.playerkit.utils.event;

public class Event {
    private final int code;
    Object owner;

    public Event(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** The object that dispatched this event, when it is a [type]; else null. */
    public <T> T owner(Class<T> type) {
        return type.isInstance(owner) ? type.cast(owner) : null;
    }

    public <T extends Event> T cast(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + code + ")";
    }
}
