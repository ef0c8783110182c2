package jp.co.fenrovex.bsd.ad.amazonsns;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * A client to talk to AWS using a {@link AmazonSNSClient}.
 */
public class SnsClient
{
    private static SnsClient instance = null;
    /**
     * Static, and set only by the first getInstance call. Every instance method needs getInstance
     * to have run first.
     */
    private static AmazonSNSClient mSnsClient = null;


    private SnsClient()
    {
    }

    /**
     * Get the list of topics from SNS.
     * クエリト-ピック
     *
     * @return list of topics, or null if there is an error.
     */
    @Nullable
    private List<Topic> getTopics()
    {
    	// Client errors are swallowed, so null means either a failed call or no result.
    	List<Topic> topics = null;

    	try
        {
            List<Topic> collected = null;
            String nextToken = null;
            do
            {
                ListTopicsResult result = mSnsClient.listTopics(nextToken);
                if( result == null )
                {
                    break;
                }
                if( collected == null )
                {
                    collected = new ArrayList<>();
                }
                if( result.getTopics() != null )
                {
                    collected.addAll(result.getTopics());
                }
                nextToken = result.getNextToken();
            } while( nextToken != null && !nextToken.isEmpty() );
            topics = collected;
        } catch (AmazonClientException ignored) {
        }

        return topics;
    }

    /**
     * Get an instance of AmazonSnsClient.
     * Amazon SNS インスタンス取得
     *
     * @return instance of SnsClient.
     */
    public static synchronized SnsClient getInstance(String accessKey, String secretKey)
    {
        // The credentials are used only on the first call. Later calls return the existing client
        // whatever keys they are given.
        if (instance == null)
        {
        	//AmazonSnsを取得する
        	instance = new SnsClient();
        	//AWSの認証情報を取得する
        	BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
            //AmazonSnsClientを取得する
        	mSnsClient = new AmazonSNSClient(credentials);
            //AmazonSnsのリージョンを設定する
        	mSnsClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        }

        return(instance);
    }

    /**
     * Subscribe a device token to a topic.
     * SNS トピック サブスクライブ
     *
     * @param topicArn topic to subscribe to.
     * @param protocol protocol to use
     * @param token device to register to topic.
     * @return arn identification for subscription
     */
    public String subscribe(String topicArn, String protocol, String token)
    {
        // Unlike the query methods, AmazonClientException from this call and the other SNS calls
        // below reaches the caller.
        SubscribeRequest subscribeRequest = new SubscribeRequest(topicArn, protocol, token);

        SubscribeResult result = mSnsClient.subscribe(subscribeRequest);

        return result.getSubscriptionArn();
    }

    /**
     * Find a topic with fewer subscriptions than a maximum.
     * トピック検索と取得
     *
     * @param topicArns list of topic arns to query
     * @param maxSubscriptions maximum number of subscriptions allowed on topic
     * @return arn of topic, or null if no topic matches the criteria.
     */
    @Nullable
    public String findTopicWithFewerSubscriptions(@NonNull List<String> topicArns,
            @Size(min = 0) int maxSubscriptions)
    {
    	String topicArn = null;

    	for (String topic : topicArns)
        {
            GetTopicAttributesResult topicAttributes = mSnsClient.getTopicAttributes(topic);
            // The count uses only confirmed subscriptions, so pending ones do not count toward the
            // limit.
            String subscriptionCount = topicAttributes.getAttributes().get("SubscriptionsConfirmed");

            // A topic without the attribute, or with a count that is not a number, is skipped
            // rather than treated as empty.
            if(subscriptionCount == null)
            {
            	continue;
            }

            try
            {
                // The test is strictly less than, and the first match in list order wins. With
                // maxSubscriptions 3 and counts "3","2", the second topic is returned; with 0, no
                // topic can match.
                if (Integer.parseInt(subscriptionCount) < maxSubscriptions)
                {
                	//-- 最大サブスクリプション数以下
                	topicArn = topic;//トピックを更新する
                	break;
                }
            }
            catch (NumberFormatException e)
            {
            }
        }

        return topicArn;
    }

    /**
     * Find the latest topic by topic number and return it.
     *
     * @param topicArns list of topic ARNs culled to relevant ones.
     * @param topicName topic name used to get the desired set of topics from topicArns.
     * @return latest topic that matches criteria, or null if there is no topic.
     */
    @Nullable
    public String findLatestTopic(List<String> topicArns, @NonNull String topicName)
    {
        return TopicNames.findLatest(topicArns, topicName);
    }

    /**
     * Query Topics finds topics that have the desired topic name.
     * SNS トピック取得
     *
     * @param applicationName name of application to query topics for.
     * @return list of ARNs to topics, or null if there are no topics.
     */
    @Nullable
    public List<String> listTopicArns(String applicationName)
    {
        final List<Topic> topics = getTopics();

        List<String> topicArns = null;

    	// An empty or failed listing gives null. Topics that exist but none of which match give an
    	// empty list, not null.
    	if ( (topics != null) && (topics.size() >= 1))
        {
            topicArns = new ArrayList<>(topics.size());

            for (Topic topic : topics) {
                String arn = topic.getTopicArn();
                // A substring match anywhere in the ARN, not a prefix match, so one
                // applicationName can match ARNs of longer names.
                if (arn.contains(applicationName)) {
                    topicArns.add(arn);
                }
            }
        }

        return topicArns;
    }

    /**
     * Create a topic.
     * SNS トピック作成
     *
     * @param topicName name of topic to make.
     * @return arn of new topic
     */
    @Nullable
    public String createTopic(String topicName)
    {
        CreateTopicRequest createTopicRequest = new CreateTopicRequest(topicName);

        CreateTopicResult topicResult = mSnsClient.createTopic(createTopicRequest);

        return topicResult.getTopicArn();
    }

    /**
     * Create a new SNS Mobile Platform endpoint.
     * プラットホーム エンドポイント作成
     *
     * @param registrationToken registration token of the device.
     * @param applicationArn ARN of the platform application.
     * @return endpoint arn.
     */
	public String createPlatformEndpoint(String applicationArn, String registrationToken)
    {
        CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
        platformEndpointRequest.setPlatformApplicationArn(applicationArn);
        platformEndpointRequest.setToken(registrationToken);
        CreatePlatformEndpointResult platformEndpointResult =
                mSnsClient.createPlatformEndpoint(platformEndpointRequest);

        return platformEndpointResult.getEndpointArn();
    }

    /**
     * Unsubscribe topic with subscriptionArn.
     * SNS トピック アンサブスクライブ
     *
     * @param subscriptionArn arn to unsubscribe
     */
    public void unsubscribe(String subscriptionArn)
    {
        mSnsClient.unsubscribe(subscriptionArn);
    }

}
