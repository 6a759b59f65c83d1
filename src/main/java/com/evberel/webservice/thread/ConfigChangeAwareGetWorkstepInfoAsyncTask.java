/*
 * Loads a workstep's information from the server in the background and reports it to a listener
 * through a shared result holder. The caller sets mWebService, mWorkstepDocument and, optionally,
 * the transaction XML before start. doInBackground passes the document's server-side id to
 * AsyncMethods.getWorkstepInformation_v2, keeps the controller result, and copies the web-service
 * result and exception into mResult. When a listener is attached, onPostExecute, onCancelled and
 * onPostFinished each stamp the task id onto the result before handing it over. clone builds a
 * sibling task that shares these fields, including the same mResult object.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

public class ConfigChangeAwareGetWorkstepInfoAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
    public WebService mWebService;
    public WorkstepControllerResult mWorkstepControllerResult;
    /**
     * Optional extra argument for the workstep request; null unless set through the setter or
     * copied by cloneInto.
     */
    private String transactionInformationXML = null;
    public String mWorkstepId = null;
    public GenericWebServiceAsyncTaskReturnType mResult;

    protected Context mContext;

    public ConfigChangeAwareGetWorkstepInfoAsyncTask(ConfigChangeAwareAsyncTaskListener listener,Context context)
    {
        super(listener);

        // Each new task gets a fresh random id here, overwriting any value set by the base
        // constructor.
        this.mTaskID = DeviceUuidFactory.generateRandomUUIDString();

        this.mContext = context;
        this.mResult = new GenericWebServiceAsyncTaskReturnType();
    }

    @Override
    public ConfigChangeAwareGetWorkstepInfoAsyncTask clone()
    {
        ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(mListener, mContext);
        cloneBaseMembers(task);

        // Assigns references rather than copying objects, so the clone and the original write into
        // the same mResult and read the same workstep document.
        cloneInto(task);

        return task;
    }

    public ConfigChangeAwareGetWorkstepInfoAsyncTask cloneInto(ConfigChangeAwareGetWorkstepInfoAsyncTask target)
    {
        target.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
        target.mWebService = mWebService;
        target.mResult = mResult;
        target.mWorkstepControllerResult = mWorkstepControllerResult;
        target.mWorkstepId = mWorkstepId;
        target.mSyncStateId = mSyncStateId;
        target.mWorkstepDocument = mWorkstepDocument;

        return target;
    }

    public String getTransactionInformationXMLString()
    {
        return transactionInformationXML;
    }
    public void setTransactionInformationXMLString(String value)
    {
        transactionInformationXML = value;
    }

    @Override
    protected void onPreExecute()
    {
    }

    /**
     * Starts the AsyncTask on the given executor on or above a Build with Version Code 11 (HONEYCOMB),
     * otherwise with the default execute().
     */
    @SuppressLint("NewApi")
    @Override
    public void start(Executor executor)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }

    @Override
    protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)
    {
        // mWorkstepDocument and mWebService must be set before start; the id sent is the
        // document's server-side workstep id, not mWorkstepId.
        GenericWorkstepControllerReturnTypeClass result = AsyncMethods.getWorkstepInformation_v2(mWorkstepDocument.getWorkstepIdOnServer(),mWebService,getTransactionInformationXMLString());
        mWorkstepControllerResult = result.getWorkstepControllerResult();
        // mResult is filled in place and also returned, so onPostFinished later sees the same data
        // that onPostExecute received.
        mResult.setResult(result.getWebServiceResult());
        mResult.setException(result.getException());

        return mResult;
    }

    @Override
    protected void onCancelled(GenericWebServiceAsyncTaskReturnType result)
    {
        /**
         * At this point we are on the UI Thread, so handle the result @ a save position
         */
        if (null != mListener)
        {
            // The result can be null if doInBackground had not returned a value, so the shared
            // holder is used instead; it may still hold no result.
            if (null == result)
                result = mResult;
            result.setTaskID(mTaskID);
            mListener.handleGetWorkstepInfoAsyncTaskResult(result);
        }
    }

    @Override
    protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
    {
        /**
         * At this point we are on the UI Thread, so handle the result @ a save position
         */
        if (null != mListener)
        {
            result.setTaskID(mTaskID);
            mListener.handleGetWorkstepInfoAsyncTaskResult(result);
        }
    }

    /**
     * Delivers the stored result to the listener after the task has already finished.
     */
    @Override
    public void onPostFinished()
    {
        if (null != mListener)
        {
            mResult.setTaskID(mTaskID);
            this.mListener.handleGetWorkstepInfoAsyncTaskResult(mResult);
        }
    }

    @Override
    public WebService getWebService() {
        return mWebService;
    }
}
