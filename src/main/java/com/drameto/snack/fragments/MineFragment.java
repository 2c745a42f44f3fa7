/*
 * Builds the "mine" screen. It inflates the layout and binds it to a PelrinorQuery kept in cQuery.
 * It shows the logged-in user's nickname, then wires four rows to open the diary, mall, level
 * explanation and settings activities. Nothing is loaded or stored here; every tap just starts
 * another activity from the hosting one.
 */
package com.drameto.snack.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.drameto.snack.MallActivity;
import com.drameto.snack.MyDiaryActivity;
import com.drameto.snack.R;
import com.drameto.snack.SettingsActivity;
import com.drameto.snack.UserLevelExplainActivty;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.UmengFragment;

/**
 * 我的：我的日记、积分商城、我的等级、设置
 */
public class MineFragment extends UmengFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vMine = inflater.inflate(R.layout.scr_mine, container, false);
		// cQuery is replaced on every onCreateView, so after the view is rebuilt it works on the
		// new view.
		cQuery = new PelrinorQuery(getActivity(), vMine);

		// userInfo is null while logged out; the name view then keeps whatever text the layout
		// gives it.
		if (ResourceTaker.userInfo != null)
			cQuery.id(R.id.scr_mine_name).text(ResourceTaker.userInfo.nickname);
		// Each listener starts its activity from getActivity(), so a tap only works while the
		// fragment is attached to its activity.
		cQuery.id(R.id.scr_mine_diary).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyDiaryActivity.class));
			}
		});
		cQuery.id(R.id.scr_mine_mall).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MallActivity.class));
			}
		});
		cQuery.id(R.id.scr_mine_level).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UserLevelExplainActivty.class));
			}
		});
		cQuery.id(R.id.scr_mine_settings).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
			}
		});
		return vMine;
	}
}
