// Stand-in for PRDownloader's Error (not served by any registry): the failure's code and message.
package com.downloader;

public class Error {
    private final int code;
    private final String message;

    Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return " (" + code + " " + message + ")";
    }
}
