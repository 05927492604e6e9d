/*
 * Binds a list of ReviewClass items to review_row rows, with the name, comment, date and star
 * rating each shown. The items live in the adapter's own list, and getCount and getItem read only
 * that list. Rows are recycled through a tag-stored holder, so findViewById runs only when a row
 * is inflated.
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReviewAdapter extends ArrayAdapter {

    /**
     * Shadow list that backs getCount and getItem. Only the add(ReviewClass) overload fills it, so
     * items added through other ArrayAdapter methods are not counted or shown.
     */
    private List list = new ArrayList();


    public ReviewAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void add(ReviewClass object) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Cast is safe only because add(ReviewClass) is the sole way into the shadow list.
        final ReviewClass data = (ReviewClass) getItem(position);
        ImgHolder holder;

        // A new row is inflated only when there is no view to recycle. Its looked-up views are
        // stored in the row's tag for reuse.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.review_row, parent, false);

            holder = new ImgHolder();
            holder.textViewUserName = row.findViewById(R.id.textViewUserName);
            holder.textViewComment = row.findViewById(R.id.textViewUserComment);
            holder.textViewReviewDate = row.findViewById(R.id.textViewReviewDate);
            holder.userRatingBar =  row.findViewById(R.id.rating);
            row.setTag(holder);

        } else {
            holder = (ImgHolder) row.getTag();
        }




        holder.textViewUserName.setText(data.name);
        holder.textViewComment.setText(data.comment);
        holder.textViewReviewDate.setText(data.reviewDate );

        // numStars arrives as text. A null or non-numeric value shows no stars.
        try {
            holder.userRatingBar.setRating(Float.valueOf(data.numStars));
        }catch (Exception e){holder.userRatingBar.setRating(0);}


        return row;
    }

    static class ImgHolder {
        TextView textViewUserName,textViewComment,textViewReviewDate;
        RatingBar userRatingBar;
    }

}
