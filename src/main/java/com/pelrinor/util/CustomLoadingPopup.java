/*
 * Shows a non-cancelable loading dialog with settable text and icon, and can close itself after a
 * timeout. The setters return the dialog for chaining.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.drameto.snack.R;

/**
 * 自定义加载中的对话框
 */
public class CustomLoadingPopup extends Dialog {
	private Context mContext;
	
	public CustomLoadingPopup(Context context) {
		super(context, R.style.CustomLoading);
		mContext = context;
		setContentView(R.layout.custom_popup_loading);
		// The back key cannot close it, so either the caller or show(long) must dismiss it.
		setCancelable(false);
	}
	/**
	 * 设置显示内容
	 * @param content
	 * @return
	 */
	public CustomLoadingPopup setContent(CharSequence content) {
		TextView txtTitle = (TextView)findViewById(R.id.txtContent);
		txtTitle.setText(content);
		return this;
	}
	/**
	 * 设置显示内容
	 * @param contentId
	 * @return
	 */
	public CustomLoadingPopup setContent(int contentId) {
		TextView txtTitle = (TextView)findViewById(R.id.txtContent);
		txtTitle.setText(contentId);
		return this;
	}
	/**
	 * 设置图片图标
	 * @param iconId
	 * @return
	 */
	public CustomLoadingPopup setIcon(int iconId) {
		ImageView imgIcon = (ImageView)findViewById(R.id.imgIcon);
		imgIcon.setImageResource(iconId);
		return this;
	}
	
	/**
	 * 显示对话框，并在指定时间后关闭
	 * @param timeout
	 */
	public void show(long timeout) {
		show();
		// Handler() binds to the caller's Looper, so call this from a thread that has one. After
		// timeout milliseconds dismiss() runs, even if the dialog was already closed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
				
			}
		}, timeout);
	}
	
	/**
	 * Just calls the parent; show(long) goes through this method before it schedules the dismiss.
	 */
	@Override
	public void show() {
		super.show();
	}
}
