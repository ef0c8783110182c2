/*
 * Reads and writes device connection details on NFC tags through Android's Ndef API.
 * readSettingsFromTag connects, walks the records of the tag's NDEF message and turns the first
 * matching record into a DeviceInfo. For that, parsePayload decodes a code-length-data payload
 * with the help of bytesToString and copyBytes. writeModeRecord replaces the tag's message with a
 * single record that carries a caller-supplied mode array. Both public methods close the Ndef
 * connection once it has been obtained.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.connect;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * <p>
 * The NdefTagHelper class for control Nfc.<br>
 * </p>
 */
public class NdefTagHelper {

    /**
     * mode
     */
    public static final byte[] modeFlagsA = {0x01, 0x00, 0x01, 0x01, 0x00};
    /**
     * The two mode arrays differ only in their last byte; either one can be passed to
     * writeModeRecord.
     */
    public static final byte[] modeFlagsB = {0x01, 0x00, 0x01, 0x01, 0x01};

    /**
     * Convert byte[] to String.<br>
     * <br>
     *
     * @param data : byte[]
     * @param index : index of data.
     * @param len : length
     * @return String
     */
    private static String bytesToString(byte[] data, int index, int len) {
        StringBuffer buff = new StringBuffer(2000);
        String tmp = "";
        // Each byte is masked to 0-255 and used as a char code. Reading stops at the first zero
        // byte, so 0x41 0x42 0x00 0x43 gives "AB".
        for (int i = 0; i < len; i++) {
            tmp = String.format("%c", (char) (data[index + i] & 0xFF));
            if ("\0".equals(tmp)) {
                break;
            } else {
                buff.append(tmp);
            }
        }
        return buff.toString();
    }

