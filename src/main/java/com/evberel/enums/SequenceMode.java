package com.evberel.enums;

/**
 * The order in which the tasks of a workstep are to be done. The client enforces no order, so this
 * is the one mode it supports.
 */
public enum SequenceMode {
	NoSequenceEnforced
}
