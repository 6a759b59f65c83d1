package com.evberel.enums;

/**
 * What downloaded document content is needed for (the task parameter "save4Mode"). The code sets
 * no value of it, so it names none.
 */
public enum DocumentContentNeeded4 {
}