    /**
     * Read NDEF tag.<br>
     * <br>
     *
     * @param tag :tag
     * @return :DeviceInfo
     */
    public static DeviceInfo readSettingsFromTag(Tag tag) {
        DeviceInfo info = null;
        Ndef ndef = null;

        // A null tag or a tag without NDEF support returns null.
        if (tag == null) {
            Logger.error("");
            return info;
        }
        ndef = Ndef.get(tag);

        if (ndef == null) {
            Logger.error("");
            return info;
        }

        // Connect to tag
        try {
            // If connect fails, the connection is closed quietly and null is returned.
            ndef.connect();
        } catch (Exception e) {
            Logger.error("");
            try {
                ndef.close();
            } catch (Exception e2) {
                // Noop
            }
            return info;
        }

        try {
            NdefMessage ndefMessage = ndef.getNdefMessage();

            if (ndefMessage == null) {
                Logger.error("");
            } else {
                // Once a message exists, DeviceInfo(0) is the default result; a matching record
                // replaces it.
                info = new DeviceInfo(0);
                for (NdefRecord record : ndefMessage.getRecords()) {
                    String id = "";
                    byte[] rtdInfo = record.getId();
                    byte[] payload = record.getPayload();
                    // A record missing either its id or its payload ends the scan and keeps the
                    // current result.
                    if (rtdInfo != null && payload != null) {
                        // Canon NFC Setting
                        try
                        {
                            // A payload that contains the marker string yields DeviceInfo(2) and
                            // stops the scan before the id is checked.
                            String payloadString = new String(payload, "UTF-8");
                            // If it is Canon NFC Setting, skip id check
                            if (payloadString.indexOf("canon-oip") != -1) {
                                info = new DeviceInfo(2);
                                break;
                            }
                        }
                        catch(Exception e)
                        {
                            // Noop
                        }
                        try {
                            id = new String(rtdInfo, "UTF-8");
                        } catch (Exception e) {
                            // Noop
                        }

                        // Only a record whose id is IJ_APP is parsed, and the first such record
                        // wins.
                        if ("IJ_APP".equals(id)) {
                            info = parsePayload(payload);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A read error yields DeviceInfo(0). Null comes only from a missing tag, a non-NDEF
            // tag, a failed connect, or getNdefMessage returning null.
            info = new DeviceInfo(0);
        }finally {
            if (ndef != null) {
                // Disconnect from tag
                try {
                    ndef.close();
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }

        return info;
    }

    /**
     * Parse Payload.<br>
     * <br>
     *
     * @param payload : byte[]
     * @return DeviceInfo
     */
    private static DeviceInfo parsePayload(byte[] payload) {
        byte paramCode = 0;
        int paramLen = 0;
        // The first two payload bytes are skipped. Each entry is one code byte, one length byte,
        // then that many data bytes.
        int idx = 2;
        DeviceInfo info = new DeviceInfo(1);
        // errInfo is a fresh DeviceInfo(1) returned on a truncated payload, so fields already
        // parsed into info are dropped.
        DeviceInfo errInfo = new DeviceInfo(1);

        if (payload.length <= 2) {
            return errInfo;
        }
        while (idx < payload.length) {
            // The two header bytes must fit before they are read.
            if (payload.length < (idx + 2)) {
                return errInfo;
            }
            paramCode = payload[idx++];
            // The length is masked to 0-255, so 0xC8 means 200, not -56.
            paramLen = payload[idx++] & 0xFF;
            // The data must fit. With a payload length of 10, idx at 4 after the header and a
            // length of 7, 4+7=11 exceeds 10, so errInfo is returned.
            if (payload.length < (idx + paramLen)) {
                return errInfo;
            }
            if (paramLen > 0) {
                // Get data
                switch (paramCode) {
                    case 0: // BLE
                        info.macAddress = copyBytes(payload, idx, paramLen);
                        break;
                    case 2:
                        info.hostName = bytesToString(payload, idx, paramLen);
                        break;
                    case 3:
                        info.deviceName = bytesToString(payload, idx, paramLen);
                        break;
                    case 5: // BLE
                        // Single-byte fields take only the first data byte, even when the length
                        // is larger.
                        info.flags = payload[idx];
                        break;
                    case 6:
                        // The value is the signed decimal of one byte, so 0xFF gives "-1".
                        info.networkId = String.valueOf(payload[idx]);
                        break;
                    case 7: // BLE
                        info.transport = payload[idx];
                        break;
                    case 9:
                        info.modelName = bytesToString(payload, idx, paramLen);
                        break;
                    case 1: // BLE
                        info.macAddressWireless = copyBytes(payload, idx, paramLen);
                        break;
                    case 12: // BLE
                        info.macAddressBt = copyBytes(payload, idx, paramLen);
                        break;
                    default:
                        break;
                }
                idx += paramLen;
            }
        }
        // When the Bt address is six zero bytes, the wireless address is used in its place.
        if (NetUtils.compareBytes(info.macAddressBt, new byte[]{0,0,0,0,0,0}, 6) == 0) {
            info.macAddressBt = info.macAddressWireless;
        }
        return info;
    }

    /**
     * Copy data to other buffer.<br>
     * <br>
     *
     * @param src byte[]
     * @param start int
     * @param len int
     * @return byte[]
     */
    private static byte[] copyBytes(byte[] src, int start, int len) {
        byte[] dat = new byte[len];

        for (int i = 0; i < len; i++) {
            dat[i] = src[start + i];
        }
        return dat;
    }

    /**
     * Write NDEF tag mode.<br>
     * <br>
     * Write tag mode
     *
     * @param tag :
     * @param mode :mode
     * @throws Exception : Exception
     */
    public static void writeModeRecord(Tag tag, byte[] mode) throws Exception {
        // A null tag makes this method do nothing and raise no error.
        if (tag != null) {
            Ndef ndef = null;
            short tnf = NdefRecord.TNF_UNKNOWN;
            String rtd = "IJ_NFC_MODE";
            byte[] id = NetUtils.toBytes(rtd);
            byte[] data = new byte[0];
            // The record has TNF_UNKNOWN, an empty type, the id IJ_NFC_MODE and the mode array as
            // its payload.
            NdefRecord record = new NdefRecord(tnf, data, id, mode);
            NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
            try {
                ndef = Ndef.get(tag);

                if (ndef == null) {
                    // not NDEF tag
                    throw new Exception("");
                }

                // Connect to tag
                ndef.connect();
                // Write into
                ndef.writeNdefMessage(msg);
            } catch (Exception e) {
                Logger.error(e.toString());
                // Every failure, a non-NDEF tag included, is logged and rethrown as a plain
                // Exception that carries the original's text.
                throw new Exception(e.toString());
            } finally {
                if (ndef != null) {
                    // Disconnect from tag
                    try {
                        ndef.close();
                    } catch (Exception e) {
                        // Noop
                    }
                }
            }
        }
    }
}
