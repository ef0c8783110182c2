/*
 * Runs the usage-log upload off the main thread. start queues an intent for this IntentService.
 * onHandleIntent then calls AlmManager.sendUsageLog on the service's worker thread, and
 * IntentService handles queued intents one at a time.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * データ送信用ALMIntentサービス
 */
public class AlmSendIntentService extends IntentService {
    /**
     * デフォルトコンストラクタ
     */
    public AlmSendIntentService() {
        super("AlmSendIntentService");
    }

    /**
     * コンストラクタ
     * @param name ワーカスレッドの名称
     */
    public AlmSendIntentService(String name) {
        super(name);
    }


    /**
     * インテントを発行する
     *
     * @param context コンテキスト
     */
    public static void start(Context context) {
        // A null context is rejected with IllegalArgumentException before any intent is built.
        if(context == null)
            throw new IllegalArgumentException();

        Intent intent = new Intent(context, AlmSendIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Logger.verbose("");

        AlmManager.getInstance().sendUsageLog();
    }
}
