/*
 * Both null texts show as "null": String.valueOf handles the first, concatenation handles the
 * second.
 */
package unnamed;

/** Joins log texts. */
public final class Texts {
    private Texts() {
    }

    public static String concat(String first, String second) {
        return String.valueOf(first) + second;
    }
}
