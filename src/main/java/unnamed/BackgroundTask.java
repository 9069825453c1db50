/*
 * Runs one of three jobs chosen by mode, casting the three untyped fields to that job's inputs.
 * Mode 0 maps an update file to a content URI under the app's file provider and starts the package
 * installer, reporting to a MethodResult. Mode 1 probes a list of outbounds in parallel over a
 * network and posts a tag-to-delay map to the main thread. Every other mode asks the VPN service's
 * command client to select an outbound and reports success as a boolean.
 */
package unnamed;

import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import io.nekohasekai.libbox.CommandClient;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evvora.pros23_secure_access.MainActivity;
import ru.evvora.pros23_secure_access.Pros23VpnService;

public final class BackgroundTask implements Runnable {

  /**
   * Zero and one pick the installer and probe jobs; any other value selects an outbound.
   */
  public final int mode;
  /**
   * The cast type of each input depends on mode, and run casts without checks, so a mismatched
   * input throws ClassCastException.
   */
  public final Object first;
  public final Object second;
  public final Object third;

  public BackgroundTask(Object first, Object second, Object third, int mode) {
    this.mode = mode;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        {
          final MainActivity activity = (MainActivity) first;
          final File file = (File) second;
          final MethodResult result = (MethodResult) third;
          FileRoots provider =
              FileProvider.readRoots(
                  activity,
                  activity.getPackageName() + ".fileprovider",
                  0);
          String target;
          try {
            // The canonical path resolves symlinks and dot segments, so the prefix test against
            // provider roots compares real locations.
            target = file.getCanonicalPath();
          } catch (IOException e) {
            Diagnostics.errorFor(file, "Failed to resolve canonical path for ");
            result.error("install_failed", "Update file unavailable", null);
            return;
          }
          // Pick the configured root with the longest path that contains the file
          Map.Entry<?, ?> bestRoot = null;
          for (Map.Entry<?, ?> root : ((Map<?, ?>) provider.roots).entrySet()) {
            final String rootPath = ((File) root.getValue()).getPath();
            // Appending '/' to the root means a sibling such as /a/bc never matches root /a/b, and
            // the root directory itself never matches.
            if (FileProvider.removeTrailingSlash(target).startsWith(FileProvider.removeTrailingSlash(rootPath) + '/')
                && (bestRoot == null || rootPath.length() > ((File) bestRoot.getValue()).getPath().length())) {
              bestRoot = root;
            }
          }
          if (bestRoot != null) {
            final String rootPath = ((File) bestRoot.getValue()).getPath();
            final String relativePath;
            // For root /data/files and target /data/files/up/app.apk, skipping the length plus one
            // separator leaves up/app.apk.
            if (rootPath.endsWith("/")) {
              relativePath = target.substring(rootPath.length());
            } else {
              relativePath = target.substring(rootPath.length() + 1);
            }
            // The root name is fully encoded while '/' is kept in the relative path, giving for
            // example updates/up/app.apk.
            String encodedPath = Uri.encode((String) bestRoot.getKey()) + '/' + Uri.encode(relativePath, "/");
            Uri providerUri =
                new Uri.Builder()
                    .scheme("content")
                    .authority(provider.authority)
                    .encodedPath(encodedPath)
                    .build();
            // The read grant lets the installer open the provider URI.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        providerUri,
                        "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Without a matching activity, startActivity would throw, so the result is an error.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
              activity.startActivity(intent);
              result.success(Collections.singletonMap(
                  "status",
                  "installer_started"));
            } else {
              Diagnostics.info(
                  "Package installer unavailable");
              result.error("installer_unavailable", "Package installer unavailable", null);
            }
          } else {
            Diagnostics.error(
                Texts.concat(
                    "Failed to find configured root that contains ",
                    target));
            result.error("install_failed", "Update file unavailable", null);
          }
          return;
        }
      case 1:
        {
          final List<OutboundNode> outbounds = (List<OutboundNode>) first;
          final Network network = (Network) second;
          final ReplyAction completion = (ReplyAction)
              third;
          final AtomicBoolean running = OutboundParser.running;
          // Probes run at most four at a time; an empty list still gets one thread.
          int threads = Math.max(1, Math.min(outbounds.size(), 4));
          ExecutorService executor = Executors.newFixedThreadPool(threads);
          int capacity = MapUtils.capacityFor(Lists.copyOf(outbounds));
          Map<OutboundNode, Future<?>> futures =
              new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
          for (OutboundNode node : outbounds) {
            futures.put(node,
                executor.submit(
                    new ProbeTask(network, node)));
          }
          // Insertion order follows the input list, and a repeated tag overwrites the earlier
          // delay.
          Map<String, Integer> results = new LinkedHashMap<>();
          try {
            for (OutboundNode outbound : outbounds) {
              String tag = outbound.tag;
              Object delay;
              try {
                Future<?> future = MapUtils.get(futures, outbound);
                // Each wait starts after the previous one returns, so a slow list can take longer
                // than seven seconds in total; timeouts and probe failures become a null delay.
                delay = future.get(7000L, TimeUnit.MILLISECONDS);
              } catch (Throwable throwable) {
                delay = new Failure(throwable);
              }
              if (delay instanceof Failure) {
                delay = null;
              }
              // A successful probe result is cast to Integer, so any other type throws and lands
              // in the outer catch.
              results.put(tag, (Integer) delay);
            }
            Handler handler =
                new Handler(Looper.getMainLooper());
            // Posting to the main looper runs the completion on the UI thread.
            handler.post(new ReplyRunnable(2, completion, results));
          } catch (Exception e) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ErrorRunnable(4, completion));
            return;
          } finally {
            // Cancelling with interrupt stops probes still running after a timeout, and the shared
            // running flag is cleared whichever way the loop ends.
            for (final Map.Entry<OutboundNode, Future<?>> entry :
                futures.entrySet()) {
              entry.getValue().cancel(true);
            }
            executor.shutdownNow();
            running.set(false);
          }
          return;
        }
      default:
        {
          Pros23VpnService service = (Pros23VpnService) first;
          final ReplyAction completion = (ReplyAction) second;
          final String outboundTag = (String) third;
          Object result;
          try {
            CommandClient client = service.commandClient;
            // A missing client is thrown so that the catch below reports it as a failure.
            if (client == null) {
              throw new IllegalStateException("runtime unavailable");
            }
            client.selectOutbound(
                "pros23-route",
                outboundTag);
            result = Done.INSTANCE;
          } catch (Throwable throwable) {
            result = new Failure(throwable);
          }
          // True only when selectOutbound returned without throwing; the completion runs on this
          // thread, not the main one.
          completion.complete(!(result instanceof Failure));
          return;
        }
    }
  }
}
