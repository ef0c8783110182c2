/*
 * Sends one UDP inquiry to a printer and parses a single reply, either into a name string or into
 * a list of channel numbers. queryName delegates to queryNameOnPort with port 8611, which pairs
 * the broadcast request and reply header with that port and the unicast pair with any other port;
 * queryChannels always sends the channel request to 8611. Each call opens its own socket, waits
 * briefly, then tries to receive up to five times. The packet templates are constants, so calls
 * share no mutable state.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * Printer search implementation.
 */
public class SearchProbe {
	/** Packet broadcast for identity inquiry. */
    private static final byte[] BROADCAST_REQUEST = new byte[] { 'B', 'J', 'N', 'P', 1, '0', 0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 0, 0, 0, 0 };
    /** Packet broadcast - return header for identity inquiry. */
    private static final byte[] BROADCAST_HEADER = new byte[] { 'B', 'J', 'N', 'P', (byte) 0x81, '0', 0, 0 };

    /** Unicast packet for inquiry of identity. */
    private static final byte[] UNICAST_REQUEST = new byte[] { 'B', 'J', 'N', 'P', 2, '0', 0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 0, 0, 0, 0 };
    /** Unicast packet - header of response data for inquiry of identity. */
    private static final byte[] UNICAST_HEADER = new byte[] { 'B', 'J', 'N', 'P', (byte) 0x82, '0', 0, 0 };

