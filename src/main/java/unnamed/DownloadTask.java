package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import ru.evvora.pros23_secure_access.MainActivity;

/**
 * Downloads an update into the provider's "updates" folder, checks its size and SHA-256 and then
 * opens the installer on the main thread. Any failure deletes the file and answers an error.
 */
public final class DownloadTask implements Runnable {
    public final MainActivity activity;
    public final URL url;
    public final Long size;
    public final String sha256;
    public final MethodResult result;

    public DownloadTask(MainActivity activity, URL url, Long size, String sha256, MethodResult result) {
        this.activity = activity;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
        this.result = result;
    }

    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        File file = null;
        String code = "download_failed";
        try {
            File dir = FileProvider.readRoots(activity, activity.getPackageName() + ".fileprovider", 0).roots.get("updates");
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                throw new IOException("Update folder unavailable");
            }
            file = new File(dir, "update.apk");
            long expected = size;
            long total = 0;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A redirect could leave the checked host, so it counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    // Reads at most one byte past the expected size, enough to tell it is too long.
                    int n;
                    while (total <= expected && (n = in.read(buffer, 0, (int) Math.min(buffer.length, expected + 1 - total))) != -1) {
                        digest.update(buffer, 0, n);
                        out.write(buffer, 0, n);
                        total += n;
                    }
                }
            } finally {
                connection.disconnect();
            }
            code = "verification_failed";
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            if (total != expected) {
                throw new IOException("Size " + total + " differs from " + expected);
            }
            if (!hex.toString().equalsIgnoreCase(sha256)) {
                throw new IOException("Checksum mismatch");
            }
            Diagnostics.info(Texts.concat("Update verified: ", file.getPath()));
            main.post(new BackgroundTask(activity, file, result, 0));
        } catch (Exception e) {
            if (file != null && file.exists() && !file.delete()) {
                Diagnostics.errorFor(file, "Failed to delete ");
            }
            Diagnostics.error(Texts.concat("Update failed: ", String.valueOf(e)));
            String failure = code;
            main.post(() -> result.error(failure, "verification_failed".equals(failure)
                    ? "Update verification failed" : "Update download failed", null));
        }
    }
}
