/*
 * Turns the SOAP response to a profile-add call into typed fields. The constructor reads the
 * Profile_Add_v1Result object, stores its request id in the inherited mRequestId and parses
 * baseResult. On any value other than ok, only errorInfo is filled; otherwise every profile field
 * is read from okInfo.profileInfo. The getters return only what the constructor stored, so callers
 * should check getBaseResult before reading profile data.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;

import org.ksoap2.serialization.SoapObject;

public class AddProfileResult extends AbstractWebServiceResult {

    private BaseResult baseResult;
    private ErrorResult errorInfo;

    private int activeSignatures;
    private String bioUserId;
    private EnrollStatus enrollStatus;
    private String modDT;
    private String profileId;
    private String profileName;
    private int statFailedCount;
    private int statFailedSeqCount;
    private int statSuccessCount;
    private String status;
    private Type type;
    private ValidationStatus validationStatus;

    public AddProfileResult(SoapObject response) {
        // The cast expects a complex SOAP object here; a primitive value makes it throw
        // ClassCastException.
        SoapObject result = (SoapObject) response.getProperty("Profile_Add_v1Result");

        mRequestId = result.getPrimitivePropertySafelyAsString("requestID");

        // valueOf matches the constant name exactly and case-sensitively; unknown text throws
        // IllegalArgumentException and aborts construction.
        baseResult = BaseResult.valueOf(result.getPrimitivePropertySafelyAsString("baseResult"));
        // In the error branch all profile fields keep their defaults: 0 for the counters and null
        // for strings and enums.
        if (baseResult != BaseResult.ok) {
            errorInfo = new ErrorResult((SoapObject) result.getProperty("errorInfo"));
        } else {
            // The profile record is nested two levels down, under okInfo and then profileInfo.
            SoapObject profileInfo = (SoapObject) ((SoapObject) result.getProperty("okInfo")).getProperty("profileInfo");

            // Integer.valueOf parses the text, which is then auto-unboxed into the int field, so
            // "3" gives 3. Empty or non-numeric text throws NumberFormatException.
            activeSignatures = Integer.valueOf(profileInfo.getPrimitivePropertySafelyAsString("activeSignatures"));
            bioUserId = profileInfo.getPrimitivePropertySafelyAsString("bioUserId");
            // The nested enums are matched by constant name, so their constants must spell the
            // service's text exactly; renaming one breaks parsing of that value.
            enrollStatus = EnrollStatus.valueOf(profileInfo.getPrimitivePropertySafelyAsString("enrollStatus"));
            modDT = profileInfo.getPrimitivePropertySafelyAsString("modDT");
            profileId = profileInfo.getPrimitivePropertySafelyAsString("profileId");
            profileName = profileInfo.getPrimitivePropertySafelyAsString("profileName");
            statFailedCount = Integer.valueOf(profileInfo.getPrimitivePropertySafelyAsString("statFailedCount"));
            statFailedSeqCount = Integer.valueOf(profileInfo.getPrimitivePropertySafelyAsString("statFailedSeqCount"));
            statSuccessCount = Integer.valueOf(profileInfo.getPrimitivePropertySafelyAsString("statSuccessCount"));
            status = profileInfo.getPrimitivePropertySafelyAsString("status");
            type = Type.valueOf(profileInfo.getPrimitivePropertySafelyAsString("type"));
            validationStatus = ValidationStatus.valueOf(profileInfo.getPrimitivePropertySafelyAsString("validationStatus"));
        }
    }

    public int getActiveSignatures() {
        return activeSignatures;
    }

    public String getBioUserId() {
        return bioUserId;
    }

    public EnrollStatus getEnrollStatus() {
        return enrollStatus;
    }

    public String getModDT() {
        return modDT;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public int getStatFailedSeqCount() {
        return statFailedSeqCount;
    }

    public int getStatSuccessCount() {
        return statSuccessCount;
    }

    public String getStatus() {
        return status;
    }

    public Type getType() {
        return type;
    }

    public ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public int getStatFailedCount() {
        return statFailedCount;
    }

    public ErrorResult getErrorInfo() {
        return errorInfo;
    }

    public BaseResult getBaseResult() {
        return baseResult;
    }

    public static enum Type {
        Dynamic, Static
    }

    public static enum EnrollStatus {
        Undefined, ProfileEmpty, ProfileMinNrSignaturesForVerificationNotReached, ProfileMinNrSignaturesForVerificationReached, ProfileComplete
    }

    public static enum ValidationStatus {
        Undefined, Validated, Unvalidated
    }
}
