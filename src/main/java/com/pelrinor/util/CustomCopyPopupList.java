/*
 * Shows a list dialog whose rows come from a caller-supplied adapter. Both setters return the
 * dialog, so they can be chained before show().
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.drameto.snack.R;

/**
 * 自定义菜单选择列表对话框
 *
 */
public class CustomCopyPopupList extends Dialog {
	
	public CustomCopyPopupList(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_popupcopy_list);
	}
	/**
	 * 设置popup菜单是否允许取消
	 * @param cancelable
	 * @return
	 */
	public CustomCopyPopupList cancelable(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}
	
	/**
	 * 设置适配器
	 * @param adapter
	 * @return
	 */
	public CustomCopyPopupList adapter(BaseAdapter adapter) {
		// A new adapter replaces the previous rows. This class sets no item click listener on the
		// list.
		ListView lvDialog = (ListView)findViewById(R.id.lvDialog);
		lvDialog.setAdapter(adapter);
		return this;
	}
	
}
