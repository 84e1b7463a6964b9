package com.example.taimu.view.ui;

import android.widget.FrameLayout;

import com.facebook.rebound.ui.Util;

/**
 * Layout helpers for SpringConfiguratorView. dpToPx(float, Resources) and createLayoutParams(int,
 * int) are rebound's ui.Util ones, inherited from it.
 */
public class DensityUtils extends Util {

  /**
   * The panel fills its container: MATCH_PARENT both ways.
   */
  public static FrameLayout.LayoutParams createPanelLayoutParams() {
    // Both helpers only give Util's factories names for the panel and its rows.
    return createMatchParams();
  }

  /**
   * A row is as wide as its parent and as tall as its content.
   */
  public static FrameLayout.LayoutParams createRowLayoutParams() {
    return createMatchWrapParams();
  }
}
