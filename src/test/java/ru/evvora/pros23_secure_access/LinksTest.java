/*
 * Tests how MainActivity takes verified view links. The launch link is handed to the links channel
 * once, other link shapes are refused by parseVerifiedLink, and later links go to a listener or
 * wait as pending.
 */
package ru.evvora.pros23_secure_access;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    static final String BASE = "https://secure.example/app/android/verified";
    static final String LINK = BASE + "?status=ok&code=7";

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void initialLinkIsAnsweredOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view(LINK)).setup().get();
        assertEquals(LINK, Recorder.call(activity, "links", "getInitialLink", null).value);
        // The first read consumes the launch link, so a second getInitialLink answers null.
        assertNull(Recorder.call(activity, "links", "getInitialLink", null).value);
    }

    @Test
    public void rejectsOtherShapes() {
        // Each variant changes one thing from BASE: the http scheme, another host, an extra path,
        // an explicit port, user info, a fragment, an unknown query key, an empty pair or a
        // trailing ampersand; every one must give null.
        for (String link : new String[]{"http" + BASE.substring(5), BASE.replace("secure", "other"),
                BASE + "/x", BASE.replace(".example", ".example:443"), BASE.replace("//", "//u@"),
                BASE + "#f", BASE + "?status=ok&x=1", BASE + "?status=ok&&code=7", BASE + "?status=ok&"}) {
            assertNull(link, MainActivity.parseVerifiedLink(view(link)));
        }
    }

    @Test
    public void newLinkGoesToListenerOrWaits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.newIntent(view(LINK));
        // With no listener the first link waits, and the ?x=1 link does not replace it, as the
        // read below shows.
        controller.newIntent(view(BASE + "?x=1"));
        assertEquals(LINK, Recorder.call(activity, "links", "getInitialLink", null).value);
        String[] heard = new String[1];
        activity.linkListener = link -> heard[0] = link;
        controller.newIntent(view(BASE + "?code=8"));
        assertEquals(BASE + "?code=8", heard[0]);
        // A link handed to the listener is not kept as pending.
        assertNull(activity.pendingLink);
    }
}
