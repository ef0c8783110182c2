/*
 * Stand-in for a network printer and scanner (a device these machines lack): the scanner behind one scanner
 * connection (BJNP app mode, port 8612), answering the binary commands of the app's ScannerCommand. A command is
 * 16 bytes [opcode, 0x20, ...] (SETPARAMS 72); every good reply starts with the ACK 06 06 00 00 00 00 00 00, a
 * refusal is the NAK 15 15 00 ... (the reason then comes from GETERROR as SCSI-style sense data), a busy scanner
 * answers 14 14 00 <state>.
 *   F3 GETSTATUS      ACK + 16: [8] feeder (01 platen only, 03 ADF, 0B two-sided ADF), [9] document on the platen
 *                     (01) or in the feeder (00), [18] state (00 idle, 21 scanning)
 *   DB S2H, EF STOP   ACK (STOP ends the scan job; the ACK comes after the setting scan.stop.ms)
 *   D8 SETPARAMS      ACK, or NAK when byte 71 is not the checksum of bytes 16..70; [16] 1 platen / 2 feeder,
 *                     [18] 3 = both sides, [36-39]/[40-43] image width/height in pixels, [45] bits per pixel
 *   D9 STARTSCAN      ACK, or NAK (sense 3 / 3A00) when the feeder is empty or has failed
 *   DA GETCALIBRATION ACK + 8: [8] 2 while preparing, 3 when the page can be read
 *   DC GETSCANLINE    ACK + 8: [8-11] bytes per line
 *   D4 RID            ACK + 8 + data: [8] 08 page end, 10 job end; [12-15] size; then that much of the page's JPEG
 *   FF GETERROR       ACK + 16: [8] 70, [10] sense key, [15] 6, [20-21] ASC/ASCQ
 */
package stubs.printer;

final class ScannerUnit {
    private static final byte[] ACK = { 6, 6, 0, 0, 0, 0, 0, 0 };

    private final StandInPrinter printer;
    private final Bjnp.Channel channel;

    private boolean paramsSet;
    private int source;
    private int imageCode;
    private int width;
    private int height;
    private int bitsPerPixel;
    /** Pages started since the scan job began (STOP ends it). */
    private int pagesStarted;
    /** Pages the current document has (0 until the first page). */
    private int pageTotal;
    private boolean pageOpen;
    private byte[] jpeg;
    private int sent;
    private long readyAt;
    private long lastScanLine;
    private boolean cancelled;
    private int senseKey;
    private int senseCode;

    ScannerUnit(StandInPrinter printer, Bjnp.Channel channel) {
        this.printer = printer;
        this.channel = channel;
    }

    /** Whether a scan job is under way on this connection. */
    synchronized boolean scanning() {
        return pageOpen || pagesStarted > 0;
    }

    /** The panel's Stop button: the next page command is refused as aborted. */
    synchronized void cancel() {
        cancelled = true;
    }

