/*
 * Holds the state of one colour-measuring device and turns its reply payloads into that state by
 * reading fixed byte offsets into public fields. The static helpers wrap outgoing commands in a
 * frame (start byte 2, each byte split into two nibble bytes, a one-byte checksum, end byte 3) and
 * unwrap incoming frames the same way. Measured spectra or XYZ values are turned into Lab through
 * SpectralToLab, using the shared iD65_10 illuminant table that the constructor fills. Most
 * parsers return true only when a trailing flag byte in the payload equals 1.
 */
package com.lannolor;

import android.content.Context;
import android.util.Log;

import com.lannolor.wolverine.wrapper.WolverineWrapper;

public class CRNSensor {
    /**
     * Static, so the three indices from getKDSearchIndicesFromBuffer are shared by every CRNSensor
     * instance and overwritten by the latest call.
     */
    public static int kdSearchIndex1;
    public static int kdSearchIndex2;
    public static int kdSearchIndex3;
    public boolean DANN_coefficients_available;
    public NSMutableArray fdGUIDs;
    public NSMutableArray fdNames;
    public NSMutableArray fdVersions;
    /**
     * Always 31 samples; getSpectralDataFromBuffer fills it, and getLabFromSpectral pairs index 0
     * with the illuminant point at 400 nm and each later index with the point 10 nm above.
     */
    public float[] spectralData = new float[31];
    public boolean LAB_Command_supported = false;
    public boolean XYZ_Command_supported = false;
    public boolean isBIC = false;
    public boolean isCaran = false;
    public boolean isHeavenGold = false;
    public boolean isMontBlanc = false;
    /**
     * Reused output of every XYZtoLAB call; the L, a and b meas fields are copied from it
     * afterwards.
     */
    public SpectralToLabStructures.LAB labdata = new SpectralToLabStructures.LAB();
    public float akdSearchFloat = 0.0f;
    public float bMeasFloat = 0.0f;
    public float bkdSearchFloat = 0.0f;
    public int batteryLevel = 0;
    public int lastCalDateTime = 0;
    public int measurementCount = 0;
    public NSMutableData accumulatedData = new NSMutableData();
    public int fdCount = 0;
    public int kdFDNameIndex;
    public NSMutableData dannBuffer = new NSMutableData();
    /**
     * "???" stays in place until a parser overwrites the field; a rejected primary header puts it
     * back into kdSearchName.
     */
    public String registrationCode = "???";
    public String firmwareID = "???";
    public String deviceID = "???";
    public float LMeasFloat = 0.0f;
    public float aMeasFloat = 0.0f;
    public float LkdSearchFloat = 0.0f;
    public String oemCode = "???";
    public int fdHeaderSize = 0;
    public int fdHeaderPages = 0;
    public String kdSearchName = "???";
    public float XMeasFloat = 0.0f;
    public float YMeasFloat = 0.0f;
    public float ZMeasFloat = 0.0f;

    public enum CrnErrCodes {
        noError,
        errIllegalStartByte,
        errIllegalEndByte,
        errBadChecksum
    }

