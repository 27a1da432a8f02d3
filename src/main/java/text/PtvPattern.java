package text;

import java.io.Serializable;
import java.util.regex.Pattern;

import K0.a_2;

public final class PtvPattern implements Serializable {
    public final Pattern pattern;

    public PtvPattern() {
        Pattern compile = Pattern.compile("ptv[_-]", 66);
        a_2.d(compile, "compile(...)");
        this.pattern = compile;
    }

    @Override
    public final String toString() {
        String pattern = this.pattern.toString();
        a_2.d(pattern, "toString(...)");
        return pattern;
    }
}
