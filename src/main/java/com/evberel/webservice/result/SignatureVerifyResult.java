/*
 * Reads a signature-verification SOAP response in the constructor, taking it from either of two
 * result element names. An ok baseResult gives the score, the quality level and a match flag, and
 * on a match also the matching profile's id and name and whether the stored signature was
 * replaced. Any other baseResult keeps only an ErrorResult. Fields the chosen path skips keep
 * their defaults.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;

import org.ksoap2.serialization.SoapObject;

public class SignatureVerifyResult extends AbstractWebServiceResult {

	private BaseResult baseResult;

	private ErrorResult errorInfo;

	// OkInfo
	private int score;
	private String qualityLevel;
	private boolean verifyMatch;

	// okInfo/infoVerifyMatch
	private String profileId;
	private String profileName;
	private boolean signatureInProfileReplaced;

	public SignatureVerifyResult(SoapObject resultInfo) {
		SoapObject verifyResult = null;

		// The profile-specific element wins when present; otherwise the plain user element is
		// expected.
		if (resultInfo
				.hasProperty("VerifyUserProfileBySignatureDynamicToDynamic_v1Result")) {
			verifyResult = (SoapObject) resultInfo
					.getProperty("VerifyUserProfileBySignatureDynamicToDynamic_v1Result");
		} else {
			verifyResult = (SoapObject) resultInfo
					.getProperty("VerifyUserBySignatureDynamicToDynamic_v1Result");
		}

		mRequestId = verifyResult.getPrimitivePropertySafelyAsString("requestID");
		
		// valueOf throws IllegalArgumentException if the text is not an exact BaseResult name.
		baseResult = BaseResult.valueOf(verifyResult
				.getPrimitivePropertySafelyAsString("baseResult"));

		// check if result was OK
		if (baseResult == BaseResult.ok) {
			// get OkInfo
			SoapObject okInfo = (SoapObject) verifyResult
					.getProperty("okInfo");
			// parseInt throws NumberFormatException on non-numeric text, which ends the
			// constructor.
			score = Integer.parseInt(okInfo
					.getPrimitivePropertySafelyAsString("score"));

			qualityLevel = okInfo
					.getPrimitivePropertySafelyAsString("qualityLevel");
			// Only the exact text VerifyMatch counts as a match; any other value gives false.
			verifyMatch = okInfo.getPrimitivePropertyAsString("verifyResult")
					.equals("VerifyMatch");

			SoapObject infoVerifyMatch = (SoapObject) okInfo
					.getProperty("infoVerifyMatch");
			// Without a match, the profile fields stay null and signatureInProfileReplaced stays
			// false.
			if (verifyMatch) {
				profileId = infoVerifyMatch
						.getPrimitivePropertySafelyAsString("matchingProfileId");
				profileName = infoVerifyMatch
						.getPrimitivePropertySafelyAsString("matchingProfileName");
				// Compares case-sensitively with "true", so "True" gives false, unlike
				// Boolean.parseBoolean.
				signatureInProfileReplaced = (infoVerifyMatch
						.getPrimitivePropertyAsString("signatureInProfileReplaced").equals("true")) ? true
						: false;
			}
		} else {
			SoapObject errorInfoObject = (SoapObject) verifyResult
					.getProperty("errorInfo");
			errorInfo = new ErrorResult(errorInfoObject);
		}
	}

	@Override
	public String getRequestId() {
		return mRequestId;
	}
	
	public String getProfileId() {
		return profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public boolean isSignatureInProfileReplaced() {
		return signatureInProfileReplaced;
	}

	public String getQualityLevel() {
		return qualityLevel;
	}

	public int getScore() {
		return score;
	}

	public boolean isVerifyMatch() {
		return verifyMatch;
	}

	/**
	 * Null when baseResult is ok.
	 */
	public ErrorResult getErrorInfo() {
		return errorInfo;
	}

	public BaseResult getBaseResult() {
		return baseResult;
	}
}
