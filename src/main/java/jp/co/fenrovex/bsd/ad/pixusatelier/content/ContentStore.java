/*
 * Keeps two lists of content items in SharedPreferences: type 0 in the favorites file and type 1
 * in the history file, per the comments in getPrefs. Each entry occupies a numbered slot of three
 * string keys, source_url, title and thumbnail_url, each with the slot number appended, and
 * "max_index" records how many slots exist. addItem appends at slot max_index; removals delete a
 * slot's keys and then compact renumbers the survivors from 0 without gaps. Thumbnail files are
 * deleted when no entry in either list still refers to them, during removal or by a full scan of
 * the storage directory.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

public class ContentStore
{
	/**
	 * Used only to open SharedPreferences; set once by the constructor.
	 */
	private Activity activity;

	/**
	 * Throws for a null Activity so later calls never dereference a null field.
	 */
	public ContentStore(Activity context) throws Exception
	{
		if(context != null)
		{
			activity = context;
		}
		else
		{
			throw new Exception("param error");
		}
	}

	/**
	 * Scans both lists' committed slots for an exact URL match; callers commit their removal first
	 * so the entry just removed is not counted.
	 */
	private boolean isUrlStored(String url)
	{
		boolean found = false;

		// type takes 0 and 1, and the else branch exits once it reaches 2; a match leaves both
		// loops through the label.
		outer: for(int type = 0; ; type++)
		{
			if(type <= 1)
			{
				SharedPreferences prefs = getPrefs(type);
				int count = prefs.getInt("max_index", 0);

				for(int i = 0; i < count; i++)
				{
					String key = "source_url" + i;
					String value = prefs.getString(key, null);
					if(value != null)
					{
						if(value.equals(url))
						{
							found = true;
							break outer;
						}
					}
				}
			}
			else
			{
				break;
			}
		}

		return found;
	}

	/**
	 * Renumbers live entries downward so slots 0..n-1 are all filled: slots 0:A, 1:empty, 2:C
	 * become 0:A, 1:C, the keys of slot 2 are removed and max_index becomes 2. Other types are
	 * ignored.
	 */
	private void compact(int type)
	{
		if(type == 0 || type == 1)
		{
			SharedPreferences prefs = getPrefs(type);
			int count = prefs.getInt("max_index", 0);

			SharedPreferences.Editor editor = prefs.edit();

			int destIndex = 0;
			for(int srcIndex = 0; srcIndex < count; srcIndex++)
			{
				String key = "source_url" + srcIndex;
				// Reads come from the committed prefs, not the pending editor, and destIndex never
				// exceeds srcIndex, so earlier moves in this pass do not disturb later reads.
				String sourceUrl = prefs.getString(key, null);

				if(sourceUrl != null)
				{
					String key1 = "title" + srcIndex;
					String title = prefs.getString(key1, null);

					String key2 = "thumbnail_url" + srcIndex;
					String thumbnailUrl = prefs.getString(key2, null);

					String newKey = "source_url" + destIndex;
					editor.putString(newKey, sourceUrl);

					newKey = "title" + destIndex;
					editor.putString(newKey, title);

					newKey = "thumbnail_url" + destIndex;
					editor.putString(newKey, thumbnailUrl);

					// When destIndex equals srcIndex the entry already sits in place and its keys
					// must stay.
					if(destIndex < srcIndex)
					{
						editor.remove(key);
						editor.remove(key1);
						editor.remove(key2);
					}

					destIndex++;
				}
			}

			editor.putInt("max_index", destIndex);
			editor.commit();
		}
	}

	/**
	 * Only types 0 and 1 have a file; any other type yields null.
	 */
	private SharedPreferences getPrefs(int type)
	{
		SharedPreferences sharedPreferences = null;
		String name = null;

		if(type == 0 || type == 1)
		{
			if(type == 0)
			{
				// お気に入り
				name = "content_manager_favorite";
			}
			else if(type == 1)
			{
				// 最近使った
				name = "content_manager_history";
			}

			sharedPreferences = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		}

		return sharedPreferences;
	}

	public int getCount(int type)
	{
		SharedPreferences prefs = getPrefs(type);
		return prefs.getInt("max_index", 0);
	}

	/**
	 * index counts live entries, not slot numbers: with slots 0:A, 1:empty, 2:C, index 1 returns
	 * C. Returns null for an invalid type, an index out of range, or an entry whose title or
	 * thumbnail is missing, since Item throws on a null field.
	 */
	public Item getItem(int type, int index)
	{
		if((type == 0 || type == 1) && index >= 0)
		{
			SharedPreferences prefs = getPrefs(type);
			int count = prefs.getInt("max_index", 0);

			// max_index bounds the slot count, so an index at or past it can never match.
			if(index < count)
			{
				int foundNum = 0;

				for(int i = 0; i < count; i++)
				{
					String key = "source_url" + i;
					String sourceUrl = prefs.getString(key, null);

					if(sourceUrl != null)
					{
						if(foundNum == index)
						{
							String key1 = "title" + i;
							String title = prefs.getString(key1, null);

							String key2 = "thumbnail_url" + i;
							String thumbnailUrl = prefs.getString(key2, null);

							Item item = null;
							try
							{
								item = new Item(sourceUrl, title, thumbnailUrl);
							}
							catch(Exception e)
							{
								Logger.error(e.toString());
								item = null;
							}
							return item;
						}
						foundNum++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Deletes every file in the storage directory, other than names ending in .nomedia, whose path
	 * matches no thumbnail_url in either list.
	 */
	public void deleteOrphanedFiles()
	{
		File file = new File(AppConstants.storageDir);
		File[] files = file.listFiles();

		if(files != null)
		{
			for(int i = 0; i < files.length; i++)
			{
				String name = files[i].getName();
				// Stored thumbnail values are compared with this exact string, the directory path,
				// a slash and the file name, so a stored path written differently does not count
				// as a match.
				String path = file.getPath() + "/" + name;

				if(name.endsWith(".nomedia"))
				{
					continue;
				}

				boolean found = false;
				for(int type = 0; type < 2; type++)
				{
					SharedPreferences prefs = getPrefs(type);
					int count = prefs.getInt("max_index", 0);

					for(int j = 0; j < count; j++)
					{
						String key = "source_url" + j;
						String sourceUrl = prefs.getString(key, null);

						if(sourceUrl != null)
						{
							String key2 = "thumbnail_url" + j;
							String thumbnailUrl = prefs.getString(key2, null);
							if(thumbnailUrl.equals(path))
							{
								found = true;
								break;
							}
						}
					}

					if(found)
					{
						break;
					}
				}

				if(!found)
				{
					try
					{
						MediaUtils.deleteFile(path);
					}
					catch(Exception e)
					{
						Logger.error(e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns false for a type other than 0 or 1 or a null URL; otherwise reports an exact match
	 * in any slot.
	 */
	public boolean containsUrl(int type, String sourceUrl)
	{
		if((type == 0 || type == 1) && sourceUrl != null)
		{
			SharedPreferences prefs = getPrefs(type);
			int count = prefs.getInt("max_index", 0);

			boolean found = false;
			for(int i = 0; i < count; i++)
			{
				String key = "source_url" + i;
				String value = prefs.getString(key, null);
				if(value != null)
				{
					if(value.equals(sourceUrl))
					{
						found = true;
						break;
					}
				}
			}

			return found;
		}
		return false;
	}

	/**
	 * Returns true when the URL was already stored, in which case nothing is written; returns
	 * false both after appending and when the type or item is rejected.
	 */
	public boolean addItem(int type, Item item)
	{
		if((type == 0 || type == 1) && (item != null))
		{
			SharedPreferences prefs = getPrefs(type);
			int count = prefs.getInt("max_index", 0);

			boolean found = false;
			for(int index = 0; index < count; index++)
			{
				String key = "source_url" + index;
				String value = prefs.getString(key, null);

				if(value != null)
				{
					if(value.equals(item.sourceUrl))
					{
						found = true;
						break;
					}
				}
			}

			if(!found)
			{
				// History holds at most 10 entries: with 10 stored, the entry at position 0 is
				// removed and the list compacted, then the new one goes to slot 9 and max_index
				// becomes 10.
				if(type == 1 && count >= 10)
				{
					// 最近使ったネットコンテンツは少数でいいので追加数を抑える。超えてたら古いものから消す。
					removeItem(type, 0);
					count--;
				}

				SharedPreferences.Editor editor = prefs.edit();
				// Appending at slot count relies on slots 0..count-1 being contiguous, which
				// compact restores after each removal.
				editor.putInt("max_index", count + 1);

				String key = "source_url" + count;
				String value = item.sourceUrl;
				editor.putString(key, value);

				key = "title" + count;
				value = item.title;
				editor.putString(key, value);

				key = "thumbnail_url" + count;
				value = item.thumbnailUrl;
				editor.putString(key, value);

				editor.commit();
			}
			return found;
		}
		return false;
	}

	/**
	 * Removes the index-th live entry, counted as in getItem, deletes its thumbnail file if no
	 * list still has that URL, then compacts.
	 */
	public void removeItem(int type, int index)
	{
		if((type == 0 || type == 1) && index >= 0)
		{
			SharedPreferences prefs = getPrefs(type);
			int count = prefs.getInt("max_index", 0);

			if(index < count)
			{
				int foundNum = 0;

				for(int i = 0; i < count; i++)
				{
					String key = "source_url" + i;
					String sourceUrl = prefs.getString(key, null);
					if(sourceUrl != null)
					{
						if(foundNum == index)
						{
							String thumbnailUrlKey = "thumbnail_url" + i;
							String thumbnailUrlValue = prefs.getString(thumbnailUrlKey, null);

							SharedPreferences.Editor editor = prefs.edit();
							editor.remove(key);
							key = "title" + i;
							editor.remove(key);
							editor.remove(thumbnailUrlKey);
							// Committed before isUrlStored runs, because that scan reads committed
							// values and would otherwise still find this entry.
							editor.commit();

							// Delete the thumbnail only when no list still refers to the URL.
							if(!isUrlStored(sourceUrl))
							{
								try
								{
									MediaUtils.deleteFile(thumbnailUrlValue);
								}
								catch(Exception e)
								{
									Logger.error(e.toString());
								}
							}

							break;
						}
						foundNum++;
					}
				}
				// Runs even when no live entry matched the index.
				compact(type);
			}
		}
	}

	/**
	 * Same removal as removeItem but selected by URL; only the first matching slot is removed, and
	 * compact runs whether or not one matched.
	 */
	public void removeItemByUrl(int type, String sourceUrl)
	{
		if((type == 0 || type == 1) && sourceUrl != null)
		{
			SharedPreferences prefs = getPrefs(type);
			int count = prefs.getInt("max_index", 0);

			for(int i = 0; i < count; i++)
			{
				String key = "source_url" + i;
				String value = prefs.getString(key, null);

				if(value != null)
				{
					if(value.equals(sourceUrl))
					{
						String thumbnailUrlKey = "thumbnail_url" + i;
						String thumbnailUrlValue = prefs.getString(thumbnailUrlKey, null);

						SharedPreferences.Editor editor = prefs.edit();
						editor.remove(key);

						key = "title" + i;
						editor.remove(key);
						editor.remove(thumbnailUrlKey);
						editor.commit();

						// Delete the thumbnail only when no list still refers to the URL.
						if(!isUrlStored(sourceUrl))
						{
							try
							{
								MediaUtils.deleteFile(thumbnailUrlValue);
							}
							catch(Exception e)
							{
								Logger.error(e.toString());
							}
						}

						break;
					}

				}
			}
			compact(type);
		}
	}

}
