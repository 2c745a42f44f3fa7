/*
 * Shows one gift's detail, identified by the item_id extra and judged against the points extra
 * sent by the mall list. init starts one request for the gift and its redeem records. The callback
 * fills the text fields, rebuilds the record rows with avatars and relative times, and chooses
 * between the redeem button and the not-enough-points layout. It also feeds the gift image links
 * to ItemAdapter behind a ViewPager and a circle indicator. Click handlers are wired right after
 * the request is sent, so redeem and post work before the response arrives; posting stores a fresh
 * CheckDraft in the static ResourceTaker.checkList before opening the next screen.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallItemActivity extends _AbstractActivity {
	private Bitmap defaultBG,defaultAvatar;
	private int id;
	private ViewPager pager;
	private ItemAdapter adapter;
	/**
	 * Sized from gift_images once the response arrives; the slots start null, and ItemAdapter
	 * fills them on first display and reuses them afterwards.
	 */
	private ImageView[] imageViews;
	/**
	 * Image URLs in the same order as imageViews.
	 */
	private String[] imageLinks;
	private int points;
	private CustomPopupList listDialog;
	/**
	 * Labels for the two rows of ListDialogAdapter: index 0 is capture, index 1 is album.
	 */
	private List<String> photoBtnlist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_item);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MallItemActivity.this.finish();
			}
		});
		init();
	}

	private void init() {
		defaultBG = cQuery.getCachedImage(R.drawable.mall_default_image);
				// Missing extras give id 0 and points 0; with 0 points the redeem button only
				// shows for a gift whose redeem_score is 0 or less.
				id = getIntent().getIntExtra("item_id", 0);
				points = getIntent().getIntExtra("points", 0);
				if(defaultAvatar==null){
					defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
				}
				
				showLoadingDialog();
				Log.i(getClass().getName(),
						"url: "+ResourceTaker.getRedeemDetail()+"?gift_id="+id);
				// Unlike the log line above, the request URL carries the auth token.
				cQuery.ajax(ResourceTaker.getRedeemDetail()+"?auth_token="+
						ResourceTaker.userInfo.authToken+"&gift_id="+id,
						JSONObject.class, new AjaxCallback<JSONObject>() {
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								hideLoadingDialog();
								if (json != null) {
									try {
										if (json.getInt("result_code") == 1) {
											JSONObject gift = json.getJSONObject("gift");
											cQuery.id(R.id.txtItemName).text(gift.getString("name"));
											cQuery.id(R.id.txtPoints)
													.text(gift.getInt("redeem_score") + "");
											cQuery.id(R.id.txtLeft).text(
													gift.getInt("left_count") + "");
											cQuery.id(R.id.txtDesc).text(gift.getString("description"));
											// Record rows are rebuilt after the container is
											// emptied, one inflated layout per entry.
											JSONArray render_data_list = json.getJSONArray("redeem_records");
											((LinearLayout)cQuery.id(R.id.layoutRedeemRecord).getView()).removeAllViews();
											for(int i=0;i<render_data_list.length();i++){
												JSONObject record = render_data_list.getJSONObject(i);
												View layout = getLayoutInflater().inflate(R.layout.item_redeem_record, null, false);
												// aQuery is rebound to each new row, so the ids
												// below resolve inside that row and not in the
												// activity.
												aQuery = new AQuery(layout);
												String img_link = record.getJSONObject(
														"user").getString(
														"avatar");
												if (img_link.endsWith("/0")) {
													img_link = img_link.substring(0,
															img_link.length() - 1)+"132";
												}else{
													img_link=img_link+"!132";
												}
												ImageOptions options = new ImageOptions();
												options.round = 66;
												options.preset = defaultAvatar;
												options.animation = -2;
		
												if (img_link.trim().equals("")||img_link.trim().equals("http://!132")) {
													aQuery.id(R.id.imgAvatar)
															.image(
																	defaultAvatar);
												} else {
													aQuery.id(R.id.imgAvatar)
															.image(img_link,
																	options);
												}
												aQuery.id(R.id.txtNickName)
												.text(record
														.getJSONObject("user")
														.getString("nickname"));
												// created_at is read as milliseconds since the
												// epoch; a value in the future gives a negative past
												// and shows as just now.
												long past = new Date().getTime()-record.getLong("created_at");
												// Buckets: under 10 s, under a minute, under an
												// hour, under a day, otherwise a formatted date.
												// Example: past = 150000 ms skips the first two
												// buckets, and 150000/1000/60 gives 2 minutes by
												// integer division.
												if(past<10000){
													aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
												}else if(past<60000){
													long pastStr=past/1000;
													aQuery.id(R.id.txtTime).text(pastStr+getString(R.string.circle_seconds_ago));
												}else if(past<(60*60*1000)){
													long pastStr=past/1000/60;
													aQuery.id(R.id.txtTime).text(pastStr+getString(R.string.circle_mintues_ago));
												}else if(past<(24*60*60*1000)){
													long pastStr=past/1000/60/60;
													aQuery.id(R.id.txtTime).text(pastStr+getString(R.string.circle_hours_ago));
												}else{
													DateFormat df=new SimpleDateFormat(getString(R.string.circle_date_format));
													aQuery.id(R.id.txtTime).text(df.format(new Date(record.getLong("created_at"))));
												}
												// The user's id rides on the avatar's tag, and a tap
												// opens that user's diary.
												aQuery.id(R.id.imgAvatar).tag(record.getJSONObject("user").getInt("id"))
														.clicked(new OnClickListener() {

															@Override
															public void onClick(View v) {
																startActivity(new Intent(MallItemActivity.this,
																		DiaryActivity.class).putExtra("user_id", (Integer) v.getTag())
																		.putExtra("fromDiary", false));
															}
														});
												((LinearLayout)cQuery.id(R.id.layoutRedeemRecord).getView()).addView(layout);
											}
											// With no records the divider has nothing to separate,
											// so it is removed.
											if(render_data_list.length()==0){
												cQuery.id(R.id.vDivider).gone();
											}
											// Example: 120 points against a redeem_score of 100
											// shows the redeem button; 80 points shows the
											// not-enough-points layout instead.
											if(points>=gift.getInt("redeem_score")){
												cQuery.id(R.id.btnRedeem).visible().id(R.id.layoutNoEnoughPoint).gone();
											}else{
												cQuery.id(R.id.btnRedeem).gone().id(R.id.layoutNoEnoughPoint).visible();
											}
											
											// add Indicator
											imageViews = new ImageView[gift.getJSONArray("gift_images").length()];
									        imageLinks = new String[gift.getJSONArray("gift_images").length()];
									        Log.i(getClass().getName(),"gift_images length = "+imageViews.length);
									        // Copies each link by index, so imageLinks[j] pairs
									        // with imageViews[j].
									        for(int j=0;j<gift.getJSONArray("gift_images").length();j++){
									        	imageLinks[j] = gift.getJSONArray("gift_images").getString(j);
									        }
									        // The adapter is created only after both arrays exist,
									        // because getCount reads imageViews.length and would
									        // fail on a null array.
									        adapter = new ItemAdapter();
									        pager = (ViewPager) cQuery.id(R.id.pager).getView();
									        pager.setAdapter(adapter);
											
											CirclePageIndicator mIndicator = (CirclePageIndicator) cQuery.id(R.id.indicator).getView();
											// setViewPager needs the pager to have its adapter
											// already, so this call follows setAdapter.
											mIndicator.setViewPager(pager);

											final float density = getResources().getDisplayMetrics().density;
											// Converts 2 dp to pixels, e.g. a density of 3.0 gives
											// a 6-pixel radius.
											mIndicator.setRadius(2 * density);
											
											mIndicator.setPageColor(0xFFA0A0A0);
											mIndicator.setFillColor(0xFF51565C);
											mIndicator
													.setStrokeWidth(0);
											mIndicator.setCentered(true);
										} else {
											// A result_code other than 1 shows the server's
											// error_msg, and nothing else on the screen is filled.
											new CustomPopupNoButton(MallItemActivity.this)
													.setContent(
															json.getString("error_msg"))
													.setIcon(R.drawable.warning).show(
															1500);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										new CustomPopupNoButton(
												MallItemActivity.this)
												.setContent(
														getString(R.string.circle_refresh_error))
												.setIcon(R.drawable.warning).show(1500);
									}
								} else {
									new CustomPopupNoButton(MallItemActivity.this)
											.setContent(
													getString(R.string.circle_refresh_error))
											.setIcon(R.drawable.warning).show(1500);
								}
							}
						});
				
				// Runs while the request is still pending; clear keeps the list at exactly the two
				// entries that ListDialogAdapter expects.
				photoBtnlist.clear();
				photoBtnlist.add("拍照");
				photoBtnlist.add("从手机相册选择");
				
				cQuery.id(R.id.btnRedeem).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the gift id from the intent, so this works before the detail has
						// loaded.
						startActivity(new Intent(MallItemActivity.this,RedeemActivity.class).putExtra("id", id));
					}
				});
				
				cQuery.id(R.id.btnPost).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Nothing happens unless checkLogin() returns true.
						if(checkLogin()){
							MobclickAgent.onEvent(MallItemActivity.this, "rest_detail_post");
							
					        // With a saved draft, the user chooses between resuming it and
					        // starting over; without one, a new draft starts directly.
					        if(Utils.hasDraft(MallItemActivity.this)){
					    		new CustomPopupDialog(MallItemActivity.this)
								.setContent(R.string.has_edit_card_des)
								.setFirstButton(R.string.edit_go_on,
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// Resuming goes to location selection when the draft
												// has isLocationed set, and otherwise straight to
												// ShowOffActivity.
												if(Utils.getDraft(MallItemActivity.this).isLocationed){
													startActivity(new Intent(MallItemActivity.this,
														LocationSelActivityV2.class));
												}else{
													startActivity(new Intent(MallItemActivity.this,
														ShowOffActivity.class));
												}
											}
										})
								.setSecondButton(R.string.edit_create,
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// Starting over clears the shared list and the saved
												// draft, then stores a fresh non-restaurant
												// CheckDraft, which must be in place before
												// ShowOffActivity starts.
												ResourceTaker.checkList = null;
												Utils.clearDraft(MallItemActivity.this);
												MobclickAgent.onEvent(MallItemActivity.this, "rest_detail_post_capture");
										        CheckDraft draft = new CheckDraft();
										        draft.isRestaurant=false;
										        ResourceTaker.checkList = draft;
												startActivity(new Intent(MallItemActivity.this,
														ShowOffActivity.class));
											}
										}).show();
					        }else{
					        	Utils.clearDraft(MallItemActivity.this);
								MobclickAgent.onEvent(MallItemActivity.this, "rest_detail_post_capture");
						        CheckDraft draft = new CheckDraft();
						        draft.isRestaurant=false;
						        ResourceTaker.checkList = draft;
								startActivity(new Intent(MallItemActivity.this,
										ShowOffActivity.class));
					        }	
						}
					}
				});
	}

	class ItemAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// Matches the number of gift_images; zero images give an empty pager.
			return imageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are created once per position and kept in imageViews, so revisiting a page
			// reuses the same ImageView.
			if (imageViews[position] == null) {
				imageViews[position] = new ImageView(MallItemActivity.this);
				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				imageViews[position].setLayoutParams(lp);
				imageViews[position].setScaleType(ScaleType.FIT_XY);
			}
			
			container.addView(imageViews[position]);
			aQuery = new AQuery(imageViews[position]);
			Log.i(getClass().getName(), "url:"+imageLinks[position]);
			// Shows defaultBG until the image arrives; memory and file caching let revisited pages
			// load without a new download.
			aQuery.image(
					new BitmapAjaxCallback().url(imageLinks[position]).fileCache(true)
							.memCache(true).preset(defaultBG));
			return imageViews[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager but keeps it in imageViews for reuse.
			container.removeView(imageViews[position]);
		}

	}
	
	class ListDialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed at 2 to match the two entries in photoBtnlist.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			String btnname = photoBtnlist.get(i);
			TextView tv = new TextView(MallItemActivity.this);

			tv.setText(btnname);

			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Row 0 starts capture with creadCardType 3 and row 1 opens the album with
					// creadCardType 4; both store the draft in ResourceTaker.checkList before
					// starting the activity.
					if (i == 0) {
						MobclickAgent.onEvent(MallItemActivity.this, "rest_detail_post_capture");
				        CheckDraft draft = new CheckDraft();
				        draft.creadCardType=3;
				        draft.isRestaurant=false;
				        ResourceTaker.checkList = draft;
						startActivity(new Intent(MallItemActivity.this,
								CaptureActivity.class));
					} else {
						MobclickAgent.onEvent(MallItemActivity.this, "rest_detail_post_album");
				        CheckDraft draft = new CheckDraft();
				        draft.creadCardType=4;
				        draft.isRestaurant=false;
				        ResourceTaker.checkList = draft;
						startActivity(new Intent(MallItemActivity.this,
								AlbumV2Activity.class));
					}
					listDialog.dismiss();
				}
			});

			return tv;
		}

	}
}
