package unnamed;

import android.view.WindowInsets;

/** Window insets with a controller that ties them to the root view. */
public final class WindowInsetsCompat {
    public final WindowInsets insets;
    public final InsetsController controller = new InsetsController();

    public WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }
}
