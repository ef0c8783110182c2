/*
 * Holds one stored entry's source URL, title and thumbnail path; the constructor throws if any of
 * the three is null, while set and the public fields take any value.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

public class Item
{
	public String sourceUrl;
	public String title;
	public String thumbnailUrl;

	public Item(String sourceUrl, String title, String thumbnailUrl) throws Exception
	{
		if(sourceUrl != null && title != null && thumbnailUrl != null)
		{
			set(sourceUrl, title, thumbnailUrl);
		}
		else
		{
			throw new Exception("param error");
		}
	}

	public void set(String sourceUrl, String title, String thumbnailUrl)
	{
		this.sourceUrl = sourceUrl;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
	}
}
