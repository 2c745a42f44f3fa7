/*
 * Shows a non-cancelable loading dialog whose icon and percentage text can be changed while it is
 * open, and which can close itself after a delay.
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
public class CustomContactLoadingPopup extends Dialog {
	private Context mContext;
	
	public CustomContactLoadingPopup(Context context) {
		super(context, R.style.CustomLoading);
		mContext = context;
		setContentView(R.layout.custom_popup_contact_loading);
		// The back key cannot close it, so the caller must dismiss it or use show(long).
		setCancelable(false);
	}
	/**
	 * 设置图片图标
	 * @param iconId
	 * @return
	 */
	public CustomContactLoadingPopup setIcon(int iconId) {
		ImageView imgIcon = (ImageView)findViewById(R.id.imgIcon);
		imgIcon.setImageResource(iconId);
		return this;
	}
	/**
	 *设置百分比
	 */
	public void setPercentage(String percentage){
		TextView txtPercentage=(TextView) findViewById(R.id.txtPercentage);
		txtPercentage.setText(percentage);
	}
	
	/**
	 * 显示对话框，并在指定时间后关闭
	 * @param timeout
	 */
	public void show(long timeout) {
		show();
		// A Handler built with no arguments binds to the calling thread's Looper, so call this
		// from a thread that has one. timeout is in milliseconds, and dismiss() runs even if the
		// dialog was closed earlier.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
				
			}
		}, timeout);
	}
	
	

	
}
