/*
 * Tests calibration, measurement and the fandeck match through DCICaranLib against the fixture's
 * instrument, which answers each request from its public fields. Each test sets those fields,
 * connects, triggers a measurement and compares the printed delegate lines. Two tests call code
 * directly: the smoothing of spectral values, and the joining of a reply split across BRSP
 * packets.
 */
package com.lannolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brsp.Brsp;
import com.lannolor.example.CaranExample;
import com.lannolor.wolverine.wrapper.WolverineWrapper;

import org.junit.Test;

import java.util.Arrays;

public class MeasureTest extends InstrumentFixture {
    @Test
    public void aCalibrationPassesWithTheWarningOrFails() throws InterruptedException {
        connect();
        // 2 is a pass with a warning, so the line ends in true.
        instrument.calibrationResult = 2;
        lib.calibrateDevice();
        printer.waitFor("didPassCalibrationWithWarning true");
        // the time that crnTakeRawMeasurement packed, read back from the instrument
        assertEquals(0, lib.gHoursSinceLastCalibration);
        instrument.calibrationResult = 0;
        lib.calibrateDevice();
        printer.waitFor("didFailCalibration");
        // A failed calibration must bring neither a measurement nor a button press.
        assertEquals(0, printer.count("didReceiveMeasurement") + printer.count("didGetButtonPress"));
        // a failed calibration leaves the instrument's button working
        instrument.pressButton();
        printer.waitFor("didGetButtonPress");
    }

    @Test
    public void aCaranMeasurementComesWithTheThreeNearestColours() throws InterruptedException {
        connect();
        lib.downloadFandeck(CaranExample.smallFandeck());
        printer.waitFor("didCompleteFandeckDownloadWithBytesTransferred");
        instrument.lab = new float[]{70, -3, -15};
        lib.crnTakeRawMeasurement();
        // Colour i of smallFandeck is (95 − 8i, −i, −5i). The squared distances to (70, −3, −15)
        // are 1 for Colour 3, 75 for Colour 4 and 107 for Colour 2, and every other colour is
        // farther.
        assertEquals("didReceiveMeasurement L=70.00 a=-3.00 b=-15.00 matches Colour 3 (Spring 26), Colour 4, Colour 2",
                printer.waitFor("didReceiveMeasurement"));
    }

    @Test
    public void aHeavenGoldWithoutTheLabCommandMeasuresSmoothedSpectral() throws InterruptedException {
        instrument.deviceID = "HG0008";
        instrument.labCommand = false;
        instrument.spectral[10] = 80;
        connect();
        lib.crnTakeRawMeasurement();
        printer.waitFor("didReceiveMeasurement L=");
        String spectral = printer.waitFor("didReceiveMeasurement spectral");
        // Indices 9, 10 and 11 each take in the 80 and become (50 + 50 + 80) / 3 = 60, while
        // indices 8 and 12 stay 50.
        assertTrue(spectral, spectral.contains("50.0, 50.0, 60.0, 60.0, 60.0, 50.0, 50.0"));
    }

    @Test
    public void otherModelsGiveLabFromLabXyzOrSpectral() throws InterruptedException {
        String[] deviceIDs = {"MB0004", "MB0004", "BIC0012"};
        boolean[] labCommand = {true, false, false};
        // 76.07 = 116 × ∛0.5 − 16, the L of the instrument's flat 50% spectrum. 52.95 = 116 ×
        // ∛0.21 − 16, the L of its Y of 21 against a white Y of 100. These match the spectral path
        // for the second MontBlanc and the XYZ path for the BIC.
        String[] expected = {"L=52.00 a=12.50 b=-8.00", "L=76.07 a=0.01 b=-0.00", "L=52.95 a=0.45 b=0.95"};
        instrument.xyzCommand = true;
        for (int i = 0; i < deviceIDs.length; i++) {
            instrument.deviceID = deviceIDs[i];
            instrument.labCommand = labCommand[i];
            connect();
            lib.crnTakeRawMeasurement();
            assertEquals("didReceiveMeasurement " + expected[i], printer.waitFor("didReceiveMeasurement"));
            lib.disconnectFromDevice();
            printer.waitFor("didDisconnectFromDevice");
        }
    }

    @Test
    public void smoothingAveragesEachValueWithItsNeighbours() {
        // The two ends average two values and the rest average three: (3 + 0) / 2 = 1.5, (3 + 0 +
        // 0) / 3 = 1, (0 + 0 + 6) / 3 = 2 and (0 + 6) / 2 = 3.
        assertArrayEquals(new float[]{1.5f, 1, 2, 3}, WolverineWrapper.smoothSpectral(new float[]{3, 0, 0, 6}), 0);
    }

    @Test
    public void aReplySplitOverSeveralPacketsIsJoined() throws InterruptedException {
        connect();
        Brsp brsp = lib.brspObject.brspObject;
        DataReceivedRunnable received = new DataReceivedRunnable((BrspProxyCallback) lib.brspObject.brspCallback, brsp);
        // A measurement-count reply with the count at offset 2 as a little-endian int: 57 + 1 ×
        // 256 = 313.
        byte[] frame = CRNSensor.packageCommandFrom(NSData.dataWithBytes(new byte[]{0, (byte) 0x80, 57, 1, 0, 0, 1})).bytes();
        for (int[] piece : new int[][]{{0, 5}, {5, 12}, {12, frame.length}}) {
            // The count stays at the 12 read during connect until the last piece completes the
            // frame.
            assertEquals(12, lib.gMeasurementCount);
            for (byte b : Arrays.copyOfRange(frame, piece[0], piece[1])) {
                brsp._inputBuffer.add(b);
            }
            received.run();
        }
        assertEquals(313, lib.gMeasurementCount);
    }

    @Test
    public void didBecomeUncalibratedComesOnlyOnce() throws InterruptedException {
        instrument.deviceID = "MB0004";
        instrument.measurementCount = 250;
        connect();
        lib.crnTakeRawMeasurement();
        printer.waitFor("didReceiveMeasurement");
        instrument.pressButton();
        printer.waitFor("didReceiveMeasurement");
        // The app's measurement and the button's each bring a didGetButtonPress, while 250
        // measurements bring didBecomeUncalibrated only once.
        assertEquals(2, printer.count("didGetButtonPress"));
        assertEquals(1, printer.count("didBecomeUncalibrated"));
    }
}
