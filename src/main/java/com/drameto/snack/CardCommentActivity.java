/*
 * Edits a card's comment text held in the locally saved draft. onCreate loads the draft through
 * Utils.getDraft and prefills the input. Done saves the trimmed text back and returns RESULT_OK,
 * while back finishes without saving or setting a result.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;

import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Draft;
import com.drameto.snack.tools.Utils;

/**
 * 写卡片的评价：存进草稿（Draft.ownercomment）后返回 RESULT_OK
 */
public class CardCommentActivity extends _AbstractActivity {

	private Draft draft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr2_text_edit);
		draft = Utils.getDraft(this);
		cQuery.id(R.id.scr2_text_title).text(R.string.scr2_comment_title);
		cQuery.id(R.id.scr2_text_input).text(draft.ownercomment).getEditText().setHint(R.string.scr2_comment_hint);

		cQuery.id(R.id.scr2_text_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr2_text_done).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = cQuery.id(R.id.scr2_text_input).getText().toString().trim();
				// Blank text after trimming shows a warning popup for 1500 ms and keeps the screen
				// open.
				if (comment.equals("")) {
					new CustomPopupNoButton(CardCommentActivity.this).setContent(R.string.scr2_comment_warning).setIcon(R.drawable.warning).show(1500);
					return;
				}
				// The draft is changed in memory and saved before the result is set.
				draft.ownercomment = comment;
				Utils.saveDraft(CardCommentActivity.this, draft);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
