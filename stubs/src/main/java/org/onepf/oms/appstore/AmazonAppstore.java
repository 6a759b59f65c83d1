// Stand-in for OpenIAB's org.onepf.oms.appstore.AmazonAppstore (no registry serves OpenIAB): the
// billing stand-in has no Amazon store. Written for this project from its callers.
package org.onepf.oms.appstore;

public final class AmazonAppstore {

    private AmazonAppstore() {
    }

    public static boolean hasAmazonClasses() {
        return false;
    }
}
