/*
 * Base class for the Robolectric tests. Before each test it starts the catalogue server through
 * Host and clears AppSingleton's static instance, so that test's requests go through a new queue;
 * after each test it stops the server. The helpers drive the app as a user would: startMain builds
 * MainActivity and waits for the first load, until polls a condition, and the others fake reaching
 * the end of a list, answer a permission request, read the last toast, make media playable and
 * find a view by type.
 */
package com.valletor.amharic_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.CatalogueServer;
import stubs.Host;

/**
 * Starts the catalogue stand-in for each test and drives the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Started again for every test; tests read its recorded requests, reviews, rings and
     * downloads.
     */
    CatalogueServer server;

    @Before
    public void startCatalogue() throws Exception {
        server = Host.startCatalogue();
        // The app's Volley singleton lives as long as the process; each test is a new start.
        Field instance = AppSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Reflection is needed because the field is private; setting it to null makes the next
        // getInstance build a new queue for this test's application.
        instance.set(null, null);
    }

    @After
    public void stopCatalogue() {
        server.stop();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        Host.until(condition);
    }

    MainActivity startMain() throws InterruptedException {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs create, start and resume; the first list load counts as done once the refresh
        // spinner stops.
        until(() -> !main.listMain.swipeRefreshLayout.isRefreshing());
        return main;
    }

    /** What the list does when the user scrolls to its last row and lets go. */
    static void scrollToBottom(ListView list) throws Exception {
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        // Reports every row visible with the last row on screen: first visible is 0, and both the
        // visible count and the total equal getCount, so a listener that loads more at the end
        // sees the end reached.
        listener.onScroll(list, 0, list.getCount(), list.getCount());
        // The idle state follows, as when a scroll comes to rest, for listeners that act only
        // then.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    // The user's answer to the activity's last permission request, handed back as the system does.
    static void answer(Activity activity, boolean granted) {
        // Replies to the most recent permission request only, so the test must answer each request
        // before the activity makes another.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is recorded on the application before the result arrives, so a permission
        // check the activity makes afterwards agrees with the answer.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The request went out as an activity-for-result intent, so replying to that same intent
        // with the names and results extras delivers them as the permission result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    static String toast() {
        // Idling the main looper first runs posted work, so a toast shown from a callback is seen.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the host's media player play the file or stream at this address. */
    static void playable(String path) {
        // MediaInfo takes a duration of 3000 ms and a preparation delay of 0, so preparing this
        // path succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Searches depth-first, checking each view before its children. Returns the root itself when
     * it matches, and null when no view matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
