package jp.co.fenrovex.bsd.ad.sdk.extension.wifi;

import android.content.Context;
import android.os.Handler;

import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;

/**
 * Wi-Fi Monitor.
 * This class monitors the state of Wi-Fi.
 */
public class WifiMonitor {

    /**
     * The listener to notify change state of Wi-Fi.
     */
    public interface StateListener {
        
        /**
         * This method will be called when state of Wi-Fi was changed.
         * @param state Changed Wi-Fi state (0:disabled 1:disconnected 2:connected)
         * @param ssid Connected SSID if connected, otherwise null
         */
        void onStateChanged(int state, String ssid);
    }
    
    /**
     * The listener to notify change state of Wi-Fi.
     */
    private StateListener listener;
    
    /**
     * Thread handler.
     */
    private Handler handler;

    /**
     * Context.
     */
    private Context context;
    
    /**
     * State of Wi-Fi (-1:unknown).
     */
    private int state = -1;
    
    /**
     * SSID.
     */
    private String ssid = null;
    
    /**
     * Monitor thread.
     */
    private MonitorThread monitorThread;
    
    /**
     * Paused flag.
     */
    private boolean paused = false;
    
    /**
     * Lock object.
     */
    private final Object lock = new Object();

    /**
     * Constructor.
     * @param context The context
     * @param handler The handler of thread
     * @param listener The listener of Wi-Fi state change
     */
    public WifiMonitor(Context context, Handler handler, StateListener listener) {
        
        // All three arguments are required.
        if (context == null || handler == null || listener == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        this.handler = handler;
        this.listener = listener;
        
        // Initialize
        state = -1;
    }

    /**
     * Monitor Thread inner class.
     */
    private class MonitorThread extends Thread {

        /**
         * Flag of state.
         */
        private volatile boolean running = true;
        
        /**
         * Request to stop thread.
         */
        void requestStop() {
            running = false;
        }
        
        @Override
        public void run() {
            
            running = true;

            // Polls every 500 ms until requestStop. A stop only takes effect after the current
            // sleep, so one more round can run.
            while (running) {
                // States are 0 for Wi-Fi off, 1 for on but missing an SSID or an IP address, and 2
                // for connected with both. Only changes reach the listener; see updateState.
                if (!WifiHelper.isWifiEnabled(context)) {
                    // Wi-Fi has not yet been enabled
                    updateState(0, null);
                    
                } else {
                    // Wi-Fi have been enabled
                    String ssid = WifiHelper.getSsid(context);
                    boolean ipCnged = false;
                    // An SSID without an IP address still counts as disconnected.
                    if ((ssid == null) || (NetUtils.getIpAddress(context) == null)) {
                        // Disconnected
                        updateState(1, null);
                        ipCnged = true;
                    }
                    if (!ipCnged) {
                        // Connected
                        updateState(2, ssid);
                    }
                }
                // Interval time
                NetUtils.sleepMillis(500);
            }
        }
    }

    /**
     * Update state.
     * @param newState new state
     * @param newSsid new SSID if connected, otherwise null
     */
    private void updateState(final int newState, final String newSsid) {
        // Notifies when the state differs or the SSID differs, compared null-safely. For example,
        // 2/"A" to 2/"B" notifies, while 1/null to 1/null does not. The first poll always notifies
        // because state starts at -1.
        if (state != newState || ((newSsid != null || ssid != null) && (newSsid == null || !newSsid.equals(ssid)))) {
            state = newState;
            ssid = newSsid;
            
            // Notify change state to the listener
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reports the values captured at the time of the change, not the fields, so a
                    // later change cannot alter what this callback delivers.
                    listener.onStateChanged(newState, newSsid);
                }
            });
        }
    }

    /**
     * Start the monitor.
     */
    public void start() {
        synchronized (lock) {
            // A new thread is created only when none exists or the last one has stopped, so a
            // stopped monitor can be started again.
            if (monitorThread == null || !monitorThread.running) {
                monitorThread = new MonitorThread();
                monitorThread.start();
            }
        }
    }

    /**
     * Stop the monitor.
     */
    public void stop() {
        synchronized (lock) {
            // Only asks the thread to end; it does not wait for it.
            if (monitorThread != null) {
                monitorThread.requestStop();
            }
        }
    }
    
    /**
     * Get current state.
     * @return state
     */
    public int getState() {
        // Stays -1 until the first poll has run.
        return state;
    }
}
