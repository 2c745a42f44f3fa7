/*
 * Shows the gift mall: the user's score and a list of redeemable gifts fetched in one request for
 * page 1, with a mark on gifts that were absent from the previous visit. init wires the header
 * buttons and sends the request. The callback then fills points, replaces items and saves the
 * fetched ids. RedeemAdapter renders rows from items and compares each id with the ids string that
 * was read before the request. Tapping a gift image opens MallItemActivity with the gift id and
 * the current points.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.MallItems;
import com.drameto.snack.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MallActivity extends _AbstractActivity {
	/**
	 * Starts empty, so the list shows no rows until the request succeeds; the callback replaces
	 * the whole list rather than adding to it.
	 */
	private List<MallItems> items = new ArrayList<MallItems>();
	private RedeemAdapter adapter;
	private Bitmap defaultBG;
	/**
	 * Comma-joined gift ids from the previous successful load, read once in init before the
	 * request. The callback writes the new ids to preferences but not to this field, so the
	 * new-item mark compares against the earlier visit.
	 */
	private String ids;
	/**
	 * User score from the last response; it stays 0 if a gift is tapped before the response
	 * arrives or after a failed one, and it is passed on as the points extra.
	 */
	private int points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MallActivity.this.finish();
			}
		});
		init();
	}

	private void init() {
		defaultBG = cQuery.getCachedImage(R.drawable.mall_default_image);
		adapter = new RedeemAdapter();
		cQuery.id(R.id.lvRedeem).adapter(adapter);
		// The empty default on a first run means every gift is marked new.
		ids = sharedPreferences.getString("mall_item_ids", "");
		cQuery.id(R.id.btnRedeemHistory).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MallActivity.this,
						RedeemHistoryV2Activity.class));
			}
		});
		cQuery.id(R.id.btnPointsIntro).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MallActivity.this,MallScoreActivity.class));
			}
		});
		cQuery.id(R.id.txtScoreRecord).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MallActivity.this,ExpDetailListActivity.class).putExtra("isScore", true));
			}
		});
		showLoadingDialog();
		Log.i(getClass().getName(),
				"url: " + ResourceTaker.getMallList() + "?page=1");
		// Only page 1 is requested; the logged URL above leaves out the auth token that this one
		// carries.
		cQuery.ajax(ResourceTaker.getMallList() + "?auth_token="
				+ ResourceTaker.userInfo.authToken + "&page=1",
				JSONObject.class, new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						hideLoadingDialog();
						if (json != null) {
							try {
								if (json.getInt("result_code") == 1) {
									points = json.getInt("user_score");
									cQuery.id(R.id.txtPoints).text(
											"" + points);
									items = new ResourceTaker(MallActivity.this)
											.generateMallItems(json
													.getJSONArray("gifts"));
									// The string gets a leading comma, e.g. ids 3 and 12 give
									// ",3,12".
									String newIds = "";
									for (MallItems item : items) {
										newIds = newIds + "," + item.id;
									}
									// commit() writes synchronously; the next visit's init reads
									// this value.
									sharedPreferences
											.edit()
											.putString("mall_item_ids", newIds)
											.commit();
									adapter.notifyDataSetChanged();
								} else {
									// A result_code other than 1 shows the server's error_msg for
									// 1500 ms; a missing key throws into the catch below.
									new CustomPopupNoButton(MallActivity.this)
											.setContent(
													json.getString("error_msg"))
											.setIcon(R.drawable.warning).show(
													1500);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(
										MallActivity.this)
										.setContent(
												getString(R.string.circle_refresh_error))
										.setIcon(R.drawable.warning).show(1500);
							}
						} else {
							new CustomPopupNoButton(MallActivity.this)
									.setContent(
											getString(R.string.circle_refresh_error))
									.setIcon(R.drawable.warning).show(1500);
						}
					}
				});
	}

	class RedeemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; getView reads items directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_redeem,
						null, false);
				holder = new ViewHolder();
				holder.imgItem = (ImageView) convertView
						.findViewById(R.id.imgItem);
				holder.imgNewIcon = (ImageView) convertView.findViewById(R.id.imgNewIcon);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder.txtLeft = (TextView) convertView
						.findViewById(R.id.txtLeft);
				holder.txtPoints = (TextView) convertView
						.findViewById(R.id.txtPoints);
				holder.txtDay = (TextView) convertView.findViewById(R.id.txtDay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rebinds the inherited aQuery field to this row before its views are set.
			aQuery = new AQuery(convertView);
			MallItems item = items.get(position);
			// Shows defaultBG while the thumbnail loads, and caches the result in memory and on
			// disk.
			aQuery.id(holder.imgItem).image(
					new BitmapAjaxCallback().url(item.thumb).fileCache(true)
							.memCache(true).preset(defaultBG));
			aQuery.id(holder.txtName).text(item.name);
			aQuery.id(holder.txtLeft).text("" + item.leftCount);
			aQuery.id(holder.txtPoints).text("" + item.score);
			// A nonzero leftDay shows a message with the remaining day count; zero shows the
			// ready-to-redeem message.
			if (item.leftDay != 0) {
				aQuery.id(holder.txtDay).text(
						"每天晒美食，坚持" + item.leftDay + "天即刻兑换");
			} else {
				aQuery.id(holder.txtDay).text("真厉害，现在可以兑换这个礼品了哦！");
			}
			// The gift id travels as the view tag and is cast back to Integer on click, so the tag
			// must hold an Integer.
			aQuery.id(holder.imgItem).tag(item.id).clicked(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(
									MallActivity.this,
									MallItemActivity.class)
									.putExtra("item_id", (Integer) v.getTag())
									.putExtra("points", points));
						}
					});
			// ids is stored as ",id1,id2,..."; match whole ids only
			if(!(ids + ",").contains("," + item.id + ",")){
				// Example: with ids ",3,12" and item id 1, the string ",3,12," does not contain
				// ",1,", so the icon shows even though "12" contains "1".
				cQuery.id(holder.imgNewIcon).visible();
			}else{
				cQuery.id(holder.imgNewIcon).gone();
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's views in the row tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView imgItem,imgNewIcon;
		TextView txtName, txtPoints, txtLeft,txtDay;
	}
}
