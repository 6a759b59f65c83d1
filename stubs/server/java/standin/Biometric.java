// Part of the stand-in server (see StandInServer): the biometric server (users, profiles,
// enrollment, verification). The signatures arrive as EncryptedSignatureDataContainer XML that only
// the real server's key opens, so this stand-in compares what it can read without that key: the
// size of the encrypted signature data, which grows with the pen data captured. A profile is
// complete at ENROLL_COMPLETE signatures; a verification matches at a score of MATCH_SCORE. An
// enrollment that is continued or rejected stays open: its request id continues it, and the
// signatures of a rejected one-shot request count when it is continued.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.w3c.dom.Element;

public class Biometric implements StandInServer.Service
{
    public static final int MIN_FOR_VERIFICATION = 2;
    public static final int ENROLL_COMPLETE = 3;
    public static final int MATCH_SCORE = 80;

    static final class User
    {
        String id;
        String displayName;
        String status;
        int dynamicSuccess;
        int dynamicFailed;
        int dynamicFailedSeq;
    }

    static final class Profile
    {
        String id = UUID.randomUUID().toString();
        String userId;
        String name;
        String type;
        String modified;
        String openRequestId;
        final List<Integer> signatureSizes = new ArrayList<Integer>();
        final List<Integer> requestSizes = new ArrayList<Integer>();
        int success;
        int failed;
        int failedSeq;

