// Stand-in for androidx.window.sidecar: the display features (folds, hinges) of a window.
package androidx.window.sidecar;

import java.util.List;

public final class SidecarWindowLayoutInfo {
    public List displayFeatures;
}
