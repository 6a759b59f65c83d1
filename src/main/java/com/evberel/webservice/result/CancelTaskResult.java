/*
 * Reads the CancelTask_V1Result part of a SOAP response into a success flag plus either a result
 * string or an error code and message, never both.
 */
package com.evberel.webservice.result;

import org.ksoap2.serialization.SoapObject;

public class CancelTaskResult extends AbstractWebServiceResult {
    private boolean success;
    private String errorCode;
    private String errorMessage;
    private String result;

    public CancelTaskResult(SoapObject response) {
        SoapObject cancelTaskResponse = (SoapObject) response.getProperty("CancelTask_V1Result");

        // parseBoolean yields true only for the text true, in any case. Anything else, including
        // empty text, is treated as failure and the Error object is read instead.
        success = Boolean.parseBoolean(cancelTaskResponse.getPrimitivePropertySafelyAsString("Success"));

        if (success) {
            result = cancelTaskResponse.getPrimitivePropertySafelyAsString("Result");
        } else {
            SoapObject errorInfo = (SoapObject) cancelTaskResponse.getProperty("Error");
            errorCode = errorInfo.getPrimitivePropertySafelyAsString("Code");
            errorMessage = errorInfo.getPrimitivePropertySafelyAsString("Message");
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResult() {
        return result;
    }
}
