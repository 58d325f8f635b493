/*
 * Tests downloadFandeck with CaranExample.smallFandeck: the progress and completion callbacks, the
 * record count left in flash, the header read back, and a download whose page writes the
 * instrument refuses.
 */
package com.lannolor;

import static org.junit.Assert.assertEquals;

import com.lannolor.example.CaranExample;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

public class FandeckDownloadTest extends InstrumentFixture {
    @Test
    public void aDownloadWritesEveryPageThenTheCountAndReadsTheHeaderBack() throws InterruptedException {
        connect();
        lib.downloadFandeck(CaranExample.smallFandeck());
        printer.waitFor("didCompleteFandeckDownloadWithBytesTransferred");
        // 1344 = 1024 + 10 records × 32 bytes, which is the flash offset just past the last
        // record.
        assertEquals("didCompleteFandeckDownloadWithBytesTransferred 1344 true", printer.lines.get(printer.lines.size() - 1));
        // 1344 bytes span six 256-byte pages: 1344 / 256 = 5.25, rounded up.
        assertEquals(1, printer.count("didStartFandeckDownloadForTotalChunks 6"));
        assertEquals(6, printer.count("didFandeckDownloadForChunk"));
        // Pages 1 to 4 hold no records, so no colours are sent through page 4. Page 5, bytes 1024
        // to 1279, holds 256 / 32 = 8 of them.
        assertEquals(1, printer.count("didFandeckDownloadForChunk 4 of 6, colours 0 of 10"));
        assertEquals(1, printer.count("didFandeckDownloadForChunk 5 of 6, colours 8 of 10"));
        assertEquals(10, ByteBuffer.wrap(instrument.flash).order(ByteOrder.LITTLE_ENDIAN).getShort(12));
        assertEquals(Collections.singletonList("Spring 26"), lib.crnSensor.fdNames.array);
    }

    @Test
    public void aRefusedPageEndsTheDownloadWithFalse() throws InterruptedException {
        connect();
        instrument.refusePages = true;
        lib.downloadFandeck(CaranExample.smallFandeck());
        // The instrument answers the page write with flag 0, so the download ends at 0 bytes and
        // false before any chunk callback.
        printer.waitFor("didCompleteFandeckDownloadWithBytesTransferred 0 false");
        assertEquals(0, printer.count("didFandeckDownloadForChunk"));
    }
}
