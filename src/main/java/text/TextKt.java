package text;

import kotlin.ranges.IntProgression;

public abstract class TextKt {
    public static int indexOf(String _this, String string, boolean z, int i) {
        if ((i & 4) != 0) {
            z = false;
        }
        if (!z) {
            return _this.indexOf(string, 0);
        }
        int length = _this.length();
        int last = new IntProgression(0, length > _this.length() ? _this.length() : length, 1).getLast();
        if (last >= 0) {
            int index = 0;
            while (true) {
                int length2 = string.length();
                if (!z ? string.regionMatches(0, _this, index, length2) : string.regionMatches(z, 0, _this, index, length2)) {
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

    public static CharSequence trim(String str) {
        int length = str.length() - 1;
        boolean z = false;
        int i = 0;
        while (i <= length) {
            char c = str.charAt(!z ? i : length);
            boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (z) {
                if (!blank) {
                    break;
                }
                length--;
            } else if (blank) {
                i++;
            } else {
                z = true;
            }
        }
        return str.subSequence(i, length + 1);
    }
}
