package host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for the OS's download service (the DownloadManager provider) under Robolectric, whose
 * own shadow only records requests. Each enqueued request is fetched on a worker thread from its
 * URL (the backend stand-in) into the request's destination; its row then reads
 * STATUS_SUCCESSFUL (STATUS_FAILED when the fetch fails) and ACTION_DOWNLOAD_COMPLETE
 * with the download id is broadcast to the app on the main looper. Named in
 * src/test/resources/robolectric.properties, so every Robolectric run of the app uses it.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "download-service");
        t.setDaemon(true);
        return t;
    });

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest row = Shadow.extract(request);
        row.setStatus(DownloadManager.STATUS_PENDING);
        Context app = RuntimeEnvironment.getApplication();
        worker.execute(() -> {
            fetch(app, row);
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                    .setPackage(app.getPackageName());
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
        });
        return id;
    }

    /** GET the request's URL into its destination (the app's cache when it names none). */
    private static void fetch(Context app, ShadowRequest row) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(row.getUri().toString()).openConnection();
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code != 200) {
                row.setStatus(DownloadManager.STATUS_FAILED);
                return;
            }
            Uri dest = row.getDestination();
            File file = dest != null ? new File(dest.getPath())
                    : new File(app.getCacheDir(), row.getUri().getLastPathSegment());
            file.getParentFile().mkdirs();
            long total = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; total += n) out.write(buf, 0, n);
            }
            row.setTotalSize(total);
            row.setBytesSoFar(total);
            row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            row.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
