/*
 * Turns the SOAP response of an enrollment call into plain fields, all filled by the constructor
 * in one pass. parseResponse reads the v1 result element when present and otherwise the v2 one,
 * then branches on baseResult. On ok it fills the enrollment outcome, rejected-signature details
 * and the normalization flag; otherwise it fills only errorInfo. Fields of the branch not taken
 * keep their Java defaults (null, 0 or false), so getBaseResult tells which getters carry data.
 * Parsing errors such as unknown enum names or non-numeric counts propagate out of the
 * constructor.
 */
package com.evberel.enrollment;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * class to extract, store and use the values of the enrollment result web-method
 */
public class EnrollmentResult {

    private String profileId;
    private BaseResult baseResult;
    private EnrollmentResultType enrollResult;
    private String dbSigIdsRemovedOnEnrollComplete;
    private int nrEnrolled;
    private int nrNotVerificationEnabledSignaturesInProfile;
    private ArrayList<Integer> rejectedSignaturesNumber;
    private SparseArray<String> rejectedSignatureReasons;
    private boolean signatureNormalizationActive;
    private ErrorInfo errorInfo;

    /**
     * Parsing happens here, so any exception from parseResponse escapes the constructor and no
     * object is produced.
     */
    public EnrollmentResult(SoapObject result) {
        parseResponse(result);
    }

    private void parseResponse(SoapObject result) throws IllegalArgumentException {
        SoapObject enrollResponse;
        // The v2 name is used only when the v1 element is absent; both are read with the same
        // layout below.
        if (result.hasProperty("EnrollDynamicProfile_v1Result")) {
            enrollResponse = (SoapObject) result.getProperty("EnrollDynamicProfile_v1Result");

        } else {
            enrollResponse = (SoapObject) result.getProperty("EnrollDynamicProfile_v2Result");
        }
        // Enum valueOf needs the exact constant name; any other text throws
        // IllegalArgumentException.
        baseResult = BaseResult.valueOf(enrollResponse.getPrimitivePropertySafelyAsString("baseResult"));

        if (baseResult == BaseResult.ok) {
            SoapObject okInfo = (SoapObject) enrollResponse.getProperty("okInfo");

            enrollResult = EnrollmentResultType.valueOf(okInfo.getPrimitivePropertySafelyAsString("enrollResult"));

            // Counts and profileId are read only for a completed enrollment; for EnrollContinued
            // or EnrollRejected they stay null or 0.
            if (enrollResult == EnrollmentResultType.EnrollCompleted) {

                SoapObject infoEnrollOk = (SoapObject) okInfo.getProperty("infoEnrollOk");

                dbSigIdsRemovedOnEnrollComplete = infoEnrollOk.getPrimitivePropertySafelyAsString("dbSigIdsRemovedOnEnrollComplete");

                // Integer.parseInt throws NumberFormatException if the text is not a whole number.
                nrEnrolled = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrEnrolled"));
                nrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrNotVerificationEnabledSignaturesInProfile"));
                profileId = infoEnrollOk.getPrimitivePropertySafelyAsString("profileId");
            }

            // Rejected signatures are read for every ok result, whatever enrollResult is; each
            // child holds an index and a reason.
            SoapObject rejectedSignatures = (SoapObject) okInfo.getProperty("rejectedSignatures");
            rejectedSignaturesNumber = new ArrayList<Integer>();
            rejectedSignatureReasons = new SparseArray<String>();
            for (int i = 0; i < rejectedSignatures.getPropertyCount(); i++) {
                SoapObject rejectedSignature = (SoapObject) rejectedSignatures.getProperty(i);
                int index = Integer.parseInt(rejectedSignature.getPrimitivePropertySafelyAsString("index"));
                String reason = rejectedSignature.getPrimitivePropertySafelyAsString("reason");
                rejectedSignaturesNumber.add(index);
                // Example: children with indices 2, 5, 2 give the list [2, 5, 2], while the
                // SparseArray holds keys 2 and 5, with key 2 keeping the second reason.
                rejectedSignatureReasons.put(index, reason);
            }

            String snActive = okInfo.getPrimitivePropertySafelyAsString("signatureNormalizationActive");
            // Only the text true, in any letter case, sets the flag; any other text leaves it
            // false.
            signatureNormalizationActive = snActive.equalsIgnoreCase("true");
        } else {
            // On any non-ok baseResult only the error fields are filled, read with the
            // non-primitive getter.
            SoapObject errInfo = (SoapObject) enrollResponse.getProperty("errorInfo");
            errorInfo = new ErrorInfo();
            String error = errInfo.getPropertySafelyAsString("error");
            String errorMsg = errInfo.getPropertySafelyAsString("errorMsg");
            errorInfo.setError(error);
            errorInfo.setErrorMessage(errorMsg);
        }
    }

    public EnrollmentResultType getEnrollResult() {
        return enrollResult;
    }

    public String getDbSigIdsRemovedOnEnrollComplete() {
        return dbSigIdsRemovedOnEnrollComplete;
    }

    public int getNrEnrolled() {
        return nrEnrolled;
    }

    public int getNrNotVerificationEnabledSignaturesInProfile() {
        return nrNotVerificationEnabledSignaturesInProfile;
    }

    /**
     * Returns the stored list itself, so changes a caller makes are seen here too; null when
     * baseResult was not ok.
     */
    public ArrayList<Integer> getRejectedSignaturesNumber() {
        return rejectedSignaturesNumber;
    }

    public SparseArray<String> getRejectedSignaturesReason() {
        return rejectedSignatureReasons;
    }

    /**
     * Returns null in every case; no request id is read from the response.
     */
    public String getRequestId() {
        return null;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean isSignatureNormalizationActive() {
        return signatureNormalizationActive;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public BaseResult getBaseResult() {
        return baseResult;
    }

    /**
     * Names must match the response text exactly for valueOf in parseResponse; only
     * EnrollCompleted causes the counts and profileId to be read.
     */
    public enum EnrollmentResultType {
        EnrollCompleted,
        EnrollContinued,
        EnrollRejected
    }
}
