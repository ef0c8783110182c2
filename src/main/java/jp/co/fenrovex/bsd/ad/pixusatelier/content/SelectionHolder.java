/*
 * Holds the currently set Item, possibly null; getThumbnailUrl and getTitle return null rather
 * than failing when none is set.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

public class SelectionHolder
{
	private Item item;

	public Item getItem()
	{
		return item;
	}

	public void setItem(Item item)
	{
		this.item = item;
	}

	public String getThumbnailUrl()
	{
		if(item != null)
			return item.thumbnailUrl;
		else
			return null;
	}

	public String getTitle()
	{
		if(item != null)
			return item.title;
		else
			return null;
	}
}
