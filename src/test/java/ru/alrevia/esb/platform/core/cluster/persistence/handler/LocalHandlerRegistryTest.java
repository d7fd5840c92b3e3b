/*
 * Checks that LocalHandlerRegistry matches handlers by the event's exact class. A registered
 * configuration handler is returned for a plain ClusterConfigurationEvent only.
 */
package ru.alrevia.esb.platform.core.cluster.persistence.handler;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.karaf.cellar.config.ClusterConfigurationEvent;
import org.apache.karaf.cellar.core.event.Event;
import org.apache.karaf.cellar.features.ClusterFeaturesEvent;
import org.junit.jupiter.api.Test;

class LocalHandlerRegistryTest {
    @Test
    void givesTheHandlerOfTheEventsExactClassOnly() {
        LocalHandlerRegistry<Event> registry = new LocalHandlerRegistry<>();
        LocalConfigurationEventHandler handler = new LocalConfigurationEventHandler();
        registry.addHandler(handler);

        assertSame(handler, registry.getHandler(new ClusterConfigurationEvent("my.pid")));
        // The empty braces make an anonymous subclass, so null here means the lookup does not fall
        // back to superclasses.
        assertNull(registry.getHandler(new ClusterConfigurationEvent("my.pid") { }));
        assertNull(registry.getHandler(new ClusterFeaturesEvent("f", "1", null)));
    }
}
