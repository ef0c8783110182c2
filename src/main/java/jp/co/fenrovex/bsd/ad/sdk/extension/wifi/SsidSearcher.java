package jp.co.fenrovex.bsd.ad.sdk.extension.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * SSID searcher.
 * This class searches for the SSIDs of AccessPoint
 * that have been reported by the Wi-Fi scan.
 */
public class SsidSearcher {

    /**
     * Listener of search result.
     */
    public interface SearchListener {
        
        /**
         * This method will be called when AccessPoint's SSID list have been retrieved.
         * @param list The SSID list
         */
        void onSsidsFound(ArrayList<String> list);
        
        /**
         * This method will be called when failed to retrieve SSID list.
         */
        void onSearchFailed();
        
        /**
         * This method will be called when search was cancelled.
         */
        void onSearchCancelled();
    }

    /**
     * The helper class to manage Wi-Fi.
     */
    private WifiController wifi;
    
    /**
     * Cancel flag.
     */
    private volatile boolean cancelled;
    
    /**
     * Filter word.
     */
    private String filter;
    
    /**
     * Search result list.
     */
    private ArrayList<String> foundSsids = new ArrayList<>();
    
    /**
     * Listener of search.
     */
    private SearchListener listener;
    
    /**
     * Thread handler.
     */
    private Handler handler;
    
    /**
     * Worker thread.
     */
    private Thread worker;
    
    /**
     * Constructor.
     * @param context The Application context
     * @param handler The handler of the thread
     * @param listener The listener of search result
     */
    public SsidSearcher(Context context, Handler handler, SearchListener listener) {
        
        // All three arguments are required. The controller is given the application context rather
        // than the context passed in.
        if (context == null || handler == null || listener == null) {
            throw new IllegalArgumentException();
        }

        this.handler = handler;
        this.listener = listener;
        this.wifi = new WifiController(context.getApplicationContext());
    }
    
    /**
     * Notify to listener.
     * @param type Notify type(1:found SSID 2:failed 3:cancelled)
     */
    private void notifyListener(final int type) {
        // Listener calls always run on the handler's thread, never on the worker. Type 1 hands
        // over the foundSsids list itself, 2 and 3 carry no data, and any other value posts a call
        // that does nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                case 1:
                    listener.onSsidsFound(foundSsids);
                    break;
                case 2:
                    listener.onSearchFailed();
                    break;
                case 3:
                    listener.onSearchCancelled();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Search the SSIDs.
     * @return SSID list found.
     */
    private ArrayList<String> searchSsids() {
        
        ArrayList<String> ssids = new ArrayList<>();
        List<ScanResult> scannedNetworks;
        
        // One search pass lasts up to 30000 ms. It ends early on cancel, or as soon as a single
        // scan yields at least one matching SSID.
        CountdownTimer timer = new CountdownTimer(30000); // 30 seconds
        while (!timer.restartIfExpired()) {
            // Cancel check
            if (cancelled) {
                break;
            }
            // Get the scan result
            scannedNetworks = wifi.scanForResults(false);
            // Cancel check
            if (cancelled) {
                break;
            }
            // Null means no usable scan: Wi-Fi is not enabled or the scan could not start. Wait
            // one second and try again until the timer runs out.
            if (scannedNetworks == null) {
                NetUtils.sleepMillis(1000);
                continue;
            }
            
            // Loop for AccessPoints
            for (ScanResult scanResult : scannedNetworks) {
                // Filter check
                if (matchesFilter(scanResult.SSID)) {
                    
                    // Add to the list
                    ssids.add(scanResult.SSID.replace("\"", ""));
                }
            }
            
            // Results come from one scan only. An SSID seen from several access points is added
            // once per access point, with double quotes removed.
            if (ssids.size() > 0) {
                break;
            }
            NetUtils.sleepMillis(1000);
        }
        return ssids;
    }

    /**
     * Check whether the specified ssid is match the condition or not.
     * @param ssid ssid
     * @return true::match false::not match
     */
    private boolean matchesFilter(String ssid) {
        // Case-sensitive substring match. A null SSID never matches.
        return (ssid != null) && (filter != null) && ssid.contains(filter);
    }
    
    /**
     * Cancel the Search action.
     */
    public void cancel() {
        // The flag is only read between scans, so a search ends once the current scan (up to 10 s)
        // returns.
        cancelled = true;
    }

    /**
     * Start the SSID Search.
     * @param filter Filter word
     */
    public void start(String filter) {
        
        // The filter is required; null throws rather than matching nothing.
        if (filter == null) {
            throw new IllegalArgumentException();
        }
        this.filter = filter;
        
        // Waits at most 500 ms for a previous search to end but does not stop it, and the new
        // worker starts either way. An interrupt during the wait is reported as a failure first.
        if (worker != null && worker.isAlive()) {
            try {
                worker.join(500);
            } catch (InterruptedException ie) {
                Logger.error(ie.toString());
                notifyListener(2);
            }
        }
        
        // Remove saved search result.
        foundSsids.clear();
        
        // Create and start the worker thread
        worker = new Thread(new Runnable() {
            
            @Override
            public void run() {

                // Initialize
                cancelled = false;
                
                // Search SSIDs
                foundSsids = searchSsids();

                // Cancel check
                if (cancelled) {
                    // Cancellation wins even if SSIDs were found in this pass.
                    notifyListener(3);
                } else {
                    // Check the search result
                    if (foundSsids.size() > 0) {
                        // Notify success
                        notifyListener(1);
                    } else {
                        // Restart Wi-Fi
                        wifi.restartWifi();
                        // No match in the first pass, so Wi-Fi is restarted and one more 30-second
                        // pass is run. Only that second pass decides between found, failed and
                        // cancelled, so a failed search takes about 60 s plus the restart.
                        foundSsids = searchSsids();
                        // Cancel check
                        if (cancelled) {
                            notifyListener(3);
                        } else {
                            // Check the search result
                            if (foundSsids.size() > 0) {
                                // Notify success
                                notifyListener(1);
                            } else {
                                // Notify failed
                                notifyListener(2);
                            }
                        }
                    }
                }
            }
        });
        
        worker.start();
    }
}
