// Stand-in for the video player SDK's event dispatcher (com.bytedance.playerkit), which is not
// served: hands each event to its listeners, on the caller's thread.
package com.bytedance.playerkit.utils.event;

import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher {

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Object owner;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public Dispatcher(Object owner) {
        this.owner = owner;
    }

    public void addEventListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Sends [event] to every listener; an event passed on from another dispatcher keeps its owner. */
    public void dispatchEvent(Event event) {
        if (event.owner == null) event.owner = owner;
        for (EventListener listener : listeners) listener.onEvent(event);
    }
}
