package jp.co.fenrovex.bsd.ad.amazonsns;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Extract relevant information from topic names and find the relevant topic.
 */
class TopicNames
{

    /**
     * Find the latest topic in a list of topics.
     *
     * @param topicArns   ARNs of topics to search.
     * @param topicPrefix prefix of topic ARNs to check.
     * @return ARN of latest topic, or null if there are no topics that match the prefix.
     */
    @Nullable
    static String findLatest(List<String> topicArns, @NonNull String topicPrefix)
    {
        String latestTopicArn = null;

        if ( (topicArns != null) && (topicArns.size() >= 1))
        {
            // first, use all topic ARNs that match the criteria to find the highest topic number.
            int highestTopic = 0;
            final int listSize = topicArns.size();
            final int prefixLen = topicPrefix.length();

            // The list is walked from the end, and only a strictly greater number replaces the
            // best, so on a tie the topic nearer the end of the list wins.
            for (int i = listSize - 1; i >= 0; i--)
            {
                String topicArn = topicArns.get(i);

                if ( (topicArn == null) || (!topicArn.contains(topicPrefix)) )
                {
                	continue;
                }

                try
                {
                    // parse integer that appears after the prefix in topic string.
                    int val = Integer.parseInt(topicArn.substring(topicArn.lastIndexOf(topicPrefix) + prefixLen));

                    if (val > highestTopic)
                    {
                        highestTopic = val;
                        latestTopicArn = topicArn;
                    }
                }
                catch (IndexOutOfBoundsException | NumberFormatException ignored) {}
            }
        }

        return latestTopicArn;
    }

}
