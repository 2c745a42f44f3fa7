package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.drameto.snack.R;

/**
 * Popup with no buttons. It closes through show(long)'s timer or the usual back and outside-touch
 * paths.
 */
public class CustomPopupNoButton extends Dialog{
	private CustomPopupListener listener;

	public CustomPopupNoButton(Context context) {
		super(context, R.style.CustomPopupNoButton);
		
		setContentView(R.layout.custom_popup_with_no_button);
	}
	
	/**
	 * The type argument is never read. This constructor only selects the hint layout, which must
	 * still hold the ids the setters look up.
	 */
	public CustomPopupNoButton(Context context,int type){
		super(context,R.style.CustomPopupNoButton);
		setContentView(R.layout.custiom_hint_popup_with_no_button);
	}
	
	public CustomPopupNoButton setContent(CharSequence content){
		TextView txtTitle = (TextView)findViewById(R.id.txtContent);
		txtTitle.setText(content);
		return this;
	}
	public CustomPopupNoButton setContent(CharSequence contenttitle,CharSequence content){
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(contenttitle);
		TextView txtContel = (TextView)findViewById(R.id.txtContent);
		txtContel.setText(content);
		return this;
	}

	public CustomPopupNoButton setContent(int contentId){
		TextView txtTitle = (TextView)findViewById(R.id.txtContent);
		txtTitle.setText(contentId);
		return this;
	}
	public CustomPopupNoButton setIcon(int iconId){
		ImageView imgIcon = (ImageView)findViewById(R.id.imgIcon);
		imgIcon.setImageResource(iconId);
		return this;
	}
	/**
	 * 
	 * @param timeout 以毫秒为单位
	 */
	public CustomPopupNoButton show(long timeout){
		// The dialog is shown before the timer is posted, so the timeout counts from display. new
		// Handler() binds to the calling thread's looper, so call this from such a thread.
		show();
		new Handler().postDelayed(new Runnable() {			
			@Override
			public void run() {
				// This runs even if the dialog was already closed, so onDismiss still fires once
				// the timeout ends. The listener is read at that moment, so one set after
				// show(long) is used.
				CustomPopupNoButton.this.dismiss();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		}, timeout);
		return this;
	}
	
	public CustomPopupNoButton setListener(CustomPopupListener listener){
		this.listener = listener;
		return this;
	}
	public interface CustomPopupListener{
		void onDismiss();
	}
}
