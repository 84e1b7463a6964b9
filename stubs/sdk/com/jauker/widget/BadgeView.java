/*
 * Stand-in for the BadgeView library (com.jauker.widget:badgeview, not served here): a small
 * round TextView that shows a count over the top-right corner of a target view.
 */
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private boolean hideOnNull = true;
    private Integer badgeCount;

    public BadgeView(Context context) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP);
        setLayoutParams(params);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dip(9));
        setBackground(background);
        setMinWidth(dip(18));
        setMinHeight(dip(18));
        updateVisibility();
    }

    /**
     * Puts the badge over the target: into the target's FrameLayout parent, or into a FrameLayout
     * that takes the target's place. A target without a parent, or inside a list, gets no badge.
     */
    public void setTargetView(View target) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewGroup parent = target.getParent() instanceof ViewGroup ? (ViewGroup) target.getParent() : null;
        if (parent instanceof FrameLayout) {
            parent.addView(this);
        } else if (parent != null && !(parent instanceof AdapterView) && !(parent instanceof RecyclerView)) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            parent.addView(container, index, targetParams);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
        } else {
            Log.e("BadgeView", "the target view needs a parent layout to hold the badge");
        }
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        setText(String.valueOf(count));
        updateVisibility();
    }

    /** Margin around the badge, in dp, on every side. */
    public void setBadgeMargin(int dipMargin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int margin = dip(dipMargin);
            ((ViewGroup.MarginLayoutParams) params).setMargins(margin, margin, margin, margin);
            setLayoutParams(params);
        }
    }

    /** Whether the badge hides while it has no count or a count of 0 (default true). */
    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        updateVisibility();
    }

    private void updateVisibility() {
        boolean empty = badgeCount == null || badgeCount == 0;
        setVisibility(hideOnNull && empty ? View.GONE : View.VISIBLE);
    }

    private int dip(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
