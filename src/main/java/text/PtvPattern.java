/*
 * Wraps a compiled case-insensitive regex matching "ptv" followed by an underscore or hyphen;
 * toString returns its source.
 */
package text;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PtvPattern implements Serializable {
    public final Pattern pattern;

    public PtvPattern() {
        this.pattern = Pattern.compile("ptv[_-]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public final String toString() {
        return this.pattern.toString();
    }
}
