package jp.co.fenrovex.bsd.ad.sdk.extension.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;

import jp.co.fenrovex.bsd.ad.sdk.core.util.LogUtil;
import jp.co.fenrovex.bsd.ad.sdk.extension.util.store.FileUtil;
import jp.co.fenrovex.bsd.ad.sdk.extension.util.store.UsedTimeStore;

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

    private void broadcastAndStop(String action) {
        sendBroadcast(new Intent(action));
        stopSelf();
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
                ret = FileUtil.deleteFile(orgPaths[i]);
            } catch (Exception e) {
                ret = -1;
                LogUtil.log(e.toString());
            } finally {
                if (ret < 0) {
                    LogUtil.log("");
                    broadcastAndStop("jp.co.fenrovex.bsd.android.pps.intent.FAILED");
                    return;
                }
            }

            String thumbPath = null;
            try {
                thumbPath = FileUtil.getThumbnailPath(orgPaths[i]);
                try {
                    thumbPath = FileUtil.resolvePath(thumbPath, true);
                    FileUtil.deleteFile(thumbPath);
                } catch (Exception ee) {
                    LogUtil.log(ee.toString());
                }
            } catch (Exception e) {
                LogUtil.log("");
            }
            // Reached only after the original file was deleted.
            FileUtil.removeFromMediaStore(cr, orgPaths[i]);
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
            canAddUsedTime = UsedTimeStore.canAddUsedTime();
        } catch (Exception e) {
            LogUtil.log("");
        }

        // A zero time, or a failed or negative check, clears the stored interrupt time instead of
        // setting it.
        if ((interruptTime != 0) && canAddUsedTime) {
            UsedTimeStore.setInterruptTime(interruptTime);
        } else {
            UsedTimeStore.setInterruptTime((Long) null);
        }

        UsedTimeStore.save();

        if (orgPaths != null) {
            deleteFiles();
        }
        // Sent even when deleteFiles has already broadcast FAILED.
        broadcastAndStop("jp.co.fenrovex.bsd.android.pps.intent.END_PROC");
    }
}
