/*
 * Tests the ringtone detail screen: its header, review paging, posting a review through the name
 * and star dialogs, downloads with permission and failure handling, a second downloader class, and
 * closing the screen. Each test reaches Detail by tapping a row of the main list, building Detail
 * from the intent that tap started, and waiting for the first reviews to load. The server's
 * recorded requests, reviews and downloads show what the app sent.
 */
package com.valletor.amharic_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class DetailTest extends AppTestBase {

    /** Taps the main list's row at this adapter position and opens the Detail it asks for. */
    private Detail openDetail(int row) throws Exception {
        // Waits for the main list to load first, since the row is taken from its adapter.
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list_view);
        // performItemClick takes list positions, which count header views first, so the adapter
        // row is shifted by the header count; row 1 with one header is list position 2.
        list.performItemClick(main.listMain.adapter.getView(row, null, list), list.getHeaderViewsCount() + row, 0);
        // Robolectric records the started intent without launching it, so Detail is built from
        // that intent to receive the extras the row passed.
        final Detail detail = Robolectric.buildActivity(Detail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The review spinner hides once the first review request has finished.
        until(() -> detail.progressBarReview.getVisibility() == View.GONE);
        return detail;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theHeaderShowsTheRingtoneItsIconAndRatings() throws Exception {
        Detail detail = openDetail(1);
        assertEquals("Addis Night Groove", detail.getTitle().toString());
        assertEquals("Addis Night Groove", text(detail.header, R.id.textViewRingtoneTitle));
        assertEquals("Ethio Jazz ringtone 1", text(detail.header, R.id.textViewRingtoneDescription));
        assertEquals("4.0", text(detail.header, R.id.textViewAvgRate));
        assertEquals("12", text(detail.header, R.id.textViewTotalRate));
        ImageView icon = detail.header.findViewById(R.id.imageViewRingtoneIcon);
        // The icon arrives through Volley after the header is filled, so the test waits until the
        // drawable's bitmap has the served width of 64.
        until(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
        assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void aRingtoneWithoutRatingsHidesTheRatingBar() throws Exception {
        Detail detail = openDetail(2);
        // Row 2 has no ratings on the server, so the whole rate bar is hidden rather than shown
        // empty.
        assertEquals(View.GONE, detail.header.findViewById(R.id.relativeLayoutRateBar).getVisibility());
    }

    @Test
    public void reviewsComeNewestFirstAndPageUntilAnEmptyPage() throws Exception {
        Detail detail = openDetail(1);
        // The first page holds 10 of the ringtone's 12 reviews, starting with the newest, number
        // 12.
        assertEquals(10, detail.adapter.getCount());
        assertEquals("Review 12 of Addis Night Groove", ((ReviewClass) detail.adapter.getItem(0)).comment);
        scrollToBottom(detail.listView);
        // The second request sends count=10, the number already shown, and returns the remaining
        // 2.
        until(() -> detail.adapter.getCount() == 12);
        assertTrue(server.requests.contains("/json/reviews.php?id=1&count=10"));
        scrollToBottom(detail.listView);
        // At 12 the next request returns nothing, and flag_loading stays true after that empty
        // page.
        until(() -> server.requests.contains("/json/reviews.php?id=1&count=12") && detail.flag_loading);
        int asked = server.requests.size();
        // A third scroll must send no request. The sleep gives any stray request time to arrive
        // before the request count is compared.
        scrollToBottom(detail.listView);
        Thread.sleep(200);
        assertEquals(asked, server.requests.size());
    }

    /**
     * Types a comment and rates it. It expects no name dialog, so a name must already be stored;
     * it fails if the name dialog appears instead.
     */
    private void send(Detail detail, String comment, float stars) {
        ((EditText) detail.findViewById(R.id.editText)).setText(comment);
        detail.findViewById(R.id.buttonSendComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(stars);
        dialog.findViewById(R.id.button_send_comment).performClick();
    }

    @Test
    public void aReviewAsksTheNameOnceThenPostsTheStars() throws Exception {
        Detail detail = openDetail(1);
        ((EditText) detail.findViewById(R.id.editText)).setText("Lovely");
        detail.findViewById(R.id.buttonSendComment).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editTextName)).setText(" a ");
        // A name of one letter padded with spaces is refused: a toast appears and the name dialog
        // stays open.
        name.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("Please enter a valid name", toast());
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.editTextName)).setText("Abebe");
        name.findViewById(R.id.dialog_btn_ok).performClick();
        // A valid name closes the name dialog and opens the star dialog, which repeats the typed
        // comment.
        assertFalse(name.isShowing());
        Dialog stars = ShadowDialog.getLatestDialog();
        assertEquals("Lovely", text(stars.getWindow().getDecorView(), R.id.textViewComment));
        ((RatingBar) stars.findViewById(R.id.rating)).setRating(3);
        // The label follows the RatingBar: 3 stars reads "3 stars".
        assertEquals("3 stars", text(stars.getWindow().getDecorView(), R.id.textViewNumStars));
        stars.findViewById(R.id.button_send_comment).performClick();
        // The comment bar hides as soon as the review is sent, before the server answers.
        assertEquals(View.GONE, detail.findViewById(R.id.relativeLayoutCommentBar).getVisibility());
        until(() -> detail.getString(R.string.review_sent_success).equals(toast()));
        // The new review is added at the end of the list with the name just given and the date
        // "Now", without reloading from the server.
        ReviewClass added = (ReviewClass) detail.adapter.getItem(detail.adapter.getCount() - 1);
        assertEquals("Abebe", added.name);
        assertEquals("Now", added.reviewDate);
        // The server keeps each posted review in order. Stars go as the string "3", and rid is the
        // id of the ringtone from row 1.
        JSONObject stored = server.reviews.get(server.reviews.size() - 1);
        assertEquals("Lovely", stored.getString("comment"));
        assertEquals("3", stored.getString("stars"));
        assertEquals("Abebe", stored.getString("name"));
        assertEquals("1", stored.getString("rid"));

        // This second review goes straight to the stars; send would fail at the name dialog, so
        // the name was asked for only once.
        send(detail, "Again", 5);
        until(() -> server.reviews.get(server.reviews.size() - 1).optString("comment").equals("Again"));
    }

    @Test
    public void aRefusedReviewToastsAndShowsTheCommentBarAgain() throws Exception {
        Detail detail = openDetail(1);
        // Removing entry 1 from the server's catalogue makes the server refuse the review post.
        server.rings.remove(1);
        // A stored name skips the name dialog, so send can be used directly.
        PreferenceManager.getDefaultSharedPreferences(detail).edit().putString("name", "Abebe").commit();
        send(detail, "Lovely", 4);
        until(() -> detail.getString(R.string.review_send_not_success).equals(toast()));
        // After a refusal the comment bar comes back, so the user can try again.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.relativeLayoutCommentBar).getVisibility());
    }

    @Test
    public void downloadSavesTheRingtoneAndItsIconAndOffersDownloads() throws Exception {
        Detail detail = openDetail(1);
        View button = detail.header.findViewById(R.id.button_download);
        button.performClick();
        // With storage permission denied, no download dialog opens.
        answer(detail, false);
        assertNull(ShadowDialog.getLatestDialog());
        button.performClick();
        answer(detail, true);
        // Once the permission is granted, the download dialog opens and the transfer starts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View success = dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage);
        until(() -> success.getVisibility() == View.VISIBLE && server.downloads.containsKey("1"));
        File folder = new File(Environment.getExternalStorageDirectory(), Config.RINGTONE_PATH);
        // The saved name is title and description joined by an underscore, plus ".mp3", and its
        // bytes equal the served file exactly.
        File ringtone = new File(folder, "Addis Night Groove_Ethio Jazz ringtone 1.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/catalogue/files/audio/tone1.mp3").toPath()), Files.readAllBytes(ringtone.toPath()));
        assertEquals("100 %", text(dialog.getWindow().getDecorView(), R.id.textViewPercentage));
        // The icon is saved separately under icons with the ".ric" extension and can land after
        // the audio, hence the wait.
        until(() -> new File(folder, "icons/Addis Night Groove_Ethio Jazz ringtone 1.ric").exists());
        // The yes button on the success panel opens the Downloads screen.
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertEquals(Downloads.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMissingRingtoneFailsTheDownloadAndCancelStopsItSilently() throws Exception {
        // Pointing the ringtone at a path the server does not have makes its download fail.
        server.rings.get(1).put("ring_tone_path", "audio/gone.mp3");
        Detail detail = openDetail(1);
        // Granted beforehand, so the button starts the download without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View button = detail.header.findViewById(R.id.button_download);
        button.performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        // On failure the download dialog closes and a message dialog with the download_failed text
        // takes its place.
        until(() -> ShadowDialog.getLatestDialog() != download);
        assertFalse(download.isShowing());
        assertEquals(detail.getString(R.string.download_failed), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_textView_message));

        server.rings.get(1).put("ring_tone_path", "audio/tone1.mp3");
        detail = openDetail(1);
        detail.header.findViewById(R.id.button_download).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.buttonCancel).performClick();
        // The sleep and idle let background work finish and post its results. Afterwards no new
        // dialog may appear, and the server must record no download for id 1.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(cancelled.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == cancelled);
        assertFalse(server.downloads.containsKey("1"));
    }

    @Test
    public void theSecondDownloaderStopsATransferOnCancelAndReportsALaterFailure() throws Exception {
        // PRDDownloader is driven directly with a title, an audio path, an icon path and an id.
        PRDDownloader downloader = new PRDDownloader(startMain());
        downloader.beginDownload("Addis Night Groove", "audio/tone1.mp3", "img/jazz.png", "1");
        downloader.buttonCancel.performClick();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After a cancel, no file named after the title is left and the success panel stays
        // hidden.
        assertFalse(new File(Environment.getExternalStorageDirectory(), Config.RINGTONE_PATH + "/Addis Night Groove.mp3").exists());
        assertEquals(View.GONE, downloader.relativeLayoutDownloadSuccess.getVisibility());

        // An empty icon path with missing audio fails too. The message only has to begin with the
        // download_failed text, since more can follow it.
        downloader.beginDownload("Gone", "audio/gone.mp3", "", "2");
        until(() -> ShadowDialog.getLatestDialog() != downloader.dialog);
        assertFalse(downloader.dialog.isShowing());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_textView_message).startsWith(RuntimeEnvironment.getApplication().getString(R.string.download_failed)));
    }

    @Test
    public void backAndHomeCloseTheScreen() throws Exception {
        Detail detail = openDetail(1);
        // The back key and the action bar's home item must each finish the screen.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
        Detail other = openDetail(2);
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }
}
