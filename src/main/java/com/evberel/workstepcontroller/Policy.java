/*
 * Reads a Policy element into three maps from enum type to flag, plus an optional WorkstepTasks
 * object. Sections are parsed in a fixed order: GeneralPolicies, WorkstepTasks,
 * CurrentPossibleActions, AdhocPolicies. In each map section a child's name selects the enum
 * constant, and trimmed text of 1 yields true while any other text yields false. Children whose
 * names match no constant are logged and skipped, so a bad map entry never stops the parse. A
 * WorkstepTasks failure aborts it and leaves the later sections unread.
 */
package com.evberel.workstepcontroller;

import android.util.Log;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

public class Policy implements Serializable {
    private static final long serialVersionUID = 1277537806708711346L;

    public static final String XmlRootNode = "Policy";
    public static final String XmlName = "Policy";
    public static final String XmlNameGeneralPolicies = "GeneralPolicies";
    public static final String XmlNameCurrentPossibleActions = "CurrentPossibleActions";
    public static final String XmlNameAdhocPolicies = "AdhocPolicies";
    public static final String XmlNameWorkstepTasks = "WorkstepTasks";
    public static final String XmlNameTasks = "Task";
    /**
     * Public maps filled only by FromXmlElement; a type absent from the XML has no entry, so get
     * returns null rather than false.
     */
    public HashMap<CurrentPossibleActionTypes, Boolean> mCurrentPossibleActions;
    public HashMap<AdhocPolicyTypes, Boolean> mAdhocPolicies;
    public HashMap<GeneralPolicyTypes, Boolean> mGeneralPolicies;
    public WorkstepTasks mWorkstepTasks;

    /**
     * Leaves every field null; FromXmlElement fills them.
     */
    public Policy() {

    }

    public static Policy FromXmlElement(Element policyElement)
            throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        Policy resultPolicy = new Policy();
        if (policyElement.getName().equals(Policy.XmlRootNode)) {
            if (policyElement.getChildren().isEmpty())
                throw new IllegalArgumentException("Parsing PolicyeElement: No child nodes");
            else {
                // parse GeneralPolicies
                Element curPolicyElement = policyElement.getChild(XmlNameGeneralPolicies);
                // Read without a null check, so a Policy element must contain a GeneralPolicies
                // child.
                List<Element> typeNodes = curPolicyElement.getChildren();
                resultPolicy.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
                for (int iTypeNode = 0; iTypeNode < typeNodes.size(); iTypeNode++) {
                    Element curExpectedElement = typeNodes.get(iTypeNode);
                    try {
                        // valueOf throws IllegalArgumentException for a name with no matching
                        // constant, and the handler below logs it so the loop continues. A
                        // repeated name overwrites the earlier value.
                        GeneralPolicyTypes curEnumType = GeneralPolicyTypes.valueOf(curExpectedElement.getName());
                        resultPolicy.mGeneralPolicies.put(curEnumType, curExpectedElement.getTextTrim().equalsIgnoreCase("1"));
                    } catch (IllegalArgumentException iaex) {
                        iaex.printStackTrace();
                        Log.w("Significant",
                                "Policy FromXmlElement, GeneralPolicies error: " + iaex.getLocalizedMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.w("Significant",
                                "Policy FromXmlElement, GeneralPolicies error: " + ex.getLocalizedMessage());
                    }
                }

                // parse WorkstepTasks
                try {
                    // WorkstepTasks is optional: when absent, mWorkstepTasks stays null and
                    // hasTasksAvailable reports false.
                    curPolicyElement = policyElement.getChild(XmlNameWorkstepTasks);
                    if (curPolicyElement != null) {
                        resultPolicy.mWorkstepTasks = WorkstepTasks.FromXmlElement(curPolicyElement);
                    }
                } catch (IllegalArgumentException iaex) {
                    // IllegalArgumentException and UnsupportedWorkstepinformationException from
                    // the task parser both become UnsupportedWorkstepinformationException, and
                    // anything else becomes InvalidWorkstepinformationException.
                    iaex.printStackTrace();
                    Log.e("Significant", "Policy FromXmlElement, error: " + iaex.getLocalizedMessage());

                    throw new UnsupportedWorkstepinformationException("Parsing PolicyeElement: incorrect.");
                } catch (UnsupportedWorkstepinformationException uwex) {
                    uwex.printStackTrace();
                    Log.e("Significant", "Policy FromXmlElement, error: " + uwex.getLocalizedMessage());

                    throw new UnsupportedWorkstepinformationException("Parsing PolicyeElement: incorrect.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("Significant", "Policy FromXmlElement, error: " + ex.getLocalizedMessage());

                    throw new InvalidWorkstepinformationException("Parsing PolicyeElement: incorrect.");
                }

                // parse CurrentPossibleActions
                curPolicyElement = policyElement.getChild(XmlNameCurrentPossibleActions);
                // Like GeneralPolicies, this section is read without a null check, so it must be
                // present.
                typeNodes = curPolicyElement.getChildren();
                resultPolicy.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
                for (int iTypeNode = 0; iTypeNode < typeNodes.size(); iTypeNode++) {
                    Element curExpectedElement = typeNodes.get(iTypeNode);
                    try {
                        CurrentPossibleActionTypes curEnumType = CurrentPossibleActionTypes.valueOf(curExpectedElement.getName());
                        resultPolicy.mCurrentPossibleActions.put(curEnumType, curExpectedElement.getTextTrim().equalsIgnoreCase("1"));
                    } catch (IllegalArgumentException iaex) {
                        iaex.printStackTrace();
                        Log.w("Significant",
                                "Policy FromXmlElement, CurrentPossibleActions error: " + iaex.getLocalizedMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.w("Significant",
                                "Policy FromXmlElement, CurrentPossibleActions error: " + ex.getLocalizedMessage());
                    }
                }

                // parse ADHOC
                resultPolicy.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
                // The ad hoc map is created before the lookup, so it is empty rather than null
                // when AdhocPolicies is missing.
                curPolicyElement = policyElement.getChild(XmlNameAdhocPolicies);
                if (curPolicyElement != null) {
                    typeNodes = curPolicyElement.getChildren();
                    for (int iTypeNode = 0; iTypeNode < typeNodes.size(); iTypeNode++) {
                        Element curExpectedElement = typeNodes.get(iTypeNode);
                        try {
                            AdhocPolicyTypes curEnumType = AdhocPolicyTypes.valueOf(curExpectedElement.getName());
                            resultPolicy.mAdhocPolicies.put(curEnumType, curExpectedElement.getTextTrim().equalsIgnoreCase("1"));
                        } catch (IllegalArgumentException iaex) {
                            iaex.printStackTrace();
                            Log.w("Significant",
                                    "Policy FromXmlElement, AdhocPolicies error: " + iaex.getLocalizedMessage());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.w("Significant",
                                    "Policy FromXmlElement, AdhocPolicies error: " + ex.getLocalizedMessage());
                        }
                    }
                }
            }
        } else
            throw new IllegalArgumentException(
                    "Parsing PolicyeElement: Wrong Root Element found: " + policyElement.getName());
        return resultPolicy;
    }

    /**
     * Delegates to the task list; false when no WorkstepTasks section was parsed.
     */
    public boolean hasTasksAvailable() {
        if (mWorkstepTasks != null)
            return mWorkstepTasks.hasTasksAvailable();
        else
            return false;
    }
}
