/*
 * Registers the device for push messages. It obtains a GCM registration id and, when that id
 * differs from the saved one, subscribes a new SNS platform endpoint to a topic and saves both
 * ids. register starts RegisterService, whose worker thread builds an SnsRegistrar from
 * AmazonConfig and runs registerWithRetry. The static registering flag, guarded by lock, keeps
 * registrations from overlapping and makes register return false while one runs. Topic names are
 * the configured prefix plus a number, chosen from the existing topics.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import jp.co.fenrovex.bsd.ad.amazonsns.AmazonConfig;
import jp.co.fenrovex.bsd.ad.amazonsns.SnsClient;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * SNS登録を行うclass.
 */
public class SnsRegister {
    /**
     * Guards registering, which register only reads and the service sets and clears.
     */
    private static final Object lock = new Object();
    private static boolean registering;

    /**
     * Can be called on the MainThread.
     * @param context アプリケーションコンテキスト
     * @return 実行したらtrue、まだ実行中ならfalse
     */
    public static boolean register(@NonNull Context context) {
        // 開始処理が非同期なのでちょっとややこしい
        synchronized (lock) {
            // This only reads the flag. Two quick calls before the service starts can both return
            // true; their intents then run one after another, each through the same check in
            // onHandleIntent.
            if (registering) {
                Logger.warn("");
                return false;
            }
        }
        // 本体処理はIntentService経由で実行する
        context.startService(new Intent(context, RegisterService.class));
        return true;
    }

