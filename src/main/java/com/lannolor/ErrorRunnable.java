/*
 * Logs a Brsp error on the UI thread, then asks the library to disconnect from the device, so each
 * reported error ends the connection.
 */
package com.lannolor;

import android.util.Log;

public class ErrorRunnable implements Runnable {
    private final BrspProxyCallback callback;
    private final Exception ex;
    public ErrorRunnable(BrspProxyCallback callback, Exception ex) {
        this.callback = callback;
        this.ex = ex;
    }

    @Override
    public void run() {
        Log.d("NSLog: ", "BrspProxy: onError: " + ex.getMessage());
        ((DCICaranLib.CBrspProxyDelegate) callback.owner.delegate).caranLib.self.disconnectFromDevice();
    }
}
