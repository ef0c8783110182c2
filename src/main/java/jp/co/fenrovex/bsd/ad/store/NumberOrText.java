/*
 * Holds one setting value that is either text, stripped of ',' and '&' so it can't split an entry,
 * or a non-negative number printed in decimal or hex, with -1 meaning no number. mergeFrom folds
 * another value in: text wins and is appended after a '.', while numbers are added, each unless
 * notMerge asks for replacement.
 */
package jp.co.fenrovex.bsd.ad.store;

class NumberOrText {
    private String text;
    private int number;
    private boolean hex;

    NumberOrText(int data, boolean isHex) {
        text = null;
        number = data;
        hex = isHex;
    }

    NumberOrText(String data) {
        String split = NumberOrText.stripSeparators(data);
        text = split;
        number = -1;
        hex = false;
    }

    private static String stripSeparators(String candidate) {
        String split = candidate.replace(",", "");
        split = split.replace("&", "");
        return split;
    }

    private static boolean isValidText(String dataOrNull) {
        // Text counts only when non-empty and under 256 characters, in step with the 255 limit in
        // KeyValueStrings.
        return dataOrNull != null && !dataOrNull.equals("") && dataOrNull.length() < 256;
    }

    NumberOrText setNumber(int candidate, boolean isHex, boolean notMerge) {
        if (candidate > -1) {
            text = null;
            // Example: number 3 and candidate 4 give 7 when merging and 4 with notMerge; a
            // negative candidate changes nothing.
            number = !notMerge && number > -1 ? candidate + number : candidate;
            hex = isHex;
        }
        return this;
    }

    NumberOrText appendText(String candidate, boolean notMerge) {
        String split = NumberOrText.stripSeparators(candidate);
        if (NumberOrText.isValidText(split)) {
            // the qualifier has valid text
            if (!notMerge && NumberOrText.isValidText(text)) {
                // this piece of text will be appended as a secondary qualifier
                text += '.' + split;
            } else {
                // not appended -> replaced
                text = split;
            }
            // override numeric position for text
            number = -1;
        }
        return this;
    }

    NumberOrText mergeFrom(NumberOrText other, boolean notMergeNumber) {
        // NOTE: text takes priority.
        if (other.hasText()) {
            appendText(other.toText(), notMergeNumber);
        } else if (other.hasNumber()) {
            setNumber(other.getNumber(), other.hex, notMergeNumber);
        }
        return this;
    }

    boolean hasText() { return NumberOrText.isValidText(text); }  // text has priority

    boolean hasNumber() { return -1 < number; }

    String toText() {
        return text != null ? text : (hex ? Integer.toHexString(number) : Integer.toString(number));
    }

    int getNumber() {
        return number;
    }
}
