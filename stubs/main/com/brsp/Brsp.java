// Replacement for the BRSP serial-port library, written for this project over Android's GATT API:
// it connects, finds the BRSP service, switches on notifications, writes the mode characteristic,
// sends the output buffer in 20-byte chunks and keeps notified bytes in the input buffer, reporting
// each change to its BrspCallback.
package com.brsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public class Brsp {
    public static final String TAG = "Brsp";
    public static final UUID SERVICE_UUID = UUID.fromString("da2b84f1-6279-48de-bdc0-afbea0226079");
    /** Written with the mode: 1 data, 2 command. */
    public static final UUID MODE_UUID = UUID.fromString("a87988b9-694c-479c-900e-95dfa6c00a24");
    /** Written with the bytes sent. */
    public static final UUID RX_UUID = UUID.fromString("bf03260c-7205-4c25-af43-93b1c299d159");
    /** Notifies the bytes received. */
    public static final UUID TX_UUID = UUID.fromString("18cda784-4bd3-4370-85bb-bfed91ec86af");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 20;

    public BluetoothGatt _gatt;
    public boolean _isClosing = false;
    /** 1 open, 0 closed. */
    public int _brspState = 0;
    /** 1 data, 2 command. */
    public int _brspMode = 0;
    public final ArrayBlockingQueue<Byte> _inputBuffer;
    private final ArrayBlockingQueue<Byte> _outputBuffer;
    private final BrspCallback _callback;
    /** 0 disconnected, 1 connecting, 2 connected. */
    private int _connectionState = 0;
    private boolean _isSending = false;

    public Brsp(BrspCallback callback, int inputBufferSize, int outputBufferSize) {
        _callback = callback;
        _inputBuffer = new ArrayBlockingQueue<>(inputBufferSize);
        _outputBuffer = new ArrayBlockingQueue<>(outputBufferSize);
    }

    public boolean connect(Context context, BluetoothDevice device) {
        _connectionState = 1;
        _gatt = device.connectGatt(context, false, _gattCallback);
        return _gatt != null;
    }

    public int getConnectionState() {
        return _connectionState;
    }

    public void close() {
        _isClosing = true;
        if (_gatt != null) {
            _gatt.close();
            _gatt = null;
        }
        setBrspState(0);
        setConnectionState(0);
        _isClosing = false;
    }

    public int getBrspMode() {
        return _brspMode;
    }

    public void setBrspMode(int mode) {
        _brspMode = mode;
        write(MODE_UUID, new byte[]{(byte) mode});
    }

    public boolean isSending() {
        return _isSending;
    }

    public void clearInputBuffer() {
        _inputBuffer.clear();
    }

    public void clearOutputBuffer() {
        _outputBuffer.clear();
    }

    public void writeBytes(byte[] bytes) {
        for (byte b : bytes) {
            _outputBuffer.add(b);
        }
        if (!_isSending) {
            _isSending = true;
            _callback.onSendingStateChanged(this);
            sendNextChunk();
        }
    }

    /** Takes count bytes off the front of buffer. */
    public byte[] readBuffer(ArrayBlockingQueue<Byte> buffer, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = buffer.poll();
        }
        return bytes;
    }

    private void sendNextChunk() {
        if (_outputBuffer.isEmpty()) {
            _isSending = false;
            _callback.onSendingStateChanged(this);
        } else {
            write(RX_UUID, readBuffer(_outputBuffer, Math.min(CHUNK_SIZE, _outputBuffer.size())));
        }
    }

    private void write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = _gatt.getService(SERVICE_UUID).getCharacteristic(uuid);
        int status = _gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            _isSending = false;
            _callback.onError(this, new Exception("write failed with status " + status));
        }
    }

    private void setConnectionState(int state) {
        if (_connectionState != state) {
            _connectionState = state;
            _callback.onConnectionStateChanged(this);
        }
    }

    private void setBrspState(int state) {
        if (_brspState != state) {
            _brspState = state;
            _callback.onBrspStateChanged(this);
        }
    }

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(2);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setBrspState(0);
                setConnectionState(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_UUID);
            if (tx == null || !gatt.setCharacteristicNotification(tx, true)) {
                _callback.onError(Brsp.this, new Exception("no BRSP service with notifications"));
                return;
            }
            gatt.writeDescriptor(tx.getDescriptor(CLIENT_CONFIG_UUID), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Notifications are on: the link opens in data mode.
            setBrspMode(1);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _callback.onError(Brsp.this, new Exception("write failed with status " + status));
            } else if (characteristic.getUuid().equals(MODE_UUID)) {
                _callback.onBrspModeChanged(Brsp.this);
                setBrspState(1);
            } else {
                sendNextChunk();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            for (byte b : value) {
                _inputBuffer.add(b);
            }
            _callback.onDataReceived(Brsp.this);
        }
    };
}
