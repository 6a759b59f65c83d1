package com.evberel.enums;

/**
 * The list the navigation drawer shows.
 */
public enum NavigationDrawerModes {
	WorkstepList,
	TemplateList,
	SyncStateList,
	TaskList,
	AttachmentList
}
