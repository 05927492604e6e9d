/*
 * Downloads one audio file at a time into external storage behind a modal progress dialog, then
 * saves its cover image and reports the download to the server. beginDownload resets the dialog
 * and calls download, which starts a PRDownloader task whose progress callback fills the
 * percentage and size labels. On completion the dialog swaps its progress pane for a success pane,
 * a sound plays, loadBitmap fetches the cover for saveBitmap, and sendDownloadData posts the id.
 * The callbacks read the id, title, imgUrl and downloadId fields, so a new beginDownload
 * overwrites what they see.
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
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class PRDDownloader {

    String title,imgUrl;
    Dialog dialog;
    private ThinDownloadManager downloadManagerThin;
    /**
     * Set by the cancel button and cleared when the next download begins, so onError stays silent
     * only for the cancelled one.
     */
    private Boolean isCanceled = false;
    private String id;

    /**
     * Handle returned by PRDownloader.download for the current task. The cancel button passes it
     * to PRDownloader.cancel.
     */
    int downloadId=0;
    private Context context;
    Button buttonCancel;
    TextView textViewPercentage,textViewStatus,textViewTitle,textViewDialogTextViewTitle;
    LinearLayout linearLayoutDownloadRoot;
    RelativeLayout relativeLayoutDownloadSuccess;
    Button btnYes,btnNo;

    /**
     * Form field names that sendDownloadData posts.
     */
    public static final String KEY_DOWNLOAD_ID = "id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY = "country";
    Toast toast;

    public PRDDownloader(Context context) {
        this.context = context;
        load();
    }

    private void load() {

        // The dialog is built once per instance and reused by every beginDownload call, which only
        // toggles its two panes.
        dialog =new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download);
        // With cancelable off, the back key and outside touches do nothing. Only the buttons or
        // the error path close it.
        dialog.setCancelable(false);

        buttonCancel =dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                isCanceled = true;
                                                downloadManagerThin.cancelAll();
                                                PRDownloader.cancel(downloadId);
                                                dialog.dismiss();
                                            }
                                        });
        textViewPercentage= dialog.findViewById(R.id.textViewPercentage);
        textViewStatus = dialog.findViewById(R.id.textViewDownloadStatus);
        textViewTitle = dialog.findViewById(R.id.textViewRingtoneTitle);
        textViewDialogTextViewTitle =dialog.findViewById(R.id.dialog_textView_title);
        linearLayoutDownloadRoot = dialog.findViewById(R.id.linearLayoutDownloadRoot);
        relativeLayoutDownloadSuccess= dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage);
        // The success pane stays hidden until onDownloadComplete shows it.
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);

        btnYes = dialog.findViewById(R.id.dialog_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes opens the Downloads screen. No only closes the dialog.
                context.startActivity(new Intent(context, Downloads.class));
                dialog.dismiss();
            }
        });

        btnNo = dialog.findViewById(R.id.dialog_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * ringtonePath and imgPath are paths joined onto Config.DOMAIN_URL; ringtoneTitle names the
     * saved files and id is posted once the download completes.
     */
    public void beginDownload(String ringtoneTitle,String ringtonePath,String imgPath,String id) {
        this.id=id;
        // The flag is cleared before the new task starts, so a cancel from an earlier download
        // cannot silence this one's errors.
        isCanceled = false;
        dialog.show();
        download(ringtoneTitle,ringtonePath);
        imgUrl=imgPath;
        title = ringtoneTitle;
        // A previous completion leaves the success pane showing, so the progress pane is restored
        // for the new download.
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        linearLayoutDownloadRoot.setVisibility(View.VISIBLE);

    }


    private void download(String ringtoneTitle, String ringtonePath) {
        try {
            textViewTitle.setText(ringtoneTitle);
            // The success message is filled in now, while the pane holding it is still hidden.
            textViewDialogTextViewTitle.setText(ringtoneTitle + context.getString(R.string.downloaded_successfully));


            downloadManagerThin = new ThinDownloadManager();
            Uri downloadUri = Uri.parse(Config.DOMAIN_URL+ringtonePath);

            // The target folder is the external storage root plus Config.RINGTONE_PATH. File.mkdir
            // creates only the last folder in that path.
            String path = Environment.getExternalStorageDirectory().toString();
            File directory = new File(path + Config.RINGTONE_PATH);
            if (!directory.exists()) {
                directory.mkdir(); // create folder if not exist
            }


            PRDownloader.initialize(context);
            // The saved name is the cleaned title plus Config.RINGTONE_EXTENSION. It shares its
            // stem with the icon that saveBitmap writes later.
            downloadId = PRDownloader.download(downloadUri.toString(), directory.getAbsolutePath(), getPureFileName(ringtoneTitle) + Config.RINGTONE_EXTENSION)
                    .build()
                    .setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Integer percent: 512000 of 2048000 bytes gives 51200000 / 2048000 =
                            // 25, shown as "25 %".
                            Long progressInPercent = progress.currentBytes * 100 / progress.totalBytes;
                            textViewPercentage.setText(progressInPercent +" %");
                            textViewStatus.setText( getMB(progress.currentBytes) + " / " + getMB(progress.totalBytes));
                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {

                            // Hides the progress pane and shows the Yes/No success pane. The
                            // dialog stays open until the user picks one.
                            relativeLayoutDownloadSuccess.setVisibility(View.VISIBLE);
                            linearLayoutDownloadRoot.setVisibility(View.GONE);
                            playSucces();
                            loadBitmap();
                            sendDownloadData();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            // After a user cancel the flag is true, so no failure box is shown.
                            // Otherwise the dialog closes and the error text is shown.
                            if (!isCanceled) {
                                dialog.dismiss();
                                UtilityGetter.showMessageBox(context, context.getString(R.string.download_failed) +  error.toString());
                                PRDownloader.pause(downloadId);
                            }
                        }
                    });

        } catch (Exception error) {
            // Any exception while setting up the download is shown in place of the title in the
            // still-open dialog.
            textViewTitle.setText(error.getMessage());
        }
    }



    private void loadBitmap() {
        try {
            // The cover is fetched only for paths longer than three characters. A null imgUrl
            // throws here and is swallowed, so no icon is saved.
            if (imgUrl.length() > 3) {
                AppSingleton.getInstance(context).getImageLoader().get(Config.DOMAIN_URL +  imgUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader can call onResponse at once with a null bitmap when
                        // nothing is cached, so only a real bitmap is saved.
                        if (response.getBitmap() != null) {

                            saveBitmap(response.getBitmap());

                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

            }
        } catch (Exception exception) {

        }
    }

    private void saveBitmap(Bitmap bitmap) {
        String path = Environment.getExternalStorageDirectory().toString() + Config.RINGTONE_PATH;

        // Icons go in an "icons" subfolder next to the audio files.
        File directory = new File(path + "/icons");
        if (!directory.exists()) {
            directory.mkdir(); // create folder if not exist
        }

        // The name uses the same cleaned title as the audio file, so the two match by name.
        String imagePath = getPureFileName(title) + Config.ICON_EXTENSION;

        File file = new File(directory, imagePath);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);

            // The bitmap is always written as JPEG at quality 85, whatever Config.ICON_EXTENSION
            // says. Write failures are ignored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Strips characters that are illegal in file names and turns backslashes into underscores:
     * "AC/DC: Live?" becomes "ACDC Live", and "a\b" becomes "a_b".
     */
    private String getPureFileName(String fileName) {
        return fileName.replace("/", "")
                .replace("\\", "_")
                .replace(":", "")
                .replace("*", "")
                .replace("\"", "")
                .replace("<", "")
                .replace(">", "")
                .replace("|", "")
                .replace("?", "");
    }


    private String getMB(long lengthInByte) {
        // Binary megabytes: 1572864 bytes / 1024 / 1024 = 1.5, formatted as "1.50 MB".
        // DecimalFormat uses the default locale, so the decimal mark can be a comma.
        Double megaByte = (double) lengthInByte / 1024 / 1024;

        String textMB = "";

        try {
            // If formatting fails, textMB stays empty and the result is just " MB".
            textMB = new DecimalFormat("0.00").format(megaByte);
        } catch (Exception ex) {
        }
        return textMB + " MB";

    }



    private void playSucces() {
        UtilityGetter.playSound(context, R.raw.successes);
    }




    /**
     * Sends id, email and country code as POST form fields through the app's request queue. The
     * response and errors are ignored.
     */
    private void sendDownloadData() {
        String URL = Config.DOMAIN_URL + "post/downloads.php";
        StringRequest stringRequest=new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body. The values are read
                // then, not when the request is created.
                Map<String,String> obj = new HashMap<String, String>();
                obj.put(KEY_DOWNLOAD_ID, id);
                obj.put(KEY_EMAIL, UtilityGetter.getEmailAddress(context));
                obj.put(KEY_COUNTRY,UtilityGetter.getCountryCode(context));
                return obj;
            }
        };

        // The request carries Config.REQUEST_TAG, so Volley can cancel it along with other
        // requests that use the same tag.
        AppSingleton.getInstance(context).addToRequestQueue(stringRequest, Config.REQUEST_TAG);
    }

    private void showToastMessage(String st) {
        // Cancelling the previous toast first lets a new message replace it instead of waiting
        // behind it.
        if(toast != null) {
            toast.cancel();
        }

        toast= Toast.makeText(context, st, Toast.LENGTH_LONG);
        toast.show();
    }
}
