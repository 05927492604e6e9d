// Stand-in for PRDownloader's Progress (not served by any registry).
package com.downloader;

public class Progress {
    public long currentBytes, totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
