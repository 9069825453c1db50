/*
 * Checks that a started MainActivity registers its three method channels and answers through them:
 * getState reports disconnected on a fresh start, and unknown methods on the update and links
 * channels answer notImplemented.
 */
package ru.evvora.pros23_secure_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheChannelsThatAnswerTheFrontEnd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(3, activity.channels.size());
        Recorder state = Recorder.call(activity, "vpn", "getState", Map.of());
        assertEquals("disconnected", ((Map<?, ?>) state.value).get("status"));
        // A method the channel lacks gets notImplemented, not an error.
        assertTrue(Recorder.call(activity, "update", "unknown", Map.of()).notImplemented);
        assertTrue(Recorder.call(activity, "links", "unknown", Map.of()).notImplemented);
    }
}
