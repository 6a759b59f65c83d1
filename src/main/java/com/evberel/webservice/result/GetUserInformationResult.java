/*
 * Reads a user-information SOAP response in the constructor and keeps the outcome as a BaseResult.
 * Any outcome other than ok builds an ErrorResult from errorInfo and leaves every user field at
 * its default. The ok outcome reads the user id, display name, six dynamic and static attempt
 * counters, status and validation level from okInfo/userInfo. The request ID is stored in the
 * inherited field before the branch, so both outcomes carry it.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;

import org.ksoap2.serialization.SoapObject;

public class GetUserInformationResult extends AbstractWebServiceResult
{
  /**
   * The enum names must match the server text exactly, because the constructor parses them with
   * valueOf.
   */
  public enum ValidationLevel { Undefined, Default, Off }
  public enum UserStatus { Inactive, Active }

  private String bioUserId;
  private String displayName;
  /**
   * The six counters are 0 unless the result was ok; each is parsed from its own element.
   */
  private int statDynamicFailedCount;
  private int statDynamicFailedSeqCount;
  private int statDynamicSuccessCount;
  private int statStaticFailedCount;
  private int statStaticFailedSeqCount;
  private int statStaticSuccessCount;
  private UserStatus userStatus;
  private ValidationLevel validationLevel;

  private BaseResult baseResult;
  private ErrorResult errorInfo;

  public GetUserInformationResult(SoapObject response)
  {
    SoapObject xmlResult = (SoapObject) response.getProperty("User_GetInfo_v1Result");
    mRequestId = xmlResult.getPrimitivePropertySafelyAsString("requestID");

    // An unknown or differently cased baseResult throws IllegalArgumentException, so the
    // constructor fails before either branch runs.
    this.baseResult = BaseResult.valueOf(xmlResult.getPrimitivePropertySafelyAsString("baseResult"));

    if (this.baseResult != BaseResult.ok)
    {
      // Also reached for a BaseResult value that is neither ok nor an error one, since the test
      // only asks for "not ok".
      SoapObject xmlErrorInfo = (SoapObject) xmlResult.getProperty("errorInfo");
      this.errorInfo = new ErrorResult(xmlErrorInfo);
    }
    else
    {
      SoapObject xmlOkInfo = (SoapObject) xmlResult.getProperty("okInfo");
      // The user data sits two levels deep, in okInfo and then userInfo.
      SoapObject xmlUserInfo = (SoapObject) xmlOkInfo.getProperty("userInfo");

      this.bioUserId = xmlUserInfo.getPrimitivePropertySafelyAsString("bioUserId");
      this.displayName = xmlUserInfo.getPrimitivePropertySafelyAsString("displayName");

      // Integer.valueOf throws NumberFormatException on non-numeric text; the returned Integer is
      // unboxed into the int field.
      this.statDynamicFailedCount = Integer.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("statDynamicFailedCount"));
      this.statDynamicFailedSeqCount = Integer.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("statDynamicFailedSeqCount"));
      this.statDynamicSuccessCount = Integer.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("statDynamicSuccessCount"));
      this.statStaticFailedCount = Integer.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("statStaticFailedCount"));
      this.statStaticFailedSeqCount = Integer.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("statStaticFailedSeqCount"));
      this.statStaticSuccessCount = Integer.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("statStaticSuccessCount"));

      this.userStatus = UserStatus.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("userStatus"));
      this.validationLevel =  ValidationLevel.valueOf(xmlUserInfo.getPrimitivePropertySafelyAsString("validationLevel"));
    }
  }

  public String getBioUserId()
  {
    return bioUserId;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public int getStatDynamicFailedCount()
  {
    return statDynamicFailedCount;
  }

  public int getStatDynamicFailedSeqCount()
  {
    return statDynamicFailedSeqCount;
  }

  public int getStatDynamicSuccessCount()
  {
    return statDynamicSuccessCount;
  }

  public int getStatStaticFailedCount()
  {
    return statStaticFailedCount;
  }

  public int getStatStaticFailedSeqCount()
  {
    return statStaticFailedSeqCount;
  }

  public int getStatStaticSuccessCount()
  {
    return statStaticSuccessCount;
  }

  public UserStatus getUserStatus()
  {
    return userStatus;
  }

  public ValidationLevel getValidationLevel()
  {
    return validationLevel;
  }

  /**
   * Null when baseResult is ok; the user getters above return null or 0 when it is not.
   */
  public ErrorResult getErrorInfo()
  {
    return errorInfo;
  }

  public BaseResult getBaseResult()
  {
    return baseResult;
  }
}
