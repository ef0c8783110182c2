/*
 * Sorts a device reply by its leading bytes into OK, NG, BUSY or ERROR. For BUSY it also reads a
 * device status from the fourth byte. parseResponse keeps the device status in a field that
 * getDeviceStatus reads later. checksum returns the negated byte sum of a slice of a buffer.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.device;

import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

public class ResponseParser {
    public enum ResultCode {
        OK, NG, BUSY, ERROR
    }

    public enum DeviceStatus {
        IDLE,          // 待機中
        PC_SCANNING,   // スキャン中
        RETRY,         // リトライ可能
        DEVICE_BUSY,   // 機器がBUSY
        POWER_ON_INIT, // 初期化動作中
        ERROR          // エラー状態
    }

    /**
     * The headers are tried in the order ack, nak, busy; the busy pattern is three bytes long,
     * which leaves the fourth byte free for the status code.
     */
    private static final byte[] ackHeader = {6, 6, 0, 0, 0, 0, 0, 0};
    private static final byte[] nakHeader = {21, 21, 0, 0, 0, 0, 0, 0};
    private static final byte[] busyHeader = {20, 20, 0};

    private ResultCode status = ResultCode.ERROR;
    private DeviceStatus deviceStatus = DeviceStatus.ERROR;

    public ResponseParser() {
    }

    public byte checksum(byte[] data, int index, int count) throws CommandException {
        // Rejects a slice that runs past the end of the array.
        if (data.length < index + count) {
            throw new CommandException("fatal");
        }
        byte lcs = 0;
        for (int i = index; i < index + count; i++) {
            lcs += data[i];
        }
        // Byte addition wraps modulo 256, and negating the sum makes the slice plus the checksum
        // add up to zero: bytes 1, 2 and 3 sum to 6, so the result is -6 (0xFA).
        lcs = (byte) -lcs;
        return lcs;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public ResultCode parseResponse(byte[] data) {
        status = ResultCode.ERROR;
        // The eight-byte minimum also guarantees that data[3] exists in the busy branch.
        if (data.length < 8) {
            return status;
        }
        if (NetUtils.containsSequence(ackHeader, data, ackHeader.length)) {
            status = ResultCode.OK;
        } else if (NetUtils.containsSequence(nakHeader, data, nakHeader.length)) {
            status = ResultCode.NG;
        } else if (NetUtils.containsSequence(busyHeader, data, busyHeader.length)) {
            status = ResultCode.BUSY;
            // deviceStatus changes only here, so after an OK, NG or ERROR reply it keeps the value
            // from the last BUSY reply.
            switch (data[3]) {
            case 0:
                deviceStatus = DeviceStatus.IDLE;
                break;
            case 0x21:
                deviceStatus = DeviceStatus.PC_SCANNING;
                break;
            case (byte) 0xFF:
                deviceStatus = DeviceStatus.POWER_ON_INIT;
                break;
            case 0x22:
            case 0x23:
                deviceStatus = DeviceStatus.RETRY;
                break;
            case (byte) 0xEE:
                deviceStatus = DeviceStatus.DEVICE_BUSY;
                break;
            default:
                deviceStatus = DeviceStatus.ERROR;
                break;
            }
        } else {
            status = ResultCode.ERROR;
        }
        return status;
    }
}
