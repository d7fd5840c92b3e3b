/*
 * Saves one cluster map per group to a file under the karaf.home folder and reads it back into the
 * map. The save writes each entry as its key, DELIMITER and the Serializer's Base64 text of the
 * value, with entries joined by SEPARATOR. The load splits the file the same way and puts each
 * readable value back. Both methods switch the thread's context class loader to the data class's
 * loader while they work, then put the caller's loader back.
 */
package ru.alrevia.esb.platform.core.cluster.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.karaf.cellar.core.ClusterManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper<T> {
	private static final Logger log = LoggerFactory.getLogger(Helper.class);

	/**
	 * Both markers are passed to String.split as regular expressions, which works because they
	 * contain no regex metacharacters.
	 */
	public static final String DELIMITER = "~~_DEL_~~";
	public static final String SEPARATOR = "~~_SEP_~~";
	
	/**
	 * The cluster map name is mapBaseName + "." + groupName, for example
	 * "org.apache.karaf.cellar.bundle.map.default" for the group "default".
	 */
	protected String mapBaseName;
	protected String classifier;
	protected Class<T> dataClass;
	protected Serializer<T> serializer;
	
	protected String rootPath;
	protected String subPath;
	
	protected ServiceProvider serviceProvider;
	
	public Helper(ServiceProvider serviceProvider, String mapBaseName, String classifier, Class<T> dataClass) {
		this.serviceProvider = serviceProvider;
		
		this.mapBaseName = mapBaseName;
		this.classifier = classifier;
		this.dataClass = dataClass;
		this.serializer = new Serializer<T>(this.dataClass);
		
    	// State files live in karaf.home/data/cluster-state.
    	this.rootPath = System.getProperty("karaf.home");
    	this.subPath = "data/cluster-state";
	}
	
	protected Path getTargetPath(String groupName) {
		// For example, classifier "bundle" and group "default" give cluster.bundle.default.state.
		String fileName = "cluster." + classifier + "." + groupName + ".state";
        return Paths.get(rootPath, subPath, fileName);
	}
	
	public void saveClusterState(String groupName) {
		// The caller's loader is kept so it can be put back once the save is done.
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(dataClass.getClassLoader());
		
		// checkGroup is a hook for subclasses, and this class accepts every group.
		if (!checkGroup(groupName)) return;	
		
		ClusterManager clusterManager = serviceProvider.getClusterManager();

		try {
			Map<String, T> clusterData = clusterManager.getMap(mapBaseName + "." + groupName);
	   	
	        // each entry is stored as "key DELIMITER base64(value)", entries joined by SEPARATOR
	        String serialized = clusterData.entrySet().stream()
	        	.map((entry) -> {
	        		return entry.getKey() + DELIMITER + this.serializer.toString(entry.getValue());
	        	})
	        	.collect(Collectors.joining(SEPARATOR));
	        
	        Path p = getTargetPath(groupName);
	        
	        try {
				// createDirectories adds any missing folders. Files.write with default options
				// replaces earlier content, so an empty map leaves an empty file.
				Files.createDirectories(p.getParent());
				Files.write(p, serialized.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				log.error("FAILED saving state to [" + p.toUri().toString() + "]", e);
			}
		}
		catch (IllegalStateException e) {
			log.error("Hazelcast instance is not active for group [" + groupName + "]", e);
		}
		
		Thread.currentThread().setContextClassLoader(originalClassLoader);
	}
	
	public void loadClusterState(String groupName) {
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(dataClass.getClassLoader());

		if (!checkGroup(groupName)) return;	
		
		Path p = getTargetPath(groupName);

		// A missing file means nothing was saved for this group, so the map is left untouched.
		if (!p.toFile().exists()) {
			log.info("File [{}] doesn't exist, skip loading [{}] from [{}]", new Object[] {p.toUri().toString() ,classifier, mapBaseName});
			Thread.currentThread().setContextClassLoader(originalClassLoader);
			return; 
		}
		
		// It starts empty, so a failed read falls through to the empty check below and returns
		// without touching the map.
		String data = "";
		
        try {
        	data = Files.readString(p);
		}
        catch (IOException e) {
        	log.error("Error reading data from [" + p.toUri().toString() + "]", e);
		}
        
        // An empty file, which is what an empty map saves to, loads nothing.
        if (data == null ||data.length() == 0) {
        	Thread.currentThread().setContextClassLoader(originalClassLoader);
        	return;
        }
        
		ClusterManager clusterManager = serviceProvider.getClusterManager();
        Map<String, T> clusterData = clusterManager.getMap(mapBaseName + "." + groupName);

        // For example, "k1~~_DEL_~~V1~~_SEP_~~k2~~_DEL_~~V2" gives two entries. Splitting each one
        // on DELIMITER gives key "k1" with encoded value "V1", and so on.
        String[] entries = data.split(SEPARATOR);
        
        // put overwrites map entries that have the same key, and keys that are not in the file
        // stay in the map.
        for (int i = 0; i < entries.length; i++) {
        	String[] entry = entries[i].split(DELIMITER);
        	T object = serializer.fromString(entry[1]);
        	// A value that cannot be read back is null, which the cluster map does not take.
        	if (object == null)
        		log.warn("Skip unreadable entry [{}] in [{}]", entry[0], p.toUri().toString());
        	else
        		clusterData.put(entry[0], object);
        }
        
		Thread.currentThread().setContextClassLoader(originalClassLoader);
	}
	
	protected boolean checkGroup(String groupName) {
		return true;
	}
}
