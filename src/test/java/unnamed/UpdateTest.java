/*
 * Robolectric tests of the app's update flow. They check that the "update" channel's
 * downloadAndInstall call rejects malformed metadata and URLs that differ from U in scheme, host,
 * port, user info or fragment, and that it asks for the unknown-sources permission when installs
 * are blocked. They also check that a finished download is verified before a system installer
 * opens. call goes through the channel via Recorder, while download runs DownloadTask directly
 * against a throwaway loopback server. Each test reads the Recorder's errorCode or its value.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.evvora.pros23_secure_access.MainActivity;
import ru.evvora.pros23_secure_access.Recorder;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String SHA = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";
    static final String U = "https://updates.example/a.apk";
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, which setup()
     * creates, starts and resumes.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    Recorder call(Object url, Object sha, Object size) {
        // HashMap accepts the null values that the invalid cases pass, and all three keys are
        // always put, so a missing field arrives as a null value rather than an absent key.
        Map<String, Object> args = new HashMap<>();
        args.put("downloadUrl", url);
        args.put("sha256", sha);
        args.put("size", size);
        return Recorder.call(activity, "update", "downloadAndInstall", args);
    }

    // Serves "hello" (SHA) at /a.apk on loopback.
    Recorder download(String path, String sha, long size) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Both status codes declare and send the same five-byte body, so /b.apk can fail only
            // on its 404 status.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/a.apk") ? 200 : 404, 5);
            x.getResponseBody().write("hello".getBytes());
            x.close();
        });
        server.start();
        Recorder r = new Recorder();
        // DownloadTask is built directly with a plain-http loopback URL that the update call would
        // reject as untrusted, and run() executes it synchronously on the test thread.
        new DownloadTask(activity, new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), size, sha, r).run();
        server.stop(0);
        // Results posted to the main looper reach the Recorder only once the looper is idled,
        // after the download has already finished.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test
    public void rejectsBadMetadataAndSources() {
        // Cases: a missing URL, hash or size; a hash whose first character is the non-hex 'g'; a
        // zero size; and 536870913, which is one byte over 512 MiB (2^29 = 536870912).
        Object[][] invalid = {{null, SHA, 5}, {U, null, 5}, {U, SHA, null}, {U, "g" + SHA.substring(1), 5}, {U, SHA, 0},
                {U, SHA, 536870913L}};
        for (Object[] c : invalid) {
            assertEquals("invalid_update", call(c[0], c[1], c[2]).errorCode);
        }
        // The URL doubles as the assertion message, so a failure names which variant (http, other
        // host, "x:", port 8443, user info, fragment) was accepted.
        for (String url : new String[]{"http://updates.example/a.apk", U.replace("updates", "other"), "x:",
                U.replace("e/", "e:8443/"), U.replace("//", "//u@"), U + "#f"}) {
            assertEquals(url, "untrusted_update", call(url, SHA, 5).errorCode);
        }
    }

    @Test
    public void asksForInstallPermission() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A missing permission comes back as a value, not an error code, and it also opens the
        // settings page for this package.
        assertEquals(Map.of("status", "permission_required"), call(U, SHA, 5).value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", opened.getAction());
        assertEquals("package:ru.evvora.pros23_secure_access", opened.getDataString());
    }

    @Test
    public void downloadsVerifiesAndOpensInstaller() throws Exception {
        // No activity handles an APK view intent yet, so even a verified download ends in
        // installer_unavailable.
        assertEquals("installer_unavailable", download("/a.apk", SHA, 5).errorCode);
        ComponentName installer = new ComponentName("a.b", "a.b.C");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        // Implicit intents from startActivity only match filters that carry CATEGORY_DEFAULT, so
        // without this line the fake installer would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // The upper-case hash still passes, so the digest comparison ignores hex case.
        assertEquals(Map.of("status", "installer_started"), download("/a.apk", SHA.toUpperCase(), 5).value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The installer receives a content URI under the file provider's "updates" root, with read
        // access granted, rather than a file path.
        assertEquals("content://ru.evvora.pros23_secure_access.fileprovider/updates/update.apk", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // Turning every '2' into '3' gives a digest that the body does not match, and after that
        // no APK may remain in the cache.
        assertEquals("verification_failed", download("/a.apk", SHA.replace('2', '3'), 5).errorCode);
        assertFalse(new File(activity.getCacheDir(), "updates/update.apk").exists());
        // Declaring 4 bytes for a 5-byte body is also reported as verification_failed.
        assertEquals("verification_failed", download("/a.apk", SHA, 4).errorCode);
        assertEquals("download_failed", download("/b.apk", SHA, 5).errorCode);
    }
}
