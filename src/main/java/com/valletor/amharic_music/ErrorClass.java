/*
 * Controls an error overlay view. It starts hidden, can be shown or hidden on request, and passes
 * taps on its retry text to a registered listener. isErrorVisible reports the overlay's current
 * visibility.
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ErrorClass
{
    private View view;
    private TextView textViewRetry;
    private TextView textViewErrorMessage;
    private Context context;
    private OnRetryListener onRetryListener;

    public ErrorClass(Context context, View view)
    {
        this.view = view;
        this.context = context;
        // The overlay stays hidden until showErrorMessage is called.
        view.setVisibility(View.GONE);
        textViewRetry = view.findViewById(R.id.textViewRetryButton);
        textViewErrorMessage = view.findViewById(R.id.textViewErrorMessage);

        this.textViewRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOnRetry();
            }
        });
        // consumes clicks so views underneath don't receive them
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    //--- show and hide
    public void showErrorMessage() {
        this.view.setVisibility(View.VISIBLE);
    }
    public void hideErrorMessage() {
        this.view.setVisibility(View.GONE);
    }
    public boolean isErrorVisible() {
        return this.view.getVisibility() == View.VISIBLE;
    }
    //---
    public void setOnRetryListener(OnRetryListener onretrylistener)
    {
        this.onRetryListener =onretrylistener;
    }

    private void callOnRetry()
    {
        // A retry tap before setOnRetryListener, or after it was given null, does nothing.
        if(this.onRetryListener !=null)
        {
            this.onRetryListener.onRetryListener();
        }
    }

    public interface OnRetryListener
    {
        void onRetryListener();
    }

}
