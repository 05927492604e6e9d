/*
 * Shows a rating dialog for a review of one item and posts it to the server. The constructor
 * stores the comment, name, item id and listener, then opens the dialog at once. The dialog keeps
 * the rating at one star or more and shows it as a star-count label. Pressing send queues a form
 * POST, calls onSend, and closes the dialog. onSuccess or onFail comes later, depending on the
 * server reply.
 */
package com.valletor.amharic_music;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Comment {
    public final static String KEY_COUNTRY = "country";
    public final static String KEY_EMAIL = "email";
    public final static String KEY_STARS = "stars";
    public final static String KEY_COMMENT = "comment";
    /**
     * The server expects this exact form key, including the trailing underscore.
     */
    public final static String KEY_NAME = "name_";
    public final static String KEY_RINGTONE_ID = "rid";
    ProgressDialog progressDialog;
    RatingBar ratingBar;
    private Dialog dialog;
    private Context context;
    private String id;
    private String name;
    private OnResponseListener onResponseListener;
    private TextView textViewComment;
    private TextView textViewStars;
    private String userComment;

    public Comment(Context context, String name,String userComment, String id, OnResponseListener onResponseListener) {
        this.context = context;
        this.userComment = userComment;
        this.id=id;
        this.name=name;
        this.onResponseListener = onResponseListener;
        showDialog();
    }
    private void showDialog(){
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_send);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        textViewStars=dialog.findViewById(R.id.textViewNumStars);
        textViewStars.setText("5 "+context.getString(R.string.star));
        ratingBar=dialog.findViewById(R.id.rating);

        ratingBar.setRating(5);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                try {
                    // Values below one are pushed back up to one, so the lowest rating sent is one
                    // star.
                    if (rating < 1.0f) {
                        ratingBar.setRating(1);
                    }

                    // The label uses the whole-star count, e.g. 3.5 shows "3 stars", while 1 or a
                    // value raised from 0.5 shows "1 star".
                    if (rating > 1) {
                        textViewStars.setText(String.valueOf((int) rating) + " " + context.getString(R.string.stars));
                    } else {
                        textViewStars.setText("1 " + context.getString(R.string.star));
                    }
                } catch (Exception e) {
                }
            }
        });

       textViewComment=dialog.findViewById(R.id.textViewComment);
        textViewComment.setText(userComment);

        Button send = dialog.findViewById(R.id.button_send_comment);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The request is only queued here, so onSend fires before any reply, and the
                // dialog closes while the post is still pending.
                sendCommentVolley();
                onResponseListener.onSend();
                dialog.dismiss();
            }
        });

        dialog.show();


    }


    private void sendCommentVolley() {
        // review post endpoint
        String url = Config.DOMAIN_URL+"post/review.php";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Only the exact body "ok" counts as success; anything else, including text around
                // it, reports a failure.
                if (response.equals("ok")) {

                    // The float rating is read when the reply arrives, not when send was pressed.
                    onResponseListener.onSuccess(ratingBar.getRating());
                }
                else
                {
                    onResponseListener.onFail();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onResponseListener.onFail();
            }
        }) {

            /**
             * Form parameters of the review post
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(KEY_COMMENT, userComment);
                params.put(KEY_EMAIL, UtilityGetter.getEmailAddress(context));
                params.put(KEY_COUNTRY, UtilityGetter.getCountryCode(context));
                params.put(KEY_RINGTONE_ID, id);
                // The rating is cut to a whole number, e.g. 4.5 is sent as "4".
                params.put(KEY_STARS, String.valueOf((int)ratingBar.getRating()));
                params.put(KEY_NAME, name);
                return params;
            }

        };
        // The tag groups this request with others in the shared queue so they can be found or
        // cancelled together.
        AppSingleton.getInstance(context).addToRequestQueue(strReq, Config.REQUEST_TAG);
    }
    public interface OnResponseListener{
        void onSend();
        void onFail();
        void onSuccess(float stars);
    }
}
