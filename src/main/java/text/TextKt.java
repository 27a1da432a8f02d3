/*
 * String helpers: a substring search that can ignore case, a prefix of at most 40 characters, and
 * a trim that also removes Unicode space characters.
 */
package text;

import kotlin.ranges.IntProgression;

public abstract class TextKt {
    /**
     * When bit 4 of mask is set, the search is case-sensitive through String.indexOf. Otherwise
     * every start from 0 up to source's length is tried with case-insensitive regionMatches,
     * returning the first match or -1.
     */
    public static int indexOf(String source, String string, boolean ignoreCase, int mask) {
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        if (!ignoreCase) {
            return source.indexOf(string, 0);
        }
        int length = source.length();
        int last = new IntProgression(0, length > source.length() ? source.length() : length, 1).getLast();
        if (last >= 0) {
            int index = 0;
            while (true) {
                int length2 = string.length();
                if (!ignoreCase ? string.regionMatches(0, source, index, length2) : string.regionMatches(ignoreCase, 0, source, index, length2)) {
                    return index;
                }
                if (index == last) {
                    break;
                }
                index++;
            }
        }
        return -1;
    }

    public static String head(String str) {
        int length = str.length();
        return str.substring(0, 40 <= length ? 40 : length);
    }

    /**
     * Strips leading and then trailing characters that are whitespace or Unicode spaces. Example:
     * "  ab " stops i at 2 and length at 3, giving "ab". Empty or all-blank input gives an empty
     * sequence.
     */
    public static CharSequence trim(String str) {
        int length = str.length() - 1;
        boolean startFound = false;
        int i = 0;
        while (i <= length) {
            char c = str.charAt(!startFound ? i : length);
            boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (startFound) {
                if (!blank) {
                    break;
                }
                length--;
            } else if (blank) {
                i++;
            } else {
                startFound = true;
            }
        }
        return str.subSequence(i, length + 1);
    }
}