    /** Unicast - packet for inquiry of channel. */
    private static final byte[] CHANNEL_REQUEST = new byte[] { 'B', 'J', 'N', 'P', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /** Unicast - return header for inquiry of channel. */
    private static final byte[] CHANNEL_HEADER = new byte[] { 'B', 'J', 'N', 'P', (byte) 0x80, 0, 0, 0 };

    /**
     * Query printer name.
     *
     * @param ipAddress the IP address of printer
     * @return name of printer
     */
    public String queryName(String ipAddress) {
    	// Port 8611 makes queryNameOnPort use the broadcast request and broadcast reply header.
    	return queryNameOnPort(ipAddress, 8611);
    }

    /**
     * Obtain name of supported printer.
     * @param ipAddress - IP address of printer
     * @param port - Connection port
     * 
     * @return name of printer
     */
    public String queryNameOnPort(String ipAddress, int port) {
        String result = null;
        if (ipAddress != null) {
            // 2 << 11 is 4096 bytes, far above the 0x400-byte payload limit checked below.
            byte[] buffer = new byte[2 << 11];
            int length;
            DatagramSocket socket = null;

            try {
            	socket = new DatagramSocket();
                // Each receive blocks for at most 1000 ms, and a timeout raises an IOException
                // that the inner catch counts as one retry.
                socket.setSoTimeout(1000);

                DatagramPacket requestPacket = null;
                // The same port test at 485 picks the reply header, so request and expected reply
                // always come from the same pair.
                if (port == 8611) {
                	// Broadcast
                    requestPacket = new DatagramPacket(
                    		BROADCAST_REQUEST, BROADCAST_REQUEST.length, InetAddress.getByName(ipAddress), port);
                } else {
                	//Unicast
                    requestPacket = new DatagramPacket(
                    		UNICAST_REQUEST, UNICAST_REQUEST.length, InetAddress.getByName(ipAddress), port);
                }
                DatagramPacket replyPacket =
                		new DatagramPacket(buffer, buffer.length);

                socket.send(requestPacket);
                // An interrupt during this pause is caught below and leaves the result null.
                Thread.sleep(100);

                final int replyLen = 5;
                int retry = 0;

                // The loop ends after five failed receives, or after the first packet that does
                // arrive, whether or not it parses, so at most one reply is ever examined.
                while (retry < replyLen) {
                	try {
                		socket.receive(replyPacket);
                		byte[] reply = replyPacket.getData();

                		byte[] header;
                		byte[] st;
                		if (port == 8611) {
                			// A packet without the expected header ends the search with a null
                			// result instead of waiting for another packet.
                			header = NetUtils.findSequence(BROADCAST_HEADER, reply, BROADCAST_HEADER.length);
                			if (header == null) {
                				/* invalid header */
                				break;
                			}
                		} else {
                			header = NetUtils.findSequence(UNICAST_HEADER, reply, UNICAST_HEADER.length);
                			if (header == null) {
                				/* invalid header */
                				break;
                			}
                		}

                		/* Confirm data length */
                		length = (NetUtils.unsignedValue(header[12]) << 24) +
                				(NetUtils.unsignedValue(header[13]) << 16) +
                				(NetUtils.unsignedValue(header[14]) << 8) +
                				(NetUtils.unsignedValue(header[15]));
                		// The length is big-endian in bytes 12 to 15 after the header, and a set
                		// top bit makes it negative, which fails the first test. For example, a
                		// length of 10 needs 26 bytes in the returned array and yields an
                		// 8-character name.
                		if (length >= 2 && length + 16 <= header.length && length <= 0x400) {

                			/* run parse packet */
                			st = new byte[length - 2];
                			// The name starts two bytes into the payload, at offset 18, so those
                			// two bytes are left out of the name.
                			System.arraycopy(header, 18, st, 0, length - 2);
                			length -= 2;
                			result = new String(st, 0, length, "US-ASCII");
                		}
                		break;
                	} catch (IOException ex) {
                		/* timeout */
                		NetUtils.sleepShort();
                		retry++;
                	}
                }
            } catch (IOException ex) {
            	// The socket is still closed below, and the result stays null unless parsing had
            	// already set it.
            	Logger.error("");
            } catch (InterruptedException ex) {
            	Logger.error("");
            }

            // The socket is closed after success and after either caught exception.
            if (socket != null) {
                socket.close();
            }
        }

        return result;
    }

    /**
     * Obtain useful channel numbers for certain printing by printer.
     * @param ipAddress IP address of printer
     * 
     * @return List of channel numbers
     */
    public List<Integer> queryChannels(String ipAddress) {
        // Stays null for a null address, no reply, a bad header or an error; a valid reply with no
        // matching entry gives an empty list.
        List<Integer> result = null;
        if (ipAddress != null) {
        	/* UDP reception buffer */
            byte[] buffer = new byte[2 << 11];
            int parLength;
            DatagramSocket socket = null;

            try {
            	socket = new DatagramSocket();
                socket.setSoTimeout(1000);

                // channel packet for inquiry
                DatagramPacket requestPacket =
                		new DatagramPacket(CHANNEL_REQUEST, CHANNEL_REQUEST.length,
                		InetAddress.getByName(ipAddress), 8611);
                DatagramPacket replyPacket = new DatagramPacket(buffer,
                		buffer.length);

                /* Transmit inquiry data for channel information  */
                socket.send(requestPacket);
                Thread.sleep(100);

                final int replyLen = 5;
                int retry = 0;
                while (retry < replyLen) {
                	try {
                		socket.receive(replyPacket);
                		byte[] reply = replyPacket.getData();

                		// The payload length must be 8 to 32, which allows up to four 8-byte
                		// entries starting at offset 16. A length of 20 reads two entries, because
                		// the third would need 24 bytes. Each entry's first two bytes are decoded
                		// as BCD into hundreds and units, so decoded values 1 and 23 give channel
                		// 123. The channel is kept only if one of the entry's remaining six bytes
                		// equals 2.
                		byte[] channelData = NetUtils.findSequence(CHANNEL_HEADER, reply, CHANNEL_HEADER.length);
                		if (channelData == null) {
                			/* invalid header */
                			break;
                		}

                		/* Length of the payload data */
                		parLength = (NetUtils.unsignedValue(channelData[12]) << 24) +
                				(NetUtils.unsignedValue(channelData[13]) << 16) +
                				(NetUtils.unsignedValue(channelData[14]) << 8) +
                				(NetUtils.unsignedValue(channelData[15]));
                		/* The buffer overflow check  */
                		if (8 <= parLength && parLength <= 32 && parLength + 16 <= channelData.length) {

                			/* Analysis of the payload data  */
                			result = new ArrayList<>();
                			/* The buffer overflow check  */
                			for (int i = 0; i < 4 && (i + 1) * 8 <= parLength; i++) {
                				/* BCD of Channel  */
                				int ch = NetUtils.decodeBcd(channelData[8 * i + 16]) * 100
                						+ NetUtils.decodeBcd(channelData[8 * i + 17]);
                				/* The channel NQIO_ALIVE */
                				if (NetUtils.unsignedValue(channelData[8 * i + 18]) == 2
                						|| NetUtils.unsignedValue(channelData[8 * i + 19]) == 2
                						|| NetUtils.unsignedValue(channelData[8 * i + 20]) == 2
                						|| NetUtils.unsignedValue(channelData[8 * i + 21]) == 2
                						|| NetUtils.unsignedValue(channelData[8 * i + 22]) == 2
                						|| NetUtils.unsignedValue(channelData[8 * i + 23]) == 2) {
                					/* Printable channel storage */
                					result.add(ch);
                				}
                			}
                		}
                		// As in queryNameOnPort, only the first received packet is parsed.
                		break;
                	} catch (IOException ex) {
                		/* timeout */
                		NetUtils.sleepShort();
                		retry++;
                	}
                }
            } catch (IOException ex) {
            	// Errors are only logged, and the socket is still closed below.
            	Logger.error(ex.toString());
            } catch (InterruptedException ex) {
            	Logger.error(ex.toString());
            }

            if (socket != null) {
                socket.close();
            }
        }

        return result;
    }
}
