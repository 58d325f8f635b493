/*
 * Drives a colour sensor over a Brsp Bluetooth serial link: scanning for peripherals, connecting
 * with a timeout, and sending framed command bytes for status, measurement, calibration, fandeck
 * search and fandeck upload. Each command is built as bytes, wrapped by
 * CRNSensor.packageCommandFrom or msgWriteToFlashMemoryPage, and written by sendBluetoothCommand,
 * while the gIn...Sequence flags mark which multi-step exchange is under way. Results and
 * connection events go to the CaranProtocol delegate, and timer tasks hand their work to the UI
 * thread through DCIShared.runOnUiThread. A fandeck upload starts in downloadFandeck, advances one
 * flash page per crnDoNextFlashPageDownload call, and ends with crnFinishFandeckDownload resending
 * page 1.
 */
package com.lannolor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.brsp.Brsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DCICaranLib {

	/**
	 * Callbacks to the app; in the shown code only didReceiveListOfVisibleDevices,
	 * didDisconnectFromDevice and didStartFandeckDownloadForTotalChunks are called, and each call
	 * is skipped while delegate is null.
	 */
	public interface CaranProtocol {
        public void didFailToConnectToDevice(BluetoothDevice periperal);
        public void didConnectToDevice(BluetoothDevice peripheral);
        public void didDisconnectFromDevice();
        public void didReceiveListOfVisibleDevices(ArrayList<BluetoothDevice> deviceArray);
        public void didReceiveMeasurement(double L, double a, double b);
        public void didReceiveMeasurement(double L, double a, double b, FandeckMatch m1, FandeckMatch m2, FandeckMatch m3);
        public void didReceiveMeasurement(NSMutableArray spectralValues);
        public void didPassCalibrationWithWarning(boolean calWarning);
        public void didFailCalibration();
        public void didBecomeUncalibrated();
        public void didStartFandeckDownloadForTotalChunks(int totalChunks);
        public void didFandeckDownloadForChunk(int bytesTransferred, int thisChunkSize, int totalBytes, int remaining);
        public void didCompleteFandeckDownloadWithBytesTransferred(long bytesTransferred, boolean blockingError);
        public void didGetButtonPress();
    }

    /**
     * gMeasurementMode holds one of these and starts at modeMeasureLabPlusMatch.
     */
    public enum CrnMeasurementMode {
        modeMeasureLabOnly,
        modeMeasureLabPlusMatch,
        modeMeasureLabPlusSpectral,
    };
    /**
     * Static, so it can be built without a lib instance; name and fdname are fixed 12-byte
     * buffers, and bytes past a copied label stay zero.
     */
    public static class FandeckMatch
    {
        public byte [] name = new byte[12];
        public byte [] fdname = new byte[12];
        public float l;
        public float a;
        public float b;
    };
    /**
     * Not static, so every instance belongs to a lib; the three in gInternalFDMatches are created
     * by field initialisers and refilled by resetKDSearchResults.
     */
    public class InternalFDMatch
    {
        public byte [] name = new byte[12];
        public byte [] fdname = new byte[12];
        public float theL;
        public float theA;
        public float theB;
    };
    /**
     * Set to this at the start of the constructor, so each self.x call reaches this same object;
     * it is null only before that.
     */
    public DCICaranLib self = null;
    public CaranProtocol delegate;
    public CrnMeasurementMode gMeasurementMode = CrnMeasurementMode.modeMeasureLabPlusMatch;
    /**
     * Filled during a scan; ScanResultRunnable hands its array to the delegate.
     */
    public NSMutableArray foundPeripherals;
    /**
     * Holds 31 entries: 0.0 Doubles from the constructor, replaced by Floats each time
     * spectralData finds sensor data.
     */
    public NSMutableArray gSpectralValues;
    public BluetoothDevice activePeripheral;
    /**
     * Holds only the most recently scheduled timer; connectToDevice and disconnectFromDevice each
     * overwrite it.
     */
    public NSTimer disconnectionTimer;
    public String gSDKVersion;
    public boolean gSpectralEnabled = false;
    public int gMeasurementCount = 0;
    /**
     * needsCalibration tests count > 200 and hours > 24; the start value -1 never passes the hours
     * test.
     */
    public int gHoursSinceLastCalibration=-1;
    public boolean gHasWarnedCalibration = false;
    public boolean gWhiteCalWarning = false;
    /**
     * When true, the next disconnection report is swallowed and the flag is cleared, so only one
     * report is ever skipped per setting.
     */
    public boolean gSilentDisconnection = false;

    /**
     * Pages are numbered from 1: the index is raised before use, so the 0 left by downloadFandeck
     * sends page 1 first.
     */
    public final void crnDoNextFlashPageDownload()
    {
        gDLCurChunkIndex++;
        gDLThisChunkSize = 256;
        // For 3 colours the data is 1120 bytes, giving 5 chunks with a last size of 96, so page 5
        // sends 96 bytes; for 8 colours (1280 bytes) the remainder is 0 and page 5 keeps 256.
        if (gDLCurChunkIndex==gDLNumChunks) {
            if (gDLLastChunkSize>0) {
                gDLThisChunkSize = gDLLastChunkSize;
            }
        }
        NSData dataObj = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, gDLCurChunkIndex, gDLThisChunkSize);
        self.sendBluetoothCommand(dataObj);
    }

    /**
     * Lays the fandeck out as flash pages and starts writing them: page 1 holds the header with one
     * entry (name, GUID and version) from byte 28, the colour count at 12 left 0 until
     * crnFinishFandeckDownload writes it; from byte 1024 each colour is a 32-byte record of name,
     * L, a, b and fandeck index.
     */
    public void downloadFandeck(CRNFandeck fandeck)
    {
        int numColors = fandeck.fandeckColors.size();
        // Little-endian so the colour floats are stored low byte first; the absolute puts below
        // never move the position, and every byte not written stays zero. Ten colours give 1344
        // bytes.
        ByteBuffer flash = ByteBuffer.allocate(1024 + 32 * numColors).order(ByteOrder.LITTLE_ENDIAN);
        // The library name goes to offset 0 as well as into the header entry at 28.
        putText(flash, 0, fandeck.libName, 10);
        flash.put(10, (byte)1);
        flash.put(11, (byte)53);
        putText(flash, 28, fandeck.libName, 10);
        putText(flash, 38, fandeck.GUID, 40);
        for (int i = 0; i < numColors; i++) {
            CRNFandeckColor color = fandeck.fandeckColors.get(i);
            // Colour 2 starts at 1024 + 64 = 1088; its name takes bytes 0 to 10, the floats bytes
            // 11 to 22, and bytes 23 to 31 stay zero.
            int record = 1024 + 32 * i;
            putText(flash, record, color.name, 11);
            flash.putFloat(record + 11, color.L).putFloat(record + 15, color.a).putFloat(record + 19, color.b);
        }
        gFandeckData = new NSMutableData();
        gFandeckData.setBytes(flash.array());
        gNumFandeckRecords = numColors;
        gDLTotalColors = numColors;
        // Rounds up: 1120 bytes give (1120 + 255) / 256 = 5 chunks.
        gDLNumChunks = (flash.capacity() + 255) / 256;
        gDLLastChunkSize = flash.capacity() % 256;
        gDLCurChunkIndex = 0;
        gDLBytesTransferred = 0;
        gDLNumColors = 0;
        // Marks the upload as running; cleanupConnectionWithNotification clears it if the link is
        // dropped.
        gInFandeckDownloadSequence = true;
        if (delegate != null) {
            delegate.didStartFandeckDownloadForTotalChunks(gDLNumChunks);
        }
        crnDoNextFlashPageDownload();
    }

    /**
     * Copies at most length bytes of text to location; the rest stays zero.
     */
    private static void putText(ByteBuffer buffer, int location, String text, int length)
    {
        // Uses the platform default charset, so a multi-byte character can be cut off at the
        // limit, and text of exactly length bytes gets no zero after it; null text throws.
        byte [] bytes = text.getBytes();
        for (int i = 0; i < Math.min(bytes.length, length); i++) {
            buffer.put(location + i, bytes[i]);
        }
    }

    /**
     * Sends command 0x92 with the local date and time packed in the same layout
     * getHoursSinceLastCalibration decodes: seconds in bits 0 to 5, minutes 6 to 11, hours 12 to
     * 16, day 17 to 21, month 22 to 25, year 26 to 31.
     */
    public final void crnTakeRawMeasurement()
    {
        long timeStamp = 0;
        int hrs, mins, secs, yp2k, month, daynr;

        Calendar calendar = Calendar.getInstance();

        // Fits the 6-bit year field only for years 2000 to 2063.
        yp2k = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH counts from 0, so one is added to store months 1 to 12.
        month = calendar.get(Calendar.MONTH) + 1;
        daynr = calendar.get(Calendar.DAY_OF_MONTH);
        hrs = calendar.get(Calendar.HOUR_OF_DAY);
        mins = calendar.get(Calendar.MINUTE);
        secs = calendar.get(Calendar.SECOND);

        // At 10:30:15 the low 17 bits come to 15 + (30 << 6) + (10 << 12) = 15 + 1920 + 40960 =
        // 42895.
        timeStamp |= (long)secs << 0;

        // pack date and time into one word: year-2000, month, day, hours, minutes, seconds
        timeStamp |= (long)daynr << (17+0);
        timeStamp |= (long)month << 22;
        timeStamp |= (long)yp2k << 26;
        timeStamp |= (long)hrs << 12;
        timeStamp |= (long)mins << 6;

        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x92);
        data.appendByte((byte)0);
        // Only the low 32 bits are sent, lowest byte first; the year at bit 26 still fits in them.
        data.appendByte((byte)( timeStamp & 0xFF));
        data.appendByte((byte)((timeStamp>>8) & 0xFF));
        data.appendByte((byte)((timeStamp>>16) & 0xFF));
        data.appendByte((byte)((timeStamp>>24) & 0xFF));

        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data));
    }

    /**
     * Takes the raw measurement inside a calibration sequence; its ack and the last calibration
     * time end it in didPassCalibrationWithWarning or didFailCalibration.
     */
    public void calibrateDevice()
    {
        // cleanupConnectionWithNotification clears both flags if the link drops mid-sequence.
        gInStatusSequence = true;
        gInCalibrationSequence = true;
        crnTakeRawMeasurement();
    }

    /**
     * The only channel sendBluetoothCommand writes to; commands are dropped while it is null, and
     * every disconnect path sets it back to null.
     */
    public BrspProxy brspObject;

    public CBCentralManager cbCentral;
    /**
     * Built in a field initialiser with this; the constructor then attaches it to cbCentral.
     */
    public CBCentralManager.CBCentralManagerDelegate centralManagerDelegate = new CBCentralManagerDelegate(this);

    /**
     * The lib's delegate for its central manager; the scan callback records found peripherals in
     * caranLib.
     */
    public static class CBCentralManagerDelegate implements CBCentralManager.CBCentralManagerDelegate {
        public final DCICaranLib caranLib;

        public CBCentralManagerDelegate(DCICaranLib caranLib) {
            this.caranLib = caranLib;
        }
    }

    /**
     * The lib's delegate for its BrspProxy; the callback runnables reach the lib through caranLib.
     */
    public abstract static class CBrspProxyDelegate implements BrspProxy.BrspProxyDelegate {
        public final DCICaranLib caranLib;

        public CBrspProxyDelegate(DCICaranLib caranLib) {
            this.caranLib = caranLib;
        }
    }

    /**
     * Runs on the timer thread and only posts a ScanResultRunnable, so stopScan and the delegate
     * call run on the UI thread.
     */
    public static class ScanTimerTask extends TimerTask
    {
        public final DCICaranLib lib;

        public ScanTimerTask(DCICaranLib lib)
        {
            this.lib = lib;
        }

        @Override
        public void run()
        {
            DCIShared.runOnUiThread(new ScanResultRunnable(this));
        }
    }

    /**
     * Stops the scan, then passes the delegate the live list behind foundPeripherals through a raw
     * cast, not a copy.
     */
    public static class ScanResultRunnable implements Runnable
    {
        public final ScanTimerTask task;

        public ScanResultRunnable(ScanTimerTask task)
        {
            this.task = task;
        }

        @Override
        public void run()
        {
            DCICaranLib lib = task.lib;
            lib.cbCentral.stopScan();
            if (lib.delegate != null)
                lib.delegate.didReceiveListOfVisibleDevices((ArrayList) lib.foundPeripherals.array);
        }
    }

    /**
     * Fired 10 seconds after connectToDevice; it posts CloseConnectionRunnable rather than closing
     * from the timer thread.
     */
    public static class DisconnectionTimerTask extends TimerTask
    {
        public final DCICaranLib lib;

        public DisconnectionTimerTask(DCICaranLib lib)
        {
            this.lib = lib;
        }

        @Override
        public void run()
        {
            DCIShared.runOnUiThread(new CloseConnectionRunnable(lib));
        }
    }

    /**
     * Runs on the UI thread, posted by DisconnectionTimerTask, to close the link and report the
     * disconnection.
     */
    public static class CloseConnectionRunnable implements Runnable
    {
        public final DCICaranLib lib;

        public CloseConnectionRunnable(DCICaranLib lib)
        {
            this.lib = lib;
        }

        @Override
        public void run()
        {
            lib.self.sendDisconnectEventAndCloseTheConnection();
        }
    }

    public DCICaranLib(BluetoothManager mgr, Context context) {
        self = this;
        // Stores the context that connectToDevice later passes to the Brsp connect call.
        DCIShared.shared().context = context;

        // Initialize our Bluetooth object
        cbCentral = new CBCentralManager(mgr);
        cbCentral.delegate = centralManagerDelegate;
        foundPeripherals = new NSMutableArray();
        crnSensor = new CRNSensor();
        gSDKVersion = String.valueOf(1.3);
        gCombinedHeaderData = new NSMutableData();

        // Fills matches with placeholder labels and values: L is 30, 60, 90 and a and b are 0, 10,
        // 20 for i = 0, 1, 2. The labels take 8 and 9 bytes, within the 12-byte buffers.
        for (int i=0; i<=2; i++) {
            String definedName = "Record "+ i;
            String definedFDName = "Fandeck "+ i;
            byte [] bytesName = definedName.getBytes();
            byte [] bytesFDName = definedFDName.getBytes();
            System.arraycopy(bytesName, 0, (this.matches[i].name), 0, bytesName.length);
            System.arraycopy(bytesFDName, 0, (this.matches[i].fdname), 0, bytesFDName.length);
            (this.matches[i].l) = 30 * ( i + 1 );
            (this.matches[i].a) = 20*i*.5f;
            (this.matches[i].b) = 20*i*.5f;
        }
        // gInternalFDMatches already exists here because field initialisers run before the
        // constructor body.
        resetKDSearchResults();

        // Create our spectral value array
        gSpectralValues = new NSMutableArray();
        // 31 zeros, the same count spectralData later copies in.
        for (int i=0; i<31; i++) {
            gSpectralValues.array.add(0.0);
        }
    }

    /**
     * Scans for the given number of seconds, then ScanTimerTask reports the peripherals found.
     */
    public void scanForDevices(int seconds) {
        // foundPeripherals keeps what it already holds; the timer reports the list after the given
        // seconds.
        cbCentral.bluetoothAdapter.startLeScan(cbCentral.mLeScanCallback);
        NSTimer.scheduledTimerWithTimeInterval(seconds, new ScanTimerTask(this));
    }

    /**
     * Opens a Brsp link to the peripheral. Unless it connects first, the disconnection timer
     * closes it and reports the disconnection.
     */
    public void connectToDevice(BluetoothDevice peripheral) {
        activePeripheral = peripheral;
        // A new proxy per connection, wired to cbCentral and to brspProxyDelegate before connect
        // is called.
        cbCentral.brspProxy = new BrspProxy(peripheral);
        cbCentral.brspProxy.centralManager = cbCentral;
        cbCentral.brspProxy.delegate = brspProxyDelegate;
        // Scheduled before connect so the 10-second close still fires if the connection never
        // reports back.
        disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(10, new DisconnectionTimerTask(this));
        cbCentral.brspProxy.brspObject.connect(DCIShared.shared().context, peripheral);
    }

    /**
     * Closes the lib's link now, then 2 seconds later on the UI thread clears activePeripheral and
     * reports the disconnection unless gSilentDisconnection is set.
     */
    public void disconnectFromDevice(){
        if(brspObject != null) {
            brspObject.disconnect();
            brspObject = null;
        }
        // cbCentral.brspProxy is only set by connectToDevice, so it is touched only while a
        // peripheral is recorded.
        if(activePeripheral !=null){
            cbCentral.brspProxy.disconnect();
        }
        disconnectionTimer = NSTimer.scheduledTimerWithTimeInterval(2, new TimerTask() {
            @Override
            public void run() {
                DCIShared.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Here is main thread.
                        if (DCICaranLib.this.self.activePeripheral != null) {
                            DCICaranLib.this.self.activePeripheral = null;
                        }
                        if (DCICaranLib.this.self.brspObject != null) {
                            Log.d("NSLog: ", "sendDisconnectEventAndCloseTheConnection");
                            DCICaranLib.this.self.brspObject.disconnect();
                            DCICaranLib.this.self.brspObject = null;
                        }
                        if (DCICaranLib.this.self.delegate != null) {
                            // The silent flag is used up here, so the next disconnection is
                            // reported again.
                            if (DCICaranLib.this.self.gSilentDisconnection) {
                                DCICaranLib.this.self.gSilentDisconnection = false;
                            } else {
                                DCICaranLib.this.self.delegate.didDisconnectFromDevice();
                            }
                        }
                    }

                });
            }
        });
    }

    /**
     * Must run on the UI thread, where CloseConnectionRunnable calls it. Same steps as the timer
     * body in disconnectFromDevice.
     */
    void sendDisconnectEventAndCloseTheConnection() {
        if (activePeripheral != null) {
            activePeripheral = null;
        }
        if (brspObject != null) {
            Log.d("NSLog: ", "sendDisconnectEventAndCloseTheConnection");
            brspObject.disconnect();
            brspObject = null;
        }
        if (delegate != null) {
            // Clearing it means a silent setting covers one disconnection only.
            if (gSilentDisconnection) {
                gSilentDisconnection = false;
            } else {
                delegate.didDisconnectFromDevice();
            }
        }
    }

    /**
     * Resets every sequence flag and the KD search state before closing, so a new connection
     * starts with no stale sequence.
     */
    void cleanupConnectionWithNotification(boolean notify) {
        gInCalibrationSequence = false;
        gWhiteCalWarning = false;
        gInStatusSequence = false;
        gInDannSequence = false;
        gInMeasurementSequence = false;
        gHasWarnedCalibration = false;
        gInFandeckDownloadSequence = false;
        gInFandeckDownloadRewrite = false;
        // Cleared first so it stays false unless the branch below sets it from notify.
        gSilentDisconnection = false;
        resetKDSearchResults();
        if (brspObject != null) {
            Log.d("NSLog: ", "cleanupConnectionWithNotification");
            brspObject.disconnect();
            brspObject = null;
        }
        if (activePeripheral != null) {
            // without notification the coming disconnection is not reported to the delegate
            gSilentDisconnection = !notify;
            cbCentral.brspProxy.disconnect();
        }
    }

    /**
     * setConnected(false) drops the link without reporting the disconnection.
     */
    void setConnected(boolean connected) {
        // setConnected(true) does nothing.
        if (!connected) {
            cleanupConnectionWithNotification(false);
        }
    }

    /**
     * Runs when the link drops: resets the sequence state and reports the disconnection, unless it
     * was meant to be silent.
     */
    void clearState() {
        // Saved because the cleanup call clears it; with silent true it is restored, so the report
        // below is skipped and the flag cleared.
        boolean silent = gSilentDisconnection;
        cleanupConnectionWithNotification(true);
        gSilentDisconnection = silent;
        sendDisconnectEventAndCloseTheConnection();
    }

    /**
     * On open, and only with a delegate set, resets config info and the DANN paging state, then
     * sends 0x80 with 4 while marking the status sequence as running.
     */
    public BrspProxy.BrspProxyDelegate brspProxyDelegate = new CBrspProxyDelegate(this) {
        @Override
        public void brspOpenStatusChanged(BrspProxy brspProxy, boolean open) {
            if (DCICaranLib.this.delegate != null && open) {
                self.gInStatusSequence = true;
                self.crnSensor.resetConfigInfo();
                self.gDANNPage = 0;
                self.crnSensor.dannBuffer.setLength(0);
                self.gInDannSequence = false;
                NSMutableData data = new NSMutableData();
                data.appendByte((byte)0x80);
                data.appendByte((byte)4);
                self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
            }
        }
    };

    /**
     * The 0x80 commands differ only in their second byte: 0, 1, 4 and 9 in the shown code.
     */
    public final void crnGetMeasurementCount()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x80);
        data.appendByte((byte)9);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
    }

    void crnStartStatusSequence()
    {
        gInStatusSequence = true;
        self.crnGetMeasurementCount();
    }

    void crnGetConfigInfo()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x80);
        data.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
    }

    void crnGetFirmwareID()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x80);
        data.appendByte((byte)1);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data));
    }

    /**
     * The HeavenGold and BIC step of the status sequence. No serial data is read here, so the
     * sequence goes on to the last calibration time.
     */
    void crnGetSerialData()
    {
        crnGetLastCalTime();
    }

    void crnGetLastCalTime()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x93);
        data.appendByte((byte)0xFF);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
    }

    void crnMeasureLab()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x95);
        data.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
    }

    void crnMeasureXYZ()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0xA1);
        data.appendByte((byte)0);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
    }

    void crnMeasureSpectral()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x94);
        // modes 1..8 are sent offset by 99, any other mode as 0
        data.appendByte((byte)(gInstrumentMode >= 1 && gInstrumentMode <= 8 ? gInstrumentMode + 99 : 0));
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data.copy()));
    }

    void crnDoKDSearch()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x96);
        // The last measured L, a and b from crnSensor are sent in that order after the 0x96 byte.
        data.appendFloat(crnSensor.LMeasFloat);
        data.appendFloat(crnSensor.aMeasFloat);
        data.appendFloat(crnSensor.bMeasFloat);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data));
    }

    void crnGetDann()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x9E);
        // The page is cast to one byte, so page 256 would be sent as 0.
        data.appendByte((byte)gDANNPage);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data));
    }

    void crnGetFandeckHeader()
    {
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x8E);
        short page = (short)gFandeckHeaderPage;
        // Page and page size go high byte first, unlike the little-endian offset in
        // crnGetNextKDSearchResult: page 1 is 00 01, size 256 is 01 00.
        data.appendByte((byte)(page >> 8));
        data.appendByte((byte)(page & 0xFF));
        short pageSize = (short)256;
        data.appendByte((byte)(pageSize >> 8));
        data.appendByte((byte)(pageSize & 0xFF));
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data));
    }

    void crnGetNextKDSearchResult()
    {
        // Raised before use, so after resetKDSearchResults the first call asks for result 1; any
        // index above 2 uses kdSearchIndex3.
        gKDSearchIndex++;
        int recordIndex = gKDSearchIndex == 1 ? CRNSensor.kdSearchIndex1
                : gKDSearchIndex == 2 ? CRNSensor.kdSearchIndex2 : CRNSensor.kdSearchIndex3;
        NSMutableData data = new NSMutableData();
        data.appendByte((byte)0x9A);
        // read 32 bytes at offset 1024 + 32 * recordIndex
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Record 5 is read from 5 * 32 + 1024 = 1184, the same layout downloadFandeck writes.
        buffer.putInt(recordIndex * 32 + 1024);
        data.appendBytes(buffer.array());
        data.appendShort((short)32);
        self.sendBluetoothCommand(CRNSensor.packageCommandFrom(data));
    }

    void crnFinishFandeckDownload()
    {
        // Page 1 is rewritten in full (256 bytes) after crnSensor.setNumFandeckRecordsInData has
        // been given the record count and the fandeck data.
        gInFandeckDownloadRewrite = true;
        crnSensor.setNumFandeckRecordsInData(gNumFandeckRecords, gFandeckData);
        NSData dataObj = CRNSensor.msgWriteToFlashMemoryPage(gFandeckData, 1, 256);
        self.sendBluetoothCommand(dataObj);
    }

    int getHoursSinceLastCalibration()
    {
        Calendar calendar = new GregorianCalendar();
        int lastCalDateTime = crnSensor.lastCalDateTime;
        // Clears every field first so milliseconds and time zone leftovers do not shift the
        // result.
        calendar.clear();
        // packed as year-2000:6 | month:4 | day:5 | hours:5 | minutes:6 | seconds:6
        calendar.set((lastCalDateTime >> 26) + 2000, ((lastCalDateTime & 0x3FFFFFF) >> 22) - 1,
                (lastCalDateTime & 0x3FFFFF) >> 17, (lastCalDateTime & 0x1FFFF) >> 12,
                (lastCalDateTime & 0xFFF) >> 6, lastCalDateTime & 0x3F);
        long elapsed = Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis();
        // Truncates toward zero: 90 minutes give 1, and a calibration time in the future gives a
        // negative value.
        return (int) TimeUnit.HOURS.convert(elapsed, TimeUnit.MILLISECONDS);
    }

    public boolean needsCalibration() {
        // False with no peripheral; 201 measurements or 25 hours give true, while exactly 200 or
        // 24 do not.
        return activePeripheral != null && (gMeasurementCount > 200 || gHoursSinceLastCalibration > 24);
    }

    public final void resetKDSearchResults()
    {
        // Zeroed so the next crnGetNextKDSearchResult asks for the first result again.
        gKDSearchIndex = 0;
        for (int i=0; i<=2; i++) {
            String definedName = "Record "+ i;
            String definedFDName = "Fandeck "+ i;
            byte [] bytesName = definedName.getBytes();
            byte [] bytesFDName = definedFDName.getBytes();
            // Same placeholder labels as the constructor puts in matches, but with zero L, a and
            // b.
            System.arraycopy(bytesName, 0, (this.gInternalFDMatches[i].name), 0, bytesName.length);
            System.arraycopy(bytesFDName, 0, (this.gInternalFDMatches[i].fdname), 0, bytesFDName.length);
            this.gInternalFDMatches[i].theL = 0;
            this.gInternalFDMatches[i].theA = 0;
            this.gInternalFDMatches[i].theB = 0;
        }
    }

    public final void sendBluetoothCommand(NSData data){
        // Empty commands and commands sent while brspObject is null are dropped without notice.
        if(brspObject != null && data.bytes().length>0){
            Brsp brsp = brspObject.brspObject;
            if (brsp.getBrspMode() != 1) {
                brsp.setBrspMode(1);
            }
            Log.d("NSLog: ", "BrspProxy: writeBytes: " + data.toString());
            // Both buffers are cleared before each write, so any unread input is thrown away.
            brspObject.brspObject.clearInputBuffer();
            brspObject.brspObject.clearOutputBuffer();
            brspObject.brspObject.writeBytes(data.bytes());
        }
    }
    /// The following members are the state variables used to navigate the
    /// asynchronous CBPeripheral command-response sequences
    /// On initial connection, we are in the Status state
    public boolean gInStatusSequence = false;
    /**
     * crnGetFandeckHeader sends this page number.
     */
    public int gFandeckHeaderPage = 1;
    /**
     * Set to an empty buffer by the constructor.
     */
    public NSMutableData gCombinedHeaderData = null;

    // used for downloading the DANN info
    public int gDANNPage = 0;
    public boolean gInDannSequence = false;

    // tracks the current instrument mode
    public int gInstrumentMode = 0;

    public boolean gInMeasurementSequence = false;
    public boolean gInCalibrationSequence = false;
    public boolean gInFandeckDownloadSequence = false;
    public boolean gInFandeckDownloadRewrite = false;

    /// Fandeck data and chunking parameters
    public NSMutableData gFandeckData;
    public int gNumFandeckRecords;
    public int gDLNumChunks = 0;
    public int gDLThisChunkSize = 0;
    public int gDLLastChunkSize = 0;
    public int gDLCurChunkIndex = 0;
    public long gDLBytesTransferred = 0;
    /**
     * downloadFandeck sets this to 0 when an upload starts.
     */
    public int gDLNumColors = 0;
    public int gDLTotalColors = 0;

    /// results from last KDSearch
    public InternalFDMatch [] gInternalFDMatches = {new InternalFDMatch(), new InternalFDMatch(), new InternalFDMatch()};
    public FandeckMatch [] matches = {new FandeckMatch(), new FandeckMatch(), new FandeckMatch()};
    public int gKDSearchIndex = 0;
    public CRNSensor crnSensor;

    /**
     * Returns null when crnSensor has no spectral data; otherwise it refills and returns the
     * shared gSpectralValues, so an earlier result changes too. The sensor array must hold at
     * least 31 values.
     */
    public NSMutableArray spectralData() {
        float []gSampleData = crnSensor.spectralData;
        if (gSampleData != null) {
            // copy the 31 spectral values into the array
            gSpectralValues.array.clear();
            for (int i=0; i<31; i++) {
                float val = gSampleData[i];
                gSpectralValues.array.add(val);
            }
            return gSpectralValues;
        }
        return null;
    }
}
