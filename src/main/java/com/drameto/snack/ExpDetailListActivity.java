/*
 * Shows a paged history of experience or score changes for the logged-in user; the "isScore"
 * intent extra chooses between them and switches the endpoint, the title and the unit suffix on
 * each row. init fetches page 1 and replaces the record list. A scroll listener then fetches page
 * 2, 3 and so on, appends each to the same list and refreshes the adapter. The loading and hasMore
 * flags, shared by the listener and its callbacks, keep at most one page request in flight and
 * stop paging once a page comes back empty.
 */
package com.drameto.snack;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.ExpRecord;
import com.drameto.snack.taker.ResourceTaker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpDetailListActivity extends _AbstractActivity {

	/**
	 * The adapter reads this list on every bind and count, so any replacement or append must be
	 * followed by notifyDataSetChanged.
	 */
	private List<ExpRecord> records = new ArrayList<>();

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter adapter;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Set when a page request starts and cleared in its callback, so later scroll events don't
	 * start overlapping requests.
	 */
	private boolean loading = false;
	/**
	 * Becomes false after a page with no records; from then on scrolling requests nothing more.
	 */
	private boolean hasMore = true;

	int visibleItemCount;
	int totalItemCount;
	int pastVisiblesItems;

	/**
	 * The last page requested; init loads page 1, and the listener increments this before each
	 * later request.
	 */
	private int curPage = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exp_detail_list);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init();
	}

	private void init() {
		if (getIntent().getBooleanExtra("isScore", false)) {
			cQuery.id(R.id.txtTitle).text("积分增减明细");
		}
		mRecyclerView = (RecyclerView) findViewById(R.id.rvExpDetail);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		adapter = new RecordAdapter();
		mRecyclerView.setAdapter(adapter);

		showLoadingDialog();

		// Requires ResourceTaker.userInfo to be set, since its token goes into the query string.
		final String url = (getIntent().getBooleanExtra("isScore", false) ? ResourceTaker
				.getScoreRecords() : ResourceTaker.getExpRecords())
				+ "?auth_token="
				+ ResourceTaker.userInfo.authToken + "&page=1";

		Log.i(getClass().getName(), "url: " + url);

		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				hideLoadingDialog();
				if (object != null) {
					try {
						// A result other than 1 shows the server's error_msg; a JSON error or a
						// null response shows the generic refresh error, and the list stays empty.
						if (object.getInt("result_code") == 1) {
							records = new ResourceTaker(ExpDetailListActivity.this)
									.generateExpRecords(object.getJSONArray("records"));
							adapter.notifyDataSetChanged();
						} else {
							new CustomPopupNoButton(ExpDetailListActivity.this)
									.setContent(object.getString("error_msg"))
									.setIcon(R.drawable.warning).show(1500);
						}
					} catch (JSONException je) {
						je.printStackTrace();
						new CustomPopupNoButton(ExpDetailListActivity.this)
								.setContent(getString(R.string.circle_refresh_error))
								.setIcon(R.drawable.warning).show(1500);
					}
				} else {
					new CustomPopupNoButton(ExpDetailListActivity.this)
							.setContent(getString(R.string.circle_refresh_error))
							.setIcon(R.drawable.warning).show(1500);
				}
			}
		});

		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				visibleItemCount = mLayoutManager.getChildCount();
				totalItemCount = mLayoutManager.getItemCount();
				pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

				// Load the next page when the first visible item is within ten of the end
				if (totalItemCount > 0 && pastVisiblesItems >= totalItemCount - 10 && !loading && hasMore) {

					// With 20 records loaded the condition holds once the first visible position
					// reaches 10; the totalItemCount > 0 check keeps the listener from paging
					// before page 1 arrives.
					loading = true;
					curPage++;

					final String url = (getIntent().getBooleanExtra("isScore", false) ? ResourceTaker
							.getScoreRecords() : ResourceTaker.getExpRecords())
							+ "?auth_token="
							+ ResourceTaker.userInfo.authToken
							+ "&page=" + curPage;

					Log.i(getClass().getName(), "url: " + url);

					cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							// Cleared before any parsing, so the next scroll past the threshold
							// can start another request whatever this one returned.
							loading = false;
							if (object != null) {
								try {
									if (object.getInt("result_code") == 1) {
										List<ExpRecord> more = new ResourceTaker(ExpDetailListActivity.this)
												.generateExpRecords(object.getJSONArray("records"));
										// An empty page ends paging; a non-empty page is appended
										// after the existing records, so rows keep the order of
										// the pages.
										hasMore = more.size() > 0;
										records.addAll(more);
										adapter.notifyDataSetChanged();
									} else {
										new CustomPopupNoButton(ExpDetailListActivity.this)
												.setContent(object.getString("error_msg"))
												.setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException je) {
									je.printStackTrace();
									new CustomPopupNoButton(ExpDetailListActivity.this)
											.setContent(getString(R.string.circle_refresh_error))
											.setIcon(R.drawable.warning).show(1500);
								}
							} else {
								new CustomPopupNoButton(ExpDetailListActivity.this)
										.setContent(getString(R.string.circle_refresh_error))
										.setIcon(R.drawable.warning).show(1500);
							}
						}
					});
				}

				Log.i(getClass().getName(), "visible=" + visibleItemCount + ", total="
						+ totalItemCount + ", past=" + pastVisiblesItems);
			}
		});

	}

	public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

		@Override
		public RecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_exp_detail, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			// Binds through a fresh AQuery on the row's root view.
			aQuery = new AQuery(holder.mView);

			ExpRecord rec = records.get(position);
			aQuery.id(holder.txtReason).text(rec.reason);
			// Positive scores get a leading "+" and green text; zero and negative scores show as
			// they are in red. So 5 becomes "+5" and -3 stays "-3", each followed by the score or
			// experience unit.
			aQuery.id(holder.txtScore)
					.text((rec.score > 0 ? "+" : "")
							+ rec.score
							+ (getIntent().getBooleanExtra("isScore", false) ? "积分" : "经验"))
					.textColor(Color.parseColor(rec.score > 0 ? "#10b90f" : "#EA5840"));
			DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
			// rec.time goes to the Date(long) constructor, which takes milliseconds since the
			// epoch.
			aQuery.id(holder.txtDate).text(df.format(new Date(rec.time)));
		}

		@Override
		public int getItemCount() {
			return records.size();
		}

		/**
		 * Holds the row's root view and its three text views, looked up once when the holder is
		 * created.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {

			public View mView;
			public TextView txtReason, txtDate, txtScore;

			public ViewHolder(View v) {
				super(v);
				mView = v;
				txtReason = (TextView) v.findViewById(R.id.txtReason);
				txtDate = (TextView) v.findViewById(R.id.txtDate);
				txtScore = (TextView) v.findViewById(R.id.txtScore);
			}
		}
	}
}
