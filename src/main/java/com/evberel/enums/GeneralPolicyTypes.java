package com.evberel.enums;

/**
 * General policy flags of a workstep; each is a child element name of Policy/GeneralPolicies.
 */
public enum GeneralPolicyTypes {
	AllowSaveDocument,
	AllowEmailDocument,
	AllowPrintDocument,
	AllowRejectWorkstep,
	AllowUndoLastAction,
	AllowFinishWorkstep
}
