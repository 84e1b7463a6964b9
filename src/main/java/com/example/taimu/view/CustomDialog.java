/*
 * Builds a dialog in code. CustomDialogBuilder collects the title, message, visibilities, button
 * texts and listeners. create then assembles a white vertical panel holding the title, message,
 * password field and a button row, and sets it as the dialog's content. The password field carries
 * the id R.id.edittext, so it can be found on the dialog by id.
 */
package com.example.taimu.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.taimu.R;

/**
 * A dialog with a title, a message, a password field (R.id.edittext, hidden unless asked for) and
 * two buttons. Built by CustomDialogBuilder.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Each setter stores a value and returns the builder for chaining; nothing is built until
	 * create, so setter calls made later do not change a dialog that already exists.
	 */
	public static class CustomDialogBuilder {
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private int messageVisibility = View.VISIBLE;
		private int editTextVisibility = View.GONE;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;

		public CustomDialogBuilder(Context context) {
			this.context = context;
		}

		public CustomDialogBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public CustomDialogBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/**
		 * View.VISIBLE, View.INVISIBLE or View.GONE for the message text.
		 */
		public CustomDialogBuilder setMessageVisibility(int visibility) {
			this.messageVisibility = visibility;
			return this;
		}

		/**
		 * View.VISIBLE shows the password field R.id.edittext; it is GONE by default.
		 */
		public CustomDialogBuilder setEditTextVisibility(int visibility) {
			this.editTextVisibility = visibility;
			return this;
		}

		/**
		 * The listener gets the dialog and DialogInterface.BUTTON_POSITIVE and dismisses the
		 * dialog itself when it wants to; with a null listener the button just dismisses it.
		 */
		public CustomDialogBuilder setPositiveButton(CharSequence text,
				DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * As setPositiveButton, with DialogInterface.BUTTON_NEGATIVE.
		 */
		public CustomDialogBuilder setNegativeButton(CharSequence text,
				DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			// Created before any view so that the button handlers can capture it.
			final CustomDialog dialog = new CustomDialog(context);
			// Must come before setContentView, because a window feature cannot be requested after
			// content is added; it removes the platform title bar so only the built title shows.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// dp converts density-independent pixels to pixels; at density 2.0, 16 becomes 32.
			int padding = dp(16);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			// The bottom padding is 8 dp, half the 16 dp on the other sides.
			root.setPadding(padding, padding, padding, dp(8));
			// Keeps the panel at least 280 dp wide, even with short texts.
			root.setMinimumWidth(dp(280));

			TextView titleView = new TextView(context);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setTextColor(Color.BLACK);
			titleView.setText(title);
			// Only a null title hides the title view.
			titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
			root.addView(titleView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView messageView = new TextView(context);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			messageView.setTextColor(Color.DKGRAY);
			messageView.setText(message);
			messageView.setVisibility(messageVisibility);
			LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The message, field and button row each sit 12 dp below the element before them; a
			// GONE element takes no space, margin included.
			messageParams.topMargin = dp(12);
			root.addView(messageView, messageParams);

			EditText editText = new EditText(context);
			editText.setId(R.id.edittext);
			editText.setSingleLine(true);
			// The password variation masks the typed characters.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setHint("请输入登录密码");
			editText.setVisibility(editTextVisibility);
			LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			editParams.topMargin = dp(12);
			root.addView(editText, editParams);

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonsParams.topMargin = dp(12);
			root.addView(buttons, buttonsParams);

			// The negative button is added first, so it sits left of the positive button.
			addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);

			// The panel becomes the dialog's whole content; the dialog is returned unshown, so the
			// caller must call show.
			dialog.setContentView(root);
			return dialog;
		}

		private void addButton(final CustomDialog dialog, LinearLayout buttons, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text skips the button entirely, so the row may hold one button or none.
			if (text == null) {
				return;
			}
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			// A width of 0 with weight 1 shares the row equally, so two buttons each take half.
			buttons.addView(button, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		private int dp(float value) {
			// applyDimension returns a float and the cast truncates it: 12 dp at density 1.5 gives
			// 18, and 8 dp at 1.33 gives 10.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
					context.getResources().getDisplayMetrics());
		}
	}
}
