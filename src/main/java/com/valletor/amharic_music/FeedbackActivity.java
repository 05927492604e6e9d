/*
 * Collects free-text feedback and posts it to the server. While the user types, a text watcher
 * keeps a live character counter up to date. sendFeedback refuses empty text; otherwise it queues
 * a Volley POST through the AppSingleton queue and shows a blocking progress dialog. The request's
 * callbacks either close the activity after an "ok" reply or dismiss the dialog and show a toast,
 * so the user can try again. Toasts go through one shared field, so each new message cancels the
 * one before it.
 */
package com.valletor.amharic_music;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {
    EditText editTextFeedback;
    TextView textViewCounter;
    /**
     * Holds the last shown toast so showToastMessage can cancel it before showing the next one.
     */
    Toast toast;
    ProgressDialog progressDialog;

    /**
     * These constants are the POST parameter names that getParams sends to the feedback endpoint.
     */
    public static final String KEY_FEEDBACK="feedback";
    public static final String KEY_EMAIL="email";
    public static final String KEY_COUNTRY="country";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        editTextFeedback = findViewById(R.id.editTextFeedback);
        textViewCounter=findViewById(R.id.textViewCharCounter);
        editTextFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is re-read from the field after every edit, so pasting and deleting
                // are counted the same way as typing.
                int charCount = editTextFeedback.getText().toString().length();
                // The counter shows the current length over a fixed 255; for example, 12 typed
                // characters display "12/255".
                textViewCounter.setText(String.valueOf(charCount)+"/"+String.valueOf(255));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar's home/up button closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendFeedback(View view) {
        // An empty field only shows a hint toast, and no request or dialog is created.
        if(editTextFeedback.getText().toString().length()==0)
        {
            showToastMessage("Please enter your feedback first.");
        }
        else {
            // The request is only queued here, and its reply arrives later through the listeners
            // below, so the dialog created next is on screen before either one runs.
            sendFeedbackVolley();

            //show progress bar
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Feedback");
            progressDialog.setMessage("Sending your feedback");
            // Because the dialog can't be cancelled, it closes only through a reply: by dismissal
            // on failure, or when the activity finishes on success.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    private void sendFeedbackVolley()
    {
        String url=Config.DOMAIN_URL+"post/feedback.php";
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only an exact "ok" body counts as success, and any other text is treated as a
                // server-side failure.
                if(response.equals("ok"))
                {
                    showToastMessage("Feedback Sent. thank you for your feedback");
                    finish();
                }
                else
                {
                    // On failure the dialog is dismissed and the activity stays open, with the
                    // typed text kept, so the user can send again.
                    showToastMessage("Unable to send your comment. please try again ") ;
                    progressDialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToastMessage("Unable to send your comment. please check your internet connection");
                progressDialog.dismiss();
            }
        }
        )

        {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put(KEY_FEEDBACK, editTextFeedback.getText().toString());
                params.put(KEY_EMAIL, UtilityGetter.getEmailAddress(getApplicationContext()));
                params.put(KEY_COUNTRY, UtilityGetter.getCountryCode(getApplicationContext()));
                return params;
            }
        };
        // The tag groups this request with the app's other requests in the shared queue.
        AppSingleton.getInstance(this).addToRequestQueue(stringRequest, Config.REQUEST_TAG);
    }

    private void showToastMessage(String message)
    {
        if(toast!=null)
            toast.cancel();

        toast=Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG);
        toast.show();
    }
}
