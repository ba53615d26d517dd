/*
 * Builds a vertically centered horizontal row with two ImageViews: the sort image first, then the
 * selection marker.
 */
package com.melvotia.managemyapps.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A clickable choice of the sort dialog: its sort image, the selected marker beside it, and the
 * word that the layout puts in it.
 */
public class CustomSortSelector extends LinearLayout {

    private ImageView ivNameSortImg;
    private ImageView ivSortSelect;

    public CustomSortSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        ivNameSortImg = new ImageView(context);
        ivSortSelect = new ImageView(context);
        // Added in the constructor, these two become children 0 and 1. Children from layout XML
        // are inflated afterwards and come after them, and the marker lookup at index 1 relies on
        // this order.
        addView(ivNameSortImg);
        addView(ivSortSelect);
    }

    public void setIvNameSortImg(int drawable) {
        ivNameSortImg.setImageResource(drawable);
    }

    /**
     * Shows the selected marker; 0 clears it.
     */
    public void setIvSortSelect(int drawable) {
        ivSortSelect.setImageResource(drawable);
    }
}
