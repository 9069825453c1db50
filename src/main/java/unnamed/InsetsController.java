package unnamed;

import android.graphics.Rect;
import android.view.View;

/** Ties window insets to the root view whose bounds they apply to. */
public final class InsetsController {
    public WindowInsetsCompat insets;
    public Rect rootBounds;

    public void attach(WindowInsetsCompat insets) {
        this.insets = insets;
    }

    public void bind(View rootView) {
        rootBounds = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
    }
}
