/*
 * Lazily builds one process-wide holder of five AWS settings, each fetched through AmazonInfo from
 * native code on the first getInstance call; later calls return that same object and ignore their
 * Context. getInstance is synchronized, so concurrent first calls cannot build two holders, and
 * the getters only return the cached strings.
 */
package jp.co.fenrovex.bsd.ad.amazonsns;

import android.content.Context;

public class AmazonConfig
{

    /**
     * Null until the first getInstance call; never reset, so the settings are read from native
     * code once per process.
     */
    private static AmazonConfig instance;

    private String projectId;
    private String topicNamePrefix;
    private String applicationArn;
    private String accessKey;
    private String secretKey;

    private AmazonConfig() {}

    public static synchronized AmazonConfig getInstance(Context context)
    {
        if (instance == null)
        {
        	AmazonInfo awsInfo = null;

            // This check runs only while nothing is cached; once built, a null Context is accepted
            // and the cached holder returned.
            if (context == null)
            {
            	throw new IllegalArgumentException("context cannot be null");
            }

            //インスタンス、設定キーを取得する
            awsInfo = new AmazonInfo(context);

            instance = new AmazonConfig();
            // A key the native side does not hand back is stored as null, because getKey returns
            // null in that case.
            instance.projectId = awsInfo.getKey(AmazonInfo.INFO_PROJECT_ID);
            instance.applicationArn = awsInfo.getKey(AmazonInfo.INFO_APPLICATION_ARN);
            instance.accessKey = awsInfo.getKey(AmazonInfo.INFO_ACCESS_KEY);
            instance.secretKey = awsInfo.getKey(AmazonInfo.INFO_SECRET_KEY);
            instance.topicNamePrefix = awsInfo.getKey(AmazonInfo.INFO_TOPIC_NAME_PREFIX);
        }

        return instance;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public String getTopicNamePrefix()
    {
        return topicNamePrefix;
    }

    public String getPlatform()
    {
        // Constant value, not read from native code like the other settings.
        return "application";
    }

    public String getApplicationArn()
    {
        return applicationArn;
    }

    public String getAccessKey()
    {
    	return accessKey;
    }

    public String getSecretKey()
    {
    	return secretKey;
    }

}
