/*
 * Lists the ringtone files saved under the app's ringtone folder, newest first, and lets the user
 * play, delete or assign one. Row taps go to the shared RingtonePlayer, and long taps confirm,
 * then delete the file and its icon. Assigning to a contact takes two steps: chooseContact stores
 * the path and title in fields and opens the phone picker, then onActivityResult passes the picked
 * row to setContactRingtone, which reads those fields. Write-settings permission works the same
 * way, stashing values in settingCanWritePermission and resuming in onActivityResult. Audio focus
 * is requested on create and abandoned on destroy.
 */
package com.valletor.amharic_music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Downloads extends AppCompatActivity
{
    ListView listView;
    DownloadsAdapter adapter;

    private static final int RESULT_PICK_CONTACT = 20;
    RingtonePlayer ringtonePlayer;
    String ringtonePath = "", ringtoneTitle = "";
    /**
     * Static handle to the running activity, read by DownloadsAdapter through instance(). It stays
     * null until onStart first runs, and it is never cleared here.
     */
    private static Downloads inst;
    public static Downloads instance() {
        return inst;
    }

    // ===================== Ads
    InterstitialAd mInterstitialAd;
    AdView mAdView;
    // =====================

    Toast toast;

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start so the adapter's callbacks reach the activity that is currently
        // visible.
        inst = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        RelativeLayout relativeLayoutPlayer = findViewById(R.id.relativeLayoutPlayer);
        ringtonePlayer = new RingtonePlayer(this, relativeLayoutPlayer);

        listView = findViewById(R.id.listViewDownloads);

        // The list must be filled before listeners are attached, because loadListViewEvents reads
        // the adapter field this call creates.
        loadRingtone();
        loadListViewEvents();

        loadAd();

        load_AudioFocuse();

    }

    /**
     * Builds a fresh adapter from the files in the ringtone folder. The ListView gets an adapter
     * only when that folder exists, and any exception is shown as a toast instead of being thrown.
     */
    private void loadRingtone()
    {
        try
        {
            adapter = new DownloadsAdapter(this, R.layout.row_downloads);
            File storagePath = Environment.getExternalStorageDirectory();
            File dir = new File(storagePath, Config.RINGTONE_PATH);
            if (dir.exists())
            {
                File[] files = dir.listFiles();
                // newest files first
                Arrays.sort(files, new Comparator<File>()
                {
                    // Returning -1 when o1 is newer puts the newest file first. Comparing the
                    // timestamps, rather than subtracting them, keeps the long values from having
                    // to fit an int result.
                    public int compare(File o1, File o2) {

                        if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        } else if (o1.lastModified() < o2.lastModified()) {
                            return +1;
                        } else {
                            return 0;
                        }
                    }

                });

                for (File file : files)
                {
                    // Folders and files with other extensions are skipped, and the extension match
                    // ignores case, so "TONE.MP3" matches ".mp3".
                    if(file.isFile() && file.getAbsolutePath().toLowerCase().endsWith(Config.RINGTONE_EXTENSION.toLowerCase()))
                    {
                        // The title is the file name without its last extension, the path is
                        // absolute, and the size is a formatted string such as "1.50 MB".
                        DownloadsClass ringtone = new DownloadsClass(getFileWithoutExtension(file.getName()), file.getAbsolutePath(),getMB(file.length()));
                        adapter.add(ringtone);
                    }
                }
                listView.setAdapter(adapter);
            }
        }
        catch (Exception ex)
        {
            showToastMessage(ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button shows a loaded interstitial and leaves the activity open, and
                // finishes only when no interstitial is ready. Unlike the back key, it does not
                // pause the player first.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                else
                {
                    Downloads.this.finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reads the number and display name from the first row of the picked phone entry, then assigns
     * the ringtone. Any failure, including an empty cursor, is only printed to the log.
     */
    private void contactPicked(Intent data)
    {
        try {
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null,null);
            cursor.moveToFirst();
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            String phone = cursor.getString(phoneIndex);
            String name = cursor.getString(nameIndex);
            cursor.close();
            setContactRingtone(phone,name);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Request code that onActivityResult uses to recognise a return from the system write-settings
     * screen.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTING = 124;
    /**
     * Path and title copied by settingCanWritePermission so the ringtone can still be set after
     * the user comes back from the settings screen.
     */
    private String permissionRingtonePath = null, permissionRingtoneTitle= null;
    /**
     * Below Android M, writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean isWriteSettingPermissionEnabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(getApplicationContext()))
            {
                return false;
            }
        }
        return true;
    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        // The write-settings branch is checked first and ignores resultCode, since that screen
        // does not report the grant through RESULT_OK. Instead the permission is checked again
        // here.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTING && isWriteSettingPermissionEnabled() && permissionRingtonePath != null)
        {
            new RingtoneSetter(getContext(), permissionRingtonePath, permissionRingtoneTitle);
        }
        else if (resultCode == RESULT_OK)
        {
            // Only the contact picker's request code is handled on RESULT_OK. Other successful
            // results do nothing.
            if (requestCode == RESULT_PICK_CONTACT)
            {
                contactPicked(data);
            }
        }
        else
        {
            // Reached for any result that is not RESULT_OK, including a return from the settings
            // screen without the permission being granted.
            Log.e("MainActivity", "Failed to pick contact");
        }
    }
    /**
     * Stores the file to assign before the picker opens, because the picker's result arrives later
     * in onActivityResult, which does not carry the path.
     */
    public void chooseContact(String ringtonePath, String ringtoneTitle)
    {
        this.ringtonePath = ringtonePath;
        this.ringtoneTitle = ringtoneTitle;

        {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, RESULT_PICK_CONTACT);
        }
    }
    /**
     * Needs ringtonePath and ringtoneTitle to be set first, as chooseContact does. Nothing is
     * shown when no contact matches the phone number or when the update changes no rows.
     */
    public void setContactRingtone(String contactPhone, String contactName)
    {
        // updating contact ringtone
        ContentValues values = new ContentValues();
        ContentResolver mCr = getApplicationContext().getContentResolver();

        File newSoundFile = new File(ringtonePath);
        if(newSoundFile.exists())
        {
            // Removes any media-store row already registered for this file path before the
            // ringtone is looked up or inserted again.
            mCr.delete(
                    MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath()),
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{newSoundFile.getAbsolutePath()}
            );

            // The phone number is appended to the filter URI so the contacts provider resolves it
            // to a contact.
            Uri contentUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactPhone);

            String[] needCols = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY};

            Cursor cr = getApplicationContext().getContentResolver().query(
                    contentUri,
                    needCols,
                    null,
                    null,
                    null
            );

            if ((cr != null) && cr.moveToFirst())
            {
                // Columns 0 and 1 follow the order in needCols, giving the contact _ID and
                // LOOKUP_KEY used to build the lookup URI.
                Uri curContactUri = ContactsContract.Contacts.getLookupUri(cr.getLong(0), cr.getString(1));

                String[] mAudioProjection = new String[]{MediaStore.Audio.Media._ID};
                String mAudioSelection = MediaStore.Audio.AudioColumns.DATA + " = ? ";
                String mAudioSelectionParams[] = new String[]{newSoundFile.getAbsolutePath()};

                Cursor curAudio = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAudioProjection, mAudioSelection, mAudioSelectionParams, null);

                Uri currentRingtoneUri;
                // Reuses the media-store row for this path if one exists. Otherwise the else
                // branch inserts a new row flagged only as a ringtone.
                if (curAudio != null && curAudio.getCount() >= 1)
                {
                    curAudio.moveToNext();
                    currentRingtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, curAudio.getLong(0));
                }
                else
                {
                    ContentValues audioValues = new ContentValues();
                    audioValues.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
                    audioValues.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                    audioValues.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
                    audioValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    audioValues.put(MediaStore.Audio.Media.DURATION, 230);
                    audioValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    audioValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    audioValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                    audioValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    //Insert it into the database
                    currentRingtoneUri = getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioValues);
                }
                if (curAudio != null)
                    curAudio.close();

                // insert can return null. In that case the contact is left unchanged and only a
                // toast is shown.
                if (currentRingtoneUri != null)
                {
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, currentRingtoneUri.toString());
                    int rw = mCr.update(curContactUri, values, null, null);

                    if (rw > 0)
                    {
                        showMessageBox("Ringtone successfully assigned to: \n" + contactName + " " + contactPhone);
                    }
                }
                else
                {
                    showToastMessage("URI NULL");
                }
            }
            if (cr != null)
                cr.close();
        }
        else
        {
            Toast.makeText(getApplicationContext(),"File does not exist", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when settings can be written, so the caller can set the ringtone right away. On
     * M and above without the grant, it shows the Help_Setting prompt and returns false.
     */
    public boolean settingCanWritePermission()
    {
        // Copied before the check, so onActivityResult still has these values if the user goes to
        // the settings screen.
        permissionRingtonePath = ringtonePath;
        permissionRingtoneTitle = ringtoneTitle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(getApplicationContext()))
            {
                new Help_Setting(this);
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }
    /**
     * Opens the system screen where the user grants this package write-settings access. Its result
     * comes back under REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTING, and any failure to start it is
     * ignored.
     */
    public void openSettingPermisstionIntent()
    {
        try {
            Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent1, REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTING);
        }
        catch (Exception ex)
        {

        }
    }
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Returns false right after asking for a missing permission, because the user's answer arrives
     * later. Callers must try again after it is granted.
     */
    public boolean isPermissionGranted(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissions;

            List<String> permissionsListMarshMallow = new ArrayList<>();

            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsListMarshMallow.add(permission);

                permissions = permissionsListMarshMallow.toArray(new String[permissionsListMarshMallow.size()]);

                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
                return false;
            }
            return true;
        }
        return true;
    }
    /**
     * Divides by 1024 twice, so 1572864 bytes gives 1.5 and is shown as "1.50 MB". DecimalFormat
     * uses the default locale, so the decimal separator can be a comma.
     */
    private String getMB(long bytes)
    {
        //bytes-to-megabytes conversion
        Double mb = (double) bytes / 1024 / 1024;

        String formattedStringMb = "";
        try {
            DecimalFormat df = new DecimalFormat("0.00");
            formattedStringMb = df.format(mb);
        }
        catch (Exception ex)
        {
        }
        return formattedStringMb + " MB";
    }
    /**
     * Removes only the last extension, so "song.tone.mp3" becomes "song.tone". The pos > 0 test
     * keeps names that start with their only dot, such as ".mp3", unchanged.
     */
    private String getFileWithoutExtension(String path)
    {
        try
        {
            int pos = path.lastIndexOf(".");
            if (pos > 0)
            {
                return path.substring(0, pos);
            }
            else
            {
                return path;
            }
        }
        catch (Exception ex)
        {
            return path;
        }
    }
    /**
     * Cancels the previous toast first, so quick messages replace each other instead of queuing.
     */
    private void showToastMessage(String message)
    {
        if(toast !=null)
        {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }
    private void showMessageBox(String message)
    {
        UtilityGetter.showMessageBox(this, message);
    }

    private Context getContext() {
        return this;
    }
    /**
     * Strips characters that are not allowed in file names, but turns a backslash into an
     * underscore. For example, "a/b:c" becomes "abc".
     */
    private String getPureFileName(String fileName)
    {
        return fileName.replace("/","").replace("\\","_").replace(":","").replace("*","").replace("\"","").replace("<","").replace(">","").replace("|","").replace("?","");
    }
    private void  loadListViewEvents()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                DownloadsClass downloadsClass = (DownloadsClass)adapter.getItem(itemPosition);
                // The row's path is passed as both the ringtone path and the file path.
                play(downloadsClass.ringtonePath ,downloadsClass.title, downloadsClass.ringtonePath );
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int itemPosition, long id) {

                final DownloadsClass downloadsClass = (DownloadsClass)adapter.getItem(itemPosition);

                // The file is deleted only after the user confirms in the yes/no dialog.
                UtilityGetter.showYesNoDialog(getContext(), downloadsClass.title, getContext().getString(R.string.are_you_sure_want_to_delete), new UtilityGetter.OnActionListener() {
                    @Override
                    public void onYes() {
                        try {

                            File file = new File(downloadsClass.ringtonePath);
                            if(file.exists())
                                {
                                    file.delete();
                                }
                                /// For delete ring tone icon
                                File storagePathIcon = Environment.getExternalStorageDirectory();
                                // The icon is found by the row title, which is the same path the
                                // adapter uses to show it, so the list icon goes away together
                                // with the file.
                                File filePathIcon = new File(storagePathIcon, Config.RINGTONE_PATH + "/icons/" + downloadsClass.title+ Config.ICON_EXTENSION);
                                if(filePathIcon.exists())
                                {
                                    filePathIcon.delete();
                                }



                            showToastMessage(getContext().getString(R.string.file_deleted_successfully));

                            // Removes the row only from the adapter's own list. The file scan is
                            // not repeated.
                            adapter.removeRow(itemPosition);
                        }
                        catch (Exception ex)
                        {
                            showToastMessage("Can't able to delete the file "+ex.getMessage());
                        }
                    }

                    @Override
                    public void onNo() {

                    }
                });

                return true;
            }
        });
    }
    public void play( String ringtonePath, String title, String filePath)
    {
        ringtonePlayer.play(ringtonePath, title, filePath);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        // Stops playback and releases the player before the activity goes away.
        ringtonePlayer.pause();
        ringtonePlayer.destroyMediaPlayer();
        // am stays null if the focus request in load_AudioFocuse failed. Abandoning focus uses the
        // same listener instance that requested it.
        if (am != null)
            am.abandonAudioFocus(afChangeListener);
        super.onDestroy();
    }

    // ===================================== Ad
    private void loadAd()
    {
        // A single AdRequest serves both the banner and the interstitial, and any setup failure is
        // shown as a long toast.
        try {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner is made visible only once an ad has actually loaded.
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            // ------- ads code
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            // The interstitial loads in the background, and the Up and back handlers show it only
            // once isLoaded reports true.
            mInterstitialAd.loadAd(adRequest);

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:

                    // Back shows a loaded interstitial and keeps the activity open. Otherwise it
                    // pauses playback and finishes. Either way the key is consumed.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                    else
                    {
                        ringtonePlayer.pause();
                        Downloads.this.finish();
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ----------------------- Tip
    public void showTip(View view,String usageId,String heading, String subText)
    {
        UtilityGetter.showTip(this, view, usageId, heading, subText);
    }

    private AudioManager am;
    boolean AudioFocus1 = false, AudioFocus2 = false, AudioFocus3 = false;
    /**
     * Asks for long-term music-stream focus with afChangeListener. Failures are ignored, which
     * leaves am null.
     */
    private void  load_AudioFocuse()
    {
        try
        {
            am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ex) {

        }
    }
    // =================== Pauses playback when audio focus is lost
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange)
        {
            // Every focus-loss code is zero or below while the gain codes are positive, so any
            // loss pauses playback. Regaining focus does not resume it.
            if (focusChange <= 0)
            {
                //LOSS -> PAUSE
                ringtonePlayer.pause();
            }
        }
    };
    //===================================================
}
