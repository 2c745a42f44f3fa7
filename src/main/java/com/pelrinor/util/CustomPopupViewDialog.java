package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drameto.snack.R;

/**
 * Dialog with a title and a caller-supplied content view. Every setter returns this so calls can
 * be chained.
 */
public class CustomPopupViewDialog extends Dialog{

	public CustomPopupViewDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_popup_view_dialog);
	}
	
	public CustomPopupViewDialog title(CharSequence content){
		TextView txtTitle = (TextView)findViewById(R.id.dialog_title);
		txtTitle.setText(content);
		return this;
	}
	
	public CustomPopupViewDialog title(int contentId){
		TextView txtTitle = (TextView)findViewById(R.id.dialog_title);
		txtTitle.setText(contentId);
		return this;
	}
	
	public CustomPopupViewDialog cancelable(boolean cancelable){
		this.setCancelable(cancelable);
		return this;
	}
	
	/**
	 * The container is cleared first so repeated calls replace the content instead of stacking it.
	 * The view must not already have a parent, or addView throws.
	 */
	public CustomPopupViewDialog view(View view){
		((ViewGroup)findViewById(R.id.layoutContent)).removeAllViews();
		((ViewGroup)findViewById(R.id.layoutContent)).addView(view);
		return this;
	}

}
