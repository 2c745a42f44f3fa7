package com.pelrinor.util;

import android.content.Context;
import android.util.AttributeSet;

import com.drameto.snack.tools.maxwin.view.XListView;

/**
 * <p>标题: 心情动态列表控件 </p>
 */
public class DiaryXListView extends XListView{


    /**
     * Adds nothing to XListView. The constructors mirror View's so it can be inflated from XML
     * with or without a style.
     */
    public DiaryXListView(Context context) {
        super(context);
    }

    public DiaryXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DiaryXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

   
}
