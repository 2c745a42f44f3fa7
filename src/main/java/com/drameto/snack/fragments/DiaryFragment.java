/*
 * Shows a user's food diary as one scrolling list with three tabs: kind 2 holds posts the user
 * ate, kind 1 holds posts the user wants, and kind 3 holds collected restaurants. Each tab has its
 * own list, next-page counter, "more pages" flag and (for posts) highest item id. Pull-to-refresh
 * reloads page 1, load-more appends the next page, and the card or collection endpoints are picked
 * by the current kind. A broadcast sent when posting finishes reloads everything through the diary
 * endpoint. The adapter puts three fixed rows (profile, tab strip, empty hint) ahead of the items
 * of the selected tab.
 */
package com.drameto.snack.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.PhotoViewActivity;
import com.drameto.snack.PostDetailActivity;
import com.drameto.snack.R;
import com.drameto.snack.RestaurantActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.Card;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.maxwin.view.XListView;
import com.drameto.snack.tools.maxwin.view.XListView.IXListViewListener;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryFragment extends UmengFragment {
	/**
	 * Queries the floating tab strip (layoutTabs) so its selection can be kept in step with the
	 * tab row inside the list.
	 */
	private PelrinorQuery tabsQuery;
	/**
	 * Placeholder bitmaps loaded once in init() from drawables. They are shown while dish photos,
	 * avatars and restaurant photos load, or when those have no URL.
	 */
	private Bitmap defaultImage;
	private Bitmap defaultmanAvatar;
	private Bitmap defaultfamanAvatar;
	private Bitmap defaultRestImage;
	private CardAdapter adapter;
	/**
	 * Width and height in pixels of each dish photo, derived from the display width in init().
	 */
	private int imageSize;
	/**
	 * Static, so the collected restaurants outlive this fragment instance and are shared by every
	 * instance of it.
	 */
	private static List<Restaurant> collection;

	/**
	 * Selected tab: 1 wanted, 2 ate, 3 collection. It is static, so a recreated fragment reopens
	 * on the last tab; -1 means not chosen yet, and init() turns it into 2.
	 */
	private  static int currentType = -1;
	private int userId = -1;
	private UserInfo userInfo = new UserInfo();
	private List<Post> desirePosts = new ArrayList<Post>();
	private List<Post> atePosts = new ArrayList<Post>();
	/**
	 * Next page to request on load-more for each tab. It starts at 2, is reset to 1 by a refresh
	 * of that tab, and grows by one after every full page.
	 */
	private int desirePage = 2;
	private int atePage = 2;
	private int collectionPage = 2;
	/**
	 * Cleared when a response holds fewer items than a page. switchType() feeds the flag of the
	 * chosen tab to setPullLoadEnable.
	 */
	private boolean ateMore = true;
	private boolean collectionMore = true;
	private boolean desireMore = true;
	/**
	 * Highest item_id seen in each post list, sent as last_receive_item_id on refresh and
	 * load-more requests.
	 */
	private int maxAteId = 0;
	private int maxDesireId = 0;
	
	/**
	 * Inflates the diary layout and binds cQuery to it before init(), because init() looks up all
	 * its views through cQuery.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vDiary = inflater.inflate(R.layout.fragment_diary, container, false);
		cQuery = new PelrinorQuery(getActivity(), vDiary);
		init();
		return vDiary;
	}
	
	/**
	 * Registers for the post-finished broadcast only while the fragment is resumed. It pairs with
	 * onPause, since unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(postBroadcast, new IntentFilter("com.drameto.snack.POST_ACTION"));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(postBroadcast);
	}
	
	/**
	 * Reloads the whole diary, meaning profile counts, both post lists and the collection, only
	 * when the broadcast carries finish_sending=true. It shows a loading dialog until the response
	 * arrives.
	 */
	private BroadcastReceiver postBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean finishSending = intent.getBooleanExtra("finish_sending", false);
			if(finishSending) {
				mCallback.showLoadingDialog();
				String getCardsUrl = ResourceTaker.getDiaryURL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&user_id=" + userId + "&purpose=refresh";
				Log.i(getClass().getName(), "get: " + ResourceTaker.getDiaryURL());
				cQuery.ajax(getCardsUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
					// A null json (request failed) and a JSONException both end in the same
					// refresh-error popup. Results are applied only when result_code is 1.
					public void callback(String url, JSONObject json, AjaxStatus status) {
						mCallback.hideLoadingDialog();
						if (json != null) {
							try {
								int result = json.getInt("result_code");
								if (result == 1) {
									JSONObject userJsonObject = json.getJSONObject("user");
									userInfo.userId = userJsonObject.getInt("id");
									userInfo.nickname = userJsonObject.getString("nickname");
									userInfo.gender = userJsonObject.getInt("gender");
									userInfo.avatar = userJsonObject.getString("avatar");
									userInfo.ateCount = userJsonObject.getInt("ate_sum");
									userInfo.photoCount = userJsonObject.getInt("pic_sum");
									userInfo.beDesiredCount = userJsonObject.getInt("be_desired_count");
									
									// Copies the fresh counts into the shared
									// ResourceTaker.userInfo, which the profile row of the adapter
									// reads.
									ResourceTaker.userInfo.ateCount = userInfo.ateCount;
									ResourceTaker.userInfo.photoCount = userInfo.photoCount;
									ResourceTaker.userInfo.beDesiredCount = userInfo.beDesiredCount;
									
									taker.refreshPosts(json.getJSONArray("desire_cards"), "diary_desire");
									desirePosts = taker.getPostInList("diary_desire");
									// A short page means the end. Example: page_size 20 with 12
									// cards and 3 skipped items gives 15 < 20, so no more wanted
									// pages are offered.
									if((desirePosts.size()+json.getInt("desire_skip_item_count")) < json.getInt("page_size")) {
										desireMore = false;
									}
									for(Post post : desirePosts) {
										if(post.item_id > maxDesireId)
											maxDesireId = post.item_id;
									}
									
									taker.refreshPosts(json.getJSONArray("ate_cards"), "diary_ate");
									atePosts = taker.getPostInList("diary_ate");
									// Load-more is turned off on the list only for the ate tab
									// here. The wanted tab's flag takes effect when switchType()
									// applies it.
									if((atePosts.size()+json.getInt("ate_skip_item_count")) < json.getInt("page_size")) {
										ateMore = false;
										((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
									}
									for(Post post : atePosts) {
										if(post.item_id > maxAteId)
											maxAteId = post.item_id;
									}
									
									collection = new ResourceTaker(getActivity()).getRestaurantInList(json);
									// The collection has no skip count, so a page is short when it
									// holds fewer restaurants than page_size.
									if(collection.size() < json.getInt("page_size")) {
										collectionMore = false;
									}
									
									// The txtNoRecord label follows the ate list only, whichever
									// tab is showing.
									if(atePosts.size() == 0) {
										cQuery.id(R.id.txtNoRecord).text(getActivity().getString(R.string.diary_ate_no_record)).visibility(View.VISIBLE);
									}
									else {
										cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
									}
									
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(getActivity()).setContent(R.string.circle_refresh_error).setIcon(R.drawable.warning).show(1500);
							}
						}
						else {
							new CustomPopupNoButton(getActivity()).setContent(R.string.circle_refresh_error).setIcon(R.drawable.warning).show(1500);
						}
					}
				});
			}
		}
	};

	/**
	 * Wires the back button, picks the defaults, loads placeholders and cached posts, sets up the
	 * XListView with its scroll and refresh listeners, and binds the tab buttons. It schedules the
	 * first refresh 500 ms later.
	 */
	private void init() {
		cQuery.id(R.id.btn_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.switchContent(new MineFragment());
			}
		});
		
		// Fills the static state only on first use, so a recreated fragment keeps the earlier tab
		// and collection.
		if(currentType == -1) {
			currentType = 2;
		}
		if(collection == null) {
			collection = new ArrayList<Restaurant>();
		}
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Example: a 1080-pixel-wide display gives (int)(1080 × 0.89092) = 962 pixels for each
		// square dish photo.
		imageSize = (int)(display.getWidth()*0.89092f);
		if(defaultImage == null)
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		if(defaultmanAvatar == null)
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		if(defaultfamanAvatar == null)
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		if(defaultRestImage == null)
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
			
		
		// Starts from the post lists taker already holds, so the list has content before any
		// network reply.
		desirePosts = taker.getPostInList("diary_desire");
		atePosts = taker.getPostInList("diary_ate");
		userId = ResourceTaker.userInfo.userId;
		
		cQuery.id(R.id.title_text).text(ResourceTaker.userInfo.nickname);
		adapter = new CardAdapter();
		cQuery.id(R.id.diary_list).adapter(adapter);

		((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
		((XListView)cQuery.id(R.id.diary_list).getView()).setPullRefreshEnable(true);
		
		((XListView)cQuery.id(R.id.diary_list).getView()).setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.i(getClass().getName(), "on scroll changed");
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.i(getClass().getName(), "on scroll");
				// While the first visible item index is 0 or 1 the in-list tab row can be seen, so
				// the floating tab strip is hidden. Once the user scrolls past it, the strip is
				// shown so tabs stay reachable.
				if(firstVisibleItem <= 1) {
					cQuery.id(R.id.layoutTabs).visibility(View.GONE);
				}
				else {
					cQuery.id(R.id.layoutTabs).visibility(View.VISIBLE);
				}
			}
		});
		
		((XListView)cQuery.id(R.id.diary_list).getView()).setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
				// Refresh always asks for page 1. On a full page the callback raises the counter
				// to 2, ready for the next load-more.
				switch(currentType) {
				case 1:
					desirePage = 1;
					break;
				case 2:
					atePage = 1;
					break;
				case 3:
					collectionPage = 1;
					break;
				}
				
				// Remembers which tab asked for the refresh, because currentType may change before
				// the reply arrives. The adapter is refreshed only if that tab is still showing.
				final int type = currentType;
				if(currentType < 3) {
					// Posts go through the cards endpoint with kind=1 or 2. The tab's highest item
					// id is passed along, with maxAteId for kind 2 and maxDesireId otherwise.
					String cardsUrl = ResourceTaker.getGetCardsV4URL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=" + currentType + "&page=" + 1 + "&last_receive_item_id=" 
							+ (currentType==2?maxAteId:maxDesireId) + "&user_id=" + ResourceTaker.userInfo.userId + "&purpose=refresh";
					Log.i(getClass().getName(), ResourceTaker.getGetCardsV4URL());
					cQuery.ajax(cardsUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json, AjaxStatus status) {
							if (json != null) {
								// Replaces the tab's stored posts with the response, then
								// recomputes the highest item_id over the new list.
								if(type == 2) {
									taker.refreshPostsV2(json, "diary_ate");
									atePosts = taker.getPostInList("diary_ate");
									for(Post post : atePosts) {
										if(post.item_id > maxAteId)
											maxAteId = post.item_id;
									}
								}
								else {
									taker.refreshPostsV2(json, "diary_desire");
									desirePosts = taker.getPostInList("diary_desire");
									for(Post post : desirePosts) {
										if(post.item_id > maxDesireId)
											maxDesireId = post.item_id;
									}
								}
								if(type == currentType)
									adapter.notifyDataSetChanged();
								try {
									// Each chained assignment stores the value in both the
									// fragment's userInfo and the shared ResourceTaker.userInfo.
									ResourceTaker.userInfo.avatar = userInfo.avatar = json.getJSONObject("user").getString("avatar");
									// An empty or blank avatar falls back to a URL built from
									// UPYUN_URL, "/avatar/", the user id and ".jpg".
									if(userInfo.avatar.trim().equals(""))
										ResourceTaker.userInfo.avatar = userInfo.avatar = ResourceTaker.UPYUN_URL + "/avatar/" + ResourceTaker.userInfo.userId + ".jpg";
									Log.i(getClass().getName(), "avatar : " + userInfo.avatar);
									ResourceTaker.userInfo.photoCount = userInfo.photoCount = json.getJSONObject("user").getInt("pic_sum");
									ResourceTaker.userInfo.ateCount = userInfo.ateCount = json.getJSONObject("user").getInt("ate_sum");
									ResourceTaker.userInfo.beDesiredCount = userInfo.beDesiredCount = json.getJSONObject("user").getInt("be_desired_count");
									JSONArray cardsArray = json.getJSONArray("cards");
									// Same end-of-data test as in the broadcast handler. A full
									// page moves the counter to 2 and turns load-more on; a short
									// one sets the tab's flag to false and turns it off.
									if((cardsArray.length()+json.getInt("skip_item_count"))<json.getInt("page_size")) {
										if(type==2)
											ateMore = false;
										else
											desireMore = false;
										((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
									}
									else {
										if(type==2)
											atePage++;
										else
											desirePage++;
										((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
								}
							}
							else {
								new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
							}
							((XListView)cQuery.id(R.id.diary_list).getView()).stopRefresh();
						}
					});
				}
				else {
					// The collection request sends no token or item id, only page 1 and the user
					// id, and the reply replaces the static collection.
					String collectionUrl = ResourceTaker.getGetCollectionsURL() + "?page=1&user_id=" + ResourceTaker.userInfo.userId;
					Log.i(getClass().getName(), collectionUrl);
					cQuery.ajax(collectionUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json, AjaxStatus status) {
							if (json != null) {
								collection = new ResourceTaker(getActivity()).getRestaurantInList(json);
								if(type == 3)
									adapter.notifyDataSetChanged();
								try {
									if(collection.size()<json.getInt("page_size")) {
										collectionMore = false;
										((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
									}
									else {
										collectionPage++;
										((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
								}
							}
							else {
								new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
							}
							((XListView)cQuery.id(R.id.diary_list).getView()).stopRefresh();
						}
					});
				}
			}
			
			// Uses whatever tab is selected when the user pulls up to load more.
			@Override
			public void onLoadMore() {
				loadMore(currentType);
			}
		});
        
        // tabsQuery must exist before the switch below and before any tab click handler runs,
        // because each of them reads it.
        tabsQuery = new PelrinorQuery(cQuery.id(R.id.layoutTabs).getView());
		// Waits 500 ms, then reveals the list header and starts the list's refresh so the first
		// page loads on its own.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				showHeader();
				((XListView)cQuery.id(R.id.diary_list).getView()).startRefresh();
			}
		}, 500);
		
		// Marks the stored tab as selected on the floating strip: the selected tab gets the dark
		// text colour and the others get the green one. Kind 2 and any other value fall to the
		// default branch.
		switch(currentType) {
		case 1:
			tabsQuery.id(R.id.txtTabWanted).getView().setSelected(true);
			tabsQuery.id(R.id.txtTabAte).selected(false);
			tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
			tabsQuery.id(R.id.txtTabCollection).selected(false);
			tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
			tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#1B1D1F"));
			break;
		case 3:
			tabsQuery.id(R.id.txtTabCollection).getView().setSelected(true);
			tabsQuery.id(R.id.txtTabAte).selected(false);
			tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
			tabsQuery.id(R.id.txtTabWanted).selected(false);
			tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
			tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#1B1D1F"));
			break;
		default:
			tabsQuery.id(R.id.txtTabAte).getView().setSelected(true);
			tabsQuery.id(R.id.txtTabWanted).selected(false);
			tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
			tabsQuery.id(R.id.txtTabCollection).selected(false);
			tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
			tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#1B1D1F"));
			break;
		}
		// Clicks on the floating strip restyle the tabs and then call switchType(), which changes
		// the list contents.
		cQuery.id(R.id.txtTabAte).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				tabsQuery.id(R.id.txtTabWanted).selected(false);
				tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
				tabsQuery.id(R.id.txtTabCollection).selected(false);
				tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
				tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#1B1D1F"));
				switchType(2);
			}
		});
		cQuery.id(R.id.txtTabWanted).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				tabsQuery.id(R.id.txtTabAte).selected(false);
				tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
				tabsQuery.id(R.id.txtTabCollection).selected(false);
				tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
				tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#1B1D1F"));
				switchType(1);
			}
		});
		cQuery.id(R.id.txtTabCollection).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				tabsQuery.id(R.id.txtTabAte).selected(false);
				tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
				tabsQuery.id(R.id.txtTabWanted).selected(false);
				tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
				tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#1B1D1F"));
				switchType(3);
			}
		});
	}
	
	/**
	 * Checks every lookup for null first, so it does nothing once the list view has gone. It shows
	 * the XListView header and then forces the list to lay out again.
	 */
	public void showHeader() {
	     if(cQuery != null && cQuery.id(R.id.diary_list) != null && cQuery.id(R.id.diary_list).getView() != null) {
	    	 ((XListView)cQuery.id(R.id.diary_list).getView()).showHeader();
	    	 // toggle stackFromBottom so the list lays itself out again
	    	 if (!cQuery.id(R.id.diary_list).getListView().isStackFromBottom()) {
	    		 cQuery.id(R.id.diary_list).getListView().setStackFromBottom(true);
	    	 }
	    	 cQuery.id(R.id.diary_list).getListView().setStackFromBottom(false);
	     }
	}
	
	/**
	 * Takes the post sent back from the detail screen and puts it in place of every entry with the
	 * same cardId, in both the ate and the wanted list, keeping its position. An index of -1 means
	 * nothing to apply.
	 */
	public void onResultFromPostDetial(int index, Post post) {
		if(index != -1) {
			for(int i=0; i<atePosts.size(); i++) {
				if(atePosts.get(i).cardId.intValue() == post.cardId.intValue()) {
					atePosts.remove(i);
					atePosts.add(i, post);
					adapter.notifyDataSetChanged();
				}
			}
			
			for(int i=0; i<desirePosts.size(); i++) {
				if(desirePosts.get(i).cardId.intValue() == post.cardId.intValue()) {
					desirePosts.remove(i);
					desirePosts.add(i, post);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Removes collected restaurants whose name matches the one returned from the restaurant
	 * screen, skipping the case index == -1.
	 */
	public void onResultFromRestaurantDetial(int index, Restaurant restaurant) {
		if(index != -1) {
			for(int i=0; i<collection.size(); i++) {
				if(collection.get(i).name.equals(restaurant.name)) {
					collection.remove(i);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Appends the next page of the given kind to its list, then moves that kind's page counter and
	 * "more" flag the same way a refresh does. It always calls stopLoadMore at the end, whether
	 * the request worked or failed.
	 */
	private void loadMore(final int type) {
		// Stays 1 if type is none of 1, 2 or 3.
		int page = 1;
		switch(type) {
		case 1:
			page = desirePage;
			break;
		case 2:
			page = atePage;
			break;
		case 3:
			page = collectionPage;
			break;
		}
		
		if(type < 3) {
			String cardsUrl = ResourceTaker.getGetCardsV4URL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=" + type + "&page=" + page + "&last_receive_item_id=" + (type==2?maxAteId:maxDesireId)
					+ "&user_id=" + ResourceTaker.userInfo.userId + "&purpose=load_more";
			Log.i(getClass().getName(), ResourceTaker.getGetCardsV4URL());
			cQuery.ajax(cardsUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						if(type == 2) {
							// New posts are appended without updating maxAteId or maxDesireId, so
							// only a refresh moves those ids.
							List<Post> newPosts = taker.getPostInJSONV2(json);
							atePosts.addAll(newPosts);
						}
						else {
							List<Post> newPosts = taker.getPostInJSONV2(json);
							desirePosts.addAll(newPosts);
						}
						adapter.notifyDataSetChanged();
						
						try {
							JSONArray cardsArray = json.getJSONArray("cards");
							if((cardsArray.length()+json.getInt("skip_item_count"))<json.getInt("page_size")) {
								if(type==2)
									ateMore = false;
								else
									desireMore = false;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
							}
							else {
								if(type==2)
									atePage++;
								else
									desirePage++;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
						}
					}
					else {
						new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
					}
					((XListView)cQuery.id(R.id.diary_list).getView()).stopLoadMore();
				}
			});
		}
		else {
			String collectionUrl = ResourceTaker.getGetCollectionsURL() + "?page=" + page + "&user_id=" + ResourceTaker.userInfo.userId;
			Log.i(getClass().getName(), collectionUrl);
			cQuery.ajax(collectionUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						List<Restaurant> newRests = new ResourceTaker(getActivity()).getRestaurantInList(json);
						collection.addAll(newRests);
						adapter.notifyDataSetChanged();
						try {
							// Example: page_size 20 and 20 new restaurants means collectionPage
							// goes up by one and load-more stays on; 7 restaurants ends paging for
							// the collection.
							if(newRests.size() < json.getInt("page_size")) {
								collectionMore = false;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
							}
							else {
								collectionPage++;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
						}
					}
					else {
						new CustomPopupNoButton(getActivity()).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
					}
					((XListView)cQuery.id(R.id.diary_list).getView()).stopLoadMore();
				}
			});
		}
	}
	
	/**
	 * Switches the tab, redraws the list and applies that tab's "more" flag to load-more. If the
	 * tab has no items yet, it schedules the same delayed refresh that init() uses.
	 */
	private void switchType(int type) {
		currentType = type;
		adapter.notifyDataSetChanged();
		// If the selected position is past 2, it is pulled back to row 2 (the hint row), so the
		// new tab's items are shown from their top.
		if(cQuery.id(R.id.diary_list).getListView().getSelectedItemPosition()>2)
		cQuery.id(R.id.diary_list).getListView().setSelection(2);
		
		boolean loadData = false;
		if(type == 2) {
			if(atePosts.size()==0 ) {
				loadData = true;
			}
			else {
				loadData = false;
			}
			
			((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(ateMore);
		}
		else if(type == 1) {
			if(desirePosts.size()==0 ) {
				loadData = true;
			}
			else {
				loadData = false;
			}
			
			((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(desireMore);
		}
		else if(type == 3) {
			if(collection.size()==0 ) {
				loadData = true;
			}
			else {
				loadData = false;
			}
			
			((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(collectionMore);
		}
		
		if(loadData) {
			new Handler().postDelayed(new Runnable(){
				public void run() {
					showHeader();
					((XListView)cQuery.id(R.id.diary_list).getView()).startRefresh();
				}
			}, 500);	
		}

	}
	
	/**
	 * The int argument goes to List.remove(int), so cardId is taken as a position in the ate list
	 * (tab 2) or else in the wanted list.
	 */
	public void deleteCard(int cardId) {
		if(currentType == 2)
			atePosts.remove(cardId);
		else
			desirePosts.remove(cardId);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Presents the current tab's data after three fixed rows: row 0 is the profile, row 1 is the
	 * tab row, and row 2 is the empty-list hint. Data items start at row 3.
	 */
	class CardAdapter extends BaseAdapter {
		/**
		 * Example: 5 ate posts on tab 2 give 5 + 3 = 8 rows. Any tab other than 1 or 2 counts the
		 * collection.
		 */
		@Override
		public int getCount() {
			return currentType==2 ? atePosts.size()+3 : (currentType==1 ? desirePosts.size()+3 : collection.size()+3);
		}

		/**
		 * Shifts the position by the three fixed rows. Asking for rows 0 to 2 passes a negative
		 * index to List.get, which throws IndexOutOfBoundsException.
		 */
		@Override
		public Object getItem(int position) {
			return currentType==2 ? atePosts.get(position-3) : (currentType==1 ? desirePosts.get(position-3) : collection.get(position-3));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new view for each row type and fills it from the shared user info, the
		 * current tab's lists, or the collection.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if(position == 0) {
				view = getActivity().getLayoutInflater().inflate(R.layout.item_diary_userinfo, null, false);
				aQuery = new AQuery(view);
				aQuery.id(R.id.txtRemark).text(ResourceTaker.userInfo.nickname);
				
				if(ResourceTaker.userInfo.avatar != null) {
					ImageOptions options = new ImageOptions();
					options.round = 66;
					String url = ResourceTaker.userInfo.avatar;
					// Requests a 132-pixel avatar. A URL ending in "/0" has its last 0 swapped for
					// 132 (".../0" becomes ".../132"); any other URL gets "!132" added.
					if(url.endsWith("/0"))
						url = url.substring(0, url.length()-1) + "132"; 
					else
						url += "!132";
					aQuery.id(R.id.imgAvatar).image(url, options).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("isAvatar", true).putExtra("avatar", ResourceTaker.userInfo.avatar));
						}
					});
				}
				
				// Gender 0 shows the female icon and any other value shows the male one.
				if(ResourceTaker.userInfo.gender == 0) {
					aQuery.id(R.id.remark_icon).getImageView().setBackgroundResource(R.drawable.female);
					aQuery.id(R.id.remark_icon).getImageView().setVisibility(View.VISIBLE);
				}
				else {
					aQuery.id(R.id.remark_icon).getImageView().setBackgroundResource(R.drawable.male);
					aQuery.id(R.id.remark_icon).getImageView().setVisibility(View.VISIBLE);
				}
				aQuery.id(R.id.txtPhotoCount).text(""+ResourceTaker.userInfo.photoCount);
				aQuery.id(R.id.txtRestCount).text(""+ResourceTaker.userInfo.beDesiredCount);
			}
			else if(position == 1) {
				// The in-list tab row is rebuilt on every bind from currentType, and any value
				// other than 1 or 2 selects the collection tab.
				view = getActivity().getLayoutInflater().inflate(R.layout.item_diary_tab, null, false);
			    aQuery = new AQuery(view);
				if(currentType == 2) {
					aQuery.id(R.id.txtTabAte).getView().setSelected(true);
					aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).getView().setSelected(false);
					aQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#1B1D1F"));
					aQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
					aQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
				}
				else if(currentType == 1) {
					aQuery.id(R.id.txtTabWanted).getView().setSelected(true);
					aQuery.id(R.id.txtTabAte).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).getView().setSelected(false);
					aQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#1B1D1F"));
					aQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
					aQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
				}
				else {
					aQuery.id(R.id.txtTabCollection).getView().setSelected(true);
					aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
					aQuery.id(R.id.txtTabAte).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#1B1D1F"));
					aQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
					aQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
				}
				
				// Clicks in the in-list row restyle the tabs through both cQuery and tabsQuery, so
				// the two tab strips agree before switchType() runs.
				aQuery.id(R.id.txtTabAte).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cQuery.id(R.id.txtTabAte).getView().setSelected(true);
						cQuery.id(R.id.txtTabWanted).getView().setSelected(false);
						cQuery.id(R.id.txtTabCollection).getView().setSelected(false);
						cQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#1B1D1F"));
						cQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
						cQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
						tabsQuery.id(R.id.txtTabAte).getView().setSelected(true);
						tabsQuery.id(R.id.txtTabWanted).getView().setSelected(false);
						tabsQuery.id(R.id.txtTabCollection).getView().setSelected(false);
						tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#1B1D1F"));
						tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
						tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
						switchType(2);
					}
				});
				aQuery.id(R.id.txtTabWanted).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cQuery.id(R.id.txtTabWanted).getView().setSelected(true);
						cQuery.id(R.id.txtTabAte).selected(false);
						cQuery.id(R.id.txtTabCollection).getView().setSelected(false);
						cQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#1B1D1F"));
						cQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
						cQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
						tabsQuery.id(R.id.txtTabWanted).getView().setSelected(true);
						tabsQuery.id(R.id.txtTabAte).selected(false);
						tabsQuery.id(R.id.txtTabCollection).getView().setSelected(false);
						tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#1B1D1F"));
						tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
						tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#53D7A6"));
						switchType(1);
					}
				});
				aQuery.id(R.id.txtTabCollection).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cQuery.id(R.id.txtTabWanted).getView().setSelected(false);
						cQuery.id(R.id.txtTabAte).selected(false);
						cQuery.id(R.id.txtTabCollection).getView().setSelected(true);
						cQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
						cQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
						cQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#1B1D1F"));
						tabsQuery.id(R.id.txtTabWanted).getView().setSelected(false);
						tabsQuery.id(R.id.txtTabAte).selected(false);
						tabsQuery.id(R.id.txtTabCollection).getView().setSelected(true);
						tabsQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#53D7A6"));
						tabsQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#53D7A6"));
						tabsQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#1B1D1F"));
						switchType(3);
					}
				});
			}
			else if(position == 2) {
				// Row 2 shows the selected tab's hint only when that tab's list is empty, and is
				// hidden otherwise.
				view = getActivity().getLayoutInflater().inflate(R.layout.item_card_defult, null, false);
				aQuery = new AQuery(view);
				if(currentType == 2) {
					if(atePosts.size() == 0) {
						aQuery.id(R.id.text_hint).text(getActivity().getString(R.string.diary_ate_no_record)).visibility(View.VISIBLE);
					}
					else {
						aQuery.id(R.id.text_hint).visibility(View.GONE);
					}
				}
				else if(currentType == 1) {
					if(desirePosts.size() == 0) {
						// The wanted tab uses a literal string here, while the other tabs read
						// string resources.
						aQuery.id(R.id.text_hint).text("多收藏一些美食\n\n日记抒情，唇齿留香").visibility(View.VISIBLE);
					}
					else {
						aQuery.id(R.id.text_hint).visibility(View.GONE);
					}
				}
				else {
					if(collection.size() == 0) {
						aQuery.id(R.id.text_hint).text(getActivity().getString(R.string.diary_desire_no_record)).visibility(View.VISIBLE);
					}
					else {
						aQuery.id(R.id.text_hint).visibility(View.GONE);
					}
				}
			}
			else {
				Post post;
				if(currentType < 3) {
					// Ate and wanted posts share one card layout. Only the wanted tab adds the
					// poster's avatar and name, because the ate tab shows the user's own posts.
					view = getActivity().getLayoutInflater().inflate(R.layout.item_card_ate, null, false);
					if(currentType == 2) {
						post = atePosts.get(position-3);
					}
					else {
						post = desirePosts.get(position-3);
					}
					aQuery = new AQuery(view);
					
					if(currentType == 1) {
						//头像 名称
						if(post.remark!=null && !post.remark.trim().equals(""))
							aQuery.id(R.id.card_nick_name).text(post.remark);
						else
							aQuery.id(R.id.card_nick_name).text(post.postUserNickname);
						String url = post.postUserAvatar;
						if(url.endsWith("/0"))
							url = url.substring(0, url.length()-1) + "132"; 
						else
							url += "!132";
						ImageOptions options = new ImageOptions();
						options.round = 66;
						if(post.postgender==0)
							options.preset = defaultfamanAvatar;
						else
							options.preset = defaultmanAvatar;
						options.animation = AQuery.FADE_IN;
						if(url!=null && !url.trim().equals("") && !url.trim().equals("http://!132")) {
							aQuery.id(R.id.card_avatar).image(url, options);
						}
						else {
							if(post.postgender==0)
								aQuery.id(R.id.card_avatar).image(defaultfamanAvatar);
							else
								aQuery.id(R.id.card_avatar).image(defaultmanAvatar);
						}
						// The post is stored as the view tag so the click handler opens the diary
						// of the right poster.
						aQuery.id(R.id.card_avatar).tag(post).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", ((Post)v.getTag()).postUserId).putExtra("user_name", ((Post)v.getTag()).postUserNickname));
							}
						});
					}
					
					// Icon choice: a POI id gets the shop icon, no POI id with a city code other
					// than "china" gets the other icon, and no POI id with "china" hides the place
					// label.
					if(post.poiId!=null && !post.poiId.equals("")) {
						Drawable drawable = getResources().getDrawable(R.drawable.shop_icon);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						aQuery.id(R.id.txtRestName).getTextView().setCompoundDrawables(drawable, null, null, null);
					}
					else if((post.poiId==null || post.poiId.equals("")) && !post.citycode.equals("china")) {
						Drawable drawable = getResources().getDrawable(R.drawable.rest_grale_icon);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						aQuery.id(R.id.txtRestName).getTextView().setCompoundDrawables(drawable, null, null, null);
					}
					else if((post.poiId==null || post.poiId.equals("")) && post.citycode.equals("china")) {
						aQuery.id(R.id.txtRestName).gone();
					}
					
					// Label text: "city · restaurant" when a restaurant name exists, just the city
					// for a real city code, and hidden otherwise. 市 is stripped from the city name
					// in both cases.
					if(!post.restName.equals("")) {
						aQuery.id(R.id.txtRestName).visible();
						aQuery.id(R.id.txtRestName).text(new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市", "") + " · " + post.restName);
					}
					else if(!post.citycode.equals("") && !post.citycode.equals("china")) {
						aQuery.id(R.id.txtRestName).visible();
						aQuery.id(R.id.txtRestName).text(new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市", ""));
					}
					else
						aQuery.id(R.id.txtRestName).gone();
					
					// Runs last and hides the label when there is no POI and no real city code,
					// even if a restaurant name set it visible above.
					if((post.citycode.equals("") || post.citycode.equals("china"))&&(post.poiId==null || post.poiId.equals("")))
						aQuery.id(R.id.txtRestName).gone();
					
					// Opens the post detail with request code 150 and passes the post's index in
					// the current list. "user_id" is put twice, so the later userId value replaces
					// post_.postUserId in the extras.
					aQuery.id(R.id.layoutInfo).tag(post).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Post post_ = (Post) v.getTag();
							startActivityForResult(new Intent(getActivity(), PostDetailActivity.class).putExtra("source_user_id", userInfo.userId)
									.putExtra("source", currentType == 1 ? "my_desire" : "ate").putExtra("card_id", post_.cardId).putExtra("user_id", post_.postUserId)
									.putExtra("kind", currentType).putExtra("post", post_)
									.putExtra("fromAte", currentType == 2).putExtra("fromWant", currentType != 2)
									.putExtra("user_id", userId).putExtra("post_at", post_.postAt)
									.putExtra("card_index", currentType==2 ? atePosts.indexOf(post_) : desirePosts.indexOf(post_)), 150);
						}
					});
					
					//图片
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
					// Makes the dish photo a square of imageSize. The next line reads
					// images.get(0), so every post shown must have at least one image.
					aQuery.id(R.id.imgDish).getImageView().setLayoutParams(imageParams);
					String imageUrl = post.images.get(0).url;
					aQuery.id(R.id.imgDish).image(imageUrl, true, true, 0, 0, defaultImage, AQuery.FADE_IN);
					
					//时间
					long past = (new Date()).getTime() - post.postAt;
					// Relative time from postAt in milliseconds. Under 10 s shows the "just now"
					// string; past = 150000 ms gives 150000/1000/60 = 2 minutes; a day or more
					// shows a formatted date.
					if(past < (10*1000L)) {
						aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
					}
					else if(past < (60*1000L)) {
						long pastStr = past / 1000;
						aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
					}
					else if(past < (60*60*1000L)) {
						long pastStr = past / 1000 / 60;
						aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
					}
					else if(past < (24*60*60*1000L)) {
						long pastStr = past / 1000 / 60 / 60;
						aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
					}
					else {
						DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));//设置日期格式
						aQuery.id(R.id.txtTime).text(df.format(new Date(post.postAt)));
					}
				}
				else {
					// Rows past the fixed three on the collection tab show one restaurant each.
					view = getActivity().getLayoutInflater().inflate(R.layout.item_resturant_diary, null, false);
					Restaurant restaurant = collection.get(position-3);
					aQuery = new AQuery(view);
					String url = restaurant.url;
					// URLs that contain both "http" and "upaiyun" get "!300" added. An empty URL
					// uses the placeholder image directly.
					if(url.contains("http") && url.contains("upaiyun"))
						url += "!300";
					if(url.equals("")) {
						aQuery.id(R.id.imgPhoto).image(defaultRestImage);
					}
					else {
						aQuery.id(R.id.imgPhoto).image(url, true, true, 0, 0, defaultRestImage, AQuery.FADE_IN);
					}
					aQuery.id(R.id.txtName).text(restaurant.name);
					aQuery.id(R.id.txtOpenTime).text(restaurant.businessHours);
					// The price row is hidden when the range is "0 - 0" or " - ".
					if(!restaurant.priceRange.equals("0 - 0") && !restaurant.priceRange.equals(" - ")) {
						aQuery.id(R.id.layout_price).visibility(View.VISIBLE);
						aQuery.id(R.id.txtPrice).text(restaurant.priceRange);
					}
					else {
						aQuery.id(R.id.layout_price).visibility(View.GONE);
					}
					
					// Straight-line distance in metres from the stored current location to the
					// restaurant.
					double distance = AMapUtils.calculateLineDistance(new LatLng(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), new LatLng(restaurant.lat, restaurant.lng));
					// Under 1000 m shows whole metres ("850m"). Over 10 km is rounded, so 15600 m
					// shows 16 km. Between those it shows one decimal, so 2340 m shows 2.3 km.
					if(distance<1000.0f)
						aQuery.id(R.id.txtDistance).text((int)distance + "m");
					else if((distance/1000.0f)>10.0f) {
						aQuery.id(R.id.txtDistance).text(Math.round(distance/1000.0f) + " " + getString(R.string.circle_distance_km));
					}
					else {
						DecimalFormat df = new DecimalFormat("#.0");   
						aQuery.id(R.id.txtDistance).text(df.format(distance/1000.0f) + " " + getString(R.string.circle_distance_km));
					}
					
					int strokeWidth = 0; // 边框宽度
					int roundRadius = 25; // 圆角半径
					int strokeColor = 0;
					int fillColor = 0;
					// Up to three tags get a white rounded background (radius 25, stroke width 0).
					// With no tags the whole tag layout is hidden; with fewer than three, the
					// unused tag views are hidden.
					if(restaurant.tags.size() > 0) {
						strokeColor = Color.parseColor("#FFFFFF");//边框颜色
						fillColor = Color.parseColor("#FFFFFF");//内部填充颜色
						GradientDrawable gd = new GradientDrawable();//创建drawable
						gd.setColor(fillColor);
						gd.setCornerRadius(roundRadius);
						gd.setStroke(strokeWidth, strokeColor); 
						aQuery.id(R.id.txtTag1).text(restaurant.tags.get(0).desc).getTextView().setBackgroundDrawable(gd);
					}
					else
						aQuery.id(R.id.layoutTags).gone();
					if(restaurant.tags.size() > 1) {
						aQuery.id(R.id.txtTag2).visible();
						strokeColor = Color.parseColor("#FFFFFF");//边框颜色
						fillColor = Color.parseColor("#FFFFFF");//内部填充颜色
						GradientDrawable gd = new GradientDrawable();//创建drawable
						gd.setColor(fillColor);
						gd.setCornerRadius(roundRadius);
						gd.setStroke(strokeWidth, strokeColor); 
						aQuery.id(R.id.txtTag2).text(restaurant.tags.get(1).desc).getTextView().setBackgroundDrawable(gd);
					}
					else
						aQuery.id(R.id.txtTag2).gone();
					
					if(restaurant.tags.size() > 2) {
						aQuery.id(R.id.txtTag3).visible();
						strokeColor = Color.parseColor("#FFFFFF");//边框颜色
						fillColor = Color.parseColor("#FFFFFF");//内部填充颜色
						GradientDrawable gd = new GradientDrawable();//创建drawable
						gd.setColor(fillColor);
						gd.setCornerRadius(roundRadius);
						gd.setStroke(strokeWidth, strokeColor); 
						aQuery.id(R.id.txtTag3).text(restaurant.tags.get(2).desc).getTextView().setBackgroundDrawable(gd);
					}
					else
						aQuery.id(R.id.txtTag3).gone();
					
					
					// Opens the restaurant screen with request code 180, its index in the
					// collection and its POI id. onResultFromRestaurantDetial later receives that
					// index.
					aQuery.id(R.id.layoutInfo).tag(restaurant).clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Restaurant restaurant = (Restaurant)view.getTag();
							startActivityForResult(new Intent(getActivity(), RestaurantActivity.class).putExtra("restau_index", collection.indexOf(restaurant))
									.putExtra("userid", userId).putExtra("poi", restaurant.poiId), 180);
						}
					});
				}
			}

			return view;
		}
	}
}
