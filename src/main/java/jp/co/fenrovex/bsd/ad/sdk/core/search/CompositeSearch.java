package jp.co.fenrovex.bsd.ad.sdk.core.search;

import app.device.DeviceSearcher;

import android.support.annotation.NonNull;

/**
 * CompositeSearch implementation.
 */
public class CompositeSearch implements DeviceSearcher {
	/** The backend UDP search *. */
	private final UdpSearch udpSearch;
	/** The SNMP search. */
	private final SNMPSearch snmpSearch;
    
    /**
     * Instantiates a new composite search.
     *
     * @param host the host to search
     */
    public CompositeSearch(@NonNull String host) {
    	snmpSearch = new SNMPSearch(host);
        udpSearch = new UdpSearch(host);
    }

	@Override
	public int startSearch(SearchCallback callback) {
		// The UDP search starts only after snmpSearch.startSearch returns. Both searches report to
		// the same callback.
		snmpSearch.startSearch(callback);
		udpSearch.startSearch(callback);
		/* Execute synchronously */
		return 0;
	}

	@Override
	public int stopSearch() {
		// UdpSearch.stopSearch only sets a flag, which is checked between receive passes.
		snmpSearch.stopSearch();
		udpSearch.stopSearch();
		return 0;
	}
}
