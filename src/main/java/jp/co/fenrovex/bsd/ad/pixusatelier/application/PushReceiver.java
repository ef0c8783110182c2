/*
 * Passes each received broadcast to EulaNotifier.showNotification, with the intent's extras bundle
 * and the receiving context. Nothing is filtered or parsed here.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * GCMからのプッシュ通知を受け取るreceiver.
 * SNSから届いたメッセージは extras の "default" に入っている。
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EulaNotifier.showNotification(intent.getExtras(), context);
    }
}
