// Stand-in for the Flutter host activity (the Flutter engine is not part of this build): it holds
// the method channels that the Dart front end would call, by channel name.
package unnamed;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    public final Map<String, MethodCallHandler> channels = new LinkedHashMap<>();
}