    /**
     * 本体処理を実行するservice.
     * IntentServiceを使用し、UIスレッド以外で実行する。
     * 一度に実行できる処理は1つ。
     */
    public static class RegisterService extends IntentService {
        public RegisterService() { super(RegisterService.class.getName()); }
        public RegisterService(String name) { super(name); }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // The check and the set happen under the same lock, so only one handler can start
            // work.
            synchronized (lock) {
                if (registering) {
                    return;
                }
                registering = true;
            }
            // Any Exception is logged rather than rethrown, so the flag reset below still runs
            // afterwards.
            try {
                Context context = getApplicationContext();
                AmazonConfig conf = AmazonConfig.getInstance(context);
                new SnsRegistrar(this,
                        conf.getProjectId(),
                        conf.getAccessKey(), conf.getSecretKey(),
                        conf.getApplicationArn(),
                        conf.getPlatform(),
                        conf.getTopicNamePrefix()).registerWithRetry();
            } catch (Exception e) {
                Logger.error(e.toString());
            }
            synchronized (lock) {
                registering = false;
            }
        }
    }

    @VisibleForTesting
    /*package*/ static class SnsRegistrar {
        /**
         * These fields are fixed at construction. The prefs hold the saved registration id and
         * subscription ARN across runs.
         */
        private final SharedPreferences prefs;
        private final GoogleCloudMessaging gcm;
        private final SnsClient snsClient;

        private final String senderId;
        private final String applicationArn;
        private final String protocol;
        private final String topicPrefix;

        /*package*/ @WorkerThread
        SnsRegistrar(@NonNull Context context,
                       String senderId,
                       String accesskeyId, String secretKey,
                       String applicationArn, String protocol, String topicPrefix) {
            this.senderId = senderId;
            this.applicationArn = applicationArn;
            this.protocol = protocol;
            this.topicPrefix = topicPrefix;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.gcm = GoogleCloudMessaging.getInstance(context);
            this.snsClient = SnsClient.getInstance(accesskeyId, secretKey);
        }

        //////////////////////////////////////////////// attributes

        @Nullable @VisibleForTesting
        String getSavedRegId() {
            return prefs.getString("pref_reg_id", null);
        }

        @Nullable @VisibleForTesting
        String getSavedSubArn() {
            return prefs.getString("pref_sub_arn", null);
        }

        @VisibleForTesting
        void saveIds(@NonNull String regId, @NonNull String subArn) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_reg_id", regId);
            editor.putString("pref_sub_arn", subArn);
            editor.apply();
        }

        //////////////////////////////////////////////// strategy

        @VisibleForTesting
        long backoffMillis(int retryCount) {
            // Doubles per attempt and stops growing at 10. For example, retry 0 waits 1000 ms,
            // retry 3 waits 8000 ms, and retry 12 is capped at 1024000 ms.
            return (long)(Math.pow(2.0, ((retryCount < 10)?retryCount: 10)) * 1000);
        }

        //////////////////////////////////////////////// logic

        // GCMへのregistrationIdの要求
        @Nullable @VisibleForTesting
        String requestRegId() {
            // A null gcm or any exception yields null, which registerWithRetry treats as a failed
            // attempt to retry.
            String result = null;
            try {
                if (gcm != null) {
                    result = gcm.register(senderId);
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
            return result;
        }

        // subscriptionArnを新規発行
        @Nullable @VisibleForTesting
        String createSubscription(@NonNull String regId) {
            String subArn = null;

            // Each step needs the previous one: name, then topic ARN, then endpoint ARN, then
            // subscription. A null at any step makes the result null.
            String tmp = nextEndpointName();
            String topicArn = (tmp == null)? null: createTopic(tmp);
            if (topicArn == null) {
                Logger.warn("");
            } else {
                String endpointArn = snsClient.createPlatformEndpoint(applicationArn, regId);
                if (endpointArn == null) {
                    Logger.warn("");
                } else {
                    subArn = snsClient.subscribe(topicArn, protocol, endpointArn);
                }
            }

            return subArn;
        }

        @VisibleForTesting
        void unsubscribe(String subArn) {
            snsClient.unsubscribe(subArn);
        }

        @Nullable @VisibleForTesting
        List<String> listTopicArns(@NonNull String prefix) {
            return snsClient.listTopicArns(prefix);
        }

        @Nullable
        private String createTopic(@NonNull String topicName) {
            return snsClient.createTopic(topicName);
        }

        /*
            SNS上のトピック一覧からエンドポイント名を決める。
            番号指定で取得できた場合はその番号の名前を返す。
            prefix指定で取得した場合は番号を一つ進めた名前を返す。
            一覧が空の場合はprefixに1を付けた名前を返す。
         */
        @Nullable @VisibleForTesting
        String nextEndpointName() {
            String endpointName = null;
            List<String> list = listTopicArns(topicPrefix);
            // With no matching topics, the first name is the prefix followed by 1.
            if (list == null || list.size() == 0) {
                endpointName = topicPrefix + "1";
            } else {
                boolean increment = false;
                // Passes 9999950 as the maxSubscriptions limit. A topic returned here is reused
                // under its own number, without incrementing.
                String biggest = selectByIndex(list, 9999950);
                if (biggest == null) {
                    // 番号指定で取得できなかった場合、prefix指定で取得する
                    biggest = selectByPrefix(list, topicPrefix);
                    if (biggest == null) {
                        Logger.warn("");
                    } else {
                        increment = true;
                    }
                }
                if (biggest != null) {
                    try {
                        // Parses the digits after the first occurrence of the prefix. For example,
                        // prefix "t" and "x:t7" give 7, or "t8" when incrementing.
                        int number = Integer.parseInt(biggest.substring(biggest.indexOf(topicPrefix) + topicPrefix.length()));
                        if (increment) {
                            number++;
                        }
                        endpointName = topicPrefix + Integer.toString(number);
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        Logger.error(e.toString());
                    }
                }
            }
            return endpointName;
        }

        @Nullable @VisibleForTesting
        String selectByIndex(@NonNull List<String> list, @Size(min=0) int maxSubscriptions) {
            return snsClient.findTopicWithFewerSubscriptions(list, maxSubscriptions);
        }

        @Nullable @VisibleForTesting
        String selectByPrefix(List<String> list, @NonNull String prefix) {
            return snsClient.findLatestTopic(list, prefix);
        }

        /*
            次の方針でregistrationIdとsubscriptionArnを入手する。
                1.GCMへのregistrationIdの要求
                2.SharedPreferenceを見てregistrationIdが同じか判定
                3.同じ場合は何もせず
                4.違う場合は一つ前のIdを削除
                5.新しいregistrationIdでsubscriptionArnを発行
                6.SharedPreferenceにIdを保存
         */
        /*package*/ @WorkerThread
        boolean registerWithRetry() {
            boolean result = false;

            // 1: regId得る
            String regId = null;
            // Makes up to 8 attempts and sleeps after every failure, including the last. The waits
            // are 1, 2, 4 and so on up to 128 seconds, 255 seconds in all.
            for(int count = 0; count <= 7; count++) {
                regId = requestRegId();
                if (regId != null) {
                    break;
                }
                try {
                    Thread.sleep(backoffMillis(count));
                } catch (InterruptedException e) {
                    Logger.warn("");
                    return result;
                }
            }

            // The loop may end without an id, and then nothing is changed.
            if (regId == null) {
                Logger.warn("");
            } else if (!regId.equals(getSavedRegId())) {
                // 2: 違ってる
                // 4: unsubする
                String prevArn = getSavedSubArn();
                // The previous subscription is removed before a new one exists. If creation then
                // fails, the stored ids are left as they were.
                if (prevArn != null) {
                    unsubscribe(prevArn);
                }

                // 5: subArn得る
                String subArn = null;
                // Makes up to 3 attempts, waiting 1, 2 and 4 seconds after failures.
                for(int count = 0; count <= 2; count++) {
                    subArn = createSubscription(regId);
                    if (subArn != null) {
                        break;
                    }
                    try {
                        Thread.sleep(backoffMillis(count));
                    } catch (InterruptedException e) {
                        Logger.warn("");
                        return result;
                    }
                }

                if (subArn == null) {
                    Logger.warn("");
                } else {
                    // 6: 保存
                    saveIds(regId, subArn);
                    // True only when new ids were saved. An unchanged registration id, or any
                    // failure, returns false.
                    result = true;
                }
            } else {
                // 2: 同じ, 3: 何もしない
                result = false;
            }
            return result;
        }
    }
}
