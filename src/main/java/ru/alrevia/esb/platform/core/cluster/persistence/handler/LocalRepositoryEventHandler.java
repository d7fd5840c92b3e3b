package ru.alrevia.esb.platform.core.cluster.persistence.handler;

import org.apache.karaf.cellar.features.RepositoryEventHandler;
import org.apache.karaf.cellar.features.ClusterRepositoryEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.core.cluster.persistence.PersistenceManager;

/**
 * Cellar's repository event handler, followed by a save of the event's group.
 * Every node gets every cluster event, so each node's file follows the cluster map.
 */
public class LocalRepositoryEventHandler extends RepositoryEventHandler {
    private static final Logger log = LoggerFactory.getLogger(LocalRepositoryEventHandler.class);

    private PersistenceManager<String> persistenceManager;

    public void setPersistenceManager(PersistenceManager<String> persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    @Override
    public void handle(ClusterRepositoryEvent event) {
        super.handle(event);
        log.debug("~~> repository event handled, saving group [{}]", event.getSourceGroup().getName());
        persistenceManager.updated(event.getSourceGroup().getName());
    }
}
