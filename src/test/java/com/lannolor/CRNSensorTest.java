/*
 * Tests CRNSensor's static framing, its reply parsers and SpectralToLab.XYZtoLAB. Each reply is a
 * zero-filled little-endian array in the layout InstrumentStandIn sends: a leading byte, the
 * command byte, the fields, and for the measurement and search replies a final flag byte that
 * decides the parser's result. The sensor is built fresh for each test, but kdSearchIndex3 is
 * static and outlives it.
 */
package com.lannolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class CRNSensorTest {
    private final CRNSensor sensor = new CRNSensor();

    private static NSData data(byte... bytes) {
        return NSData.dataWithBytes(bytes);
    }

    /**
     * Zero-filled, so any flag byte the test does not put stays 0.
     */
    private static ByteBuffer reply(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void framesCodeBothWaysAndEachFaultHasItsCode() {
        // The one-byte payload is framed by start byte 2 and end byte 3, and 0x8D appears as the
        // pair 0x38, 0x3D. The byte before the end byte lies in the checksum, as the
        // errBadChecksum case below shows.
        assertArrayEquals(new byte[]{2, 0x38, 0x3D, 0x38, 0x3D, 3}, CRNSensor.packageCommandFrom(data((byte) 0x8D)).bytes());
        // Covers a zero byte, 0xFF, and bytes with and without the high bit; all of them must come
        // back unchanged.
        byte[] payload = {(byte) 0x95, 0, (byte) 0xFF, 0x7F};
        byte[] frame = CRNSensor.packageCommandFrom(data(payload)).bytes();
        NSMutableData decoded = new NSMutableData();
        assertEquals(CRNSensor.CrnErrCodes.noError, CRNSensor.dataBytesFrom(data(frame), decoded));
        assertArrayEquals(payload, decoded.bytes());

        // Shared by the three failing decodes. It must still be empty at the end, so a failed
        // decode appends nothing.
        NSMutableData untouched = new NSMutableData();
        byte[] badStart = frame.clone();
        badStart[0] = 1;
        assertEquals(CRNSensor.CrnErrCodes.errIllegalStartByte, CRNSensor.dataBytesFrom(data(badStart), untouched));
        byte[] badChecksum = frame.clone();
        badChecksum[frame.length - 2] ^= 1;
        assertEquals(CRNSensor.CrnErrCodes.errBadChecksum, CRNSensor.dataBytesFrom(data(badChecksum), untouched));
        byte[] badEnd = frame.clone();
        badEnd[frame.length - 1] = 4;
        assertEquals(CRNSensor.CrnErrCodes.errIllegalEndByte, CRNSensor.dataBytesFrom(data(badEnd), untouched));
        assertEquals(0, untouched.bytes().length);
    }

    @Test
    public void measurementParsersReadTheirOffsetsAndTheirFlag() {
        // 19 bytes: two leading bytes, a zero int at 2, the floats L, a and b at 6, 10 and 14, and
        // the flag at 18. The first parse sees flag 0 and returns false.
        ByteBuffer lab = reply(19).put(1, (byte) 0x95).putFloat(6, 52.5f).putFloat(10, -3.25f).putFloat(14, 8.0f);
        assertFalse(sensor.getLabDataFromBuffer(data(lab.array())));
        assertTrue(sensor.getLabDataFromBuffer(data(lab.put(18, (byte) 1).array())));
        assertEquals(52.5f, sensor.LMeasFloat, 0);
        assertEquals(-3.25f, sensor.aMeasFloat, 0);
        assertEquals(8.0f, sensor.bMeasFloat, 0);

        // 131 bytes = 6 + 31 × 4 + the flag at 130. Value i sits at 6 + 4i, so the last one reads
        // back as 30.
        ByteBuffer spectral = reply(131);
        for (int i = 0; i < 31; i++) {
            spectral.putFloat(6 + 4 * i, i);
        }
        assertTrue(sensor.getSpectralDataFromBuffer(data(spectral.put(130, (byte) 1).array())));
        assertEquals(30.0f, sensor.spectralData[30], 0);

        // 7 bytes, with the count as an int at 2 and the flag at 6. The calibration-time reply is
        // 43 bytes, with the int at 2 and the flag at 42.
        assertTrue(sensor.getMeasurementCountDataFromBuffer(data(reply(7).putInt(2, 201).put(6, (byte) 1).array())));
        assertEquals(201, sensor.measurementCount);
        assertTrue(sensor.getLastCalTimeFromBuffer(data(reply(43).putInt(2, 0x12345678).put(42, (byte) 1).array())));
        assertEquals(0x12345678, sensor.lastCalDateTime);
        // The flag at 8 is left 0, so the call returns false, yet the third index, 300, is still
        // stored.
        assertFalse(sensor.getKDSearchIndicesFromBuffer(data(reply(9).putShort(2, (short) 7).putShort(4, (short) 2).putShort(6, (short) 300).array())));
        assertEquals(300, CRNSensor.kdSearchIndex3);

        // 35 bytes: two leading bytes, then a 32-byte flash record with the 11-byte name at 2, L,
        // a and b at 13, 17 and 21, and the flag at 34. The 1 at 30 comes back as kdFDNameIndex.
        ByteBuffer record = reply(35).put(2, "Ocean Mist1".getBytes()).putFloat(13, 61.0f).putFloat(17, -12.0f)
                .putFloat(21, -20.5f).put(30, (byte) 1).put(34, (byte) 1);
        assertTrue(sensor.getKDSearchResultsFromBufferForRecord(data(record.array())));
        assertEquals("Ocean Mist1", sensor.kdSearchName);
        assertEquals(-20.5f, sensor.bkdSearchFloat, 0);
        assertEquals(1, sensor.kdFDNameIndex);
    }

    @Test
    public void statusRepliesSetTheFlagsAndTheModel() {
        // 82 bytes led by 0xC5. Byte 2 turns on LAB_Command_supported and byte 7 turns on
        // XYZ_Command_supported. DANN_coefficients_available stays false while its byte is 0.
        byte[] config = new byte[82];
        config[0] = (byte) 0xC5;
        config[2] = 1;
        config[7] = 1;
        assertTrue(sensor.getConfigInfoFrom(data(config)));
        assertTrue(sensor.LAB_Command_supported);
        assertFalse(sensor.DANN_coefficients_available);
        assertTrue(sensor.XYZ_Command_supported);

        // 22 bytes: 0xC2, the firmware ID in bytes 1 to 11 and the device ID in bytes 12 to 21,
        // both NUL-padded. "BIC0012" sets isBIC and no other model flag.
        byte[] firmware = new byte[22];
        firmware[0] = (byte) 0xC2;
        System.arraycopy("FW 1.3".getBytes(), 0, firmware, 1, 6);
        System.arraycopy("BIC0012".getBytes(), 0, firmware, 12, 7);
        assertTrue(sensor.getFirmwareIDFromBuffer(data(firmware)));
        assertEquals("FW 1.3", sensor.firmwareID);
        assertTrue(sensor.isBIC);
        assertFalse(sensor.isCaran || sensor.isMontBlanc || sensor.isHeavenGold);
    }

    @Test
    public void aHeaderPageNamesItsFandecksAndTheRewriteKeepsTheRest() {
        // A page-read reply is 259 bytes: two leading bytes, the 256-byte page from offset 2, and
        // the flag at 258. Name, GUID and version therefore sit at page offsets 28, 38 and 78.
        ByteBuffer page = reply(259).put(12, (byte) 1).put(13, (byte) 53).put(30, "Spring".getBytes())
                .put(40, "GUID-1".getBytes()).putShort(80, (short) 3).put(258, (byte) 1);
        assertTrue(sensor.getPrimaryHeaderDataFromBuffer(data(page.array())));
        assertEquals(1, sensor.fdHeaderPages);
        assertEquals("Spring", sensor.fdNames.array.get(0));
        assertEquals("GUID-1", sensor.fdGUIDs.array.get(0));
        assertEquals(3, sensor.fdVersions.array.get(0));

        NSMutableData flash = new NSMutableData();
        flash.setLength(300);
        flash._bytes[299] = 9;
        // Writes 258 as a little-endian short at offset 12 and keeps the length and every other
        // byte, as the 300 and the 9 at 299 confirm.
        sensor.setNumFandeckRecordsInData(258, flash);
        assertEquals(300, flash._bytes.length);
        assertEquals(258, flash.getShort(12));
        assertEquals(9, flash._bytes[299]);
        // Page 2 starts at flash offset 256, so 44 bytes run to 299. The decoded message is 0x8D,
        // then page 2 and length 44 as little-endian shorts, then the data, whose byte 43 is that
        // 9.
        NSData write = CRNSensor.msgWriteToFlashMemoryPage(flash, 2, 44);
        NSMutableData message = new NSMutableData();
        CRNSensor.dataBytesFrom(write, message);
        assertArrayEquals(new byte[]{(byte) 0x8D, 0, 2, 0, 44}, message.subdataWithRange(NSRange.NSMakeRange(0, 5)).bytes());
        assertEquals(9, message._bytes[5 + 43]);
    }

    @Test
    public void xyzToLabFollowsCie1976OnBothSegments() {
        SpectralToLabStructures.XYZ white = new SpectralToLabStructures.XYZ();
        white.X = 94.811f;
        white.Y = 100.0f;
        white.Z = 107.304f;
        SpectralToLabStructures.XYZ grey = new SpectralToLabStructures.XYZ();
        // Equal ratios of 0.184187 on all three axes give fx = fy = fz, so a and b are 0. The cube
        // root of 0.184187 is about 0.569, and 116 × 0.569 − 16 ≈ 50.
        grey.X = white.X * 0.184187f;
        grey.Y = 18.4187f;
        grey.Z = white.Z * 0.184187f;
        SpectralToLabStructures.LAB lab = new SpectralToLabStructures.LAB();
        SpectralToLab.XYZtoLAB(grey, white, lab);
        assertEquals(50.0f, lab.L, 0.01f);
        assertEquals(0.0f, lab.a, 0.01f);
        assertEquals(0.0f, lab.b, 0.01f);

        // Y/Yn = 0.001 is below (6/29)³ ≈ 0.008856, so the linear segment applies. That gives L =
        // 24389/27 × 0.001 ≈ 0.9033, and a and b scale the ratio differences by 841/108 ≈ 7.787.
        SpectralToLabStructures.XYZ dark = new SpectralToLabStructures.XYZ();
        dark.X = 0.1f;
        dark.Y = 0.1f;
        dark.Z = 0.05f;
        SpectralToLab.XYZtoLAB(dark, white, lab);
        assertEquals(0.9033f, lab.L, 0.001f);
        assertEquals(500 * 841f / 108 * (0.1f / 94.811f - 0.001f), lab.a, 0.001f);
        assertEquals(200 * 841f / 108 * (0.001f - 0.05f / 107.304f), lab.b, 0.001f);
    }
}
