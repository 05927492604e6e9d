/*
 * Fills a swipe-refreshable ListView with ringtones that are fetched as paged JSON from the
 * server. loadList and loadByCategory reset paging and request the first page. Scrolling to the
 * bottom calls loadMore, which asks for the next page at offset itemCount, filtered by category
 * when catID is set and by the search text otherwise. Every request goes through
 * volleyJsonObjectRequest: on success it hands the body to jsonExtractor, which builds or extends
 * the adapter, and to AdManager; on failure it chooses a footer retry, the full error view or a
 * toast. itemCount, flag_loading and hasItem are shared by these callbacks and the scroll
 * listener. Tapping a row opens Detail with that row's fields.
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListMain{
    /**
     * itemCount counts the rows added since the last reset and also serves as the server offset
     * for the next page. The other three values are copied from onScroll so that
     * onScrollStateChanged can use them.
     */
    private int itemCount=0,firstVisibleItem,visibleItemCount,totalItemCount;
    private Context context;
    /**
     * currentUrl is the last requested URL and is reused by the error view's retry. After loadList
     * or loadByCategory, at most one of Query and catID is non-empty, and that one decides the
     * loadMore URL.
     */
    private String currentUrl="",Query="",catID="";
    private RelativeLayout view;
    /**
     * Becomes true once any page has put rows on screen and is never reset here, so later failures
     * on a first page show a toast instead of the full error view.
     */
    private boolean hasItem=false;

    RingListAdapter adapter;
    ListView listView;
    LayoutInflater layoutinflater;
    Toast toast;
    SwipeRefreshLayout swipeRefreshLayout;
    AdManager adManager;
    ErrorClass errorClass;
    /**
     * True while a page request started by scrolling is pending, or after the server has returned
     * an empty later page. While it is true the scroll listener won't call loadMore again.
     */
    boolean flag_loading=false;

    public ListMain(Context c, RelativeLayout v) {
        //initial variables
        context=c;
        view=v;
        listView=v.findViewById(R.id.list_view);
        adapter = new RingListAdapter(c,R.layout.single_row);
        swipeRefreshLayout=v.findViewById(R.id.swipeRefreshLayout);
        // The spinner is turned on at once because the first request is started a few lines below.
        swipeRefreshLayout.setRefreshing(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A pull-to-refresh always reloads the unfiltered list, which drops any search
                // text or category.
                loadList("");
                itemCount=0;
            }
        });
        swipeRefreshLayout.setColorSchemeColors(
                Color.parseColor("#126DDC"),
                Color.parseColor("#F40B0B"),
                Color.parseColor("#03A464"));

        // errorClass is set up before the first request, because that request's failure callback
        // may show the error view.
        loadErrorClass();
        listViewEvents();
        loadList("");

        //Initial variable for listView Footer
        layoutinflater=(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated with listView as its layout parent but not attached to it, then
        // added as a footer row so it sits below the ringtone rows.
        footer=(ViewGroup)layoutinflater.inflate(R.layout.footer_loading,listView,false);
        listView.addFooterView(footer);
        adManager=new AdManager(c,listView);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        setListViewForLoadingMore();

        // Looks up the retry and spinner views inside the footer and starts with both hidden. The
        // response callbacks call the footer show/hide methods, so these views must be set by
        // then.
        loadFooterLoading();
    }
    public void loadList(String query)
    {
        try {
            // Storing the search text and clearing catID makes later loadMore calls continue the
            // same search.
            Query = query;
            catID="";
            if (itemCount > 0)
                itemCount = 0;

            // Clearing the flag lets scrolling fetch pages again after an earlier "no more"
            // result.
            flag_loading=false;
            // The text is URL-encoded; for example, "a b" becomes q=a+b. An encoding exception is
            // shown as a toast and no request is made.
            query = Config.DOMAIN_URL + "json/ring_list.php?q=" + URLEncoder.encode(query, "utf-8");
            volleyJsonObjectRequest(query);
        }
        catch(Exception ex)
        {
            showToastMessage(ex.getMessage());
        }
    }

    public void loadByCategory(String categoryID)
    {
        try {
            // The category replaces any search text, so loadMore will page through this category.
            catID=categoryID;
            Query = "";
            if (itemCount > 0)
                itemCount = 0;

            flag_loading=false;
            categoryID = Config.DOMAIN_URL + "json/ring_list.php?cat=" + URLEncoder.encode(categoryID, "utf-8");
            volleyJsonObjectRequest(categoryID);
        }
        catch(Exception ex)
        {
            showToastMessage(ex.getMessage());
        }
    }
    public void volleyJsonObjectRequest(String url)
    {
        // Only a first page (itemCount 0) uses the pull-to-refresh spinner, while later pages use
        // the footer spinner that loadMore shows.
        if(itemCount==0)
            showProgressBar();

        currentUrl=url;

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Clearing the flag here allows the next scroll to the bottom to request another
                // page, unless jsonExtractor sets it again on an empty page.
                flag_loading=false;
                jsonExtractor(response.toString());
                adManager.loadAD(response.toString());
                // itemCount has already been updated by jsonExtractor at this point, so the footer
                // is hidden only when rows exist.
                if(itemCount>0)
                    hideFooterLoading();

                hideProgressBar();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed later page shows the footer retry and leaves flag_loading set, so only
                // a tap on the footer retries it. A failed first page shows the full error view if
                // nothing has ever loaded, and otherwise a toast.
                if(itemCount>0)
                {
                    showFooterRetry();
                }
                else if(hasItem==false)
                    errorClass.showErrorMessage();
                else
                    showToastMessage(context.getString(R.string.cant_load_retry));

                hideProgressBar();
            }
        });
        AppSingleton.getInstance(context).addToRequestQueue(jsonObjectRequest, Config.REQUEST_TAG);
    }

    private void jsonExtractor(String json)
    {
        try {
            // A first page always gets a fresh adapter, so the results of an earlier search or
            // category are dropped.
            if (itemCount == 0)
                adapter = new RingListAdapter(context, R.layout.single_row);
            boolean hadItem = false;
            if (itemCount > 0)
                hadItem = true;
            String catname = "";
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("ring");
                // An empty page after rows are loaded means the end of the list. flag_loading
                // stays true until the next loadList or loadByCategory, which stops further scroll
                // requests.
                if (jsonArray.length() == 0 && itemCount > 0) {
                    showToastMessage(context.getString(R.string.no_more_ringtone));
                    flag_loading=true;
                }
                else if(jsonArray.length()==0)
                {showToastMessage(context.getString(R.string.result_not_found)); listView.setAdapter(adapter); return;}


                // Each element must carry all ten keys. A missing key throws, and the catch below
                // reports it as a toast, so the rest of the page is not read.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String id = object.getString("id");
                    String title = object.getString("title");
                    String desc = object.getString("description");
                    String ringTonePath = object.getString("ring_tone_path");
                    String catId = object.getString("cat_id");
                    String dTime = object.getString("date_time");
                    String imgPath = object.getString("image_path");
                    String catName = object.getString("cat_name");
                    String avgRate=object.getString("rate");
                    String totalRate=object.getString("total_rate");

                    if (!catname.equals(catName)) {
                        catname = catName;
                    }
                    RingListClass ringClass = new RingListClass(id, title, desc, ringTonePath, catId, dTime, imgPath, catName,avgRate,totalRate);
                    adapter.add(ringClass);
                    // Each added row moves the offset forward; after two pages of 20 rows, for
                    // example, loadMore asks for count=40.
                    itemCount++;
                }
                // The adapter is attached only when this page started an empty list, and a page
                // appended to existing rows only notifies the adapter.
                if (hadItem == false)
                    listView.setAdapter(adapter);
                else
                    adapter.notifyDataSetChanged();

                if (itemCount > 0)
                {
                    errorClass.hideErrorMessage();//if list has item hide error message and display list.
                    hasItem=true;
                }
            }
        }
        catch(Exception ex)
        {
            showToastMessage("Error on Extract json." + ex.getMessage());
        }
    }
    private void listViewEvents()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    RingListClass selectedRingList = (RingListClass) parent.getItemAtPosition(position);
                    Intent detailIntent = new Intent(context, Detail.class);
                    detailIntent.putExtra("id", selectedRingList.id);
                    detailIntent.putExtra("title", selectedRingList.title);
                    detailIntent.putExtra("imgPath", selectedRingList.imagePath);
                    detailIntent.putExtra("ringtonePath", selectedRingList.ringtonePath);
                    detailIntent.putExtra("description", selectedRingList.description);
                    detailIntent.putExtra("cat_name",selectedRingList.categoryName);
                    detailIntent.putExtra("avg_rate",selectedRingList.avg_rate);
                    detailIntent.putExtra("total_rate",selectedRingList.total_rate);

                    // On Lollipop and later, the row's profile_image is shared with Detail through
                    // a scene transition started from MainActivity.instance(); older versions
                    // start Detail without one.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.instance(),view.findViewById(R.id.profile_image), context.getString(R.string.img_trans));
                        context.startActivity(detailIntent, options.toBundle());
                    }
                    else
                        context.startActivity(detailIntent);
                } catch (Exception ex) {
                    showToastMessage(ex.getMessage());
                }
            }
        });
    }

    private void showToastMessage(String msg)
    {
       // Cancelling the previous toast keeps rapid messages from queueing up behind each other.
       if(toast != null)
            toast.cancel();
        toast=Toast.makeText(context,msg,Toast.LENGTH_SHORT);
        toast.show();
    }

    private void setListViewForLoadingMore()
    {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ListMain.this.firstVisibleItem=firstVisibleItem;
                ListMain.this.visibleItemCount=visibleItemCount;
                ListMain.this.totalItemCount=totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // A page is requested only when the last row is visible and scrolling has stopped;
                // for example, with firstVisibleItem 15, visibleItemCount 6 and totalItemCount 21.
                if(firstVisibleItem+visibleItemCount==totalItemCount && scrollState==SCROLL_STATE_IDLE)
                {
                    if(flag_loading==false) {
                        // The flag is set before loadMore so that further idle events can't queue
                        // a second request before the first one returns.
                        flag_loading=true;
                        loadMore();
                    }
                }
            }
        });
    }

    private void loadMore()
    {
        try {

            // With 20 rows loaded and search "x", this builds ring_list.php?count=20&q=x.
            String url = Config.DOMAIN_URL + "json/ring_list.php?count=" + String.valueOf(itemCount) + "&q=" + URLEncoder.encode(Query, "utf-8");
            // A non-empty catID takes precedence, so a category list pages by category and not by
            // search text.
            if (catID.length() > 0)
                url= Config.DOMAIN_URL + "json/ring_list.php?count=" + String.valueOf(itemCount) + "&cat=" + URLEncoder.encode(catID, "utf-8");

            volleyJsonObjectRequest(url);
            showFooterLoading();
        }
        catch (Exception ex)
        {

        }
    }
    private void loadErrorClass()
    {
        errorClass=new ErrorClass(context,view.findViewById(R.id.relativeLayoutError));
        errorClass.setOnRetryListener(new ErrorClass.OnRetryListener() {
            @Override
            public void onRetryListener() {
                // The retry repeats whichever URL failed last, whether it was a first page or a
                // later page.
                volleyJsonObjectRequest(currentUrl);
                errorClass.hideErrorMessage();
            }
        });
    }

    private void showProgressBar()
    {
        swipeRefreshLayout.setRefreshing(true);
    }
    private void hideProgressBar()
    {
        swipeRefreshLayout.setRefreshing(false);
    }

    //Footer Loading
    RelativeLayout footerRetry;
    AVLoadingIndicatorView footerAvLoading;
    ViewGroup footer;

    private void loadFooterLoading()
    {
        footerRetry=footer.findViewById(R.id.relativeLayoutFooterRetry);
        footerAvLoading=footer.findViewById(R.id.footerAvLoadingIndicator);
        // The footer starts with both its retry and its spinner hidden until a later page is
        // requested.
        hideFooterLoading();

        footerRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // This listener replaces the empty one set just above; a tap requests the page at the
        // current itemCount offset again.
        footerRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore();
            }
        });

    }

    private void showFooterLoading()
    {
        footerAvLoading.setVisibility(View.VISIBLE);
        // Making retry INVISIBLE instead of GONE keeps its space, so the footer's height stays the
        // same while the spinner shows.
        footerRetry.setVisibility(View.INVISIBLE);
    }
    private void showFooterRetry()
    {
        footerRetry.setVisibility(View.VISIBLE);
        footerAvLoading.setVisibility(View.GONE);
    }
    private void hideFooterLoading()
    {
        footerRetry.setVisibility(View.INVISIBLE);
        footerAvLoading.setVisibility(View.GONE);
    }

    /**
     * Replaces the list's adapter with a plain ArrayAdapter over twelve fixed strings, shown in
     * the ringtone title view of the single_row layout.
     */
    private void testListView()
    {
        try {
            String[] values = new String[]{
                    "Yared Negu Merkato",
                    "Abdu Kiyar chaina",
                    "Tilahun yehiwote hiwot",
                    "Fiker Eske Mekaber",
                    "Jaki Gossie ",
                    "Jhone Legend all of me",
                    "Yared Negu Merkato",
                    "Abdu Kiyar chaina",
                    "Tilahun yehiwote hiwot",
                    "Fiker Eske Mekaber",
                    "Jaki Gossie ",
                    "Jhone Legend all of me"
            };

            listView = view.findViewById(R.id.list_view);
            ArrayAdapter adapter = new ArrayAdapter(context, R.layout.single_row, R.id.textViewRingtoneTitle, values);
            listView.setAdapter(adapter);
        }catch (Exception ex){
            Toast.makeText(context,ex.getMessage(),Toast.LENGTH_LONG).show();}
    }

}
