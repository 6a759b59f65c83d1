package com.evberel.webservice.thread;

import android.os.AsyncTask;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;

import java.util.concurrent.Executor;

/**
 * Base for web service tasks whose listener can be detached and set again. When a task finishes
 * with no listener set, its result is dropped.
 */
public abstract class ConfigChangeAwareAsyncTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

	/**
	 * Reference to listener for this asynctask <br>
	 * In case this is null at the time the asynctask is finishing, nobody gets
	 * called to "consume" the result.<br>
	 * So both onPostExecute and onPostFinished check for null and if yes, do
	 * nothing.
	 */
	protected ConfigChangeAwareAsyncTaskListener mListener = null;
	/**
	 * Copied by cloneBaseMembers together with the other public fields below.
	 */
	public String mTaskID;
	public WebServiceCall mLastWebServiceCall;
	private boolean waitingForCredentials = false;
	public String mSyncStateId;
	public WorkstepDocument mWorkstepDocument;

	/**
	 * Adds a listener for the task which will get the callback after finishing
	 * the webservice call.
	 * 
	 * @param listener
	 *            Interface of the listener
	 */
	public ConfigChangeAwareAsyncTask(ConfigChangeAwareAsyncTaskListener listener) {
		setListener(listener);
	}

	/**
	 * Implementations pass their stored result to the current listener again. This covers a
	 * listener that was set after the task finished.
	 */
	public abstract void onPostFinished();

	public abstract ConfigChangeAwareAsyncTask<Params, Progress, Result> clone();

	public abstract WebService getWebService();

	/**
	 * Set the current listener to null.
	 */
	public void removeListener() {
		mListener = null;
	}

	/**
	 * Set the current listener
	 */
	public void setListener(ConfigChangeAwareAsyncTaskListener listener) {
		this.mListener = listener;
	}

	public boolean isWaitingForCredentials() {
		return waitingForCredentials;
	}

	public void setWaitingForCredentials(boolean waitingForCredentials) {
		this.waitingForCredentials = waitingForCredentials;
	}

	public abstract void start(Executor executor);

	/**
	 * Copies only the base bookkeeping fields, not the listener, which the caller must set.
	 * mWorkstepDocument is shared by reference. A null newTask yields null.
	 */
	public ConfigChangeAwareAsyncTask<Params, Progress, Result> cloneBaseMembers(ConfigChangeAwareAsyncTask<Params, Progress, Result> newTask) {
		if (newTask == null) {
			return null;
		} else {
			newTask.mLastWebServiceCall = mLastWebServiceCall;
			newTask.mSyncStateId = mSyncStateId;
			newTask.mTaskID = mTaskID;
			newTask.waitingForCredentials = waitingForCredentials;
			newTask.mWorkstepDocument = mWorkstepDocument;

			return newTask;
		}
	}
}
