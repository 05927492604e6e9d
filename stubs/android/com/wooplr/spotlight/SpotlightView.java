// Stand-in for the Spotlight library (not served by any registry): shows the heading and text on
// a mask over the screen, below the target view, once per usageId (remembered in preferences),
// and dismisses it on a touch. Animation settings are taken and ignored.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends LinearLayout {
    private final TextView heading, subHeading;

    private SpotlightView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        heading = new TextView(activity);
        subHeading = new TextView(activity);
        addView(heading);
        addView(subHeading);
    }

    /**
     * Any touch removes the view, whatever dismissOnTouch was given; the library dismisses on
     * touch only when that is enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ((ViewGroup) getParent()).removeView(this);
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final SpotlightView view;
        private View target;
        private String usageId;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new SpotlightView(activity);
        }

        /**
         * These animation and line settings are ignored here, so nothing animates and no line or
         * arc is drawn, unlike the library.
         */
        public Builder introAnimationDuration(long ms) { return this; }
        public Builder enableRevealAnimation(boolean on) { return this; }
        public Builder performClick(boolean on) { return this; }
        public Builder fadeinTextDuration(long ms) { return this; }
        public Builder lineAnimDuration(long ms) { return this; }
        public Builder lineAndArcColor(int color) { return this; }
        public Builder dismissOnTouch(boolean on) { return this; }
        public Builder dismissOnBackPress(boolean on) { return this; }
        public Builder enableDismissAfterShown(boolean on) { return this; }
        public Builder headingTvColor(int color) { view.heading.setTextColor(color); return this; }
        public Builder headingTvSize(int sp) { view.heading.setTextSize(sp); return this; }
        public Builder headingTvText(String text) { view.heading.setText(text); return this; }
        public Builder subHeadingTvColor(int color) { view.subHeading.setTextColor(color); return this; }
        public Builder subHeadingTvSize(int sp) { view.subHeading.setTextSize(sp); return this; }
        public Builder subHeadingTvText(String text) { view.subHeading.setText(text); return this; }
        public Builder maskColor(int color) { view.setBackgroundColor(color); return this; }
        public Builder target(View target) { this.target = target; return this; }
        public Builder usageId(String usageId) { this.usageId = usageId; return this; }

        public SpotlightView show() {
            SharedPreferences shown = activity.getSharedPreferences("spotlight", Activity.MODE_PRIVATE);
            if (shown.getBoolean(usageId, false)) {
                return null;
            }
            shown.edit().putBoolean(usageId, true).apply();
            int[] location = new int[2];
            target.getLocationInWindow(location);
            // The mask covers the target too, with the text placed below it; the library leaves
            // the target visible through the mask.
            view.setPadding(24, location[1] + target.getHeight(), 24, 0);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
