package com.lannolor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lannolor.example.CaranExample;
import com.lannolor.standin.InstrumentStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A lib with the example's printing delegate, and an instrument stand-in for it to find.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InstrumentFixture {
    protected InstrumentStandIn instrument;
    protected DCICaranLib lib;
    protected final CaranExample.Printer printer = new CaranExample.Printer();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter()).setEnabled(true);
        instrument = new InstrumentStandIn(manager.getAdapter(), "00:1B:2C:3D:4E:5F");
        lib = new DCICaranLib(manager, context);
        lib.delegate = printer;
    }

    protected void connect() throws InterruptedException {
        lib.connectToDevice(instrument.device);
        printer.waitFor("didConnectToDevice");
    }

    /** Lets the looper and timers run on, for callbacks that must not come. */
    protected static void runFor(double seconds) throws InterruptedException {
        InstrumentStandIn.runUntil(() -> false, seconds);
    }
}
