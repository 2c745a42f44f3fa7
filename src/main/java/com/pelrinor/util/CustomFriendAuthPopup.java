/*
 * Shows a cancelable dialog for a friend-request note, filled with the last note sent or, if none,
 * a default built from the user's nickname. Send saves the current note to SharedPreferences,
 * passes it to the listener and dismisses. The next dialog therefore starts from that saved text.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.drameto.snack.R;
import com.drameto.snack.taker.ResourceTaker;

/**
 * 自定义好友认证对话框
 *
 */
public class CustomFriendAuthPopup extends Dialog {
	private Context mContext;
	public SharedPreferences sharedPreferences;
	
	/**
	 * 自定义好友认证点击监听器
	 *
	 */
	public interface onSendClickListener {
		/**
		 * 发送按钮点击接口
		 * @param text
		 */
		public void onSendClick(String text);
	}
	
	public CustomFriendAuthPopup(Context context, onSendClickListener sendListener) {
		super(context, R.style.FriendAuthorizationPopup);
		mContext = context;
		
		setContentView(R.layout.custom_friend_auth_popup);
		setCancelable(true);
		// Notes are kept under the key add_friend in the private DishCamera preferences file. They
		// are read here and written on Send.
		sharedPreferences=mContext.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);

		//获得上次添加好友的备注信息
		String addvalue = sharedPreferences.getString("add_friend", "");
		
		//设置默认的备注信息
		if(addvalue.equals(""))
			((EditText)findViewById(R.id.edFriendAuth)).setText("我是"+ResourceTaker.userInfo.nickname);
		else 
			((EditText)findViewById(R.id.edFriendAuth)).setText(addvalue);
		
		//设置光标到最后
		((EditText)findViewById(R.id.edFriendAuth)).setSelection(((EditText)findViewById(R.id.edFriendAuth)).getText().toString().length());
		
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
				// The note is saved before the listener is called, and commit() writes it at once.
				// An empty note saves an empty string, so the next dialog falls back to the
				// nickname default.
				String textvalue=((EditText)findViewById(R.id.edFriendAuth)).getText().toString();
				SharedPreferences.Editor edit=sharedPreferences.edit();
				edit.putString("add_friend", textvalue);
				edit.commit();
				sendListener.onSendClick(((EditText)findViewById(R.id.edFriendAuth)).getText().toString());
				dismiss();
			}
		});
	}
}
