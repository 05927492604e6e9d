/*
 * Tests the Downloads screen against a ringtone folder prepared before each test: two mp3 files of
 * different ages and sizes, a file that is not an mp3, and an icon for one of the mp3s.
 * PhoneProvider answers for both the media store and contacts, recording what the screen inserts
 * and updates, so the tests can check setting the phone's ringtone and a contact's ringtone. Other
 * tests cover listing, playing, deleting after confirmation, pausing on loss of audio focus, and
 * closing.
 */
package com.valletor.amharic_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class DownloadsTest extends AppTestBase {
    /**
     * folder is the app's ringtone folder on external storage; older and newer are the two mp3
     * files placed in it.
     */
    private File folder, older, newer;
    private PhoneProvider phone;

    /** The phone's media and contacts providers, as far as the Downloads screen uses them. */
    public static class PhoneProvider extends ContentProvider {
        /**
         * One provider object serves both authorities, and query tells them apart by authority and
         * path. media holds the rows inserted into the media store, and row i has id i + 1.
         */
        final List<ContentValues> media = new ArrayList<>();
        /**
         * The last contact update, stored as the uri, a space and the ringtone value.
         */
        String contactRingtone;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
                for (int i = 0; i < media.size(); i++) {
                    String data = media.get(i).getAsString(MediaStore.MediaColumns.DATA);
                    // A row matches by id in the last path segment, or by file path when selection
                    // args are given; after the first insert, a lookup by newer's path returns it
                    // with id 1.
                    if (uri.getLastPathSegment().equals(String.valueOf(i + 1)) || args != null && data.equals(args[0])) {
                        cursor.addRow(new Object[]{i + 1, data});
                    }
                }
                return cursor;
            }
            // Any phone-data query returns the one contact, Almaz, with number 0911223344.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[]{"0911223344", "Almaz"});
                return cursor;
            }
            // Everything else is treated as a lookup by phone number. Only 0911223344 finds
            // contact id 7 with lookup key "almaz"; other numbers get an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY});
            if (uri.getLastPathSegment().equals("0911223344")) {
                cursor.addRow(new Object[]{7, "almaz"});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            media.add(values);
            // Ids count up from 1 with each insert, and delete removes nothing, so an id always
            // points at the same inserted row.
            return ContentUris.withAppendedId(uri, media.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Every update is taken as a contact ringtone change, and returning 1 reports one row
            // changed.
            contactRingtone = uri + " " + values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Media uris open the file at the path that was inserted; other uris open a file of
            // that name in the cache folder.
            File file = uri.getAuthority().equals(MediaStore.AUTHORITY)
                    ? new File(media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA))
                    : new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void userDownloadedTwoRingtones() throws IOException {
        // Created under the MediaStore authority and also registered for Contacts, so a single
        // instance records both kinds of change.
        phone = Robolectric.buildContentProvider(PhoneProvider.class).create(MediaStore.AUTHORITY).get();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phone);
        folder = new File(Environment.getExternalStorageDirectory(), Config.RINGTONE_PATH);
        new File(folder, "icons").mkdirs();
        older = new File(folder, "Tizita Evening.mp3");
        // 1572864 bytes is 1.5 × 1048576, which the list shows as "1.50 MB"; setLength sets the
        // size without writing content.
        new RandomAccessFile(older, "rw").setLength(1572864);
        // Made one minute older, so the newer file sorts first.
        older.setLastModified(System.currentTimeMillis() - 60000);
        newer = new File(folder, "Addis Night Groove.mp3");
        new RandomAccessFile(newer, "rw").setLength(2048);
        // The list leaves out this file because it is not an mp3, so only two rows appear.
        new File(folder, "notes.txt").createNewFile();
        try (FileOutputStream icon = new FileOutputStream(new File(folder, "icons/Addis Night Groove.ric"))) {
            // The 30×30 size is what the row's icon width is checked against; only the newer file
            // gets an icon.
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, icon);
        }
    }

    private Downloads open() {
        return Robolectric.buildActivity(Downloads.class).setup().get();
    }

    private View row(Downloads downloads, int position) {
        // Builds a new row view from the adapter, not one of the list's recycled views.
        return downloads.adapter.getView(position, null, downloads.listView);
    }

    @Test
    public void listsTheDownloadedRingtonesNewestFirstAndATapPlaysOne() throws Exception {
        Downloads downloads = open();
        assertEquals(2, downloads.adapter.getCount());
        View first = row(downloads, 0);
        assertEquals("Addis Night Groove", ((TextView) first.findViewById(R.id.textViewRingtoneTitle)).getText().toString());
        // The row icon is decoded from the matching ".ric" file under icons.
        assertEquals(30, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.profile_image)).getDrawable()).getBitmap().getWidth());
        assertEquals("1.50 MB", ((TextView) row(downloads, 1).findViewById(R.id.textViewRatePoint)).getText().toString());

        // Registers the file so the player can prepare it when the row is tapped.
        playable(newer.getAbsolutePath());
        downloads.listView.performItemClick(first, 0, 0);
        until(() -> downloads.ringtonePlayer.mediaplayer.isPlaying());
        assertEquals("Addis Night Groove", ((TextView) downloads.findViewById(R.id.textViewPlayerTitle)).getText().toString());
    }

    @Test
    public void aLongPressDeletesTheFileAndItsIconOnYesOnly() throws Exception {
        Downloads downloads = open();
        ListView list = downloads.listView;
        // Calls the long-click listener directly. After No, the file and its row stay, and toast()
        // here only runs the posted work.
        list.getOnItemLongClickListener().onItemLongClick(list, row(downloads, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        toast();
        assertTrue(newer.exists());
        assertEquals(2, downloads.adapter.getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, row(downloads, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes deletes the mp3 and its icon and removes the row, leaving only Tizita Evening.
        assertEquals(downloads.getString(R.string.file_deleted_successfully), toast());
        assertFalse(newer.exists());
        assertFalse(new File(folder, "icons/Addis Night Groove.ric").exists());
        assertEquals(1, downloads.adapter.getCount());
        assertEquals("Tizita Evening", ((DownloadsClass) downloads.adapter.getItem(0)).title);
    }

    private void allowWriteSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets this app's WRITE_SETTINGS app-op, which the write-settings permission check reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void thePhoneRingtoneNeedsTheWriteSettingsGrantThenBecomesTheDefault() throws Exception {
        // With the op denied, the set button shows a help dialog whose button opens the system
        // screen for granting write settings.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Downloads downloads = open();
        row(downloads, 0).findViewById(R.id.imageButtonDownload).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.dialog_help_btn).performClick();
        Intent settings = shadowOf(downloads).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from settings, even with RESULT_CANCELED, the screen checks again and, now
        // allowed, opens the ringtone dialog for the row.
        shadowOf(downloads).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Dialog setter = ShadowDialog.getLatestDialog();
        assertEquals("Addis Night Groove", ((TextView) setter.findViewById(R.id.dialog_textView_title)).getText().toString());

        setter.findViewById(R.id.dialog_btn_default_ringtone).performClick();
        assertEquals(downloads.getString(R.string.ringtone_sated_success), toast());
        // The file is inserted into the media store, and the RINGTONE setting points at its uri,
        // id 1 since it is the first insert.
        assertEquals(newer.getAbsolutePath(), phone.media.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(downloads.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aPickedContactGetsTheRingtone() throws Exception {
        Downloads downloads = open();
        row(downloads, 0).findViewById(R.id.imageButtonDownload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_contact_ringtone).performClick();
        // Grants the permission the contact option asks for; the screen then opens the contact
        // picker.
        answer(downloads, true);
        Intent pick = shadowOf(downloads).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // For the picked phone uri, the screen reads the number, looks up contact 7 with key
        // "almaz", and sets that contact's ringtone to the media uri.
        shadowOf(downloads).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals(ContactsContract.Contacts.getLookupUri(7, "almaz") + " " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", phone.contactRingtone);
        Dialog message = ShadowDialog.getLatestDialog();
        // The confirmation names the contact and the number on one line after the heading.
        assertEquals("Ringtone successfully assigned to: \nAlmaz 0911223344", ((TextView) message.findViewById(R.id.dialog_textView_message)).getText().toString());
    }

    @Test
    public void losingAudioFocusPausesAndBackOrHomeCloses() throws Exception {
        Downloads downloads = open();
        playable(newer.getAbsolutePath());
        downloads.play(newer.getAbsolutePath(), "Addis Night Groove", newer.getAbsolutePath());
        until(() -> downloads.ringtonePlayer.mediaplayer.isPlaying());
        // Calls the focus listener the player registered with a transient loss, which must pause
        // playback.
        shadowOf((AudioManager) downloads.getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(downloads.ringtonePlayer.mediaplayer.isPlaying());

        // The back key and the action bar's home item must each finish the screen.
        downloads.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(downloads.isFinishing());
        Downloads other = open();
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }
}
