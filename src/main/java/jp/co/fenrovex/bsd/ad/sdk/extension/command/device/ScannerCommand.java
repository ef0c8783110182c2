/*
 * Builds fixed-format command packets for a scanner and decodes its replies into state that the
 * getters expose. A caller picks an Opcode, sends the bytes from getCommandBytes, then passes the
 * reply to parseResponse with the same Opcode. Each parse stores fields on this instance, such as
 * status bits, paper mode, shading state, line length, sub-status and error codes. Packet
 * templates are static, and the S2H, STOP and RID getters write per-instance settings into those
 * shared arrays before returning them. SETPARAMS uses a per-instance payload that buildInitParams
 * fills from the ScanSettings given to setScanSettings, using the paper mode from the last parsed
 * status.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.device;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.scan.settings.ScanSettings;

/**
 * The inherited ResponseParser supplies the header check parseResponse(byte[]), checksum and the
 * ResultCode type used throughout.
 */
public class ScannerCommand extends ResponseParser {

    /**
     * Chooses byte 6 of the STOP packet in getStopPacket: NOSETTING writes 0 and USERCANCEL writes
     * 1.
     */
    public enum CancelSetting {
        NOSETTING, USERCANCEL
    }

    /**
     * Chooses byte 3 of the S2H packet in getS2hPacket: UNKNOWN writes 0, PULL 1 and PUSH 2.
     */
    public enum Direction {
        UNKNOWN, PULL, PUSH
    }

    /**
     * Each value selects both the bytes getCommandBytes returns and the parser that parseResponse
     * applies to the reply.
     */
    public enum Opcode {
        GETSTATUS, S2H, SETPARAMS, STARTSCAN, GETCALIBRATION, GETSCANLINE, RID, STOP, GETERROR
    }

    /**
     * getShadingState maps raw calibration values 1 to 4 onto the first four constants, and any
     * other raw value onto OTHER_STATE.
     */
    public enum ShadingState {
        MAKE_SHADING_DATA_JUDGEMENT,
        MAKE_SHADING_DATA,
        SCANNING,
        CARRIGE_RETURNNING,
        OTHER_STATE
    }

