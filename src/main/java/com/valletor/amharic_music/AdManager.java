/*
 * Builds a list-header view that shows one advertisement parsed from a JSON response and reacts to
 * taps on it. The constructor inflates the header and looks up its title, message, icon and action
 * views once, so it must run before loadAD. loadAD fills those views and the fields below from the
 * response, adds the header to the list, then attaches a click listener. That listener reads the
 * same fields when tapped, so it either opens a link or store page or starts a Download.
 */
package com.valletor.amharic_music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    private Context context;
    LayoutInflater layoutinflater;
    private ListView listView;
    String packaggeName;
    private ImageView imageViewAdAction;
    private ImageView imageViewAdIcon;
    private TextView textViewAdMessage;
    private TextView textViewAdTitle;
    Toast toast;
    ViewGroup header;
    /**
     * Written on every loadAD pass and read later by the click listener, so a tap always acts on
     * the most recent ad loaded.
     */
    String id, title,url,image_path , ring_tone_path,textColor,bgColor;

    public AdManager(Context context, ListView listView) {
        this.packaggeName=null;
        this.listView = listView;
        this.context = context;
        try {
            // The inflate passes the list as parent with attach set to false, so the header gets
            // list layout params but is only shown once addHeaderView runs.
            this.layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.header = (ViewGroup) this.layoutinflater.inflate(R.layout.ad_layout, this.listView, false);
            this.textViewAdTitle = this.header.findViewById(R.id.textViewAdTitle);
            this.textViewAdMessage = this.header.findViewById(R.id.textViewAdMessage);
            this.textViewAdMessage.setSelected(true);
            this.imageViewAdIcon = this.header.findViewById(R.id.imageViewAD);
            this.imageViewAdAction = this.header.findViewById(R.id.imageViewAaAction);
        } catch (Exception e) {
        }
    }

    public void loadAD(String response) {
        try {
            // The old header is removed first so repeated calls never stack headers; if the
            // response is null, lacks "ads" or has an empty array, the ad simply stays hidden.
            this.listView.removeHeaderView(this.header);
            if (response != null) {

                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.has("ads")) {
                    return;
                }

                JSONArray jsonArray = jsonObject.getJSONArray("ads");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject o =jsonArray.getJSONObject(i) ;
                        // getString throws when a key is missing, which jumps to the catch at the
                        // end, shows the error toast and skips addHeaderView, so one incomplete
                        // entry hides the whole ad.
                        id = o.getString("id");
                         title = o.getString("title");
                        String description = o.getString("description");
                         ring_tone_path = o.getString("ring_tone_path");
                        // required fields, values not used
                        o.getString("cat_id");
                        o.getString("date_time");
                         image_path = o.getString("image_path");
                        o.getString("cat_name");
                          url = o.getString("url");
                         textColor = o.getString("text_color");
                         bgColor = o.getString("bg_color");
                         // "pkg" is optional; when absent the name is reset to null so a package
                         // from an earlier entry or call is not reused.
                         if(o.has("pkg")){
                             packaggeName =o.getString("pkg");
                         }else{
                             packaggeName=null;
                         }

                        this.textViewAdTitle.setText(title);
                        this.textViewAdMessage.setText(description);

                        // A full URL gets the "more" icon and uses image_path as is; otherwise the
                        // download icon is shown and the path is joined to DOMAIN_URL, e.g.
                        // "img/a.png" becomes DOMAIN_URL + "img/a.png".
                        if (URLUtil.isValidUrl(url)) {
                            this.imageViewAdAction.setImageResource(R.drawable.more);
                            setIcon(image_path);

                        } else {
                            this.imageViewAdAction.setImageResource(R.drawable.download_ad);
                            setIcon(Config.DOMAIN_URL+image_path);
                        }

                        if (textColor != null && bgColor != null) {
                            // Color.parseColor throws on an unparseable string and the error is
                            // ignored, so the background may change while the text colors keep
                            // their old values.
                            try {
                                this.header.setBackgroundColor(Color.parseColor(bgColor));
                                this.textViewAdTitle.setTextColor(Color.parseColor(textColor));
                                this.textViewAdMessage.setTextColor(Color.parseColor(textColor));
                            } catch (Exception ex) {
                            }
                        }

                    }
                    // Added once after the loop, so with several entries the header shows the last
                    // one, because each pass overwrites the views and fields.
                    listView.addHeaderView(header);

                    this.header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (URLUtil.isValidUrl(url)) {
                                try {
                                    // With no package name the URL opens in any app that handles
                                    // it; with one, the store listing for that package opens
                                    // instead.
                                    if(packaggeName==null){
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        context.startActivity(intent);
                                    }else{
                                        openInstallAppIntent(packaggeName);
                                    }

                                } catch (Exception ex) {

                                }
                            } else {
                                Download download = new Download(context);
                                // image_path is passed here without the DOMAIN_URL prefix that
                                // setIcon received.
                                download.beginDownload(title, ring_tone_path,image_path,id);
                            }
                        }
                    });


                }
            }
        } catch (Exception e) {
            showToastMessage("Error on Extract Ad json."+e.getMessage());
        }
    }

    private void setIcon(String url) {
        try{
            // Clearing first keeps the previous ad's icon from showing while the new image loads
            // or if it fails.
            imageViewAdIcon.setImageBitmap(null);
            ImageLoader imageLoader = AppSingleton.getInstance(context).getImageLoader();

            imageLoader.get(url, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley's ImageLoader can call onResponse with a null bitmap before the image
                    // arrives, so only a real bitmap replaces the cleared icon.
                    if (container.getBitmap() != null) {
                        imageViewAdIcon.setImageBitmap(container.getBitmap());
                    }

                }
            });
        }catch(Exception e){

        }

    }


    private void openInstallAppIntent(String packageName)
    {

        try
        {
            // A market: URI opens the store app; if none is installed, startActivity throws
            // ActivityNotFoundException and the web store page is tried instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe)
        {

            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));

        }
    }
    private void showToastMessage(String msg) {
        // Cancelling the previous toast keeps quick successive errors from queueing up behind each
        // other.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this.context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }


}
