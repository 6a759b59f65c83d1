/*
 * Parses the SOAP response of a dynamic-profile enrollment call into typed fields. The constructor
 * picks whichever of the v1, v2 or v3 result objects is present, records the request id and
 * baseResult, and then fills one of two groups. An ok result fills the enrollment outcome and the
 * rejected signatures; any other result fills errorInfo. Getters return the stored values
 * unchanged, so which fields are meaningful depends on getBaseResult and then getEnrollResult.
 */
package com.evberel.webservice.result;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class EnrollmentResult extends AbstractWebServiceResult {

    private EnrollmentResultType enrollResult;
    private String dbSigIdsRemovedOnEnrollComplete;
    private int nrEnrolled;
    private int nrNotVerificationEnabledSignaturesInProfile;
    private ArrayList<Integer> rejectedSignaturesNumber;
    private SparseArray<String> rejectedSignaturesReason;
    private String profileId;
    private boolean signatureNormalizationActive;
    private ErrorResult errorInfo;
    private BaseResult baseResult;

    public EnrollmentResult(SoapObject response) {
        SoapObject result;
        // Names are checked in the order v1, v2, v3. When neither v1 nor v2 is present, the v3
        // name is read without a check.
        if (response.hasProperty("EnrollDynamicProfile_v1Result")) {
            result = (SoapObject) response.getProperty("EnrollDynamicProfile_v1Result");
        } else if (response.hasProperty("EnrollDynamicProfile_v2Result")) {
            result = (SoapObject) response.getProperty("EnrollDynamicProfile_v2Result");
        } else {
            result = (SoapObject) response.getProperty("EnrollDynamicProfile_v3Result");
        }

        mRequestId = result.getPrimitivePropertySafelyAsString("requestID");

        baseResult = BaseResult.valueOf(result.getPrimitivePropertySafelyAsString("baseResult"));
        // Fields outside the branch taken keep their defaults: null collections and strings, 0
        // counts and a false flag.
        if (baseResult == BaseResult.ok) {
            SoapObject okInfo = (SoapObject) result.getProperty("okInfo");

            enrollResult = EnrollmentResultType.valueOf(okInfo.getPrimitivePropertySafelyAsString("enrollResult"));

            // Only EnrollCompleted carries infoEnrollOk. For EnrollContinued and EnrollRejected,
            // the profile id, the removed-ids text and both counts stay null or 0.
            if (enrollResult == EnrollmentResultType.EnrollCompleted) {
                SoapObject infoEnrollOk = (SoapObject) okInfo.getProperty("infoEnrollOk");

                dbSigIdsRemovedOnEnrollComplete = infoEnrollOk.getPrimitivePropertySafelyAsString("dbSigIdsRemovedOnEnrollComplete");
                nrEnrolled = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrEnrolled"));
                nrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(infoEnrollOk
                    .getPrimitivePropertySafelyAsString("nrNotVerificationEnabledSignaturesInProfile"));
                profileId = infoEnrollOk.getPrimitivePropertySafelyAsString("profileId");
            }

            // an array with ignored signature numbers should exist in any case
            // -> can be empty
            SoapObject rejectedSignatures = (SoapObject) okInfo.getProperty("rejectedSignatures");
            // Both collections are created for every ok result, so after an ok result they are
            // non-null but may be empty.
            rejectedSignaturesNumber = new ArrayList<Integer>();
            rejectedSignaturesReason = new SparseArray<String>();

            // Each entry adds its index to the list in arrival order and maps that index to its
            // reason. For example, entries (2, a) and (5, b) give the list [2, 5] and the map {2:
            // a, 5: b}. A repeated index appears twice in the list, while the map keeps only the
            // later reason.
            for (int i = 0; i < rejectedSignatures.getPropertyCount(); ++i) {
                SoapObject tmpRejectedSignature = (SoapObject) rejectedSignatures.getProperty(i);
                int rejectedSignatureNumber = Integer.parseInt(tmpRejectedSignature.getPrimitivePropertySafelyAsString("index"));
                String rejectedSignatureReason = tmpRejectedSignature.getPrimitivePropertySafelyAsString("reason");

                rejectedSignaturesNumber.add(rejectedSignatureNumber);
                rejectedSignaturesReason.put(rejectedSignatureNumber, rejectedSignatureReason);
            }

            // Only the text true, in any case, sets the flag; any other value leaves it false.
            signatureNormalizationActive = okInfo.getPrimitivePropertySafelyAsString("signatureNormalizationActive")
                .equalsIgnoreCase("true");
        } else {
            SoapObject errorInfoSoap = (SoapObject) result.getProperty("errorInfo");
            errorInfo = new ErrorResult(errorInfoSoap);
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

    public ArrayList<Integer> getRejectedSignaturesNumber() {
        return rejectedSignaturesNumber;
    }

    public SparseArray<String> getRejectedSignaturesReason() {
        return rejectedSignaturesReason;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean isSignatureNormalizationActive() {
        return signatureNormalizationActive;
    }

    public ErrorResult getErrorInfo() {
        return errorInfo;
    }

    public BaseResult getBaseResult() {
        return baseResult;
    }

    public static enum EnrollmentResultType {
        EnrollCompleted, EnrollContinued, EnrollRejected
    }
}
