package ru.evvora.pros23_secure_access;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The README's start example (not in the default test run): launches the app and asks the state. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("getState -> " + Recorder.call(activity, "vpn", "getState", Map.of()).value);
    }
}
