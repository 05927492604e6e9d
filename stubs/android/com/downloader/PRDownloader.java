// Stand-in for PRDownloader (not served by any registry): its requests run through the
// ThinDownloadManager stand-in's transfer loop; pause and cancel stop a transfer.
package com.downloader;

import android.content.Context;
import android.net.Uri;

import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

public class PRDownloader {
    private static final ThinDownloadManager manager = new ThinDownloadManager();

    /**
     * Does nothing in this stub, whereas the real PRDownloader sets up its configuration here
     * before any download.
     */
    public static void initialize(Context context) {
    }

    public static Builder download(String url, String dirPath, String fileName) {
        return new Builder(url, new File(dirPath, fileName));
    }

    /**
     * Pause acts exactly like cancel here: the transfer stops, its file is deleted and a failure
     * is reported. Real PRDownloader keeps a paused download so that it can be resumed.
     */
    public static void pause(int downloadId) {
        manager.cancel(downloadId);
    }

    public static void cancel(int downloadId) {
        manager.cancel(downloadId);
    }

    public static class Builder {
        private final String url;
        private final File destination;

        Builder(String url, File destination) {
            this.url = url;
            this.destination = destination;
        }

        public Request build() {
            return new Request(this);
        }
    }

    public static class Request {
        private final com.thin.downloadmanager.DownloadRequest request;
        private OnProgressListener progressListener;

        Request(Builder builder) {
            request = new com.thin.downloadmanager.DownloadRequest(Uri.parse(builder.url))
                    .setDestinationURI(Uri.fromFile(builder.destination));
        }

        public Request setOnProgressListener(OnProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public int start(final OnDownloadListener listener) {
            request.setDownloadListener(new DownloadStatusListener() {
                @Override
                public void onDownloadComplete(int id) {
                    listener.onDownloadComplete();
                }

                @Override
                public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                    listener.onError(new Error(errorCode, errorMessage));
                }

                @Override
                public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                    if (progressListener != null) {
                        progressListener.onProgress(new Progress(downloadedBytes, totalBytes));
                    }
                }
            });
            return manager.add(request);
        }
    }
}
