/*
 * Shows a list dialog with a title line whose rows come from a caller's adapter. Each setter
 * returns the dialog for chaining before show().
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drameto.snack.R;

/**
 * 自定义菜单选择列表对话框
 *
 */
public class CustomPopupList extends Dialog {
	
	/**
	 * The layout is set here so title and adapter can be called right after construction.
	 */
	public CustomPopupList(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_popup_list);
	}
	
	/**
	 * 设置title内容
	 * @param content
	 * @return
	 */
	public CustomPopupList title(CharSequence content) {
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(content);
		return this;
	}
	
	/**
	 * 设置title内容
	 * @param contentId
	 * @return
	 */
	public CustomPopupList title(int contentId) {
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		// contentId must be a string resource id, since TextView.setText(int) looks it up in the
		// app resources.
		txtTitle.setText(contentId);
		return this;
	}
	
	/**
	 * 设置popup菜单是否允许取消
	 * @param cancelable
	 * @return
	 */
	public CustomPopupList cancelable(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}
	
	/**
	 * 设置适配器
	 * @param adapter
	 * @return
	 */
	public CustomPopupList adapter(BaseAdapter adapter) {
		ListView lvDialog = (ListView)findViewById(R.id.lvDialog);
		// Replaces any earlier adapter. No item click listener is set on the list in this class.
		lvDialog.setAdapter(adapter);
		return this;
	}
}
