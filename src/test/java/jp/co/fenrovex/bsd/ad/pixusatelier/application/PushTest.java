/*
 * Tests push registration and push handling under Robolectric. FakeSns subclasses the AWS SNS
 * client and keeps topics, subscriptions and endpoint calls in memory. registrar() puts that
 * double, with a fresh SnsClient instance, into SnsClient's static fields and returns a registrar
 * whose token request answers a fixed value, so SnsRegister's topic choice, subscriptions and
 * saved preferences can be checked against the double's maps. newProcess clears both static fields
 * around every test, so no test sees another's client. The last two tests drive real entry points:
 * the register service started from SelectActivity, and a pushed broadcast that posts a
 * notification and reloads the notices from StandInWebServer.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.GetTopicAttributesRequest;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.ListTopicsRequest;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.Topic;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeResult;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.amazonsns.SnsClient;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import stubs.web.StandInWebServer;

/**
 * Push: registration through SnsRegister (GCM token, Amazon SNS topic and subscription) and the
 * receiver that shows a pushed message. SNS is reached through a double of the SDK's client.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Common prefix of every ARN the double builds; topic names, endpoint paths and subscription
     * counters are appended to it.
     */
    private static final String ARN = "arn:aws:sns:ap-northeast-1:000000000000:";
    /**
     * Passed to the registrar as the platform application; the double records it with each
     * endpoint request, and the first test checks that.
     */
    private static final String APP_ARN = ARN + "app/GCM/test";

    /** SNS in memory: topics with their confirmed subscription counts, and subscriptions. */
    static class FakeSns extends AmazonSNSClient {
        /**
         * Topic ARN to the count reported as SubscriptionsConfirmed. Insertion order is the order
         * listTopics returns, which decides the topic-choice test, and tests fill this map
         * directly to make topics full.
         */
        final Map<String, Integer> topics = new LinkedHashMap<>();
        /**
         * Subscription ARN to "protocol endpoint", so a test can see which endpoint each live
         * subscription points at.
         */
        final Map<String, String> subscriptions = new LinkedHashMap<>();
        /**
         * One "applicationArn token" entry per createPlatformEndpoint call, with duplicates kept,
         * so a repeated registration would show up.
         */
        final List<String> endpoints = new ArrayList<>();
        /**
         * Subscription counter; it only grows, so an unsubscribed ARN is never handed out again.
         */
        private int made;

        FakeSns() {
            // Dummy credentials are enough because every call the tests make is overridden and
            // answered from memory.
            super(new BasicAWSCredentials("test", "test"), plain());
        }

        /**
         * Under Robolectric the old org.apache.http classes of android-all come first, and the
         * SDK's default TLS socket factory cannot load; the double opens no connection anyway.
         */
        static ClientConfiguration plain() {
            ClientConfiguration config = new ClientConfiguration();
            config.getApacheHttpClientConfig().setSslSocketFactory(PlainConnectionSocketFactory.getSocketFactory());
            return config;
        }

        /**
         * Returns every known topic in one page, with no next token, in insertion order.
         */
        @Override public ListTopicsResult listTopics(ListTopicsRequest r) {
            List<Topic> list = new ArrayList<>();
            for (String arn : topics.keySet()) {
                list.add(new Topic().withTopicArn(arn));
            }
            return new ListTopicsResult().withTopics(list);
        }

        /**
         * The topic must already be in topics: an unknown ARN gives null and the toString call
         * throws.
         */
        @Override public GetTopicAttributesResult getTopicAttributes(GetTopicAttributesRequest r) {
            return new GetTopicAttributesResult()
                    .addAttributesEntry("SubscriptionsConfirmed", topics.get(r.getTopicArn()).toString());
        }

        @Override public CreateTopicResult createTopic(CreateTopicRequest r) {
            // putIfAbsent keeps an existing topic's count, so creating a topic again does not
            // reset it to zero; the ARN is returned either way.
            topics.putIfAbsent(ARN + r.getName(), 0);
            return new CreateTopicResult().withTopicArn(ARN + r.getName());
        }

        @Override public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest r) {
            // The endpoint ARN depends on the token alone, e.g. token-1 gives ARN +
            // "endpoint/token-1".
            endpoints.add(r.getPlatformApplicationArn() + " " + r.getToken());
            return new CreatePlatformEndpointResult().withEndpointArn(ARN + "endpoint/" + r.getToken());
        }

        @Override public SubscribeResult subscribe(SubscribeRequest r) {
            // Pre-increment numbers subscriptions from 1: the first subscribe to pfx1 returns ARN
            // + "pfx1:1".
            String arn = r.getTopicArn() + ":" + ++made;
            subscriptions.put(arn, r.getProtocol() + " " + r.getEndpoint());
            // merge adds one to the topic's count and starts it at 1 for a topic never created.
            topics.merge(r.getTopicArn(), 1, Integer::sum);
            return new SubscribeResult().withSubscriptionArn(arn);
        }

        @Override public UnsubscribeResult unsubscribe(UnsubscribeRequest r) {
            subscriptions.remove(r.getSubscriptionArn());
            // The topic is the subscription ARN up to its last colon, which strips only the
            // counter because the ARN's own colons come earlier: ARN + "pfx1:1" lowers ARN +
            // "pfx1" by one.
            topics.merge(r.getSubscriptionArn().substring(0, r.getSubscriptionArn().lastIndexOf(':')), -1, Integer::sum);
            return new UnsubscribeResult();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets a double with empty maps.
     */
    private final FakeSns sns = new FakeSns();

    /** Each test starts as a new process would: no SNS client made yet. */
    @Before @After
    public void newProcess() {
        // Also run after each test, so this class's double is not left in SnsClient for later test
        // classes.
        ReflectionHelpers.setStaticField(SnsClient.class, "instance", null);
        ReflectionHelpers.setStaticField(SnsClient.class, "mSnsClient", null);
    }

    /** A registrar with test keys whose GCM answers the given token, on the SNS double. */
    private SnsRegister.SnsRegistrar registrar(final String token) {
        // SnsClient's constructor is called reflectively to get an instance without building a
        // real client; mSnsClient then points at this test's double.
        ReflectionHelpers.setStaticField(SnsClient.class, "instance", ReflectionHelpers.callConstructor(SnsClient.class));
        ReflectionHelpers.setStaticField(SnsClient.class, "mSnsClient", sns);
        // As the first test's assertions show, "pfx" becomes the topic name prefix and
        // "application" the subscription protocol; only requestRegId is overridden, so no GCM
        // request is made.
        return new SnsRegister.SnsRegistrar(app, "1", "test", "test", APP_ARN, "application", "pfx") {
            @Override String requestRegId() {
                return token;
            }
        };
    }

    @Test
    public void registrationSubscribesTheEndpoint_andANewTokenReplacesTheOldSubscription() {
        // No topics exist yet, so pfx1 is created and the token-1 endpoint subscribed to it; true
        // means a registration was made.
        assertTrue(registrar("token-1").registerWithRetry());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("token-1", prefs.getString("pref_reg_id", null));
        String firstSub = prefs.getString("pref_sub_arn", null);
        assertEquals(Arrays.asList(APP_ARN + " token-1"), sns.endpoints);
        assertEquals("application " + ARN + "endpoint/token-1", sns.subscriptions.get(firstSub));
        assertTrue(firstSub.startsWith(ARN + "pfx1:"));

        // the same token again: nothing to do
        assertFalse(registrar("token-1").registerWithRetry());
        // Still one subscription: the unchanged token added none.
        assertEquals(1, sns.subscriptions.size());

        // GCM gave a new token: the old subscription goes, the new one is saved
        assertTrue(registrar("token-2").registerWithRetry());
        assertEquals("token-2", prefs.getString("pref_reg_id", null));
        // Exactly one subscription remains and it is the one now saved, so the first was
        // unsubscribed rather than kept.
        assertEquals(Arrays.asList(prefs.getString("pref_sub_arn", null)), new ArrayList<>(sns.subscriptions.keySet()));
        // pfx1 went from 1 to 2 on the new subscribe, then back to 1 on the unsubscribe.
        assertEquals((Integer) 1, sns.topics.get(ARN + "pfx1"));
    }

    @Test
    public void topicIsTheFirstWithRoomElseTheHighestNumberPlusOne() {
        // other9 has room yet is never chosen, so only topics with the registrar's prefix take
        // part.
        sns.topics.put(ARN + "other9", 0);
        // Listing order is other9, pfx1, pfx10, pfx3, pfx2: pfx1 and pfx10 are full at these
        // counts, and pfx3 is the first with room even though pfx2, listed after it, is empty.
        sns.topics.put(ARN + "pfx1", 9999950);
        sns.topics.put(ARN + "pfx10", 9999951);
        sns.topics.put(ARN + "pfx3", 10);
        sns.topics.put(ARN + "pfx2", 0);
        SnsRegister.SnsRegistrar registrar = registrar("token");
        assertEquals("pfx3", registrar.nextEndpointName());

        // all full: the highest number, not the last listed nor the greatest name
        sns.topics.put(ARN + "pfx3", 9999950);
        sns.topics.put(ARN + "pfx2", 9999950);
        assertEquals("pfx11", registrar.nextEndpointName());
    }

    @Test
    public void withoutKeysRegistrationEndsAndTheMenuGoesOn() {
        // Setting up the menu starts several services; the loop pops them until it reaches the
        // register service's intent.
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        Intent start = shadowOf(menu).getNextStartedService();
        while (!SnsRegister.RegisterService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(menu).getNextStartedService();
        }
        // handleIntent runs the service on the test thread, so its logs and preferences can be
        // checked right after.
        Robolectric.buildIntentService(SnsRegister.RegisterService.class, start).create().handleIntent();
        // the stand-in gives no key: the SNS client cannot be made, before any GCM retry
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Access key cannot be null")));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_reg_id", null));
        // register still returns true and the menu stays open after registration stopped at the
        // client.
        assertTrue(SnsRegister.register(menu));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void aPushPostsTheNotificationAndReloadsTheNotices() throws Exception {
        // Started per test and stopped in finally, so a failing assertion does not leave the
        // server running.
        StandInWebServer.start();
        try {
            StandInWebServer.reset();
            String notices = "<config><close>false</close></config>";
            StandInWebServer.setNoticeBody(notices);
            // Shaped like a GCM delivery: the RECEIVE action, the app's package as category, and
            // the message text under "default".
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(app.getPackageName()).putExtra("default", "New contents");
            app.sendBroadcast(push);
            // Idling the main looper delivers the broadcast and runs the receiver before
            // notification 1 is looked up.
            shadowOf(Looper.getMainLooper()).idle();

            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            assertEquals("New contents", shown.extras.getString(Notification.EXTRA_TEXT));
            File config = new File(app.getDir("cfg", 0), "configure.xml");
            // Polls up to 50 times 100 ms, 5 seconds in all, until configure.xml exists with the
            // body's length; the body is ASCII, so its char count equals its byte count.
            for (int i = 0; i < 50 && !(config.exists() && config.length() == notices.length()); i++) {
                Thread.sleep(100);
            }
            assertEquals(notices, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        } finally {
            StandInWebServer.stop();
        }
    }
}