    synchronized byte[] handle(byte[] c) {
        int op = c[0] & 0xFF;
        if (c.length < 16 || (c[1] & 0xFF) != 0x20) {
            return nak(5, 0x2000);
        }
        if (op != 0xFF && printer.scanError() == StandInPrinter.ScanError.BUSY) {
            printer.log("scanner busy");
            return new byte[] { 0x14, 0x14, 0, (byte) 0xEE, 0, 0, 0, 0 };
        }
        if (cancelled && (op == 0xD9 || op == 0xDA || op == 0xDC || op == 0xD4)) {
            cancelled = false;
            endJob();
            printer.log("scan cancelled on the panel");
            return nak(0x0B, 0);
        }
        switch (op) {
            case 0xF3: {
                byte[] r = reply(16);
                String feeder = printer.setting("scan.feeder");
                r[8] = (byte) (feeder.equals("duplex") ? 0x0B : feeder.equals("adf") ? 0x03 : 0x01);
                r[9] = (byte) (printer.setting("scan.source").equals("adf") ? 0x00 : 0x01);
                r[18] = (byte) (pageOpen ? 0x21 : 0x00);
                return r;
            }
            case 0xDB:
                return ACK.clone();
            case 0xD8:
                return setParams(c);
            case 0xD9:
                return startScan();
            case 0xDA: {
                byte[] r = reply(8);
                r[8] = (byte) (!pageOpen || System.currentTimeMillis() >= readyAt ? 3 : 2);
                return r;
            }
            case 0xDC: {
                lastScanLine = System.currentTimeMillis();
                byte[] r = reply(8);
                Bjnp.put32(r, 8, (long) width * bitsPerPixel / 8);
                return r;
            }
            case 0xD4:
                return readImage();
            case 0xEF:
                endJob();
                try {
                    Thread.sleep(Long.parseLong(printer.setting("scan.stop.ms")));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return ACK.clone();
            case 0xFF: {
                byte[] r = reply(16);
                r[8] = 0x70;
                r[10] = (byte) senseKey;
                r[15] = 6;
                r[20] = (byte) (senseCode >>> 8);
                r[21] = (byte) senseCode;
                senseKey = 0;
                senseCode = 0;
                return r;
            }
            default:
                return nak(5, 0x2000);
        }
    }

    private byte[] setParams(byte[] c) {
        if (c.length < 72) {
            return nak(5, 0x1A00);
        }
        int sum = 0;
        for (int i = 16; i < 72; i++) {
            sum += c[i];
        }
        if ((sum & 0xFF) != 0) {
            return nak(5, 0x2600);
        }
        source = c[16];
        imageCode = c[18];
        width = (int) Bjnp.get32(c, 36);
        height = (int) Bjnp.get32(c, 40);
        bitsPerPixel = c[45] & 0xFF;
        if (width <= 0 || height <= 0 || width > 10200 || height > 14040) {
            return nak(5, 0x2600);
        }
        paramsSet = true;
        return ACK.clone();
    }

    private byte[] startScan() {
        if (!paramsSet || pageOpen) {
            return nak(5, 0x2C00);
        }
        if (source == 2) {
            if (printer.scanError() == StandInPrinter.ScanError.ADF) {
                printer.log("document feeder error");
                return nak(3, 0x3A00);
            }
            if (pageTotal == 0) {
                pageTotal = Integer.parseInt(printer.setting("scan.adf.pages")) * (imageCode == 3 ? 2 : 1);
            }
            if (pagesStarted >= pageTotal) {
                return nak(3, 0x3A00);
            }
        } else {
            // a document on the platen is one page
            pageTotal = pagesStarted + 1;
        }
        pagesStarted++;
        pageOpen = true;
        jpeg = null;
        sent = 0;
        long interval = Long.parseLong(printer.setting("scan.page.interval.ms"));
        readyAt = Math.max(System.currentTimeMillis(), lastScanLine + interval);
        return ACK.clone();
    }

    private byte[] readImage() {
        if (!pageOpen) {
            // nothing more on this page
            byte[] r = reply(8);
            r[8] = (byte) (pagesStarted >= pageTotal ? 0x18 : 0x08);
            return r;
        }
        if (jpeg == null) {
            jpeg = ScanImages.page(width, height, bitsPerPixel <= 8, pagesStarted, printer.setting("scan.image"),
                    Float.parseFloat(printer.setting("scan.jpeg.quality")));
        }
        int chunk = Math.min(Integer.parseInt(printer.setting("scan.chunk")), jpeg.length - sent);
        byte[] r = new byte[16 + chunk];
        System.arraycopy(ACK, 0, r, 0, ACK.length);
        Bjnp.put32(r, 12, chunk);
        System.arraycopy(jpeg, sent, r, 16, chunk);
        sent += chunk;
        if (sent == jpeg.length) {
            r[8] = (byte) (pagesStarted >= pageTotal ? 0x18 : 0x08);
            pageOpen = false;
            printer.scanned(channel.job, jpeg);
            printer.log("scanned page " + pagesStarted + " of " + pageTotal + " sent (" + jpeg.length + " bytes)");
        }
        return r;
    }

    private void endJob() {
        pagesStarted = 0;
        pageTotal = 0;
        pageOpen = false;
        jpeg = null;
    }

    private static byte[] reply(int extra) {
        byte[] r = new byte[ACK.length + extra];
        System.arraycopy(ACK, 0, r, 0, ACK.length);
        return r;
    }

    private byte[] nak(int key, int code) {
        senseKey = key;
        senseCode = code;
        return new byte[] { 0x15, 0x15, 0, 0, 0, 0, 0, 0 };
    }
}
