/*
 * Keeps one cluster map per group in sync with its file. Saves run on a background thread, and
 * restores run on the caller's thread. updated and persist queue an UpdateTask, which calls
 * Helper.saveClusterState. updated then repeats the call on each registered dependent, so one
 * change can save several maps. The single-thread executor runs the saves one at a time, in the
 * order they were submitted.
 */
package ru.alrevia.esb.platform.core.cluster.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceManager<T> {
	final private static Logger log = LoggerFactory.getLogger(PersistenceManager.class);

	protected ExecutorService threadPool;

	{
		// Each manager gets its own executor thread.
		this.threadPool = Executors.newSingleThreadExecutor();
	}

	private static class UpdateTask implements Runnable {
        private Helper<?> helper;
        
        private String groupName;
        
        public UpdateTask(Helper<?> helper, String groupName) {
        	this.helper = helper;
        	this.groupName = groupName;
        }

        @Override
        public void run() {
            // The pool thread starts with this bundle's loader. Helper then swaps in the data
            // class's loader for its own work.
            Thread.currentThread().setContextClassLoader(PersistenceManager.class.getClassLoader());

            log.debug("~~> UPDATE_TASK :: RUN :: " + groupName);
            helper.saveClusterState(groupName);
            log.debug("~~> UPDATE_TASK :: RUN :: processed");
        }
    }     

	private Helper<T> helper;
	
	private List<PersistenceManager<?>> dependents = new ArrayList<>();
	/**
	 * This lock guards the dependents list, so addDependent and the loop in updated do not
	 * overlap.
	 */
	private Object dependentsLock = new Object();
	
	public PersistenceManager(ServiceProvider serviceProvider, String mapBaseName, String classifier, Class<T> dataClass) {
		helper = new Helper<T>(serviceProvider, mapBaseName, classifier, dataClass);
	}
	
	public void addDependent(PersistenceManager<?> manager) {
		synchronized (dependentsLock) {
			dependents.add(manager);
		}
	}
	
	public void restore(String groupName) {
		helper.loadClusterState(groupName);
	}
	
	/**
	 * Lets the queued saves finish, then ends the executor thread.
	 */
	public void shutdown() {
		// Once this has run, the executor rejects any later updated call.
		threadPool.shutdown();
	}
	
	public void persist(String groupName) {
		updated(groupName);
	}

	public void updated(String groupName) {
    	
		log.debug("~~> UPDATED");
        // This map's task is queued before its dependents are called, so its save runs before
        // theirs.
        threadPool.execute(new UpdateTask(helper, groupName));
		// A dependent's state follows this one's, so the same group is saved for each dependent.
		synchronized (dependentsLock) {
			for (PersistenceManager<?> dependent : dependents)
				dependent.updated(groupName);
		}
	}
}
