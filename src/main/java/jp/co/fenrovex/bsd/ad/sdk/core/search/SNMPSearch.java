package jp.co.fenrovex.bsd.ad.sdk.core.search;

import app.device.DeviceSearcher;

import java.io.IOException;

import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.SettingsFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Search printer device implementation class for SNMP: one GET to the host (usually a broadcast
 * address) asking for the MAC address and the IEEE-1284 device ID; every printer that answers is
 * reported with the address it answered from.
 */
public class SNMPSearch implements DeviceSearcher {
	/** SNMP agent port. */
	private static final int SNMP_PORT = 161;
	/** Time to wait for answers. */
	private static final int SEARCH_TIMEOUT = 3000;
	/** Read community. */
	private static final String COMMUNITY = "public";
	/** ifPhysAddress.1 (IF-MIB): the MAC address. */
	private static final OID OID_MAC_ADDRESS = new OID("1.3.6.1.2.1.2.2.1.6.1");
	/** ppmPrinterIEEE1284DeviceId.1 (PWG Port Monitor MIB): the device ID. */
	private static final OID OID_DEVICE_ID = new OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1");

	/** The host address. */
	private final String host;
	/** The stopped. */
	private volatile boolean stopped = false;

	/**
	 * Instantiates a new SNMP search.
	 *
	 * @param host the host address
	 */
	public SNMPSearch(String host) {
		this.host = host;
	}

	/**
	 * Run printer search.
	 *
	 * @param callback the callback of search printer result.
	 */
	private void runSearch(final SearchCallback callback) {
		if (callback == null) {
			return;
		}
		Snmp snmp = null;
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress(host + "/" + SNMP_PORT), new OctetString(COMMUNITY));
			target.setVersion(SnmpConstants.version1);
			target.setTimeout(SEARCH_TIMEOUT);
			target.setRetries(0);
			PDU pdu = new PDU();
			pdu.setType(PDU.GET);
			pdu.add(new VariableBinding(OID_MAC_ADDRESS));
			pdu.add(new VariableBinding(OID_DEVICE_ID));
			// A broadcast request gets one answer per printer, so the request is not cancelled on
			// the first one.
			snmp.send(pdu, target, null, new ResponseListener() {
				@Override
				public <A extends org.snmp4j.smi.Address> void onResponse(ResponseEvent<A> event) {
					PDU response = event.getResponse();
					if (response != null && !stopped && response.getErrorStatus() == PDU.noError) {
						reportDevice(callback, event.getPeerAddress(), response);
					}
				}
			});
			for (int waited = 0; waited < SEARCH_TIMEOUT && !stopped; waited += 100) {
				NetUtils.sleepMillis(100);
			}
			callback.onSearchStatus(stopped ? 1 : 0);
		} catch (IOException | RuntimeException ex) {
			Logger.error(ex.toString());
			callback.onSearchStatus(2);
		} finally {
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException ex) {
					Logger.error(ex.toString());
				}
			}
		}
	}

	/**
	 * Reports one answering printer when its device ID names a supported printer.
	 */
	private void reportDevice(SearchCallback callback, org.snmp4j.smi.Address peer, PDU response) {
		Variable mac = response.getVariable(OID_MAC_ADDRESS);
		Variable id = response.getVariable(OID_DEVICE_ID);
		if (!(peer instanceof UdpAddress) || !(mac instanceof OctetString) || id == null) {
			return;
		}
		String identity = id.toString();
		if (!UdpSearch.matches(identity)) {
			Logger.error("");
			return;
		}
		String ip = ((UdpAddress) peer).getInetAddress().getHostAddress();
		String macAddress = NetUtils.formatMac(((OctetString) mac).getValue());
		if (macAddress == null) {
			return;
		}
		PrinterProfile device = (PrinterProfile) SettingsFactory.createSettings();
		device.setIpAddress(ip);
		device.setMacAddress(macAddress);
		UdpSearch.setIdentity(device, identity);
		callback.onDeviceFound(device);
	}

	@Override
	public int startSearch(SearchCallback callback) {
		// Runs on the caller's thread and returns when the pass ends, as UdpSearch does.
		stopped = false;
		runSearch(callback);
		/* Execute synchronously */
		return 0;
	}

	@Override
	public int stopSearch() {
		stopped = true;
		return 0;
	}
}
