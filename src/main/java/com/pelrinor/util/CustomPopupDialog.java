/*
 * Builds an alert dialog from a fixed layout, filled in through chained setters that each return
 * the dialog. The message, the optional title and a replaceable body are written straight into the
 * layout's views. Buttons work in two modes. setFirstButton shows one button and records its label
 * and wrapped listener. A later setSecondButton hides it, shows a two-button row and reuses the
 * recorded values for the left button. Every button listener is wrapped so the dialog dismisses
 * itself after the caller's listener runs.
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

/**
 * 自定义提醒对话框
 */
public class CustomPopupDialog extends Dialog {
	private CharSequence btn1Str;				//第一个按钮的名称，设置第二个按钮时用作左侧按钮名称
	private View.OnClickListener btn1Listener;		//第一个按钮的监听器，设置第二个按钮时用作左侧按钮监听器
	
	/**
	 * Label resource id recorded by the int overload of setFirstButton for the int overload of
	 * setSecondButton; it stays 0 until then.
	 */
	private int btn1TextId;
	
	public CustomPopupDialog(Context context) {
		super(context, R.style.CustomDialog);
		// The layout is set here so every setter can find its views straight after construction.
		setContentView(R.layout.custom_popup_dialog);
		
		
	}
	
	/**
	 * 设置显示内容
	 * @param content
	 * @return
	 */
	public CustomPopupDialog setContent(CharSequence content) {
		TextView txtTitle = (TextView)findViewById(R.id.txtMessage);
		txtTitle.setText(content);
		return this;
	}
	/**
	 * 设置显示内容
	 * @param contentId
	 * @return
	 */
	public CustomPopupDialog setContent(int contentId) {
		TextView txtTitle = (TextView)findViewById(R.id.txtMessage);
		txtTitle.setText(contentId);
		return this;
	}
	
	/**
	 *设置title
	 * */
	public CustomPopupDialog setTitle(String tittle){
		TextView txtTitletop=(TextView) findViewById(R.id.txtTitle);
		TextView txt=(TextView) findViewById(R.id.txtMessage);
		txt.setTextSize(15);
		txtTitletop.setVisibility(View.VISIBLE);
		txtTitletop.setText(tittle);
		return this;
		
	}
	/**
	 * 设置主界面内容
	 * @param v
	 * @return
	 */
	public CustomPopupDialog setContentLayout(View v) {
		LinearLayout layout = (LinearLayout)findViewById(R.id.layoutContent);
		// Clearing first makes a repeat call replace the body rather than add to it.
		layout.removeAllViews();
		layout.addView(v);
		return this;
	}
	
	/**
	 * 设置按钮名称
	 * 当没有第二个按钮的时候调用该方法填充群布局
	 * 两个按钮时调用setSecondButton
	 * @param text
	 * @param listener
	 * @return
	 */
	public CustomPopupDialog setFirstButton(CharSequence text, final View.OnClickListener listener) {
		Button btn = (Button)findViewById(R.id.btnOnlyOne);
		btn.setVisibility(View.VISIBLE);
		btn.setText(text);
		// Wrapping lets a null listener still give a button that just closes the dialog.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClick(v);
				dismiss();
			}
		};
		btn.setOnClickListener(onClickListener);
		// Kept so setSecondButton can move this label and its dismissing listener to the left
		// button.
		btn1Str = text;
		btn1Listener = onClickListener;
		return this;
	}
	/**
	 * 设置按钮名称
	 * @param text
	 * @return
	 */
	public CustomPopupDialog setSecondButton(CharSequence text, final View.OnClickListener listener) {
		// Call setFirstButton first, or the left button gets null text and a null listener from
		// btn1Str and btn1Listener.
		findViewById(R.id.btnOnlyOne).setVisibility(View.GONE);
		findViewById(R.id.layoutTwoButton).setVisibility(View.VISIBLE);
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setText(text);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClick(v);
				dismiss();
			}
		};
		btnRight.setOnClickListener(onClickListener);
		
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setText(btn1Str);
		btnLeft.setOnClickListener(btn1Listener);
		return this;
	}
	
	/**
	 * Takes a string resource id and records it in btn1TextId rather than btn1Str.
	 */
	public CustomPopupDialog setFirstButton(int textId, final View.OnClickListener listener) {
		Button btn = (Button)findViewById(R.id.btnOnlyOne);
		btn.setVisibility(View.VISIBLE);
		btn.setText(textId);
	
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClick(v);
				dismiss();
			}
		};
		btn.setOnClickListener(onClickListener);
		btn1TextId = textId;
		btn1Listener = onClickListener;
		return this;
	}
	
	
	/**
	 * The left button reads btn1TextId, which only the int overload of setFirstButton sets, so use
	 * the int overloads as a pair.
	 */
	public CustomPopupDialog setSecondButton(int textId, final View.OnClickListener listener) {
		findViewById(R.id.btnOnlyOne).setVisibility(View.GONE);
		findViewById(R.id.layoutTwoButton).setVisibility(View.VISIBLE);
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setText(textId);
	
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClick(v);
				dismiss();
			}
		};
		btnRight.setOnClickListener(onClickListener);
		
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setText(btn1TextId);
		btnLeft.setOnClickListener(btn1Listener);
		return this;
	}
	
	/**
	 * 设置dialog消失监听器
	 * @param listener
	 * @return
	 */
	public CustomPopupDialog setDismissListener(DialogInterface.OnDismissListener listener) {
		setOnDismissListener(listener);
		return this;
	}
	
	/**
	 * 设置通过按键是否可以取消
	 * @param cancelable
	 * @return
	 */
	public CustomPopupDialog setCancel(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}
}
