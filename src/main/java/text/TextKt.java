package text;

import K0.a_2;
import N0.c_2;
import P0.l_2;

public abstract class TextKt extends l_2 {
    public static int indexOf(String _this, String string, boolean z, int i) {
        if ((i & 4) != 0) {
            z = false;
        }
        a_2.e(_this, "<this>");
        if (!z) {
            return _this.indexOf(string, 0);
        }
        int length = _this.length();
        int last = new c_2(0, length > _this.length() ? _this.length() : length, 1).i;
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
        String substring = str.substring(0, 40 <= length ? 40 : length);
        a_2.d(substring, "substring(...)");
        return substring;
    }

    public static CharSequence trim(String str) {
        a_2.e(str, "<this>");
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
