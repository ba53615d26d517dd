/*
 * Stand-in for the ads library's AdView, which can't be had here: a View that a layout inflates,
 * keeps the request it is given and, with no ad to show, takes no room and draws nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Unlike the real AdView, no ad is fetched or shown.
     */
    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }
}
