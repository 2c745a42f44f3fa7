/*
 * Fragment base that reports a page start on resume and a page end on pause to the analytics
 * agent, using the concrete subclass's class name as the page name.
 */
package com.pelrinor.util;

import com.umeng.analytics.MobclickAgent;

/**
 * 各栏目Fragment的基类: 成员都来自BaseFragment, 另加友盟的页面统计
 */
public class UmengFragment extends BaseFragment {

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
