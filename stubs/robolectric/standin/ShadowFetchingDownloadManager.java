/*
 * Stand-in for the device's download manager part that Robolectric leaves out: the download itself.
 * Robolectric's ShadowDownloadManager only queues a request; this one also fetches the request's URI
 * on a thread of its own to the request's destination (without one, to a file of its own, as the
 * device keeps it in the download manager's cache), reports the status in its cursor and then sends
 * the system broadcast DownloadManager.ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID, as the device
 * does. Named in src/test/resources/robolectric.properties.
 */
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowFetchingDownloadManager extends ShadowDownloadManager {

  @Implementation
  @Override
  protected long enqueue(DownloadManager.Request request) {
    long id = super.enqueue(request);
    ShadowRequest shadow = Shadow.extract(request);
    Context context = RuntimeEnvironment.getApplication();
    if (shadow.getDestination() == null) {
      request.setDestinationUri(Uri.fromFile(new File(context.getCacheDir(), "download-" + id)));
    }
    shadow.setStatus(DownloadManager.STATUS_PENDING);
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      int status = fetch(shadow) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
      main.post(() -> {
        shadow.setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
      });
    }, "download-" + id).start();
    return id;
  }

  @Implementation
  protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
    DownloadManager.Request request = getRequest(id);
    if (request == null) {
      throw new FileNotFoundException("no download " + id);
    }
    File file = new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private static boolean fetch(ShadowRequest request) {
    File file = new File(request.getDestination().getPath());
    try {
      request.setStatus(DownloadManager.STATUS_RUNNING);
      // Headers added to the request are not sent, and a redirect between http and https fails the
      // download; the device's download manager sends and follows them.
      HttpURLConnection connection =
          (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      request.setTotalSize(connection.getContentLengthLong());
      file.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream();
          OutputStream out = Files.newOutputStream(file.toPath())) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          request.setBytesSoFar(request.getBytesSoFar() + n);
        }
      }
      return true;
    } catch (Exception e) {
      // Any error fails at once; the device's download manager may instead pause and retry after a
      // network error.
      file.delete();
      return false;
    }
  }
}
