/*
 * Lets the user pick an icon and write a caption for one page of a photo being edited, then
 * reopens PhotoEditActivity with the choice. Starting values come from the "sel_icons" and
 * "sel_comments" arrays at index "sel_page"; the icon choices are the type 1 element ids read from
 * frame_data.json. Done needs a non-blank caption and sends "sel_icon" and "comment_text", while
 * back sends the starting icon without "comment_text". Every exit copies all incoming extras
 * forward.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 给编辑中的照片选图标和文字，然后回到 PhotoEditActivity（"sel_icon", "comment_text"）
 */
public class IconChoiceActivity extends _AbstractActivity {

	/**
	 * selIcon is the current pick; oldIcon keeps the starting icon for the back path. Both are 0
	 * when no valid start value is given.
	 */
	private int selIcon, oldIcon;
	private ViewGroup iconList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr2_icon_choice);
		int page = getIntent().getIntExtra("sel_page", 0);
		int[] icons = getIntent().getIntArrayExtra("sel_icons");
		String[] comments = getIntent().getStringArrayExtra("sel_comments");
		// A missing array or out-of-range page leaves selIcon at 0 and the caption empty.
		if (icons != null && page >= 0 && page < icons.length) selIcon = icons[page];
		if (comments != null && page >= 0 && page < comments.length) cQuery.id(R.id.scr2_icon_comment).text(comments[page]);
		oldIcon = selIcon;

		iconList = (ViewGroup) findViewById(R.id.scr2_icon_list);
		for (int id : getIconIds()) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// element icons are consecutive drawable ids, as in PhotoEditActivity
			imageView.setImageResource(R.drawable.frame_element_0 + id);
			imageView.setTag(id);
			// Only the view whose id equals the starting icon begins selected.
			imageView.setSelected(id == selIcon);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the icon id; every child's selected state is redrawn so only
					// the tapped view stays marked.
					selIcon = (Integer) v.getTag();
					for (int i = 0; i < iconList.getChildCount(); i++) {
						iconList.getChildAt(i).setSelected(iconList.getChildAt(i) == v);
					}
				}
			});
			iconList.addView(imageView);
		}

		cQuery.id(R.id.scr2_icon_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cQuery.id(R.id.scr2_icon_done).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = cQuery.id(R.id.scr2_icon_comment).getText().toString().trim();
				if (comment.equals("")) {
					new CustomPopupNoButton(IconChoiceActivity.this).setContent(R.string.scr2_icon_warning).setIcon(R.drawable.warning).show(1500);
					return;
				}
				backToEdit(selIcon, comment);
			}
		});
	}

	/** the icons a frame can show: ids of the type 1 (icon) elements of frame_data.json */
	private Set<Integer> getIconIds() {
		// A LinkedHashSet drops ids repeated across pages while keeping the order of first
		// appearance.
		Set<Integer> ids = new LinkedHashSet<Integer>();
		try {
			InputStream is = getAssets().open("frame_data.json");
			// The buffer is sized by available() and filled by a single read.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			JSONArray pages = new JSONArray(new String(buffer));
			for (int i = 0; i < pages.length(); i++) {
				JSONArray elements = pages.getJSONArray(i);
				for (int j = 0; j < elements.length(); j++) {
					JSONObject element = elements.getJSONObject(j);
					if (element.getInt("type") == 1) ids.add(element.getInt("id"));
				}
			}
		} catch (Exception e) {
			// Any read or parse failure is printed and the ids collected so far are returned,
			// possibly none.
			e.printStackTrace();
		}
		return ids;
	}

	private void backToEdit(int icon, String comment) {
		// All incoming extras are copied first, then sel_icon overrides the copied value.
		Intent intent = new Intent(this, PhotoEditActivity.class).putExtras(getIntent()).putExtra("sel_icon", icon);
		// A null comment, as from the back path, leaves comment_text out.
		if (comment != null) intent.putExtra("comment_text", comment);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back restores the icon the screen opened with and discards the caption.
		backToEdit(oldIcon, null);
	}
}
