// Stand-in for the colour-measuring instrument: a plain player of the device's side of the BRSP
// link under Robolectric's Bluetooth shadows, none of its firmware rebuilt. It advertises to a
// running LE scan, takes the GATT connection, offers the BRSP service, sees the app's writes and
// answers each request from the state below by notifications, 20 bytes at a time.
package com.lannolor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.brsp.Brsp;
import com.lannolor.CRNSensor;
import com.lannolor.NSData;
import com.lannolor.NSMutableData;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class InstrumentStandIn {
    /** Ending in 4: MontBlanc, 8: HeavenGold, 12: BIC, else Caran. */
    public String deviceID = "CRN0001";
    public String firmwareID = "FW 1.3";
    public boolean labCommand = true;
    public boolean xyzCommand = false;
    public float[] lab = {52.0f, 12.5f, -8.0f};
    public float[] xyz = {20.0f, 21.0f, 22.0f};
    /** Reflectance in %, 400 to 700 nm. */
    public float[] spectral = new float[31];
    public int battery = 87;
    public int measurementCount = 12;
    /** Packed as crnTakeRawMeasurement packs it; a raw measurement that passes sets it. */
    public int lastCalTime = 0;
    /** 0 fail, 1 pass, 2 pass with warning. */
    public int calibrationResult = 1;
    public boolean refusePages = false;
    /** Sends every reply with a wrong checksum. */
    public boolean badChecksum = false;
    public final byte[] flash = new byte[65536];
    public final BluetoothDevice device;

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final BluetoothGattService service = new BluetoothGattService(Brsp.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Brsp.TX_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public InstrumentStandIn(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        tx.addDescriptor(new BluetoothGattDescriptor(Brsp.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        for (UUID uuid : new UUID[]{Brsp.MODE_UUID, Brsp.RX_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        Arrays.fill(spectral, 50.0f);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Shows itself to every LE scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    public void pressButton() {
        reply(new byte[]{(byte) 0xC6});
    }

    public void dropLink() {
        handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /**
     * Lets the main looper run one task at a time (its clock going 50 ms whenever it is idle) and
     * the timers run until done holds or the seconds pass, even in an endless exchange; true if
     * done holds.
     */
    public static boolean runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(Brsp.RX_UUID)) {
                    received(characteristic.getValue());
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void received(byte[] bytes) {
        request.write(bytes, 0, bytes.length);
        if (bytes[bytes.length - 1] == 3) {
            NSMutableData payload = new NSMutableData();
            CRNSensor.CrnErrCodes err = CRNSensor.dataBytesFrom(NSData.dataWithBytes(request.toByteArray()), payload);
            request.reset();
            if (err == CRNSensor.CrnErrCodes.noError) {
                answer(ByteBuffer.wrap(payload.bytes()));
            }
        }
    }

    private void answer(ByteBuffer req) {
        ByteBuffer out = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        int command = req.get(0) & 0xFF;
        if (command == 0x80) {
            switch (req.get(1)) {
                case 4:
                    out.put(new byte[]{(byte) 0xC0, 0, 0, 0, (byte) battery});
                    break;
                case 9:
                    out.put((byte) 0).put((byte) 0x80).putInt(measurementCount).put((byte) 1);
                    break;
                case 0:
                    out.put(new byte[]{(byte) 0xC5, 0, flag(labCommand), 0, 0, 0, 0, flag(xyzCommand), 0, 0, 0, 0});
                    out.put(text("STAND-IN", 10)).position(82);
                    break;
                case 1:
                    out.put((byte) 0xC2).put(text(firmwareID, 11)).put(text(deviceID, 10));
                    break;
                default:
                    return;
            }
        } else {
            out.put((byte) 0).put((byte) command);
            if (command == 0x92) {
                // A raw measurement that passes is the new calibration, at the time sent with it.
                if (calibrationResult > 0) {
                    lastCalTime = req.order(ByteOrder.LITTLE_ENDIAN).getInt(2);
                }
                out.put((byte) calibrationResult);
            } else if (command == 0x93) {
                out.putInt(lastCalTime).position(42);
                out.put((byte) 1);
            } else if (command == 0x95 || command == 0xA1 || command == 0x94) {
                out.putInt(0);
                for (float value : command == 0x95 ? lab : command == 0xA1 ? xyz : spectral) {
                    out.putFloat(value);
                }
                out.put((byte) 1);
            } else if (command == 0x96) {
                nearestRecords(req.order(ByteOrder.LITTLE_ENDIAN), out);
            } else if (command == 0x9A) {
                out.put(flash, req.order(ByteOrder.LITTLE_ENDIAN).getInt(1), 32).put((byte) 1);
            } else if (command == 0x9E) {
                out.put(req.get(1)).put((byte) 1);
            } else if (command == 0x8E) {
                out.put(flash, (req.getShort(1) - 1) * 256, 256).put((byte) 1);
            } else if (command == 0x8D) {
                if (!refusePages) {
                    req.position(5);
                    req.get(flash, (req.getShort(1) - 1) * 256, req.getShort(3));
                }
                out.put(flag(!refusePages));
            } else {
                return;
            }
        }
        reply(Arrays.copyOf(out.array(), out.position()));
    }

    /** The three records nearest the Lab sent, nearest first; flag 0 where there are none. */
    private void nearestRecords(ByteBuffer req, ByteBuffer out) {
        ByteBuffer records = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
        int count = records.getShort(12);
        Integer[] order = new Integer[count];
        double[] distance = new double[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
            for (int k = 0; k < 3; k++) {
                double d = records.getFloat(1024 + 32 * i + 11 + 4 * k) - req.getFloat(1 + 4 * k);
                distance[i] += d * d;
            }
        }
        Arrays.sort(order, (x, y) -> Double.compare(distance[x], distance[y]));
        for (int k = 0; k < 3; k++) {
            out.putShort((short) (count == 0 ? 0 : order[Math.min(k, count - 1)]));
        }
        out.put(flag(count > 0));
    }

    private void reply(byte[] payload) {
        byte[] frame = CRNSensor.packageCommandFrom(NSData.dataWithBytes(payload)).bytes();
        if (badChecksum) {
            frame[frame.length - 2] ^= 1;
        }
        handler.post(() -> notifyFrom(frame, 0));
    }

    /** Each notification after the first waits for the app to take the one before. */
    private void notifyFrom(byte[] frame, int from) {
        int to = Math.min(frame.length, from + 20);
        app.onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(frame, from, to));
        if (to < frame.length) {
            handler.post(() -> notifyFrom(frame, to));
        }
    }

    private static byte flag(boolean yes) {
        return (byte) (yes ? 1 : 0);
    }

    private static byte[] text(String s, int length) {
        return Arrays.copyOf(s.getBytes(), length);
    }
}
