package unnamed;

import java.util.regex.Matcher;

/** One match of a pattern over its input; groupValues is made when first asked for. */
public final class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;
    public GroupValues groupValues;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
