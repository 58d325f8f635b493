/*
 * Handles one data-received event on the UI thread. It reads the proxy's input, reassembles frames
 * split across packets, and converts a complete frame with CRNSensor.dataBytesFrom. It then
 * dispatches on the leading byte or the command byte at index 1. Each branch parses the payload
 * into the shared CRNSensor, then issues the next request through caranLib.self, so every reply
 * drives the next step of the running status, calibration, measurement, Dann, fandeck header,
 * download or KD search sequence. The g-prefixed fields on DCICaranLib are the shared state that
 * picks each next step and decides what is reported to the delegate.
 */
package com.lannolor;

import android.util.Log;

import com.brsp.Brsp;

import java.util.Arrays;

public class DataReceivedRunnable implements Runnable {
    private final BrspProxyCallback callback;
    private final Brsp obj;

    public DataReceivedRunnable(BrspProxyCallback callback, Brsp obj) {
        this.callback = callback;
        this.obj = obj;
    }

    @Override
    public void run() {
        // An event whose input buffer is already empty does nothing.
        if (obj._inputBuffer.size() > 0) {
            Log.d("brsp", "NSLog: onDataReceived object address: " + System.identityHashCode(callback.owner.self));

            final DCICaranLib.CrnMeasurementMode crmmodeMeasureLabPlusSpectral = DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusSpectral;
            final DCICaranLib.CrnMeasurementMode crmmodeMeasureLabOnly = DCICaranLib.CrnMeasurementMode.modeMeasureLabOnly;
            final DCICaranLib.CrnMeasurementMode crmmodeMeasureLabPlusMatch = DCICaranLib.CrnMeasurementMode.modeMeasureLabPlusMatch;

            // The library is reached through the proxy's delegate. Any arriving data cancels a
            // pending disconnection timer.
            DCICaranLib caranLib = ((DCICaranLib.CBrspProxyDelegate) callback.owner.delegate).caranLib;
            if (caranLib.disconnectionTimer != null) {
                caranLib.disconnectionTimer.invalidate();
                caranLib.disconnectionTimer = null;
            }

            // One read returns whatever has arrived since the last read, which may be a whole
            // frame, its start, a middle piece or its end.
            NSData nsData = caranLib.brspObject.readBytes();
            byte[] readResult = nsData._bytes;
            byte firstCommand = readResult[0];
            byte lastCommand = readResult[readResult.length - 1];
            // A response is framed by 0x02 ... 0x03 and may arrive split over several packets.
            boolean isCompleteResponse = (firstCommand == 2 && lastCommand == 3);
            // Example: packets [02 A B], [C D] and [E 03]. The first clears the accumulator and
            // stores itself. The second is appended as a middle piece. The third is appended and
            // the accumulated five bytes become the frame. A packet cannot be both start and end
            // here, since that case is already complete.
            boolean isStartOfMultiPacket = false;
            boolean isEndOfMultiPacket = false;
            if (!isCompleteResponse) {
                isStartOfMultiPacket = (firstCommand == 2);
                isEndOfMultiPacket = (lastCommand == 3);

            }
            if (isStartOfMultiPacket) {
                // A new start discards any partial frame left from before, so a frame whose end
                // never arrived does not leak into the next one.
                caranLib.crnSensor.clearAccumulatingBuffer();
                caranLib.crnSensor.accumulatedData.appendData(nsData);
            }
            if (!isCompleteResponse && !isStartOfMultiPacket && !isEndOfMultiPacket) {
                caranLib.crnSensor.accumulatedData.appendData(nsData);
            }

            if (!isStartOfMultiPacket && isEndOfMultiPacket) {
                caranLib.crnSensor.accumulatedData.appendData(nsData);
                isCompleteResponse = true;
                // From here nsData is the whole accumulated frame. The accumulator itself is
                // emptied only when the next start packet arrives.
                nsData = caranLib.crnSensor.accumulatedData;
            }

            if (isCompleteResponse) {
                NSMutableData converted = new NSMutableData();
                // Any error code other than noError drops the converted bytes. The frame then goes
                // to the failure branch at the end.
                CRNSensor.CrnErrCodes errCode = CRNSensor.dataBytesFrom(nsData, converted);
                NSData convertedData = converted.copy();
                if (!(errCode == CRNSensor.CrnErrCodes.noError))
                    convertedData = null;

                if (convertedData != null && convertedData._bytes.length > 0) {
                    byte[] data = convertedData._bytes;

                    // A button press needs only the leading byte 0xC6, so a one-byte payload
                    // qualifies. Every other type needs at least two bytes.
                    boolean isButtonPress = (data[0] == (byte) 0xC6);
                    boolean isStatusInfoResponse = false;
                    boolean isMeasureCommandAck = false;
                    boolean isCalAckOutsideCalibration = false;
                    boolean isLabDataResponse = false;
                    boolean isXYZDataResponse = false;
                    boolean isSpectralDataResponse = false;
                    boolean isMeasurementCountResponse = false;
                    boolean isConfigInfoResponse = false;
                    boolean isFirmwareIDResponse = false;
                    boolean isLastCalTimeResponse = false;
                    boolean isWhiteCalAck = false;
                    boolean isKDSearchIndicesResponse = false;
                    boolean isDannPageResponse = false;
                    boolean isFandeckHeaderResponse = false;
                    boolean isFlashPageAck = false;
                    boolean isKDSearchResultResponse = false;
                    boolean whiteCalPassed = false;

                    if (data.length > 1) {
                        byte command = data[1];
                        // Some types are keyed on the leading byte (0xC0, 0xC5, 0xC2), the rest on
                        // the command byte. Config info, firmware ID and measurement count also
                        // need exact lengths of 82, 22 and 7 bytes. Several flags can be true at
                        // once, and the order of the else-if chain below decides which wins.
                        isStatusInfoResponse = (data[0] == (byte) 0xC0);
                        isMeasureCommandAck = (command == (byte) 0x85);
                        isCalAckOutsideCalibration = (command == (byte) 0x92 && !caranLib.gInCalibrationSequence);
                        isLabDataResponse = (command == (byte) 0x95);
                        isXYZDataResponse = (command == (byte) 0xA1);
                        isSpectralDataResponse = (command == (byte) 0x94);
                        isMeasurementCountResponse = (command == (byte) 0x80 && data.length == 7);
                        isConfigInfoResponse = (data[0] == (byte) 0xC5 && data.length == 82);
                        isFirmwareIDResponse = (data[0] == (byte) 0xC2 && data.length == 22);
                        isLastCalTimeResponse = (command == (byte) 0x93);
                        isWhiteCalAck = (command == (byte) 0x92);
                        isKDSearchIndicesResponse = (command == (byte) 0x96);
                        isDannPageResponse = (command == (byte) 0x9E);
                        isFandeckHeaderResponse = (command == (byte) 0x8E);
                        isKDSearchResultResponse = (command == (byte) 0x9A);
                        isFlashPageAck = (command == (byte) 0x8D);

                        if (isWhiteCalAck) {
                            // Results: 0 or less fails, 1 passes, above 1 passes with a warning.
                            // For example, 2 sets both whiteCalPassed and gWhiteCalWarning.
                            int whiteCalResult = caranLib.crnSensor.checkForSimpleAckWhiteCal(convertedData);
                            whiteCalPassed = whiteCalResult > 0;
                            caranLib.gWhiteCalWarning = whiteCalResult > 1;
                        }
                    }

                    // Measure acks (0x85), 0x92 outside calibration and button presses skip the
                    // response branches and go to the measurement start in the else branch. Any
                    // other frame takes the first matching branch below.
                    if (!isButtonPress && !isMeasureCommandAck && !isCalAckOutsideCalibration) {
                        if (isLabDataResponse) {
                            // After Lab data, spectral is measured first if enabled. Otherwise a
                            // KD search runs in Lab-plus-match mode. Otherwise the last
                            // calibration time is requested, whose reply closes the measurement.
                            if (caranLib.crnSensor.getLabDataFromBuffer(convertedData)) {
                                if (caranLib.gSpectralEnabled) {
                                    caranLib.self.crnMeasureSpectral();
                                } else if (caranLib.gMeasurementMode == crmmodeMeasureLabPlusMatch) {
                                    caranLib.self.crnDoKDSearch();
                                } else {
                                    caranLib.self.crnGetLastCalTime();
                                }
                            }
                        } else if (isXYZDataResponse) {
                            if (caranLib.crnSensor.getXYZDataFromBuffer(convertedData, true)) {
                                caranLib.self.crnGetLastCalTime();
                            }
                        } else if (isSpectralDataResponse) {
                            if (caranLib.crnSensor.getSpectralDataFromBuffer(convertedData)) {
                                CRNSensor crnSensor = caranLib.crnSensor;
                                // Devices that are neither MontBlanc nor BIC smooth the spectrum
                                // and compute Lab (HeavenGold), or run a KD search or finish.
                                // MontBlanc and BIC compute Lab from the spectrum and finish.
                                if (!crnSensor.isMontBlanc && !crnSensor.isBIC) {
                                    if (crnSensor.isHeavenGold) {
                                        crnSensor.applyWolverineSmoothingToSpectralData();
                                        caranLib.crnSensor.getLabFromSpectral();
                                        caranLib.self.crnGetLastCalTime();
                                    } else if (caranLib.gMeasurementMode == crmmodeMeasureLabPlusMatch) {
                                        caranLib.self.crnDoKDSearch();
                                    } else {
                                        caranLib.self.crnGetLastCalTime();
                                    }
                                } else {
                                    crnSensor.getLabFromSpectral();
                                    caranLib.self.crnGetLastCalTime();
                                }
                            }
                        } else if (isMeasurementCountResponse) {
                            // During the status sequence each reply requests the next item: status
                            // info, then Dann pages if coefficients exist, then measurement count,
                            // config info and firmware ID. After that come serial data, the
                            // fandeck header or the last calibration time. A failed parse issues
                            // no further request.
                            if (caranLib.crnSensor.getMeasurementCountDataFromBuffer(convertedData)) {
                                caranLib.gMeasurementCount = caranLib.crnSensor.measurementCount;
                                if (caranLib.gInStatusSequence) {
                                    caranLib.self.crnGetConfigInfo();
                                }
                            }
                        } else if (isStatusInfoResponse) {
                            if (caranLib.crnSensor.getStatusInfoFrom(convertedData)) {
                                if (caranLib.gInStatusSequence) {
                                    if (caranLib.crnSensor.DANN_coefficients_available) {
                                        if (!caranLib.gInDannSequence) {
                                            caranLib.gInDannSequence = true;
                                        }
                                        caranLib.self.crnGetDann();
                                    } else {
                                        caranLib.self.crnGetMeasurementCount();
                                    }
                                }
                            }
                        } else if (isConfigInfoResponse) {
                            if (caranLib.crnSensor.getConfigInfoFrom(convertedData)) {
                                if (caranLib.gInStatusSequence) {
                                    caranLib.self.crnGetFirmwareID();
                                }
                            }
                        } else if (isFirmwareIDResponse) {
                            if (caranLib.crnSensor.getFirmwareIDFromBuffer(convertedData)) {
                                if (caranLib.gInStatusSequence) {
                                    CRNSensor crnSensor = caranLib.crnSensor;
                                    // The firmware reply fixes gMeasurementMode for the device
                                    // type: Lab only for MontBlanc and BIC, Lab plus spectral for
                                    // HeavenGold, Lab plus match otherwise.
                                    if (crnSensor.isMontBlanc) {
                                        caranLib.gMeasurementMode = crmmodeMeasureLabOnly;
                                        caranLib.self.crnGetLastCalTime();
                                    } else if (crnSensor.isHeavenGold) {
                                        caranLib.gMeasurementMode = crmmodeMeasureLabPlusSpectral;
                                        caranLib.self.crnGetSerialData();
                                    } else if (crnSensor.isBIC) {
                                        caranLib.gMeasurementMode = crmmodeMeasureLabOnly;
                                        caranLib.self.crnGetSerialData();
                                    } else {
                                        caranLib.gMeasurementMode = crmmodeMeasureLabPlusMatch;
                                        caranLib.self.crnGetFandeckHeader();
                                    }
                                }
                            }
                        } else if (isLastCalTimeResponse) {
                            if (caranLib.crnSensor.getLastCalTimeFromBuffer(convertedData)) {
                                // Without a delegate, the time is parsed but no sequence flag
                                // changes.
                                if (caranLib.delegate != null) {
                                    caranLib.gHoursSinceLastCalibration = caranLib.self.getHoursSinceLastCalibration();
                                    boolean inStatusSequence = caranLib.gInStatusSequence;
                                    //    Here is where the status sequence finishes
                                    if (inStatusSequence && !caranLib.gInMeasurementSequence && !caranLib.gInCalibrationSequence) {
                                        caranLib.gInStatusSequence = false;
                                        caranLib.delegate.didConnectToDevice(caranLib.activePeripheral);

                                        CRNSensor crnSensor = caranLib.crnSensor;
                                        // Spectral use is chosen once connected. MontBlanc and
                                        // HeavenGold use it only without the Lab command;
                                        // HeavenGold then also sets gInstrumentMode 1. BIC uses it
                                        // only without the XYZ command. isCaran clears it last,
                                        // overriding the earlier tests.
                                        if (crnSensor.isMontBlanc || crnSensor.isHeavenGold) {
                                            if (crnSensor.LAB_Command_supported) {
                                                caranLib.gSpectralEnabled = false;
                                            } else {
                                                caranLib.gSpectralEnabled = true;
                                                if (crnSensor.isHeavenGold)
                                                    caranLib.gInstrumentMode = 1;
                                            }
                                        }

                                        if (crnSensor.isBIC) {
                                            if (crnSensor.XYZ_Command_supported) {
                                                caranLib.gSpectralEnabled = false;
                                            } else {
                                                caranLib.gSpectralEnabled = true;
                                            }
                                        }
                                        if (caranLib.crnSensor.isCaran) caranLib.gSpectralEnabled = false;
                                    } else if (inStatusSequence && caranLib.gInCalibrationSequence) {
                                        caranLib.gInStatusSequence = false;
                                        caranLib.gInCalibrationSequence = false;
                                        caranLib.delegate.didPassCalibrationWithWarning(caranLib.gWhiteCalWarning);
                                        caranLib.gWhiteCalWarning = false;
                                    } else if (caranLib.gInMeasurementSequence) {
                                        caranLib.gInStatusSequence = false;
                                        caranLib.gInMeasurementSequence = false;

                                        double returnedL = caranLib.crnSensor.LMeasFloat;
                                        double returneda = caranLib.crnSensor.aMeasFloat;
                                        double returnedb = caranLib.crnSensor.bMeasFloat;

                                        // The three matches come from caranLib.matches, filled
                                        // when the KD search result replies finish.
                                        if (caranLib.gMeasurementMode == crmmodeMeasureLabPlusMatch) {
                                            caranLib.delegate.didReceiveMeasurement(returnedL, returneda, returnedb, caranLib.matches[0], caranLib.matches[1], caranLib.matches[2]);
                                        } else {
                                            caranLib.delegate.didReceiveMeasurement(returnedL, returneda, returnedb);
                                        }
                                        if (caranLib.gSpectralEnabled && caranLib.gMeasurementMode == crmmodeMeasureLabPlusSpectral)
                                            caranLib.delegate.didReceiveMeasurement(caranLib.self.spectralData());

                                        // gHasWarnedCalibration limits the uncalibrated callback
                                        // to once. Nothing in this class resets it.
                                        if (caranLib.self.needsCalibration() && !caranLib.gHasWarnedCalibration) {
                                            caranLib.delegate.didBecomeUncalibrated();
                                            caranLib.gHasWarnedCalibration = true;
                                        }
                                    }
                                }
                            }
                        } else if (isWhiteCalAck) {
                            // A pass continues to the last calibration time, which ends
                            // calibration. A fail ends the calibration and status flags at once.
                            // With no delegate, neither happens.
                            if (caranLib.delegate != null) {
                                if (whiteCalPassed) {
                                    caranLib.self.crnGetLastCalTime();
                                } else {
                                    caranLib.gInStatusSequence = false;
                                    caranLib.gInCalibrationSequence = false;
                                    caranLib.delegate.didFailCalibration();
                                }
                            }
                        } else if (isKDSearchIndicesResponse) {
                            // The indices reply clears earlier results and starts fetching matches
                            // one at a time through the 0x9A branch below.
                            if (caranLib.crnSensor.getKDSearchIndicesFromBuffer(convertedData)) {
                                caranLib.self.resetKDSearchResults();
                                caranLib.self.crnGetNextKDSearchResult();
                            }
                        } else if (isDannPageResponse) {
                            // The page payload is not parsed here. After gDANNPage is reset to 0,
                            // replies for pages 0 to 5 each request the next page. The reply for
                            // page 6 ends the Dann reads, seven pages in all, and the status
                            // sequence continues with the measurement count.
                            if (caranLib.gDANNPage == 6) {
                                caranLib.gDANNPage = 0;
                                caranLib.gInDannSequence = false;
                                caranLib.self.crnGetMeasurementCount();
                            } else {
                                caranLib.gDANNPage += 1;
                                caranLib.self.crnGetDann();
                            }
                        } else if (isFandeckHeaderResponse) {
                            // Example with fdHeaderPages 3. The page-1 reply is parsed, stored
                            // whole minus its trailing byte, and page 2 is requested. The page-2
                            // reply adds bytes from index 2 without its trailing byte, unparsed,
                            // and requests page 3. The page-3 reply adds bytes from index 2 to the
                            // end, and the combined buffer is parsed as the full header. A
                            // one-page header is parsed and finished at once.
                            int headerPage = caranLib.gFandeckHeaderPage;
                            boolean isFirstHeaderPage = headerPage == 1;
                            boolean isLastHeaderPage;
                            if (headerPage > 1) {
                                isLastHeaderPage = headerPage == caranLib.crnSensor.fdHeaderPages;

                                // Pages before the last one carry a trailing byte that is not part of the header.
                                int len = convertedData._bytes.length - 2;
                                if (!isLastHeaderPage) {
                                    len = len - 1;
                                }

                                if (len > 0) {
                                    NSData appendCombinedData = convertedData.subdataWithRange(NSRange.NSMakeRange(2, len));

                                    caranLib.gCombinedHeaderData.appendData(appendCombinedData);
                                }

                                // On the last page the combined bytes replace convertedData, so
                                // the parse below sees the whole header rather than the last page
                                // alone.
                                if (isLastHeaderPage) {
                                    convertedData = NSData.dataWithBytes(caranLib.gCombinedHeaderData.bytes());
                                }
                            } else {
                                isLastHeaderPage = true;
                            }

                            // Middle pages are only collected; the header is parsed on the first and last page.
                            boolean headerAccepted = !(isFirstHeaderPage || isLastHeaderPage)
                                    || caranLib.crnSensor.getPrimaryHeaderDataFromBuffer(convertedData);
                            // A rejected header issues no further request, and the page counter
                            // stays where it was.
                            if (headerAccepted) {
                                int fdHeaderPages = caranLib.crnSensor.fdHeaderPages;
                                if (fdHeaderPages > 1) {
                                    caranLib.gFandeckHeaderPage += 1;

                                    if (caranLib.gFandeckHeaderPage <= fdHeaderPages) {

                                        // Page 1 is added only once it was accepted and more pages
                                        // are known to follow. Its first two bytes are kept,
                                        // unlike on later pages.
                                        if (caranLib.gFandeckHeaderPage == 2) {
                                            caranLib.gCombinedHeaderData.appendData(convertedData.subdataWithRange(NSRange.NSMakeRange(0, convertedData._bytes.length - 1)));
                                        }
                                        caranLib.self.crnGetFandeckHeader();
                                        // Returning here skips the final-page step while pages
                                        // remain, even though page 1 was flagged as last above.
                                        return;
                                    }
                                }

                                if (isLastHeaderPage) {
                                    // The counter is rewound to 1 only when pages were combined,
                                    // ready for the next header read.
                                    if (caranLib.gCombinedHeaderData._bytes.length > 0) {
                                        caranLib.gCombinedHeaderData.setLength(0);
                                        caranLib.gFandeckHeaderPage = 1;
                                    }
                                    if (caranLib.gInStatusSequence) {
                                        caranLib.self.crnGetLastCalTime();
                                    } else if (caranLib.gInFandeckDownloadSequence) {
                                        caranLib.gInFandeckDownloadSequence = false;
                                        // A header read that ends a download reports success with
                                        // the running byte total.
                                        caranLib.delegate.didCompleteFandeckDownloadWithBytesTransferred(caranLib.gDLBytesTransferred, true);
                                    }
                                }
                            }
                        } else if (isFlashPageAck) {
                            // An ack during a rewrite only re-reads the fandeck header. Otherwise
                            // the chunk's size is counted and the download continues.
                            if (caranLib.crnSensor.checkForSimpleAck(convertedData)) {
                                if (caranLib.gInFandeckDownloadRewrite) {
                                    caranLib.gInFandeckDownloadRewrite = false;
                                    caranLib.self.crnGetFandeckHeader();
                                } else {
                                    caranLib.gDLBytesTransferred += caranLib.gDLThisChunkSize;

                                    if (caranLib.delegate != null) {
                                        int curChunkIndex = caranLib.gDLCurChunkIndex;
                                        if (curChunkIndex > 4) {
                                            // Eight colors per chunk after the four header chunks
                                            // (colour records start at byte 1024)
                                            caranLib.gDLNumColors = (curChunkIndex - 4) * 8;

                                            // Example: chunk index 7 gives (7 - 4) * 8 = 24
                                            // colours. If gDLTotalColors is 20, it is capped to
                                            // 20.
                                            if (caranLib.gDLNumColors > caranLib.gDLTotalColors)
                                                caranLib.gDLNumColors = caranLib.gDLTotalColors;
                                        }
                                        caranLib.delegate.didFandeckDownloadForChunk(curChunkIndex, caranLib.gDLNumChunks, caranLib.gDLNumColors, caranLib.gDLTotalColors);
                                    }
                                    // gDLCurChunkIndex is not changed in this class. With
                                    // gDLNumChunks 10, indexes up to 9 request the next page and
                                    // index 10 finishes the download.
                                    if (caranLib.gDLCurChunkIndex <= (caranLib.gDLNumChunks - 1)) {
                                        caranLib.self.crnDoNextFlashPageDownload();
                                    } else {
                                        caranLib.self.crnFinishFandeckDownload();
                                    }
                                }
                            } else {

                                // A rejected ack ends both download flags and reports failure with
                                // the bytes transferred so far.
                                caranLib.gInFandeckDownloadSequence = false;
                                caranLib.gInFandeckDownloadRewrite = false;

                                caranLib.delegate.didCompleteFandeckDownloadWithBytesTransferred(caranLib.gDLBytesTransferred, false);
                            }
                        } else if (isKDSearchResultResponse) {
                            CRNSensor crnSensor = caranLib.crnSensor;
                            // Each result fills slot gKDSearchIndex - 1. Both names are written as
                            // 12 zero-padded bytes, one per char, so longer names are cut at 12
                            // and each char keeps only its low 8 bits.
                            if (crnSensor.getKDSearchResultsFromBufferForRecord(convertedData)) {
                                byte[] nameBytes = new byte[12];
                                String kdSearchName = caranLib.crnSensor.kdSearchName;
                                for (int i = 0; i <= 11; i++) {
                                    nameBytes[i] = 0;
                                }
                                for (int i = 0; i < Math.min(kdSearchName.length(), nameBytes.length); i++) {
                                    nameBytes[i] = (byte) kdSearchName.charAt(i);
                                }
                                System.arraycopy(nameBytes, 0, caranLib.gInternalFDMatches[caranLib.gKDSearchIndex - 1].name, 0, 12);

                                CRNSensor nameSensor = caranLib.crnSensor;
                                int fdNameIndex = nameSensor.kdFDNameIndex;
                                // An index outside fdNames gives an empty name, leaving fdname all
                                // zero.
                                String fdName = (fdNameIndex >= 0 && fdNameIndex < nameSensor.fdNames.array.size())
                                        ? (String) nameSensor.fdNames.array.get(fdNameIndex) : "";
                                for (int i = 0; i <= 11; i++) {
                                    nameBytes[i] = 0;
                                }
                                for (int i = 0; i < Math.min(fdName.length(), nameBytes.length); i++) {
                                    nameBytes[i] = (byte) fdName.charAt(i);
                                }
                                System.arraycopy(nameBytes, 0, caranLib.gInternalFDMatches[caranLib.gKDSearchIndex - 1].fdname, 0, 12);

                                DCICaranLib.InternalFDMatch[] internalMatches = caranLib.gInternalFDMatches;
                                int searchIndex = caranLib.gKDSearchIndex;
                                CRNSensor searchSensor = caranLib.crnSensor;
                                internalMatches[searchIndex - 1].theL = searchSensor.LkdSearchFloat;
                                internalMatches[searchIndex - 1].theA = searchSensor.akdSearchFloat;
                                internalMatches[searchIndex - 1].theB = searchSensor.bkdSearchFloat;

                                // Three matches are collected before the results are published.
                                if (searchIndex <= 2) {
                                    // gKDSearchIndex is not advanced in this class. The reply at
                                    // index 3 publishes slots 0 to 2.
                                    caranLib.self.crnGetNextKDSearchResult();
                                } else {
                                    // Each published match is cleared and then copied from its
                                    // internal slot, so no bytes from an earlier search remain.
                                    for (int i = 0; i < 3; i++) {
                                        Arrays.fill(caranLib.matches[i].name, (byte) 0);
                                        Arrays.fill(caranLib.matches[i].fdname, (byte) 0);
                                        System.arraycopy(caranLib.gInternalFDMatches[i].name, 0, caranLib.matches[i].name, 0,
                                                caranLib.gInternalFDMatches[i].name.length);
                                        System.arraycopy(caranLib.gInternalFDMatches[i].fdname, 0, caranLib.matches[i].fdname, 0,
                                                caranLib.gInternalFDMatches[i].fdname.length);
                                        DCICaranLib.FandeckMatch[] matches = caranLib.matches;
                                        matches[i].l = caranLib.gInternalFDMatches[i].theL;
                                        matches[i].a = caranLib.gInternalFDMatches[i].theA;
                                        matches[i].b = caranLib.gInternalFDMatches[i].theB;

                                        // Color difference to the measured sample; the result is not kept.
                                        CRNSensor measSensor = caranLib.crnSensor;
                                        float dL = measSensor.LMeasFloat - matches[i].l;
                                        float da = measSensor.aMeasFloat - matches[i].a;
                                        float db = measSensor.bMeasFloat - matches[i].b;
                                        double sumSquares = Math.pow(da, 2.0) + Math.pow(dL, 2.0);
                                        Math.pow((float) (Math.pow(db, 2.0) + sumSquares), 0.5);
                                    }
                                    caranLib.self.crnGetLastCalTime();
                                }
                            }
                        }
                    } else {
                        // A button press is ignored while another sequence is running.
                        if (isButtonPress) {
                            if (caranLib.gInStatusSequence || caranLib.gInMeasurementSequence || caranLib.gInCalibrationSequence
                                    || caranLib.gInFandeckDownloadSequence) {
                                return;
                            }
                        }
                        // A measure ack, a 0x92 outside calibration or an idle button press starts
                        // a measurement sequence here. For the acks this happens even while
                        // another sequence is running.
                        caranLib.gInMeasurementSequence = true;
                        if (caranLib.delegate != null) {
                            caranLib.delegate.didGetButtonPress();
                        }
                        CRNSensor crnSensor = caranLib.crnSensor;
                        // BIC measures XYZ when supported, otherwise spectral. Other devices that
                        // are neither MontBlanc nor HeavenGold measure Lab. MontBlanc and
                        // HeavenGold measure Lab when supported, otherwise spectral.
                        if (!crnSensor.isMontBlanc && !crnSensor.isHeavenGold) {
                            if (crnSensor.isBIC) {
                                if (crnSensor.XYZ_Command_supported) {
                                    caranLib.self.crnMeasureXYZ();
                                } else {
                                    caranLib.self.crnMeasureSpectral();
                                }
                            } else {
                                caranLib.self.crnMeasureLab();
                            }
                        } else if (crnSensor.LAB_Command_supported) {
                            caranLib.self.crnMeasureLab();
                        } else {
                            caranLib.self.crnMeasureSpectral();
                        }
                    }
                } else {
                    Log.d("NSLog: ", "LIB: Completed response but false converted data! errcode = " + errCode);
                    // A bad frame during status fails calibration, abandons the Dann read, or
                    // fails the connection. Outside status only a fandeck download is ended;
                    // measurement and other flags stay as they are.
                    if (caranLib.gInStatusSequence) {
                        caranLib.gInStatusSequence = false;
                        if (caranLib.gInCalibrationSequence) {
                            caranLib.gInCalibrationSequence = false;
                            caranLib.delegate.didFailCalibration();

                        } else if (caranLib.gInDannSequence) {
                            // Status is set again because the status sequence continues without
                            // the remaining Dann pages.
                            caranLib.gInStatusSequence = true;
                            caranLib.gInDannSequence = false;
                            caranLib.gDANNPage = 0;
                            caranLib.self.crnGetMeasurementCount();

                        } else {
                            caranLib.self.setConnected(false);
                            caranLib.delegate.didFailToConnectToDevice(caranLib.activePeripheral);
                        }
                    } else {
                        if (caranLib.gInFandeckDownloadSequence) {
                            caranLib.gInFandeckDownloadSequence = false;
                            caranLib.gInFandeckDownloadRewrite = false;

                            caranLib.delegate.didCompleteFandeckDownloadWithBytesTransferred(caranLib.gDLBytesTransferred, false);
                        }
                    }
                }
            }
        }
    }
}
