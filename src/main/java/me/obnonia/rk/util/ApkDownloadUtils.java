package me.obnonia.rk.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file on its own thread with progress; a download can be cancelled by its url.
 */
public class ApkDownloadUtils {

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    private final Map<String, Thread> tasks = new ConcurrentHashMap<>();

    public String getNameFromUrl(String url) {
        String path = url.split("\\?")[0];
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public void download(final String url, final String dir, final String name, final OnDownloadListener listener) {
        Thread thread = new Thread(() -> {
            File file = new File(dir, name);
            HttpURLConnection conn = null;
            try {
                new File(dir).mkdirs();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() / 100 != 2) throw new IllegalStateException("HTTP " + conn.getResponseCode());
                long total = conn.getContentLength();
                long done = 0;
                int lastProgress = -1;
                try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        os.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            int progress = (int) (done * 100 / total);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                listener.onDownloading(progress);
                            }
                        }
                    }
                }
                tasks.remove(url);
                listener.onDownloadSuccess(file);
            } catch (Exception e) {
                tasks.remove(url);
                file.delete();
                listener.onDownloadFailed();
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
        tasks.put(url, thread);
        thread.start();
    }

    public void cancel(String url) {
        Thread thread = tasks.remove(url);
        if (thread != null) thread.interrupt();
    }
}
