/*
 * Pairs one Bluetooth device with the Brsp object built for it. The BrspProxyCallback it creates
 * holds this proxy as owner, and the callback runnables read and write the delegate, central
 * manager, connectionState and fix flags kept here. disconnect and readBytes act directly on the
 * Brsp object.
 */
package com.lannolor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.brsp.Brsp;
import com.brsp.BrspCallback;

public class BrspProxy {
    public interface BrspProxyCentralManager {

    }

    public interface BrspProxyDelegate {
        void brspOpenStatusChanged(BrspProxy brspProxy, boolean open);
    }

    public BrspProxy(BluetoothDevice peripheral) {
        this.peripheral = peripheral;
        brspCallback = new BrspProxyCallback(this);
        brspObject = new Brsp(brspCallback, 10000, 10000);
    }

    public void disconnect() {
        // Connection state 0 means disconnected.
        if (brspObject.getConnectionState() != 0) {
            Log.d("NSLog: ", "disconnect requested");
            BluetoothGatt gatt = brspObject._gatt;
            // Gatt disconnect and close run only when a gatt exists and Brsp is not already
            // closing. A repeated request during closing only logs.
            if (gatt != null && !brspObject._isClosing) {
                gatt.disconnect();
                brspObject.close();
            } else {
                Log.d(brspObject.TAG, "Currently closing gatt.  Ignoring disconnect...");
            }
        }
    }

    public NSData readBytes() {
        // Requests as many bytes as the input buffer holds at call time, so one call returns
        // everything received so far as a single NSData.
        int numberOfBytes = brspObject._inputBuffer.size();
        byte[] readResult = brspObject.readBuffer(brspObject._inputBuffer, numberOfBytes);
        return NSData.dataWithBytes(readResult);
    }

    public BrspProxyDelegate delegate;
    public BrspProxyCentralManager centralManager;
    public BluetoothDevice peripheral;
    public Brsp brspObject;

    public BrspCallback brspCallback;
    public BrspProxy self = this;

    /**
     * Last connection state acted on by onConnectionStateChanged. It is stored only on a change to
     * 2, or to 0 from 2.
     */
    public int connectionState = 0;

    /**
     * needsConnectionFix makes OpenStateRunnable enter command mode on open. fixingConnection
     * stays true until BrspModeRunnable sees a mode other than 2.
     */
    public boolean needsConnectionFix = false;
    public boolean fixingConnection = false;
}
