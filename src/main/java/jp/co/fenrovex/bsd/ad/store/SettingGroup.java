/*
 * Groups staged values under one primary key. Each secondary key, or the "key_nothing" sentinel
 * when there is none, maps to one value, and the merge flag is fixed when the group is built.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.util.HashMap;
import java.util.Map;

class SettingGroup {

	final String key;

	final boolean allowMerge;

	private final Map<String, NumberOrText> settings;

	public SettingGroup(String primaryKey,String secondaryKey, NumberOrText value, boolean allowMerge) {
		this.key = primaryKey;
		this.allowMerge = allowMerge;
		settings = new HashMap<String, NumberOrText>();
		settings.put(secondaryKey == null ? "key_nothing" : secondaryKey,
				value);
	}

	Map<String, NumberOrText> getSettings() {
		return settings;
	}

	void addSetting(String key, NumberOrText value) {
		if (key == null) {
			key = "key_nothing";
		}
		// A repeated secondary key merges the new value into the existing object instead of
		// replacing it, passing the group's allowMerge flag.
		if (settings.containsKey(key)) {
			NumberOrText existingValue = settings.get(key);
			existingValue.mergeFrom(value, allowMerge);
			settings.put(key, existingValue);
		} else {
			settings.put(key, value);
		}
	}

}
