/*
 * Shows a cancelable dialog that displays a phone number as fixed text, with Cancel, Send and
 * Change Number buttons. The constructor chooses the number to show. Send hands the displayed text
 * to the listener, and Change Number calls onChangeClick. Both of these buttons then dismiss the
 * dialog.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.drameto.snack.R;
import com.drameto.snack.taker.ResourceTaker;

/**
 * 绑定手机号的发送约会对话框
 *
 */
public class CustomDateApplyPopupBound extends Dialog {
	private Context mContext;
	public SharedPreferences sharedPreferences;
	
	/**
	 * 发送约会对话框按钮点击监听器
	 *
	 */
	public interface onSendClickListener {
		/**
		 * 发送按钮点击接口
		 * @param text
		 */
		public void onSendClick(String text);
		
		/**
		 * 更换手机号按钮点击接口
		 */
		public void onChangeClick();
	}
	
	/**
	 * newphone must not be null, since equals is called on it. Either branch shows text equal to
	 * newphone; when it matches ResourceTaker.userInfo.phone, the stored value is shown instead.
	 */
	public CustomDateApplyPopupBound(String newphone,Context context, onSendClickListener sendListener) {
		super(context, R.style.FriendAuthorizationPopup);
		mContext = context;
		
		setContentView(R.layout.custom_date_apply_popup_bound);
		setCancelable(true);

		// 如果返回的手机号为外部手机 则设置txtPhone为回传手机号 
		if(!newphone.equals(ResourceTaker.userInfo.phone)){
			((TextView)findViewById(R.id.txtPhone)).setText(newphone);
		}else{
			((TextView)findViewById(R.id.txtPhone)).setText(ResourceTaker.userInfo.phone);
		}
		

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
				// Sends whatever txtPhone shows, which is the number chosen in the constructor.
				sendListener.onSendClick(((TextView)findViewById(R.id.txtPhone)).getText().toString());
				dismiss();
			}
		});
		
		//设置更换手机号按钮点击事件
		findViewById(R.id.btnChangeNumber).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This only signals the caller. The dialog closes straight away, so any follow-up
				// screen is up to the listener.
				sendListener.onChangeClick();
				dismiss();
			}
		});
	}
}
