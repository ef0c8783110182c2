package jp.co.fenrovex.bsd.ad.sdk.core.search;

import app.device.DeviceSearcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.ClssFunctionMapper;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.SettingsFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * Search printer device implementation class for UDP search protocol.
 */
public class UdpSearch implements DeviceSearcher {
	/** Backend search port. */
    private static final int BACKEND_PORT = 8611;
    /** Backend search timeout. */
	private static final int BACKEND_TIMEOUT = 3000;
	/** The search count. */
	private static final int SEARCH_COUNT = 10;
	/** Backend search request packet. */
    private static final byte[] REQUEST_PACKET = new byte[] { 'B', 'J', 'N', 'P', 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /** Backend reply header pattern. */
    private static final byte[] REPLY_HEADER = new byte[] { 'B', 'J', 'N', 'P', (byte) 0x81, 1, 0, 0 };
    
    /** UDP receive buffer. */
    private byte[] buffer = new byte[2 << 11];
    /** The last complete reply, from its header on. */
    private byte[] reply;
    
    /** The stopped. */
    private volatile boolean stopped = false;
    /** The host address. */
    private String host;
    
    /**
     * Instantiates a new udp search.
     *
     * @param host the host address
     */
    public UdpSearch(String host) {
    	this.host = host;
    }

    /** 
     * Receive UDP packet reply.
	 *
	 * @param socket the socket
	 * @return reply data length, -1 if fails to receive reply
	 * @throws IOException
	 */
	private int receiveReply(DatagramSocket socket) throws IOException {
		int length = 0;
		// Stays -1 unless a complete reply is assembled. The caller treats any value of 0 or less
		// as no reply.
		int retryCount = -1;

		// Each read fills the unused tail of the 4096-byte buffer (2 << 11), so a reply split over
		// several datagrams builds up from offset 0. Reading stops after SEARCH_COUNT reads or
		// once the buffer is full.
		for (int i = 0; i < SEARCH_COUNT && length < buffer.length; i++) {
			DatagramPacket packet = new DatagramPacket(buffer, length, buffer.length - length);

			socket.receive(packet);
			int recvLength = packet.getLength();
			if (recvLength < 1) {
				break;
			} else {
				length += recvLength;
				// Fewer bytes than the 8-byte header pattern cannot be matched yet, so the loop
				// waits and reads more.
				if (length < REPLY_HEADER.length) {
					NetUtils.sleepShort();
				} else {
					// The reply from its header on goes to the reply field, where runSearch reads
					// the address bytes; the receive buffer stays as it is.
					reply = NetUtils.findSequence(REPLY_HEADER, buffer, REPLY_HEADER.length);
					if (reply == null) {
						break;
					} else {
						/* Payload length plus the 16-byte header */
						// reply starts at the header, so the bytes before it are not counted
						if (length - (buffer.length - reply.length) >= (NetUtils.unsignedValue(reply[12]) << 24)
								+ (NetUtils.unsignedValue(reply[13]) << 16) + (NetUtils.unsignedValue(reply[14]) << 8)
								+ NetUtils.unsignedValue(reply[15]) + 16) {
							/* COMPLETE  */
							retryCount = length;
							// Bytes 12..15 hold the payload length, big-endian. For example, 00 00
							// 00 20 means a 32-byte payload, so 48 bytes must have arrived.
							break;
						}
						/* Retry */
						NetUtils.sleepShort();
						continue;
					}
				}
			}
		}
		return retryCount;
	}

	/**
	 * Run printer search.
	 *
	 * @param callback the callback of search printer result.
	 */
	private void runSearch(SearchCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Callback cannot be null");
		}

		DatagramSocket socket = null;
		byte[] ipAddress = new byte[4];
		byte[] macAddress = new byte[6];

		try {
			socket = new DatagramSocket();
			// Each receive blocks for at most 2000 ms. A timeout counts as no reply, and the pass
			// goes on until it completes or is stopped.
			socket.setSoTimeout(2000);

			socket.send(new DatagramPacket(
					REQUEST_PACKET, REQUEST_PACKET.length, InetAddress.getByName(host), BACKEND_PORT));
			CountdownTimer t = new CountdownTimer(BACKEND_TIMEOUT);

			for (;;) {
				// Status 0 is sent after BACKEND_TIMEOUT (3000 ms) of listening, and status 1
				// after stop(). Either status ends this pass.
				if (t.restartIfExpired()) {
					/* SEARCH COMPLETE */
					callback.onSearchStatus(0);
					break;
				} else if (stopped) {
					/* CANCELLED  */
					callback.onSearchStatus(1);
					break;
				}
				NetUtils.sleepMillis(100);

				int length;
				try {
					length = receiveReply(socket);
				} catch (SocketTimeoutException ex) {
					length = 0;
				}
				if (length <= 0) {
					/* Retry */
					Logger.error("");
				} else {
					// The reply carries the MAC at bytes 22..27 and the IPv4 address at bytes
					// 28..31.
					System.arraycopy(reply, 28, ipAddress, 0, ipAddress.length);
					System.arraycopy(reply, 22, macAddress, 0, macAddress.length);
					String ip = NetUtils.formatIp(ipAddress);
					String mac = NetUtils.formatMac(macAddress);
					
					if (ip != null && mac != null) {
						PrinterProfile device = (PrinterProfile) SettingsFactory.createSettings();
		                device.setIpAddress(ip);
		                device.setMacAddress(mac);

						// Every reply triggers a second identity query to the reported address.
						// Only identities listing MFG Acme and CMD IVEC reach the callback.
						String identity = new SearchProbe().queryName(device.getIpAddress());
						if (matches(identity)) {
							setIdentity(device, identity);
							callback.onDeviceFound(device);
						} else {
							Logger.error("");
						}
					} else {
						Logger.error("");
					}
				}
			}
		} catch (IOException ex) {
			/* ERROR  */
			callback.onSearchStatus(2);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Check printer model info.
	 *
	 * @param info the printer info
	 * @return true, if printer info is a supported printer
	 */
	static boolean matches(String info) {
		return (info != null
				&& NetUtils.listContains(info, "MFG", "Acme")
				&& NetUtils.listContains(info, "CMD", "IVEC"));
	}

	/**
	 * Sets what the identity tells: the device ID, the model (also the nickname) and the four protocols.
	 */
	public static void setIdentity(PrinterProfile device, String identity) {
		device.setDeviceId(identity);
		device.setModelName(NetUtils.extractField(identity, "MDL"));
		device.setNickname(device.getModelName());

		device.setProtocolSearching(ClssFunctionMapper.getSearchProtocol(identity));
		device.setProtocolGettingStatus(ClssFunctionMapper.getStatusProtocol(identity));
		device.setProtocolPrinting(ClssFunctionMapper.getPrintProtocol(identity));
		device.setProtocolScanning(ClssFunctionMapper.getScanProtocol(identity));
	}
	
	/**
	 * Stop.
	 */
	public void stop() {
		/* SEARCHING STOP */
		stopped = true;
	}

	@Override
	public int startSearch(SearchCallback callback) {
		// Clears an earlier stop so a reused instance can search again. The search runs on the
		// caller's thread, and this method returns only when the pass ends.
		stopped = false;
		runSearch(callback);
		/* Execute synchronously */
		return 0;
	}

	@Override
	public int stopSearch() {
		stop();
		return 0;
	}
}
