package ru.alrevia.esb.platform.core.cluster.persistence.handler;

import java.util.Properties;

import org.apache.karaf.cellar.config.ConfigurationEventHandler;
import org.apache.karaf.cellar.config.ClusterConfigurationEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.core.cluster.persistence.PersistenceManager;

/**
 * Cellar's configuration event handler, followed by a save of the event's group.
 * Every node gets every cluster event, so each node's file follows the cluster map.
 */
public class LocalConfigurationEventHandler extends ConfigurationEventHandler {
    private static final Logger log = LoggerFactory.getLogger(LocalConfigurationEventHandler.class);

    private PersistenceManager<Properties> persistenceManager;

    public void setPersistenceManager(PersistenceManager<Properties> persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    @Override
    public void handle(ClusterConfigurationEvent event) {
        super.handle(event);
        log.debug("~~> configuration event handled, saving group [{}]", event.getSourceGroup().getName());
        persistenceManager.updated(event.getSourceGroup().getName());
    }
}
