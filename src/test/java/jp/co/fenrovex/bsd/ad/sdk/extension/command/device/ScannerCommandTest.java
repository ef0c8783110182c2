/*
 * Checks that a GETERROR reply too short to hold the sense code parses to ERROR with message
 * "fatal" instead of throwing. It also checks that a full reply carrying code 0x3A parses to OK
 * with "adf".
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScannerCommandTest {
    /**
     * Eight-byte header that comes before the sense data in each reply.
     */
    private static final byte[] ACK = {6, 6, 0, 0, 0, 0, 0, 0};

    // ACK, then sense data: 0x70, key 3, additional length 6, ASC/ASCQ at sense bytes 12-13
    private static byte[] senseReply(int length) {
        byte[] rx = new byte[length];
        System.arraycopy(ACK, 0, rx, 0, ACK.length);
        rx[8] = 0x70;
        rx[10] = 3;
        rx[15] = 6;
        // Sense data starts at rx[8], so sense byte 12 is rx[20]. A 16-byte reply ends before it,
        // so the code is written only when the array reaches it.
        if (length >= 22) {
            rx[20] = 0x3A;
        }
        return rx;
    }

    @Test
    public void errorReplyTooShortForTheCodeIsAnErrorNotACrash() {
        ScannerCommand cmd = new ScannerCommand();
        byte[] shortReply = senseReply(16);
        assertEquals(ResponseParser.ResultCode.ERROR,
                cmd.parseResponse(ScannerCommand.Opcode.GETERROR, shortReply, shortReply.length));
        assertEquals("fatal", cmd.getErrorMessage());

        byte[] fullReply = senseReply(22);
        assertEquals(ResponseParser.ResultCode.OK,
                cmd.parseResponse(ScannerCommand.Opcode.GETERROR, fullReply, fullReply.length));
        assertEquals("adf", cmd.getErrorMessage());
    }
}
