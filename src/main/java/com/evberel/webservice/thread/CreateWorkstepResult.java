/*
 * Extends the generic workstep controller result with a workstep id, which stays null until
 * setWorkstepId is called; the constructors pass either a parsed controller result or a bare
 * outcome code to the base class.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class CreateWorkstepResult extends GenericWorkstepControllerReturnTypeClass
{
    private String workstepId = null;

    public CreateWorkstepResult(WorkstepControllerResult workstepControllerResult)
    {
        super(workstepControllerResult);
    }

    public CreateWorkstepResult(WebServiceResult webServiceResult)
    {
        super(webServiceResult);
    }

    public String getWorkstepId()
    {
        return workstepId;
    }

    public void setWorkstepId(String workstepId)
    {
        this.workstepId = workstepId;
    }
}
