package ru.alrevia.esb.platform.core.cluster.persistence.handler;

import org.apache.karaf.cellar.features.FeatureState;
import org.apache.karaf.cellar.features.FeaturesEventHandler;
import org.apache.karaf.cellar.features.ClusterFeaturesEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.core.cluster.persistence.PersistenceManager;

/**
 * Cellar's features event handler, followed by a save of the event's group.
 * Every node gets every cluster event, so each node's file follows the cluster map.
 */
public class LocalFeaturesEventHandler extends FeaturesEventHandler {
    private static final Logger log = LoggerFactory.getLogger(LocalFeaturesEventHandler.class);

    private PersistenceManager<FeatureState> persistenceManager;

    public void setPersistenceManager(PersistenceManager<FeatureState> persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    @Override
    public void handle(ClusterFeaturesEvent event) {
        super.handle(event);
        log.debug("~~> features event handled, saving group [{}]", event.getSourceGroup().getName());
        persistenceManager.updated(event.getSourceGroup().getName());
    }
}
