/*
 * A chainable dialog whose setters fill in views of its layout and return the same instance, so
 * calls can be strung together before show(). The layout is set in the constructor, so
 * findViewById works in every setter right away. setFirstButton shows a single button and
 * remembers its text and wrapped listener. A later setSecondButton hides that button, shows a
 * two-button row and moves the remembered text and listener onto the left button, so the first
 * call must come before the second. Every button wrapper calls the given listener, if any, then
 * dismisses the dialog.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drameto.snack.R;

public class CustomPopupBigDialog extends Dialog {

	/**
	 * Saved by setFirstButton so that setSecondButton can reuse them on the left button when it
	 * switches to the two-button row.
	 */
	private CharSequence btn1Str;
	private View.OnClickListener btn1Listener;
	private int btn1TextId;

	public CustomPopupBigDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_popup_big_dialog);
	}

	public CustomPopupBigDialog setContent(CharSequence content) {
		TextView txtTitle = (TextView) findViewById(R.id.txtMessage);
		txtTitle.setText(content);
		return this;
	}

	public CustomPopupBigDialog setContent(int contentId) {
		TextView txtTitle = (TextView) findViewById(R.id.txtMessage);
		txtTitle.setText(contentId);
		return this;
	}

	/**
	 * Showing a title also shrinks the message text to 15, which TextView.setTextSize treats as
	 * scaled pixels.
	 */
	public CustomPopupBigDialog setTitle(String tittle) {
		TextView txtTitletop = (TextView) findViewById(R.id.txtTitle);
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtMessage.setTextSize(15);
		txtTitletop.setVisibility(View.VISIBLE);
		txtTitletop.setText(tittle);
		return this;
	}

	public CustomPopupBigDialog setContentLayout(View v) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutContent);
		// Existing children are removed first, so repeated calls replace the content instead of
		// stacking views.
		layout.removeAllViews();
		layout.addView(v);
		return this;
	}

	public CustomPopupBigDialog setFirstButton(final CharSequence text, final View.OnClickListener listener) {
		Button btn = (Button) findViewById(R.id.btnOnlyOne);
		btn.setVisibility(View.VISIBLE);
		btn.setText(text);
		// The wrapper, not the caller's listener, is kept in btn1Listener, so the left button also
		// dismisses after running it.
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				dismiss();
			}
		};
		btn.setOnClickListener(onClickListener);
		btn1Str = text;
		btn1Listener = onClickListener;
		return this;
	}

	public CustomPopupBigDialog setSecondButton(CharSequence text, final View.OnClickListener listener) {
		findViewById(R.id.btnOnlyOne).setVisibility(View.GONE);
		findViewById(R.id.layoutTwoButton).setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(text);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				dismiss();
			}
		};
		btnRight.setOnClickListener(onClickListener);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		// If setFirstButton was never called, these fields are still null and the left button gets
		// no text and no listener.
		btnLeft.setText(btn1Str);
		btnLeft.setOnClickListener(btn1Listener);
		return this;
	}

	public CustomPopupBigDialog setFirstButton(int textId, final View.OnClickListener listener) {
		Button btn = (Button) findViewById(R.id.btnOnlyOne);
		btn.setVisibility(View.VISIBLE);
		btn.setText(textId);
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				dismiss();
			}
		};
		btn.setOnClickListener(onClickListener);
		btn1TextId = textId;
		btn1Listener = onClickListener;
		return this;
	}

	public CustomPopupBigDialog setSecondButton(int textId, final View.OnClickListener listener) {
		findViewById(R.id.btnOnlyOne).setVisibility(View.GONE);
		findViewById(R.id.layoutTwoButton).setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(textId);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				dismiss();
			}
		};
		btnRight.setOnClickListener(onClickListener);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		// A stored resource id takes precedence. If it is 0, the CharSequence overload was used
		// instead, so its saved text is applied.
		if (btn1TextId != 0) {
			btnLeft.setText(btn1TextId);
		} else {
			btnLeft.setText(btn1Str);
		}
		btnLeft.setOnClickListener(btn1Listener);
		return this;
	}

	public CustomPopupBigDialog setDismissListener(DialogInterface.OnDismissListener listener) {
		setOnDismissListener(listener);
		return this;
	}

	public CustomPopupBigDialog setCancel(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}
}
