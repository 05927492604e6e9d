/*
 * Plain holder for one downloaded ringtone: display title, absolute file path and a formatted size
 * string.
 */
package com.valletor.amharic_music;

public class DownloadsClass
{
    public String ringtonePath, title,  size;

    public DownloadsClass(String title,  String ringtonePath, String size)
    {
        this.title = title;
        this.ringtonePath = ringtonePath;
        this.size = size;
    }
}
