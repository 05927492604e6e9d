/*
 * Stores small user settings in the default SharedPreferences and shows two dialogs. The chosen
 * category is saved and read by name, and the user's name is read once and cached. loadName hands
 * the stored name to a listener at once, or asks for it in a dialog and saves it after a valid
 * entry. showHelp only displays a dismissable help dialog.
 */
package com.valletor.amharic_music;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AppPreference {
    public static String CATEGORY_INDEX = "cat";
    public static String RINGTONE_LIST_INDEX = "ring";
    public static void saveCategory(Context context, String catName) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(CATEGORY_INDEX, catName);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null both when nothing has been saved and when reading preferences fails.
     */
    public static String getCategory(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(CATEGORY_INDEX, null);
        } catch (Exception e) {
            return null;
        }
    }


    private static void saveName(Context context, String catName) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("name", catName);
            editor.apply();
        } catch (Exception e) {
        }
    }

    private static String getName(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("name", null);
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadName(final Context context, final OnNameListener onNameListener){
        // A saved name goes straight to the listener with no dialog.
        if(getName(context)!=null){
            onNameListener.onGetName(getName(context));
        }else{
            final Dialog dialog;

                dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.name_layout);
        // The dialog cannot be dismissed with back or an outside tap, so only its own buttons
        // close it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText editTextName =dialog.findViewById(R.id.editTextName);

        Button ok = dialog.findViewById(R.id.dialog_btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Spaces are ignored when checking length, so "a b" (counted as 2) passes while "
                // x " (counted as 1) is rejected; the accepted text is passed on and saved with
                // its spaces.
                if(editTextName.getText().toString().replace(" ","").length()<2){
                    Toast.makeText(context,"Please enter a valid name",Toast.LENGTH_SHORT).show();

                }else{
                    onNameListener.onGetName(editTextName.getText().toString());
                    saveName(context,editTextName.getText().toString());
                    dialog.dismiss();
                }
            }
        });
        Button cancel = dialog.findViewById(R.id.dialog_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel closes the dialog without calling the listener or saving, so the next
                // loadName asks again.
                dialog.dismiss();
            }
        });

        dialog.show();

        }



    }
    public static void showHelp(final  Context context){
        try{
            final  Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_help);
            dialog.setCancelable(true);

            Button ok = dialog.findViewById(R.id.button_ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();

                }
            });

            dialog.show();
        }catch (Exception e){}
    }

    public interface OnNameListener{
        void onGetName(String name);
    }

}
