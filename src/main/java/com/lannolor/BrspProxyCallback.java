/*
 * Adapts Brsp library events for one BrspProxy, posting each handler's work to the UI thread.
 * Connection-state and sending-state changes are handled inline. Data, errors, open-state and mode
 * changes go to their own runnable classes, which reach the proxy through the public owner field.
 * With OpenStateRunnable and BrspModeRunnable, onSendingStateChanged forms the connection-fix
 * sequence: open, command mode, sending finished, data mode again, then the delegate is told.
 */
package com.lannolor;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.brsp.Brsp;
import com.brsp.BrspCallback;

/**
 * Every handler posts its work to the UI thread, so the proxy fields and the lib state are only
 * changed there.
 */
public class BrspProxyCallback extends BrspCallback {
    public final BrspProxy owner;
    public BrspProxyCallback(BrspProxy owner) {
        this.owner = owner;
    }

    @Override
    public void onConnectionStateChanged(Brsp brsp) {
        DCIShared.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is read from the Brsp object when the runnable runs, not when the
                // event fired.
                int state = owner.brspObject.getConnectionState();
                Log.d("NSLog: ", "state changed: " + state);
                int previousState = owner.connectionState;
                // Only transitions are handled. A repeated state does nothing, and a 0 without a
                // stored 2 is neither acted on nor stored, as is any state other than 0 or 2.
                if (previousState != state) {
                    // 2 = connected, 0 = disconnected
                    if (state == 2) {
                        owner.connectionState = state;
                        CBCentralManager caranCentralManager = (CBCentralManager) owner.centralManager;
                        BluetoothDevice caledumPeripheral = owner.peripheral;
                        Log.d("NSLog: ", "connected");
                        // The contains check keeps the device from appearing twice in
                        // connectedDevices.
                        if (!caranCentralManager.connectedDevices.array.contains(caledumPeripheral)) {
                            caranCentralManager.connectedDevices.array.add(caledumPeripheral);
                        }
                        DCICaranLib caranLib = ((DCICaranLib.CBCentralManagerDelegate) caranCentralManager.delegate).caranLib;
                        // A pending disconnection timer is cancelled here on connect, again on
                        // disconnect, and in DataReceivedRunnable whenever data arrives.
                        if (caranLib.disconnectionTimer != null) {
                            caranLib.disconnectionTimer.invalidate();
                            caranLib.disconnectionTimer = null;
                        }
                        // Hands the central manager's proxy to the library and sets the delegate
                        // of caranLib.brspObject. The runnables later cast that delegate to
                        // CBrspProxyDelegate.
                        caranLib.self.brspObject = caranCentralManager.brspProxy;
                        caranLib.brspObject.delegate = caranLib.brspProxyDelegate;
                    } else if (state == 0 && previousState == 2) {
                        owner.connectionState = state;
                        CBCentralManager caranCentralManager = (CBCentralManager) owner.centralManager;
                        caranCentralManager.connectedDevices.array.remove(owner.peripheral);
                        DCICaranLib caranLib = ((DCICaranLib.CBCentralManagerDelegate) caranCentralManager.delegate).caranLib;
                        if (caranLib.disconnectionTimer != null) {
                            caranLib.disconnectionTimer.invalidate();
                            caranLib.disconnectionTimer = null;
                        }
                        // Library state is cleared before the Brsp object is closed, so nothing
                        // left over from this connection survives into the next.
                        caranLib.self.clearState();
                        owner.brspObject.close();
                    }
                }
            }
        });
    }

    @Override
    public void onSendingStateChanged(Brsp brsp) {
        DCIShared.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isSending = owner.brspObject.isSending();
                // Sending changes outside a connection fix are ignored. During a fix, the end of
                // sending triggers the return to data mode, which BrspModeRunnable then sees.
                if (owner.fixingConnection) {
                    if (isSending) {
                        Log.d("NSLog: ", "fixing connection - did start sending updated settings");
                    } else {
                        Log.d("NSLog: ", "fixing connection - did finish sending updated settings");
                        // Back to data mode
                        owner.brspObject.setBrspMode(1);
                    }
                }
            }
        });
    }

    @Override
    public void onDataReceived(Brsp brsp) {
        DCIShared.runOnUiThread(new DataReceivedRunnable(this, brsp));
    }

    @Override
    public void onError(Brsp brsp, Exception ex) {
        DCIShared.runOnUiThread(new ErrorRunnable(this, ex));
    }

    @Override
    public void onBrspStateChanged(Brsp brsp) {
        DCIShared.runOnUiThread(new OpenStateRunnable(this));
    }

    @Override
    public void onBrspModeChanged(Brsp brsp) {
        DCIShared.runOnUiThread(new BrspModeRunnable(this));
    }
}
