/*
 * Shows the points introduction screen opened from the mall; its only behavior is a back button
 * that finishes the activity.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelrinor.util._AbstractActivity;

public class MallScoreActivity extends _AbstractActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mallscore);
		cQuery.id(R.id.btnBack).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
