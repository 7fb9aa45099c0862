// Small working replacement for Emotecraft's callback event, not the real class: listeners in registration order.
package io.github.kosmx.emotes.api.events.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    List<T> listeners() { return listeners; }
}
