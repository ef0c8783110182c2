package jp.co.fenrovex.bsd.ad.sdk.extension.connect;

import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;

/**
 * Data holder Object that parsed from NFC
 * 
 */
public class DeviceInfo {

    // Device address
    public String ipAddress = "255.255.255.255";
    /**
     * MAC addresses are six bytes long, and isSameDevice compares exactly 6 bytes of each.
     */
    public byte[] macAddress = { 0, 0, 0, 0, 0, 0 };
    public byte[] macAddressWireless = { 0, 0, 0, 0, 0, 0 };
    public byte[] macAddressBt = { 0, 0, 0, 0, 0, 0 };

    // Device attributes
    public String hostName = "";
    public String deviceName = "";
    public byte flags = 0x00;
    public String networkId = "255";

    // Printer model name
    public String modelName = "";

    // Transport
    public byte transport = 0x00;

    //Connection type
    public int connectionType;

    // Timestamp
    private long timestamp = 0;

    // Saved settings
    private PrinterSettings printer = null;

    public DeviceInfo(final int type) {
        this.connectionType = type;

        // This construction time sets the start of the one-minute window in isSameDevice.
        timestamp = System.currentTimeMillis();
    }

    public PrinterSettings getPrinter() {
        return printer;
    }

    public void setPrinter(final PrinterSettings printer) {
        this.printer = printer;
    }

    public boolean hasFlag(final byte flag) {
        // True if any bit of flag is set. For example, flags 0x18 makes both hasFlag(16) and
        // hasFlag(8) true.
        return this.flags == flag || (this.flags & flag) != 0;
    }

    /**
     * True if the given information is less than a minute old and has the same addresses and flags
     */
    public boolean isSameDevice(final DeviceInfo info) {

        // Age is measured from the timestamp of the argument, and the limit is 60000 ms. A null
        // argument never matches.
        return info != null && (System.currentTimeMillis() - info.timestamp) < 60 * 1000 && NetUtils.compareBytes(info.macAddress, this.macAddress, 6) == 0 && NetUtils.compareBytes(info.macAddressWireless, this.macAddressWireless, 6) == 0 && NetUtils.compareBytes(info.macAddressBt, this.macAddressBt, 6) == 0 && info.flags == this.flags;
    }
}
