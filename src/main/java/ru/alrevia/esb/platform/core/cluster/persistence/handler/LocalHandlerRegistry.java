/*
 * Keeps one Cellar event handler per event class, so the registry can return the handler matching
 * an incoming event's exact runtime class.
 */
package ru.alrevia.esb.platform.core.cluster.persistence.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.karaf.cellar.core.event.Event;
import org.apache.karaf.cellar.core.event.EventHandler;
import org.apache.karaf.cellar.core.event.EventHandlerRegistry;

@SuppressWarnings({"rawtypes"})
public class LocalHandlerRegistry<E extends Event> implements EventHandlerRegistry<E> {

    private Map<Class, EventHandler> eventHandlerMap = new ConcurrentHashMap<>();

    @Override
    public EventHandler<E> getHandler(E event) {
        // Matches the exact class only, so an event subclass without its own entry gets null.
        return eventHandlerMap.get(event.getClass());
    }

    public void addHandler(EventHandler eventHandler) {
        // A second handler with the same type replaces the first.
        eventHandlerMap.put(eventHandler.getType(), eventHandler);
    }

}
