/*
 * Exercises MainActivity's ringtone list against the CatalogueServer stub that the base class
 * holds as server. The tests cover first-page layout and opening a detail screen, paging by row
 * count until an empty page, the two failure views, pull to refresh, search, category filtering,
 * the sponsored header, the play bar's player lifecycle and the menu. The server's requests list
 * logs each path asked for, its failing flag turns answers into errors, its ads list holds the
 * sponsored entry and its downloads map records fetched ringtones. Tests set these before or
 * during a run and check them afterwards. Most results arrive later, so tests wait on a condition
 * with until instead of asserting at once.
 */
package com.valletor.amharic_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.wooplr.spotlight.SpotlightView;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;

import stubs.CatalogueServer;

public class MainScreenTest extends AppTestBase {

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewRingtoneTitle)).getText().toString();
    }

    @Test
    public void browseShowsTheFirstPageWithCategoryHeadersAndARowOpensDetail() throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list_view);
        RingListAdapter adapter = main.listMain.adapter;
        // The first page holds PAGE rows; later checks show this is 10, the same count that a
        // retried or refreshed first page yields.
        assertEquals(CatalogueServer.PAGE, adapter.getCount());
        // Row 0 shows the category header, whose name the layout keeps in textViewRatePoint, while
        // row 1 hides it.
        View header = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, header.findViewById(R.id.relativeLayoutHeaderCategory).getVisibility());
        assertEquals("Ethio Jazz", ((TextView) header.findViewById(R.id.textViewRatePoint)).getText().toString());
        View row = adapter.getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.relativeLayoutHeaderCategory).getVisibility());
        assertEquals("Addis Night Groove", title(row));

        // ListView click positions count header views, so adapter row 1 is list position
        // getHeaderViewsCount() + 1.
        list.performItemClick(row, list.getHeaderViewsCount() + 1, 0);
        // The row's fields travel to Detail as string extras; the rating average arrives as "4.0"
        // and the vote total as "12".
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Addis Night Groove", detail.getStringExtra("title"));
        assertEquals("audio/tone1.mp3", detail.getStringExtra("ringtonePath"));
        assertEquals("4.0", detail.getStringExtra("avg_rate"));
        assertEquals("12", detail.getStringExtra("total_rate"));
    }

    @Test
    public void scrollingToTheBottomAppendsPagesUntilAnEmptyOne() throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list_view);
        // Each scroll to the bottom asks for the next page with count set to the rows already
        // held. Holding 10 rows, the list asks count=10 and reaches 20; from 20 it reaches 28
        // through a short last page of 8.
        scrollToBottom(list);
        until(() -> main.listMain.adapter.getCount() == 20);
        assertTrue(server.requests.contains("/json/ring_list.php?count=10&q="));
        scrollToBottom(list);
        until(() -> main.listMain.adapter.getCount() == 28);
        scrollToBottom(list);
        // With all 28 rows held, the count=28 request returns nothing new, and the no-more toast
        // appears.
        until(() -> server.requests.contains("/json/ring_list.php?count=28&q="));
        until(() -> main.getString(R.string.no_more_ringtone).equals(toast()));
        // Once the end is reached, further scrolls must send no request. The count is taken first,
        // and the pause lets any stray request land before the comparison.
        int asked = server.requests.size();
        scrollToBottom(list);
        Thread.sleep(200);
        assertEquals(asked, server.requests.size());
        assertEquals(28, main.listMain.adapter.getCount());
    }

    @Test
    public void aFailedLaterPageShowsTheFooterRetryWhichAsksAgain() throws Exception {
        MainActivity main = startMain();
        // Failing only after the first page has loaded puts the error on a later page, which shows
        // the footer retry instead of the full error view.
        server.failing = true;
        scrollToBottom((ListView) main.findViewById(R.id.list_view));
        until(() -> main.listMain.footerRetry.getVisibility() == View.VISIBLE);
        server.failing = false;
        main.listMain.footerRetry.performClick();
        until(() -> main.listMain.adapter.getCount() == 20);
        // A successful retry hides the footer as INVISIBLE, not GONE, so the footer keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, main.listMain.footerRetry.getVisibility());
    }

    @Test
    public void aFailedFirstPageShowsTheErrorViewAndPullToRefreshReloadsTheWholeList() throws Exception {
        // Failing before startMain makes the very first page fail, which shows
        // relativeLayoutError.
        server.failing = true;
        MainActivity main = startMain();
        View error = main.findViewById(R.id.relativeLayoutError);
        assertEquals(View.VISIBLE, error.getVisibility());
        server.failing = false;
        main.findViewById(R.id.textViewRetryButton).performClick();
        until(() -> main.listMain.adapter.getCount() == 10);
        assertEquals(View.GONE, error.getVisibility());

        // A search for groove narrows the list to one row, so the refresh below can be seen to
        // restore the full first page.
        main.listMain.loadList("groove");
        until(() -> main.listMain.adapter.getCount() == 1);
        // SwipeRefreshLayout has no public getter for its refresh listener. The private mListener
        // field is therefore read by reflection and called as if the user had pulled down.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.listMain.swipeRefreshLayout)).onRefresh();
        until(() -> main.listMain.adapter.getCount() == 10);
        // The last request carries an empty q and no count, so the refresh dropped the groove
        // search and started again from the first page.
        assertEquals("/json/ring_list.php?q=", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void theSearchBoxFindsRowsWithBothWordsAndToastsWhenNothingMatches() throws Exception {
        MainActivity main = startMain();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the query. The space reaches the server as + in q=night+groove, and
        // only one row matches both words.
        search.setQuery("night groove", true);
        until(() -> main.listMain.adapter.getCount() == 1);
        assertTrue(server.requests.contains("/json/ring_list.php?q=night+groove"));
        assertEquals("Addis Night Groove", ((RingListClass) main.listMain.adapter.getItem(0)).title);

        search.setQuery("nothing like this", true);
        until(() -> main.getString(R.string.result_not_found).equals(toast()));
        ListView list = main.findViewById(R.id.list_view);
        // The ListView wraps the adapter in a HeaderViewListAdapter because it has header views,
        // so the row count is read from the wrapped adapter.
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void aCategoryFromTheMenuListsOnlyItsRowsAndPagingKeepsIt() throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list_view);
        // Two pages are loaded first, so the test shows that choosing a category replaces them
        // rather than adding to them.
        scrollToBottom(list);
        until(() -> main.listMain.adapter.getCount() == 20);
        shadowOf(main).clickMenuItem(R.id.action_categories);
        ShadowAlertDialog categories = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, categories.getItems().length);
        // The dialog offers three categories; index 1, Tizita, is expected to yield rows whose
        // categoryID is "2".
        assertEquals("Tizita", categories.getItems()[1].toString());
        categories.clickOnItem(1);
        until(() -> main.listMain.adapter.getCount() == 9);
        for (int i = 0; i < 9; i++) {
            assertEquals("2", ((RingListClass) main.listMain.adapter.getItem(i)).categoryID);
        }
        scrollToBottom(list);
        // The next page keeps the filter: holding 9 rows, the list asks count=9 together with
        // cat=2.
        until(() -> server.requests.contains("/json/ring_list.php?count=9&cat=2"));
    }

    @Test
    public void theSponsoredHeaderShowsTheAdAndATapDownloadsItsRingtone() throws Exception {
        MainActivity main = startMain();
        AdManager ad = main.listMain.adManager;
        assertEquals("Piassa Blues", ((TextView) ad.header.findViewById(R.id.textViewAdTitle)).getText().toString());
        TextView message = ad.header.findViewById(R.id.textViewAdMessage);
        assertEquals("New this week: download the Piassa Blues ringtone", message.getText().toString());
        // Colours are compared as opaque ARGB ints: white text on a 0xFF00796B background.
        assertEquals(0xFFFFFFFF, message.getCurrentTextColor());
        assertEquals(0xFF00796B, ((ColorDrawable) ad.header.getBackground()).getColor());

        ad.header.performClick();
        // The download is expected in the external ringtone folder, named after the ad title with
        // an .mp3 suffix.
        File file = new File(Environment.getExternalStorageDirectory(), Config.RINGTONE_PATH + "/Piassa Blues.mp3");
        until(() -> server.downloads.containsKey("3"));
        // The file length must equal that of the fixture tone3.mp3 on disk, so a partial copy
        // fails the test.
        assertEquals(new File("stubs/catalogue/files/audio/tone3.mp3").length(), file.length());
    }

    @Test
    public void aSponsoredLinkOpensTheStorePageOrTheWebPage() throws Exception {
        // The ad gets both a web url and a package before the activity loads it; with a package
        // set, the click opens the market: details page for that package.
        server.ads.get(0).put("url", "https://music.example/player").put("pkg", "com.example.player");
        MainActivity main = startMain();
        main.listMain.adManager.header.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.player"), shadowOf(main).getNextStartedActivity().getData());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves. Only
        // the http store page is registered, so the market: link has no taker, and the click is
        // expected to land on the web store page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.player"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        main.listMain.adManager.header.performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        // Dropping the package and reloading the list refreshes the ad; the wait for packaggeName
        // to become null shows that the new ad has been applied.
        server.ads.get(0).remove("pkg");
        main.listMain.loadList("");
        until(() -> main.listMain.adManager.packaggeName == null);
        // With checks off again, an ad without a package opens its plain url.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        main.listMain.adManager.header.performClick();
        assertEquals(Uri.parse("https://music.example/player"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void aRowsPlayButtonPlaysTheStreamAndTheBarPausesAndResumes() throws Exception {
        playable(server.url() + "audio/tone1.mp3");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list_view);
        // The row's imageButtonDownload is expected to start playing that row's stream in the
        // bottom bar.
        main.listMain.adapter.getView(1, null, list).findViewById(R.id.imageButtonDownload).performClick();
        RingtonePlayer player = main.ringtonePlayer;
        until(() -> player.mediaplayer.isPlaying());
        // Advancing the main looper by one second runs work posted with a delay, after which the
        // play-bar tutorial spotlight is expected on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("How to Play Music?", ((TextView) find(main.getWindow().getDecorView(), SpotlightView.class).getChildAt(0)).getText().toString());
        assertEquals("Addis Night Groove", ((TextView) main.findViewById(R.id.textViewPlayerTitle)).getText().toString());
        // The bar button toggles: the first click pauses, and the second resumes the same player.
        View button = main.findViewById(R.id.imageViewPlayerBtn);
        button.performClick();
        assertFalse(player.mediaplayer.isPlaying());
        button.performClick();
        assertTrue(player.mediaplayer.isPlaying());
    }

    @Test
    public void theBarReleasesEachPlayerItLeavesAndPlaysAgainAfterAStopOrARelease() throws Exception {
        playable(server.url() + "audio/tone1.mp3");
        playable(server.url() + "audio/tone2.mp3");
        MainActivity main = startMain();
        RingtonePlayer player = main.ringtonePlayer;
        View button = main.findViewById(R.id.imageViewPlayerBtn);
        main.play("audio/tone1.mp3", "Addis Night Groove", "img/jazz.png");
        until(() -> player.mediaplayer.isPlaying());
        button.performClick();
        // The paused player is kept so the test can check that switching to another track releases
        // it, leaving it in state END.
        MediaPlayer paused = player.mediaplayer;
        main.play("audio/tone2.mp3", "Yekatit Swing", "img/jazz.png");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        until(() -> player.mediaplayer.isPlaying());

        // After stop the bar button is disabled, yet a new play must still start; the same must
        // hold when stop follows a pause.
        player.stop();
        assertFalse(button.isEnabled());
        main.play("audio/tone1.mp3", "Addis Night Groove", "img/jazz.png");
        until(() -> player.mediaplayer.isPlaying());
        button.performClick();
        player.stop();
        main.play("audio/tone2.mp3", "Yekatit Swing", "img/jazz.png");
        until(() -> player.mediaplayer.isPlaying());

        // After destroyMediaPlayer, the looper is advanced two seconds so any work posted with a
        // delay runs before the next play, which must still build a working player.
        player.destroyMediaPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.play("audio/tone1.mp3", "Addis Night Groove", "img/jazz.png");
        until(() -> player.mediaplayer.isPlaying());
    }

    @Test
    public void theMenuOpensDownloadsFeedbackAndHelp() throws Exception {
        MainActivity main = startMain();
        // Two menu items start activities, which are taken from the shadow's queue in order; help
        // instead shows a dialog that its OK button dismisses.
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        assertEquals(Downloads.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.button_ok).performClick();
        assertFalse(help.isShowing());
    }
}
