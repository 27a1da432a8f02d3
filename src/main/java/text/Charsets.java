/*
 * Holds the UTF-8 Charset, looked up once when the class loads.
 */
package text;

import java.nio.charset.Charset;

public abstract class Charsets {
    public static final Charset UTF8;

    static {
        UTF8 = Charset.forName("UTF-8");
    }
}
