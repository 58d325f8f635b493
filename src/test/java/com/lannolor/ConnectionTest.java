/*
 * Tests scanning, connecting and disconnecting through DCICaranLib against the fixture's
 * instrument, checking which delegate callbacks come and how often. Where a callback must not
 * come, runFor lets the looper run three more seconds before the count is checked.
 */
package com.lannolor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;

public class ConnectionTest extends InstrumentFixture {
    @Test
    public void aScanReportsTheInstrumentOnce() throws InterruptedException {
        lib.scanForDevices(1);
        // Two advertisements of the same device must still give a one-entry list.
        instrument.advertise();
        instrument.advertise();
        printer.waitFor("didReceiveListOfVisibleDevices");
        assertEquals(Collections.singletonList(instrument.device), printer.visible);
    }

    @Test
    public void eachModelConnectsThroughItsOwnStatusSequence() throws InterruptedException {
        // Each ID picks a model, and the expected gMeasurementMode sits at the same index of
        // modes; for example, "HG0008" goes with modeMeasureLabPlusSpectral.
        String[] deviceIDs = {"CRN0001", "MB0004", "HG0008", "BIC0012"};
        DCICaranLib.CrnMeasurementMode[] modes = {DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusMatch,
                DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly, DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusSpectral,
                DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly};
        for (int i = 0; i < deviceIDs.length; i++) {
            instrument.deviceID = deviceIDs[i];
            connect();
            // printer keeps its lines across rounds, so the count grows by one per connection.
            assertEquals(i + 1, printer.count("didConnectToDevice"));
            assertEquals(deviceIDs[i], lib.crnSensor.deviceID);
            assertEquals(modes[i], lib.gMeasurementMode);
            lib.disconnectFromDevice();
            printer.waitFor("didDisconnectFromDevice");
        }
    }

    @Test
    public void disconnectingAndADropEachReportOneDisconnection() throws InterruptedException {
        connect();
        lib.disconnectFromDevice();
        runFor(3);
        assertEquals(1, printer.count("didDisconnectFromDevice"));

        connect();
        // dropLink posts a disconnection from the instrument's side, with no call on the lib.
        instrument.dropLink();
        runFor(3);
        assertEquals(2, printer.count("didDisconnectFromDevice"));
    }

    @Test
    public void aReplyThatFailsToDecodeFailsTheConnection() throws InterruptedException {
        // Every reply frame then carries a flipped checksum byte, so the first reply fails to
        // decode.
        instrument.badChecksum = true;
        lib.connectToDevice(instrument.device);
        printer.waitFor("didFailToConnectToDevice");
        runFor(3);
        // The failure must be the only line, even after three more seconds.
        assertEquals(Collections.singletonList("didFailToConnectToDevice " + instrument.device), printer.lines);
    }
}
