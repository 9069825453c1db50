package unnamed;

/** Takes a verified deep link as it arrives (set by the front end on MainActivity). */
public interface LinkListener {
    void onLink(String link);
}
