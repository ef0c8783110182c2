package jp.co.fenrovex.bsd.ad.sdk.extension.connect;

import android.content.Context;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.DeviceSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.search.CompositeSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchBuilder;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

/**
 * {@link ConnectThread} class extends {@link Thread} and tries to connect to printer in background
 */
public class ConnectThread extends Thread {

	/**
	 * Completion callback interface
	 */
	public interface CompletionCallback {
		void onComplete();
	}

	private boolean handover;
	private boolean succeeded;
	private byte[] printerId;
	private PrinterSettings printer;
	private Context context;
	private boolean running;
	private WifiController wifiController;
	private boolean useSecurePort;
	private CompletionCallback completionCallback;

	/**
	 * Constructor
	 *
	 * @param context Context used to search for the printer
	 * @param wifiController Controller notified when the connection ends
	 * @param handover If set, the handover off command is not sent over an {@link AdSocket}
	 * @param succeeded Selects which controller callback is called when the connection ends
	 * @param useSecurePort A flag whether or not to use port 8612 instead of 8611
	 * @param printer Printer settings, information about printer name, device id, ip address, etc
	 * @param completionCallback Callback when connection is completed
	 */
	public ConnectThread(final Context context, final WifiController wifiController, final boolean handover, final boolean succeeded, final boolean useSecurePort, final PrinterSettings printer, final CompletionCallback completionCallback) {
	
		this.handover = false;
		this.succeeded = false;
		this.wifiController = null;
		this.useSecurePort = false;
		this.running = false;
		this.completionCallback = null;
		
		this.context = context;
		this.succeeded = succeeded;		
		this.handover = handover;
		this.wifiController = wifiController;
		this.useSecurePort = useSecurePort;
		this.completionCallback = completionCallback;
		this.printer = printer;
		
		// The encoded address is kept apart from printer, because connect() may replace printer
		// with the device found by the search, and the search filter still needs the address given
		// here.
		if (printer != null) {
			printerId = printer.getMacBytes();
		}
	}

	private void connect() {

		// There is nothing to search for or connect to, but the controller is still notified, as on
		// every other path.
		if (((printer == null || printer.getMacBytes() == null) && printerId == null)) {
			reportResult();
			return;
		}

		// This field is set to false on every run, so the branches below always take the
		// CHMPSocket or port 8611 route.
		useSecurePort = false;
		DeviceSocket ns = null;

		try {

			// Search for the printer by its address
			if (printer == null || printer.getConnectionType() != 2) {
				final String address = NetUtils.getBroadcastAddress(context);
				final DeviceInfo device = new SearchBuilder().addSearcher(new CompositeSearch(address)).addFilter(NetUtils.formatMac(printerId)).build();

				// A search result that is not PrinterSettings leaves the previous printer in
				// place.
				if (device instanceof PrinterSettings) {
					printer = (PrinterSettings) device;
				}
			}

			// A null printer also fails this check, so this covers the case where no printer was
			// given and none was found.
			if (!(printer instanceof PrinterSettings)) {
				Logger.error("");
				throw new Exception();
			}

			// Transport 1 opens a CHMPSocket by address. Any other transport uses an AdSocket with
			// an explicit port.
			final int transport = printer.getProtocolSearching();
			// Create transport connection
			if (useSecurePort) {
				if (transport == 1) {
					ns = new CHMPSocket(CHMPSocket.TYPE_CONTROL);

				} else {
					ns = new AdSocket(2);

				}

			} else {
				if (transport == 1) {
					ns = new CHMPSocket(CHMPSocket.TYPE_CONTROL);

				} else {
					ns = new AdSocket(1);
				}
			}

			// Attempts repeat until restartIfExpired reports true, about 10000 ms in all.
			final CountdownTimer timer = new CountdownTimer(10000);
			do {

				final long ret;
				if (useSecurePort) {
					if (transport == 1) {
						ret = ns.open(printer.getIpAddress());

					} else {
						ret = ((AdSocket) ns).connect(printer.getIpAddress(), 8612);
					}

				} else {
					if (transport == 1) {
						ret = ns.open(printer.getIpAddress());

					} else {
						ret = ((AdSocket) ns).connect(printer.getIpAddress(), 8611);
					}
				}

				// A return value of 0 means the socket is open. Returning from inside the try
				// still runs the finally block, which closes the socket and reports.
				if (ret == 0) {
					if (ns instanceof AdSocket) {

						// Send handover if needed
						if (!handover && sendHandover(ns)) {
							return;
						}

						((AdSocket) ns).sendKeepAlive();
						return;
					}
					// For a CHMPSocket the handover-off command is always sent, and its result is
					// ignored.
					sendHandover(ns);
					return;
				}

				// Two 100 ms pauses give 200 ms between attempts.
				for (int i = 0; i < 2; ++i) {
					NetUtils.sleepMillis(100);
				}

			} while (!timer.restartIfExpired());

			Logger.error("");
			throw new Exception();

		} catch (Exception e) {
			Logger.error("");

		} finally {
			if (ns != null) {
				ns.close();
			}

			// This runs on success, failure and timeout alike. The callback chosen depends only on
			// the succeeded flag, not on whether the connection worked.
			reportResult();
		}
	}

	/**
	 * Send handover mode flag to printer
	 *
	 * @return True if succeeded, false otherwise
	 */
	private boolean sendHandover(DeviceSocket socket) {
		// Writes are repeated until every byte is sent, each one starting at the running offset.
		// For example, with 10 bytes, a write of 4 followed by a write of 6 ends with total 10. A
		// negative count is a failure.
		boolean ret = false;

		try {
			final CLSSMakeCommand clssCmd = new CLSSMakeCommand();

			// Prepare handover disable data
			final String cmd = clssCmd.getHandoveroff();


			// Make it byte array
			final byte[] data = NetUtils.toBytes(cmd);
			if (data == null) {
				Logger.error("");
				throw new Exception();
			}

			// Send the command to printer
			int total = 0;
			do {
				final int sent = socket.write(data, total, data.length - total);
				if (sent < 0) {
					Logger.error("");
					throw new Exception();
				}

				total += sent;
			} while (total < data.length);

			ret = true;

		} catch (Exception e) {
			Logger.error(e.toString());
		}

		return ret;
	}

	/**
	 * Notify the Wi-Fi controller of the connection result
	 */
	private void reportResult() {

		if (wifiController != null) {

			if (succeeded) {
				wifiController.restoreSavedState();

			} else {
				wifiController.finishRestore();
			}
		}
	}

	@Override
	public void run() {

		running = true;
		connect();
		running = false;

		// This is called on this thread, after the socket has been closed and the controller
		// notified.
		if (completionCallback != null) {
			completionCallback.onComplete();
		}
	}
}
