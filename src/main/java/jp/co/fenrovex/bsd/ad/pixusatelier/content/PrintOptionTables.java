/*
 * Static tables mapping print option names to integer codes for paper size, media type and border,
 * plus a YES/NO table to Boolean. initTables fills the maps from parallel name and code arrays;
 * lookup picks a map by type number and returns null for unknown types or names, and for every
 * query until initTables has run, since the maps start empty.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

import java.util.HashMap;

public class PrintOptionTables
{

	private static HashMap<String,Integer> paperSizes = new HashMap<String, Integer>();
	private static HashMap<String,Integer> mediaTypes = new HashMap<String, Integer>();
	private static HashMap<String,Integer> borders = new HashMap<String, Integer>();
	private static HashMap<String,Boolean> booleans = new HashMap<String, Boolean>();

	/**
	 * Each names array pairs by position with the codes array after it, so both must keep equal
	 * length; "A4" maps to 4, for instance.
	 */
	private static final String[] PAPER_SIZE_NAMES = {"4x6","5x7","Letter","A5","A4","B5","Hagaki","L","2L","Mutsugiri","Meishi"};
	private static final int[] PAPER_SIZE_CODES = {9,10,1,3,4,7,16,14,15,11,18};
	private static final String[] MEDIA_TYPE_NAMES = {"Plain","Gold","Platinum","SemiGloss","Gloss","Matte","Photo","IJHagaki","Hagaki","HighResolution"};
	private static final int[] MEDIA_TYPE_CODES = {1,2,5,9,10,11,12,13,14,15};
	private static final String[] BORDER_NAMES = {"Border","Borderless"};
	private static final int[] BORDER_CODES = {1,2};

	public PrintOptionTables()
	{
	}

	/**
	 * Type 0 is paper size, 1 media type, 2 border, 3 YES/NO; name matching is exact and
	 * case-sensitive.
	 */
	public static Object lookup(int type, String value)
	{
		@SuppressWarnings("rawtypes")
		HashMap map = null;
		switch(type)
		{
		case 0:
			map = paperSizes;
			break;
		case 1:
			map = mediaTypes;
			break;
		case 2:
			map = borders;
			break;
		case 3:
			return booleans.get(value);
		default:
			break;
		}
		if(map != null)
		{
			return map.get(value);
		}
		else
		{
			return null;
		}
	}

	public static void initTables()
	{
		// Clearing before refilling means repeated calls rebuild the same contents.
		if(paperSizes.size() > 0)
		{
			paperSizes.clear();
		}
		for(int i = 0; i < PAPER_SIZE_NAMES.length; i++)
		{
			paperSizes.put(PAPER_SIZE_NAMES[i], PAPER_SIZE_CODES[i]);
		}

		if(mediaTypes.size() > 0)
		{
			mediaTypes.clear();
		}
		for(int i = 0; i < MEDIA_TYPE_NAMES.length; i++)
		{
			mediaTypes.put(MEDIA_TYPE_NAMES[i], MEDIA_TYPE_CODES[i]);
		}

		if(borders.size() > 0)
		{
			borders.clear();
		}
		for(int i = 0; i < BORDER_NAMES.length; i++)
		{
			borders.put(BORDER_NAMES[i], BORDER_CODES[i]);
		}

		if(booleans.size() > 0)
		{
			booleans.clear();
		}
		booleans.put("YES", true);
		booleans.put("NO", false);
	}

}
