/*
 * Shows a cancelable dialog with a phone field and Cancel and Send buttons. Send passes the
 * field's current text to the caller's listener and then dismisses. setPhone can fill the field in
 * advance.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.drameto.snack.R;

/**
 * 自定义发送约会对话框
 *
 */
public class CustomDateApplyPopup extends Dialog {
	private Context mContext;
	public SharedPreferences sharedPreferences;

	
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
	
	public CustomDateApplyPopup(Context context, onSendClickListener sendListener) {
		super(context, R.style.FriendAuthorizationPopup);
		mContext = context;
		
		setContentView(R.layout.custom_date_apply_popup);
		setCancelable(true);
		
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
				sendListener.onSendClick(((EditText)findViewById(R.id.etPhone)).getText().toString());
				dismiss();
			}
		});
	}
	
	/**
	 * Fills the field in advance. For an 11-digit phone the cursor goes to index 11, just after
	 * the last digit. The check skips setSelection when the phone is null or empty.
	 */
	public CustomDateApplyPopup setPhone(String phone) {
		((EditText)findViewById(R.id.etPhone)).setText(phone);

		//设置光标到最后
		if(null!=phone&&!phone.equals(""))
			((EditText)findViewById(R.id.etPhone)).setSelection(phone.length());
		
		return this;
	}
}
