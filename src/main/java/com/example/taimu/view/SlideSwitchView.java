package com.example.taimu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An on/off switch. A tap does not change the state: it asks the listener, toggleToOn when the
 * switch is off and toggleToOff when it is on, and the listener decides (usually after asking the
 * server) by calling setOpened. A disabled switch ignores taps.
 */
public class SlideSwitchView extends View {
	private static final int OPENED_COLOR = Color.rgb(76, 217, 100);
	private static final int CLOSED_COLOR = Color.rgb(204, 204, 204);

	private boolean opened = false;
	private OnStateChangedListener listener;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlideSwitchView(Context context) {
		this(context, null);
	}

	public SlideSwitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
		invalidate();
	}

	public boolean isOpened() {
		return opened;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invalidate();
	}

	@Override
	public boolean performClick() {
		// performClick can be called directly, so the enabled check is made here as well as by the
		// touch handling.
		if (!isEnabled()) {
			return false;
		}
		// The View implementation runs any OnClickListener and the click feedback before the
		// listener is asked.
		super.performClick();
		if (listener != null) {
			if (opened) {
				listener.toggleToOff(this);
			} else {
				listener.toggleToOn(this);
			}
		}
		// A tap counts as handled even when no listener is set.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
				getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
				getResources().getDisplayMetrics());
		// The 52 x 30 dp default plus padding, cut down when the parent offers less. At density
		// 2.0 that is 104 x 60 px before padding.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float height = bottom - top;
		// Padding that leaves no room means nothing is drawn.
		if (right <= left || height <= 0) {
			return;
		}
		// Disabled switches are drawn at 110/255, a little under half opacity.
		int alpha = isEnabled() ? 255 : 110;

		// track
		paint.setColor(opened ? OPENED_COLOR : CLOSED_COLOR);
		// setColor also sets the paint's alpha from the colour, so the alpha has to be set after
		// it.
		paint.setAlpha(alpha);
		rect.set(left, top, right, bottom);
		// A corner radius of half the height makes both ends semicircles.
		canvas.drawRoundRect(rect, height / 2, height / 2, paint);

		// thumb: at the right end when on, at the left end when off
		float radius = height / 2 - height / 15;
		float cx = opened ? right - height / 2 : left + height / 2;
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
		canvas.drawCircle(cx, top + height / 2, radius, paint);
	}

	/**
	 * Asked by a tap; the switch's state is unchanged when these are called.
	 */
	public interface OnStateChangedListener {
		void toggleToOn(View view);

		void toggleToOff(View view);
	}
}
