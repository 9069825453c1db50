package unnamed;

/** The texts of a match's groups; a group that took part in no match gives "". */
public final class GroupValues {
    public final RegexMatch match;

    public GroupValues(RegexMatch match) {
        this.match = match;
    }

    public final String get(int index) {
        String value = match.matcher.group(index);
        return value != null ? value : "";
    }
}
