package com.evberel.enums;

/**
 * The outcome of checking a workstep against the list of free worksteps.
 */
public enum WorkstepFreeCounterlistCheckResult {
	found,
	noMoreFreeAvailable,
	added,
	savingFailed
}
