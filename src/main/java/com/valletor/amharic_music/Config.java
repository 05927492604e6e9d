/*
 * Holds app-wide constants: the server base URL that request paths are joined to, a request tag,
 * the app name, and storage path and file-name extensions.
 */
package com.valletor.amharic_music;

public class Config {
    public static String DOMAIN_URL = "https://music-admin.example/et-music/admin/admin/";
	public static String REQUEST_TAG = "com.androidtutorialpoint.V";
    public  static  String APP_NAME="Amharic Music";
	public static  String RINGTONE_PATH ="/Amharic  Music";
	public static  String RINGTONE_EXTENSION =".mp3";
	public static  String ICON_EXTENSION =".ric"; //the icon extension
}
