// Stand-in for Fabric API's Event (not served here): keeps its listeners in order; the invoker,
// made from them by the event's owner, calls them in turn.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public abstract class Event<T> {
    protected volatile T invoker;

    public abstract void register(T listener);

    public final T invoker() {
        return invoker;
    }

    /** The stand-in's own factory: invokerOf turns the live list of listeners into the invoker. */
    public static <T> Event<T> create(Function<List<T>, T> invokerOf) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        Event<T> event = new Event<>() {
            @Override
            public void register(T listener) {
                listeners.add(listener);
            }
        };
        event.invoker = invokerOf.apply(listeners);
        return event;
    }
}
