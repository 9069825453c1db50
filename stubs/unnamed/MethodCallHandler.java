// Stand-in for the Flutter host's handler of one method channel.
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
