/*
 * Shows a list of date entries fetched from ResourceTaker.getMyDatelist() in a swipe-to-refresh
 * list, with a page of further entries loaded whenever the list is scrolled near its end.
 * refreshDate requests page 1 and replaces the shared dates list, while the scroll listener
 * requests the next page and appends to it. The fields hasMore and isLoadingMore decide whether
 * another page may be requested. DateAdapter draws each row from dates. Tapping a row opens
 * DateDetailActivity, and a result carrying "ischange" set to true triggers a fresh refresh.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.db.DateInfo;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyDateListActivity extends _AbstractActivity {

	/**
	 * Passed to ResourceTaker.refreshDate together with each refresh response, and compared with
	 * "discover_recommend" in the load-more path.
	 */
	private String currentType = "date_all_list";
	/**
	 * Page number sent to the server, starting at 1. refreshDate sets it back to 1, and each
	 * load-more increments it before building the URL, so the first load-more asks for page=2.
	 */
	private int currentPage = 1;
	/**
	 * Shared with DateAdapter, which reads this field on every call. refreshDate assigns a new
	 * list here, and load-more appends to the current one.
	 */
	private List<DateInfo> dates = new ArrayList<DateInfo>();
	private DateAdapter dateAdapter;
	/**
	 * Largest dateId seen so far, sent as last_appointment_id on load-more requests. It is only
	 * ever raised, never lowered, and refresh requests send 0 instead.
	 */
	private int maxDateId = 0;
	/**
	 * Becomes false when a response's entry count plus its skip_item_count comes to less than 15.
	 * While false, scrolling requests nothing more; a refresh can set it true again.
	 */
	private boolean hasMore = true;
	/**
	 * Gender-based placeholders, set as ImageOptions.preset while a row's avatar is still loading.
	 */
	private Bitmap defaultmanAvatar;
	private Bitmap defaultfamanAvatar;
	public SharedPreferences sharedPreferences;
	private int screenWidth;
	/**
	 * Set before a load-more request and cleared when its callback ends, so at most one load-more
	 * request is in flight at a time.
	 */
	private boolean isLoadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up views in it through cQuery.
		setContentView(R.layout.activity_mydate_list);
		init();
	}

	private void init() {
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// The bitmaps are fetched only while still null, so running init again reuses the ones
		// already held.
		if (defaultmanAvatar == null)
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		if (defaultfamanAvatar == null)
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);

		// 返回
		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengLog("appointment_mine_back");
				finish();
			}
		});

		initDate();
	}

	/**
	 * Creates the adapter, wires the refresh gesture, the two publish buttons and the scroll-based
	 * paging, and sets up the animated adapter. It then schedules the first refresh.
	 */
	private void initDate() {
		dateAdapter = new DateAdapter();

		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setColorSchemeColors(Color
				.parseColor("#ea5b44"));
		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);

		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView())
				.setOnRefreshListener(new OnRefreshListener() {

					@Override
					public void onRefresh() {
						refreshDate();
					}
				});

		cQuery.id(R.id.btnCreateDate).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The publish screen opens, and the event is logged, only when checkLogin()
				// returns true.
				if (checkLogin()) {
					startActivity(new Intent(MyDateListActivity.this, PublishDateActivity.class));
					UmengLog("appointment_publish");
				}
			}
		});

		cQuery.id(R.id.buildDate_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkLogin()) {
					startActivity(new Intent(MyDateListActivity.this, PublishDateActivity.class));
					UmengLog("appointment_publish");
				}
			}
		});

		// 滚动加载更多
		cQuery.id(R.id.lvDate).scrolled(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row is at or past the second-to-last item. For
				// example, with 15 items, the first visible at 10 and 4 visible, 10+4=14 >= 14, so
				// a load starts if none is running and hasMore is true.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1 && !isLoadingMore && hasMore) {
					isLoadingMore = true;
					// Number of entries a page must account for (new entries plus skip_item_count)
					// for more pages to be assumed.
					int skipItemCount = 15;
					currentPage++;

					// Runs only while maxDateId is still 0. It raises maxDateId only when
					// currentType equals "discover_recommend" and the entry is non-null with a
					// non-zero dateId.
					if (maxDateId == 0) {
						for (DateInfo date : dates) {
							if (date != null) {
								if (date.dateId != 0) {
									if (currentType.equals("discover_recommend")) {
										if (date.dateId > maxDateId) {
											maxDateId = date.dateId;
										}
									}
								}
							}
						}
					}

					// The auth_token parameter is added only when ResourceTaker.userInfo is
					// non-null. The query takes the form
					// page=N[&auth_token=T]&purpose=load_more&last_appointment_id=maxDateId.
					String url = ResourceTaker.getMyDatelist()
							+ "?page="
							+ currentPage
							+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
							+ "&purpose=load_more" + "&last_appointment_id=" + maxDateId;
					Log.i(getClass().getName(), "url=" + url);
					// 发送网络请求
					cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
						// A null response or any exception while parsing shows an error popup for
						// 1500 ms. A result_code other than 1 changes nothing.
						public void callback(String url, JSONObject x, AjaxStatus status) {
							if (x != null) {
								try {
									int result_code = x.getInt("result_code");
									if (result_code == 1) {
										List<DateInfo> newdates = new ResourceTaker(MyDateListActivity.this)
												.getDateInJSON(x);

										// New entries are appended to the same list object the
										// adapter reads, then maxDateId is raised to the largest
										// new dateId.
										dates.addAll(newdates);
										for (DateInfo date : newdates) {
											if (date.dateId > maxDateId) {
												maxDateId = date.dateId;
											}
										}

										// Example: 10 new entries with skip_item_count 3 gives 13
										// < 15, so paging stops. With 12 new entries and 3
										// skipped, the total is 15, so paging continues.
										if (newdates.size() + x.getInt("skip_item_count") < skipItemCount) {
											Log.i(getClass().getName(), "no more cards");

											hasMore = false;
										}
										dateAdapter.notifyDataSetChanged();
									}
								} catch (Exception e) {
									e.printStackTrace();
									new CustomPopupNoButton(MyDateListActivity.this).setContent(
											getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning)
											.show(1500);
								}
							} else {
								new CustomPopupNoButton(MyDateListActivity.this).setContent(
										getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning)
										.show(1500);
							}
							// Reached on success, failure and exception alike, so a later scroll
							// can start the next load.
							isLoadingMore = false;
						}
					});
				}
			}
		});

		// 动画效果
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(dateAdapter);
		// Wraps dateAdapter for the swing-in row animation. Changes are announced through
		// dateAdapter.notifyDataSetChanged().
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView((ListView) cQuery.id(R.id.lvDate).getView());
		cQuery.id(R.id.lvDate).adapter(swingBottomInAnimationAdapter);

		// The first refresh runs 300 ms after setup, not directly in onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshDate();
			}
		}, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 120 is handled. The list reloads when the returned Intent's "ischange"
		// extra is true.
		if (resultCode == 120) {
			boolean isneedchange = data.getBooleanExtra("ischange", false);
			if (isneedchange) {
				refreshDate();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the outer dates field on each call, so replacing that list in refreshDate takes effect
	 * on the next notifyDataSetChanged.
	 */
	class DateAdapter extends BaseAdapter {

		public int getCount() {
			return dates.size();
		}

		public Object getItem(int position) {
			return dates.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		/**
		 * Inflates a row and caches its child views in a DateViewHolder stored as the view's tag.
		 * Recycled rows reuse the holder, and every field is then filled from dates.get(position).
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			DateViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_mydatelist, null, false);

				viewHolder = new DateViewHolder();
				viewHolder.txtDatetitle = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.txtPaytype = (TextView) convertView.findViewById(R.id.txtPaytype);
				viewHolder.txtRestaurantname = (TextView) convertView.findViewById(R.id.txtRestname);
				viewHolder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
				viewHolder.txtLimit = (TextView) convertView.findViewById(R.id.txtLimit);
				viewHolder.txtApply = (TextView) convertView.findViewById(R.id.txtApply);
				viewHolder.txtNickname = (TextView) convertView.findViewById(R.id.txtNickname);
				viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
				viewHolder.imageAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
				viewHolder.imageGender = (ImageView) convertView.findViewById(R.id.imgGender);
				viewHolder.layoutDate = (LinearLayout) convertView.findViewById(R.id.layout_DateItem);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (DateViewHolder) convertView.getTag();
			}
			// The aQuery field is rebound to the current row on each call, so the lookups by R.id
			// below search within this row only.
			aQuery = new AQuery(convertView);

			DateInfo date = dates.get(position);

			// 头像
			ImageOptions imageOptions = new ImageOptions();
			// Rounds the avatar with radius 66 and uses the gender's default bitmap as a
			// placeholder: gender 0 gets defaultfamanAvatar, and any other value gets
			// defaultmanAvatar.
			imageOptions.round = 66;
			if (date.gender == 0)
				imageOptions.preset = defaultfamanAvatar;
			else
				imageOptions.preset = defaultmanAvatar;

			// 头像
			String avatar = date.avatar;

			// Requests a 132-size avatar. A URL ending in "/0" has its last character replaced, so
			// ".../0" becomes ".../132". Any other URL gets "!132" appended, so ".../a.jpg"
			// becomes ".../a.jpg!132".
			if (avatar.endsWith("/0")) {
				avatar = avatar.substring(0, avatar.length() - 1) + "132";
			}
			else {
				avatar += "!132";
			}

			aQuery.id(viewHolder.imageAvatar).image(avatar, imageOptions).clicked(new OnClickListener() {

				@Override
				public void onClick(View view) {
				}
			});

			// 性别
			if (date.gender == 0) {
				aQuery.id(viewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.female);
				aQuery.id(viewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
			}
			else {
				aQuery.id(viewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.male);
				aQuery.id(viewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
			}

			// handler of clicking on date
			aQuery.id(viewHolder.layoutDate).tag(date).clicked(new OnClickListener() {

				@Override
				public void onClick(View view) {
					DateInfo dtemp = (DateInfo) view.getTag();
					startActivityForResult(new Intent(MyDateListActivity.this, DateDetailActivity.class).putExtra(
							"DateId", dtemp.dateId), 120);
					UmengLog("appointment_mine_detail");
				}
			});

			// 昵称
			aQuery.id(viewHolder.txtNickname).text(date.nickname);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so each level
			// icon gets bounds equal to its minimum size.
			Drawable drawable_nromel1 = getResources().getDrawable(R.drawable.user_level1);
			Drawable drawable_nromel2 = getResources().getDrawable(R.drawable.user_level2);// 获取要缩放的图像
			Drawable drawable_nromel3 = getResources().getDrawable(R.drawable.user_level3);
			Drawable drawable_nromel4 = getResources().getDrawable(R.drawable.user_level4);
			Drawable drawable_nromel5 = getResources().getDrawable(R.drawable.user_level5);
			Drawable drawable_nromel6 = getResources().getDrawable(R.drawable.user_level6);
			Drawable drawable_nromel7 = getResources().getDrawable(R.drawable.user_level7);
			Drawable drawable_nromel8 = getResources().getDrawable(R.drawable.user_level8);
			Drawable drawable_nromel9 = getResources().getDrawable(R.drawable.user_level9);

			drawable_nromel1.setBounds(0, 0, drawable_nromel1.getMinimumWidth(), drawable_nromel1.getMinimumHeight());
			drawable_nromel2.setBounds(0, 0, drawable_nromel2.getMinimumWidth(), drawable_nromel2.getMinimumHeight());
			drawable_nromel3.setBounds(0, 0, drawable_nromel3.getMinimumWidth(), drawable_nromel3.getMinimumHeight());
			drawable_nromel4.setBounds(0, 0, drawable_nromel4.getMinimumWidth(), drawable_nromel4.getMinimumHeight());
			drawable_nromel5.setBounds(0, 0, drawable_nromel5.getMinimumWidth(), drawable_nromel5.getMinimumHeight());
			drawable_nromel6.setBounds(0, 0, drawable_nromel6.getMinimumWidth(), drawable_nromel6.getMinimumHeight());
			drawable_nromel7.setBounds(0, 0, drawable_nromel7.getMinimumWidth(), drawable_nromel7.getMinimumHeight());
			drawable_nromel8.setBounds(0, 0, drawable_nromel8.getMinimumWidth(), drawable_nromel8.getMinimumHeight());
			drawable_nromel9.setBounds(0, 0, drawable_nromel9.getMinimumWidth(), drawable_nromel9.getMinimumHeight());

			// checkUserLevel(userExp) picks one of the nine level icons, shown to the right of the
			// nickname. A result outside 1–9 sets no icon in this call.
			switch (checkUserLevel(date.userExp)) {
			case 1:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel1, null);
				break;
			case 2:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel2, null);
				break;
			case 3:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel3, null);
				break;
			case 4:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel4, null);
				break;
			case 5:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel5, null);
				break;
			case 6:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel6, null);
				break;
			case 7:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel7, null);
				break;
			case 8:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel8, null);
				break;
			case 9:
				aQuery.id(viewHolder.txtNickname).getTextView()
						.setCompoundDrawables(null, null, drawable_nromel9, null);
				break;
			default:
				break;
			}
			// Runs after the level switch, so for publisherId 100009 the admin icon replaces
			// whichever level icon was set.
			if (date.publisherId == 100009) {
				Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);// 获取要缩放的图像
				drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
				aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
			}
			// 标题
			aQuery.id(viewHolder.txtDatetitle).text(date.title);
			// 餐厅名称
			aQuery.id(viewHolder.txtRestaurantname).text("餐厅：" + date.restName);
			// 饭局时间
			DateFormat df1 = new SimpleDateFormat("MM-dd");
			DateFormat df2 = new SimpleDateFormat(" HH:mm");
			// The time text takes the form "日期：MM-dd <getDatePlus text> HH:mm". The text from
			// Utils.getDatePlus, computed from now and publishTime, sits between the two formatted
			// parts. The leading space in df2's pattern separates it from the time.
			String DateValue = Utils.getDatePlus(new java.util.Date(System.currentTimeMillis()), new java.util.Date(
					date.publishTime));
			aQuery.id(R.id.txtTime).text(
					"日期：" + df1.format(new Date(date.publishTime)) + " " + DateValue
							+ df2.format(new Date(date.publishTime)));
			// 付款方式
			switch (date.payType) {
			// payType 0–3 each map to a label. Any other value leaves the label text unchanged.
			case 0:
				aQuery.id(viewHolder.txtPaytype).text("方式：我请客");
				break;
			case 1:
				aQuery.id(viewHolder.txtPaytype).text("方式：你请客");
				break;
			case 2:
				aQuery.id(viewHolder.txtPaytype).text("方式：AA制");
				break;
			case 3:
				aQuery.id(viewHolder.txtPaytype).text("方式：男A女免");
				break;
			default:
				break;
			}
			// 人数限制
			switch (date.limitType) {
			// limitType 0–2 choose the gender wording after InviteeNumber. Any other value leaves
			// the text unchanged.
			case 0:
				aQuery.id(viewHolder.txtLimit).text("人数：" + date.InviteeNumber + "位 \u00B7 女士");
				break;
			case 1:
				aQuery.id(viewHolder.txtLimit).text("人数：" + date.InviteeNumber + "位 \u00B7 男士");
				break;
			case 2:
				aQuery.id(viewHolder.txtLimit).text("人数：" + date.InviteeNumber + "位 \u00B7 不限性别");
				break;
			default:
				break;
			}
			// 饭局状态
			if (date.checkStatus == 0) {
				aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("违规被禁止");
			}
			else if (date.checkStatus == 1) {
				// Status is shown only when checkStatus is 1, and checkStatus 0 shows the banned
				// label instead. Statuses 1 and 3 are green (#16d29b), the others red (#EA5E48),
				// and values outside −3..3 leave the label as it was.
				switch (date.Status) {
				case -3:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("已结束");
					break;
				case -2:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("饭局取消");
					break;
				case -1:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("报名被拒绝");
					break;
				case 0:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("暂停报名");
					break;
				case 1:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#16d29b")).visible().text("进行中");
					break;
				case 2:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("申请中");
					break;
				case 3:
					aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#16d29b")).visible().text("申请通过");
					break;
				default:
					break;
				}
			}

			// 参与者个数
			aQuery.id(viewHolder.txtApply).text(date.applicantCount + " 人参与报名");

			return convertView;
		}
	}

	/**
	 * Shows the refresh spinner on the UI thread, resets currentPage and requests page 1 with
	 * purpose=refresh and last_appointment_id=0.
	 */
	private void refreshDate() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
			}
		});

		currentPage = 1;
		String url = ResourceTaker.getMyDatelist()
				+ "?page="
				+ currentPage
				+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
				+ "&purpose=refresh" + "&last_appointment_id=0";

		Log.i(getClass().getName(), "url=" + url);
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject x, AjaxStatus status) {
				if (x != null) {
					try {
						int result_code = x.getInt("result_code");
						if (result_code == 1) {
							// The response is first handed to ResourceTaker.refreshDate with
							// currentType, then parsed again into a new list that replaces dates.
							new ResourceTaker(MyDateListActivity.this).refreshDate(x, currentType);
							dates = new ResourceTaker(MyDateListActivity.this).getDateInJSON(x);
							// The same 15-entry rule as load-more, except that refresh can set
							// hasMore back to true.
							if (dates.size() + x.getInt("skip_item_count") < 15) {
								hasMore = false;
							}
							else
								hasMore = true;

							// maxDateId is only raised here, so the largest id seen in earlier
							// loads is kept.
							for (DateInfo date : dates) {
								if (date.dateId > maxDateId) {
									maxDateId = date.dateId;
								}
							}
							// An empty result hides the list container and shows the no-record
							// layout. Otherwise the reverse.
							if (dates.size() == 0) {
								cQuery.id(R.id.layout_myDateNoRecord).visible();
								cQuery.id(R.id.swipe_container).gone();
							}
							else {
								cQuery.id(R.id.layout_myDateNoRecord).gone();
								cQuery.id(R.id.swipe_container).visible();
							}
							dateAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						new CustomPopupNoButton(MyDateListActivity.this).setContent(
								getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
						// The adapter is notified even on failure, and the spinner is stopped
						// after every branch.
						dateAdapter.notifyDataSetChanged();
					}
				}
				else {
					new CustomPopupNoButton(MyDateListActivity.this).setContent(
							getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
					dateAdapter.notifyDataSetChanged();
				}
				((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
			}
		});
	}

	/**
	 * Holds one row's child views so getView can refill a recycled row without calling
	 * findViewById again.
	 */
	class DateViewHolder {
		TextView txtDatetitle;
		TextView txtPaytype;
		TextView txtTime;
		TextView txtLimit;
		TextView txtRestaurantname;
		TextView txtApply;
		TextView txtNickname;
		ImageView imageAvatar;
		ImageView imageGender;
		TextView txtStatus;
		LinearLayout layoutDate;
	}

}
