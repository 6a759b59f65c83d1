package com.evberel.ui;

/**
 * Told by SigView when a signature is started and when the pen has paused long enough for the
 * signature to count as finished.
 */
public interface SignatureTimeoutListener {
    void onSignatureStart();
    void onSignatureTimeout();
}
