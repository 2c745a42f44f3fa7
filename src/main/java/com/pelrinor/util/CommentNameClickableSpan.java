/*
 * Clickable span that draws a name in the color #ea5b44 without an underline. When tapped, it
 * opens DiaryActivity from the context given to the constructor, passing the stored id and name as
 * the user_id and user_name extras.
 */
package com.pelrinor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.drameto.snack.DiaryActivity;

public class CommentNameClickableSpan extends ClickableSpan {
	
	String name;
	int id;
	Context mContext;
	
	public CommentNameClickableSpan(String name, int id, Context context) {
		super();
		this.name = name;
		this.id = id;
		mContext = context;
	}
	
	@Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#ea5b44"));
        ds.setUnderlineText(false);
    }

	@Override
	public void onClick(View widget) {
		mContext.startActivity(new Intent(mContext, DiaryActivity.class).putExtra("user_id", id).putExtra("user_name", name));
	}

}
