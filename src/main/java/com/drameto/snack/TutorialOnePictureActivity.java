/*
 * Shows a single-picture tutorial and marks "show_tutorials" as seen the moment it opens; its
 * entry button closes the screen and opens MainFragmentActivity.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrinor.util._AbstractActivity;

public class TutorialOnePictureActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_onpicture_activity);

		sharedPreferences.edit().putBoolean("show_tutorials", false).apply();

		cQuery.id(R.id.btnEntry).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(TutorialOnePictureActivity.this, MainFragmentActivity.class));
			}
		});
	}
}
