package com.evberel.enums;

/**
 * Ad hoc policy flags of a workstep's Policy. The client holds none of its own: Policy skips
 * every name the server sends here.
 */
public enum AdhocPolicyTypes {
}
