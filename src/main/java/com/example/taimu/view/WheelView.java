package com.example.taimu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical number wheel: the current item sits in the middle between two lines, with up to
 * visibleItems / 2 items above and below it. A drag or a fling turns the wheel one item per item
 * height moved; a tap on an item above or below the middle makes it the current one. Every change
 * of the current item is told to the OnWheelChangedListeners.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean cyclic = false;
	private List<OnWheelChangedListener> changedListeners = new ArrayList<OnWheelChangedListener>();

	private Paint itemPaint;
	private Paint currentPaint;
	private Paint linePaint;
	private int itemHeight;

	/**
	 * How far the items are drawn away from their rest place while a drag or fling is running;
	 * positive moves them down. It stays within half an item height: beyond that the current item
	 * changes instead.
	 */
	private float scrollOffset = 0;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private int lastFlingY;

	public WheelView(Context context) {
		super(context);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		// For example, 18 sp at density 2.0 gives a 36 px text and a 79 px item height.
		itemHeight = (int) (textSize * 2.2f);

		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(Color.GRAY);

		currentPaint = new Paint(itemPaint);
		currentPaint.setColor(Color.BLACK);

		linePaint = new Paint();
		linePaint.setColor(Color.LTGRAY);
		// For example, a 36 px text gives a 2 px line, and never less than 1 px.
		linePaint.setStrokeWidth(Math.max(1, textSize / 18));

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector go on to report scrolls and flings
				// for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the old y minus the new y: a finger moving down brings the earlier
				// items in.
				scrollItems(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastFlingY = 0;
				// The fling starts at 0 with bounds far out of reach. The wheel's own limits are
				// kept by scrollItems, and each frame uses only the change since lastFlingY.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				post(flingRunnable);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// For example, a height of 395, itemHeight 79 and a tap at y 300 give round(102.5
				// / 79) = 1, the next item.
				int rows = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
				if (rows != 0) {
					int count = getItemsCount();
					int target = currentItem + rows;
					if (!cyclic) {
						// A cyclic wheel passes out-of-range targets on, and setCurrentItem wraps
						// them.
						target = Math.max(0, Math.min(count - 1, target));
					}
					setCurrentItem(target);
				}
				return true;
			}
		});
	}

	private final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				scrollItems(y - lastFlingY);
				lastFlingY = y;
			}
			// Checked after the last step, so the final movement is applied before the items snap
			// back.
			if (scroller.isFinished()) {
				settle();
			} else {
				postOnAnimation(this);
			}
		}
	};

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter adapter (for example the days of February) keeps the current item inside it;
		// this is not a change the listeners are told about.
		int count = getItemsCount();
		// An empty adapter leaves currentItem as it was.
		if (count > 0 && currentItem >= count) {
			currentItem = count - 1;
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangedListener(OnWheelChangedListener listener) {
		changedListeners.add(listener);
	}

	/**
	 * An index outside the adapter wraps round on a cyclic wheel and is ignored otherwise. The
	 * listeners hear of it only when the current item really changes.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Wraps negatives too. With count 12, -1 gives (-1 % 12 + 12) % 12 = 11, and 13 gives
			// 1.
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Listeners are told in the order they were added, before the redraw is requested.
			for (OnWheelChangedListener listener : changedListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/**
	 * Moves to the item delta places away. Returns false when a non-cyclic wheel has no such item.
	 */
	private boolean moveBy(int delta) {
		int count = getItemsCount();
		int target = currentItem + delta;
		if (count == 0 || (!cyclic && (target < 0 || target >= count))) {
			return false;
		}
		setCurrentItem(target);
		return true;
	}

	private void scrollItems(float dy) {
		scrollOffset += dy;
		// Each whole item moved turns the wheel by one. For example, with itemHeight 80 an offset
		// of 130 moves up one item and leaves 50. A non-cyclic wheel stops turning at its end.
		while (scrollOffset > itemHeight / 2f && moveBy(-1)) {
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2f && moveBy(1)) {
			scrollOffset += itemHeight;
		}
		// A non-cyclic wheel does not turn past its first or last item.
		if (!cyclic && ((currentItem == 0 && scrollOffset > 0)
				|| (currentItem == getItemsCount() - 1 && scrollOffset < 0))) {
			scrollOffset = 0;
		}
		invalidate();
	}

	/**
	 * Puts the current item back in the middle after a drag or fling.
	 */
	private void settle() {
		// Snaps back with no animation, and any leftover offset under half an item is dropped.
		scrollOffset = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch stops a running fling, so the finger takes hold of the wheel.
			scroller.forceFinished(true);
			removeCallbacks(flingRunnable);
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the vertical drag away from the wheel.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// While a fling is still running, flingRunnable settles the wheel when it ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			settle();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int textWidth = 0;
		int count = getItemsCount();
		if (count > 0) {
			// Only the first and last items are measured, and the wider of the two is taken.
			// itemHeight adds room on both sides.
			textWidth = (int) Math.max(currentPaint.measureText(adapter.getItem(0)),
					currentPaint.measureText(adapter.getItem(count - 1)));
		}
		int width = textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		Paint.FontMetrics metrics = itemPaint.getFontMetrics();
		// Moves the baseline so each text is centred on its row's y.
		float baselineShift = -(metrics.ascent + metrics.descent) / 2;
		// One item more on each side than fits, so the edges are filled while the wheel turns.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			// A non-cyclic wheel leaves rows past its ends blank.
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			float y = centerY + i * itemHeight + scrollOffset;
			canvas.drawText(adapter.getItem(index), centerX, y + baselineShift,
					i == 0 ? currentPaint : itemPaint);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}
}
