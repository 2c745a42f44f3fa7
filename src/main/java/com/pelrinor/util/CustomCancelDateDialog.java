/*
 * Shows a cancelable dialog with a message box and Cancel and Send buttons, all wired in the
 * constructor. Send hands the typed text to the caller's onSendClickListener and then dismisses.
 * Cancel calls cancel(), which never reaches that listener.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.drameto.snack.R;

/**
 * 自定义取消约会对话框
 *
 */
public class CustomCancelDateDialog extends Dialog {
	private Context mContext;
	
	/**
	 * 发送按钮点击监听器
	 *
	 */
	public interface onSendClickListener {
		/**
		 * 发送按钮点击接口
		 * @param text
		 */
		public void onSendClick(String text);
	}
	
	/**
	 * sendListener is called inside the Send handler, so it must not be null by the time Send is
	 * pressed.
	 */
	public CustomCancelDateDialog(Context context, onSendClickListener sendListener) {
		super(context, R.style.FriendAuthorizationPopup);
		mContext = context;

		setContentView(R.layout.custom_cancel_date_popup);
		setCancelable(true);
		
		//点击输入框时将其设为选中
		findViewById(R.id.etMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.etMessage).setSelected(true);
			}
		});
		
		//设置取消按钮点击事件
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		//设置发送按钮点击事件
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is read when Send is clicked, so it holds the latest edits; an empty
				// box gives an empty string.
				sendListener.onSendClick(((EditText)findViewById(R.id.etMessage)).getText().toString());
				dismiss();
			}
		});
	}
}
