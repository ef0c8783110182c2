package jp.co.fenrovex.bsd.ad.sdk.core.search;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;

import java.util.ArrayList;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * SearchManager implementation.
 */
public class SearchManager {
	/**
	 * The Interface for get search result.
	 */
	public interface SearchCallback {
		
		/**
		 * Notified when a searcher finishes a search pass.
		 *
		 * @param result the index of the searcher.
		 */
		void onStatus(int result);
		/**
		 * On printer found.
		 *
		 * @param device the device information and device setting.
		 */
		void onPrinterFound(DeviceInfo device);
    }

	/** Start status of search. */
	private boolean    running;
	/** The lock. */
	private final Object lock;
	/** The search worker. */
	private ArrayList<SearchWorker> workers;

	/**
	 * Instantiates a new search manager.
	 *
	 */
	public SearchManager() {
		running = false;
		lock = new Object();
		workers = new ArrayList<>();
	}

	/**
	 * Stop.
	 */
	public void stop() {
		/* Stop search manager */
		synchronized (lock) {
			if (running) {
				for (SearchWorker worker : workers) {
					// halt only clears flags. Each worker thread leaves its loop after its current
					// pass and sleep.
					worker.halt();
				}
				running = false;
			}
		}
	}

	/**
	 * Adds the searcher for searching printer on network.
	 *
	 * @param index the searcher index.
	 * @param searcher the searcher.
	 */
	public void addSearcher(int index, DeviceSearcher searcher) {
		/* End if invalid obtain_search_printer module */
		if (searcher == null) {
			throw new IllegalArgumentException();
		} else {
			/* Add the interface object to execute search printer, in place of the one of the same index */
			for (int i = workers.size() - 1; i >= 0; i--) {
				if (workers.get(i).index == index) {
					workers.remove(i);
				}
			}
			workers.add(new SearchWorker(index, searcher));
		}
	}

	/**
	 * Start search printer on network.
	 * 
	 * @param callback Interface used for obtaining status or search result
	 */
	public void start(final SearchCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		} else if (workers.size() < 1) {
			throw new IllegalArgumentException("Please set search printer modules");
		}

		/* Prevent double-booting */
		synchronized (lock) {
			// A second start while running returns without effect, so the existing listeners stay
			// in place.
			if (running) {
				return;
			} else {
				running = true;
			}
		}

		/* Start search printer by module set */
		for (final SearchWorker worker : workers) {
			worker.setListener(
				new DeviceSearcher.SearchCallback() {
					@Override
					public void onSearchStatus(int taskResult) {
						// This reports the worker's index, not the searcher's status code.
						callback.onStatus(worker.index);
						
						// Each finished pass re-arms the worker while the manager runs. The worker
						// thread picks up the request within about 500 ms.
						if (running) {
							/* Search again on the next interval */
							worker.requestSearch();
						}
					}
	
					@Override
					public void onDeviceFound(DeviceInfo device) {
						callback.onPrinterFound(device);
					}
				}
			);

			/* Start parallel execution */
			worker.startThread();
		}
	}

	/**
	 * Checks if is running.
	 *
	 * @return true, if is running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * The Class SearchWorker.
	 */
	private static class SearchWorker {
		
		/** The value of active worker. */
		private volatile boolean active;
		/** The value of search request status. */
		private volatile boolean searchPending;
		/** The thread to run operation. */
		private volatile Thread  thread;
		/** The index identify of searcher. */
		public final int index;
		/** The searcher. */
		private final DeviceSearcher searcher;
		/** The callback for get results of search printer status. */
		private DeviceSearcher.SearchCallback listener;

		/**
		 * Instantiates a new search worker.
		 *
		 * @param index the worker index.
		 * @param searcher the searcher.
		 */
		public SearchWorker(int index, DeviceSearcher searcher) {
			this.index = index;
			this.searcher = searcher;
			this.active = false;
		}

		/**
		 * Start thread for running operator.
		 */
		public void startThread() {
			// A worker has only one thread at a time. halt clears the field, so a later start
			// creates a fresh thread.
			if (thread == null) {
				active = true;
				searchPending = true;

				thread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							// A blocking startSearch delays this check, so halt takes effect only
							// after the pass returns.
							while (active && thread == Thread.currentThread()) {
								if (searchPending) {
									searchPending = false;
									searcher.startSearch(listener);
								}

								NetUtils.sleepMillis(500);
							}

							// This runs once, on the worker's own thread, after halt has cleared
							// active, unless a later start has already replaced this thread.
							if (thread == null) {
								searcher.stopSearch();  // 割り込み処理（状態通知なし）
							}
						}
					}
				);
	
				thread.start();
			}
		}

		/**
		 * Sets the listener to get notification result.
		 *
		 * @param listener the new listener for update result.
		 */
		public void setListener(DeviceSearcher.SearchCallback listener) {
			this.listener = listener;
		}

		/**
		 * Quit the operator.
		 */
		public void halt() {
			active = false;
			thread = null;
		}

		/**
		 * Send request search printer.
		 */
		public void requestSearch() {
			searchPending = true;
		}
	}
	
}
