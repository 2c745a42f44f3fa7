/*
 * Confirmation screen shown after an error report; its back button finishes it.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelrinor.util._AbstractActivity;

/**
 * 报错已提交的确认页
 */
public class ErrorResultActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_error_result);

		cQuery.id(R.id.scr_error_result_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
