/*
 * Lets the user send an invitation text, built from a string resource with their nickname filled
 * in, either as an SMS or through any app that accepts plain text.
 */
package com.drameto.snack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

/**
 * 邀请好友：用短信或其他应用发送邀请
 */
public class InviteFriendActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_invite_friend);
		// With no signed-in user or no nickname, an empty string is passed so the format call
		// still gets its argument.
		final String text = getString(R.string.scr3_invite_text,
				ResourceTaker.userInfo != null && ResourceTaker.userInfo.nickname != null ? ResourceTaker.userInfo.nickname : "");

		cQuery.id(R.id.scr3_invite_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr3_invite_sms).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bare "smsto:" address opens the messaging app with no recipient, so the user
				// picks one; the text goes in the sms_body extra.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text));
			}
		});
		cQuery.id(R.id.scr3_invite_share).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The plain-text send intent is wrapped in a chooser, so the user picks the target
				// app each time.
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, text), getString(R.string.scr3_invite_title)));
			}
		});
	}
}
