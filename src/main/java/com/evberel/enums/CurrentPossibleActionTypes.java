package com.evberel.enums;

/**
 * Actions the server currently allows on a workstep; each is a child element name of
 * Policy/CurrentPossibleActions.
 */
public enum CurrentPossibleActionTypes {
	RejectWorkstep,
	FinishDocument,
	UndoLastAction,
	AddTextAnnotations,
	AddAndSignField,
	AddAttachment,
	AppendDocument
}
