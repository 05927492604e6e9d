/*
 * Binds RingListClass items to single_row_title rows for the track list, backed by its own list
 * the same way as ReviewAdapter. Each bind sets the title and description, resets the round image
 * to a default drawable, and wires both the image and the download button to
 * MainActivity.instance().play. Header items also show their category name. The cover loads
 * asynchronously through the shared Volley ImageLoader. The first bind of position 1 schedules a
 * one-time tip on that row's button.
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RingListAdapter extends ArrayAdapter {

    /**
     * Backs getCount and getItem. Only add(RingListClass) fills it.
     */
    private List list = new ArrayList();
    /**
     * Tip guard per adapter instance: the showTip request is made at most once, however often
     * position 1 is rebound.
     */
    private boolean isTipShow = false;

    public RingListAdapter(Context context, int resource) {
        super(context, resource);
    }


    public void add(RingListClass object) {
        list.add(object);

        super.add(object);
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(final     int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final RingListClass ringListClass = (RingListClass) getItem(position);
        final ImgHolder holder;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.single_row_title, parent, false);

            holder = new ImgHolder();
            holder.textViewTitle = row.findViewById(R.id.textViewRingtoneTitle);
            holder.profileIMG = row.findViewById(R.id.profile_image);
            holder.imageViewDownloadButton = row.findViewById(R.id.imageButtonDownload);
            holder.relativeLayoutHeader = row.findViewById(R.id.relativeLayoutHeaderCategory);
            holder.textViewCategory = row.findViewById(R.id.textViewRatePoint);
            row.setTag(holder);

        } else {
            holder = (ImgHolder) row.getTag();
        }

        holder.textViewTitle.setText(ringListClass.title);
        holder.textViewCategory.setText(ringListClass.description);

        // The default image and the item tag are set before the request starts. A recycled row
        // never shows the last item's cover, and the tag is what the image callback checks.
        holder.profileIMG.setImageResource(R.drawable.ring);
        holder.profileIMG.setTag(ringListClass);
        holder.profileIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.instance().play(ringListClass.ringtonePath, ringListClass.title, ringListClass.imagePath);
            }
        });

        // The download button does the same as tapping the image: it plays the track rather than
        // downloading it.
        holder.imageViewDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.instance().play(ringListClass.ringtonePath, ringListClass.title, ringListClass.imagePath);
            }
        });

        // The header is hidden on every bind, because a recycled row may still show it from a
        // header item. For headers, textViewCategory's description text is replaced by the
        // category name.
        holder.relativeLayoutHeader.setVisibility(View.GONE);
        // items with id "c" are category headers
        if (ringListClass.id.equals("c")) {

            holder.relativeLayoutHeader.setVisibility(View.VISIBLE);
            holder.textViewCategory.setText(ringListClass.categoryName);
            holder.relativeLayoutHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                }
            });
        }

        // Position 1 is the second row. The tip is posted one second later through a Handler on
        // the current thread, and it is aimed at that row's button as it was bound then.
        if(position==1) {
            if (!isTipShow) {
                isTipShow = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String TIP_ID = "8";

                        MainActivity.instance().showTip(holder.imageViewDownloadButton,
                                TIP_ID, "How to Play Music?", "Press here to play a music.");
                    }
                }, 1000);
            }
        }

        // Covers are fetched only for paths longer than three characters. Shorter paths keep the
        // default drawable.
        if (ringListClass.imagePath.length() > 3) {
            AppSingleton.getInstance(getContext()).getImageLoader().get(Config.DOMAIN_URL + ringListClass.imagePath, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // A row recycled for another item before the image came back keeps its own.
                    if (response.getBitmap() != null && holder.profileIMG.getTag() == ringListClass) {

                        holder.profileIMG.setImageBitmap(response.getBitmap());
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

        }
        return row;
    }

    static class ImgHolder {
        TextView textViewTitle;
        CircleImageView profileIMG;
        ImageView imageViewDownloadButton;
        RelativeLayout relativeLayoutHeader;
        TextView textViewCategory;
    }

}
