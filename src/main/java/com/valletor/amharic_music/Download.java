/*
 * Downloads one ringtone into a folder on external storage with ThinDownloadManager, inside a
 * non-cancelable dialog that shows the percentage and megabytes received. The constructor builds
 * the dialog and wires its buttons; beginDownload must follow to record the id, title and image
 * path and to start the transfer. On completion the dialog switches to a success panel and plays a
 * sound. The icon is then fetched through the shared ImageLoader and saved as a JPEG in an icons
 * subfolder, and the download id and country code are posted to the server. Cancel sets isCanceled
 * before cancelling so that the resulting failure callback shows no error box.
 */
package com.valletor.amharic_music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class Download {

    private Context context;
    Toast toast;
    TextView textViewPercentage, textViewStatus, textViewTitle, textViewDialogTextViewTitle;
    String imgUrl, title;
    Dialog dialog;
    Button btnYes, btnNo, buttonCancel;
    LinearLayout linearLayoutDownloadRoot;
    /**
     * Set by the cancel button so onDownloadFailed can tell a cancellation from a real failure.
     */
    private Boolean isCanceled = false;
    private ThinDownloadManager downloadManagerThin;
    RelativeLayout relativeLayoutDownloadSuccess;
    public static final String KEY_DOWNLOAD_ID = "id";

    public static final String KEY_COUNTRY = "country";
    public static final String KEY_EMAIL = "email";
    private String id;

    public Download(Context context) {
        this.context = context;
        load();

    }

    private void load() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download);
        // Back presses and touches outside do not close the dialog; only its buttons dismiss it.
        dialog.setCancelable(false);
        buttonCancel = dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before cancelAll because cancelling can fire onDownloadFailed.
                isCanceled = true;
                downloadManagerThin.cancelAll();
                dialog.dismiss();
            }
        });
        textViewPercentage = dialog.findViewById(R.id.textViewPercentage);
        textViewStatus = dialog.findViewById(R.id.textViewDownloadStatus);
        textViewTitle = dialog.findViewById(R.id.textViewRingtoneTitle);
        textViewDialogTextViewTitle = dialog.findViewById(R.id.dialog_textView_title);
        linearLayoutDownloadRoot = dialog.findViewById(R.id.linearLayoutDownloadRoot);


        relativeLayoutDownloadSuccess = dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage);
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        btnYes = dialog.findViewById(R.id.dialog_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Yes" on the success panel opens the Downloads activity.
                Intent intent = new Intent(context, Downloads.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        btnNo = dialog.findViewById(R.id.dialog_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


    }

    public void beginDownload(String ringtoneTitle, String ringtonePath, String imgPath, String id) {
        this.id = id;
        // Reset so that a cancel of an earlier download does not hide the errors of this one.
        isCanceled = false;
        dialog.show();

        // imgUrl and title are assigned after the transfer starts; they are read only in
        // onDownloadComplete, which runs once the transfer finishes.
        download(ringtoneTitle, ringtonePath);
        this.imgUrl = imgPath;
        this.title = ringtoneTitle;
        // Resets the panels so a reused dialog shows progress rather than the previous success
        // message.
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        linearLayoutDownloadRoot.setVisibility(View.VISIBLE);


    }


    private void download(final String ringtoneTitle, String ringtonePath) {
        try {

            textViewTitle.setText(ringtoneTitle);
            // The success heading is set now but only appears when the success panel is shown on
            // completion.
            textViewDialogTextViewTitle.setText(ringtoneTitle + context.getString(R.string.downloaded_successfully));
            // A new manager is made for each download, so cancel affects only the manager of the
            // latest call.
            downloadManagerThin = new ThinDownloadManager();
            Uri ringtoneUri = Uri.parse(Config.DOMAIN_URL + ringtonePath);

            //check path and create folder
            String SDCardRoot = Environment.getExternalStorageDirectory().toString();
            File dir = new File(SDCardRoot + Config.RINGTONE_PATH);
            // mkdir creates only the last folder level, so its parent must already exist.
            if (!dir.exists())
                dir.mkdir();
            int maxRetry = 9;
            int backoff = 4;
            int timeout = 10;
            // Starts with a 10000 ms timeout and allows up to 9 retries, with each retry's timeout
            // multiplied by 4.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout * 1000, maxRetry, backoff);

            //destination
            Uri destinationUri = Uri.parse(dir.getAbsolutePath() + "/" + getPureFileName(ringtoneTitle) + Config.RINGTONE_EXTENSION);
            // Writes to the sanitized title plus Config.RINGTONE_EXTENSION in that folder, e.g.
            // "A/B: C" becomes "AB C" followed by the extension.
            DownloadRequest downloadRequest = new DownloadRequest(ringtoneUri)
                    .addCustomHeader("Auth-Token", "1234")
                    .setRetryPolicy(policy)
                    .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new DownloadStatusListener() {
                        @Override
                        public void onDownloadComplete(int id) {

                            // Swaps the progress view for the success panel inside the same
                            // dialog.
                            relativeLayoutDownloadSuccess.setVisibility(View.VISIBLE);
                            linearLayoutDownloadRoot.setVisibility(View.GONE);
                            playSucces();
                            loadBitmap();

                            //send downloads
                            sendDownloadData();

                        }

                        @Override
                        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                            // Failures that follow a cancel stay silent because the dialog is
                            // already dismissed.
                            if (!isCanceled) {
                                dialog.dismiss();
                                UtilityGetter.showMessageBox(context, context.getString(R.string.download_failed));
                            }
                        }

                        @Override
                        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                            // progress arrives as a percentage; 1572864 of 3145728 bytes shows
                            // "1.50 MB / 3.00 MB".
                            textViewPercentage.setText(String.valueOf(progress) + " %");
                            textViewStatus.setText(getMB(downloadedBytes) + " / " + getMB(totalBytes));
                        }
                    });

            downloadManagerThin.add(downloadRequest);

        } catch (Exception exc) {
            // Setup errors appear in the dialog's title view instead of as a toast.
            textViewTitle.setText(exc.getMessage());
        }
    }

    private void loadBitmap() {
        try {
            // Same rule as the detail screen: a path of three characters or fewer means no icon.
            if (imgUrl.length() > 3) {

                ImageLoader imageLoader = AppSingleton.getInstance(context).getImageLoader();

                imageLoader.get(Config.DOMAIN_URL + imgUrl, new ImageLoader.ImageListener() {


                    public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                        // Skips the immediate callback, which can carry a null bitmap while the
                        // fetch is pending.
                        if (response.getBitmap() != null) {
                            // save the loaded icon to storage
                            saveBitmap(response.getBitmap());
                        }
                    }

                    public void onErrorResponse(VolleyError error) {

                    }
                });

            }
        } catch (Exception exc) {

        }
    }

    private void saveBitmap(Bitmap bitmap) {
        String SDCardRoot = Environment.getExternalStorageDirectory().toString() + Config.RINGTONE_PATH;
        File dir = new File(SDCardRoot + "/icons");
        if (!dir.exists())
            dir.mkdir();
        File mediaFile;
        // The icon uses the same sanitized title as the ringtone file, so the two can be paired by
        // name.
        String mImageName = getPureFileName(title) + Config.ICON_EXTENSION;
        mediaFile = new File(dir, mImageName);
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            // Saved as a JPEG at quality 85, whatever format the server sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception exc) {
        }

    }

    /**
     * Drops / : * " < > | ? and turns a backslash into an underscore, e.g. "a\b?c" becomes "a_bc".
     */
    private String getPureFileName(String name) {
        String pure = name.replace("/", "");
        pure = pure.replace("\\", "_");
        pure = pure.replace(":", "");
        pure = pure.replace("*", "");
        pure = pure.replace("\"", "");
        pure = pure.replace("<", "");
        pure = pure.replace(">", "");
        pure = pure.replace("|", "");
        pure = pure.replace("?", "");
        return pure;
    }

    /**
     * Converts bytes to megabytes by dividing by 1024 twice and formats with two decimals, e.g.
     * 5242880 gives "5.00 MB".
     */
    private String getMB(long file) {
        double byteSize = 1024;
        Double mb = (double) file;
        mb = (mb / byteSize) / byteSize;
        String size = "";
        try {
            DecimalFormat numberF = new DecimalFormat("0.00");
            size = numberF.format(mb);
        } catch (Exception e) {
        }
        return size + " MB";
    }

    private void playSucces() {
        UtilityGetter.playSound(context, R.raw.successes);
    }

    /**
     * Posts the download id and the country code as form fields through the app's request queue.
     * The response and any error are ignored.
     */
    private void sendDownloadData() {
        String url = Config.DOMAIN_URL + "post/downloads.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // id is the value recorded by beginDownload for the ringtone being downloaded.
                params.put(KEY_DOWNLOAD_ID, id);
                params.put(KEY_COUNTRY, UtilityGetter.getCountryCode(context));
                return params;
            }
        };
        AppSingleton.getInstance(context).addToRequestQueue(postRequest, Config.REQUEST_TAG);

    }

    /**
     * Cancels any toast still showing so that messages replace each other, and uses the long
     * duration.
     */
    private void showToastMessage(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }


}