    /**
     * Resets lists and flags, zeroes the spectrum, and makes isCaran the default model until a
     * device ID says otherwise.
     */
    public CRNSensor() {
        resetFandeckArrays();
        resetConfigInfo();
        for (int i = 0; i < 31; i++) {
            this.spectralData[i] = 0.0f;
        }
        this.isCaran = true;
        this.isMontBlanc = false;
        this.isBIC = false;
        this.isHeavenGold = false;
        // iD65_10 is reached through the class, so this rewrites a shared table on each
        // construction, and every conversion in the class reads it.
        SpectralToLabStructures.flt_structIlluminant flt_structilluminant = SpectralToLab.iD65_10;
        flt_structilluminant.nStartingWaveLength = 360;
        flt_structilluminant.btStepOfWaveLength = 10;
        // 43 points from 360 nm in 10 nm steps end at 360 + 42 × 10 = 780 nm, which is wider than
        // the 400 to 700 nm spectrum, so getLabFromSpectral folds the ends.
        flt_structilluminant.nNumberOfPoints = 43;
        flt_structilluminant.arrXValues = new float[]{0.0f, 0.0f, 0.001f, 0.005f, 0.097f, 0.616f, 1.66f, 2.377f, 3.512f, 3.789f, 3.103f, 1.937f, 0.747f, 0.11f, 0.007f, 0.314f, 1.027f, 2.174f, 3.38f, 4.735f, 6.081f, 7.31f, 8.393f, 8.603f, 8.771f, 7.996f, 6.476f, 4.635f, 3.074f, 1.814f, 1.031f, 0.557f, 0.261f, 0.114f, 0.057f, 0.028f, 0.011f, 0.006f, 0.003f, 0.001f, 0.0f, 0.0f, 0.0f};
        flt_structilluminant.arrYValues = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.01f, 0.064f, 0.171f, 0.283f, 0.549f, 0.888f, 1.277f, 1.817f, 2.545f, 3.164f, 4.309f, 5.631f, 6.896f, 8.136f, 8.684f, 8.903f, 8.614f, 7.95f, 7.164f, 5.945f, 5.11f, 4.067f, 2.99f, 2.02f, 1.275f, 0.724f, 0.407f, 0.218f, 0.102f, 0.044f, 0.022f, 0.011f, 0.004f, 0.002f, 0.001f, 0.0f, 0.0f, 0.0f, 0.0f};
        flt_structilluminant.arrZValues = new float[]{0.0f, -0.001f, 0.004f, 0.02f, 0.436f, 2.808f, 7.868f, 11.703f, 17.958f, 20.358f, 17.861f, 13.085f, 7.51f, 3.743f, 2.003f, 1.004f, 0.529f, 0.271f, 0.116f, 0.03f, -0.003f, 0.001f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        flt_structilluminant.fX0 = 94.811f;
        flt_structilluminant.fY0 = 100.0f;
        flt_structilluminant.fZ0 = 107.304f;
    }

    /**
     * Empties the buffer in place, keeping the same NSMutableData object.
     */
    public void clearAccumulatingBuffer() {
        this.accumulatedData.setLength(0);
    }

    /**
     * Replaces the two-byte record count at offsets 12 and 13 with numRecords and leaves the other
     * bytes where they were; a null buffer is ignored.
     */
    public void setNumFandeckRecordsInData(int numRecords, NSMutableData nSMutableData) {
        if (nSMutableData != null) {
            NSMutableData count = new NSMutableData();
            count.appendShort((short) numRecords);
            // Old length minus the two old count bytes plus the new count bytes; for a 100-byte
            // buffer and a two-byte short this stays 100.
            int length = ((nSMutableData._bytes.length - 12) - 2) + 12 + count._bytes.length;
            byte[] joined = new byte[length];
            for (int i = 0; i < 12; i++) {
                joined[i] = nSMutableData._bytes[i];
            }
            for (int i = 0; i < count._bytes.length; i++) {
                joined[i + 12] = count._bytes[i];
            }
            int restStart = 12 + count._bytes.length;
            for (int i = 0; i < length - restStart; i++) {
                joined[i + restStart] = nSMutableData._bytes[i + 12 + 2];
            }
            nSMutableData.setBytes(joined);
        }
    }

