/*
 * Shows one restaurant's detail screen: a header row with the venue photo, story, address,
 * favourite count and discount, followed by a paged list of posts about the venue. onCreate calls
 * init, which reads the poi extra and then initCards. initCards sends the first refresh request,
 * which fills the shared restaurant object and the posts list, and installs a scroll listener that
 * appends more pages. RestauarAdapter draws from those two fields, so network callbacks update
 * them and then call notifyDataSetChanged. Sliding panels offer sharing, publishing an appointment
 * and editing the venue, and setcollect toggles the favourite; later resumes and returned post
 * edits refresh or patch the list.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.AutoLoadMoreListView;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.data.Tag;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.Social;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantActivity extends _AbstractActivity {
	/**
	 * Placeholder bitmaps, loaded once in init: a dish photo and a male and a female avatar.
	 */
	private Bitmap defaultImage;
	private Bitmap defaultmanAvatar;
	private Bitmap defaultfamanAvatar;
	/**
	 * True from init until the first onResume, so that resume skips the reload while the initial
	 * request is still running.
	 */
	boolean isfirstopen;
	/**
	 * Shared venue model: filled by the refresh callback and read by the header row, the share
	 * methods, the draft builders and onBackPressed.
	 */
	public Restaurant restaurant=new Restaurant();
	/**
	 * Posts shown below the header. Refreshes replace this list and load-more appends to it; the
	 * adapter reads the field on every call.
	 */
	private List<Post> posts = new ArrayList<Post>();
	/**
	 * Labels for ListDialogAdapter, filled in init.
	 */
	private List<String> photoBtnlist = new ArrayList<String>();
	RestauarAdapter restuAdapter;
	/**
	 * Last page requested; load-more raises it before building its URL.
	 */
	private int currentPage = 0;
	/**
	 * Largest card id seen so far, sent as last_receive_card_id when the next page is fetched.
	 */
	private int maxCardId = 0;
	private Bitmap defaultRestImage;
	private CustomPopupList listDialog;
	/**
	 * Display width in pixels. Header font size and emoticon bounds are scaled from it.
	 */
	private int screenWidth;
	/**
	 * Story TextView of the most recently built header row, kept for the more/less toggle.
	 */
	private TextView txtStory;
	private UMSocialService mController = null;
	/**
	 * True only after a response reported a full page, meaning more pages may exist.
	 */
	private boolean isloadmore = false;
	/**
	 * Guard that blocks a second load-more request while one is in flight.
	 */
	private boolean isLoadingMore = false; 
	/**
	 * Appointment count from the first refresh, shown in the header.
	 */
	private int dateCount = 0; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant);
		// The social service is set up before init, so it exists before any share button can be
		// pressed.
		mController = UMServiceFactory.getUMSocialService("com.drameto.snack",RequestType.SOCIAL); 
		init();

	}

	@Override
	public void onResume() {
		super.onResume();
		// init sets isfirstopen during onCreate, so the first resume only clears the flag. Every
		// later resume, for example after an edit or post screen, refetches through
		// reLoadRestaurant.
		if (!isfirstopen) {
			reLoadRestaurant();
		} else {
			isfirstopen = false;
		}
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    @Override
    public void onBackPressed() {
    	// restau_index falls back to -1 when the caller did not pass it.
    	int restauindex = getIntent().getIntExtra("restau_index", -1);
		// Only while the venue is not collected does it return result code 180, echoing the
		// caller's userid and restau_index along with the current restaurant. Otherwise it
		// finishes without setting a result.
		if(restaurant.collected==0){
		Intent intent = new Intent();
		intent.putExtra("userid", getIntent().getIntExtra("userid", -1));
		intent.putExtra("restaurant", restaurant);
		intent.putExtra("restau_index", restauindex);
		setResult(180, intent);}
    	finish();
    }

	/**
	 * Order matters here. screenWidth must be set before any row is drawn, and restaurant.poiId
	 * must be read from the poi extra before initCards builds its URLs.
	 */
	private void init() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		isfirstopen = true;
		// Index 0 is the camera label and index 1 the album label. ListDialogAdapter's fixed count
		// of 2 relies on exactly these two entries.
		photoBtnlist.clear();
		photoBtnlist.add("拍照");
		photoBtnlist.add("从手机相册选择");

		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cQuery.id(R.id.share_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSharingDialog();
			}
		});
		cQuery.id(R.id.btn_more).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreDialog();
			}
		});

		// Each placeholder is loaded only if still null. They later serve as fallbacks for the
		// dish image, the avatar by gender and the venue photo.
		if (defaultImage == null)
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		if (defaultmanAvatar == null)
			defaultmanAvatar = cQuery
					.getCachedImage(R.drawable.default_avatar_man);
		if (defaultfamanAvatar == null)
			defaultfamanAvatar = cQuery
					.getCachedImage(R.drawable.default_avatar_faman);
		if (defaultRestImage == null)
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);

		restaurant.poiId = getIntent().getStringExtra("poi");
		initCards();
	}

	/**
	 * Attaches the adapter and the paging scroll listener, then requests page 1 with
	 * purpose=refresh and last_receive_card_id=0. This callback is the only place that parses the
	 * poi fields, tags, characters and appointment count. reLoadRestaurant later refreshes only
	 * the collected flag and the posts.
	 */
	private void initCards() {

		restuAdapter = new RestauarAdapter();
		cQuery.id(R.id.lvRestaurant).getListView().setAdapter(restuAdapter);
		cQuery.id(R.id.lvRestaurant)
				.scrolled(new OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// 滚动到接近底部时加载下一页
						if (firstVisibleItem == totalItemCount - 4
								&& isloadmore && !isLoadingMore) {
							// Fires only when the first visible row equals exactly totalItemCount
							// - 4; with a header plus 20 posts (21 rows) that is row 17.
							// isloadmore is cleared and isLoadingMore set before the request, so
							// further scroll events cannot start a second fetch.
							isloadmore = false;
							isLoadingMore = true;
							currentPage += 1;
							// maxCardId is rebuilt from the loaded posts only while it is still 0.
							// Null posts and null card ids are skipped.
							if (maxCardId == 0) {
								for (Post post : posts) {
									if (post != null && post.cardId != null
											&& post.cardId > maxCardId)
										maxCardId = post.cardId;
								}
							}
							// The URL carries the page number and the highest card id seen, e.g.
							// page 2 with last_receive_card_id 857. The auth token is appended
							// only when a user is logged in.
							String url = ResourceTaker.getRestaurantURL()
									+ "?poi_id="
									+ restaurant.poiId																		
									+ "&purpose=load_more&page="
									+ currentPage
									+ "&last_receive_card_id=" + maxCardId;
							if (ResourceTaker.userInfo != null) {
								url = url + "&auth_token="
										+ ResourceTaker.userInfo.authToken;

							}
							Log.i(this.getClass().getName(), "get: " + url);

							cQuery.ajax(
									url,
									JSONObject.class,
									new AjaxCallback<JSONObject>() {

										public void callback(String url,
												JSONObject object,
												AjaxStatus status) {
											// Cleared first, so the guard is released whatever the
											// response. isloadmore stays false after a failure, so
											// no further page is requested until a response turns
											// it back on.
											isLoadingMore = false;
											if (object != null) {
												try {
													// A missing collected key only prints the stack
													// trace; parsing of the posts still continues.
													restaurant.collected = object.getInt("collected"); 													
												} catch (JSONException e) {
													e.printStackTrace();
												}
												List<Post> newPosts = new ResourceTaker(
														RestaurantActivity.this)
														.getPostInJSONV2(object);
												// New posts are appended, never merged, so the list
												// follows the order in which pages arrived.
												posts.addAll(newPosts);

												restuAdapter
														.notifyDataSetChanged();
												try {
													// A short page ends paging: new posts plus the
													// server's skipped items are compared with
													// page_size. With page_size 20, 15 posts and 3
													// skipped give 18 < 20 and stop; 17 plus 3 gives 20
													// and keeps paging. A missing count shows the error
													// popup and leaves isloadmore false.
													if (newPosts.size()
															+ object.getInt("skip_item_count") < object
																	.getInt("page_size")) {
														isloadmore = false;
													} else {
														isloadmore = true;
													}

												} catch (JSONException e) {
													e.printStackTrace();
													new CustomPopupNoButton(
															RestaurantActivity.this)
															.setContent(
																	R.string.circle_loadmore_error)
															.setIcon(
																	R.drawable.warning)
															.show(1500);
												}

											} else {
												// A null object means the request failed. The error
												// popup appears briefly and paging stays off.
												new CustomPopupNoButton(
														RestaurantActivity.this)
														.setContent(
																R.string.circle_loadmore_error)
														.setIcon(
																R.drawable.warning)
														.show(1500);
											}

											((AutoLoadMoreListView) cQuery.id(
													R.id.lvRestaurant).getView())
													.finishedLoadMore();
										}

									});

						}
					}
				});
		
		// Only this initial load shows the blocking loading dialog. The callback hides it on every
		// outcome.
		showLoadingDialog(true);
		currentPage = 1;
		String url = ResourceTaker.getRestaurantURL() + "?poi_id="
				+ restaurant.poiId+"&purpose=refresh&page=1&last_receive_card_id=0";
		Log.i(getLocalClassName(), "url =" + url);		 
		if (ResourceTaker.userInfo != null) {
			url = url + "&auth_token=" + ResourceTaker.userInfo.authToken;

		}
		Log.i(this.getClass().getName(), "on List Refresh");

		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject object, AjaxStatus status) {
				hideLoadingDialog(); 
				if (object != null) {
					try { 
						// Any result_code other than 1 leaves the screen empty with no message. An
						// exception, such as a missing poi key, stops parsing at that point.
						// Fields already assigned stay set, and the posts are not loaded.
						if (object.getInt("result_code") ==1) {
							restaurant.collected = object.getInt("collected"); 
							JSONObject poi = object.getJSONObject("poi");
							restaurant.cityCode = poi.getString("city_code");
							restaurant.city = poi.getString("city");
							restaurant.lat = poi.getDouble("lat");
 							// The server's lon key is stored in lng.
 							restaurant.lng = poi.getDouble("lon");
							restaurant.name = poi.getString("name");
							restaurant.address = poi.getString("address");
							restaurant.phone = poi.getString("phone");
							restaurant.businessHours = poi.getString("business_hours");
							restaurant.priceRange = poi.getString("price_range");
							restaurant.cardSupported = poi.getString("card_supported");
							restaurant.deliverySupported = poi.getString("delivery_supported");
							// A night_snack value of 1 means true; any other number gives false.
							restaurant.nightSnack = poi.getInt("night_snack")==1?true:false;
 							restaurant.wifi = poi.getString("wifi");
							restaurant.parkingInfo = poi.getString("parking_info");
							restaurant.businessArea =poi.getString("business_district");
							restaurant.bookingInfo =poi.getString("booking_info");
							restaurant.area =poi.getString("administrative_area");
							restaurant.url =poi.getString("cover_url");
							restaurant.story =poi.getString("story");
							restaurant.collectct_count =poi.getInt("collect_count");
							restaurant.discount = poi.getString("discount");	
							// appointment_count is read from the top-level object, not from poi.
							dateCount = object.getInt("appointment_count"); 
							// Both tags and characters go into restaurant.tags, tags first. Either
							// array may be absent.
							if(poi.has("tags")){
							JSONArray tags = poi.getJSONArray("tags");
							for(int tagIndex=0;tagIndex<tags.length();tagIndex++){								
								JSONObject tag = tags.getJSONObject(tagIndex);
								Tag t = new Tag();
								t.cardId = tag.getInt("card_id");
								t.desc = tag.getString("description");
								restaurant.tags.add(t);
							}}
							if(poi.has("characters")){
								JSONArray tags = poi.getJSONArray("characters");
								for(int tagIndex=0;tagIndex<tags.length();tagIndex++){								
									JSONObject tag = tags.getJSONObject(tagIndex);
									Tag t = new Tag();
									t.cardId = tag.getInt("card_id");
									t.desc = tag.getString("description");
									restaurant.tags.add(t);
								}}
							// posts is replaced with a new list. The adapter reads the field on
							// every call, so it sees the replacement.
							posts = new ResourceTaker(RestaurantActivity.this)
							.getPostInJSONV2(object);
							// Records the largest card id on the first page. Load-more then sends
							// it as last_receive_card_id.
							for (Post post : posts) {
								if (post.cardId > maxCardId)
									maxCardId = post.cardId;
							}
							// Same short-page test as in load-more, applied to the whole first
							// page.
							if (posts.size() + object.getInt("skip_item_count") < object.getInt("page_size")) {

								isloadmore = false;
							} else {
								isloadmore = true;

							}
							restuAdapter.notifyDataSetChanged();
						}  




					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A null object means the request itself failed, so the refresh error popup
					// appears briefly.
					new CustomPopupNoButton(RestaurantActivity.this)
					.setContent(R.string.circle_refresh_error)
					.setIcon(R.drawable.warning).show(1500);
				}
			}

		});

	}

	/**
	 * Opens the bottom "more" panel only while it is hidden. It slides up over 100 ms from one
	 * full height below its resting place. Listeners for the background, Cancel and action buttons
	 * are rebound on each opening, replacing the earlier ones.
	 */
	public void showMoreDialog() {

		if (cQuery.id(R.id.layoutMorePopup).getVisibility() == View.GONE) {

			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			cQuery.id(R.id.layoutMorePopup).visible()
					.animate(animation);
			cQuery.id(R.id.viewPopupBG).visible()
					.clicked(new OnClickListener() {

						@Override
						public void onClick(View v) {
							closeMoreDialog();
						}
					});
			cQuery.id(R.id.Cancel).visible().clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					closeMoreDialog();
				}
			});
			
			cQuery.id(R.id.btnDate).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The appointment draft carries only the venue id, name and city code.
					CheckDraft draft = new CheckDraft();
					draft.poiId  =restaurant.poiId;
					draft.shopname = restaurant.name;
					draft.citycode = restaurant.cityCode;					
					RestaurantActivity.this.startActivity(new Intent(RestaurantActivity.this,PublishDateActivity.class).putExtra("draft", draft));
					closeMoreDialog();
					UmengLog("rest_detail_publish_appointment");
				}
			});
			cQuery.id(R.id.btnEditRestaurant).visible().clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
				// Editing needs a logged-in user; if checkLogin fails, the panel stays open. The
				// whole restaurant is passed as a Serializable extra under the key "Restaurant".
				if(checkLogin()){
					Intent intent = new Intent();
					intent.setClass(RestaurantActivity.this, EditRestaurantActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("Restaurant", (Serializable)restaurant);
					intent.putExtras(bundle);  
					startActivity(intent);
					closeMoreDialog();}
				}
			});

		}
	}

	/**
	 * Slides the panel down by its own height over 100 ms. The panel and the background are hidden
	 * only when the animation ends, because hiding them earlier would cut the animation off.
	 */
	public void closeMoreDialog() {

		if (cQuery.id(R.id.layoutMorePopup).getVisibility() != View.GONE) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setDuration(100);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					cQuery.id(R.id.layoutMorePopup)
							.gone();
					cQuery.id(R.id.viewPopupBG)
							.gone();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			cQuery.id(R.id.layoutMorePopup).animate(animation);
		}

	}

	/**
	 * The share event is recorded on every tap, even when the panel is already open. The panel
	 * then opens the same way as the more panel. Each share button logs its own event, starts the
	 * share and closes the panel.
	 */
	public void showSharingDialog() {
		MobclickAgent.onEvent(this, "rest_detail_share");	
 
		if (cQuery.id(R.id.layoutShare).getVisibility() == View.GONE) {

			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			cQuery.id(R.id.layoutShare).visible()
					.animate(animation);
			cQuery.id(R.id.viewPopupBG).visible()
					.clicked(new OnClickListener() {

						@Override
						public void onClick(View v) {
							closeSharingDialog();
						}
					});
			cQuery.id(R.id.btnShareCancel).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					closeSharingDialog();
				}
			});
			// shareWechat(0) sends to a WeChat chat, and shareWechat(1) posts to the WeChat
			// timeline.
			cQuery.id(R.id.btnShareWechatFriend).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengLog("rest_detail_share_wechat");
					shareWechat(0);
					closeSharingDialog();
				}
			});
			cQuery.id(R.id.btnShareWechatTimeline).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengLog("rest_detail_share_wechat_circle");
                     shareWechat(1);
					closeSharingDialog();
				}
			});
			cQuery.id(R.id.btnShareQQFriend).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengLog("rest_detail_share_qq_friend");
					// The second argument selects QZone (true) or a QQ chat (false).
					shareToQQ(restaurant,
								false);  
					closeSharingDialog();
				}
			});
			cQuery.id(R.id.btnShareQQZone).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengLog("rest_detail_share_qq_zone");
					shareToQQ(restaurant,
							true);  
					closeSharingDialog();
				}
			});

		}
	}

	/**
	 * Mirrors closeMoreDialog for the share panel. viewPopupBG is shared with the more panel and
	 * is hidden together with it.
	 */
	public void closeSharingDialog() {

		if (cQuery.id(R.id.layoutShare).getVisibility() != View.GONE) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setDuration(100);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					cQuery.id(R.id.layoutShare)
							.gone();
					cQuery.id(R.id.viewPopupBG)
							.gone();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			cQuery.id(R.id.layoutShare).animate(animation);
		}

	}
	
	
	private void shareToQQ(Restaurant restau, boolean isQzone) {
		UMImage mUMImgBitmap;  

		if (isQzone) { 	 
			QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(RestaurantActivity.this,
					"YOUR_QQ_APP_ID",
					"YOUR_QQ_APP_KEY");
			qZoneSsoHandler.addToSocialSDK();  
			
			QZoneShareContent qzone = new QZoneShareContent();  
			qzone.setTargetUrl(ResourceTaker.HTTP_ROOT.replace("/api", "") + "/restaurant?poi=" + restau.poiId); 
			mUMImgBitmap = new UMImage(RestaurantActivity.this, restau.url);   

			
			qzone.setShareImage(mUMImgBitmap);
				
		if (!restau.address.equals("")) {
				qzone.setShareContent(restau.address);
			} else {
				qzone.setShareContent(" ");
			}
         	if (!restau.name.equals("")) { 
         		qzone.setTitle(restau.name);
			} else {
				qzone.setTitle(" ");
			}
			mController.setShareMedia(qzone); 
			mController.directShare(RestaurantActivity.this,SHARE_MEDIA.QZONE,null);
		} else {
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(RestaurantActivity.this,
					"YOUR_QQ_APP_ID",
					"YOUR_QQ_APP_KEY");
			qqSsoHandler.addToSocialSDK();

			QQShareContent qqShareContent = new QQShareContent(); 
			mUMImgBitmap = new UMImage(RestaurantActivity.this, restau.url);					
			qqShareContent.setShareImage(mUMImgBitmap); 
			qqShareContent.setTargetUrl(ResourceTaker.HTTP_ROOT.replace("/api", "") + "/restaurant?poi=" + restau.poiId);
			if (!restau.address.equals("")) {
				qqShareContent.setShareContent(restau.address);
			} else {
				qqShareContent.setShareContent(" ");
			}
         	if (!restau.name.equals("")) { 
         		qqShareContent.setTitle(restau.name);
			} else {
				qqShareContent.setTitle(" ");
			}
			mController.setShareMedia(qqShareContent);	
			mController.directShare(RestaurantActivity.this,SHARE_MEDIA.QQ,null);
		}
	}
	
	
	/**
	 * type 1 registers the handler with setToCircle(true) and posts to the timeline; any other
	 * value posts to a chat. Both paths use the activity's restaurant, the same single-space
	 * fallbacks and the same link as shareToQQ, and both call postShare.
	 */
	private void shareWechat(int type) {
		UMImage mUMImgBitmap;   
		if (type == 1) { 
			UMWXHandler wxCircleHandler = new UMWXHandler(RestaurantActivity.this,getString(R.string.wechat_id)); 
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK(); 
			CircleShareContent circleMedia = new CircleShareContent();  
			mUMImgBitmap = new UMImage(RestaurantActivity.this, restaurant.url);
		
			if (!restaurant.name.equals("")) {  
				circleMedia.setTitle(restaurant.name);
			} else {
				circleMedia.setTitle(" ");
			}			 
			circleMedia.setShareImage(mUMImgBitmap);  
			circleMedia.setTargetUrl(ResourceTaker.HTTP_ROOT.replace("/api", "") + "/restaurant?poi=" + restaurant.poiId);
			if (!restaurant.address.equals("")) {
				circleMedia.setShareContent(restaurant.address);
			} else {
				circleMedia.setShareContent(" ");
			}
			
			mController.setShareMedia(circleMedia);
			
		    mController.postShare(RestaurantActivity.this,SHARE_MEDIA.WEIXIN_CIRCLE,null); 			
		} else {
			UMWXHandler wxHandler = new UMWXHandler(RestaurantActivity.this,getString(R.string.wechat_id));  
			wxHandler.addToSocialSDK(); 
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			mUMImgBitmap = new UMImage(RestaurantActivity.this, restaurant.url);
			if (!restaurant.name.equals("")) { 
				weixinContent.setTitle(restaurant.name);
			} else {
				weixinContent.setTitle(" ");
			}
			weixinContent.setShareImage(mUMImgBitmap);
			weixinContent.setTargetUrl(ResourceTaker.HTTP_ROOT.replace("/api", "") + "/restaurant?poi=" + restaurant.poiId);
			if (!restaurant.address.equals("")) {
				weixinContent.setShareContent(restaurant.address);
			} else {
				weixinContent.setShareContent(" ");
			}
			
			mController.setShareMedia(weixinContent);			

		    mController.postShare(RestaurantActivity.this,SHARE_MEDIA.WEIXIN,null);
		}
	}
	/**
	 * Toggles the favourite. A collected value of 0 calls the add endpoint and anything else calls
	 * the remove endpoint, each with auth_token, poi_id and app=yy. ResourceTaker.userInfo is read
	 * without a null check, so callers must pass checkLogin first, as the header's listener does.
	 */
	private void setcollect(){
		showLoadingDialog();
		if(restaurant.collected==0){
         Map<String,Object> params = new HashMap<String, Object>();
         params.put("auth_token", ResourceTaker.userInfo.authToken);
         params.put("poi_id", restaurant.poiId);
		 params.put("app", "yy");
          cQuery.ajax(ResourceTaker.setRestaurantCollectURL(), params,JSONObject.class, new AjaxCallback<JSONObject>(){
        	  @Override
				public void callback(String url, JSONObject object, AjaxStatus status) { 
        		  hideLoadingDialog();
        	 		 if (object != null) try {
    					// On result_code 1 the flag and collectct_count change locally, e.g. a
    					// count of 12 becomes 13. Otherwise the server's error_msg is shown.
    					if (object.getInt("result_code")==1){ 
    						new CustomPopupNoButton(RestaurantActivity.this)
    						.setContent("已收藏").setIcon(R.drawable.tick).show(1500);
    						restaurant.collected=1;
    						
    						restaurant.collectct_count++;
    					} else {   
    						new CustomPopupNoButton(RestaurantActivity.this)
    						.setContent(object.getString("error_msg"))
    						.setIcon(R.drawable.tick).show(1500);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}        	 		
        	 		// The adapter redraws whatever the outcome, so the header label always matches
        	 		// the current flag.
        	 		restuAdapter.notifyDataSetChanged();
				}});
		}else{
                 Map<String,Object> params = new HashMap<String, Object>();
                 params.put("auth_token", ResourceTaker.userInfo.authToken);
                 params.put("poi_id", restaurant.poiId);
        		 params.put("app", "yy");
                  cQuery.ajax(ResourceTaker.removeRestaurantCollectURL(), params,JSONObject.class, new AjaxCallback<JSONObject>(){
                	  @Override
        			public void callback(String url, JSONObject object, AjaxStatus status) { 
                		  hideLoadingDialog();
                	 		 if (object != null) try {
            					if (object.getInt("result_code")==1){ 
									new CustomPopupNoButton(
											RestaurantActivity.this)
											.setContent("已取消")
											.setIcon(R.drawable.tick).show(1500);
            						restaurant.collected=0; 
            						// Removal lowers the count, e.g. 13 becomes 12, and sets the
            						// flag back to 0.
            						restaurant.collectct_count--;
            					} else {   
            						new CustomPopupNoButton(RestaurantActivity.this)
            						.setContent(object.getString("error_msg"))
            						.setIcon(R.drawable.tick).show(1500);
            					}
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}        	 		
                	 		restuAdapter.notifyDataSetChanged();
        			}});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 150 is handled here. Post rows start PostDetailActivity with request code
		// 150 and a card_index extra.
		if (resultCode == 150) {
			Post returnpost = (Post) data.getSerializableExtra("post");
			int cardIndex = data.getIntExtra("card_index", -1);
			// card_index is used only to skip the update when it is -1. The returned post replaces
			// each entry with the same card id at the same position, so list order is kept.
			if(cardIndex!=-1) 				
				for (int index = 0; index < posts.size(); index++) { 
					if (posts.get(index).cardId.intValue() == returnpost.cardId.intValue()) {
						posts.remove(index);
						posts.add(index, returnpost);
						restuAdapter.notifyDataSetChanged();
					}
				}
		} 
	}

	/**
	 * Refetches page 1 quietly, without the loading dialog, and updates only the collected flag
	 * and the posts. currentPage is reset to 1, so the next load-more asks for page 2. maxCardId
	 * is compared rather than reset, so it can only grow.
	 */
	private void reLoadRestaurant() {

		currentPage = 1;
		String url = ResourceTaker.getRestaurantURL() + "?poi_id="
				+ restaurant.poiId+"&purpose=refresh&page=1&last_receive_card_id=0";
		if (ResourceTaker.userInfo != null) {
			url = url + "&auth_token=" + ResourceTaker.userInfo.authToken;
		}
		Log.i(this.getClass().getName(), "on List Refresh");
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject object, AjaxStatus status) {
				hideLoadingDialog();
				if (object != null) {
					try {
						if (object.getInt("result_code") == 1) {
							restaurant.collected = object.getInt("collected");
							posts = new ResourceTaker(RestaurantActivity.this)
									.getPostInJSONV2(object);
							for (Post post : posts) {
								if (post.cardId > maxCardId)
									maxCardId = post.cardId;
							}
							if (posts.size() + object.getInt("skip_item_count") < object.getInt("page_size")) {

								isloadmore = false;
							} else {
								isloadmore = true;

							}
							restuAdapter.notifyDataSetChanged();
						}  
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					new CustomPopupNoButton(RestaurantActivity.this)
							.setContent(R.string.circle_refresh_error)
							.setIcon(R.drawable.warning).show(1500);
				}
			}
		});
	}

	/**
	 * Position 0 is drawn as the venue header and any position i > 0 as posts[i - 1]. A new row is
	 * inflated on every call.
	 */
	class RestauarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Besides returning the count, this shows the no-record message when there are no
			// posts and hides it otherwise, so the message is updated on every data change.
			if (posts.size() == 0) {
				cQuery
						.id(R.id.txtNoRecord)
						.text(getString(R.string.restaurant_detial_no_record))
						.visibility(View.VISIBLE); 
			} else {
				cQuery.id(R.id.txtNoRecord)
						.visibility(View.INVISIBLE);
			}
			// The extra 1 is the header, which is shown even with zero posts.
			return posts.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			// Position 0 is the header and has no post behind it.
			return posts.get(i - 1);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View row;
			
			if (i == 0) {
				row = getLayoutInflater().inflate(
						R.layout.item_restadetial_topv2, null, false);
				// aQuery is pointed at the new row, so the lookups below find views inside it.
				aQuery = new AQuery(row);

				String url = restaurant.url;
				// Only URLs containing "http" and the image host name checked here get "!300"
				// appended. A blank URL shows defaultRestImage instead of loading anything.
				if (url.contains("http") && url.contains("upaiyun"))
					url = url + "!300";

				Log.i(this.getClass().getName(), "url = " + url);
				if (url.trim().equals("")) {
					aQuery.id(R.id.imgRestPhoto).image(defaultRestImage);
				} else
					aQuery.id(R.id.imgRestPhoto).image(url, true, true, 0, 0,
							defaultRestImage, -2);
				aQuery.id(R.id.txtName).text(restaurant.name);	
				aQuery.id(R.id.txtDateCount).text(""+dateCount);
				aQuery.id(R.id.layoutDate).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(RestaurantActivity.this,RestauranDateListActivity.class).putExtra("poi", restaurant.poiId));
						UmengLog("rest_detail_appointment_list");
					}
				});
				// A blank story hides the story block and its more/less toggle. The text view
				// still gets the placeholder text.
				if(restaurant.story.trim().equals("")){
					aQuery.id(R.id.layout_story).gone();
				}
				aQuery.id(R.id.txtRestStory).text(restaurant.story.trim().equals("")?"暂无":restaurant.story);			
				// Stored in a field so the toggle's listener can reach the story view of this
				// header.
				txtStory = aQuery.id(R.id.txtRestStory).getTextView(); 
				
		        if(restaurant.story.trim().equals("")){
		        	aQuery.id(R.id.layoutStoryMoreLess).gone();
		        }else{
		        aQuery.id(R.id.layoutStoryMoreLess).visible().id(R.id.btnStoryMoreLess).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(RestaurantActivity.this, "rest_detail_story");
		        		// The button's selected state records whether the story is expanded:
		        		// selected allows up to 100 lines, unselected shows 2.
		        		if(v.isSelected()){
        					 if(txtStory!=null)txtStory.setMaxLines(2);
        					 v.setSelected(false);
						}else{
							if(txtStory!=null)txtStory.setMaxLines(100);
							v.setSelected(true);
						} 
					}
				}); 
		        } 
		        aQuery.id(R.id.txtArea).text(restaurant.address);
		        aQuery.id(R.id.top_layout).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(RestaurantActivity.this, "rest_detail_info"); 		
						   // Tapping the top area opens the info screen and passes the whole
						   // restaurant.
						   startActivity(new Intent(RestaurantActivity.this,RestaurantInfolActivity.class).putExtra("restaurant", restaurant));						
					}
				});
               // A null collected value is drawn like 0: grey #7b7b7b with the collection_false
               // icon. Collected venues use red #ea5b44 and collection_true. The size span starts
               // at index 2, past the two-character label, so only "(n)" gets screenWidth * 40 /
               // 1080; on a 720 px screen "(5)" is drawn at 26 px.
               if(restaurant.collected==null){
            	   String value ="收藏("+restaurant.collectct_count+")";
       			   SpannableString sp = new SpannableString(value);
       			   ForegroundColorSpan span = new ForegroundColorSpan(Color
       						.parseColor("#7b7b7b"));
       			   sp.setSpan(span, 0,value.length(),
       					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
       			   AbsoluteSizeSpan spantext = new AbsoluteSizeSpan(
       						screenWidth * 40 / 1080);
       			   sp.setSpan(spantext, 2,
       						value.length(),
       						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
       				// setCompoundDrawables needs explicit bounds, so each icon is bounded to its
       				// minimum size first. txtfrivate is looked up through the activity-wide
       				// cQuery, not the row's aQuery.
       				Drawable drawable = getResources().getDrawable(R.drawable.collection_false);
       				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());       				
       				cQuery.id(R.id.txtfrivate).getTextView().setCompoundDrawables(drawable, null, null, null);
       					cQuery.id(R.id.txtfrivate)
       					.text(sp);
               }else{
		        if(restaurant.collected==0){       		        	
		        	String value ="收藏("+restaurant.collectct_count+")";
        			SpannableString sp = new SpannableString(value);
        			ForegroundColorSpan span = new ForegroundColorSpan(Color
        						.parseColor("#7b7b7b"));
        			sp.setSpan(span, 0,value.length(),
        					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        			AbsoluteSizeSpan spantext = new AbsoluteSizeSpan(
        						screenWidth * 40 / 1080);
        			sp.setSpan(spantext, 2,
        						value.length(),
        						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        				Drawable drawable = getResources().getDrawable(R.drawable.collection_false);
        				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());        				
        				cQuery.id(R.id.txtfrivate).getTextView().setCompoundDrawables(drawable, null, null, null);
        					cQuery.id(R.id.txtfrivate)
        					.text(sp);
		        }else{ 
					String value ="收藏("+restaurant.collectct_count+")";
					SpannableString sp = new SpannableString(value);
					ForegroundColorSpan span = new ForegroundColorSpan(Color
		        				.parseColor("#ea5b44"));
					sp.setSpan(span, 0,value.length(),
							  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					AbsoluteSizeSpan spantext = new AbsoluteSizeSpan(
		        				screenWidth * 40 / 1080);
					sp.setSpan(spantext, 2,
		        				value.length(),
		        				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        		Drawable drawable = getResources().getDrawable(R.drawable.collection_true);
		        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());		        		
		        		cQuery.id(R.id.txtfrivate).getTextView().setCompoundDrawables(drawable, null, null, null);
		        			cQuery.id(R.id.txtfrivate)
		        			.text(sp);
		      }} 
               
             // The discount strip shows only when the discount is neither null nor empty.
             if(restaurant.discount!=null&&!restaurant.discount.equals("")){
				 aQuery.id(R.id.layout_discount).visible();
				 aQuery.id(R.id.txt_discount).text(restaurant.discount);
			 }else{
				 aQuery.id(R.id.layout_discount).gone();
			 } 
             
               cQuery.id(R.id.txtfrivate).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggling the favourite requires login. setcollect then chooses add or
						// remove from the current flag.
						if(checkLogin()){
							 MobclickAgent.onEvent(RestaurantActivity.this,"rest_detail_favorite");
                             setcollect();
						}
					}
				});
                      
                  cQuery.id(R.id.txtSend).clicked(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(checkLogin()){
								  
								  MobclickAgent.onEvent(RestaurantActivity.this,"rest_detail_post");
								  // With an unfinished draft, the user chooses between resuming it
								  // and starting over. Without one, the code goes straight to the
								  // start-over path.
								  if(Utils.hasDraft(RestaurantActivity.this)){													
								  	new CustomPopupDialog(RestaurantActivity.this)
									.setContent(R.string.has_edit_card_des)
									.setFirstButton(R.string.edit_go_on,
											new OnClickListener() {

												@Override
												public void onClick(
														View v) {
													// Resuming reopens the location picker if the draft
													// was located, and otherwise the show-off editor.
													if(Utils.getDraft(RestaurantActivity.this).isLocationed)startActivity(new Intent(RestaurantActivity.this,LocationSelActivityV2.class));													else startActivity(new Intent(RestaurantActivity.this,ShowOffActivity.class));
												}
											})
									.setSecondButton(
											R.string.edit_create,
											new OnClickListener() {

												@Override
												public void onClick(
														View v) {
													  // Starting over clears the saved draft and the
													  // shared checkList, then stores a fresh draft with
													  // the venue's id, name, city, coordinates, address
													  // and phone, flagged isRestaurant. startActivity
													  // only queues the launch, so assigning checkList
													  // afterwards still happens before the new screen
													  // runs.
													  ResourceTaker.checkList = null;   
													  Utils.clearDraft(RestaurantActivity.this);
													  MobclickAgent.onEvent(RestaurantActivity.this,"rest_detail_post_capture");
													  startActivity(new Intent(RestaurantActivity.this,ShowOffActivity.class).putExtra("from_restrant", true));
														CheckDraft draft = new CheckDraft();														
														draft.shopname = restaurant.name;
														draft.poiId  =restaurant.poiId;
														draft.cityadcode = restaurant.cityCode;
														draft.city = restaurant.city;
														draft.lat = restaurant.lat;
														draft.lng = restaurant.lng;
														draft.address = restaurant.address;
														draft.shoptel = restaurant.phone;														
														draft.isRestaurant=true;		
														ResourceTaker.checkList =draft;
														
												}
											}).show();
								}else{
									// Same fresh-draft path as the dialog's second button.
									Utils.clearDraft(RestaurantActivity.this);
									MobclickAgent.onEvent(RestaurantActivity.this,"rest_detail_post_capture");
									startActivity(new Intent(RestaurantActivity.this,ShowOffActivity.class).putExtra("from_restrant", true));
									CheckDraft draft = new CheckDraft();																		
									draft.shopname = restaurant.name;
									draft.poiId  =restaurant.poiId;
									draft.cityadcode = restaurant.cityCode;
									draft.city = restaurant.city;
									draft.lat = restaurant.lat;
									draft.lng = restaurant.lng;
									draft.address = restaurant.address;
									draft.shoptel = restaurant.phone;								
									draft.isRestaurant=true;																			
									ResourceTaker.checkList =draft;
								  }
							  }
						}
					});

			} else {
				row = getLayoutInflater().inflate(
						R.layout.item_restadetial_list, null, false);
				aQuery = new AQuery(row);

				// Row i shows posts[i - 1], because row 0 is the header.
				final Post post = posts.get(i - 1);
				// A liked post shows a disabled, selected button in red. Otherwise the button is
				// enabled in grey #7c7c7c. Both show the like count.
				if (post.like) {  				 
					aQuery.id(R.id.btnlike).enabled(false).getView().setSelected(true);
					 aQuery.id(R.id.btnlike).text(post.likeCount + "")
	                 .textColor(Color.parseColor("#ea5b44"));
				} else {
					aQuery.id(R.id.btnlike).text(post.likeCount + "")
					.textColor(Color.parseColor("#7c7c7c"));
				aQuery.id(R.id.btnlike).enabled(true).getView().setSelected(false);
			}
			
			
			aQuery.id(R.id.btnlike).tag(post).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Likes are applied optimistically: the flag is set and the count raised
					// before the server answers. notifyDataSetChanged only schedules a redraw, so
					// the increment two lines later is in place when rows are rebuilt.
					if (checkLogin() && !post.like) {
						UmengLog("rest_detail_like");
						post.like = true;
						final Social social = new Social();
						social.id = ResourceTaker.userInfo.userId;
						social.nickname = ResourceTaker.userInfo.nickname;
						social.avatar = ResourceTaker.userInfo.avatar;
						// Any existing entry for the current user is removed before the request.
						// The break right after remove stops the for-each from continuing over the
						// changed list.
						for (Social s : post.socials) {
							if (s.id == ResourceTaker.userInfo.userId) {
								post.socials.remove(s);
								break;
							}
						}
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("auth_token",
								ResourceTaker.userInfo.authToken);
						params.put("card_id", post.cardId);
						params.put("app", "yy");
						
						restuAdapter.notifyDataSetChanged();
						post.likeCount++;
						aQuery.ajax(ResourceTaker.getLikeCardURL(), params,
								JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										Log.i(this.getClass().getName(),
												String.valueOf(object));
										if (object != null) {

											try {
												if (object
														.getInt("result_code") == 1) {
													// On success, updateLike records the new Social for
													// this poster and card. If first equals 1, a popup
													// also announces the first like and an experience
													// bonus.
													new ResourceTaker(
															RestaurantActivity.this)
															.updateLike(
																	post.postUserId,
																	post.cardId,
																	social);

													if (object.getInt("first") == 1)
														new CustomPopupNoButton(
																RestaurantActivity.this,
																0)
																.setContent(
																		"抢沙发",
																		"获得 经验+1")
																.setIcon(
																		R.drawable.tick)
																.show(1500);
												}

											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
					}

				}
			});
			
			
			// The name shown is, in order: the local remark for the poster, then the post's own
			// remark, then the poster's nickname. Blank remarks are skipped.
			String remakvale = new ResourceTaker(RestaurantActivity.this).checkUsersRemark(post.postUserId);
			if(remakvale!=null&&!remakvale.equals("")) 		{
				aQuery.id(R.id.user_name).text(remakvale);
			}else{
				if (post.remark != null && !post.remark.trim().equals(""))
			        aQuery.id(R.id.user_name).text(post.remark);
			else
				aQuery.id(R.id.user_name).text(post.postUserNickname);
			} 
			
			
				// 用户等级图标
				Drawable drawable_nromel1 = getResources().getDrawable(R.drawable.user_level1);
				Drawable drawable_nromel2 = getResources().getDrawable(R.drawable.user_level2);
				Drawable drawable_nromel3 = getResources().getDrawable(R.drawable.user_level3);
				Drawable drawable_nromel4 = getResources().getDrawable(R.drawable.user_level4);
				Drawable drawable_nromel5 = getResources().getDrawable(R.drawable.user_level5);
				Drawable drawable_nromel6 = getResources().getDrawable(R.drawable.user_level6);
				Drawable drawable_nromel7 = getResources().getDrawable(R.drawable.user_level7);
				Drawable drawable_nromel8 = getResources().getDrawable(R.drawable.user_level8);
				Drawable drawable_nromel9 = getResources().getDrawable(R.drawable.user_level9);
				
				// All nine level icons are loaded and bounded for every row. The switch attaches
				// the one for checkUserLevel(post.postUserexp) to the right of the name. Levels
				// outside 1 to 9 leave the name's drawables unchanged.
				drawable_nromel1.setBounds(0, 0, drawable_nromel1.getMinimumWidth(), drawable_nromel1.getMinimumHeight());
				drawable_nromel2.setBounds(0, 0, drawable_nromel2.getMinimumWidth(), drawable_nromel2.getMinimumHeight());
				drawable_nromel3.setBounds(0, 0, drawable_nromel3.getMinimumWidth(), drawable_nromel3.getMinimumHeight());
				drawable_nromel4.setBounds(0, 0, drawable_nromel4.getMinimumWidth(), drawable_nromel4.getMinimumHeight());
				drawable_nromel5.setBounds(0, 0, drawable_nromel5.getMinimumWidth(), drawable_nromel5.getMinimumHeight());
				drawable_nromel6.setBounds(0, 0, drawable_nromel6.getMinimumWidth(), drawable_nromel6.getMinimumHeight());
				drawable_nromel7.setBounds(0, 0, drawable_nromel7.getMinimumWidth(), drawable_nromel7.getMinimumHeight());
				drawable_nromel8.setBounds(0, 0, drawable_nromel8.getMinimumWidth(), drawable_nromel8.getMinimumHeight());
				drawable_nromel9.setBounds(0, 0, drawable_nromel9.getMinimumWidth(), drawable_nromel9.getMinimumHeight());
			
				switch (checkUserLevel(post.postUserexp)){
				case 1:	
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
					break;
				case 2:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
					break;
				case 3:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
					break;
				case 4:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
					break;
				case 5:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
					break;
				case 6:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
					break;
				case 7:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
					break;
				case 8:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
					break;
				case 9:
					aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
					break;
				default:
					break;
				}  
				
				   // For this one poster id, the admin icon replaces whatever level icon was set
				   // above.
				   if(post.postUserId==100009){
						  
						  Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
						  drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
						  aQuery.id(R.id.user_name).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null); 				
					}

				aQuery.id(R.id.layoutInfo).clicked(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Opens the post detail with request code 150 and the post's current
						// index, so onActivityResult can put the edited post back in place.
						startActivityForResult(new Intent(RestaurantActivity.this,
								PostDetailActivity.class)
								.putExtra("post_at", post.postAt)
								.putExtra("post", post)
								.putExtra("post_at", post.postAt)
								.putExtra("isformrestaurant", "isformrestaurant")
								.putExtra("card_index", posts.indexOf(post)),150);
					}
				});

				String avatar = post.postUserAvatar;
				if (avatar.endsWith("/0"))
					avatar = avatar.substring(0, avatar.length() - 1) + "132";
				else
					avatar = avatar + "!132";

				// Loaded avatars are rounded with radius 66 and show a placeholder while loading.
				// postgender 0 uses the female default; any other value uses the male one.
				ImageOptions options = new ImageOptions();
				options.round = 66;
				if (post.postgender == 0)
					options.preset = defaultfamanAvatar;
				else
					options.preset = defaultmanAvatar;
				options.animation = -2;

				if (avatar == null || avatar.trim().equals("")
						|| avatar.trim().equals("http://!132")) {
					if (post.postgender == 0)
						aQuery.id(R.id.card_avatar).image(defaultfamanAvatar);
					else
						aQuery.id(R.id.card_avatar).image(defaultmanAvatar);
				} else {
					aQuery.id(R.id.card_avatar).image(avatar, options);
				}

				// The post is stored as the view tag and read back in the listener to open that
				// poster's diary.
				aQuery.id(R.id.card_avatar).tag(post).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) { 
					    	
						startActivity(new Intent(RestaurantActivity.this,DiaryActivity.class).putExtra("user_id", ((Post)v.getTag()).postUserId).putExtra("user_name", ((Post)v.getTag()).postUserNickname));
					}
				});

				
				// Relative time from postAt in milliseconds: under 10 s shows the just-now text,
				// then whole seconds, minutes or hours under a day. For example, 3,700,000 ms
				// gives 1 hour. Anything older is formatted with the date pattern from resources.
				long past = new Date().getTime() - post.postAt;
				if (past < 1000 * 10) {
					aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
				} else if (past < 1000 * 60) {
					long pastStr = past / 1000;
					aQuery.id(R.id.txtTime).text(
							pastStr + getString(R.string.circle_seconds_ago));
				} else if (past < 1000 * 60 * 60) {
					long pastStr = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text(
							pastStr + getString(R.string.circle_mintues_ago));
				} else if (past < 1000 * 60 * 60 * 24) {
					long pastStr = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(
							pastStr + getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(
							getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(
							df.format(new Date(post.postAt)));
				} 
						
				// The raw comment is set first. A non-empty comment is then replaced below by a
				// version with emoticon images.
				aQuery.id(R.id.textview_ownercomment).getTextView().setText(post.comment);

				if (post.comment!=null&&!post.comment.equals("")) {  
				    
					SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
					// Emoticons are written as [name]. Splitting on "[" leaves plain text in piece
					// 0, and each later piece is split on "]" into the name and the text after it.
					// For "hi[smile]ok" the pieces are "hi" and "smile]ok", giving the name
					// "smile" and the tail "ok".
					String[] strings=post.comment.split("\\[");  
					for (int k=0;k<strings.length;k++){ 
						 Log.i(this.getClass().getName(),  k+" = "+strings[k]);
					}
					for (int k=0;k<strings.length;k++){ 
						if (k==0){
							spannableStringBuilder.append(strings[k]);   
						}else{
							String[] strSp = strings[k].split("]", -1);	    			
							Drawable drawable = null; 
							// The name is matched against EMOTION_STRING_LIST and the image at the
							// same index of EMOTION_IMAGE_LIST is used. A later match overwrites
							// an earlier one.
							for(int l=0;l<ResourceTaker.EMOTION_STRING_LIST.length;l++){									 
								if (ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0])) 
									drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]); 
							}
						  
							// An unknown name, or a piece with no "]" that is taken whole as the
							// name, gets the icon_refresh image.
							if (drawable == null)drawable = getResources().getDrawable(R.drawable.icon_refresh);							
							// Icons are 30 px on a 720 px wide screen and scale with width, e.g.
							// 45 px on a 1080 px screen.
							drawable.setBounds(0, 0, (int)(30*(((float)screenWidth)/720)), (int)(30*(((float)screenWidth)/720)));
							ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
							
							// The name's own characters are appended and covered by the ImageSpan.
							// The icon is drawn in their place while the text still holds the
							// name.
							spannableStringBuilder.append(strSp[0]);

							spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length()-strSp[0].length(), spannableStringBuilder.length(),
							        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							if (strSp.length>1)
								spannableStringBuilder.append(strSp[1]); 

					}   
					
					}
					aQuery.id(R.id.textview_ownercomment).getTextView()
					.setText(spannableStringBuilder);
					aQuery.id(R.id.textview_ownercomment).getTextView()
                    .setVisibility(View.VISIBLE);	

				}   else{    

					// An empty or null comment hides the comment view.
					aQuery.id(R.id.textview_ownercomment).getTextView()
					.setVisibility(View.GONE);

				}
				// The dish thumbnail is the post's first image with "!300" appended, with
				// defaultImage as the placeholder. Every post therefore needs at least one image.
				String url = post.images.get(0).url + "!300";
				aQuery.id(R.id.imgDish).image(url, true, true, 0, 0,
						defaultImage, -2);
			}
			return row;
		}

	}

	/**
	 * Builds the two-entry photo-source menu from photoBtnlist as plain text views. Entry 0 starts
	 * CaptureActivity with creadCardType 1, and entry 1 starts AlbumV2Activity with creadCardType
	 * 2. Both store a venue-prefilled draft in ResourceTaker.checkList and then dismiss
	 * listDialog.
	 */
	class ListDialogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Fixed at 2 to match the two labels added to photoBtnlist in init.
			return 2;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			String btnname = photoBtnlist.get(i);
			TextView tv = new TextView(RestaurantActivity.this);
			tv.setText(btnname); 
			// Padding and drawable padding are in pixels and the text size of 20 is in sp. None of
			// these are scaled by screenWidth.
			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25); 
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					if (i == 0) {
						MobclickAgent.onEvent(RestaurantActivity.this,"rest_detail_post_capture");
						startActivity(
								new Intent(RestaurantActivity.this, CaptureActivity.class));
						// As with the post button, the draft is stored right after startActivity.
						// The launch is only queued, so the draft is ready before the next screen
						// reads it.
						CheckDraft draft = new CheckDraft();														
							draft.shopname = restaurant.name;
							draft.poiId  =restaurant.poiId;
							draft.cityadcode = restaurant.cityCode;
							draft.city = restaurant.city;
							draft.lat = restaurant.lat;
							draft.lng = restaurant.lng;
							draft.address = restaurant.address;
							draft.shoptel = restaurant.phone;												
							draft.isRestaurant=true;
							draft.creadCardType=1;
							ResourceTaker.checkList =draft;
					} else {
						MobclickAgent.onEvent(RestaurantActivity.this,"rest_detail_post_album");
						startActivity(new Intent(RestaurantActivity.this,
								AlbumV2Activity.class));
						CheckDraft draft = new CheckDraft();														
						draft.shopname = restaurant.name;
						draft.poiId  =restaurant.poiId;
						draft.cityadcode = restaurant.cityCode;
						draft.city = restaurant.city;
						draft.lat = restaurant.lat;
						draft.lng = restaurant.lng;
						draft.address = restaurant.address;
						draft.shoptel = restaurant.phone;						
						draft.isRestaurant=true;
						draft.creadCardType=2;
						ResourceTaker.checkList =draft;
					}
					listDialog.dismiss();
				}
			});
			return tv;
		}
	}
}
