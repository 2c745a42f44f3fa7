/*
 * Reuses the generic text-edit layout for photo tags by setting its title and input hint, and
 * hands the trimmed, non-blank text back to the caller.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;

/**
 * 编辑照片标签的文字：返回 129 和 "textvalue"，取消返回 108
 */
public class PhotoTagEditActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr2_text_edit);
		cQuery.id(R.id.scr2_text_title).text(R.string.scr2_tag_title);
		cQuery.id(R.id.scr2_text_input).getEditText().setHint(R.string.scr2_tag_hint);

		cQuery.id(R.id.scr2_text_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This goes through onBackPressed, so the on-screen back button reports the same
				// 108 as the system key.
				onBackPressed();
			}
		});
		cQuery.id(R.id.scr2_text_done).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed before both the empty check and the returned
				// value, so "  spicy " comes back as "spicy".
				String text = cQuery.id(R.id.scr2_text_input).getText().toString().trim();
				if (text.equals("")) {
					new CustomPopupNoButton(PhotoTagEditActivity.this).setContent(R.string.scr2_tag_warning).setIcon(R.drawable.warning).show(1500);
					return;
				}
				setResult(129, new Intent().putExtra("textvalue", text));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(108);
		finish();
	}
}