        String enrollStatus()
        {
            int count = signatureSizes.size();
            return count == 0 ? "ProfileEmpty"
                : count < MIN_FOR_VERIFICATION ? "ProfileMinNrSignaturesForVerificationNotReached"
                : count < ENROLL_COMPLETE ? "ProfileMinNrSignaturesForVerificationReached" : "ProfileComplete";
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Profile> profiles = new ArrayList<Profile>();

    @Override
    public boolean answer(StandInServer.Request request, Element result) throws Exception
    {
        String requestId = UUID.randomUUID().toString();
        User user = users.get(String.valueOf(request.param("bioUserId")));
        Profile profile;
        switch (request.method)
        {
            case "User_Add_v1":
                if (user != null)
                {
                    return error(result, requestId, "BioUserAlreadyExists", "The bio user " + user.id + " exists already");
                }
                user = new User();
                user.id = request.param("bioUserId");
                user.displayName = request.param("displayName");
                user.status = "Inactive".equals(request.param("bioUserStatus")) ? "Inactive" : "Active";
                users.put(user.id, user);
                ok(result, requestId);
                return true;
            case "User_GetInfo_v1":
                if (user == null)
                {
                    return error(result, requestId, "BioUserDoesNotExist", "No bio user " + request.param("bioUserId"));
                }
                Element info = Xml.add(ok(result, requestId), "userInfo");
                Xml.add(info, "bioUserId", user.id);
                Xml.add(info, "displayName", user.displayName);
                Xml.add(info, "statDynamicFailedCount", user.dynamicFailed);
                Xml.add(info, "statDynamicFailedSeqCount", user.dynamicFailedSeq);
                Xml.add(info, "statDynamicSuccessCount", user.dynamicSuccess);
                Xml.add(info, "statStaticFailedCount", 0);
                Xml.add(info, "statStaticFailedSeqCount", 0);
                Xml.add(info, "statStaticSuccessCount", 0);
                Xml.add(info, "userStatus", user.status);
                Xml.add(info, "validationLevel", "Default");
                return true;
            case "Profile_Add_v1":
            case "Profile_GetInfo_v2":
                if (user == null)
                {
                    return error(result, requestId, "BioUserDoesNotExist", "No bio user " + request.param("bioUserId"));
                }
                profile = find(user.id, request.param("profileName"), request.param("profileType"));
                if (request.method.equals("Profile_Add_v1"))
                {
                    if (profile != null)
                    {
                        return error(result, requestId, "ProfileAlreadyExists", "The profile " + profile.name + " exists already");
                    }
                    profile = new Profile();
                    profile.userId = user.id;
                    profile.name = request.param("profileName");
                    profile.type = "Static".equals(request.param("profileType")) ? "Static" : "Dynamic";
                    profile.modified = now();
                    profiles.add(profile);
                }
                else if (profile == null)
                {
                    return error(result, requestId, "ProfileDoesNotExist", "No profile " + request.param("profileName"));
                }
                profileInfo(Xml.add(ok(result, requestId), "profileInfo"), profile);
                return true;
            case "EnrollDynamicProfile_v1":
            case "EnrollDynamicProfile_v2":
            case "EnrollDynamicProfile_v3":
                return enroll(request, result, user, requestId);
            case "VerifyUserProfileBySignatureDynamicToDynamic_v1":
            case "VerifyUserBySignatureDynamicToDynamic_v1":
                return verify(request, result, user, requestId);
            default:
                return false;
        }
    }

    private boolean enroll(StandInServer.Request request, Element result, User user, String requestId)
    {
        Profile profile;
        if (request.method.equals("EnrollDynamicProfile_v1"))
        {
            if (user == null)
            {
                return error(result, requestId, "BioUserUnknown", "No bio user " + request.param("bioUserId"));
            }
            profile = find(user.id, request.param("profileName"), "Dynamic");
        }
        else
        {
            profile = null;
            for (Profile candidate : profiles)
            {
                if (candidate.id.equals(request.param("profileId")))
                {
                    profile = candidate;
                }
            }
        }
        if (profile == null)
        {
            return error(result, requestId, "ProfileUnknown", "No such profile to enroll");
        }
        if ("Inactive".equals(users.get(profile.userId).status))
        {
            return error(result, requestId, "BioUserInactive", "The bio user " + profile.userId + " is inactive");
        }
        boolean continuous = "true".equalsIgnoreCase(request.param("continuous"));
        String givenRequestId = request.param("requestId");
        int accepted = 0;
        if (givenRequestId != null && !givenRequestId.isEmpty())
        {
            if (!givenRequestId.equals(profile.openRequestId))
            {
                return error(result, requestId, "EnrollRequestUnknown", "No open enrollment " + givenRequestId);
            }
            requestId = givenRequestId;
            accepted = profile.requestSizes.size();
            profile.signatureSizes.addAll(profile.requestSizes);
        }
        profile.requestSizes.clear();
        if (!continuous && profile.enrollStatus().equals("ProfileComplete"))
        {
            return error(result, requestId, "DeviceProfileAlreadyEnrolled", "The profile " + profile.name + " is enrolled already");
        }

        Element okInfo = ok(result, requestId);
        Element rejected = Xml.add(okInfo, "rejectedSignatures");
        List<Element> signatures = Xml.children(Xml.child(request.body, "signatureDataContainerXmlStrArr"), null);
        for (int i = 0; i < signatures.size(); i++)
        {
            int size = signatureSize(signatures.get(i).getTextContent());
            if (size <= 0)
            {
                Element signature = Xml.add(rejected, "rejectedSignature");
                Xml.add(signature, "index", i);
                Xml.add(signature, "reason", "SignaturePlausibilityCheckFailed");
            }
            else
            {
                profile.signatureSizes.add(size);
                accepted++;
            }
        }
        String enrollResult;
        if (accepted == 0)
        {
            enrollResult = "EnrollRejected";
            profile.openRequestId = requestId;
        }
        else if (profile.signatureSizes.size() >= ENROLL_COMPLETE)
        {
            enrollResult = "EnrollCompleted";
            profile.openRequestId = null;
        }
        else if (continuous)
        {
            enrollResult = "EnrollContinued";
            profile.openRequestId = requestId;
        }
        else
        {
            // a one-shot enrollment with too few signatures leaves the profile as it was
            List<Integer> kept = profile.signatureSizes.subList(profile.signatureSizes.size() - accepted, profile.signatureSizes.size());
            profile.requestSizes.addAll(kept);
            kept.clear();
            enrollResult = "EnrollRejected";
            profile.openRequestId = requestId;
        }
        profile.modified = now();
        okInfo.insertBefore(okInfo.getOwnerDocument().createElementNS(okInfo.getNamespaceURI(), "enrollResult"), rejected)
            .setTextContent(enrollResult);
        if (enrollResult.equals("EnrollCompleted"))
        {
            Element done = (Element) okInfo.insertBefore(okInfo.getOwnerDocument().createElementNS(okInfo.getNamespaceURI(), "infoEnrollOk"), rejected);
            Xml.add(done, "dbSigIdsRemovedOnEnrollComplete", "");
            Xml.add(done, "nrEnrolled", profile.signatureSizes.size());
            Xml.add(done, "nrNotVerificationEnabledSignaturesInProfile", 0);
            Xml.add(done, "profileId", profile.id);
        }
        Xml.add(okInfo, "signatureNormalizationActive", "false");
        return true;
    }

    private boolean verify(StandInServer.Request request, Element result, User user, String requestId)
    {
        if (user == null)
        {
            return error(result, requestId, "BioUserUnknown", "No bio user " + request.param("bioUserId"));
        }
        if ("Inactive".equals(user.status))
        {
            return error(result, requestId, "BioUserInactive", "The bio user " + user.id + " is inactive");
        }
        String profileName = request.param("profileName");
        List<Profile> candidates = new ArrayList<Profile>();
        for (Profile profile : profiles)
        {
            if (profile.userId.equals(user.id) && profile.type.equals("Dynamic") && (profileName == null || profile.name.equals(profileName)))
            {
                candidates.add(profile);
            }
        }
        if (profileName != null && candidates.isEmpty())
        {
            return error(result, requestId, "ProfileUnknown", "No profile " + profileName);
        }
        candidates.removeIf(profile -> profile.signatureSizes.size() < MIN_FOR_VERIFICATION);
        if (candidates.isEmpty())
        {
            return error(result, requestId, profileName != null ? "ProfileNotActive" : "NoProfileToCompare",
                "No profile with enough enrolled signatures to compare");
        }
        int size = signatureSize(request.param("signatureDataContainerXmlStr"));
        if (size <= 0)
        {
            return error(result, requestId, "SignaturePlausibilityCheckFailed", "The signature data is not a signature data container");
        }
        Profile best = null;
        int score = 0;
        for (Profile profile : candidates)
        {
            for (int enrolled : profile.signatureSizes)
            {
                // Scores only the ratio of the two encrypted sizes, not the pen data itself. For
                // example, 900 against an enrolled 1000 gives round(100*900/1000) = 90, which is a
                // match at MATCH_SCORE 80 but below the 95 needed for High quality. The best score
                // over every enrolled signature of every candidate wins, and a tie keeps the
                // profile found first.
                int current = (int) Math.round(100.0 * Math.min(size, enrolled) / Math.max(size, enrolled));
                if (current > score)
                {
                    score = current;
                    best = profile;
                }
            }
        }
        boolean match = score >= MATCH_SCORE;
        boolean replaced = false;
        for (Profile profile : candidates)
        {
            boolean hit = match && profile == best;
            profile.success += hit ? 1 : 0;
            profile.failed += hit ? 0 : 1;
            profile.failedSeq = hit ? 0 : profile.failedSeq + 1;
        }
        user.dynamicSuccess += match ? 1 : 0;
        user.dynamicFailed += match ? 0 : 1;
        user.dynamicFailedSeq = match ? 0 : user.dynamicFailedSeq + 1;
        if (match && best.enrollStatus().equals("ProfileComplete"))
        {
            // the profile follows the signer: the oldest signature gives way to the new one
            best.signatureSizes.remove(0);
            best.signatureSizes.add(size);
            best.modified = now();
            replaced = true;
        }
        Element okInfo = ok(result, requestId);
        Xml.add(okInfo, "score", score);
        Xml.add(okInfo, "qualityLevel", score >= 95 ? "High" : score >= MATCH_SCORE ? "Medium" : "Low");
        Xml.add(okInfo, "verifyResult", match ? "VerifyMatch" : "VerifyNoMatch");
        Element matchInfo = Xml.add(okInfo, "infoVerifyMatch");
        if (match)
        {
            Xml.add(matchInfo, "matchingProfileId", best.id);
            Xml.add(matchInfo, "matchingProfileName", best.name);
            Xml.add(matchInfo, "signatureInProfileReplaced", String.valueOf(replaced));
        }
        return true;
    }

    /** The byte count of the encrypted signature data, or 0 when it is no signature data container. */
    static int signatureSize(String containerXml)
    {
        try
        {
            Element root = Xml.parse(containerXml);
            String data = Xml.text(root, "EncryptedData");
            return Xml.localName(root).equals("EncryptedSignatureDataContainer") && data != null
                ? Base64.getMimeDecoder().decode(data).length : 0;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private Profile find(String userId, String name, String type)
    {
        for (Profile profile : profiles)
        {
            if (profile.userId.equals(userId) && profile.name.equals(name) && profile.type.equals("Static".equals(type) ? "Static" : "Dynamic"))
            {
                return profile;
            }
        }
        return null;
    }

    private static void profileInfo(Element info, Profile profile)
    {
        Xml.add(info, "activeSignatures", profile.signatureSizes.size());
        Xml.add(info, "bioUserId", profile.userId);
        Xml.add(info, "enrollStatus", profile.enrollStatus());
        Xml.add(info, "modDT", profile.modified);
        Xml.add(info, "profileId", profile.id);
        Xml.add(info, "profileName", profile.name);
        Xml.add(info, "statFailedCount", profile.failed);
        Xml.add(info, "statFailedSeqCount", profile.failedSeq);
        Xml.add(info, "statSuccessCount", profile.success);
        Xml.add(info, "status", profile.signatureSizes.size() >= MIN_FOR_VERIFICATION ? "Active" : "Inactive");
        Xml.add(info, "type", profile.type);
        Xml.add(info, "validationStatus", "Unvalidated");
    }

    private static String now()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Writes requestID and baseResult ok, and returns the okInfo element to fill. */
    private static Element ok(Element result, String requestId)
    {
        Xml.add(result, "requestID", requestId);
        Xml.add(result, "baseResult", "ok");
        return Xml.add(result, "okInfo");
    }

    private static boolean error(Element result, String requestId, String error, String message)
    {
        Xml.add(result, "requestID", requestId);
        Xml.add(result, "baseResult", "failed");
        Element errorInfo = Xml.add(result, "errorInfo");
        Xml.add(errorInfo, "error", error);
        Xml.add(errorInfo, "errorMsg", message);
        return true;
    }
}
