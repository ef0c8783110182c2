/*
 * Talks to a device in two stages: a UDP request and reply on host:port gets a 16-bit session id,
 * then a TCP connection to the same host and port carries framed read, write, keep-alive and
 * cancel exchanges. Every frame starts with a 16-byte header: a four-byte marker, a two-byte type
 * at offsets 4-5, a status code at 6-7 in replies, a sequence number at 8-9, the session at 10-11
 * and a big-endian payload length at 12-15. Every request is built in recvBuffer and UDP replies
 * land in sendBuffer, and nothing is synchronized, so calls on one instance must not overlap.
 * connect (or open) must succeed before read, write or sendKeepAlive send anything; close then
 * sends a UDP request with the session and clears the state. MODE_APP changes the type byte, the
 * default port, the timeouts and the reply markers that are accepted.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

public class AdSocket implements DeviceSocket
{
    /**
     * Name fields copied into the 64-byte slots of the connect request, each laid out with a zero
     * byte before every character byte.
     */
    private static final byte[] PFX_ANDROID = {
        0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' '
    };

    private static final byte[] PFX_ANDROID_USER = {
        0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' ', 0x00,
        'u', 0x00, 's', 0x00, 'e', 0x00, 'r'
    };

    private static final byte[] PFX_ANDROID_DOCUMENT = {
        0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' ', 0x00,
        'd', 0x00, 'o', 0x00, 'c', 0x00, 'u', 0x00, 'm', 0x00, 'e', 0x00, 'n', 0x00, 't'
    };

    private static final byte[] PFX_ANDROID_SCANNER = {
        0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' ', 0x00,
        's', 0x00, 'c', 0x00, 'a', 0x00, 'n', 0x00, 'n', 0x00, 'e', 0x00, 'r', 0x00, 0x00
    };

    /**
     * Header of the 408-byte connect request. Bytes 4-5 are overwritten with the mode's type and
     * bytes 8-9 with the sequence. Bytes 16-23 get the retry counters once an earlier attempt was
     * rejected.
     */
    private static final byte[] CONNECT_REQ_HEADER = {
        0x42, 0x4a, 0x4e, 0x50, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x01, (byte)0x88, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Sent over UDP by sendDiscover, which fills in the sequence, the session and the mode's type
     * byte.
     */
    private static final byte[] DISCOVER_REQUEST = {
        0x42, 0x4a, 0x4e, 0x50, 0x01, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00
    };

    /**
     * Header for each chunk that write sends; bytes 12-15 get the chunk length and the chunk
     * follows at offset 16.
     */
    private static final byte[] WRITE_REQUEST = {
        0x42, 0x4a, 0x4e, 0x50, 0x01, 0x21, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00
    };

    /**
     * Write acknowledgement marker accepted in MODE_NORMAL; WRITE_RESPONSE_MAGIC2 below is the
     * MODE_APP form and differs only in byte 4.
     */
    private static final byte[] WRITE_RESPONSE_MAGIC = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x81, 0x21, 0x00, 0x00
    };

    private static final byte[] WRITE_RESPONSE_MAGIC2 = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x82, 0x21, 0x00, 0x00
    };

    /**
     * Read request header; read overwrites the type, sequence and session bytes before sending it.
     */
    private static final byte[] READ_REQUEST = {
        0x42, 0x4a, 0x4e, 0x50, 0x01, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00
    };

    /**
     * Four-byte marker that readResponse searches for to find the start of a frame in the TCP byte
     * stream.
     */
    private static final byte[] MAGIC = {
        0x42, 0x4a, 0x4e, 0x50
    };

    /**
     * Read reply marker for MODE_NORMAL; READ_RESPONSE2 is the one accepted in MODE_APP.
     */
    private static final byte[] READ_RESPONSE = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x81, 0x20, 0x00, 0x00
    };

    private static final byte[] READ_RESPONSE2 = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x82, 0x20, 0x00, 0x00
    };

    /**
     * Keep-alive request; its reply must contain KEEP_ALIVE_RESPONSE for sendKeepAlive to return
     * true.
     */
    private static final byte[] KEEP_ALIVE_REQUEST = {
        0x42, 0x4a, 0x4e, 0x50, 0x01, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00
    };

    private static final byte[] KEEP_ALIVE_RESPONSE = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x81, 0x31, 0x00, 0x00
    };

    /**
     * Cancel request for MODE_APP, with CANCEL_REQUEST_1 used in MODE_NORMAL. Both are 20 bytes
     * with a payload length of 4 at bytes 12-15, and sendCancel overwrites bytes 16-19 with the
     * delay in seconds.
     */
    private static final byte[] CANCEL_REQUEST = {
        0x42, 0x4a, 0x4e, 0x50, 0x02, 0x14, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x04, 0x00, 0x00, 0x00, 0x1E
    };

    private static final byte[] CANCEL_REQUEST_1 = {
        0x42, 0x4a, 0x4e, 0x50, 0x01, 0x14, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x04, 0x00, 0x00, 0x00, 0x1E
    };

    /**
     * The only cancel reply marker checked, in both modes.
     */
    private static final byte[] CANCEL_RESPONSE = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x82, 0x14, 0x00, 0x00
    };

    private static final byte[] DISCONNECT_REQUEST = {
        0x42, 0x4a, 0x4e, 0x50, 0x02, 0x13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00
    };

    private static final byte[] DISCONNECT_RESPONSE = {
        0x42, 0x4a, 0x4e, 0x50, (byte)0x82, 0x13, 0x00, 0x00
    };

    /**
     * Mode codes for AdSocket(int); any value other than MODE_APP gives MODE_NORMAL.
     */
    private static final int MODE_NORMAL = 1;
    private static final int MODE_APP    = 2;
    private final  int       mode;

    /**
     * Last number issued by nextSequence, kept in 1..0xffff and shared by every request type, UDP
     * and TCP alike.
     */
    private int    sequence;
    /**
     * socket, input and output are set together by connect and cleared together by resetBuffers
     * and disconnect. Every public operation checks all three and sessionId before sending.
     */
    private Socket socket;
    private DataInputStream  input;
    private DataOutputStream output;
    /**
     * Both buffers are 0x60C0 bytes. recvBuffer holds each outgoing frame: up to 4096 + 16 bytes
     * for a write, 408 for a connect. sendBuffer receives UDP replies.
     */
    private byte[] sendBuffer;
    private byte[] recvBuffer;
    /**
     * Session id from the UDP connect reply; 0 means no session, and read, write, keep-alive and
     * cancel then do nothing.
     */
    private int    sessionId;
    private String host;
    private int    port;
    /**
     * Carried across rejected connect attempts. sendCounter counts rejected replies and
     * receiveCounter is copied from reply bytes 16-19. While sendCounter is positive, both go into
     * the next connect request. A successful reply sets both to zero.
     */
    private long   sendCounter;
    private long   receiveCounter;

    /**
     * resetBuffers runs last here and sets port to 8611, replacing the 0 assigned above.
     */
    public AdSocket()
    {
        sequence       = 1;
        socket         = null;
        input          = null;
        output         = null;
        sessionId      = 0;
        host           = null;
        port           = 0;
        sendCounter    = 0;
        receiveCounter = 0;
        mode           = MODE_NORMAL;
        resetBuffers();
    }

    /**
     * resetBuffers runs before the mode check, so the 8612 set for MODE_APP is not overwritten by
     * its 8611.
     */
    public AdSocket(int mode)
    {
        sequence       = 1;
        socket         = null;
        input          = null;
        output         = null;
        sessionId      = 0;
        host           = null;
        port           = 0;
        sendCounter    = 0;
        receiveCounter = 0;
        resetBuffers();
        if (mode == MODE_APP) {
            this.mode = MODE_APP;
            port   = 8612;
        } else {
            this.mode = MODE_NORMAL;
        }
    }

    /**
     * Sends a cancel frame carrying delaySecs over TCP and returns true only if CANCEL_RESPONSE is
     * found in the reply. Returns false when not connected, on a timeout or on any I/O error.
     * Example: delaySecs 80 gives bytes 16-19 = 00 00 00 50.
     */
    private boolean sendCancel(int delaySecs)
    {
        boolean result = false;

        // The do/while(false) block lets each failed check break out to the single return.
        do {
            if (socket == null || input == null || output == null || sessionId == 0) {
                break;
            }
            try {
                final int length;
                if (mode == MODE_APP) {
                    length = CANCEL_REQUEST.length;
                    System.arraycopy(CANCEL_REQUEST, 0, recvBuffer, 0, length);
                } else {
                    length = CANCEL_REQUEST_1.length;
                    System.arraycopy(CANCEL_REQUEST_1, 0, recvBuffer, 0, length);
                }

                final int sequence;
                sequence = nextSequence();
                // Sequence and session are written big-endian, two bytes each; sequence 0x1234
                // gives bytes 8-9 = 0x12, 0x34.
                recvBuffer[ 8] = (byte)((sequence & 0xff00) >>> 8);
                recvBuffer[ 9] = (byte)(sequence & 0x00ff);
                recvBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
                recvBuffer[11] = (byte)(sessionId & 0x00ff);
                recvBuffer[16] = (byte)((delaySecs & 0xff000000) >>> 24);
                recvBuffer[17] = (byte)((delaySecs & 0x00ff0000) >>> 16);
                recvBuffer[18] = (byte)((delaySecs & 0x0000ff00) >>> 8);
                recvBuffer[19] = (byte)(delaySecs & 0x000000ff);
                // Both cancel templates are 20 bytes, so this length matches whichever one was
                // copied.
                output.write(recvBuffer, 0, CANCEL_REQUEST.length);
                output.flush();
                NetUtils.sleepMillis(10);
                final byte[] buffer;
                buffer = readResponse(input);
                if (buffer == null) {
                    throw new IOException();
                }
                final byte[] ret;
                // Success only needs the marker to be found in the reply; the bytes after it are
                // not examined.
                ret = NetUtils.findSequence(CANCEL_RESPONSE, buffer, CANCEL_RESPONSE.length);
                if (ret == null) {
                    throw new IOException();
                }
                result = true;
            } catch (SocketTimeoutException e) {
                // has no response
                break;
            } catch (IOException e) {
                break;
            }
        } while (false);

        return result;
    }

    /**
     * Sends a UDP request carrying session to host:port and waits for one reply. Returns true if
     * any reply arrives, whatever its sequence or code. Returns false if the send fails or all ten
     * receive attempts fail.
     */
    private boolean sendDiscover(String host, int port, int session)
    {
        boolean    result = false;

        System.arraycopy(DISCOVER_REQUEST, 0, recvBuffer, 0, DISCOVER_REQUEST.length);

        final int sequence;
        sequence = nextSequence();
        recvBuffer[ 8] = (byte)((sequence & 0xff00) >>> 8);
        recvBuffer[ 9] = (byte)(sequence & 0x00ff);
        recvBuffer[10] = (byte)((session  & 0xff00) >>> 8);
        recvBuffer[11] = (byte)(session  & 0x00ff);

        if (mode == MODE_APP) {
            recvBuffer[ 4] = 0x02;
            recvBuffer[ 5] = 0x11;
        } else {
            recvBuffer[ 4] = 0x01;
            recvBuffer[ 5] = 0x11;
        }

        DatagramSocket datagram = null;
        do {
            try {
                datagram = new DatagramSocket();
                // Each receive waits at most 1000 ms, so ten attempts plus the short sleeps bound
                // the total wait.
                datagram.setSoTimeout(1000);
                InetAddress inet = InetAddress.getByName(host);
                DatagramPacket packet = new DatagramPacket(recvBuffer, DISCOVER_REQUEST.length, inet, port);
                datagram.send(packet);
            } catch (IOException e) {
                if (datagram != null) {
                    datagram.close();
                }
                break;
            }

            NetUtils.sleepShort();

            // The reply lands in sendBuffer: bytes 6-7 hold a status code and bytes 8-9 echo the
            // request's sequence.
            DatagramPacket packet = new DatagramPacket(sendBuffer, sendBuffer.length);
            boolean        isRcv  = false;
            for (int idx = 0; idx < 10; idx++) {
                try {
                    datagram.receive(packet);
                    isRcv = true;
                    break;
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
                NetUtils.sleepShort();
            }
            datagram.close();
            datagram = null;

            if (!isRcv) {
                Logger.error("");
            } else {
                int code;
                code  = NetUtils.unsignedValue(sendBuffer[6]) * 256;
                code += NetUtils.unsignedValue(sendBuffer[7]);

                int tmpSeq;
                tmpSeq = NetUtils.unsignedValue(sendBuffer[8]) * 256;
                tmpSeq = tmpSeq + NetUtils.unsignedValue(sendBuffer[9]);

                // Only a reply with the matching sequence has its code checked; code 0 passes
                // silently and any other code is just logged.
                if (tmpSeq == sequence) {
                    if (code == 0) {
                        int recvPort;
                        recvPort = NetUtils.unsignedValue(sendBuffer[10]) * 256;
                        recvPort = recvPort + NetUtils.unsignedValue(sendBuffer[11]);
                    } else if (0x8502 == code) {
                        Logger.error("");
                    } else if (0x8501 == code)
                    {
                        Logger.error("");
                    } else {
                        Logger.error("" + code);
                    }
                }
                // Set whenever a reply was received, even on a sequence mismatch or a non-zero
                // code.
                result = true;
            }
        } while (false);

        return result;
    }

    /**
     * Reads TCP data in chunks of up to 2048 bytes until it holds a whole frame, then returns the
     * bytes from the marker onward, which may include data past that frame. Returns null on an I/O
     * error, on timer expiry, or once 16 or more bytes have arrived with no marker found.
     */
    private byte[] readResponse(DataInputStream input)
    {
        byte[]         partData     = new byte[2048];
        byte[]         receiveData  = null;
        byte[]         unwrapedData = null;
        CountdownTimer countdown;
        countdown = new CountdownTimer();
        while (!countdown.restartIfExpired()) {
            int    length;
            length = 0;
            // A read that times out leaves length at 0, so nothing is appended and the loop keeps
            // polling until the timer expires.
            try {
                length = input.read(partData);
            } catch (SocketTimeoutException e) {
                // ignore
            } catch (IOException e) {
                return null;
            }
            receiveData = NetUtils.concatBytes(receiveData, partData, length);
            if (receiveData == null || receiveData.length < 16) {
                continue;
            }
            unwrapedData = NetUtils.findSequence(MAGIC, receiveData, MAGIC.length);
            // Fewer than 16 bytes from the marker means the header is not complete yet, so reading
            // continues.
            if (unwrapedData != null && unwrapedData.length < 16) {
                continue;
            }
            if (unwrapedData != null) {
                int len1, len2, len3, len4;
                int calcLen;
                // The declared payload length is big-endian at bytes 12-15. For example, 00 00 01
                // 05 is 261, so reading continues until the slice holds 277 bytes.
                len1 = NetUtils.unsignedValue(unwrapedData[12]) * 0x1000000;
                len2 = NetUtils.unsignedValue(unwrapedData[13]) * 0x10000;
                len3 = NetUtils.unsignedValue(unwrapedData[14]) * 256;
                len4 = NetUtils.unsignedValue(unwrapedData[15]);
                calcLen = (len1 + len2 + len3 + len4);
                while (unwrapedData.length < calcLen + 16) {
                    if (countdown.restartIfExpired()) {
                        unwrapedData = null;
                        break;
                    }
                    length = 0;
                    try {
                        length = input.read(partData);
                    } catch (SocketTimeoutException e) {
                        // ignore
                    } catch (IOException e) {
                        unwrapedData = null;
                        break;
                    }

                    unwrapedData = NetUtils.concatBytes(unwrapedData, partData, length);
                    if (unwrapedData == null) {
                        break;
                    }
                }
            }
            // If no marker was found, this is null and is returned at once, without any further
            // reads.
            return unwrapedData;
        }
        return null;
    }

    /**
     * Does the UDP half of connect: sends a 408-byte request and returns the session id from a
     * successful reply. Returns 0 if sending or receiving fails, if the sequence does not match,
     * or if the status code is non-zero.
     */
    private int sendConnectRequest(String host, int port)
    {
        final int  size = 408;
        // The first 408 bytes are zeroed so stale bytes from earlier frames are not sent in the
        // unused parts of the name slots.
        Arrays.fill(recvBuffer, 0, size, (byte)0);
        System.arraycopy(CONNECT_REQ_HEADER, 0, recvBuffer, 0, CONNECT_REQ_HEADER.length);

        final int sequence;
        sequence = nextSequence();
        recvBuffer[ 8] = (byte)((sequence & 0xff00) >>> 8);
        recvBuffer[ 9] = (byte)(sequence & 0x00ff);

        if (mode == MODE_APP) {
            recvBuffer[ 4] = 0x02;
            recvBuffer[ 5] = 0x10;
            // Name fields go at offsets 24, 88 and 152 in 64-byte slots; the two modes differ only
            // in the type byte and the third field.
            System.arraycopy(PFX_ANDROID, 0, recvBuffer, CONNECT_REQ_HEADER.length, PFX_ANDROID.length);
            System.arraycopy(PFX_ANDROID_USER, 0, recvBuffer, CONNECT_REQ_HEADER.length + 64, PFX_ANDROID_USER.length);
            System.arraycopy(PFX_ANDROID_SCANNER, 0, recvBuffer, CONNECT_REQ_HEADER.length + 64 + 64, PFX_ANDROID_SCANNER.length);
        } else {
            recvBuffer[ 4] = 0x01;
            recvBuffer[ 5] = 0x10;
            System.arraycopy(PFX_ANDROID, 0, recvBuffer, CONNECT_REQ_HEADER.length, PFX_ANDROID.length);
            System.arraycopy(PFX_ANDROID_USER, 0, recvBuffer, CONNECT_REQ_HEADER.length + 64, PFX_ANDROID_USER.length);
            System.arraycopy(PFX_ANDROID_DOCUMENT, 0, recvBuffer, CONNECT_REQ_HEADER.length + 64 + 64, PFX_ANDROID_DOCUMENT.length);
        }

        if (0 < sendCounter)
        {
            // Only the low 32 bits of each long counter are sent, big-endian.
            recvBuffer[16] = (byte)((sendCounter & 0xff000000) >>> 24);
            recvBuffer[17] = (byte)((sendCounter & 0x00ff0000) >>> 16);
            recvBuffer[18] = (byte)((sendCounter & 0x0000ff00) >>> 8);
            recvBuffer[19] = (byte)(sendCounter & 0x000000ff);
            recvBuffer[20] = (byte)((receiveCounter & 0xff000000) >>> 24);
            recvBuffer[21] = (byte)((receiveCounter & 0x00ff0000) >>> 16);
            recvBuffer[22] = (byte)((receiveCounter & 0x0000ff00) >>> 8);
            recvBuffer[23] = (byte)(receiveCounter & 0x000000ff);
        }

        DatagramSocket datagram = null;
        do {
            try {
                datagram = new DatagramSocket();
                datagram.setSoTimeout(1000);
                InetAddress inet = InetAddress.getByName(host);
                DatagramPacket packet = new DatagramPacket(recvBuffer, size, inet, port);
                datagram.send(packet);
            } catch (IOException e) {
                Logger.error(e.toString());
                if (datagram != null) {
                    datagram.close();
                }
                break;
            }

            NetUtils.sleepShort();

            DatagramPacket packet = new DatagramPacket(sendBuffer, sendBuffer.length);
            boolean        isRcv  = false;
            for (int idx = 0; idx < 10; idx++) {
                try {
                    datagram.receive(packet);
                    isRcv = true;
                    break;
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
                NetUtils.sleepShort();
            }
            datagram.close();
            datagram = null;

            int session;
            session = 0;
            if (!isRcv) {
                Logger.error("");
            } else {
                int code;
                code  = NetUtils.unsignedValue(sendBuffer[6]) * 256;
                code += NetUtils.unsignedValue(sendBuffer[7]);

                int tmpSeq;
                tmpSeq = NetUtils.unsignedValue(sendBuffer[8]) * 256;
                tmpSeq = tmpSeq + NetUtils.unsignedValue(sendBuffer[9]);

                // A reply with a different sequence is discarded, leaving session at 0.
                if (tmpSeq != sequence) {
                    Logger.error("");
                } else if (code == 0) {
                    // The session comes from reply bytes 10-11, so it lies in 0..0xffff; a session
                    // of 0 is treated as failure by connect.
                    session = NetUtils.unsignedValue(sendBuffer[10]) * 256;
                    session = session + NetUtils.unsignedValue(sendBuffer[11]);
                    sendCounter = 0;
                    receiveCounter = 0;
                } else {
                    // A rejected attempt increments sendCounter and stores the device's counter
                    // from reply bytes 16-19; the next call puts both into its request.
                    sendCounter++;
                    receiveCounter  = NetUtils.unsignedValue(sendBuffer[16]) * 16777216;
                    receiveCounter += NetUtils.unsignedValue(sendBuffer[17]) * 65536;
                    receiveCounter += NetUtils.unsignedValue(sendBuffer[18]) * 256;
                    receiveCounter += NetUtils.unsignedValue(sendBuffer[19]);

                    if (0x8502 == code) {
                        Logger.error("");
                    } else if (0x8501 == code) {
                        Logger.error("");
                    } else {
                        Logger.error("" + code);
                    }
                }
            }
            return session;
        } while (false);

        // Reached only when the UDP send itself failed.
        return 0;
    }

    /**
     * Increments the counter and wraps to 1, so 0 is never issued: 0xffff is followed by 1.
     */
    private int nextSequence()
    {
        sequence++;
        if (1 > sequence || 0xffff < sequence) {
            sequence = 1;
        }
        return sequence;
    }

    /**
     * Returns 0 on success and -2 if host is null or a connection already exists. Returns -1 if
     * the UDP exchange gives no session. Returns -3 if the TCP connect or stream setup throws; the
     * half-open connection is then closed.
     */
    public int connect(String host, int port)
    {
        int result = 0;

        do {
            if (host == null || socket != null || input != null || output != null) {
                Logger.error("");
                result = -2;
                break;
            }

            this.host      = host;
            this.port      = port;
            this.sessionId = sendConnectRequest(this.host, this.port);
            if (this.sessionId == 0) {
                this.host = null;
                this.port  = 0;
                result = -1;
                break;
            }

            NetUtils.sleepShort();

            boolean rc = true;
            try {
                socket = new Socket();
                InetSocketAddress inetsock = new InetSocketAddress(this.host, this.port);
                // The TCP connect may take up to 3000 ms. Reads then time out after 1000 ms in
                // MODE_NORMAL or 40000 ms in MODE_APP.
                socket.connect(inetsock, 3000);

                if (mode == MODE_NORMAL) {
                    socket.setSoTimeout(1000);
                } else {
                    socket.setSoTimeout(40000);
                }
                socket.setTcpNoDelay(true);

                this.input        = new DataInputStream(socket.getInputStream());
                this.output       = new DataOutputStream(socket.getOutputStream());

                NetUtils.sleepShort();

                // The cancel result is ignored, so connect reports success even if sendCancel
                // returns false.
                if (mode == MODE_NORMAL) {
                    sendCancel(80);
                } else {
                    sendCancel(30);
                }
            } catch (IOException e) {
                Logger.error(e.toString());
                rc = false;
            }

            if (!rc) {
                // close sends the UDP request with the session just obtained and clears the
                // connection fields, so connect can be called again.
                this.close();
                result = -3;
                break;
            }
        } while (false);

        return result;
    }

    /**
     * Allocates fresh 0x60C0-byte buffers and clears the connection state, leaving port at the
     * default 8611.
     */
    void resetBuffers()
    {
        sendBuffer    = new byte[0x60C0];
        recvBuffer    = new byte[0x60C0];
        socket        = null;
        input         = null;
        output        = null;
        sessionId     = 0;
        host          = null;
        port          = 8611;
    }

    /**
     * With force true, sleeps 40 seconds, closes the socket and skips the UDP request. With force
     * false, closes at once and, while session, host and port are set, calls sendDiscover with
     * them. Both paths then clear the connection fields and set port to 0. Exceptions from closing
     * the socket are ignored.
     */
    public void disconnect(boolean force)
    {
        do {
            try {
                if (this.socket != null) {
                    if (force) {
                        NetUtils.sleepMillis(40000);
                    }
                    socket.close();
                }
            } catch (IOException e) {
                // ignore
            }
            if (this.sessionId != 0 && this.host != null && this.port != 0 && !force) {
                if (!sendDiscover(this.host, this.port, this.sessionId)) {
                    Logger.error("");
                }
                break;
            }
        } while (false);

        socket    = null;
        input     = null;
        output    = null;
        sessionId = 0;
        host      = null;
        port      = 0;
    }

    /**
     * Returns true only if a reply containing KEEP_ALIVE_RESPONSE arrives; returns false when not
     * connected, on a timeout or on an error.
     */
    public boolean sendKeepAlive()
    {
        boolean result = false;

        do {
            if (socket == null || input == null || output == null || sessionId == 0) {
                break;
            }

            final int sequence;
            sequence = nextSequence();

            try {
                final int  len;
                len = KEEP_ALIVE_REQUEST.length;
                System.arraycopy(KEEP_ALIVE_REQUEST, 0, recvBuffer, 0, len);

                final int seq;
                // This second nextSequence call advances the shared counter again; only seq goes
                // into the frame.
                seq = nextSequence();

                recvBuffer[ 8] = (byte)((seq & 0xff00) >>> 8);
                recvBuffer[ 9] = (byte)(seq & 0x00ff);
                recvBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
                recvBuffer[11] = (byte)(sessionId & 0x00ff);

                output.write(recvBuffer, 0, len);
                output.flush();
                NetUtils.sleepMillis(10);

                final byte[] buffer;
                buffer = readResponse(input);
                if (buffer == null) {
                    throw new IOException();
                }

                final byte[] ret;
                ret = NetUtils.findSequence(KEEP_ALIVE_RESPONSE, buffer, KEEP_ALIVE_RESPONSE.length);
                if (ret == null) {
                    throw new IOException();
                }

                result = true;
                break;
            } catch (SocketTimeoutException e) {
                // has no response
                break;
            } catch (IOException e) {
                break;
            }
        } while (false);

        return result;
    }

    @Override
    public void close()
    {
        disconnect(false);
    }
    
    @Override
    public int open(String path)
    {
        // Uses port 8611, or 8612 in MODE_APP. path is the host name or address.
        return connect(path, mode == MODE_APP ? 8612 : 8611);
    }

    @Override
    public byte[] read()
    {
        byte[]         ret;
        byte[]         buff = null;

        do {
            if (socket == null || input == null || output == null || sessionId == 0) {
                ret = null;
                break;
            }

            try {
                int len;
                len = READ_REQUEST.length;
                System.arraycopy(READ_REQUEST, 0, recvBuffer, 0, len);

                final int sequence;
                sequence = nextSequence();
                recvBuffer[ 8] = (byte)((sequence & 0xff00) >>> 8);
                recvBuffer[ 9] = (byte)(sequence & 0x00ff);
                recvBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
                recvBuffer[11] = (byte)(sessionId & 0x00ff);

                if (mode == MODE_APP) {
                    recvBuffer[ 4] = 0x02;
                    recvBuffer[ 5] = 0x20;
                } else {
                    recvBuffer[ 4] = 0x01;
                    recvBuffer[ 5] = 0x20;
                }

                output.write(recvBuffer, 0, len);
                output.flush();

                NetUtils.sleepMillis(10);

                final byte[]    buffer   = readResponse(input);
                if (buffer == null) {
                    throw new IOException();
                }

                if (buffer.length < 16) {
                    throw new IOException();
                }

                // MODE_APP accepts only READ_RESPONSE2 and MODE_NORMAL only READ_RESPONSE; they
                // differ in byte 4.
                if (mode == MODE_APP) {
                    buff = NetUtils.findSequence(READ_RESPONSE2, buffer, READ_RESPONSE2.length);
                    if (buff == null) {
                        throw new IOException();
                    }
                } else {
                    buff = NetUtils.findSequence(READ_RESPONSE, buffer, READ_RESPONSE.length);
                    if (buff == null) {
                        throw new IOException();
                    }
                }

                if (buff.length < 16) {
                    throw new IOException();
                }

                len  = NetUtils.unsignedValue(buff[12]) * 0x1000000;
                len += NetUtils.unsignedValue(buff[13]) * 0x10000;
                len += NetUtils.unsignedValue(buff[14]) * 256;
                len += NetUtils.unsignedValue(buff[15]);
                // Example: a declared length of 100 needs at least 116 bytes in buff. Any bytes
                // past the payload are dropped.
                if (0 >= len || len > buff.length - 16) {
                    throw new IOException();
                }

                ret  = new byte[len];
                System.arraycopy(buff, 16, ret, 0, len);
            } catch (SocketTimeoutException e) {
                ret = null;
            } catch (IOException ex) {
                ret = null;
            }
        } while (false);

        return ret;
    }

    @Override
    public int write(final byte[] buffer, final int offset, int size)
    {
        int            ret  = -1;

        do {
            if (socket == null || input == null || output == null || sessionId == 0 || buffer == null || 1 > size) {
                ret = -1;
                break;
            }

            int sumLen;
            if (size > 4096) {
                size = 4096;
            }

            CountdownTimer countdown;
            countdown = new CountdownTimer();
            sumLen    = 0;
            ret       = 0;
            // Each pass sends the part not yet acknowledged and ends when acknowledgements reach
            // size or the timer expires.
            while (!countdown.restartIfExpired()) {
                try {
                    final int len;
                    len = WRITE_REQUEST.length;
                    System.arraycopy(WRITE_REQUEST, 0, recvBuffer, 0, len);

                    if (mode == MODE_APP) {
                        recvBuffer[ 4] = 0x02;
                        recvBuffer[ 5] = 0x21;
                    } else {
                        recvBuffer[ 4] = 0x01;
                        recvBuffer[ 5] = 0x21;
                    }

                    final int sequence;
                    sequence = nextSequence();
                    recvBuffer[ 8] = (byte)((sequence & 0xff00) >>> 8);
                    recvBuffer[ 9] = (byte)(sequence & 0x00ff);
                    recvBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
                    recvBuffer[11] = (byte)(sessionId & 0x00ff);
                    // Example: size 4096 with 1000 bytes acknowledged sends 3096 bytes from
                    // offset+1000 in a 3112-byte frame, with 3096 at bytes 12-15.
                    recvBuffer[12] = (byte)((size - sumLen & 0xff000000) >>> 24);
                    recvBuffer[13] = (byte)((size - sumLen & 0x00ff0000) >>> 16);
                    recvBuffer[14] = (byte)((size - sumLen & 0x0000ff00) >>> 8);
                    recvBuffer[15] = (byte)(size - sumLen & 0x000000ff);

                    System.arraycopy(buffer, offset + sumLen, recvBuffer, 16, size - sumLen);

                    // Up to four attempts on a send timeout; the fourth rethrows to the outer
                    // catch, which ends the loop and keeps the count so far.
                    for (int sendCount = 0; sendCount < 4; sendCount++) {
                        try {
                            output.write(recvBuffer, 0, size - sumLen + 16);
                            output.flush();
                            break;
                        } catch (SocketTimeoutException e) {
                            if (sendCount >= 3) {
                                throw e;
                            }
                            // retry
                            continue;
                        }
                    }

                    byte[] buf = null;
                    buf = readResponse(input);
                    if (buf == null) {
                        throw new IOException();
                    }

                    byte[] buff2 = null;
                    if (mode == MODE_APP) {
                        buff2 = NetUtils.findSequence(WRITE_RESPONSE_MAGIC2, buf, WRITE_RESPONSE_MAGIC2.length);
                        if (buff2 == null) {
                            throw new IOException();
                        }
                    } else {
                        buff2 = NetUtils.findSequence(WRITE_RESPONSE_MAGIC, buf, WRITE_RESPONSE_MAGIC.length);
                        if (buff2 == null) {
                            throw new IOException();
                        }
                    }

                    // The acknowledged byte count sits at reply bytes 16-19, so at least 20 bytes
                    // are needed.
                    if (buff2.length < 20) {
                        throw new IOException();
                    }

                    int ln;
                    ln  = NetUtils.unsignedValue(buff2[16]) * 0x1000000;
                    ln += NetUtils.unsignedValue(buff2[17]) * 0x10000;
                    ln += NetUtils.unsignedValue(buff2[18]) * 256;
                    ln += NetUtils.unsignedValue(buff2[19]);

                    sumLen += ln;
                    ret = sumLen;
                    if (sumLen >= size) {
                        break;
                    }

                    // Waits 200 ms before resending the remainder.
                    NetUtils.sleepMillis(200);
                } catch (SocketTimeoutException ex) {
                    break;
                } catch (IOException ex) {
                    // An I/O error discards any partial count and returns -1.
                    ret = -1;
                    break;
                }
            }
        } while (false);

        return ret;
    }
}
