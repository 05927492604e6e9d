/*
 * Shows a title-less help dialog as soon as it is constructed; its button calls
 * Downloads.instance().openSettingPermisstionIntent() and then closes the dialog.
 */
package com.valletor.amharic_music;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Help_Setting {
    private Dialog dialog;
    private  Context context;

    public Help_Setting(Context context){
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.help_dialogs);
        dialog.show();

        Button okBtn = dialog.findViewById(R.id.dialog_help_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Downloads.instance().openSettingPermisstionIntent();
                dialog.dismiss();
            }
        });
    }
}
