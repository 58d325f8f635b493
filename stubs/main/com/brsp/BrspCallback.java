// Replacement for the BRSP serial-port library's callback, written for this project: Brsp (beside
// it) calls one method for each change it reports.
package com.brsp;

public abstract class BrspCallback {
    /** getConnectionState changed: 0 disconnected, 2 connected. */
    public abstract void onConnectionStateChanged(Brsp brsp);

    /** isSending changed. */
    public abstract void onSendingStateChanged(Brsp brsp);

    /** Bytes were added to _inputBuffer. */
    public abstract void onDataReceived(Brsp brsp);

    public abstract void onError(Brsp brsp, Exception ex);

    /** _brspState changed: 1 open, 0 closed. */
    public abstract void onBrspStateChanged(Brsp brsp);

    /** _brspMode was written to the peripheral. */
    public abstract void onBrspModeChanged(Brsp brsp);
}
