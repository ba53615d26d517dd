/*
 * Splits its width evenly between two inner LinearLayouts: one for tabs added on the left, and one
 * whose tabs sit at its end.
 */
package com.melvotia.managemyapps.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A horizontal bar of tabs: one group on its left side and one on its right.
 */
public class FoldingTabBar extends LinearLayout {

    private LinearLayout leftTabs;
    private LinearLayout rightTabs;

    public FoldingTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftTabs = new LinearLayout(context);
        rightTabs = new LinearLayout(context);
        rightTabs.setGravity(Gravity.END);
        // Width 0 with weight 1 on both halves gives each half the same width. The left group is
        // child 0 and the right group is child 1.
        addView(leftTabs, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(rightTabs, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void addTabLeft(View tab) {
        leftTabs.addView(tab);
    }

    public void addTabRight(View tab) {
        rightTabs.addView(tab);
    }
}
