/*
 * Shows the user-level explanation layout, with a back button that closes the screen and a link
 * that opens ExpDetailListActivity.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelrinor.util._AbstractActivity;

public class UserLevelExplainActivty extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlevel);
		
		cQuery.id(R.id.btnBack).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		cQuery.id(R.id.txtExpRecord).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This screen is not finished here, so back from the detail list returns to it.
				startActivity(new Intent(UserLevelExplainActivty.this,ExpDetailListActivity.class));
			}
		});
	}
}
