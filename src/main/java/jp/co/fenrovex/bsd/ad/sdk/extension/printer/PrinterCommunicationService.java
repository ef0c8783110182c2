package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * This service is active in using APIs which use communication.
 */
public class PrinterCommunicationService extends Service {
    /** local binder. */
    private IBinder binder = new LocalBinder();

    /**
     * Local binder.
     */
    public class LocalBinder extends Binder {
        // empty.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client that binds gets this same binder instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
