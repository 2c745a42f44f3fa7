// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library, with the app's local setShowHeader()):
// a ListView with a loading label as its header; setShowHeader() shows it, the next change of the list's data hides it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Extends ListView itself and has no pull gesture, so dragging never starts a refresh, unlike the
 * library, whose view wraps a ListView and refreshes when pulled.
 */
public class PullToRefreshListView extends ListView {
    private final TextView loadingLabel;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingLabel = new TextView(context);
        loadingLabel.setText("Loading...");
        loadingLabel.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        loadingLabel.setPadding(padding, padding, padding, padding);
        loadingLabel.setVisibility(View.GONE);
        FrameLayout header = new FrameLayout(context);
        header.addView(loadingLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setRefreshingLabel(CharSequence label) {
                loadingLabel.setText(label);
            }
        };
    }

    public void setShowHeader() {
        loadingLabel.setVisibility(View.VISIBLE);
        setSelection(0);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    loadingLabel.setVisibility(View.GONE);
                }
            });
    }
}
