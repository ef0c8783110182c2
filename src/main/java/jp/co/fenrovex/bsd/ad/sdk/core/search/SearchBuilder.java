package jp.co.fenrovex.bsd.ad.sdk.core.search;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;

import java.util.ArrayList;
import java.util.Locale;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * The Class SearchBuilder.
 * 
 */
public class SearchBuilder {
	/** The search manager. */
	private SearchManager  manager;
	/** The next index of DeviceSearcher. */
	private int             nextIndex;
	/** The filter names. */
	private ArrayList<String> filterNames;
	/** The timeout for search printer. */
	private int             timeoutMillis;

	/**
	 * Instantiates a new search builder.
	 */
	public SearchBuilder() {
        this.manager = new SearchManager();
        this.nextIndex = 0;
        this.filterNames = new ArrayList<>();
        this.timeoutMillis = 10000;
	}

	/**
	 * Search for printer.
	 *
	 * @return the search result.
	 */
	public DeviceInfo build() {
		// At least one MAC filter is required, because with none no device could ever match.
		if (filterNames.size() < 1) {
			throw new IllegalArgumentException();
		}

		/* Search timeout default is 10s */
		if (timeoutMillis <= 0) {
			// A timeout of zero or less, including one from setTimeout, falls back to 10 seconds.
			timeoutMillis = 10 * 1000;
		}

        /* Variable to set search result */
		final DeviceInfo[] result = {null};
		SearchManager.SearchCallback callback = new SearchManager.SearchCallback() {
			@Override
			public void onStatus(int result) {}

			@Override
			public void onPrinterFound(DeviceInfo device) {
				if (device == null || device.getMacAddress() == null) {
					Logger.error("");
				} else if (filterNames.contains(device.getMacAddress().toLowerCase(Locale.ENGLISH))) {
					result[0] = device;
				}
			}
		};

		/* Search start */
		manager.start(callback);

		CountdownTimer timer = new CountdownTimer(timeoutMillis);
		// Polls every 100 ms until a match is found or timeoutMillis runs out. On timeout the
		// result is null.
		while (!timer.restartIfExpired() && result[0] == null) {
			
			/* Wait for search printer result */
			NetUtils.sleepMillis(100);
		}

		/* Finished search printer */
		manager.stop();
		// manager.stop only clears worker flags, so passes still in progress finish on their own
		// threads.
		return result[0];
	}

	/**
	 * Set timeout in millisecond for search printer.
	 *
	 * @param timeoutMillis in millisecond
	 * @return the builder object
	 */
	public SearchBuilder setTimeout(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;

		return this;
	}

	/**
	 * Add searcher for search printer.
	 *
	 * @param searcher the searcher.
	 * @return the builder object
	 */
	public SearchBuilder addSearcher(DeviceSearcher searcher) {
		// Indices run from 0 in call order, and onStatus reports them back.
		manager.addSearcher(nextIndex++, searcher);

		return this;
	}

	/**
	 * Adds the filter for search printer.
	 *
	 * @param filterName the filter name.
	 * @return the builder object
	 */
	public SearchBuilder addFilter(String filterName) {
		if (filterName == null) {
			throw new IllegalArgumentException();
		} else {
			// Lowercased with Locale.ENGLISH so that matching does not depend on the default
			// locale. Duplicate filters are dropped.
			filterName = filterName.toLowerCase(Locale.ENGLISH);
			if (!filterNames.contains(filterName)) {
				filterNames.add(filterName);
			}

			return this;
		}
	}
}
