/*
 * Carries a web service task's outcome code, the id of the task that produced it and any caught
 * exception; all three are plain mutable fields, and the no-argument constructor leaves the
 * outcome null until setResult is called.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

public class GenericWebServiceAsyncTaskReturnType
{
    private WebServiceResult result;
    private String taskID;
    private Exception exception;

    public GenericWebServiceAsyncTaskReturnType(WebServiceResult result)
    {
        this.result = result;
    }

    public GenericWebServiceAsyncTaskReturnType()
    {
    }

    public WebServiceResult getResult()
    {
        return result;
    }

    public void setResult(WebServiceResult result) 
    {
        this.result = result;
    }

	public String getTaskID() 
	{
		return taskID;
	}

	public void setTaskID(String taskID) 
	{
		this.taskID = taskID;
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
