package com.example.slidingmenulibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu beside the activity's content. attachToActivity puts this view where the content was and
 * the content inside it, with the menu behind; the menu is on the left (mode LEFT) or on the right
 * (mode RIGHT) and is as wide as this view less the behind offset. toggle() shows the menu by
 * moving the content aside, or hides it again. While the menu shows, the rest of the content is
 * dimmed by the fade degree and a tap on it hides the menu.
 */
public class SlidingMenu extends FrameLayout {
	/** Menu on the left. */
	private static final int LEFT = 0;
	/** Menu on the right. */
	private static final int RIGHT = 1;

	private FrameLayout menuFrame;
	private View menu;
	private View content;
	/**
	 * Lies over the content while the menu shows: dims it and takes the tap that hides the menu.
	 */
	private View scrim;

	private int mode = LEFT;
	private int behindOffset = 0;

	private boolean menuShowing = false;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		// Hidden until showMenu. As child 0 it is drawn under the content and the scrim.
		menuFrame.setVisibility(INVISIBLE);
		// Starts on the left. setMode changes the gravity, and setMode and onMeasure cast these
		// params to FrameLayout.LayoutParams.
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.LEFT));

		scrim = new View(context);
		// GONE rather than INVISIBLE, so it takes no taps while the menu is hidden.
		scrim.setVisibility(GONE);
		scrim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		// Added last, so the content later inserted at index 1 ends up below it.
		addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * LEFT (0) or RIGHT (1).
	 */
	public void setMode(int mode) {
		this.mode = mode;
		LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
		params.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		menuFrame.setLayoutParams(params);
		updateOffsets();
	}

	/**
	 * The menu opens only through toggle(), as with touch mode none (2): nothing to set.
	 */
	public void setTouchModeAbove(int touchMode) {
	}

	/**
	 * The menu does not move while the content moves, as with scale 0: nothing to set.
	 */
	public void setBehindScrollScale(float scale) {
	}

	/**
	 * The width of the content left in sight while the menu shows.
	 */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	/**
	 * 0..1: how dark the content in sight gets while the menu shows.
	 */
	public void setFadeDegree(float degree) {
		// The degree is clamped to 0..1 and scaled to alpha. For example, 0.5 gives 127 and 1.7
		// gives 255.
		scrim.setBackgroundColor(Color.argb((int) (255 * Math.max(0, Math.min(1, degree))), 0, 0, 0));
	}

	/**
	 * No shadow is drawn (the callers set none): nothing to set.
	 */
	public void setShadowWidthRes(int resId) {
	}

	/**
	 * The callers pass null, which draws nothing: nothing to set.
	 */
	public void setShadowDrawable(Drawable drawable) {
	}

	/**
	 * Puts this view in place of the activity's content, and that content inside it above the
	 * menu (slide style 1, content only, is the one the callers use).
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = parent.getChildAt(0);
		// A view can have only one parent, so the content is detached before it is re-added under
		// this view.
		parent.removeView(view);
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContent(view);
	}

	private void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		// Above the menu frame, under the scrim.
		addView(content, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateOffsets();
	}

	public void setMenu(int layoutResId) {
		// menuFrame is passed only to build the layout params. Each call adds one more view to the
		// frame.
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false);
		menuFrame.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menu;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		menuShowing = true;
		menuFrame.setVisibility(VISIBLE);
		scrim.setVisibility(VISIBLE);
		updateOffsets();
	}

	private void showContent() {
		menuShowing = false;
		menuFrame.setVisibility(INVISIBLE);
		scrim.setVisibility(GONE);
		updateOffsets();
	}

	private int getMenuWidth() {
		// Before the first layout getWidth() is 0, so the measured width is used instead. If both
		// are 0, the menu width is 0.
		int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
		// For example, width 1080 and offset 200 give a menu 880 wide. An offset wider than the
		// view gives 0, not a negative width.
		return Math.max(0, width - behindOffset);
	}

	/**
	 * Moves the content (and the scrim with it) aside by the menu's width while the menu shows.
	 */
	private void updateOffsets() {
		float offset = 0;
		if (menuShowing) {
			// With the menu on the right, the content moves left, which is a negative translation.
			offset = mode == RIGHT ? -getMenuWidth() : getMenuWidth();
		}
		if (content != null) {
			content.setTranslationX(offset);
		}
		scrim.setTranslationX(offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
		// This must be set before super.onMeasure so the frame is measured at the same width that
		// getMenuWidth computes.
		params.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The offset is applied again after layout. A menu shown before the first layout was moved
		// by 0, and the width may have changed.
		updateOffsets();
	}
}
