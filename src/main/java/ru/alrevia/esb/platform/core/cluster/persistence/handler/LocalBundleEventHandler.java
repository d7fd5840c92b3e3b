package ru.alrevia.esb.platform.core.cluster.persistence.handler;

import org.apache.karaf.cellar.bundle.BundleState;
import org.apache.karaf.cellar.bundle.BundleEventHandler;
import org.apache.karaf.cellar.bundle.ClusterBundleEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.core.cluster.persistence.PersistenceManager;

/**
 * Cellar's bundle event handler, followed by a save of the event's group.
 * Every node gets every cluster event, so each node's file follows the cluster map.
 */
public class LocalBundleEventHandler extends BundleEventHandler {
    private static final Logger log = LoggerFactory.getLogger(LocalBundleEventHandler.class);

    private PersistenceManager<BundleState> persistenceManager;

    public void setPersistenceManager(PersistenceManager<BundleState> persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    @Override
    public void handle(ClusterBundleEvent event) {
        super.handle(event);
        log.debug("~~> bundle event handled, saving group [{}]", event.getSourceGroup().getName());
        persistenceManager.updated(event.getSourceGroup().getName());
    }
}
