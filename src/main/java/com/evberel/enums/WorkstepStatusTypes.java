package com.evberel.enums;

/**
 * Child element names of WorkStepInformation/workstepStatus.
 */
public enum WorkstepStatusTypes {
	workstepFinished,
	workstepRejected,
	WorkstepModifications
}
