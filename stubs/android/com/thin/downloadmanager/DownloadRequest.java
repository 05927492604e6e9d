// Stand-in for ThinDownloadManager's DownloadRequest (not served by any registry): what to fetch,
// where to, with which headers and retry policy, and whom to tell.
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DownloadRequest {
    public enum Priority { LOW, MEDIUM, HIGH }

    final Uri uri;
    final Map<String, String> headers = new HashMap<>();
    Uri destination;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListener listener;
    volatile boolean cancelled;
    int id;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    /**
     * The priority is ignored here, as every request gets its own thread; in ThinDownloadManager
     * the priority orders the download queue.
     */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
