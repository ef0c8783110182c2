/*
 * Reads and edits a flat settings string of entries joined by '&', each shaped key,value, where a
 * value may hold item:value pairs separated by '.'. findEntry, extractValue and removeEntry find
 * or cut one entry by scanning for the key followed by a comma. putEntry rewrites or appends an
 * entry in a caller-owned StringBuilder, and it merges new values into old ones through applyValue
 * and NumberOrText. Entry values are held to 255 characters.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.util.List;

/*
 * Utility functions for managing key value pairs
 *
 * e.g. "ABCD,0:100.102&EFGH,1000"
 */
class KeyValueStrings {
    /**
     * Returns -1 for any text that doesn't parse, so a stored -1 looks the same as a non-number;
     * applyValue then falls back to merging it as text.
     */
    static int parseIntSafe(String s, boolean hex) {
        try {
            return hex ? Integer.parseInt(s, 16) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String extractValue(String s) {
        String value = null;
        if (s != null) {
            // With no comma, indexOf gives -1 and pos becomes 0, so the whole string minus '&' is
            // returned; an empty string, or one ending at the comma, yields null. For example
            // 'ABCD,0:100.102&' gives '0:100.102'.
            int pos = s.indexOf(",") + 1;
            if (pos >= 0 && pos != s.length()) {
                value = s.substring(pos).replace("&", "");
            }
        }
        return value;
    }

    /**
     * Returns the whole entry, key included, from the first 'key,' match up to but not including
     * the next '&' or the end of data, e.g. 'EFGH,1000' for key EFGH in the sample; null when data
     * is null or the key is absent.
     */
    static String findEntry(String data, String key) {
        String entry = null;
        if (key == null) {
            throw new IllegalArgumentException();
        }
        if (data != null) {
            int key_pos = data.indexOf(key + ",");
            if (key_pos >= 0) {
                int from = key_pos;
                int to = data.indexOf("&", from);
                if (to < 0) {
                    to = data.length();
                }
                if (to > from) {
                    entry = data.substring(from, to);
                }
            }
        }
        return entry;
    }

    /**
     * Example: pre '100', diff the number 5, hex false, notMerge false: preNumber is 100,
     * setNumber adds 5 and the result is '105'; with notMerge true it is '5'. A pre that isn't a
     * number is wrapped as text.
     */
    static String applyValue(String pre, NumberOrText diff, boolean hex, boolean notMerge) {
        if (diff == null || diff.toText() == null || diff.toText().equals("")) {
            // no diff = no change
            return pre;
        }

        if (pre == null || pre.equals("")) {
            return diff.toText();
        }

        // pre-value consideration
        int preNumber = parseIntSafe(pre, hex);
        NumberOrText result = ((preNumber == -1)
                ? new NumberOrText(pre).mergeFrom(diff, notMerge)
                : new NumberOrText(preNumber, hex).mergeFrom(diff, notMerge));

        return result.toText();
    }

    static StringBuilder putEntry(StringBuilder data, String key, String item, NumberOrText value, boolean hex) {
        if (item == null
                ? 255 >= value.toText().length()
                : 255 >= item.length() + 1 + value.toText().length()) {
            // Searching for '&key,' skips a key that only ends another key's name; adding 1 turns
            // a miss into 0 and a hit into the key's own position.
            int key_pos = data.indexOf("&" + key + ",") + 1;

            if (key_pos < 1) {
                key_pos = data.indexOf(key + ",");
                if (key_pos != 0) {
                    if (item == null) {
                        data.append(key).append(",").append(value.toText()).append("&");
                    } else {
                        data.append(key).append(",").append(item).append(":").append(value.toText()).append("&");
                    }
                    return data;
                }
            }
            // avoid `out of range' exception of String's subSequence() and substring
            int from = key_pos + key.length() + 1;
            int to = data.indexOf("&", from);
            if (to < 0) {
                to = data.length();
            }
            if (item == null) {
                // no item, just replace the value
                String preValue = data.substring(from, to);
                // The old value is parsed as hex and the caller's hex flag goes to applyValue as
                // notMerge, so with hex true a number replaces the old one instead of adding to
                // it.
                String merged = applyValue(preValue, value, true, hex);
                if (merged.length() <= 255) {
                    data.replace(from, to, merged);
                }
            } else {
                // item exists, replace the value using `item's position
                int item_pos = data.indexOf(item + ":", from);

                if (item_pos >= 0 && to > item_pos) {
                    // <key>, <item>: <value&dot>

                    int itemFrom = item_pos + item.length() + 1;

                    // This flag becomes applyValue's notMerge: a text value replaces the item's
                    // old value, while a number is added to it unless hex is true.
                    boolean cvHex = hex;
                    if (value.hasText()) {
                        cvHex = true;
                    }

                    int dot_pos = data.indexOf(".", itemFrom);
                    int to2;
                    if (dot_pos < 0 || to <= dot_pos) {
                        to2 = to;
                    } else {
                        to2 = dot_pos;
                    }

                    String preValue = data.substring(itemFrom, to2);
                    String merged = applyValue(preValue, value, false, cvHex);
                    // The entry's current value length, minus the old item value, plus the merged
                    // value must stay within 255.
                    if (data.subSequence(from, to).length() - (to2 - itemFrom) + merged.length() <= 255) {
                        data.replace(itemFrom, to2, merged);
                    }
                } else {
                    int c_pos = data.indexOf(":", from);
                    if (c_pos >= 0 && to > c_pos) {
                        // <key>, $value.<item>:<value>

                        if ((to - from) + item.length() + 1 + value.toText().length() <= 255) {
                            data.insert(to, "." + item + ":" + value.toText());
                        }
                    } else {
                        // <key>, <item>: <value>
                        data.replace(from, to, item + ":" + value.toText());
                    }
                }
            }
        }
        return data;
    }

    /**
     * Matches groups on their key field against subKey, not key; a match gets the setting and is
     * moved to the end of the list, otherwise a new SettingGroup is appended. Null key, subKey or
     * value is rejected.
     */
    static void addOrReplace(List<SettingGroup> groups, String key, String subKey, NumberOrText value, boolean otherCountedInSub) {
        if (key == null || subKey == null || value == null) {
            throw new IllegalArgumentException();
        }
        for (SettingGroup grp : groups) {
            if (subKey.equals(grp.key)) {
                groups.remove(grp);
                grp.addSetting(subKey, value);
                groups.add(grp);
                return;
            }
        }
        groups.add(new SettingGroup(key, subKey, value, otherCountedInSub));
    }

    /**
     * Cuts out the first 'key,...' entry with its trailing '&': removing B from 'A,1&B,2' gives
     * 'A,1&', removing A gives 'B,2'. Null data or an absent key returns data unchanged.
     */
    static String removeEntry(String data, String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        String preSeek = data;
        if (data != null) {
            int key_pos = data.indexOf(key + ",");
            if (key_pos >= 0) {
                int from = key_pos;
                int to = data.indexOf("&", from);
                if (to < 0) {
                    to = data.length();
                }
                if (to > from) {
                    // the last entry may have no trailing "&"
                    preSeek = data.substring(0, from) + data.substring(Math.min(to + 1, data.length()));
                } else {
                    preSeek = null;
                }
            }
        }
        return preSeek;
    }
}
