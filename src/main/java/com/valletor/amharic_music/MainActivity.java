/*
 * Hosts the ringtone list and the player bar, and passes user actions between them. onCreate
 * builds RingtonePlayer and ListMain on their layouts. Search submits and category choices reload
 * the list, and play adds the server address in front of a relative path before handing it to the
 * player. onStart publishes the activity through the static instance() so other classes can reach
 * it, and onDestroy stops and releases the player.
 */
package com.valletor.amharic_music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start screen: the ringtone list (ListMain) above the player bar (RingtonePlayer), with
 * search, categories, downloads, feedback and help in the options menu.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onStart, not onCreate, so instance() returns null until the activity has started
     * at least once.
     */
    private static MainActivity inst;
    ListMain listMain;
    RingtonePlayer ringtonePlayer;
    /**
     * Category id to name, for every category seen in the list so far.
     */
    private Map<String, String> categories = new LinkedHashMap<>();

    public static MainActivity instance() {
        return inst;
    }

    @Override
    public void onStart() {
        super.onStart();
        inst = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ringtonePlayer = new RingtonePlayer(this, findViewById(R.id.relativeLayoutPlayer));
        listMain = new ListMain(this, (RelativeLayout) findViewById(R.id.relativeLayoutMain));
    }

    public void play(String ringtonePath, String title, String imagePath) {
        // List rows hold relative paths: a ringtonePath of "audio/tone1.mp3" becomes
        // Config.DOMAIN_URL followed by "audio/tone1.mp3".
        ringtonePlayer.play(Config.DOMAIN_URL + ringtonePath, title, imagePath);
    }

    public void showTip(View view, String usageId, String heading, String subText) {
        UtilityGetter.showTip(this, view, usageId, heading, subText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submit reloads the list. Returning false lets the SearchView also carry
                // out its own default submit handling.
                listMain.loadList(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone changes nothing, so no request is sent on each key press.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_categories:
                showCategories();
                return true;
            case R.id.action_downloads:
                startActivity(new Intent(this, Downloads.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_help:
                AppPreference.showHelp(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCategories() {
        // Adds the categories of the rows now loaded to a map that keeps entries from earlier
        // loads, so categories seen before a search or filter stay offered. The LinkedHashMap
        // keeps first-seen order, and a repeated id keeps its place but takes the latest name.
        for (int i = 0; i < listMain.adapter.getCount(); i++) {
            RingListClass ring = (RingListClass) listMain.adapter.getItem(i);
            categories.put(ring.categoryID, ring.categoryName);
        }
        // Both toArray calls walk the same LinkedHashMap in the same order, so the name tapped at
        // index which belongs to ids[which].
        final String[] ids = categories.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.categories)
                .setItems(categories.values().toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listMain.loadByCategory(ids[which]);
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Pauses and then releases the player before the activity goes, so audio does not go on
        // playing after the screen closes.
        ringtonePlayer.pause();
        ringtonePlayer.destroyMediaPlayer();
        super.onDestroy();
    }
}
