/*
 * Static helpers the screens share for common dialogs and device lookups: a one-button message
 * dialog built from a layout, a yes/no dialog that reports the choice to an OnActionListener, a
 * spotlight tip over a view, a sound played once, the country code, and the first account name
 * that looks like an email address. None of them keep state; each works only from the context or
 * activity passed in. Several swallow exceptions, so a failing tip, sound or account lookup leaves
 * the caller running.
 */
package com.valletor.amharic_music;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.wooplr.spotlight.SpotlightView;

import java.util.Locale;

/**
 * Dialogs and device facts shared by the screens.
 */
public class UtilityGetter {

    public static void showMessageBox(Context context, String message)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The message and OK views are looked up on this inflated content. The OK button only
        // dismisses, so the caller is never told when the message is closed.
        dialog.setContentView(R.layout.message_layout);
        dialog.show();

        TextView textViewMessage = dialog.findViewById(R.id.dialog_textView_message);
        textViewMessage.setText(message);

        Button buttonOk = dialog.findViewById(R.id.dialog_btn_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * onActionListener must not be null, since each button calls it. Closing the dialog by back or
     * by an outside touch calls neither onYes nor onNo.
     */
    public static void showYesNoDialog(Context context, String title, String message, final OnActionListener onActionListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionListener.onYes();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionListener.onNo();
                    }
                })
                .show();
    }

    public static void showTip(Activity activity, View view, String usageId, String heading, String subText)
    {
        // Any exception while building or showing the tip is dropped, so a tip that cannot be
        // shown never interrupts the screen that asked for it.
        try {
            new SpotlightView.Builder(activity)
                    .introAnimationDuration(400)
                    .enableRevealAnimation(true)
                    .performClick(true)
                    .fadeinTextDuration(400)
                    .headingTvColor(Color.parseColor("#eb273f"))
                    .headingTvSize(32)
                    .headingTvText(heading)
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(16)
                    .subHeadingTvText(subText)
                    .maskColor(Color.parseColor("#dc000000"))
                    .target(view)
                    .lineAnimDuration(400)
                    .lineAndArcColor(Color.parseColor("#eb273f"))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .enableDismissAfterShown(true)
                    .usageId(usageId)
                    .show();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Plays a short sound once and releases its player when it ends. create returns null if the
     * sound cannot be prepared; the resulting exception is caught.
     */
    public static void playSound(Context context, int soundId) {
        try {
            // Each call gets its own player, released by the completion listener once it finishes,
            // so several sounds can overlap without sharing state.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * The country of the mobile network, else of the phone's locale, in lower case ("et").
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkCountryIso is the code of the registered network and is empty without one. The
        // locale's country is used then, for example "ET" for an am_ET locale, giving "et". If
        // both are empty, the result is "".
        String country = telephonyManager == null ? "" : telephonyManager.getNetworkCountryIso();
        if (country == null || country.length() == 0)
            country = Locale.getDefault().getCountry();
        // Locale.US keeps lowercasing independent of the device language's case rules.
        return country.toLowerCase(Locale.US);
    }

    /**
     * The first account name on the phone that is an email address, or "" when there is none.
     */
    public static String getEmailAddress(Context context) {
        try {
            // Walks the accounts in the order AccountManager returns them and stops at the first
            // name that matches the email pattern. A missing permission or other failure falls
            // through to "".
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                    return account.name;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Callback for showYesNoDialog; exactly one of its methods runs for each button tap.
     */
    public interface OnActionListener {
        void onYes();

        void onNo();
    }
}
