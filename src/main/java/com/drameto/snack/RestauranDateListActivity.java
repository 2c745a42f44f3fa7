/*
 * Shows a pull-to-refresh list of appointment entries for the id passed in the intent extra "poi",
 * fetched as JSON pages from ResourceTaker.getRestDatelist(). onCreate runs init, which wires the
 * back button and title and then calls initDate. initDate attaches the swipe and scroll listeners,
 * wraps DateAdapter in a bottom-in animation adapter and posts the first refreshDate 300 ms later.
 * refreshDate replaces the shared dates list from page 1, while the scroll listener appends later
 * pages; both update maxDateId and hasMore and then notify DateAdapter, whose getView renders each
 * DateInfo into a row. Tapping a row opens DateDetailActivity, and onActivityResult refreshes when
 * that screen reports a change.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class RestauranDateListActivity extends _AbstractActivity{
	/**
	 * Passed to ResourceTaker.refreshDate with each refresh response and compared in the load-more
	 * scan; no shown code changes it.
	 */
	private String currentType = "date_all_list";
	private int currentPage = 1;//列表请求当前页码
	/**
	 * Backing list read by DateAdapter through this field: refreshDate replaces the whole list
	 * object while load-more appends to it, so the adapter must not keep its own reference.
	 */
	private List<DateInfo> dates = new ArrayList<DateInfo>();//约局列表
	private DateAdapter dateAdapter;
	/**
	 * Preset bitmaps shown in the avatar view until the remote image arrives, chosen by gender in
	 * getView.
	 */
	private Bitmap defaultmanAvatar,defaultfamanAvatar;
	public SharedPreferences sharedPreferences;
	
	private int maxDateId = 0;//已加载约局的最大id，加载更多时传给服务器
	private int screenWidth;
	/**
	 * Cleared when a page plus its skip_item_count comes to fewer than 15, which stops the scroll
	 * listener from asking for more; a refresh can set it true again.
	 */
	private boolean hasMore = true;
	/**
	 * Set before a load-more request and cleared at the end of its callback, so scrolling while a
	 * request is in flight cannot start a second one.
	 */
	private boolean isLoadingMore = false;
	private String poiId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydate_list);
		
		init();
	}

	/**
	 * Caches the two default avatars, wires the back button and title, reads the "poi" extra and
	 * then builds the list, so poiId is set before any request is made.
	 */
	private void init() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		if(defaultmanAvatar == null){
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		}
		if(defaultfamanAvatar == null){
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		}
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RestauranDateListActivity.this.finish();
			}
		});
		
		cQuery.id(R.id.top_title).text("约局");
		// Appended to every list request as poi_id.
		poiId = getIntent().getStringExtra("poi");
		initDate();
	}
	
	private void initDate() {
		dateAdapter = new DateAdapter();
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setColorSchemeColors(Color.parseColor("#ea5b44"));
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshDate();
			}
		});
		cQuery.id(R.id.lvDate).scrolled(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible row is within two of the end: with 15 rows,
					// first visible 10 and 3 visible, 10+3=13 >= 13 and a load starts; the zero
					// check keeps an empty list from triggering it.
					if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2 && !isLoadingMore && hasMore) {
						isLoadingMore = true;
						// The page number moves forward before the request is sent.
						currentPage++;
						// Scans only while maxDateId is still zero, and counts an entry only when
						// currentType equals "discover_recommend".
						if(maxDateId == 0){
							for(DateInfo date : dates){
								if(date != null && date.dateId != 0
										&& currentType.equals("discover_recommend")){
									if(date.dateId > maxDateId){
										maxDateId = date.dateId;
									}
								}
							}
						}
						// Asks for the next page with purpose=load_more and the largest id loaded
						// so far; auth_token is left out when ResourceTaker.userInfo is null.
						String url = ResourceTaker.getRestDatelist()
								+ "?page=" + currentPage
								+ (ResourceTaker.userInfo != null ?("&auth_token=" + ResourceTaker.userInfo.authToken):"")
								+ "&purpose=load_more"
								+ "&last_appointment_id=" + maxDateId
								+ "&poi_id=" + poiId;
						
						Log.i(getClass().getName(), "url=" + url);
						cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object,AjaxStatus status) {
								// A null object means the request or its JSON failed; that path
								// and any exception while reading fields both show the same 1.5
								// second warning popup.
								if(object != null){
									try {
										// Only result_code 1 changes the list; other codes just
										// end the load.
										if(object.getInt("result_code") == 1){
											List<DateInfo> newDates = new ResourceTaker(RestauranDateListActivity.this).getDateInJSON(object);
											dates.addAll(newDates);
											for(DateInfo date : newDates){
												if(date.dateId > maxDateId){
													maxDateId = date.dateId;
												}
											}
											
											// Full-page check: 12 new entries plus 2 skipped make
											// 14, below 15, so hasMore turns false; 13 plus 2 make
											// 15 and loading continues.
											if(newDates.size() + object.getInt("skip_item_count") < 15){
												Log.i(getClass().getName(), "no more cards");
												hasMore = false;
											} 
											
											dateAdapter.notifyDataSetChanged();
										}
									} catch (Exception e) {
										e.printStackTrace();
										new CustomPopupNoButton(RestauranDateListActivity.this).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
									}
								}else{
									new CustomPopupNoButton(RestauranDateListActivity.this).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
								}
								// Reset on every path, success or not, so the next scroll near the
								// end can try again.
								isLoadingMore = false;
							}
						});
					}
				}
		});
		// The list shows DateAdapter through this wrapper, which animates rows in from the bottom
		// after a 300 ms initial delay; setAbsListView gives it the list to animate.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(dateAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView((ListView) cQuery.id(R.id.lvDate).getView());
		cQuery.id(R.id.lvDate).adapter(swingBottomInAnimationAdapter);
		// The first refresh runs 300 ms after the list and its adapter are in place, posted to the
		// main thread by this Handler.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshDate();
			}
		}, 100*3);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to result code 120 with the "ischange" extra true; any other result leaves
		// the list as it is.
		if(resultCode == 120){
			boolean isneedchange = data.getBooleanExtra("ischange", false);
			if(isneedchange){
				refreshDate();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reloads page 1 and replaces the list; called from pull-to-refresh, the delayed first load
	 * and onActivityResult.
	 */
	private void refreshDate() {
		// Shows the spinner for callers that do not come from the swipe gesture, such as the first
		// load and the return from details.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
			}
		});
		// Resetting the page means a later load-more asks for page 2.
		currentPage = 1;
		// Same request as load-more but with purpose=refresh and last_appointment_id 0.
		String url = ResourceTaker.getRestDatelist()
				+ "?page=" + currentPage 
				+ (ResourceTaker.userInfo != null ?("&auth_token=" + ResourceTaker.userInfo.authToken):"")
				+ "&purpose=refresh"
				+ "&last_appointment_id=" + 0
				+ "&poi_id=" + poiId;

				
		Log.i(getClass().getName(), "url=" + url);
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,AjaxStatus status) {
				if(object != null){
					try {
						if(object.getInt("result_code") == 1){
							// Hands the raw response and currentType to ResourceTaker before it is
							// parsed into the new list.
							new ResourceTaker(RestauranDateListActivity.this).refreshDate(object,currentType);
							// Replaces the list object rather than clearing it; DateAdapter sees
							// the new entries because it reads the field on each call.
							dates = new ResourceTaker(RestauranDateListActivity.this).getDateInJSON(object);
							// Same 15-item threshold as load-more, but here hasMore can also be
							// set back to true.
							if(dates.size() + object.getInt("skip_item_count") < 15){
								hasMore = false;
							}else{
								hasMore = true;
							}
							
							// maxDateId only grows in this loop, keeping the largest id seen
							// across refreshes and loads.
							for(DateInfo date : dates){
								if(date.dateId > maxDateId){
									maxDateId = date.dateId;
								}
							}
							dateAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						new CustomPopupNoButton(RestauranDateListActivity.this).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
						// Notifies even on failure so the adapter redraws from the current list.
						dateAdapter.notifyDataSetChanged();
					}
				}else{
					new CustomPopupNoButton(RestauranDateListActivity.this).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
					dateAdapter.notifyDataSetChanged();
				}
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
			}
		});
	}
	
	/**
	 * Adapter over the shared dates field; item ids are simply row positions.
	 */
	class DateAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return dates.size();
		}

		@Override
		public Object getItem(int position) {
			return dates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are found once when a row is inflated and kept in its tag; recycled rows
			// take the holder back from the tag.
			DateViewHolder viewHolder = null; 
			View v = convertView;
			if(v == null){
				v = getLayoutInflater().inflate(R.layout.item_mydatelist, null, false);
				viewHolder = new DateViewHolder();
				viewHolder.txtDatetitle = (TextView) v.findViewById(R.id.txtTitle);
				viewHolder.txtPaytype = (TextView) v.findViewById(R.id.txtPaytype);
				viewHolder.txtRestaurantname = (TextView) v.findViewById(R.id.txtRestname);
				viewHolder.txtTime = (TextView) v.findViewById(R.id.txtTime);
				viewHolder.txtLimit = (TextView) v.findViewById(R.id.txtLimit);
				viewHolder.txtApply = (TextView) v.findViewById(R.id.txtApply);
				viewHolder.txtNickname = (TextView) v.findViewById(R.id.txtNickname);
				viewHolder.txtStatus = (TextView) v.findViewById(R.id.txtStatus);
				viewHolder.imageAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
				viewHolder.imageGender = (ImageView) v.findViewById(R.id.imgGender);
				viewHolder.layoutDate = (LinearLayout) v.findViewById(R.id.layout_DateItem);
				
				v.setTag(viewHolder);
			}else{
				viewHolder = (DateViewHolder) v.getTag();
			}
			
			// aQuery is pointed at this row so the id(...) calls below act on its views.
			aQuery = new AQuery(v);
			final DateInfo date = dates.get(position);
			/*封装一个ImageOptions传参*/
			ImageOptions options = new ImageOptions();
			options.round = 66;//头像圆角半径
			// gender 0 picks the female preset and icon; any other value picks the male ones.
			if(date.gender == 0)
				options.preset = defaultfamanAvatar;
			else
				options.preset = defaultmanAvatar;
	        String avatar = date.avatar;	        
	        
	        // Requests a sized variant: a URL ending "/0" has the 0 replaced, so ".../0" becomes
	        // ".../132"; any other URL gets "!132" appended, as "a.jpg" to "a.jpg!132".
	        if(avatar.endsWith("/0")){
	        	avatar = avatar.substring(0,avatar.length()-1)+"132";
	        }else{
	        	avatar += "!132";
	        }

			aQuery.id(viewHolder.imageAvatar).image(avatar, options).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			if(date.gender == 0){
				aQuery.id(viewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.female);
				aQuery.id(viewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
			}else{
				aQuery.id(viewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.male);
				aQuery.id(viewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
			}
			// The DateInfo is stored as the item layout's tag, so the click reads the entry bound
			// last even after the row is recycled.
			aQuery.id(viewHolder.layoutDate).tag(date).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DateInfo date = (DateInfo) v.getTag();
					// Opens details with the id under "DateId"; onActivityResult then checks the
					// returned result code for 120.
					startActivityForResult(new Intent(RestauranDateListActivity.this, DateDetailActivity.class).putExtra("DateId", date.dateId), 120);
				}
			});
			aQuery.id(viewHolder.txtNickname).text(date.nickname);
			Drawable drawable_nromel1= getResources().getDrawable(R.drawable.user_level1);
			Drawable drawable_nromel2= getResources().getDrawable(R.drawable.user_level2);
			Drawable drawable_nromel3= getResources().getDrawable(R.drawable.user_level3);
			Drawable drawable_nromel4= getResources().getDrawable(R.drawable.user_level4);
			Drawable drawable_nromel5= getResources().getDrawable(R.drawable.user_level5);
			Drawable drawable_nromel6= getResources().getDrawable(R.drawable.user_level6);
			Drawable drawable_nromel7= getResources().getDrawable(R.drawable.user_level7);
			Drawable drawable_nromel8= getResources().getDrawable(R.drawable.user_level8);
			Drawable drawable_nromel9= getResources().getDrawable(R.drawable.user_level9);
			
			// Bounds are required because setCompoundDrawables draws with each drawable's existing
			// bounds; without them the icon has no size.
			drawable_nromel1.setBounds(0, 0,drawable_nromel1.getMinimumWidth(),drawable_nromel1.getMinimumHeight());
			drawable_nromel2.setBounds(0, 0,drawable_nromel2.getMinimumWidth(),drawable_nromel2.getMinimumHeight());
			drawable_nromel3.setBounds(0, 0,drawable_nromel3.getMinimumWidth(),drawable_nromel3.getMinimumHeight());
			drawable_nromel4.setBounds(0, 0,drawable_nromel4.getMinimumWidth(),drawable_nromel4.getMinimumHeight());
			drawable_nromel5.setBounds(0, 0,drawable_nromel5.getMinimumWidth(),drawable_nromel5.getMinimumHeight());
			drawable_nromel6.setBounds(0, 0,drawable_nromel6.getMinimumWidth(),drawable_nromel6.getMinimumHeight());
			drawable_nromel7.setBounds(0, 0,drawable_nromel7.getMinimumWidth(),drawable_nromel7.getMinimumHeight());
			drawable_nromel8.setBounds(0, 0,drawable_nromel8.getMinimumWidth(),drawable_nromel8.getMinimumHeight());
			drawable_nromel9.setBounds(0, 0,drawable_nromel9.getMinimumWidth(),drawable_nromel9.getMinimumHeight());
			// checkUserLevel's result for userExp picks one of nine icons shown right of the
			// nickname; any other value leaves the row's current drawables in place.
			switch(checkUserLevel(date.userExp)){
			case 1:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
				break;
			case 2:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
				break;
			case 3:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
				break;
			case 4:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
				break;
			case 5:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
				break;
			case 6:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
				break;
			case 7:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
				break;
			case 8:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
				break;
			case 9:
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
				break;
			default:
				break;
			
			}
			
			// Entries with this publisherId get the admin icon in place of the level icon set just
			// above.
			if(date.publisherId == 100009){
				Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);				
				drawable_nromeAd.setBounds(0, 0,drawable_nromeAd.getMinimumWidth(),drawable_nromeAd.getMinimumHeight());
				aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
			
			}
			aQuery.id(viewHolder.txtDatetitle).text(date.title);
			
			aQuery.id(viewHolder.txtRestaurantname).text("餐厅：" + date.restName);
			
			DateFormat df1 = new SimpleDateFormat("MM-dd");
			DateFormat df2 = new SimpleDateFormat(" HH:mm");
			
			// The time line reads "日期：" then month-day, a space, the getDatePlus text for now
			// against publishTime, then hour:minute; df2's leading space separates the last two.
			String tempDateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), new Date(date.publishTime));
			aQuery.id(R.id.txtTime).text("日期：" + df1.format(new Date(date.publishTime)) + " " +tempDateValue+ df2.format(new Date(date.publishTime)));
			
			// payType 0 to 3 map to four labels; any other value leaves the text this recycled
			// view last showed.
			switch(date.payType){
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
			}
			
			// limitType 0 shows women, 1 men and 2 any gender, after the invitee count.
			switch (date.limitType) {
			case 0:
				aQuery.id(viewHolder.txtLimit).text("人数：" + date.InviteeNumber + "位 · " + "女士");
				break;
			case 1:
				aQuery.id(viewHolder.txtLimit).text("人数：" + date.InviteeNumber + "位 · " + "男士");
				break;
			case 2:
				aQuery.id(viewHolder.txtLimit).text("人数：" + date.InviteeNumber + "位" + " · " + "不限性别");
				break;

			default:
				break;
			}

			// checkStatus 0 shows a banned label; checkStatus 1 shows Status codes -3 to 3, green
			// for 1 and 3 and red-orange for the rest; any other checkStatus leaves txtStatus
			// unchanged.
			if (date.checkStatus == 0) {
				aQuery.id(viewHolder.txtStatus).textColor(Color.parseColor("#EA5E48")).visible().text("违规被禁止");
			}else if(date.checkStatus == 1){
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
			aQuery.id(viewHolder.txtApply).text(date.applicantCount + " 人参与报名");
			return v;
		}
	}
	
	/**
	 * Child views of one row, found once at inflate time and kept in the row's tag.
	 */
	class DateViewHolder{
		TextView txtNickname;
		TextView txtDatetitle;
		TextView txtRestaurantname;
		TextView txtTime;
		TextView txtLimit;
		TextView txtApply;
		TextView txtStatus;
		TextView txtPaytype;
		ImageView imageAvatar;
		ImageView imageGender;
		LinearLayout layoutDate;
	}
}
