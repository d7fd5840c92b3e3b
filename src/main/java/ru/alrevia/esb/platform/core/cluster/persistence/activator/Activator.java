/*
 * Starts the cluster-state persistence once the services listed in @Services are tracked. doStart
 * builds four PersistenceManagers keyed by classifier and wires each into the local event handler
 * for bundles, configurations, repositories or features. It then restores saved state for the
 * groups that only this node holds, and only after that registers the handlers as EventHandler
 * services. The class also acts as the ServiceProvider that the managers use to reach the cluster
 * and group managers. doStop destroys the handlers, calls BaseActivator's stop, then shuts down
 * the managers' executors.
 */
package ru.alrevia.esb.platform.core.cluster.persistence.activator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.karaf.cellar.bundle.BundleState;
import org.apache.karaf.cellar.bundle.management.CellarBundleMBean;
import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.core.event.EventHandler;
import org.apache.karaf.cellar.core.event.EventTransportFactory;
import org.apache.karaf.cellar.features.FeatureState;
import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.util.tracker.BaseActivator;
import org.apache.karaf.util.tracker.annotation.ProvideService;
import org.apache.karaf.util.tracker.annotation.RequireService;
import org.apache.karaf.util.tracker.annotation.Services;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.core.cluster.persistence.PersistenceManager;
import ru.alrevia.esb.platform.core.cluster.persistence.ServiceProvider;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalBundleEventHandler;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalConfigurationEventHandler;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalFeaturesEventHandler;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalRepositoryEventHandler;

@Services(
        requires = {
            @RequireService(ClusterManager.class),
            @RequireService(GroupManager.class),
            @RequireService(CellarBundleMBean.class),
            @RequireService(ConfigurationAdmin.class),
            @RequireService(FeaturesService.class),
            @RequireService(EventTransportFactory.class)
        },
		provides = {
            @ProvideService(EventHandler.class)
        }
)
public class Activator extends BaseActivator implements ServiceProvider {
	
    // Each classifier is both a key in managers and the middle part of that kind's state file
    // name.
    private static final String CLASSIFIER_BUNDLE = "bundle";
    private static final String CLASSIFIER_CONFIG = "config";
    private static final String CLASSIFIER_REPOSITORY = "repository";
    private static final String CLASSIFIER_FEATURE = "feature";

    private static final Logger log = LoggerFactory.getLogger(BaseActivator.class);

    private LocalBundleEventHandler bundleEventHandler;
    private LocalConfigurationEventHandler configEventHandler;
    private LocalRepositoryEventHandler repositoryEventHandler;
    private LocalFeaturesEventHandler featuresEventHandler;

    private ClusterManager clusterManager;
    private GroupManager  groupManager;
    private EventTransportFactory eventTransportFactory; 
    
    // Maps each classifier to its manager. A ConcurrentHashMap has no defined iteration order, so
    // restore and persist do not visit the classifiers in a fixed order.
    private Map<String, PersistenceManager> managers = new ConcurrentHashMap<>();
    
