package unnamed;

import java.util.regex.Pattern;

/** A compiled regular expression that must match a whole text. */
public final class PackageFilter {
    public final Pattern pattern;

    public PackageFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public final boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
