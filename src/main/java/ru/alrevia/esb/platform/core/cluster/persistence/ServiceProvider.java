/*
 * Gives persistence code access to the Cellar cluster and group managers.
 */
package ru.alrevia.esb.platform.core.cluster.persistence;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.GroupManager;

public interface ServiceProvider {
	ClusterManager getClusterManager();
	GroupManager getGroupManager();
}
