/*
 * Runs on the UI thread after the Brsp mode changes. It acts only while a connection fix is in
 * progress, and finishes the fix once the mode has left command mode.
 */
package com.lannolor;

import android.util.Log;

public class BrspModeRunnable implements Runnable {
    private final BrspProxyCallback callback;
    public BrspModeRunnable(BrspProxyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final BrspProxy owner = callback.owner;
        if (owner.fixingConnection) {
            // Mode 2 = command mode
            if (owner.self.brspObject._brspMode == 2) {
                Log.d("NSLog: ", "fixing connection - sending updated settings");
            } else {
                // Any mode other than 2 ends the fix. Both flags are cleared, so a later open is
                // reported straight away by OpenStateRunnable. The delegate hears the open state,
                // read when the delayed runnable runs, after a delay of 1.
                owner.fixingConnection = false;
                Log.d("NSLog: ", "fixing connection - done");
                owner.needsConnectionFix = false;
                DCIShared.performAfterDelay(new Runnable() {
                    @Override
                    public void run() {
                        BrspProxy self = owner.self;
                        ((DCICaranLib.CBrspProxyDelegate) owner.delegate).brspOpenStatusChanged(self, self.brspObject._brspState == 1);
                    }
                }, 1);

            }
        }
    }
}
