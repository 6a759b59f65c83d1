/*
 * Schedules ConfigChangeAwareAsyncTask instances so that at most MAX_RUNNING_TASKS sit in the
 * running map at once. enqueue appends a task to a queue. startTasks moves tasks into a map keyed
 * by mTaskID and starts them, skipping any task waiting for credentials. remove frees a slot by id
 * and calls startTasks again. Both collections are static, so every user of the lazily created
 * singleton shares one queue and one running set. The removal-by-type methods take matching tasks
 * out of both collections and pass each one to GeneralUtils.removeAsyncWebServiceTask.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.evberel.helper.GeneralUtils;
import com.evberel.signature.WorkstepDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadPool {
	
	/**
	 * Compared against tasksRunning.size() in startTasks; a slot frees only when an entry leaves
	 * tasksRunning.
	 */
	public static final int MAX_RUNNING_TASKS = 5;
	
	private static ThreadPool instance = null;
	/**
	 * Keyed by mTaskID, so putting a second task with the same id replaces the first entry.
	 * LinkedHashMap keeps iteration in start order.
	 */
	private static LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasksRunning = new LinkedHashMap<String, ConfigChangeAwareAsyncTask>();
	/**
	 * Waiting tasks in enqueue order; startTasks tries index 0 first.
	 */
	private static ArrayList<ConfigChangeAwareAsyncTask> tasksQueued = new ArrayList<ConfigChangeAwareAsyncTask>();
	
	private ThreadPool() {}
	/**
	 * Creates the instance on the first call only; the task collections are static fields and
	 * exist before any instance.
	 */
	public static ThreadPool sharedInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		
		return instance;
	}
	
	/**
	 * Appends the task at the queue's end, so it starts after earlier queued tasks unless those
	 * are waiting for credentials.
	 */
	public void enqueue(ConfigChangeAwareAsyncTask task) {
		tasksQueued.add(task);
		new StringBuilder("ThreadPool enqueue: task ").append(task).append(", mTasksRunning ").append(tasksRunning.size())
				.append(", mTasksQueued ").append(tasksQueued.size());

		//if to many tasks are running, will return directly
		startTasks();
	}
	
	/**
	 * Called with a task's id to free its running slot, then refills from the queue. An unknown id
	 * leaves the map unchanged but still triggers startTasks.
	 */
	public void remove(String taskID) {
		tasksRunning.remove(taskID);
		tasksRunning.size();
		tasksQueued.size();
		
		startTasks();
	}
	
	/**
	 * Looks only in the running map; a task that is still queued yields null here, and
	 * getFromQueue finds those.
	 */
	public ConfigChangeAwareAsyncTask get(String taskID) {
		return tasksRunning.get(taskID);
	}
	
	@SuppressLint("NewApi")
	public void startTasks() {
		int i = 0;
		while (tasksRunning.size() < MAX_RUNNING_TASKS && tasksQueued.size() > i) {
			ConfigChangeAwareAsyncTask task = tasksQueued.get(i);
			
			// If the task is waiting for credentials, skip it and leave it in the queue
			// to be started at a later time (when the credentials are available)
			if (task.isWaitingForCredentials()) {
				i++;
				continue;
			}
			
			// Registered as running before start, so the task is already counted and findable by
			// id once it begins.
			tasksRunning.put(task.mTaskID, task);
			tasksQueued.remove(i);

			// From Honeycomb (API 11) tasks go to AsyncTask.THREAD_POOL_EXECUTOR so they can run
			// in parallel; older versions pass null to start instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        task.start(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.start(null);
		}
		
		tasksRunning.size();
		tasksQueued.size();
	}
	
	/**
	 * Counts running tasks of exactly this class with no sync state filter.
	 */
	public int runningTasksOfType(Class aClass) {
		return runningTasksOfTypeWithSyncStateId(aClass, null);
	}

	/**
	 * Counts map entries whose class equals aClass exactly (subclasses don't match) and whose
	 * status is RUNNING. Tasks still PENDING, or FINISHED but not yet removed, are left out. A
	 * non-null syncStateId also requires mSyncStateId to equal it.
	 */
	public int runningTasksOfTypeWithSyncStateId(Class aClass, String syncStateId) {
		int result = 0;
		
		if (syncStateId == null) {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : tasksRunning.entrySet()) {
				if (item.getValue().getClass() == aClass && item.getValue().getStatus() == AsyncTask.Status.RUNNING)
					result++;
			}
		} else {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : tasksRunning.entrySet()) {
				if (item.getValue().getClass() == aClass && item.getValue().getStatus() == AsyncTask.Status.RUNNING && tasksRunning.get(item.getKey()).mSyncStateId.equals(syncStateId) == true)
					result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Collects keys first and removes afterwards, since removing during a for-each over the map
	 * would throw ConcurrentModificationException. A null workstepDocument matches every task of
	 * the class; otherwise mWorkstepDocument must be the same object (==, not equals). Freed slots
	 * are not refilled here; the next enqueue or remove does that.
	 */
	public void removeTasksOfTypeOfWorkstep(Class aClass, WorkstepDocument workstepDocument) {
		// running tasks
		ArrayList<String> tasksRunningToRemove = new ArrayList<String>();
		
		if (workstepDocument == null) {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : tasksRunning.entrySet()) {
				if (item.getValue().getClass() == aClass)
					tasksRunningToRemove.add(item.getKey());
			}
		} else {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : tasksRunning.entrySet()) {
				if (item.getValue().getClass() == aClass && tasksRunning.get(item.getKey()).mWorkstepDocument == workstepDocument)
					tasksRunningToRemove.add(item.getKey());
			}
		}

		for (String key : tasksRunningToRemove) {
			ConfigChangeAwareAsyncTask task = tasksRunning.get(key);
			tasksRunning.remove(key);
			GeneralUtils.removeAsyncWebServiceTask(task);
		}
		
		// tasks in queue
		ArrayList<ConfigChangeAwareAsyncTask> tasksQueuedToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();
		
		if (workstepDocument == null) {
			for (ConfigChangeAwareAsyncTask item : tasksQueued) {
				if (item.getClass() == aClass)
					tasksQueuedToRemove.add(item);
			}
		} else {
			for (ConfigChangeAwareAsyncTask item : tasksQueued) {
				if (item.getClass() == aClass && item.mWorkstepDocument == workstepDocument)
					tasksQueuedToRemove.add(item);
			}
		}

		for (ConfigChangeAwareAsyncTask item : tasksQueuedToRemove) {
			tasksQueued.remove(item);
			GeneralUtils.removeAsyncWebServiceTask(item);
		}
	}

	/**
	 * Same two-step removal from running map and queue, but a non-null syncstateId is matched with
	 * equals against each task's mSyncStateId.
	 */
	public void removeTasksOfTypeWithSyncstateId(Class aClass, String syncstateId) {
		// running tasks
		ArrayList<String> tasksRunningToRemove = new ArrayList<String>();
		
		if (syncstateId == null) {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : tasksRunning.entrySet()) {
				if (item.getValue().getClass() == aClass)
					tasksRunningToRemove.add(item.getKey());
			}
		} else {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : tasksRunning.entrySet()) {
				if (item.getValue().getClass() == aClass && tasksRunning.get(item.getKey()).mSyncStateId.equals(syncstateId))
					tasksRunningToRemove.add(item.getKey());
			}
		}

		for (String key : tasksRunningToRemove) {
			ConfigChangeAwareAsyncTask task = tasksRunning.get(key);
			tasksRunning.remove(key);
			GeneralUtils.removeAsyncWebServiceTask(task);
		}
		
		// tasks in queue
		ArrayList<ConfigChangeAwareAsyncTask> tasksQueuedToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();
		
		if (syncstateId == null) {
			for (ConfigChangeAwareAsyncTask item : tasksQueued) {
				if (item.getClass() == aClass)
					tasksQueuedToRemove.add(item);
			}
		} else {
			for (ConfigChangeAwareAsyncTask item : tasksQueued) {
				if (item.getClass() == aClass && item.mSyncStateId.equals(syncstateId))
					tasksQueuedToRemove.add(item);
			}
		}

		for (ConfigChangeAwareAsyncTask item : tasksQueuedToRemove) {
			tasksQueued.remove(item);
			GeneralUtils.removeAsyncWebServiceTask(item);
		}
	}

	/**
	 * Takes the null-document path, so every running and queued task of exactly this class is
	 * removed.
	 */
	public void removeTasksOfType(Class aClass) {
		removeTasksOfTypeOfWorkstep(aClass, null);
	}
	
	/**
	 * True if the id is a key in the running map, otherwise if any queued task has that mTaskID.
	 */
	public boolean taskExists(String taskID) {
		if (tasksRunning.get(taskID) == null) {
			for (ConfigChangeAwareAsyncTask task : tasksQueued) {
				if (task.mTaskID.equals(taskID)) {
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the live shared collections; changes made through them bypass startTasks and the
	 * MAX_RUNNING_TASKS check.
	 */
	public LinkedHashMap<String, ConfigChangeAwareAsyncTask> getTasksRunning() {
		return tasksRunning;
	}
	public ArrayList<ConfigChangeAwareAsyncTask> getTasksQueued() {
		return tasksQueued;
	}
	/**
	 * Replaces the shared static map for all users; a null argument is ignored and the current map
	 * stays.
	 */
	public void setTasksRunning(LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasksRunning) {
		if (tasksRunning != null)
			ThreadPool.tasksRunning = tasksRunning;
	}
	public void setTasksQueued(ArrayList<ConfigChangeAwareAsyncTask> tasksQueued) {
		if (tasksQueued != null)
			ThreadPool.tasksQueued = tasksQueued;
	}
	
	/**
	 * Linear scan returning the first queued task with this id, or null if none.
	 */
	public ConfigChangeAwareAsyncTask getFromQueue(String taskId) {
		ConfigChangeAwareAsyncTask result = null;
		
		for (ConfigChangeAwareAsyncTask task : tasksQueued) {
			if (task.mTaskID.equals(taskId)) {
				result = task;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes from the queue only; a task already running is left in the running map.
	 */
	public void removeFromQueue(ConfigChangeAwareAsyncTask task) {
		if (task != null) {
			tasksQueued.remove(task);
		}
	}
	
	/**
	 * Drops every queued task still waiting for credentials, which startTasks would otherwise keep
	 * skipping; running tasks are untouched and nothing new is started.
	 */
	public void removeWaitingForCredentialsTasksFromQueue() {
        if (tasksQueued != null) {
			ArrayList<ConfigChangeAwareAsyncTask> tasksToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();
			for (ConfigChangeAwareAsyncTask task : tasksQueued) {
				if (task.isWaitingForCredentials()) {
					tasksToRemove.add(task);
				}
			}

			tasksQueued.removeAll(tasksToRemove);
        }
	}
}
