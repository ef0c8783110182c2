/*
 * Collects setting updates in memory as a list of groups, then merges them all into an encoded
 * file in one pass. The add methods only stage values. save reads the file's current text through
 * FileStore, folds each staged entry into it with KeyValueStrings.putEntry, writes the result back
 * and empties the staged list. Every staging, clearing, saving and reading step runs under one
 * class-wide lock, so work on different instances never interleaves.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigEditor {

	private static final Object LOCK = new Object();

	private final List<SettingGroup> entries = new ArrayList<SettingGroup>();

	/**
	 * Throws on a null secondary key before the file is read; the lookup then runs on the decoded
	 * file text, which is null when the file is missing or unreadable.
	 */
	public static String readValue(String path, String secondaryKey) {
		if (secondaryKey == null) {
			throw new IllegalArgumentException();
		}
		synchronized (LOCK) {
			String stored = FileStore.loadDecrypted(path);
			return KeyValueStrings.extractValue(KeyValueStrings.findEntry(stored,
					secondaryKey));
		}
	}

	public ConfigEditor addInt(String key, int value) {
		synchronized (LOCK) {
			// The "key_nothing" sentinel marks a setting that has no secondary key; save turns it
			// back into null.
			KeyValueStrings.addOrReplace(entries, key, "key_nothing",
					new NumberOrText(value, true), false);
			return this;
		}
	}

	public ConfigEditor addString(String key, String value) {
		synchronized (LOCK) {
			KeyValueStrings.addOrReplace(entries, key, "key_nothing",
					new NumberOrText(value), false);
			return this;
		}
	}

	/**
	 * Unlike addInt, this passes false as the second NumberOrText argument and stores the value
	 * under a real secondary key.
	 */
	public ConfigEditor addIntForKey(String primaryKey, String secondaryKey, int value) {
		synchronized (LOCK) {
			KeyValueStrings.addOrReplace(entries, primaryKey, secondaryKey,
					new NumberOrText(value, false), false);
			return this;
		}
	}

	public void clear() {
		synchronized (LOCK) {
			entries.clear();
		}
	}

	public void save(String path) {
		synchronized (LOCK) {
			// A missing file starts from empty text, so the first save builds the content from the
			// staged entries alone.
			String existing = FileStore.loadDecrypted(path);
			if (existing == null) {
				existing = "";
			}
			StringBuilder updated = new StringBuilder(existing);
			for (SettingGroup group : entries) {
				for (Map.Entry<String, NumberOrText> entry : group.getSettings().entrySet()) {
					String secondary = "key_nothing".equals(entry
							.getKey()) ? null : entry.getKey();
					// putEntry may return a different builder, so the reference is reassigned on
					// each pass.
					updated = KeyValueStrings.putEntry(updated, group.key, secondary, entry
							.getValue(), group.allowMerge);
				}
			}
			String result = updated.toString();
			// The write's status code is ignored, and the staged entries are cleared even when the
			// write fails.
			FileStore.saveEncrypted(path, result);
			entries.clear();
		}
	}

	public ConfigEditor setApplication(String value) {
		return addMergeableString("Application", value);
	}

	/**
	 * Stages the value with allowMerge true, which SettingGroup hands to mergeFrom when the same
	 * key is staged again.
	 */
	public ConfigEditor addMergeableString(String key, String value) {
		synchronized (LOCK) {
			KeyValueStrings.addOrReplace(entries, key, "key_nothing",
					new NumberOrText(value), true);
			return this;
		}
	}

	public ConfigEditor setGuid(String value) {
		return addMergeableString("GUID", value);
	}

	public ConfigEditor setSendTime(String value) {
		// The raw time is converted by TimeUtil.toSlashDate before it is staged under
		// "SendedTime".
		String formatted = TimeUtil.toSlashDate(value);
		return addMergeableString("SendedTime", formatted);
	}

}
