/*
 * Shows one ringtone's details from the intent extras: a list header holds the icon, title,
 * description, rating bar, download button and banner ad, and reviews are paged in below it.
 * Reviews come as JSON through the shared Volley queue. The first response builds a ReviewAdapter
 * and attaches it, and each later page is appended, using counter as the offset, once the list is
 * scrolled to its bottom and idle. flag_loading blocks a second request while one is in flight and
 * stays true after an empty later page, which stops paging. Back and home show a loaded
 * interstitial ad, otherwise they finish the activity.
 */
package com.valletor.amharic_music;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import org.json.JSONArray;
import org.json.JSONObject;

public class Detail extends AppCompatActivity {

    /**
     * Scroll positions cached by onScroll so that onScrollStateChanged can test for the bottom of
     * the list once scrolling stops.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private RelativeLayout relativeLayoutCommentBar;
    Toast toast;

    ViewGroup header;
    ListView listView;
    ReviewAdapter adapter;
    LayoutInflater layoutinflater;
    ProgressBar progressBarReview;
    AdView mAdView;
    private ImageView imageViewRingtoneIcon;
    private TextView textViewTitle, textViewDescription;
    /**
     * Defaults kept only when the activity starts without extras; with extras each field takes
     * whatever its key holds, and Bundle.getString yields null for a key that is absent.
     */
    private String ringtoneTitle = "Ringtone", imgPath = "", ringtonePath = "", id = "1",
            description = "", avg_rate = "", total_rate = "";
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
//Get Bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ringtoneTitle = extras.getString("title");
            imgPath = extras.getString("imgPath");
            ringtonePath = extras.getString("ringtonePath");
            id = extras.getString("id");
            description = extras.getString("description");
            avg_rate = extras.getString("avg_rate");
            total_rate = extras.getString("total_rate");
        }
        setTitle(ringtoneTitle);
        //ListView
        listView = findViewById(R.id.listViewReview);
        // Gives the list a one-row placeholder adapter, which jsonExtractor replaces with the
        // review adapter when the first page arrives.
        testListView();
        //Header view with reviews, info and download button
        try {


            layoutinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated against listView so the list supplies its layout params, but not attached,
            // because addHeaderView adds it below.
            header = (ViewGroup) layoutinflater.inflate(R.layout.detail_header, listView, false);

            // The header takes list position 0, so totalItemCount in the scroll listener counts it
            // along with the reviews.
            listView.addHeaderView(header);
            // Must be looked up before loadReview, since volleyJsonObjectRequest calls
            // showProgress straight away.
            progressBarReview = header.findViewById(R.id.progressBarReview);

            loadReview();


            imageViewRingtoneIcon = header.findViewById(R.id.imageViewRingtoneIcon);
            textViewDescription = header.findViewById(R.id.textViewRingtoneDescription);
            textViewTitle = header.findViewById(R.id.textViewRingtoneTitle);
            textViewTitle.setText(ringtoneTitle);
            textViewDescription.setText(description);
            //Button Download
            Button buttonDownload = header.findViewById(R.id.button_download);
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The download starts only once write access to external storage is granted;
                    // the name passed on joins title and description, e.g. "Song" and "Artist"
                    // give "Song_Artist".
                    Permissions.check(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                            new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                    Download download = new Download(getContext());
                                    download.beginDownload(ringtoneTitle + "_" + description, ringtonePath, imgPath, id);
                                }
                            });
                }
            });
        } catch (Exception exc) {
            // A failure anywhere in header setup only shows a toast, and the steps below still
            // run.
            showToastMessage(exc.getMessage());
        }
        // Runs after the header is built because it writes to imageViewRingtoneIcon, which lives
        // in the header.
        setRingtoneIcon();
        relativeLayoutCommentBar = findViewById(R.id.relativeLayoutCommentBar);
        setRateInfo();
        loadAd();
    }

    private void setRateInfo() {
        RelativeLayout relativeLayoutRateBar = header.findViewById(R.id.relativeLayoutRateBar);
        // The rate bar is hidden when there are no ratings: a total of "0", an average of "0.0",
        // or either value empty; a total of "12" with an average of "4.5" shows both numbers.
        if (total_rate.equals("0") || avg_rate.equals("0.0") || total_rate.length() <= 0 || avg_rate.length() <= 0) {
            relativeLayoutRateBar.setVisibility(View.GONE);

        } else {
            TextView textViewAvgRate = header.findViewById(R.id.textViewAvgRate);
            textViewAvgRate.setText(avg_rate);
            TextView textViewTotalRate = header.findViewById(R.id.textViewTotalRate);
            textViewTotalRate.setText(total_rate);
        }
    }

    private void setRingtoneIcon() {
        try {
            // The bundled drawable stays in place unless a remote bitmap arrives.
            imageViewRingtoneIcon.setImageResource(R.drawable.ring);

            // A path of three characters or fewer counts as no image; a longer one is fetched
            // relative to Config.DOMAIN_URL.
            if (imgPath.length() > 3) {
                ImageLoader imageLoader = AppSingleton.getInstance(getApplicationContext()).getImageLoader();

                imageLoader.get(Config.DOMAIN_URL + imgPath, new ImageLoader.ImageListener() {


                    public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                        // Volley's ImageLoader can call onResponse at once with a null bitmap
                        // while the fetch is still pending, so only a real bitmap replaces the
                        // icon.
                        if (response.getBitmap() != null) {
                            // load image into imageview
                            imageViewRingtoneIcon.setImageBitmap(response.getBitmap());

                        }
                    }

                    public void onErrorResponse(VolleyError error) {

                    }
                });

            }
        } catch (Exception exc) {
            showToastMessage(exc.getMessage());
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button behaves like the back key: it shows the interstitial if
                // one has loaded, otherwise it closes the activity.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else
                    finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancels any toast still on screen so that a new message replaces it instead of queuing
     * behind it.
     */
    private void showToastMessage(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Its View parameter matches the signature android:onClick expects; the reviewer's name is
     * loaded asynchronously before the send begins.
     */
    public void openComment(View view) {
        AppPreference.loadName(getContext(), new AppPreference.OnNameListener() {
            @Override
            public void onGetName(String name) {
                openSendCommentDialog(name);
            }
        });

    }

    private void openSendCommentDialog(String name) {
        final EditText editTextComment = findViewById(R.id.editText);
        // Comment receives the text as it stands now. onSend hides the comment bar, onFail shows
        // it again, and onSuccess adds the review to the list locally.
        Comment comment = new Comment(this, name, editTextComment.getText().toString(), this.id, new Comment.OnResponseListener() {
            @Override
            public void onSuccess(float rate) {
                //add comment to listview
                try {
                    if (adapter != null) {
                        // The returned rate is truncated to whole stars, e.g. 4.7 becomes 4.
                        int stars = (int) rate;
                        // Built with an empty id and the date "Now" because the server's values
                        // for the new review are not returned; the text is read before the field
                        // is cleared below.
                        ReviewClass rc = new ReviewClass("", name, editTextComment.getText().toString(), String.valueOf(stars), "Now");
                        adapter.add(rc);
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception exc) {
                }

                showToastMessage(getApplicationContext().getString(R.string.review_sent_success));
                // Cleared only after the local row has taken its text.
                editTextComment.getText().clear();
                playSuccess();

            }

            @Override
            public void onFail() {
                showToastMessage(getApplicationContext().getString(R.string.review_send_not_success));
                relativeLayoutCommentBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onSend() {
                showToastMessage(getContext().getString(R.string.sending_review));
                relativeLayoutCommentBar.setVisibility(View.GONE);
            }
        });

    }

    private void showProgress() {
        progressBarReview.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBarReview.setVisibility(View.GONE);
    }

    private void loadReview() {
        // The first page is requested without a count parameter.
        volleyJsonObjectRequest(Config.DOMAIN_URL + "json/reviews.php?id=" + this.id);
        // The scroll listener is attached after the first request is queued, so paging starts from
        // that page.
        loadListViewEvents();
    }

    /**
     * Number of reviews added from server responses. It serves as the next page's offset and tells
     * the first page from later ones; locally added reviews do not raise it.
     */
    int counter = 0;

    public void volleyJsonObjectRequest(String url) {
        showProgress();
        // Held true for the whole request so that scrolling to the bottom cannot queue another
        // one.
        flag_loading = true;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before extraction because jsonExtractor sets it back to true
                        // when a later page comes back empty.
                        flag_loading = false;
                        jsonExtractor(response.toString());
                        hideProgress();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        // Cleared on error, so the next scroll to the bottom tries the page again.
                        flag_loading = false;
                    }
                });

// Access the RequestQueue through your singleton class.
        AppSingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest, Config.REQUEST_TAG);
    }


    private void jsonExtractor(String jsonResult) {

        // A fresh adapter is made while no reviews have arrived yet; otherwise the response is
        // treated as an extra page, and isLoadingMore is never set back to false here.
        if (adapter == null || counter == 0)
            adapter = new ReviewAdapter(getContext(), R.layout.single_row);
        else
            isLoadingMore = true;

        if (jsonResult != null) {
            try {

                JSONObject json = new JSONObject(jsonResult);
                // Expects an object whose "reviews" array holds items with id, name, comment,
                // stars and date; a missing key throws, which ends the loop with a toast and keeps
                // the rows already added.
                JSONArray jsonArray = json.getJSONArray("reviews");
                String id = "";
                String reviewer = "";
                String comment = "";
                String stars = "";
                String date = "";
                // An empty later page leaves flag_loading true, so the scroll listener never
                // requests again; an empty first page leaves counter at 0, so the next request
                // starts over with a new adapter.
                if (jsonArray.length() == 0 && counter != 0) {
                    flag_loading = true;
                    return;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    json = jsonArray.getJSONObject(i);
                    id = json.getString("id");
                    reviewer = json.getString("name");
                    comment = json.getString("comment");
                    stars = json.getString("stars");
                    date = json.getString("date");
                    ReviewClass rc = new ReviewClass(id, reviewer, comment, stars, date);

                    adapter.add(rc);
                    counter++;
                }
                // The first page swaps the placeholder for the adapter, and later pages only
                // refresh the attached one.
                if (!isLoadingMore) {
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception exc) {
                showToastMessage("Error on Extract json." + exc.getMessage());
            }
        }

    }


    private void playSuccess() {
        UtilityGetter.playSound(getContext(), R.raw.pop);
    }

    private void testListView() {
        try {
            String[] list = {""};

            // A single empty row laid out with hiden_layout.
            ArrayAdapter adapterL = new ArrayAdapter<String>(getContext(), R.layout.hiden_layout, R.id.textViewHidden, list);

            listView.setAdapter(adapterL);

        } catch (Exception exc) {

        }
    }

    boolean isLoadingMore = false;
    boolean flag_loading = false;

    private void loadListViewEvents() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount,
                                 int totalCount) {
                firstVisibleItem = firstVisible;
                visibleItemCount = visibleCount;
                totalItemCount = totalCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // The list counts as scrolled to the bottom when the first visible position plus the
                // visible count equals the total, header included; for example 5 + 6 = 11.
                if (firstVisibleItem + visibleItemCount == totalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    // list isScrolled to bottom
                    if (!flag_loading) {
                        // Set before loadMore so that another idle event at the bottom cannot
                        // start a duplicate request.
                        flag_loading = true;
                        loadMore();
                    }

                }
            }
        });
    }

    private void loadMore() {
        // counter is sent as the offset, e.g. after 10 reviews the URL ends in "&count=10".
        volleyJsonObjectRequest(Config.DOMAIN_URL + "json/reviews.php?id=" + this.id + "&count=" + String.valueOf(counter));

    }

    private void loadAd() {
        try {

            // The banner lives in the header, so this must run after the header is inflated.
            mAdView = header.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner stays out of view until an ad has actually loaded.
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            // The interstitial is requested now so that the back and home handlers can check
            // isLoaded later.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.loadAd(adRequest);
        } catch (Exception exc) {
            Toast.makeText(getApplicationContext(), exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the press of the back key is handled here; it is consumed whether the ad shows or
        // the activity finishes.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else
                        finish();
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the activity itself so that anonymous listeners can get a Context without writing
     * Detail.this.
     */
    private Context getContext() {
        return this;
    }
}
