/*
 * One-to-one chat through the Easemob chat SDK with the user given by the "userId" extra. onResume
 * redraws the whole conversation each time the screen returns, and a successful send redraws it
 * again on the UI thread. Messages from userId are labelled with the "username" extra and all
 * others as the local user.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.pelrinor.util._AbstractActivity;

import java.util.ArrayList;

/**
 * 与一位用户的单聊（环信）：extras "userId"（聊天账号即用户 id）、"username"、"avatar"
 */
public class ChatActivity extends _AbstractActivity {

	/**
	 * Used both as the conversation key and as the message recipient.
	 */
	private String userId;
	private String username;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_chat);
		userId = getIntent().getStringExtra("userId");
		username = getIntent().getStringExtra("username");

		cQuery.id(R.id.scr3_chat_name).text(username);
		cQuery.id(R.id.scr3_chat_avatar).image(getIntent().getStringExtra("avatar"));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		cQuery.id(R.id.scr3_chat_list).adapter(adapter);
		cQuery.id(R.id.scr3_chat_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr3_chat_send).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showMessages();
	}

	/** 显示会话的全部消息，并标为已读 */
	private void showMessages() {
		EMConversation conversation = EMChatManager.getInstance().getConversation(userId);
		// The list is cleared before the null check, so a missing conversation shows no rows.
		adapter.clear();
		if (conversation == null)
			return;
		// A message whose sender equals userId gets the other user's name; any other sender is
		// labelled as "me".
		for (EMMessage message : conversation.getAllMessages())
			adapter.add((userId.equals(message.getFrom()) ? username : getString(R.string.scr3_chat_me)) + "：" + message.getText());
		// Unread count is reset after each redraw, so every visit or successful send marks the
		// conversation as read.
		conversation.resetUnreadMsgCount();
	}

	private void send() {
		final String text = cQuery.id(R.id.scr3_chat_input).getText().toString().trim();
		// Blank input is ignored without a message.
		if (text.equals(""))
			return;
		EMChatManager.getInstance().sendMessage(EMMessage.createTxtSendMessage(text, userId), new EMCallBack() {
			@Override
			public void onSuccess() {
				// View updates from the SDK callbacks are posted through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The input is cleared only on success; after an error the text stays for
						// another try.
						cQuery.id(R.id.scr3_chat_input).text("");
						showMessages();
					}
				});
			}

			@Override
			public void onError(int code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, getString(R.string.scr3_chat_failed) + message, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}
}
