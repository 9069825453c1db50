package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsUtil {
	public static WindowInsetsCompat getRootInsets(View view) {
		WindowInsets windowInsets = view.getRootWindowInsets();
		if (windowInsets == null) {
			return null;
		} else {
			WindowInsetsCompat insetInsets = new WindowInsetsCompat(windowInsets);
			InsetsController controller = insetInsets.controller;
			controller.attach(insetInsets);
			controller.bind(view.getRootView());
			return insetInsets;
		}
	}
}