    @Override
    protected void doStart() throws Exception {
    	
        // Each lookup returns null when that service is not tracked. doStart then returns early,
        // and no manager or handler is created or registered.
        clusterManager = getTrackedService(ClusterManager.class);
        if (clusterManager == null) return;        
        
        groupManager = getTrackedService(GroupManager.class);
        if (groupManager == null) return;        
        
        eventTransportFactory = getTrackedService(EventTransportFactory.class);
        if (eventTransportFactory == null) return;        
        
        ConfigurationAdmin configurationAdmin = getTrackedService(ConfigurationAdmin.class);
        if (configurationAdmin == null) return;        

        FeaturesService featuresService = getTrackedService(FeaturesService.class);
        if (featuresService == null) return;        

        // Every handler registration carries these properties. In OSGi, the higher service.ranking
        // wins among services of the same interface, and here it is 100.
        Hashtable props = new Hashtable();
        props.put("managed", "true");
        props.put("service.ranking", 100);

        // The map base name plus "." and the group name gives the cluster map that this manager
        // saves and restores.
        PersistenceManager<BundleState> bundlePersistenceManager = new PersistenceManager<>(this, "org.apache.karaf.cellar.bundle.map", CLASSIFIER_BUNDLE, BundleState.class);
        managers.put(CLASSIFIER_BUNDLE, bundlePersistenceManager);

        bundleEventHandler = new LocalBundleEventHandler();
        bundleEventHandler.setConfigurationAdmin(configurationAdmin);
        bundleEventHandler.setClusterManager(clusterManager);
        bundleEventHandler.setGroupManager(groupManager);
        bundleEventHandler.setBundleContext(bundleContext);
        bundleEventHandler.setFeaturesService(featuresService);
        
        // The handler gets its manager here, before init and before it is registered.
        bundleEventHandler.setPersistenceManager(bundlePersistenceManager);
        
        bundleEventHandler.init();
        log.debug("Cluster bundleEventHandler started");

    	
        PersistenceManager<Properties> configPersistenceManager = new PersistenceManager<>(this, "org.apache.karaf.cellar.configuration.map", CLASSIFIER_CONFIG, Properties.class);
        managers.put(CLASSIFIER_CONFIG, configPersistenceManager);

        configEventHandler = new LocalConfigurationEventHandler();
        configEventHandler.setConfigurationAdmin(configurationAdmin);
        configEventHandler.setClusterManager(clusterManager);
        configEventHandler.setGroupManager(groupManager);
        
        configEventHandler.setPersistenceManager(configPersistenceManager);

        configEventHandler.init();
        log.debug("Cluster configEventHandler started");

        
        PersistenceManager<String> repositoryPersistenceManager = new PersistenceManager<>(this, "org.apache.karaf.cellar.repositories", CLASSIFIER_REPOSITORY, String.class);
        managers.put(CLASSIFIER_REPOSITORY, repositoryPersistenceManager);

        repositoryEventHandler = new LocalRepositoryEventHandler();
        repositoryEventHandler.setConfigurationAdmin(configurationAdmin);
        repositoryEventHandler.setClusterManager(clusterManager);
        repositoryEventHandler.setGroupManager(groupManager);
        repositoryEventHandler.setFeaturesService(featuresService);

        repositoryEventHandler.setPersistenceManager(repositoryPersistenceManager);

        repositoryEventHandler.init(bundleContext);
        log.debug("Cluster repositoryEventHandler started");

        
        PersistenceManager<FeatureState> featurePersistenceManager = new PersistenceManager<>(this, "org.apache.karaf.cellar.features", CLASSIFIER_FEATURE, FeatureState.class);
        managers.put(CLASSIFIER_FEATURE, featurePersistenceManager);
        
        featuresEventHandler = new LocalFeaturesEventHandler();
        featuresEventHandler.setConfigurationAdmin(configurationAdmin);
        featuresEventHandler.setClusterManager(clusterManager);
        featuresEventHandler.setGroupManager(groupManager);
        featuresEventHandler.setFeaturesService(featuresService);
        
        featuresEventHandler.setPersistenceManager(featurePersistenceManager);
        
        featuresEventHandler.init(bundleContext);
        // This is done after the features handler is created and before any restore.
        repositoryPersistenceManager.addDependent(featurePersistenceManager);
        log.debug("Cluster featuresEventHandler started");
	
        // For example, if listNodes returns one node, every local group is restored for all
        // managers. With three nodes, only the local groups that list fewer than two nodes are
        // restored.
        if (iAmAlone()) {
        	restoreAll();
        }
        else {
        	for (Group group : getGroupsImAlone()) {
        		restore(group);
        	}
        }
        
        // The handlers are registered only after the restore. A save that ran before it would
        // overwrite a group's file with the map that is about to be restored from it.
        register(EventHandler.class, bundleEventHandler, props);
        register(EventHandler.class, configEventHandler, props);
        register(EventHandler.class, repositoryEventHandler, props);
        register(EventHandler.class, featuresEventHandler, props);

        log.debug("Cluster consumer started");
        
    }
    
    // Restores one group in each of the four managers, one after another on this thread.
    protected void restore(Group group) {
    	for (PersistenceManager pm : managers.values()) 
    		pm.restore(group.getName());
    }
    
    // For each manager, every local group is restored in turn.
    protected void restoreAll() {
    	for (PersistenceManager pm : managers.values()) 
        	for (Group group : groupManager.listLocalGroups())
        		pm.restore(group.getName()); 
    }
    
    // Queues a save for each manager and local group. A repository save also triggers a features
    // save through the dependent, so each group's features file is queued twice.
    protected void persistAll() {
    	for (PersistenceManager pm : managers.values()) 
        	for (Group group : groupManager.listLocalGroups())
        		pm.persist(group.getName());
    }
    
    protected boolean iAmAlone() {
    	// A count of zero nodes also counts as alone.
    	if (clusterManager.listNodes().size() > 1) return false;
    	return true;
    }
    
    protected Set<Group> getGroupsImAlone() {
    	// This is a set, so duplicate groups collapse according to Group's equals.
    	Set<Group> result = new HashSet<Group>(); 
    	for (Group group : groupManager.listLocalGroups()) {
    		// Fewer than two means either no listed node or only one.
    		if (clusterManager.listNodesByGroup(group).size() < 2)
    			result.add(group);
    	}
    	return result;
    }
    
    @Override
    protected void doStop() {
        // A handler stays null when doStart returned before creating it.
        if (bundleEventHandler!=null) {
            bundleEventHandler.destroy();
        }
        if (configEventHandler!=null) {
            configEventHandler.destroy();
        }
        if (featuresEventHandler!=null) {
            featuresEventHandler.destroy();
        }
        if (repositoryEventHandler!=null) {
            repositoryEventHandler.destroy();
        }
        super.doStop();
        // The executors are shut down last. Saves already queued can still finish, and shutdown
        // does not wait for them.
        for (PersistenceManager pm : managers.values())
        	pm.shutdown();
    }

	@Override
	public ClusterManager getClusterManager() {
		// Helper reads this on every save and load. It stays null until doStart has fetched it.
		return clusterManager;
	}

	@Override
	public GroupManager getGroupManager() {
		return groupManager;
	}

}
