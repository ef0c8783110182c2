/*
 * Posts a status bar notification carrying a pushed message and, unless the server is marked as
 * closing, starts loading notices. showNotification validates the bundle and builds a tap intent
 * to EulaActivity. It then posts the notification and triggers NoticeLoader with the application
 * context.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import jp.co.fenrovex.bsd.ad.pixusatelier.EulaActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.NoticeLoader;

/**
 * プッシュ通知を扱う。
 */
class EulaNotifier {
    /**
     * プッシュ通知を表示する。<br>
     * <ul>
     * <li>Androidのステータスバーに通知を表示</li>
     * </ul>
     * @param data 通知メッセージ
     * @param context　プロセスコンテキスト
     */
    static void showNotification(Bundle data, Context context) {
        if (data == null || context == null) {
            return;
        }
        final String message = data.getString("default");
        // Only the string under the key default is shown. A bundle without it posts nothing and
        // also skips the notice load.
        if (message == null) {
            return;
        }

        // タッチ時に開くアクティビティ
        final Intent eulaIntent = new Intent(context, EulaActivity.class);
        eulaIntent.setAction(Intent.ACTION_MAIN);
        eulaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed to start an activity from a context that is not an Activity, such as
        // a receiver or service.
        eulaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so
        // only the newest notification's tap target stays valid.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                eulaIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Build notification
        final String appName = context.getString(R.string.n100_4_app_name_full_atelier);
        final String title = (String.format(
                context.getString(R.string.n1007_1_push_notification_title),appName));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.id9_1)
                .setContentTitle(appName)
                .setContentText(message)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);

        // Notify
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another.
        manager.notify(1, builder.build());

        if (!ActivityPrefs.isServerClosing(context.getApplicationContext())) {
            // Get notice
            final NoticeLoader loader = new NoticeLoader(true, context.getApplicationContext(), null, null);
            loader.startLoading();
        }
    }
}
