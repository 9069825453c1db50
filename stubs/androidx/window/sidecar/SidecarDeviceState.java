// Stand-in for androidx.window.sidecar: the device state a foldable reports (its posture).
package androidx.window.sidecar;

public final class SidecarDeviceState {
    public int posture;
}
