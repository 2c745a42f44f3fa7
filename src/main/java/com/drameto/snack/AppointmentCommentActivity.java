/*
 * Shows a date's comments and posts new comments or replies. loadComments clears the list and load
 * fetches pages one after another, appending to comments; only when the last page arrives does it
 * copy comments into shown and refill the adapter. Row taps read from shown, so positions match
 * the rows on screen even while a reload is running. A successful post sets result 120, clears the
 * reply target and reloads from page one.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.data.DateComment;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 约局的评论："DateId" 的评论列表，发表评论（点一条评论即回复其作者）；发表过评论时返回 120
 */
public class AppointmentCommentActivity extends _AbstractActivity {

	/**
	 * 0 when the "DateId" extra is missing.
	 */
	private int dateId;
	/**
	 * Accumulates across pages during one load and is displayed only after the last page.
	 */
	private List<DateComment> comments = new ArrayList<DateComment>();
	/**
	 * Snapshot matching the adapter's rows; the item click handler indexes into it.
	 */
	private List<DateComment> shown = new ArrayList<DateComment>();
	private ArrayAdapter<String> adapter;
	/**
	 * Comment being replied to; null means a plain comment. Set by tapping a row and cleared after
	 * a successful send.
	 */
	private DateComment replyTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_appointment_comment);
		dateId = getIntent().getIntExtra("DateId", 0);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		cQuery.id(R.id.scr3_comment_list).adapter(adapter).itemClicked(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				replyTo = shown.get(position);
				cQuery.id(R.id.scr3_comment_input).getEditText().setHint(getString(R.string.scr3_comment_reply, name(replyTo)));
			}
		});
		cQuery.id(R.id.scr3_comment_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr3_comment_send).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		loadComments();
	}

	private String name(DateComment comment) {
		// A non-null, non-empty remark wins over the nickname.
		return comment.remark != null && !comment.remark.equals("") ? comment.remark : comment.userName;
	}

	private void loadComments() {
		comments.clear();
		load(1);
	}

	/** 逐页取评论（新的在前），直到最后一页 */
	private void load(final int page) {
		// The auth_token parameter is appended only when a user is logged in; the request is sent
		// either way.
		String url = ResourceTaker.HTTP_ROOT + "/date_comments?id=" + dateId + "&page=" + page
				+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// On failure a toast is shown and the chain stops; comments gathered from earlier
				// pages are not shown and the previous rows stay on screen.
				if (json == null || json.optInt("result_code") != 1) {
					Toast.makeText(AppointmentCommentActivity.this, json == null ? getString(R.string.scr3_network_error)
							: json.optString("error_msg"), Toast.LENGTH_SHORT).show();
					return;
				}
				JSONArray array = json.optJSONArray("comments");
				ResourceTaker taker = new ResourceTaker(AppointmentCommentActivity.this);
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					DateComment comment = new DateComment();
					comment.id = item.optInt("id");
					comment.userId = item.optInt("user_id");
					comment.userName = item.optString("nickname");
					comment.avatar = item.optString("avatar");
					comment.postgender = item.optInt("gender");
					comment.targetId = item.optInt("parent_id");
					comment.targetName = item.optString("parent_nickname");
					comment.comment = item.optString("content");
					comment.time = item.optLong("created_at");
					// Each author's remark is looked up through ResourceTaker.checkUsersRemark.
					comment.remark = taker.checkUsersRemark(comment.userId);
					comments.add(comment);
				}
				int count = array == null ? 0 : array.length();
				// A page counts as full when its item count plus skip_item_count reaches page_size
				// (15 when absent), and then the next page is fetched. Example: 12 items with skip
				// 3 and page size 15 fetch another page; 9 items with skip 0 end the load. An
				// empty page always ends it.
				if (count > 0 && count + json.optInt("skip_item_count") >= json.optInt("page_size", 15)) {
					load(page + 1);
					return;
				}
				adapter.clear();
				// A copy, so clearing comments in a later load does not change what the click
				// handler indexes.
				shown = new ArrayList<DateComment>(comments);
				for (DateComment comment : comments)
					adapter.add(name(comment) + (comment.targetId > 0 ? " " + getString(R.string.scr3_comment_reply, comment.targetName) : "")
							+ "：" + comment.comment);
				// The empty-state view shows only when the whole load produced no comments.
				cQuery.id(R.id.scr3_comment_empty).visibility(comments.size() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void send() {
		String content = cQuery.id(R.id.scr3_comment_input).getText().toString().trim();
		// Blank input after trimming shows a toast and sends nothing.
		if (content.equals("")) {
			Toast.makeText(this, R.string.scr3_comment_empty_input, Toast.LENGTH_SHORT).show();
			return;
		}
		// When checkLogin fails, nothing is sent; past this point ResourceTaker.userInfo is used
		// directly.
		if (!checkLogin())
			return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("id", dateId);
		params.put("content", content);
		// For a reply, the user id of the tapped comment's author is sent as parent_id.
		if (replyTo != null)
			params.put("parent_id", replyTo.userId);
		params.put("app", "yy");
		cQuery.ajax(ResourceTaker.HTTP_ROOT + "/date_comment", params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null || json.optInt("result_code") != 1) {
					Toast.makeText(AppointmentCommentActivity.this, json == null ? getString(R.string.scr3_network_error)
							: json.optString("error_msg"), Toast.LENGTH_SHORT).show();
					return;
				}
				// Result 120 tells the caller that a comment was posted; it is set on every
				// successful send.
				setResult(120);
				replyTo = null;
				cQuery.id(R.id.scr3_comment_input).text("").getEditText().setHint(R.string.scr3_comment_hint);
				loadComments();
			}
		});
	}
}
