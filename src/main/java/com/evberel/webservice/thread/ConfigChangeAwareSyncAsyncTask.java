/*
 * Uploads a workstep's queued offline changes to a web service in the background and reports the
 * outcome to a listener. Before sending anything, doInBackground fetches the workstep's current
 * information from the server. It compares the server's list of modifications with the local
 * history and with this task's client and user id, and stops with a collision result when the
 * server holds a foreign change this device does not know. It then replays the queued requests in
 * order, skips those whose transaction id the server already lists, and stops at the first failed
 * answer. Callers fill the public fields and setters, then call start; results and progress come
 * back through the listener, always through the one shared mResult object.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.HashBinding;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.EncryptionException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Thread for aync synchronisation
 */
public class ConfigChangeAwareSyncAsyncTask extends
        ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{

    /**
     * Transaction XML sent with the first workstep-information query and with the hash-binding
     * lookup before a signature; each queued request carries its own transaction XML for its
     * actual call.
     */
    private String transactionInformationXMLString = null;
    /**
     * Local history of modifications this device knows about. Null means the history is unknown,
     * which makes the collision check stricter: every server modification must then come from this
     * task's client and user id.
     */
    private ArrayList<WorkstepModification> workstepModifications;
    /**
     * Together with userId, identifies this device's own changes; a server modification with the
     * same client and user is never treated as a collision. A null id never equals a server id, so
     * every unknown modification then counts as a collision.
     */
    private String clientId;
    private String userId;
    /**
     * Within this class it is used only so that clone can pass it to the new instance.
     */
    protected Context mContext;

    /**
     * Stored and carried over by cloneInto; this class itself does not read the title or the
     * message.
     */
    public String mProgressDialogTitle = null;
    public String mProgressDialogMessage = null;

    /**
     * Must be set before start whenever there are requests to send, because every server call in
     * doInBackground goes through it.
     */
    public WebService mWebService = null;

    /**
     * Queued offline requests, replayed in list order. Must be non-null before start, because
     * doInBackground reads its size first. An empty list sends nothing and ends with
     * OfflineWorkstepsSynced.
     */
    public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList =
            null;
    /**
     * One result object that every return path of doInBackground fills and returns; cloneInto
     * hands this same object to a clone, so both tasks share it.
     */
    public GenericWebServiceAsyncTaskReturnType mResult = null;
    /**
     * Last parsed server answer: the answer to the last request actually sent, the
     * workstep-information answer when the loop leaves none, or null after a collision and in some
     * error cases.
     */
    public WorkstepControllerResult mWorkstepControllerResult;
    /**
     * Stays -1 until doInBackground runs, then holds the index of the request being processed;
     * after a failed answer stops the loop it keeps the index of that request.
     */
    public int mWorkstepWebserviceRequestDataArrayListIndex = -1;

    /**
     * Set to true when the task was canceled during execution.
     */
    public boolean mSyncWasCanceled = false;

    /**
     * Only stored and copied by cloneInto; not read in this class.
     */
    public boolean mShowCancelButton = false;

    /**
     * Defaults to true; in this class it is only stored, copied and returned.
     */
    private boolean showErrorDialog = true;

    /**
     * Only carried over by cloneInto in this class.
     */
    public String mSyncStateId = null;

    /**
     * Every new task gets a fresh random task id and its own result object; clone later replaces
     * that result object with the original's.
     */
    public ConfigChangeAwareSyncAsyncTask(ConfigChangeAwareAsyncTaskListener listener,
                                          Context context)
    {
        super(listener);
        mTaskID = DeviceUuidFactory.generateRandomUUIDString();
        mContext = context;
        mResult = new GenericWebServiceAsyncTaskReturnType();
    }

    /**
     * An AsyncTask can be executed only once, so running the work again needs a new instance. This
     * one gets the same listener and context, then cloneBaseMembers and cloneInto copy the
     * remaining state onto it.
     */
    @Override
    public ConfigChangeAwareSyncAsyncTask clone() {
        ConfigChangeAwareSyncAsyncTask newInstance =
                new ConfigChangeAwareSyncAsyncTask(
                this.mListener,
                this.mContext);
        cloneBaseMembers(newInstance);
        this.cloneInto(newInstance);

        return newInstance;
    }

    /**
     * Copies references, not contents: the modification list, the request list, the web service
     * and the result object end up shared by both tasks, so a change made through one is seen by
     * the other. The task id is not copied here.
     */
    public ConfigChangeAwareSyncAsyncTask cloneInto(ConfigChangeAwareSyncAsyncTask clone) {
        clone.setClientId(this.getClientId());
        clone.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
        clone.setUserId(this.getUserId());
        clone.setWorkstepModifications(this.getWorkstepModifications());

        clone.mProgressDialogMessage = this.mProgressDialogMessage;
        clone.mProgressDialogTitle = this.mProgressDialogTitle;

        clone.showErrorDialog = this.showErrorDialog;

        clone.mWebService = this.mWebService;
        clone.mResult = this.mResult;
        clone.mWorkstepControllerResult = this.mWorkstepControllerResult;
        clone.mWorkstepWebserviceRequestDataArrayList = this.mWorkstepWebserviceRequestDataArrayList;
        // Copying the index and the cancel flag keeps the progress position and cancel state of
        // the previous run visible on the clone.
        clone.mWorkstepWebserviceRequestDataArrayListIndex = this.mWorkstepWebserviceRequestDataArrayListIndex;
        clone.mSyncWasCanceled = this.mSyncWasCanceled;
        clone.mShowCancelButton = this.mShowCancelButton;
        clone.mSyncStateId = this.mSyncStateId;

        return clone;
    }
    
    public String getTransactionInformationXMLString()
    {
        return transactionInformationXMLString;
    }

    public void setTransactionInformationXMLString(String transactionInformationXMLString)
    {
        this.transactionInformationXMLString = transactionInformationXMLString;
    }

    public ArrayList<WorkstepModification> getWorkstepModifications()
    {
        return workstepModifications;
    }

    public void setWorkstepModifications(ArrayList<WorkstepModification> workstepModifications)
    {
        this.workstepModifications = workstepModifications;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String user)
    {
        this.userId = user;
    }

    /**
     * Returns the flag set through setShowErrorDialogInCaseOfError; it is true unless changed.
     */
    public boolean showErrorDialogInCaseOfError()
    {
        return showErrorDialog;
    }

    public void setShowErrorDialogInCaseOfError(boolean showErrorDialog)
    {
        this.showErrorDialog = showErrorDialog;
    }

    /**
     * Nothing is prepared on the UI thread before the background work starts.
     */
    @Override
    protected void onPreExecute()
    {
    }
    
    /**
     * executeOnExecutor exists only from Honeycomb on, hence the lint suppression; older platforms
     * fall back to plain execute and ignore the given executor.
     */
    @Override
    @SuppressLint("NewApi")
    public void start(Executor executor)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }
    

    /**
     * Runs off the UI thread in two phases: a pre-check against the server's workstep information,
     * then the replay of the queued requests. Every exit returns mResult with a result code, and
     * the detailed server answer is left in mWorkstepControllerResult.
     */
    @Override
    protected GenericWebServiceAsyncTaskReturnType doInBackground(
            final Void... params)
    {
        // Cleared so that an answer copied over by cloneInto or left from an earlier run is not
        // taken as this run's answer.
        mWorkstepControllerResult = null;

        mWorkstepWebserviceRequestDataArrayListIndex = 0;

        try
        {
            ArrayList<WorkstepModification> serverWorkstepModifications = null;
            WorkstepControllerResult workstepInformationResult = null;

            // The server check runs only when there is something to send. With an empty list
            // serverWorkstepModifications stays null, and the replay loop below never runs, so it
            // is never read.
            if (mWorkstepWebserviceRequestDataArrayList.size() > 0)
            {
                // Asks the server for the workstep's current state using the task-level
                // transaction XML; the XML answer is parsed into ok or failed information.
                workstepInformationResult =
                        WorkstepControllerResult.FromXmlString(mWebService
                                .GetWorkstepInformation_v2(
                                mWorkstepDocument.getWorkstepIdOnServer(),
                                transactionInformationXMLString));
                if (workstepInformationResult == null)
                {
                    Log.e("Significant",
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, " +
                                    "SyncOfflineWorksteps, konnte keine WorkstepInformationv2 abrufen!");
                    mWorkstepControllerResult = workstepInformationResult;
                    mResult.setResult(WebServiceResult.WebService_Unknown_Error);
                    return mResult;
                }

                // A failed answer ends the run with the OfflineWorkstepsSynced code, not an error
                // code; the failure is visible only through mWorkstepControllerResult, which keeps
                // the failed answer.
                if (workstepInformationResult.mBaseResult != BaseResult.ok)
                {
                    Log.e("Significant",
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, " +
                                    "SyncOfflineWorksteps, WorkstepInformationv2 brachte failed!");
                    mWorkstepControllerResult = workstepInformationResult;
                    mResult.setResult(WebServiceResult.OfflineWorkstepsSynced);
                    return mResult;
                }

                // An ok answer without a WorkStepInformation element counts as invalid, and unlike
                // the next check no server answer is kept.
                if (workstepInformationResult.mOkInfo
                        .getChild("WorkStepInformation") == null)
                {
                    Log.e("Significant",
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, " +
                                    "SyncOfflineWorksteps, WorkstepInformationv2 war nicht in der ok-antwort!");
                    mWorkstepControllerResult = null;
                    mResult.setResult(WebServiceResult.InvalidWorkstepInformation_Error);
                    return mResult;
                }

                Element workstepStatusParentElement =
                        workstepInformationResult.mOkInfo.getChild(
                                "WorkStepInformation").getChild(
                                "workstepStatus");
                // Here the server answer is kept in mWorkstepControllerResult, unlike the case
                // above.
                if (workstepStatusParentElement == null)
                {
                    // not a valid workstep
                    mWorkstepControllerResult = workstepInformationResult;
                    mResult.setResult(WebServiceResult.InvalidWorkstepInformation_Error);
                    return mResult;
                }
                else
                {
                    // If FromXmlParentElement returns null, the code below treats that the same as
                    // an empty server list.
                    Element workstepStatusModificationsParentElement =
                            workstepStatusParentElement
                                    .getChild(
                                            WorkstepStatusTypes.WorkstepModifications
                                                    .toString());
                    serverWorkstepModifications =
                            WorkstepModification
                                    .FromXmlParentElement(workstepStatusModificationsParentElement);

                    if (serverWorkstepModifications != null)
                    {
                        // Without a local history nothing can be matched by transaction id, so
                        // only identity is checked, and one server modification by another client
                        // or user is enough to abort. Example: the task is C1/U1 and the server
                        // lists (C1,U1,t1) and (C2,U1,t2); the second entry gives
                        // MidAir_Collision_Error.
                        if (this.workstepModifications == null)
                        {
                            // do not allow a sync if we do not know the local
                            // workstepmodifications:
                            Iterator<WorkstepModification> it =
                                    serverWorkstepModifications.iterator();

                            while (it.hasNext())
                            {
                                WorkstepModification workstepModification =
                                        it.next();
                                String currentUserid =
                                        workstepModification.getUserId();
                                String currentClientid =
                                        workstepModification.getClientId();
                                String transactionId =
                                        workstepModification
                                                .getTransactionId();

                                if (!currentClientid.equals(clientId)
                                        || !currentUserid.equals(userId))
                                {
                                    Log.w("Significant",
                                            "ConfigChangeAwareDocumentSyncTask.doInBackground, " +
                                                    "SyncOfflineWorksteps, current server WorkstepModification, userid: " +
                                                    currentUserid +
                                                    ", clientid: " +
                                                    currentClientid + ", transactionid: " +
                                                    transactionId +
                                                    " NOT found in my list: MidAir Collision Alarm!");
                                    mWorkstepControllerResult = null;
                                    mResult.setResult(WebServiceResult.MidAir_Collision_Error);
                                    return mResult;
                                }
                            }
                        }
                        else
                        {
                            // for all current ServerWorkstepModifications,
                            // search for the value
                            // (compare transactionid) in my current History:
                            Iterator<WorkstepModification> serverIterator =
                                    serverWorkstepModifications.iterator();
                            while (serverIterator.hasNext())
                            {
                                WorkstepModification currentServerModification =
                                        serverIterator.next();
                                String currentServerUserid =
                                        currentServerModification
                                                .getUserId();
                                String currentServerClientid =
                                        currentServerModification
                                                .getClientId();
                                String serverTransactionId = currentServerModification.getTransactionId();

                                // A server modification counts as known when any local
                                // modification has the same transaction id; client and user play
                                // no part in that match.
                                boolean foundSame = false;

                                Iterator<WorkstepModification> localIterator =
                                        this.workstepModifications
                                                .iterator();
                                while (localIterator.hasNext())
                                {
                                    WorkstepModification currentLocalModification =
                                            localIterator.next();
                                    String localTransactionId =
                                            currentLocalModification
                                                    .getTransactionId();
                                    if (serverTransactionId.equals(localTransactionId))
                                    {
                                        foundSame = true;
                                        break;
                                    }
                                }

                                // Unknown modifications are still accepted when they come from
                                // this same client and user. Example: local history {t1}, server
                                // {t1, t2 by C1/U1, t3 by C2/U2}, task C1/U1: t1 is known, t2 is
                                // own, and t3 gives MidAir_Collision_Error.
                                if (!foundSame)
                                {
                                    if (!currentServerClientid.equals(clientId)
                                            || !currentServerUserid.equals(userId))
                                    {
                                        Log.w("Significant",
                                                "ConfigChangeAwareDocumentSyncTask.doInBackground, " +
                                                        "SyncOfflineWorksteps, current WorkstepModification, userid: " +
                                                        currentServerUserid +
                                                        ", clientid: " +
                                                        currentServerClientid + ", transactionid: " +
                                                        serverTransactionId +
                                                        " NOT found in my list: MidAir Collision Alarm!");
                                        Log.w("Significant",
                                                "ConfigChangeAwareDocumentSyncTask.doInBackground, " +
                                                        "SyncOfflineWorksteps, my mUserid: " + this.userId +
                                                        ", my mClientid: " + this.clientId);
                                        mWorkstepControllerResult = null;
                                        mResult.setResult(WebServiceResult.MidAir_Collision_Error);
                                        return mResult;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A missing server list is treated as empty, so no queued request will be
                        // skipped as already known.
                        serverWorkstepModifications =
                                new ArrayList<WorkstepModification>();
                    }
                }
            }

            // Requests are replayed strictly in list order. Cancellation is checked only before
            // each request, so a call already running completes, and after a cancel the remaining
            // iterations do nothing.
            for (int i = 0; i < mWorkstepWebserviceRequestDataArrayList.size(); i++)
            {
                if (!isCancelled())
                {
                    WorkstepWebserviceRequestData workstepWebserviceRequestData =
                            mWorkstepWebserviceRequestDataArrayList
                                    .get(i);

                    // index of the current request is stored so the caller
                    // can read it.
                    mWorkstepWebserviceRequestDataArrayListIndex = i;

                    boolean currentlyProcessedRequestfoundInRecievedModifications = false;

                    // serverWorkstepModifications is non-null here, because the pre-check either
                    // parsed it or replaced null with an empty list. Matching compares each server
                    // transaction id with the request's mTransactionId.
                    Iterator<WorkstepModification> it =
                            serverWorkstepModifications.iterator();

                    while (it.hasNext())
                    {
                        WorkstepModification receivedWorkstepModification =
                                it.next();

                        if (receivedWorkstepModification
                                .getTransactionId().equals(
                                workstepWebserviceRequestData.mTransactionId))
                        {
                            currentlyProcessedRequestfoundInRecievedModifications = true;
                            break;
                        }
                    }

                    if (currentlyProcessedRequestfoundInRecievedModifications)
                    {
                        // already known on the server, skip the request
                        publishProgress((int) ((float) (i + 1) / (mWorkstepWebserviceRequestDataArrayList
                                .size()) * 100.0f));

                        // Skipping does not reset mWorkstepControllerResult, so the answer of an
                        // earlier request that was sent stays in it.
                        continue;
                    }

                    // Reset for each request not skipped, so a request that is not dispatched
                    // leaves null and lands in the unsupported branch below.
                    mWorkstepControllerResult = null;

                    // Requests with no call type, or with null or empty transaction XML, are not
                    // sent at all and go on with a null answer.
                    if (workstepWebserviceRequestData.mWebServiceCall != null &&
                            workstepWebserviceRequestData.mTransactionInformationXMLString != null &&
                            !workstepWebserviceRequestData.mTransactionInformationXMLString.equals(""))
                    {
                        switch (workstepWebserviceRequestData.mWebServiceCall)
                        {
                        // The hash binding is fetched with the task-level
                        // transactionInformationXMLString, not the request's, and is written into
                        // the request's signature data before its config is turned into XML by
                        // ToXml, so these steps must keep this order.
                        case SignWorkstepDocument_v2:
                            // special handling for signature

                            HashBinding tmpHashBinding = AsyncMethods.retrieveDocumentHashForDocumentBinding_v2(
                                    mWorkstepDocument.getWorkstepIdOnServer(),
                                    mWebService,
                                    transactionInformationXMLString);

                            // fillin workstepswebserviceRequestData.
                            // configobject with hashbinding
                            workstepWebserviceRequestData.mSignatureConfig.mSignatureData
                                    .setBinding(tmpHashBinding);

                            mWorkstepControllerResult =
                                    WorkstepControllerResult
                                            .FromXmlString(mWebService
                                                    .SignWorkstepDocument_v2(
                                                    mWorkstepDocument.getWorkstepIdOnServer(),
                                                    workstepWebserviceRequestData.mSignatureConfig
                                                            .ToXml(),
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;
                        case AddAttachmentToWorkstepDocument_v2:
                            mWorkstepControllerResult =
                                    WorkstepControllerResult
                                            .FromXmlString(mWebService
                                                    .AddAttachmentToWorkstepDocument_v2(
                                                    mWorkstepDocument.getWorkstepIdOnServer(),
                                                    workstepWebserviceRequestData.mAttachmentbytes,
                                                    workstepWebserviceRequestData.mAttachmentFilename,
                                                    workstepWebserviceRequestData.mAttachmentId,
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;
                        case RejectWorkstep_v2:
                            mWorkstepControllerResult =
                                    WorkstepControllerResult
                                            .FromXmlString(mWebService
                                                    .RejectWorkstep_v2(
                                                    mWorkstepDocument.getWorkstepIdOnServer(),
                                                    workstepWebserviceRequestData.mRejectReason,
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;
                        case FinishWorkstep_v2:
                            mWorkstepControllerResult =
                                    WorkstepControllerResult
                                            .FromXmlString(mWebService
                                                    .FinishWorkstep_v2(mWorkstepDocument.getWorkstepIdOnServer(),
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;
                        // Unlike the other cases, this helper returns an already parsed result
                        // instead of an XML string.
                        case AddTypewriterAnnotations_v2:
                            mWorkstepControllerResult =
                                    AsyncMethods.addTypewriterAnnotations_v2(
                                            workstepWebserviceRequestData.mTextAnnotations, mWorkstepDocument
                                                    .getWorkstepIdOnServer(), mWebService,
                                            workstepWebserviceRequestData.mTransactionInformationXMLString);
                            break;
                        case AppendDocumentToWorkstepDocument_v2:
                            mWorkstepControllerResult =
                                    WorkstepControllerResult
                                            .FromXmlString(mWebService
                                                    .AppendDocumentToWorkstepDocument_v2(
                                                    mWorkstepDocument.getWorkstepIdOnServer(),
                                                    workstepWebserviceRequestData.mAttachmentbytes,
                                                    workstepWebserviceRequestData.mAttachmentFilename,
                                                    workstepWebserviceRequestData.mAttachmentId,
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;
                        // The forms group is turned into an XML string first, because the service
                        // call takes the group as text.
                        case FillFormsGroup_v2:
                            Element formsGroupElment =
                                    workstepWebserviceRequestData.mFormsGroup
                                        .toXmlElement();
                            String formsGroupsXMl =
                                    XmlHandling.elementToString(formsGroupElment);

                            mWorkstepControllerResult =
                                    WorkstepControllerResult
                                            .FromXmlString(mWebService
                                                    .FillFormsGroup_v2(
                                                    mWorkstepDocument.getWorkstepIdOnServer(),
                                                    formsGroupsXMl,
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));

                            break;

                        // Only the id of the confirmed reading area is sent.
                        case ConfirmReading_v2:
                            mWorkstepControllerResult =
                                    WorkstepControllerResult.FromXmlString(mWebService
                                            .ConfirmReading_v2(mWorkstepDocument.getWorkstepIdOnServer(),
                                                    workstepWebserviceRequestData.mConfirmReadingRect.mId,
                                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;
                        // Any other call type sends nothing, and the answer stays null.
                        default:
                            // no action
                            break;
                        }
                    }

                    // Progress is the share of requests handled so far as a whole percent, rounded
                    // down. Example with 3 requests: i=0 gives 33, i=1 gives 66 (66.67 cut off),
                    // i=2 gives 100. It is published for sent, unsent and unsupported requests
                    // alike, but not for iterations after a cancel.
                    publishProgress((int) ((float) (i + 1) / (mWorkstepWebserviceRequestDataArrayList
                            .size()) * 100.0f));

                    if (mWorkstepControllerResult != null)
                    {
                        new StringBuilder(
                                "ConfigChangeAwareDocumentSyncTask.doInBackground, "
                                        + "SyncOfflineWorksteps, workstepWebserviceRequestData.mWebServiceCall ")
                                .append(workstepWebserviceRequestData.mWebServiceCall)
                                .append(" lieferte einen mWorkstepControllerResult.mBaseResult ")
                                .append(mWorkstepControllerResult.mBaseResult);

                        // A failed answer stops the replay: later requests are not sent, the index
                        // stays on the failing request and the failed answer remains in
                        // mWorkstepControllerResult, while the run still ends with
                        // OfflineWorkstepsSynced.
                        if (mWorkstepControllerResult.mBaseResult == BaseResult.failed)
                        {
                            break;
                        }

                    }
                    else
                    {
                        // not supported
                        new StringBuilder(
                                "ConfigChangeAwareDocumentSyncTask.doInBackground, "
                                        + "SyncOfflineWorksteps, workstepWebserviceRequestData.mWebServiceCall ")
                                .append(
                                        workstepWebserviceRequestData.mWebServiceCall)
                                .append(" war ein nicht unterstützter call und hat daher kein mWorkstepControllerResult ergebnis.");
                    }
                }
            }

            // Falls back to the workstep-information answer when the loop leaves no answer, for
            // example when the last request it dispatched was unsupported or every request was
            // skipped or cancelled.
            if (mWorkstepWebserviceRequestDataArrayList.size() > 0 &&
                    mWorkstepControllerResult == null)
            {
                mWorkstepControllerResult = workstepInformationResult;
            }

        }
        catch (OutOfMemoryException exception)
        {
            // Each error is reported through the same shared mResult. mWorkstepControllerResult
            // keeps whatever was last set, except in the I/O branch, which clears it.
            this.mResult.setResult(WebServiceResult.OutOfMemoryError);
            this.mResult.setException(exception);
            return this.mResult;
        }
        catch (WebServiceWrongResultException exception)
        {
            exception.printStackTrace();

            this.mResult
                    .setResult(WebServiceResult.WebService_Wrong_Result_Error);
            this.mResult.setException(exception);
            return this.mResult;
        }
        catch (IOException exception)
        {
            // An I/O failure whose message check4AuthError recognises is reported as an
            // authentication error without the exception attached; every other I/O failure becomes
            // a generic network error that carries the exception.
            if (WebService.check4AuthError(exception.getMessage()))
            {
                this.mResult.setResult(WebServiceResult.ServerAuthentication_Error);
                mWorkstepControllerResult = null;
                return this.mResult;
            }
            mWorkstepControllerResult = null;

            mWorkstepControllerResult = null;
            this.mResult.setResult(WebServiceResult.Network_Generic_Error);
            this.mResult.setException(exception);
            return this.mResult;
        }
        catch (XmlPullParserException exception)
        {
            exception.printStackTrace();
            // XML parsing errors, SOAP faults and JDOM errors share the generic web-service error
            // code; only the attached exception tells them apart.
            this.mResult.setResult(WebServiceResult.WebService_Generic_Error);
            this.mResult.setException(exception);
            return this.mResult;
        }
        catch (WebServiceSoapFaultException exception)
        {
            exception.printStackTrace();
            this.mResult.setResult(WebServiceResult.WebService_Generic_Error);
            this.mResult.setException(exception);
            return this.mResult;
        }
        catch (JDOMException exception)
        {
            exception.printStackTrace();
            this.mResult.setResult(WebServiceResult.WebService_Generic_Error);
            this.mResult.setException(exception);
            return this.mResult;
        }
        catch (EncryptionException exception)
        {
            exception.printStackTrace();
            // Encryption failures are reported as an unknown web-service error.
            this.mResult.setResult(WebServiceResult.WebService_Unknown_Error);
            this.mResult.setException(exception);
            return this.mResult;
        }

        // Reached after a full replay, after a failed answer has stopped the loop, and after a
        // cancel. AsyncTask hands this value to onPostExecute, or to onCancelled if the task was
        // cancelled.
        this.mResult.setResult(WebServiceResult.OfflineWorkstepsSynced);
        return this.mResult;
    }

    @Override
    protected void onCancelled(GenericWebServiceAsyncTaskReturnType result) {
        // Set before the listener is told, so a listener that reads the task already sees the
        // cancel flag.
        mSyncWasCanceled = true;
        if (this.mListener != null)
        {
            // result is what doInBackground returned, which on every return path is the shared
            // mResult. If the task was cancelled before doInBackground ran, result is null and
            // mResult is reported instead.
            if (result == null)
                result = mResult;
            // The result object may be shared with a clone through cloneInto, so the id is set on
            // every report rather than once.
            result.setTaskID(this.mTaskID);
            this.mListener.handleDocumentSyncTaskResult(result);
        }
    }

    @Override
    protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) {
        // Runs on the UI thread only for a run that was not cancelled. result is always mResult
        // here, so it is not null.
        if (this.mListener != null)
        {
            result.setTaskID(this.mTaskID);
            this.mListener.handleDocumentSyncTaskResult(result);
        }
    }
    
    /**
     * Forwards the percent from doInBackground on the UI thread, keyed by the workstep id. Only
     * the first value is read, because publishProgress is always called with a single value.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // mTask has updated a progress in doInBackground
        if (this.mListener != null)
            this.mListener.handleTaskProgress(this.mWorkstepDocument.getWorkstepId(), progress[0]);
    }
    
    /**
     * Reports the shared mResult rather than a parameter, so the listener gets whatever
     * doInBackground last stored in it.
     */
    @Override
    public void onPostFinished()
    {
        if (this.mListener != null) {
            mResult.setTaskID(this.mTaskID);
            this.mListener.handleDocumentSyncTaskResult(mResult);
        }
    }

    /**
     * Returns null until a caller assigns mWebService.
     */
    @Override
    public WebService getWebService()
    {
        return mWebService;
    }
}
