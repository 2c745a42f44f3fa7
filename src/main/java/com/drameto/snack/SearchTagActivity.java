/*
 * Shows the current search city's tags in a multi-choice list, with the selected ones first and
 * checked. Save writes them back in a new order and returns the city code. List rows and the tags
 * list match by position, which is how save reads each row's check mark.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drameto.snack.db.SearchTag;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

import java.util.ArrayList;

/**
 * 管理搜索标签：勾选要在搜索页显示的标签（当前搜索城市的 SearchTagsv2），保存后返回 250
 */
public class SearchTagActivity extends _AbstractActivity {

	private String cityCode;
	private ArrayList<SearchTag> tags = new ArrayList<SearchTag>();
	private ListView tagList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_search_tag);

		// 与搜索页取标签的城市相同
		if (!ResourceTaker.searchcode.equals("") || ResourceTaker.MY_LOCATION == null)
			cityCode = ResourceTaker.searchcode;
		else
			cityCode = ResourceTaker.MY_LOCATION.cityCode;

		// The city matches the one the search page uses: e.g. an empty searchcode with a known
		// location takes the location's city code, while a non-empty searchcode always wins.
		ResourceTaker taker = new ResourceTaker(this);
		// Selected tags (flag 1) load first, so their count tells how many leading rows start
		// checked.
		tags.addAll(taker.getSearchTagsV2(cityCode, 1));
		int selectedCount = tags.size();
		tags.addAll(taker.getSearchTagsV2(cityCode, 0));

		ArrayList<String> names = new ArrayList<String>();
		for (SearchTag tag : tags)
			names.add(tag.name);
		tagList = cQuery.id(R.id.scr3_search_tag_list).getListView();
		tagList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		tagList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		// Only the first selectedCount rows start checked, e.g. 3 selected tags out of 8 check
		// rows 0 to 2.
		for (int i = 0; i < selectedCount; i++)
			tagList.setItemChecked(i, true);

		cQuery.id(R.id.scr3_search_tag_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr3_search_tag_save).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** 已勾选的排在前面，写回该城市的标签 */
	private void save() {
		ArrayList<SearchTag> sorted = new ArrayList<SearchTag>();
		ArrayList<SearchTag> unselected = new ArrayList<SearchTag>();
		for (int i = 0; i < tags.size(); i++) {
			SearchTag tag = tags.get(i);
			// Each tag's check state is written into the tag, and the tag joins the selected or
			// unselected group.
			tag.selected = tagList.isItemChecked(i) ? 1 : 0;
			(tag.selected == 1 ? sorted : unselected).add(tag);
		}
		// At least one tag must stay selected; otherwise nothing is saved and the screen stays
		// open.
		if (sorted.size() == 0) {
			Toast.makeText(this, R.string.scr3_search_tag_none, Toast.LENGTH_SHORT).show();
			return;
		}
		sorted.addAll(unselected);
		// Selected tags keep their list order ahead of the rest: checking A and C in A, B, C gives
		// orderId A=0, C=1, B=2.
		for (int i = 0; i < sorted.size(); i++)
			sorted.get(i).orderId = i;
		new ResourceTaker(this).addSearchtagv2(cityCode, sorted);
		// The main screen handles result 250 with sel_code as a city choice.
		setResult(250, new Intent().putExtra("sel_code", cityCode));
		finish();
	}
}
