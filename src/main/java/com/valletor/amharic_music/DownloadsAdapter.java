/*
 * Binds downloaded-ringtone rows to list items, showing the title, size, path and an icon, and
 * wires each row's set button. It keeps its own list beside the ArrayAdapter's storage. add writes
 * to both, while getCount, getItem and removeRow use only the own list, so removeRow alone decides
 * what the ListView shows. Row views are reused through a view holder, and the click handlers
 * reach the activity through Downloads.instance().
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsAdapter extends ArrayAdapter
{
    private List list = new ArrayList();

    public DownloadsAdapter(Context context,int resource)
    {
        super(context,resource);
    }

    public void add(DownloadsClass row)
    {
        list.add(row);
        super.add(row);
    }
    public void removeRow(int position)
    {
        list.remove(position);
        this.notifyDataSetChanged();
    }

    static class ImgHolder
    {
        ImageView imageViewRingtoneSetter;
        TextView textViewTitle, textViewSize,textViewRingtonePath;
        CircleImageView imageViewIcon;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final DownloadsClass row = (DownloadsClass) this.getItem(position);
        ImgHolder viewHolder;
        if(convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView =layoutInflater.inflate(R.layout.row_downloads,parent,false);

            viewHolder = new ImgHolder();

            viewHolder.textViewTitle = convertView.findViewById(R.id.textViewRingtoneTitle);
            viewHolder.textViewSize = convertView.findViewById(R.id.textViewRatePoint);
            viewHolder.textViewRingtonePath = convertView.findViewById(R.id.textViewRingtonePath);
            viewHolder.imageViewIcon= convertView.findViewById(R.id.profile_image);
            viewHolder.imageViewRingtoneSetter = convertView.findViewById(R.id.imageButtonDownload);

            // The tip is scheduled only when a new view is inflated for position 0, and it runs
            // one second later so the button is laid out first.
            if(position == 0)
            {
                // ---- Tip
                final ImgHolder holder = viewHolder; // holding active reference
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    Downloads.instance().showTip(holder.imageViewRingtoneSetter, "1", "Ringtone", "Press here to change your ringtone\n\u12e8\u1325\u122a \u12f5\u121d\u1345 \u1208\u1218\u1240\u12e8\u122d \u12a8\u12da\u1205\u130b \u12ed\u132b\u1291\u1362");
                    }
                }, 1000);
            }
            // holding image and using in an below inner class
            final ImgHolder holder = viewHolder; // holding active reference
            // The listener is attached once per inflated view. It reads the path and title from
            // the holder's text views at click time, so a reused view acts on whichever row it
            // currently shows.
            viewHolder.imageViewRingtoneSetter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Downloads.instance().ringtonePath = holder.textViewRingtonePath.getText().toString();
                    Downloads.instance().ringtoneTitle = holder.textViewTitle.getText().toString();
                    // With the permission already granted, the ringtone is set at once. Otherwise
                    // settingCanWritePermission has stashed the path and title so the activity can
                    // finish after the settings screen.
                    if( Downloads.instance().settingCanWritePermission())
                    {
                        new RingtoneSetter(getContext(), holder.textViewRingtonePath.getText().toString(), holder.textViewTitle.getText().toString());
                    }
                }
            });

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ImgHolder)convertView.getTag();
        }

        viewHolder.textViewTitle.setText(row.title);
        viewHolder.textViewSize.setText(row.size);
        viewHolder.textViewRingtonePath.setText(row.ringtonePath);

        try
        {
            File storagePath = Environment.getExternalStorageDirectory();
            // Icons are found by row title in the icons subfolder. If there is no file, the
            // bundled ring drawable is used, and a decode exception is swallowed, leaving the
            // reused view's earlier image.
            File filePath = new File(storagePath, Config.RINGTONE_PATH + "/icons/" + row.title + Config.ICON_EXTENSION);

            if(filePath.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());
                viewHolder.imageViewIcon.setImageBitmap(myBitmap);
            }
            else
            {
                viewHolder.imageViewIcon.setImageResource(R.drawable.ring);
            }
        }
        catch (Exception ex)
        {
        }
        return convertView;
    }

}
