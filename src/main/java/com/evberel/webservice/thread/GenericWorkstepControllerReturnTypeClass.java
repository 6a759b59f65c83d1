/*
 * Bundles a parsed workstep controller result with an outcome code and an optional exception, as
 * returned by the AsyncMethods calls that the download task uses. Each constructor fills a
 * different subset, and any field it does not set stays null. The download task therefore checks
 * the controller result for null before reading its ok info.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GenericWorkstepControllerReturnTypeClass
{
    private WorkstepControllerResult workstepControllerResult;

    private WebServiceResult webServiceResult;

    private Exception exception;

    /**
     * Full form, used when a call produced parsed data and also has an exception to report.
     */
    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult, WebServiceResult webServiceResult, Exception exception)
    {
        this.workstepControllerResult = workstepControllerResult;

        this.webServiceResult = webServiceResult;

        this.exception = exception;
    }

    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult, WebServiceResult webServiceResult)
    {
        this.workstepControllerResult = workstepControllerResult;

        this.webServiceResult = webServiceResult;
    }

    /**
     * Only the parsed controller result is known here, so the outcome code is left null for the
     * caller to set.
     */
    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult)
    {
        this.workstepControllerResult = workstepControllerResult;

        webServiceResult = null;
    }

    /**
     * Error form: no parsed result, only the outcome code and the exception that caused it.
     */
    public GenericWorkstepControllerReturnTypeClass(WebServiceResult webServiceResult, Exception exception)
    {
        workstepControllerResult = null;

        this.webServiceResult = webServiceResult;

        this.exception = exception;
    }

    /**
     * A bare outcome code, with the controller result and exception both null.
     */
    public GenericWorkstepControllerReturnTypeClass(WebServiceResult webServiceResult)
    {
        workstepControllerResult = null;

        this.webServiceResult = webServiceResult;
    }

    public WorkstepControllerResult getWorkstepControllerResult()
    {
        return workstepControllerResult;
    }

    public void setWorkstepControllerResult(WorkstepControllerResult workstepControllerResult)
    {
        this.workstepControllerResult = workstepControllerResult;
    }

    public WebServiceResult getWebServiceResult()
    {
        return webServiceResult;
    }

    public void setWebServiceResult(WebServiceResult webServiceResult)
    {
        this.webServiceResult = webServiceResult;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }
}
