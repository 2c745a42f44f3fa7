/*
 * Shows a cancelable dialog for entering a phone number and an SMS code, with Cancel, Send and Get
 * Code buttons. Unlike the other send dialogs here, Send does not dismiss. It passes the phone,
 * the code and the dialog itself to the listener, which decides when to close it. Get Code first
 * checks for an empty phone, then hands the phone and the pressed button to the listener.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.drameto.snack.R;

/**
 * 未绑定手机号时候的发送约会对话框
 *
 */
public class CustomDateApplyPopupUnbound extends Dialog {
	private Context mContext;
	public SharedPreferences sharedPreferences;
	

	
	/**
	 * 发送约会对话框按钮点击监听器
	 *
	 */
	public interface onSendClickListener {
		/**
		 * 发送按钮点击接口
		 * @param phone
		 * @param code
		 * @param dialog
		 */
		public void onSendClick(String phone,String code,Dialog dialog);
		
		/*
		 * 获取验证码事件
		 */
		public void onGetSMSCodeClick(String phone,View v);
	}
	
	public CustomDateApplyPopupUnbound(Context context, onSendClickListener sendListener) {
		super(context, R.style.FriendAuthorizationPopup);
		mContext = context;
		
		setContentView(R.layout.custom_date_apply_popup_unbound);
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
				// The dialog itself is passed along, so the listener can dismiss it only after the
				// code checks out; otherwise it stays open.
				sendListener.onSendClick(((EditText)findViewById(R.id.etPhone)).getText().toString(),((EditText)findViewById(R.id.etValidCode)).getText().toString(),CustomDateApplyPopupUnbound.this);
				
			}
		});
		
		
		//设置获取验证码按钮点击事件
		findViewById(R.id.btnGetSMSCode).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; any non-empty text, whatever its format, goes
				// straight to the listener.
				if(((EditText)findViewById(R.id.etPhone)).getText().length()==0){
					// A new one-button alert built on mContext reports the empty field. Its OK
					// listener does nothing, and CustomPopupDialog's wrapper dismisses that alert.
					new CustomPopupDialog(mContext)
					.setContent(mContext.getString(R.string.login_input_null))
					.setFirstButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					})
					.show();
					
					
					
				}else{
					// The pressed button view v is handed over together with the phone text.
					sendListener.onGetSMSCodeClick(((EditText)findViewById(R.id.etPhone)).getText().toString(),v);
				}

			}
		});
	}	
}
