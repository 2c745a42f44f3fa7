// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): the labels of the loading header.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setRefreshingLabel(CharSequence label);
}
