// Stand-in for ThinDownloadManager (not served by any registry): each request is an HTTP GET on
// its own thread into the destination file, retried on I/O errors as its policy says; progress,
// completion and failure (an HTTP status of 400 or more, or a cancel) reach the listener on the
// main thread. The PRDownloader stand-in runs through it too.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int ERROR_DOWNLOAD_CANCELLED = 1008;
    public static final int ERROR_CONNECTION = 1009;
    private static final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public int add(final DownloadRequest request) {
        request.id = ids.incrementAndGet();
        requests.put(request.id, request);
        // Each request gets a thread of its own as soon as it is added, so any number of downloads
        // run at once; the ThinDownloadManager library instead runs requests on a fixed pool of
        // dispatcher threads, whose size can be passed to its constructor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(request);
                requests.remove(request.id);
            }
        }).start();
        return request.id;
    }

    public void cancel(int id) {
        DownloadRequest request = requests.get(id);
        if (request != null) {
            request.cancelled = true;
        }
    }

    public void cancelAll() {
        for (int id : requests.keySet()) {
            cancel(id);
        }
    }

    private void transfer(DownloadRequest request) {
        int timeout = request.retryPolicy.timeoutMs;
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                if (status >= 400) {
                    failed(request, status, "HTTP " + status);
                    return;
                }
                copy(request, connection.getInputStream(), connection.getContentLengthLong());
                return;
            } catch (IOException e) {
                if (request.cancelled || attempt >= request.retryPolicy.maxRetries) {
                    failed(request, ERROR_CONNECTION, e.getMessage());
                    return;
                }
                timeout += (int) (timeout * request.retryPolicy.backoffMultiplier);
            }
        }
    }

    private void copy(final DownloadRequest request, InputStream in, final long total) throws IOException {
        File file = new File(request.destination.getPath());
        long done = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (request.cancelled) {
                    break;
                }
                out.write(buffer, 0, read);
                done += read;
                final long downloaded = done;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onProgress(request.id, total, downloaded, total > 0 ? (int) (downloaded * 100 / total) : 0);
                    }
                });
            }
        }
        if (request.cancelled) {
            file.delete();
            failed(request, ERROR_DOWNLOAD_CANCELLED, "cancelled");
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadComplete(request.id);
            }
        });
    }

    private void failed(final DownloadRequest request, final int code, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadFailed(request.id, code, message);
            }
        });
    }
}
