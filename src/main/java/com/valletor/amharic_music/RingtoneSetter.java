/*
 * Shows a dialog for one ringtone file with its title, its icon and two actions. The default
 * action finds the file's MediaStore audio row by path, or inserts a new row flagged as a
 * ringtone. It then sets that content URI as the phone's default ringtone. The contact action asks
 * for WRITE_CONTACTS and passes the path and title to Downloads.chooseContact. The constructor
 * builds and shows the dialog at once.
 */
package com.valletor.amharic_music;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;

public class RingtoneSetter {
    private Context context;
    Dialog dialog;
    private String ringtonePath, ringtoneTitle;
    Toast toast;

    public RingtoneSetter(Context context, String ringtonePath, String ringtoneTitle) {
        this.context = context;
        this.ringtonePath = ringtonePath;
        this.ringtoneTitle = ringtoneTitle;

        initialized();
    }

    private void initialized() {

        //Dialog Starts
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.ringtone_setter);

        dialog.show();

        ((TextView) dialog.findViewById(R.id.dialog_textView_title)).setText(ringtoneTitle);

        setRingtoneIcon();

        dialog.findViewById(R.id.dialog_btn_default_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDefaultRingtone(ringtonePath);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_btn_contact_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Permissions.check(context, Manifest.permission.WRITE_CONTACTS, null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        // Runs only from onGranted; nothing here dismisses the dialog when
                        // permission is refused.
                        Downloads.instance().chooseContact(ringtonePath, ringtoneTitle);
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    private void setRingtoneIcon() {
        try {
            // The icon is expected in an icons folder beside the file: for /x/song.mp3 titled
            // "song", the path is /x/icons/song + ICON_EXTENSION. If the file is missing, the
            // layout's own image stays.
            String folder = new File(ringtonePath).getParent();
            String iconPath = folder + "/icons/" + ringtoneTitle + Config.ICON_EXTENSION;

            File file = new File(iconPath);

            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ((ImageView) dialog.findViewById(R.id.imageView3)).setImageBitmap(myBitmap);
            }
        } catch (Exception ex) {
        }

    }

    private void setDefaultRingtone(String path) {

        try {

            File ringtoneFile = new File(path);

            Uri uri = null;
            String[] projection = new String[]{MediaStore.MediaColumns._ID};
            // Matching on the absolute path in the DATA column lets an already indexed file reuse
            // its row instead of being inserted twice.
            String selection = MediaStore.MediaColumns.DATA + " = ? ";

            String[] selectionArgs = new String[]{ringtoneFile.getAbsolutePath()};
            Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            // No match, or no cursor, means a new row is inserted that is flagged as a ringtone
            // only.
            if (cursor == null || cursor.getCount() < 1) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.Audio.Media.DURATION, 230);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                uri = this.context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {

                cursor.moveToNext();

                // Column 0 is _ID, the only projected column; the first match's id is appended to
                // the external audio URI.
                long rowId = cursor.getLong(0);
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rowId);
            }
            if (cursor != null)
                cursor.close();

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, uri);
                showToastMessage(this.context.getString(R.string.ringtone_sated_success));
            } else {
                UtilityGetter.showMessageBox(context, "\u12e8\u1325\u122a \u12f5\u121d\u1345\u12ce\u1295 \u1218\u1240\u12e8\u122d \u12a0\u120d\u1273\u127b\u1208\u121d\u1362 \u12a5\u1263\u12ad\u12ce\u1295 \u12a5\u1295\u12f0\u1308\u1293 \u12ed\u121e\u12ad\u1229\u1362");
            }

            dialog.dismiss();
        } catch (Exception ex) {
            // Any exception skips the dismiss above, so the dialog stays open behind the toast.
            showToastMessage("Error:- " + ex.getMessage());
        }

    }

    /**
     * Cancels the previous toast so that only the latest message shows.
     */
    private void showToastMessage(String t) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, t, Toast.LENGTH_SHORT);
        toast.show();
    }
}
