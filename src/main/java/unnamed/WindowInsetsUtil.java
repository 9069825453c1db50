/*
 * Wraps a view's root window insets in WindowInsetsCompat, attaching its controller and binding
 * the root view; returns null when getRootWindowInsets gives null.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsUtil {
	public static WindowInsetsCompat getRootInsets(View view) {
		WindowInsets windowInsets = view.getRootWindowInsets();
		if (windowInsets == null) {
			return null;
		} else {
			WindowInsetsCompat insets = new WindowInsetsCompat(windowInsets);
			InsetsController controller = insets.controller;
			controller.attach(insets);
			controller.bind(view.getRootView());
			return insets;
		}
	}
}
