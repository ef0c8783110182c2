/*
 * Fetches up to four CLSS response strings from a device over one socket connection and keeps them
 * for the caller: capability and configuration replies, each built with argument 0 or 1.
 * queryResponses opens a CHMP or Ad socket, chosen by the transport given to the constructor, and
 * retries the open. Then, for each bit set in its flags, it sends the matching request through
 * fetchResponse. It waits for a reply whose parsed operation and service type map back to that
 * same bit. Results go into four fields, so the getters are meaningful only after queryResponses
 * has run.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.DeviceSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

class CapabilityQuery {
	/**
	 * Filled by queryResponses. Each field stays null until its flag is requested and a matching
	 * reply arrives, and keeps its earlier value when its flag is not requested.
	 */
	private String capPrintResponse = null;
	private String capDeviceResponse = null;
	private String confPrintResponse = null;
	private String confDeviceResponse = null;
    private final int transport;


    CapabilityQuery(int transport) {
        // 2 selects the CHMP socket, 0 the default socket
        if (transport != 2 &&
                transport != 0) {
            throw new IllegalArgumentException();
        }
		this.transport = transport;
	}
	
	// maps a response's operation and service type to the matching request flag
	private static int getCapabilityFlag(int operationID, int execType) {
		// Example: operationID 4 with execType 1 gives 0x10, the flag that fetchResponse sends as
		// getGetConfiguration(1). Any other combination gives 0, which matches no requested flag.
		if (operationID == 1 ||
				operationID == 2) {
			if (execType == 0) {
				return 0x2;
			} else if (execType == 1) {
				return 0x4;
			}
		}
		
		if (operationID == 3 ||
				operationID == 4) {
			if (execType == 0) {
				return 0x8;
			} else if (execType == 1) {
				return 0x10;
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns null when the request is written only in part or no matching reply arrives in time.
	 * If no request can be built, nothing is written but the read loop still runs.
	 */
	private String fetchResponse(DeviceSocket socket, int operation) {
		String result = null;
		String request = null;
		try {
			CLSSMakeCommand command = new CLSSMakeCommand();
			if (operation == 0x2) {
                request = command.getGetCapability(0);
			} else if (operation == 0x4) {
                request = command.getGetCapability(1);
			} else if (operation == 0x8) {
                request = command.getGetConfiguration(0);
			} else if (operation == 0x10) {
                request = command.getGetConfiguration(1);
			}
		} catch (CLSS_Exception e) {
			Logger.error(e.toString());
		}

		if (request != null) {
			byte[] bytes = NetUtils.toBytes(request);
			if (socket.write(bytes, 0, bytes.length) < bytes.length) {
				return result;
			}
		}
		CountdownTimer timer = new CountdownTimer(3000);
		// Replies that map to a different flag are dropped, so a late answer to an earlier request
		// is never taken for this one.
		while (!timer.restartIfExpired()) {
			byte[] bytes = socket.read();
			if (bytes != null) {
				try {
					String response = new String(bytes, 0, bytes.length, "UTF-8");
					if (matchesOperation(response, operation)) {
						result = response;
						break;
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return result;
	}
	
	private boolean matchesOperation(String response, int operation) {
		if (response != null) {
			try {
				CLSSResponseCommon parser = new CLSSResponseCommon(response);
				if (operation == getCapabilityFlag(parser.operationID, parser.serviceType)) {
					return true;
				}
			} catch (CLSS_Exception e) {
				Logger.error(e.toString());
				return false;
			}
		}

		return false;
	}

	String getCapPrintResponse() {
		return capPrintResponse;
	}

    void queryResponses(String ip, int flags) {
        if (ip == null || flags == 0) {
			return;
		}
		DeviceSocket connection;
		if (transport == 2) {
			connection = new CHMPSocket(CHMPSocket.TYPE_CONTROL);
		} else {
            connection = new AdSocket();
		}
		
		int result = 0;
		CountdownTimer timer = new CountdownTimer(6000);
		// Retries the open every 200 until the 6000 timer expires. If the last attempt still
		// failed, nothing is fetched.
		while (!timer.restartIfExpired()) {
			if ((result = connection.open(ip)) == 0) {
				break;
			}
			NetUtils.sleepMillis(200);
		}
		
		if (result != 0) {
			return;
		}
		
		// Requests go one at a time in this fixed order over the same connection, and each waits
		// for its own reply.
		if ((flags & 0x2) > 0) {
			capPrintResponse = fetchResponse(connection, 0x2);
		}
		if ((flags & 0x4) > 0) {
			capDeviceResponse = fetchResponse(connection, 0x4);
		}
		if ((flags & 0x8) > 0) {
			confPrintResponse = fetchResponse(connection, 0x8);
		}
		if ((flags & 0x10) > 0) {
			confDeviceResponse = fetchResponse(connection, 0x10);
		}
		
		connection.close();
	}

	String getCapDeviceResponse() {
		return capDeviceResponse;
	}

	String getConfPrintResponse() {
		return confPrintResponse;
	}

	String getConfDeviceResponse() {
		return confDeviceResponse;
	}
}
