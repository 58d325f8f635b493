/*
 * Reacts to a Brsp open-state change. On open, a proxy that needs a connection fix starts it by
 * switching to command mode, and leaves the delegate report to BrspModeRunnable. Otherwise the
 * delegate is told the open state after a delay of 1.
 */
package com.lannolor;

import android.util.Log;

public class OpenStateRunnable implements Runnable {
    private final BrspProxyCallback callback;

    public OpenStateRunnable(BrspProxyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final BrspProxy owner = callback.owner;
        // State 1 = open
        final boolean open = owner.self.brspObject._brspState == 1;
        // open is final, so the delayed runnable reports the state seen now, not the state at
        // delivery.
        if (open) {
            if (owner.needsConnectionFix) {
                owner.fixingConnection = true;
                Log.d("NSLog: ", "fixing connection - setting command mode");
                owner.brspObject.setBrspMode(2);
            } else {
                DCIShared.performAfterDelay(new Runnable() {
                    @Override
                    public void run() {
                        ((DCICaranLib.CBrspProxyDelegate) owner.delegate).brspOpenStatusChanged(owner.self, open);
                    }
                }, 1);
            }
        } else {
            DCIShared.performAfterDelay(new Runnable() {
                @Override
                public void run() {
                    ((DCICaranLib.CBrspProxyDelegate) owner.delegate).brspOpenStatusChanged(owner.self, open);
                }
            }, 1);
        }
    }
}
