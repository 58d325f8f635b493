/*
 * Collects Bluetooth LE devices found by scanning, keeping each device once in discoveredDevices.
 * The BluetoothManager passed to the constructor supplies the adapter. When a delegate is set,
 * each newly seen device is also added once to that library's foundPeripherals list on the UI
 * thread. stopScan hands mLeScanCallback back to the adapter.
 */
package com.lannolor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

public class CBCentralManager implements BrspProxy.BrspProxyCentralManager
{
    public static interface CBCentralManagerDelegate
    {
    };

    public CBCentralManagerDelegate delegate;
    public BrspProxy brspProxy = null;
    public BluetoothAdapter bluetoothAdapter;
    public NSMutableArray discoveredDevices;
    public NSMutableArray connectedDevices;
    public CBCentralManager self = this;

    public BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback()
            {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
                {
                    // Repeat scan results for a device already in the list are skipped, so the
                    // delegate is notified only the first time a device is seen.
                    if( !discoveredDevices.array.contains(device) )
                    {
                        discoveredDevices.array.add(device);
                        // The UI-thread code casts delegate to DCICaranLib.CBCentralManagerDelegate, so
                        // a delegate of any other type throws ClassCastException there.
                        if( delegate != null )
                        {
                            // The foundPeripherals update is posted to the UI thread instead of
                            // running on the scan callback's thread.
                            DCIShared.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The delegate is the library's listener; record the peripheral there once
                                    DCICaranLib.CBCentralManagerDelegate caranDelegate = (DCICaranLib.CBCentralManagerDelegate) delegate;
                                    // This check is separate from the discoveredDevices one, so
                                    // foundPeripherals stays free of duplicates even if it already
                                    // holds the device.
                                    if( !caranDelegate.caranLib.foundPeripherals.array.contains(device) )
                                    {
                                        caranDelegate.caranLib.foundPeripherals.array.add(device);
                                    }
                                }
                            });
                        }
                    }
                }
            };

    /**
     * The device lists must exist before any scan result arrives, because onLeScan reads
     * discoveredDevices without a null check.
     */
    public CBCentralManager(BluetoothManager bluetoothManager)
    {
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.discoveredDevices = new NSMutableArray();
        this.connectedDevices = new NSMutableArray();

    }


    public void stopScan()
    {
        // The adapter matches by callback, so this stops only a scan started with this same
        // mLeScanCallback instance.
        this.bluetoothAdapter.stopLeScan(mLeScanCallback);
    }



}
