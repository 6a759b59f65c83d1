/*
 * Stops background tasks and detaches their listeners, either one task at a time or for a whole
 * map or list. The collection variants reuse the single-task path and then empty the collection.
 */
package com.evberel.helper;

import android.os.AsyncTask;

import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class GeneralUtils {
	
	public static AsyncTask removeAsyncWebServiceTaskInternal(AsyncTask task) {
		if (task != null) {
			// cancel(true) allows a running task to be interrupted. The listener is removed for
			// either task type, so detached tasks no longer call back.
			task.cancel(true);
			if (task instanceof ConfigChangeAwareAsyncTaskGeneral) {
				((ConfigChangeAwareAsyncTaskGeneral)task).removeListener();
			}
			if (task instanceof ConfigChangeAwareAsyncTask) {
				((ConfigChangeAwareAsyncTask)task).removeListener();
			}			
			// Always returns null, or the null that was passed in, so callers can write field =
			// removeAsyncWebServiceTask(field) to cancel and clear a reference in one step.
			task = null;
		}
		return task;
	}

	public static ConfigChangeAwareAsyncTaskGeneral removeAsyncWebServiceTask(ConfigChangeAwareAsyncTaskGeneral task) {
		return (ConfigChangeAwareAsyncTaskGeneral) removeAsyncWebServiceTaskInternal( task );
	}

	public static ConfigChangeAwareAsyncTask removeAsyncWebServiceTask(ConfigChangeAwareAsyncTask task) {
		return (ConfigChangeAwareAsyncTask) removeAsyncWebServiceTaskInternal( task );
	}
	
	
	/**
	 * Each value is cancelled and detached, then the same map instance is cleared and returned.
	 */
	public static LinkedHashMap<String, ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasks) {
		
			final Set<Entry<String, ConfigChangeAwareAsyncTask>> entries = tasks.entrySet();			
			final Iterator<Entry<String, ConfigChangeAwareAsyncTask>> iterator = entries.iterator();
			while (iterator.hasNext()) {
				final Entry<String, ConfigChangeAwareAsyncTask> entry = iterator.next();
				removeAsyncWebServiceTask(entry.getValue());
			}			
			tasks.clear();
			return tasks;
	}
	
	/**
	 * Same for a list: each task is stopped, then the list itself is emptied and returned.
	 */
	public static ArrayList<ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(ArrayList<ConfigChangeAwareAsyncTask> tasks) {
		for (ConfigChangeAwareAsyncTask task : tasks) {
			removeAsyncWebServiceTask(task);
		}
		tasks.clear();
		return tasks;
	}	
}
