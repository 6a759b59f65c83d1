package com.evberel.enums;

/**
 * The kinds of workstep task (Task attribute "type").
 */
public enum TaskType {
	FillFormsGroup,
	SignField,
	AddAttachment,
	AppendPages,
	ConfirmReading
}
