package jp.co.fenrovex.bsd.ad.sdk.extension.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.FileUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

public class DeleteFileService extends IntentService {
    private String[] orgPaths;
    private Handler handler;

    /**
     * Services need a public no-argument constructor so the system can create them.
     */
    public DeleteFileService() {this("");}
    public DeleteFileService(String name) {
        super(name);
        handler = new Handler();
    }

    /**
     * The service itself stops once the last queued intent is handled, as every IntentService does;
     * a stopSelf() here would drop the intents still queued.
     */
    private void broadcastAndStop(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Deletes each path in order. If deleting an original fails or throws, this broadcasts FAILED
     * and stops, and later paths are left untouched. Thumbnail failures are only logged.
     */
    public void deleteFiles() {
        if (orgPaths == null) {
            broadcastAndStop("jp.co.fenrovex.bsd.android.pps.intent.FAILED");
            return;
        }

        ContentResolver cr = getContentResolver();
        int ret = -1;
        for (int i = 0; i < orgPaths.length; i++) {
            try {
                ret = MediaUtils.deleteFile(orgPaths[i]);
            } catch (Exception e) {
                ret = -1;
                Logger.error(e.toString());
            } finally {
                if (ret < 0) {
                    Logger.error("");
                    broadcastAndStop("jp.co.fenrovex.bsd.android.pps.intent.FAILED");
                    return;
                }
            }

            String thumbPath = null;
            try {
                thumbPath = MediaUtils.getThumbnailPath(orgPaths[i], true);
                try {
                    MediaUtils.deleteFile(thumbPath);
                } catch (Exception ee) {
                    Logger.error(ee.toString());
                }
            } catch (Exception e) {
                Logger.error("");
            }
            // Reached only after the original file was deleted.
            MediaUtils.deleteMediaEntry(cr, orgPaths[i]);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        orgPaths = intent.getStringArrayExtra("params.ORG_PATH");
        Long interruptTime = intent.getLongExtra("params.STORE_TIME_DEL", 0);

        sendBroadcast(new Intent("jp.co.fenrovex.bsd.android.pps.intent.START_PROC"));
        boolean canAddUsedTime = false;
        try {
            // A throw here counts as false.
            canAddUsedTime = FileUtils.hasEnoughStorage();
        } catch (Exception e) {
            Logger.error("");
        }

        // Work files older than the given time are deleted. A zero time, or too little storage (or
        // a failed check), deletes every work file instead. Temp files older than a day go too.
        if ((interruptTime != 0) && canAddUsedTime) {
            FileUtils.clearOldFiles(interruptTime);
        } else {
            FileUtils.clearOldFiles((Long) null);
        }

        FileUtils.clearOldTempFiles();

        if (orgPaths != null) {
            deleteFiles();
        }
        // Sent even when deleteFiles has already broadcast FAILED.
        broadcastAndStop("jp.co.fenrovex.bsd.android.pps.intent.END_PROC");
    }
}
