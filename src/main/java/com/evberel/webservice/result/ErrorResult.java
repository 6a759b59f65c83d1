/*
 * Holds an error code and message, either given directly or read from a SOAP errorInfo node, and
 * hands both to ksoap2 through the index-based KvmSerializable methods so the same object can be
 * written back out.
 */
package com.evberel.webservice.result;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A two-property ksoap2 object. Index 0 is error ("Error") and index 1 is errorMessage
 * ("ErrorMessage"). getPropertyCount and all three switches must agree.
 */
public class ErrorResult extends AbstractWebServiceResult implements KvmSerializable {

    private String error;
    private String errorMessage;

    /**
     * Both values are stored as given, null included; the setters can replace them later.
     */
    public ErrorResult(String error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * Reads "error" and "errorMsg", which differ from the "Error"/"ErrorMessage" names used when
     * serializing.
     */
    public ErrorResult(SoapObject errorInfoSoap) throws IllegalArgumentException {
        error = errorInfoSoap.getPropertySafelyAsString("error");
        errorMessage = errorInfoSoap.getPropertySafelyAsString("errorMsg");
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public Object getProperty(int ind) {
        // Indices other than 0 and 1 return null.
        Object result = null;
        switch (ind) {
        case 0:
            result = error;
            break;

        case 1:
            result = errorMessage;
            break;
        }
        return result;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int ind, Hashtable ht, PropertyInfo info) {
        // Indices outside 0 and 1 leave info untouched, so its type and name keep whatever the
        // caller set.
        switch (ind) {
        case 0:
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Error";
            break;

        case 1:
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ErrorMessage";
            break;
        }
    }

    @Override
    public void setProperty(int ind, Object value) {
        // A null value throws NullPointerException at toString; any other index is silently
        // ignored and changes neither field.
        switch (ind) {
        case 0:
            this.error = value.toString();
            break;

        case 1:
            this.errorMessage = value.toString();
            break;
        }
    }
}
