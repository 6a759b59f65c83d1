/*
 * Reads a version SOAP response: the Success flag chooses between keeping the Result text and
 * keeping the error code and message, so one of the two groups stays null.
 */
package com.evberel.webservice.result;

import org.ksoap2.serialization.SoapObject;

public class GetVersionResult extends AbstractWebServiceResult
{
  private boolean success;
  private String errorCode, errorMessage;
  private String result;

  public GetVersionResult(SoapObject response)
  {
    SoapObject getVersionResult = (SoapObject) response.getProperty("GetVersion_v1Result");

    // Anything other than "true" in some letter case is treated as failure.
    this.success = Boolean.parseBoolean(getVersionResult.getPrimitivePropertySafelyAsString("Success"));
    if (this.success)
    {
      this.result = getVersionResult.getPrimitivePropertySafelyAsString("Result");
    }
    else
    {
      SoapObject error = (SoapObject) getVersionResult.getProperty("Error");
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
   * Null when isSuccess() is false.
   */
  public String getResult()
  {
    return result;
  }
}
