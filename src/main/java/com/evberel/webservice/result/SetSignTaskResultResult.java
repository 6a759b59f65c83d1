/*
 * Reads the reply to a sign-task result submission: the Success flag chooses between storing the
 * Result text and storing the error code and message from the Error element.
 */
package com.evberel.webservice.result;

import org.ksoap2.serialization.SoapObject;

public class SetSignTaskResultResult extends AbstractWebServiceResult
{
  private boolean success;
  private String errorCode, errorMessage;
  private String result;

  public SetSignTaskResultResult(SoapObject response)
  {
    SoapObject setSignTaskResultResult = (SoapObject) response.getProperty("SetSignTaskResult_V1Result");

    // Only a case-insensitive "true" counts as success; anything else leads to the Error element.
    this.success = Boolean.parseBoolean(setSignTaskResultResult.getPrimitivePropertySafelyAsString("Success"));
    if (this.success)
    {
      this.result = setSignTaskResultResult.getPrimitivePropertySafelyAsString("Result");
    }
    else
    {
      SoapObject error = (SoapObject) setSignTaskResultResult.getProperty("Error");
      this.errorCode = error.getPrimitivePropertySafelyAsString("Code");
      this.errorMessage = error.getPrimitivePropertySafelyAsString("Message");
    }
  }

  public boolean isSuccess()
  {
    return success;
  }

  public String getErrorCode()
  {
    return errorCode;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  /**
   * Null after a failure; errorCode and errorMessage are null after a success.
   */
  public String getResult()
  {
    return result;
  }
}
