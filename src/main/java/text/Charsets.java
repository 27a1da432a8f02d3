package text;

import java.nio.charset.Charset;

import K0.a_2;

public abstract class Charsets {
    public static final Charset UTF8;

    static {
        Charset forName = Charset.forName("UTF-8");
        a_2.d(forName, "forName(...)");
        UTF8 = forName;
        Charset forName2 = Charset.forName("UTF-16");
        a_2.d(forName2, "forName(...)");
        Charset forName3 = Charset.forName("UTF-16BE");
        a_2.d(forName3, "forName(...)");
        Charset forName4 = Charset.forName("UTF-16LE");
        a_2.d(forName4, "forName(...)");
        Charset forName5 = Charset.forName("US-ASCII");
        a_2.d(forName5, "forName(...)");
        Charset forName6 = Charset.forName("ISO-8859-1");
        a_2.d(forName6, "forName(...)");
    }
}