    /**
     * Every template is 16 bytes except SETPARAMS, which is 72. The getters return these arrays
     * themselves, not copies, so a caller that changes one changes every later send.
     */
    private static final byte[] statusPacket = new byte[]{-13, 32, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16};
    private static final byte[] s2hPacket = new byte[]{-37, 32, 0, 1, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * buildInitParams copies this template whole into payload. Bytes it does not overwrite, the
     * 16-byte header plus 54 to 57 and 66 to 70, keep the values shown here.
     */
    private static final byte[] setParamsPacket = new byte[]{-40, 32, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 56, 1, 1, 1, 0, 0, 0, 0, 0, -128, 75,
            -128, 75, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 107, 0, 0, 3, 108, 8, 24,
            0, 1, -1, -125, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0,
            0, 0, 0, 0, -29};
    private static final byte[] startScanPacket = new byte[]{-39, 32, 0, 1, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] calibrationPacket = new byte[]{-38, 32, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8};
    private static final byte[] scanLinePacket = new byte[]{-36, 32, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8};
    private static final byte[] stopPacket = new byte[]{-17, 32, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] ridPacket = new byte[]{-44, 32, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 8, 0, 0};
    private static final byte[] errorPacket = new byte[]{-1, 32, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 16};

    private ScanSettings scanSettings;
    /**
     * These three are written only by parseStatus, from reply bytes 8, 9 and 18. They stay 0 until
     * a status reply is parsed.
     */
    private byte deviceStatusBits;
    private byte paperMode;
    private byte errorCode;

    /**
     * With the default PULL, the S2H packet is sent with byte 3 set to 1.
     */
    private Direction direction = Direction.PULL;
    /**
     * Sized to match the 72-byte SETPARAMS template. It stays all zero until buildInitParams runs.
     */
    private byte[] payload = new byte[72];
    private byte shadingState = 0;
    private long dataLength = 0;
    private CancelSetting cancelSetting = CancelSetting.NOSETTING;
    /**
     * getRidPacket writes this value big-endian into RID packet bytes 12 to 15.
     */
    private long ramAddress = 1048584;
    private byte subStatus = 0;
    private long dataSize = 0;
    private int errorMajor = 0;
    private int errorMinor = 0;

    /**
     * Shared header check: fewer than 8 bytes is an ERROR; otherwise the inherited parser judges
     * the reply.
     */
    private ResultCode validate(byte[] rx, int nBytes) {
        if (nBytes < 8) {
            return ResultCode.ERROR;
        } else {
            return parseResponse(rx);
        }
    }

    /**
     * A status reply must pass the header check and be at least 24 bytes long. Only then are the
     * status bits, paper mode and error code replaced, so a short reply leaves the earlier values
     * in place.
     */
    private ScannerCommand.ResultCode parseStatus(byte[] rx, int nBytes) {
        ScannerCommand.ResultCode result = this.validate(rx, nBytes);
        if (ScannerCommand.ResultCode.OK == result) {
            if (nBytes < 24) {
                result = ScannerCommand.ResultCode.ERROR;
            } else {
                this.deviceStatusBits = rx[8];
                this.paperMode = rx[9];
                this.errorCode = rx[18];
            }
        }

        return result;
    }

    /**
     * Needs at least 16 bytes. Byte 8 becomes the raw shading state that getShadingState maps.
     */
    private ScannerCommand.ResultCode parseCalibration(byte[] rx, int nBytes) {
        ScannerCommand.ResultCode result = this.validate(rx, nBytes);
        if (ScannerCommand.ResultCode.OK == result) {
            if (nBytes < 16) {
                result = ScannerCommand.ResultCode.ERROR;
            } else {
                this.shadingState = rx[8];
            }
        }

        return result;
    }

    /**
     * Repeats the header check inline and then needs at least 16 bytes before dataLength is
     * updated.
     */
    private ScannerCommand.ResultCode parseScanLine(byte[] rx, int nBytes) {
        if (nBytes < 8) {
            return ScannerCommand.ResultCode.ERROR;
        } else {
            ScannerCommand.ResultCode result = this.parseResponse(rx);
            if (ScannerCommand.ResultCode.OK == result) {
                if (nBytes < 16) {
                    result = ScannerCommand.ResultCode.ERROR;
                } else {
                    // Weights rx[8] by 2^24, rx[9] by 2^16, rx[10] by 256 and rx[11] by 1, which
                    // reads them as a big-endian count. For example, bytes 0, 0, 1, 2 give 258.
                    this.dataLength = (NetUtils.unsignedValue(rx[8])
                            * 16777216
                            + (NetUtils.unsignedValue(rx[9]) * 65536 + NetUtils
                            .unsignedValue(rx[10]) * 256 + NetUtils
                            .unsignedValue(rx[11])));
                }
            }

            return result;
        }
    }

    private ScannerCommand.ResultCode parseRid(byte[] rx, int nBytes) {
        // Both fields are cleared first, so a failed or short RID reply reports 0 rather than the
        // values of an earlier reply.
        this.subStatus = 0;
        this.dataSize = 0;
        ScannerCommand.ResultCode result = this.validate(rx, nBytes);
        if (ScannerCommand.ResultCode.OK == result) {
            if (nBytes < 16) {
                result = ScannerCommand.ResultCode.ERROR;
            } else {
                this.subStatus = rx[8];
                // Reads bytes 12 to 15 as a big-endian size, weighted the same way as dataLength.
                this.dataSize = (NetUtils.unsignedValue(rx[12])
                        * 16777216
                        + (NetUtils.unsignedValue(rx[13]) * 65536 + NetUtils
                        .unsignedValue(rx[14]) * 256 + NetUtils
                        .unsignedValue(rx[15])));
            }
        }

        return result;
    }

    private ScannerCommand.ResultCode parseError(byte[] rx, int nBytes) {
        byte[] searchTarget = new byte[]{(byte) 6, (byte) 6, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        // Cleared first, so getErrorMessage reports "fatal" when this parse fails.
        this.errorMajor = 0;
        this.errorMinor = 0;
        if (nBytes < 8) {
            return ScannerCommand.ResultCode.ERROR;
        } else {
            // Searches the reply for the 8-byte marker. The block that comes back must be at least
            // 22 bytes, with 112 at index 8 and 6 at index 15, or the result is ERROR.
            byte[] errorBlock = NetUtils.findSequence(searchTarget, rx,
                    searchTarget.length);
            if (errorBlock == null) {
                return ScannerCommand.ResultCode.ERROR;
            } else if (errorBlock.length < 22) {
                return ScannerCommand.ResultCode.ERROR;
            } else if (112 != NetUtils.unsignedValue(errorBlock[8])) {
                return ScannerCommand.ResultCode.ERROR;
            } else if (6 != NetUtils.unsignedValue(errorBlock[15])) {
                return ScannerCommand.ResultCode.ERROR;
            } else {
                // errorMajor keeps only the low four bits of index 10. errorMinor reads indexes 20
                // and 21 as a big-endian 16-bit value, so bytes 0x3A and 0x00 give 14848.
                this.errorMajor = NetUtils.unsignedValue(errorBlock[10]) & 15;
                this.errorMinor = NetUtils.unsignedValue(errorBlock[20]) * 256
                        + NetUtils.unsignedValue(errorBlock[21]);
                return ScannerCommand.ResultCode.OK;
            }
        }
    }

    private byte[] getErrorPacket() {
        return errorPacket;
    }

    // Fills the SETPARAMS template with the current scan settings.
    public CommandTypes.SourceType buildInitParams(boolean book)
            throws CommandException {
        // Copying the whole template first resets every byte from any earlier build before the
        // fields are filled in.
        System.arraycopy(setParamsPacket, 0, this.payload, 0,
                setParamsPacket.length);
        CommandTypes.SourceType newSource;
        // When book is false, the source comes from the paper mode of the last parsed status, so
        // GETSTATUS should be parsed first. setScanSettings must have been called, since every
        // path uses scanSettings.
        if (book) {
            newSource = CommandTypes.SourceType.BOOK;
        } else {
            newSource = this.scanSettings.fromFeederCode(this.paperMode);
        }

        this.payload[16] = this.scanSettings.toAdfCode(newSource);
        this.payload[17] = 0;
        this.payload[18] = this.scanSettings.toImageCode(newSource);
        this.payload[19] = 1;
        this.payload[20] = 0;
        this.payload[21] = 1;
        this.payload[22] = 0;
        this.payload[23] = 0;
        int resolutionCode = this.scanSettings.getResolutionCode();
        // The resolution is written twice as a big-endian 16-bit value, at 24-25 and at 26-27. For
        // example, 300 (0x012C) becomes bytes 1 and 44 in each pair.
        this.payload[24] = (byte) ((resolutionCode & '\uff00') >>> 8);
        this.payload[25] = (byte) (resolutionCode & 255);
        this.payload[26] = (byte) ((resolutionCode & '\uff00') >>> 8);
        this.payload[27] = (byte) (resolutionCode & 255);
        long scanBytes = this.scanSettings.getScanBytes(newSource,
                CommandTypes.Axis.X);
        // Each 32-bit size is masked one byte at a time, highest first. For example, 70000 becomes
        // bytes 0, 1, 17 and 112.
        this.payload[28] = (byte) (int) ((-16777216L & scanBytes) >>> 24);
        this.payload[29] = (byte) (int) ((16711680L & scanBytes) >>> 16);
        this.payload[30] = (byte) (int) ((65280L & scanBytes) >>> 8);
        this.payload[31] = (byte) (int) (255L & scanBytes);
        long scanBytesY = this.scanSettings.getScanBytes(newSource,
                CommandTypes.Axis.Y);
        this.payload[32] = (byte) (int) ((-16777216L & scanBytesY) >>> 24);
        this.payload[33] = (byte) (int) ((16711680L & scanBytesY) >>> 16);
        this.payload[34] = (byte) (int) ((65280L & scanBytesY) >>> 8);
        this.payload[35] = (byte) (int) (255L & scanBytesY);
        long imageBytesX = this.scanSettings.getImageBytes(newSource,
                CommandTypes.Axis.X);
        this.payload[36] = (byte) (int) ((-16777216L & imageBytesX) >>> 24);
        this.payload[37] = (byte) (int) ((16711680L & imageBytesX) >>> 16);
        this.payload[38] = (byte) (int) ((65280L & imageBytesX) >>> 8);
        this.payload[39] = (byte) (int) (255L & imageBytesX);
        long imageBytesY = this.scanSettings.getImageBytes(newSource,
                CommandTypes.Axis.Y);
        this.payload[40] = (byte) (int) ((-16777216L & imageBytesY) >>> 24);
        this.payload[41] = (byte) (int) ((16711680L & imageBytesY) >>> 16);
        this.payload[42] = (byte) (int) ((65280L & imageBytesY) >>> 8);
        this.payload[43] = (byte) (int) (255L & imageBytesY);
        this.payload[44] = this.scanSettings.getBitsPerComponent();
        this.payload[45] = this.scanSettings.getBitsPerPixel();
        this.payload[46] = 0;
        this.payload[47] = 1;
        this.payload[48] = -1;
        int deviceCode = this.scanSettings.getDeviceCode();
        this.payload[49] = (byte) ((deviceCode & '\uff00') >> 8);
        this.payload[50] = (byte) (deviceCode & 255);
        this.payload[51] = 2;
        this.payload[52] = 1;
        this.payload[53] = 0;
        this.payload[58] = 0;
        this.payload[59] = 0;
        this.payload[60] = this.scanSettings.getScanModeCode();
        this.payload[61] = 1;
        this.payload[62] = 0;
        this.payload[63] = 0;
        this.payload[64] = this.scanSettings.getScanTypeCode();
        this.payload[65] = 0;
        // The checksum goes into the last byte after every body field is set. Writing it earlier
        // would leave it out of step with the bytes sent.
        this.payload[71] = this.checksum(this.payload, 16, 55);
        return newSource;
    }

    /**
     * Replies to GETSTATUS, GETCALIBRATION, GETSCANLINE, RID and GETERROR go to their own parsers.
     * S2H, SETPARAMS, STARTSCAN and STOP only get the header check, and a null opcode yields
     * ERROR.
     */
    public ScannerCommand.ResultCode parseResponse(Opcode opcode, byte[] rx,
                                                   int nBytes) {
        return opcode == Opcode.GETSTATUS ? this.parseStatus(rx, nBytes)
                : (opcode == Opcode.GETCALIBRATION ? this.parseCalibration(rx,
                nBytes)
                : (opcode == Opcode.GETSCANLINE ? this.parseScanLine(rx,
                nBytes)
                : (opcode == Opcode.RID ? this.parseRid(rx, nBytes)
                : (opcode != Opcode.S2H
                && opcode != Opcode.SETPARAMS
                && opcode != Opcode.STARTSCAN
                && opcode != Opcode.STOP ? (opcode == Opcode.GETERROR ? this
                .parseError(rx, nBytes)
                : ResultCode.ERROR)
                : this.validate(rx, nBytes)))));
    }

    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    /**
     * A null opcode returns null. SETPARAMS returns the live payload, which is all zero unless
     * buildInitParams ran first.
     */
    public byte[] getCommandBytes(Opcode opcode) {
        return opcode == Opcode.GETSTATUS ? statusPacket
                : (opcode == Opcode.S2H ? this.getS2hPacket()
                : (opcode == Opcode.SETPARAMS ? this.getPayload()
                : (opcode == Opcode.STARTSCAN ? this.getStartScanPacket()
                : (opcode == Opcode.GETCALIBRATION ? calibrationPacket
                : (opcode == Opcode.GETSCANLINE ? scanLinePacket
                : (opcode == Opcode.RID ? this.getRidPacket()
                : (opcode == Opcode.STOP ? this.getStopPacket()
                : (opcode == Opcode.GETERROR ? this.getErrorPacket()
                : null))))))));
    }

    /**
     * errorCode is a signed byte, so reply values above 127 arrive negative, as in the first two
     * cases. Before any status reply it is 0, which reads as IDLE.
     */
    public DeviceStatus getDeviceState() {
        switch (this.errorCode) {
            case -18:
                return DeviceStatus.DEVICE_BUSY;
            case -1:
                return DeviceStatus.POWER_ON_INIT;
            case 0:
                return DeviceStatus.IDLE;
            case 33:
                return DeviceStatus.PC_SCANNING;
            case 34:
                return DeviceStatus.RETRY;
            case 35:
                return DeviceStatus.RETRY;
            default:
                return DeviceStatus.ERROR;
        }
    }

    /**
     * Bits are tested in priority order 8, 2, 1. For example, status bits 0x0B give 3 because bit
     * 8 is checked first. If none is set, an empty error is logged and 0 is returned.
     */
    public int getScanMode() {
        if ((this.deviceStatusBits & 8) == 8) {
            return 3;
        } else if ((this.deviceStatusBits & 2) == 2) {
            return 2;
        } else {
            if ((this.deviceStatusBits & 1) == 1) {
                return 1;
            } else {
                Logger.error("");
                return 0;
            }
        }
    }

    public byte[] getS2hPacket() {
        if (this.direction == Direction.UNKNOWN) {
            // Writes into the shared static array, so the direction of whichever instance calls
            // last is what any caller holding this array sends.
            ScannerCommand.s2hPacket[3] = 0;
        } else if (this.direction == Direction.PULL) {
            ScannerCommand.s2hPacket[3] = 1;
        } else if (this.direction == Direction.PUSH) {
            ScannerCommand.s2hPacket[3] = 2;
        }

        return s2hPacket;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte[] getStartScanPacket() {
        return startScanPacket;
    }

    public ShadingState getShadingState() {
        // The raw value is 0 until a calibration reply is parsed, which maps to OTHER_STATE.
        switch (this.shadingState) {
            case 1:
                return ShadingState.MAKE_SHADING_DATA_JUDGEMENT;
            case 2:
                return ShadingState.MAKE_SHADING_DATA;
            case 3:
                return ShadingState.SCANNING;
            case 4:
                return ShadingState.CARRIGE_RETURNNING;
            default:
                return ShadingState.OTHER_STATE;
        }
    }

    public byte[] getStopPacket() {
        if (this.cancelSetting == CancelSetting.NOSETTING) {
            // Like the S2H packet, this changes the shared static STOP array in place.
            ScannerCommand.stopPacket[6] = 0;
        } else if (this.cancelSetting == CancelSetting.USERCANCEL) {
            ScannerCommand.stopPacket[6] = 1;
        }

        return stopPacket;
    }

    public byte[] getRidPacket() {
        // Splits ramAddress into four bytes, highest first, in the shared RID array.
        ScannerCommand.ridPacket[12] = (byte) ((this.ramAddress & -16777216L) >>> 24);
        ScannerCommand.ridPacket[13] = (byte) ((this.ramAddress & 16711680L) >>> 16);
        ScannerCommand.ridPacket[14] = (byte) ((this.ramAddress & 65280L) >>> 8);
        ScannerCommand.ridPacket[15] = (byte) (this.ramAddress & 255L);
        return ridPacket;
    }

    /**
     * Holds 0 until an RID reply parses fully.
     */
    public long getDataSize() {
        return this.dataSize;
    }

    public byte getSubStatus() {
        return this.subStatus;
    }

    public String getErrorMessage() {
        // Major 11 with minor 0 reads as a cancel. Major 3 with one of the listed minors reads as
        // "adf". Every other pair, including the 0/0 left by a failed or missing GETERROR parse,
        // falls through to "fatal".
        if (this.errorMajor == 11 && this.errorMinor == 0) {
            return "printercancel";
        } else {
            if (this.errorMajor == 3) {
                switch (this.errorMinor) {
                    case 14848:
                    case 14976:
                    case 14977:
                    case 14978:
                    case 15109:
                        return "adf";
                }
            }

            return "fatal";
        }
    }

}