    /**
     * Reads one search record: a name of up to 11 characters from offset 2, L, a and b floats at
     * 13, 17 and 21, the name index byte at 30, and the flag byte at 34.
     */
    public boolean getKDSearchResultsFromBufferForRecord(NSData nSData) {
        if (nSData != null) {
            String str = new String();
            byte[] bytes = nSData.bytes();
            // Stops at the first zero byte, so a name shorter than 11 characters ends at its
            // terminator.
            for (int i = 0; i < 11 && bytes[i + 2] != 0; i++) {
                str += (char) bytes[i + 2];
            }
            this.kdSearchName = str;
            this.LkdSearchFloat = nSData.getFloat(13);
            this.akdSearchFloat = nSData.getFloat(17);
            this.bkdSearchFloat = nSData.getFloat(21);
            // Signed byte, so stored values above 127 come out negative.
            this.kdFDNameIndex = nSData._bytes[30];
            if (nSData._bytes[34] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads three shorts at offsets 2, 4 and 6 into the static indices; the flag byte at offset 8
     * decides the result.
     */
    public boolean getKDSearchIndicesFromBuffer(NSData nSData) {
        if (nSData != null) {
            Log.d("NSLog: ", "getKDSearchIndicesFromBuffer: " + nSData);
            kdSearchIndex1 = nSData.getShort(2);
            kdSearchIndex2 = nSData.getShort(4);
            kdSearchIndex3 = nSData.getShort(6);
            if (nSData._bytes[8] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads up to 11 characters of firmware ID from offset 1 and up to 10 of device ID from offset
     * 12, then sets the model flags from the device ID's ending; returns true for any non-null
     * buffer.
     */
    public boolean getFirmwareIDFromBuffer(NSData nSData) {
        if (nSData != null) {
            String str = new String();
            byte[] bytes = nSData.bytes();
            for (int i = 0; i < 11 && bytes[i + 1] != 0; i++) {
                str += (char) bytes[i + 1];
            }
            this.firmwareID = str;
            String str2 = new String();
            for (int i = 0; i < 10 && bytes[i + 12] != 0; i++) {
                str2 += (char) bytes[i + 12];
            }
            this.deviceID = str2;
            // Each suffix test only ever clears isCaran, so if none matches, the value left by the
            // constructor or resetConfigInfo stays; for example "...12" sets isBIC and clears
            // isCaran.
            this.isMontBlanc = this.deviceID.endsWith("4");
            if (this.isMontBlanc) {
                this.isCaran = false;
            }
            this.isHeavenGold = this.deviceID.endsWith("8");
            if (this.isHeavenGold) {
                this.isCaran = false;
            }
            this.isBIC = this.deviceID.endsWith("12");
            if (this.isBIC) {
                this.isCaran = false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when the byte at offset 2 is nonzero.
     */
    public boolean checkForSimpleAck(NSData nSData) {
        return nSData._bytes[2] != 0;
    }

    /**
     * Returns the raw signed byte at offset 2, so values above 127 come back negative.
     */
    public int checkForSimpleAckWhiteCal(NSData nSData) {
        return nSData._bytes[2];
    }

    /**
     * Reads the fandeck count from byte 12 and the per-record header size from byte 13, works out
     * how many 256-byte pages the header spans, then refills the name, GUID and version lists.
     */
    public boolean getPrimaryHeaderDataFromBuffer(NSData nSData) {
        if (nSData != null) {
            NSRange nSRange = new NSRange();
            this.fdCount = nSData._bytes[12];
            // A count of zero or above 10 clears all fandeck state instead of parsing, but the
            // trailing flag byte is still checked.
            if (this.fdCount > 10 || this.fdCount == 0) {
                this.fdCount = 0;
                this.fdHeaderSize = 0;
                this.fdHeaderPages = 0;
                this.kdSearchName = "???";
                resetFandeckArrays();
            } else {
                nSRange.location = 2;
                nSRange.length = 10;
                getStringFromData(nSData, nSRange);
                this.fdHeaderSize = nSData._bytes[13];
                // Fixed 28 bytes plus one header per fandeck: up to 256 bytes gives one page, 257
                // to 512 gives two, and more gives three; for example 10 × 53 + 28 = 558 gives
                // three.
                int headerBytes = (this.fdCount * this.fdHeaderSize) + 28;
                int pages = (headerBytes > 256 ? 1 : 0) + 1;
                if (headerBytes > 512) {
                    pages++;
                }
                this.fdHeaderPages = pages;
                nSData.getShort(14);
                nSRange.location = 17;
                nSRange.length = 10;
                getStringFromData(nSData, nSRange);
                nSData.getShort(27);
                resetFandeckArrays();
                // Records are only parsed when the header fits one page or the buffer already
                // holds at least 512 bytes; otherwise the lists stay empty after the reset.
                if (this.fdHeaderPages <= 1 || nSData._bytes.length >= 512) {
                    for (int i = 0; i < this.fdCount; i++) {
                        // Records use a fixed 53-byte stride from offset 30: a 10-byte name at
                        // +30, a 40-byte GUID at +40 and a short version at +80.
                        int record = i * 53;
                        nSRange.location = record + 30;
                        nSRange.length = 10;
                        this.fdNames.array.add(getStringFromData(nSData, nSRange));
                        nSRange.location = record + 40;
                        nSRange.length = 40;
                        this.fdGUIDs.array.add(getStringFromData(nSData, nSRange));
                        this.fdVersions.array.add(Integer.valueOf(nSData.getShort(record + 80)));
                    }
                }
            }
            // The completion flag is the buffer's last byte, wherever the records end.
            if (nSData._bytes[nSData._bytes.length - 1] == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean getMeasurementCountDataFromBuffer(NSData nSData) {
        if (nSData != null) {
            this.measurementCount = nSData.getInt(2);
            if (nSData._bytes[6] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 31 floats from offset 6, 4 bytes apart, fill spectralData; the flag is the byte straight
     * after them, at 6 + 31 × 4 = 130.
     */
    public boolean getSpectralDataFromBuffer(NSData nSData) {
        if (nSData != null) {
            int i = 6;
            for (int i2 = 0; i2 < 31; i2++) {
                this.spectralData[i2] = nSData.getFloat(i);
                i += 4;
            }
            // The spectrum is already stored even when this returns false.
            if (nSData._bytes[i] == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean getLabDataFromBuffer(NSData nSData) {
        if (nSData != null) {
            nSData.getInt(2);
            this.LMeasFloat = nSData.getFloat(6);
            this.aMeasFloat = nSData.getFloat(10);
            this.bMeasFloat = nSData.getFloat(14);
            if (nSData._bytes[18] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads X, Y and Z floats at 6, 10 and 14, converts them to Lab against the illuminant's
     * reference white, and returns the flag from byte 18.
     */
    public boolean getXYZDataFromBuffer(NSData nSData, boolean z) {
        if (nSData != null) {
            nSData.getInt(2);
            this.XMeasFloat = nSData.getFloat(6);
            this.YMeasFloat = nSData.getFloat(10);
            this.ZMeasFloat = nSData.getFloat(14);
            boolean flagSet = nSData._bytes[18] == 1;
            SpectralToLabStructures.flt_structIlluminant flt_structilluminant = SpectralToLab.iD65_10;
            SpectralToLabStructures.XYZ xyz = new SpectralToLabStructures.XYZ();
            SpectralToLabStructures.XYZ xyz2 = new SpectralToLabStructures.XYZ();
            xyz.X = this.XMeasFloat;
            xyz.Y = this.YMeasFloat;
            xyz.Z = this.ZMeasFloat;
            xyz2.X = flt_structilluminant.fX0;
            xyz2.Y = flt_structilluminant.fY0;
            xyz2.Z = flt_structilluminant.fZ0;
            // The measured XYZ goes in unscaled, whereas getLabFromSpectral divides its sums by
            // 100 before the same call.
            SpectralToLab.XYZtoLAB(xyz, xyz2, this.labdata);
            this.LMeasFloat = this.labdata.L;
            this.aMeasFloat = this.labdata.a;
            this.bMeasFloat = this.labdata.b;
            if (z && this.DANN_coefficients_available && this.dannBuffer != null) {
                int length = this.dannBuffer._bytes.length;
            }
            // The result depends only on the flag byte; the Lab fields are updated either way.
            return flagSet;
        }
        return false;
    }

    /**
     * Reads the calibration time as an int at offset 2; the flag sits much further on, at byte 42.
     */
    public boolean getLastCalTimeFromBuffer(NSData nSData) {
        if (nSData != null) {
            this.lastCalDateTime = nSData.getInt(2);
            if (nSData._bytes[42] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a buffer whose first byte is -64 updates batteryLevel, but any non-null buffer returns
     * true.
     */
    public boolean getStatusInfoFrom(NSData nSData) {
        if (nSData != null) {
            byte[] bArr = nSData._bytes;
            if (bArr[0] == -64) {
                this.batteryLevel = bArr[4];
            }
            return true;
        }
        return false;
    }

    /**
     * Only a buffer whose first byte is -59 is parsed; other buffers return false and leave the
     * flags unchanged.
     */
    public boolean getConfigInfoFrom(NSData nSData) {
        if (nSData != null) {
            byte[] bArr = nSData._bytes;
            if (bArr[0] == -59) {
                // Each capability counts as present only when its byte is exactly 1; any other
                // value clears it.
                if (bArr[2] == 1) {
                    this.LAB_Command_supported = true;
                } else {
                    this.LAB_Command_supported = false;
                }
                if (bArr[6] == 1) {
                    this.DANN_coefficients_available = true;
                } else {
                    this.DANN_coefficients_available = false;
                }
                if (bArr[7] == 1) {
                    this.XYZ_Command_supported = true;
                } else {
                    this.XYZ_Command_supported = false;
                }
                // The text of at most 10 characters from byte 12 is read but not kept.
                String str = new String();
                byte[] bytes = nSData.bytes();
                for (int i = 0; i < 10 && bytes[12 + i] != 0; i++) {
                    str += (char) bytes[12 + i];
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Copies at most length bytes from location, one char per byte, stopping at the first zero
     * byte; the range must lie inside the buffer.
     */
    public String getStringFromData(NSData nSData, NSRange nSRange) {
        String str = new String();
        int i = nSRange.length;
        byte[] bytes = nSData.bytes();
        for (int i2 = 0; i2 < i && bytes[nSRange.location + i2] != 0; i2++) {
            str += (char) bytes[nSRange.location + i2];
        }
        return str;
    }

    public void resetConfigInfo() {
        this.LAB_Command_supported = false;
        this.DANN_coefficients_available = false;
        this.XYZ_Command_supported = false;
        this.batteryLevel = 0;
        this.isCaran = true;
        this.isMontBlanc = false;
        this.isBIC = false;
        this.isHeavenGold = false;
    }

    /**
     * Lists that exist are cleared in place rather than replaced, so references held elsewhere see
     * them empty.
     */
    public final void resetFandeckArrays() {
        if (this.fdNames == null) {
            this.fdNames = new NSMutableArray();
        } else {
            this.fdNames.array.clear();
        }
        if (this.fdGUIDs == null) {
            this.fdGUIDs = new NSMutableArray();
        } else {
            this.fdGUIDs.array.clear();
        }
        if (this.fdVersions == null) {
            this.fdVersions = new NSMutableArray();
        } else {
            this.fdVersions.array.clear();
        }
    }

    /**
     * Decodes a frame of start byte 2, two nibble bytes per data byte, two checksum nibble bytes
     * and end byte 3; the output buffer is set only on noError and is untouched otherwise.
     */
    public static CrnErrCodes dataBytesFrom(NSData nSData, NSMutableData nSMutableData) {
        // A frame of n data bytes has 2n + 5 bytes, so (2n + 5 − 4) / 2 gives back n by integer
        // division.
        int length = ((nSData._bytes.length - 2) - 2) / 2;
        NSMutableData decoded = new NSMutableData();
        if (nSData._bytes[0] != 2) {
            return CrnErrCodes.errIllegalStartByte;
        }
        byte[] bArr = nSData._bytes;
        int position = 1;
        long sum = 0;
        for (int i = 0; i < length; i++) {
            // Only the low four bits of each encoded byte count: the first gives the high nibble,
            // the second the low nibble.
            byte high = (byte) ((bArr[position] & 15) << 4);
            position++;
            byte value = (byte) ((bArr[position] & 15) | high);
            sum += value;
            decoded.appendByte(value);
            position++;
        }
        byte checksumHigh = (byte) ((bArr[position] & 15) << 4);
        // Summing signed bytes and keeping the low 8 bits gives the same value as an unsigned sum
        // mod 256, matching packageCommandFrom.
        if (((byte) (sum & 255)) != ((byte) (checksumHigh | (bArr[position + 1] & 15)))) {
            return CrnErrCodes.errBadChecksum;
        }
        if (bArr[position + 2] != 3) {
            return CrnErrCodes.errIllegalEndByte;
        }
        // The checksum is tested before the end byte, so a frame with both faults reports
        // errBadChecksum.
        nSMutableData.setData(decoded);
        return CrnErrCodes.noError;
    }

    /**
     * Builds the frame that dataBytesFrom reads; for payload {0x12, 0x34} the output is 2, 0x31,
     * 0x32, 0x33, 0x34, then checksum 0x46 as 0x34, 0x36, then 3, which is 2n + 5 = 7 bytes.
     */
    public static NSData packageCommandFrom(NSData nSData) {
        int length = nSData._bytes.length;
        NSMutableData nSMutableData = new NSMutableData();
        nSMutableData.appendByte((byte) 2);
        long sum = 0;
        for (int i = 0; i < length; i++) {
            byte b = nSData._bytes[i];
            sum += b;
            // The arithmetic shift can bring in sign bits, but the & 15 keeps only the high
            // nibble, and OR 48 places each nibble in a byte between 48 and 63.
            nSMutableData.appendByte((byte) (((b >> 4) & 15) | 48));
            nSMutableData.appendByte((byte) ((b & 15) | 48));
        }
        // Signed bytes add as negative values, but the low 8 bits still equal the unsigned sum mod
        // 256.
        long checksum = sum & 255;
        nSMutableData.appendByte((byte) (((checksum >> 4) & 15) | 48));
        nSMutableData.appendByte((byte) ((checksum & 15) | 48));
        nSMutableData.appendByte((byte) 3);
        return nSMutableData.copy();
    }

    /**
     * Pages are counted from 1 and are 256 bytes long: page i, length i2 sends i2 bytes starting
     * at (i − 1) × 256, so page 2 with 256 bytes sends bytes 256 to 511.
     */
    public static NSData msgWriteToFlashMemoryPage(NSMutableData nSMutableData, int i, int i2) {
        NSMutableData nSMutableData2 = new NSMutableData();
        nSMutableData2.appendByte((byte) 141);
        nSMutableData2.appendByte((byte) (i >> 8));
        nSMutableData2.appendByte((byte) (i & 255));
        nSMutableData2.appendByte((byte) (i2 >> 8));
        nSMutableData2.appendByte((byte) (i2 & 255));
        // The page number and length go first as high byte then low byte, after the command byte.
        nSMutableData2.appendData(nSMutableData.subdataWithRange(NSRange.NSMakeRange((i - 1) * 256, i2)));
        return packageCommandFrom(nSMutableData2);
    }

    /**
     * Only the isHeavenGold model is smoothed; the array is replaced by the one returned, so a
     * later getLabFromSpectral uses the smoothed values.
     */
    public void applyWolverineSmoothingToSpectralData() {
        if (this.isHeavenGold) {
            Context context = DCIShared.shared().context;
            this.spectralData = WolverineWrapper.smoothSpectral(this.spectralData);
        }
    }

    /**
     * Works out tristimulus sums by weighting each of the 31 samples with the illuminant point at
     * the same wavelength, folding extra illuminant points at either end into the first or last
     * sample, then converts to Lab.
     */
    public void getLabFromSpectral() {
        float[] fArr = this.spectralData;
        SpectralToLabStructures.flt_structIlluminant flt_structilluminant = SpectralToLab.iD65_10;
        float[] fArr2 = new float[31];
        System.arraycopy(fArr, 0, fArr2, 0, 31);
        int i2 = 31;
        short s = flt_structilluminant.nStartingWaveLength;
        byte b = flt_structilluminant.btStepOfWaveLength;
        float f2 = 0.0f;
        int i3 = 0;
        float f3 = 0.0f;
        float f4 = 0.0f;
        int i4 = 0;
        // With the constructor's table, i5 = (400 − 360) / 10 = 4, so points 0 to 4 scale sample
        // 0; then i4 = 5 and i3 = 1, with 30 samples left.
        if (400 > s) {
            // Illuminant points below 400 nm are folded into the first spectral sample
            int i5 = (400 - s) / b;
            float[] fArr3 = flt_structilluminant.arrXValues;
            float f5 = fArr3[i5];
            float[] fArr4 = flt_structilluminant.arrYValues;
            float f6 = fArr4[i5];
            float[] fArr5 = flt_structilluminant.arrZValues;
            float f7 = fArr5[i5];
            for (int i6 = 0; i6 < i5; i6++) {
                f5 += fArr3[i6];
                f6 += fArr4[i6];
                f7 += fArr5[i6];
            }
            f4 = 0.0f + (fArr2[0] * f5);
            f3 = 0.0f + (fArr2[0] * f6);
            f2 = 0.0f + (fArr2[0] * f7);
            i4 = i5 + 1;
            i3 = 1;
            i2--;
        } else if (400 < s) {
            // If the illuminant starts above 400 nm, the first samples have no weight and are
            // skipped, and i4 stays 0.
            i3 = (s - 400) / b;
            i2 -= i3;
        }
        int i7 = flt_structilluminant.nNumberOfPoints;
        byte b2 = flt_structilluminant.btStepOfWaveLength;
        int i8 = b2 * (i7 - 1);
        int i9 = flt_structilluminant.nStartingWaveLength;
        // 360 + 420 = 780 > 700, so the tail is folded into sample 30 and one more sample is
        // dropped from the main loop.
        if (i9 + i8 > 700) {
            // Illuminant points above 700 nm are folded into the last spectral sample
            float f8 = 0.0f;
            float f9 = 0.0f;
            float f10 = 0.0f;
            // Starts at 5 + 30 − 1 = 34, the point at 700 nm, and sums points 34 to 42.
            for (int i10 = i4 + i2 - 1; i10 < flt_structilluminant.nNumberOfPoints; i10++) {
                f10 += flt_structilluminant.arrXValues[i10];
                f9 += flt_structilluminant.arrYValues[i10];
                f8 += flt_structilluminant.arrZValues[i10];
            }
            f4 += fArr2[30] * f10;
            f3 += fArr2[30] * f9;
            f2 += fArr2[30] * f8;
            i2--;
        }
        // With the default table this runs 29 times, pairing illuminant points 5 to 33 with
        // samples 1 to 29, so each illuminant point is used exactly once.
        for (int i11 = 0; i11 < i2; i11++) {
            f4 += flt_structilluminant.arrXValues[i4 + i11] * fArr2[i3 + i11];
            f3 += flt_structilluminant.arrYValues[i4 + i11] * fArr2[i3 + i11];
            f2 += flt_structilluminant.arrZValues[i4 + i11] * fArr2[i3 + i11];
        }
        SpectralToLabStructures.XYZ xyz = new SpectralToLabStructures.XYZ();
        SpectralToLabStructures.XYZ xyz2 = new SpectralToLabStructures.XYZ();
        // The sums are scaled by 1/100 before conversion against the table's reference white.
        xyz.X = f4 / 100.0f;
        xyz.Y = f3 / 100.0f;
        xyz.Z = f2 / 100.0f;
        xyz2.X = flt_structilluminant.fX0;
        xyz2.Y = flt_structilluminant.fY0;
        xyz2.Z = flt_structilluminant.fZ0;
        SpectralToLabStructures.LAB lab = this.labdata;
        SpectralToLab.XYZtoLAB(xyz, xyz2, lab);
        this.LMeasFloat = this.labdata.L;
        this.aMeasFloat = this.labdata.a;
        this.bMeasFloat = this.labdata.b;
    }
}
