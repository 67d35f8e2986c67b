// Stand-in for the host class net.fabricmc.fabric.api.event.Event.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A list of listeners with one invoker that calls them all in registration order. */
public final class Event<T> {
    private final List<T> handlers = new ArrayList<>();
    private final T invoker;

    /** The factory gets the live listener list and returns the invoker that walks it. */
    public Event(Function<List<T>, T> invokerFactory) {
        invoker = invokerFactory.apply(handlers);
    }

    public void register(T listener) {
        handlers.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
