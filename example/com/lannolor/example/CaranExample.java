/*
 * Drives one whole DCICaranLib session against InstrumentStandIn on Robolectric's main looper:
 * scan, connect, calibrate, download a fandeck, measure once by the app and once by the button,
 * then disconnect. Each lib call is followed by Printer.waitFor, which runs the looper and timers
 * until the matching delegate callback arrives, so the steps happen strictly in order. Printer is
 * the delegate and records every callback as one line. smallFandeck builds the fandeck that the
 * download and MeasureTest's match test use.
 */
package com.lannolor.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lannolor.CRNFandeck;
import com.lannolor.CRNFandeckColor;
import com.lannolor.DCICaranLib;
import com.lannolor.NSMutableArray;
import com.lannolor.standin.InstrumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app against the instrument stand-in under Robolectric: scans, connects, calibrates,
 * downloads a fandeck, measures by the app and by the button and disconnects, printing every
 * callback. Run it with: mvn -B test -Dtest=CaranExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaranExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter()).setEnabled(true);
        // The InstrumentStandIn constructor installs the connection interceptor on its device, so
        // it has to exist before connectToDevice is called.
        InstrumentStandIn instrument = new InstrumentStandIn(manager.getAdapter(), "00:1B:2C:3D:4E:5F");
        DCICaranLib lib = new DCICaranLib(manager, context);
        Printer printer = new Printer();
        lib.delegate = printer;

        lib.scanForDevices(1);
        // advertise reaches only the LE scan callbacks registered at that moment, so the scan has
        // to be started first.
        instrument.advertise();
        printer.waitFor("didReceiveListOfVisibleDevices");
        // visible was filled by didReceiveListOfVisibleDevices, and the instrument is its only
        // entry here.
        lib.connectToDevice(printer.visible.get(0));
        printer.waitFor("didConnectToDevice");
        lib.calibrateDevice();
        // The prefix match accepts either flag. With the instrument's default calibrationResult of
        // 1, the line ends in false.
        printer.waitFor("didPassCalibrationWithWarning");
        lib.downloadFandeck(smallFandeck());
        printer.waitFor("didCompleteFandeckDownloadWithBytesTransferred");
        lib.crnTakeRawMeasurement();
        printer.waitFor("didReceiveMeasurement");
        instrument.lab = new float[]{70, -3, -15};
        instrument.pressButton();
        // waitFor searches only the lines after the one it last matched, so the line from the
        // first measurement cannot satisfy this wait.
        printer.waitFor("didReceiveMeasurement");
        lib.disconnectFromDevice();
        printer.waitFor("didDisconnectFromDevice");
    }

    /** Ten colours from white to dark blue: more than one flash page. */
    public static CRNFandeck smallFandeck() {
        CRNFandeck fandeck = new CRNFandeck();
        fandeck.libName = "Spring 26";
        fandeck.GUID = "0f9d1c2e-8a45-4b7e-9c3d-5e6f7a8b9c0d";
        fandeck.fandeckColors = new ArrayList<>();
        // Colour i gets L 95 − 8i, a −i and b −5i, so Colour 3 is 71, −3, −15 and Colour 9 is 23,
        // −9, −45.
        for (int i = 0; i < 10; i++) {
            CRNFandeckColor color = new CRNFandeckColor();
            color.name = "Colour " + i;
            color.L = 95 - 8 * i;
            color.a = -i;
            color.b = -5 * i;
            fandeck.fandeckColors.add(color);
        }
        return fandeck;
    }

    /** The app's delegate: prints each callback and keeps its line. */
    public static class Printer implements DCICaranLib.CaranProtocol {
        /**
         * Holds every callback in arrival order, each as the text printed. count and waitFor
         * search it by prefix.
         */
        public final List<String> lines = new ArrayList<>();
        public final List<BluetoothDevice> visible = new ArrayList<>();
        /**
         * Index just past the line that the last waitFor matched. The next waitFor searches only
         * from here.
         */
        private int waited = 0;

        private void print(String line) {
            System.out.println("delegate: " + line);
            lines.add(line);
        }

        /**
         * Counts by prefix over all lines, so "didReceiveMeasurement" also counts the spectral
         * lines.
         */
        public long count(String callback) {
            return lines.stream().filter(line -> line.startsWith(callback)).count();
        }

        /**
         * Runs the looper and timers until the callback comes after the one last waited for, for
         * ten seconds at most, and returns its line.
         */
        public String waitFor(String callback) throws InterruptedException {
            // A timeout gives false, and the error then lists every line received so far.
            if (!InstrumentStandIn.runUntil(() -> lines.subList(waited, lines.size()).stream().anyMatch(line -> line.startsWith(callback)), 10)) {
                throw new AssertionError("no " + callback + " in " + lines);
            }
            // A match is known to exist, so the loop stops at the first matching line after waited
            // and leaves waited one past it; for example, with waited 2 and the match at 4, waited
            // ends at 5.
            while (!lines.get(waited++).startsWith(callback)) {
            }
            return lines.get(waited - 1);
        }

        /**
         * trim also drops NUL padding, since it removes every leading and trailing char up to
         * U+0020.
         */
        private static String name(byte[] bytes) {
            return new String(bytes).trim();
        }

        @Override public void didFailToConnectToDevice(BluetoothDevice peripheral) { print("didFailToConnectToDevice " + peripheral); }
        @Override public void didConnectToDevice(BluetoothDevice peripheral) { print("didConnectToDevice " + peripheral); }
        @Override public void didDisconnectFromDevice() { print("didDisconnectFromDevice"); }
        @Override public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> deviceArray) {
            visible.addAll(deviceArray);
            print("didReceiveListOfVisibleDevices " + deviceArray);
        }
        @Override public void didReceiveMeasurement(double L, double a, double b) { print(String.format("didReceiveMeasurement L=%.2f a=%.2f b=%.2f", L, a, b)); }
        @Override public void didReceiveMeasurement(double L, double a, double b, DCICaranLib.FandeckMatch m1, DCICaranLib.FandeckMatch m2, DCICaranLib.FandeckMatch m3) {
            // Only the first match is shown with its fandeck name; m2 and m3 are shown by colour
            // name alone.
            print(String.format("didReceiveMeasurement L=%.2f a=%.2f b=%.2f matches %s (%s), %s, %s", L, a, b, name(m1.name), name(m1.fdname), name(m2.name), name(m3.name)));
        }
        @Override public void didReceiveMeasurement(NSMutableArray spectralValues) { print("didReceiveMeasurement spectral " + spectralValues.array); }
        @Override public void didPassCalibrationWithWarning(boolean calWarning) { print("didPassCalibrationWithWarning " + calWarning); }
        @Override public void didFailCalibration() { print("didFailCalibration"); }
        @Override public void didBecomeUncalibrated() { print("didBecomeUncalibrated"); }
        @Override public void didStartFandeckDownloadForTotalChunks(int totalChunks) { print("didStartFandeckDownloadForTotalChunks " + totalChunks); }
        @Override public void didFandeckDownloadForChunk(int bytesTransferred, int thisChunkSize, int totalBytes, int remaining) {
            // Prints the four ints in order. FandeckDownloadTest expects lines such as "4 of 6,
            // colours 0 of 10".
            print("didFandeckDownloadForChunk " + bytesTransferred + " of " + thisChunkSize + ", colours " + totalBytes + " of " + remaining);
        }
        @Override public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean blockingError) {
            print("didCompleteFandeckDownloadWithBytesTransferred " + bytesTransferred + " " + blockingError);
        }
        @Override public void didGetButtonPress() { print("didGetButtonPress"); }
    }
}
