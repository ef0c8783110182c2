package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

public class ApConnector {
    
    /** Wi-Fi controller */
    private final WifiController connection;
    
    private volatile boolean canceled = false;
    private boolean connected = false;
    
    public ApConnector(@NonNull final Context context, final int prefixType) {
        // Uses the application context so the controller does not keep the caller's context.
        connection = new WifiController(context.getApplicationContext(), true, prefixType);
    }
    
    /**
     * connect to specified ssid
     * @param ssid SSid to connect
     * @param password Password to connect
     * @return 1 on success, -1 on cancellation, -2 on failure
     */
    public int connect(@NonNull final String ssid, @Nullable final String password)
    {
        // Cannot connect because the connection during processing
        synchronized (this) {
            // Checked and set under the lock, so a second call made while one runs returns -2 at
            // once.
            if (true == connected) {
                return -2;
            }
            connected = true;
            // A cancel made before this call is forgotten.
            canceled = false;
        }
        try {
            return connectOnce(ssid, password);
        } finally {
            synchronized (this) {
                // Lets a later connect start, whether this one succeeded, failed or was cancelled.
                connected = false;
            }
        }
    }

    private int connectOnce(@NonNull final String ssid, @Nullable final String password) {
        // The cancel flag is checked after each blocking step, so a cancel takes effect only once
        // that step returns.
        NetUtils.sleepMillis(500);

        // User cancellation
        if (true == canceled)
        {
            return -1;
        }

        // Already connected to the specified SSID
        if (true == connection.isConnectedTo(ssid))
        {
            return 1;
        }
        
        boolean found = connection.connectWithPassword(ssid, password, 30000);

        // User cancellation
        if (true == canceled)
        {
            return -1;
        }

        // Could not connect to the specified SSID
        if(false == found)
        {
            return -2;
        }

        boolean changed = connection.connectWithTimeout(ssid, 60000);
        
        // User cancellation
        if (true == canceled)
        {
            return -1;
        }

        // It is not possible to successfully change to the Specified SSID
        if(false == changed)
        {
            return -2;
        }

        // Succeed to change to the Specified SSID
        return 1;
    }
    
    public void cancel() {
        // Uses the same lock as the start of connect; the controller is told to cancel as well.
        synchronized (this) {
            canceled = true;
            connection.cancel();
        }
    }
}
