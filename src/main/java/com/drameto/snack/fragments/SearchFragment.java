/*
 * Drives a search screen whose tabs are built from per-city search tags, with a city picker, an
 * ordering drop-down and a fallback list shown when the chosen city has too few online cards. All
 * decisions rest on static state in ResourceTaker: searchcode (the chosen city), MY_LOCATION (the
 * located position), IS_ONLINE and orldbytype (0 for nearest-first, 1 for popular-first). When no
 * usable location exists, init starts an AMap location request and waits for mListener. The
 * listener fills MY_LOCATION and then builds the pages with initpage. Each tab is a
 * SearchSubFragment whose refreshPost is called on city, order or tab changes.
 */
package com.drameto.snack.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomLoadingPopup;
import com.pelrinor.util.UmengFragment;
import com.drameto.snack.CityChoiceActivity;
import com.drameto.snack.R;
import com.drameto.snack.SearchRestActivityV2;
import com.drameto.snack.SearchTagActivity;
import com.drameto.snack.db.City;
import com.drameto.snack.db.Location;
import com.drameto.snack.db.SearchTag;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view lookup goes through cQuery, which onCreateView creates before init runs, so init and
 * the helpers it calls must not run before onCreateView.
 */
public class SearchFragment extends UmengFragment {
	private CustomLoadingPopup loadingDialog;
	private String cityCode = "china";
	private GeocodeSearch geocoderSearch;
	List<SearchTag> taglist;
	private SearchSubFragment[] fragments;
	private SearchAdapter adapter;
	private ViewPager pager;
	private TabPageIndicator indicator;
	/**
	 * Number of cards still needed before the fallback city is served, computed as 7 minus the
	 * server count. OnlineAdapter picks the matching city_count_icon drawable from it, so it only
	 * shows an icon for values 1 to 7.
	 */
	private int cardcount = 7;
	/**
	 * Cities returned by getsearchCity(0). A city counts as online when its city_code appears in
	 * this list.
	 */
	private List<City> onlineCity = new ArrayList<City>();
	private List<City> preonlineCity = new ArrayList<City>();
	// 排除没有在线卡的城市
	private List<City> surppoutCity = new ArrayList<City>();
	private OnlineAdapter onadapter;
	private ListView onlist;
	private Bitmap defaultRestImage;
	/**
	 * One timestamp in milliseconds per tab, parallel to fragments. A zero entry forces a refresh
	 * the next time that tab is selected.
	 */
	private long lastRefreshTime[];
	/**
	 * Display width in pixels, used to scale the city-name text span in the fallback list header.
	 */
	private int screenWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating through a themed context applies SearchTheme to this layout only, without
		// changing the hosting activity's theme.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
				R.style.SearchTheme);
		// clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater
				.cloneInContext(contextThemeWrapper);
		View v = localInflater.inflate(R.layout.fragment_search, container,
				false);
		cQuery = new PelrinorQuery(getActivity(), v);
		init();
		return v;
	}

	/**
	 * Wires all click handlers, then uses the static location and search-city state to choose one
	 * of three screens: locating (no location and no search city), locating again (location
	 * resolved only to "china"), or the tab pager. The steps that decide IS_ONLINE and the order
	 * mode run before that choice, because initpage and setOnlinecity read them.
	 */
	private void init() {
		WindowManager wm = getActivity().getWindowManager();
		// Read once here. OnlineAdapter divides this width by 1080 to size the city name.
		this.screenWidth = wm.getDefaultDisplay().getWidth();
		cQuery.id(R.id.search_mode_btn)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(),
								"search_keyword_search");
						Intent it = new Intent(getActivity(),
								SearchRestActivityV2.class);
						startActivity(it);
					}
				});
		
		cQuery.id(R.id.btnAddLabel)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(), "search_tag_manage");
						Intent it = new Intent(getActivity(), SearchTagActivity.class);
						startActivityForResult(it, 250);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});

		cQuery.id(R.id.text_order)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (cQuery.id(R.id.layout_SearchOrderby).getVisibility() == View.GONE) {
							showChangeOrder();
						} else {
							closeChangeOrder();
						}
					}
				});

		cQuery.id(R.id.layout_distance)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(), "search_nearby");
						// Selects nearest-first ordering. Every tab's timestamp is then cleared,
						// so each tab reloads on its next selection under the new order, and the
						// tab on screen is refreshed right away.
						ResourceTaker.orldbytype = 0;
						cQuery.id(R.id.iamge_distance)
								.visible();
						cQuery.id(R.id.iamge_heat)
								.invisible();
						cQuery.id(R.id.text_order)
								.text("离我最近");
						closeChangeOrder();
						// lastRefreshTime stays null until initpage has run, for example while the
						// screen is still waiting for a location.
						if (lastRefreshTime != null) {
							for (int i = 0; i < lastRefreshTime.length; i++) {
								lastRefreshTime[i] = 0;
							}
						}
						// The refresh targets only the visible tab. The others catch up through
						// onPageSelected because their timestamps are now zero.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (fragments != null && fragments.length > 0&&
										fragments[pager.getCurrentItem()]!=null) {
									fragments[pager.getCurrentItem()].refreshPost();
								}
							    
							}
						});
					}
				});

		cQuery.id(R.id.layout_heat)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(), "search_heat");
						// Selects popular-first ordering. Apart from the flag value, the label and
						// which check image shows, it mirrors the distance handler.
						ResourceTaker.orldbytype = 1;
						cQuery.id(R.id.iamge_distance)
								.invisible();
						cQuery.id(R.id.iamge_heat)
								.visible();
						cQuery.id(R.id.text_order)
								.text("时下热门");
						closeChangeOrder();
						if (lastRefreshTime != null) {
							for (int i = 0; i < lastRefreshTime.length; i++) {
								lastRefreshTime[i] = 0;
							}
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (fragments != null &&fragments.length!=0&&
										fragments[pager.getCurrentItem()]!=null) {
									fragments[pager.getCurrentItem()].refreshPost();
								}
							}
						});
					}
				});
		// Loaded before the city label and online checks below, which both search this list.
		onlineCity = new ResourceTaker(getActivity()).getsearchCity(0);

		String btncityname = "";
		// Label priority: the explicit search city first, then the located city unless it is
		// "china", and otherwise an empty label. "无定位" appears only when neither a location nor a
		// search city exists.
		if (ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("")) {
			btncityname = "无定位";
		} else if (!ResourceTaker.searchcode.equals("")) {
			btncityname = new ResourceTaker(getActivity())
					.getCurrentCityName(ResourceTaker.searchcode).replace("市",
							"");
		} else if (ResourceTaker.MY_LOCATION != null&&!ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
			btncityname = new ResourceTaker(getActivity())
					.getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode)
					.replace("市", "");
		}

		// Caps the button label at four characters. A five-character city name keeps only its
		// first four.
		if (btncityname.length() > 4) {
			btncityname = btncityname.substring(0, 4);
		}
		cQuery.id(R.id.btn_City).text(btncityname)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(),
								"search_city_choice");
						// The picker receives the located city code when one is known, and
						// otherwise the "定位中" text. Its result comes back under request code 118.
						if (ResourceTaker.MY_LOCATION != null&&!ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
							startActivityForResult(
									new Intent(getActivity(),
											CityChoiceActivity.class)
											.putExtra("city_code",
													ResourceTaker.MY_LOCATION.cityCode)
											.putExtra("ChangeType", "Search"),
									118);
						} else {
							startActivityForResult(
									new Intent(getActivity(),
											CityChoiceActivity.class)
											.putExtra("city_code", "定位中")
											.putExtra("ChangeType", "Search"),
									118);
						}

					}
				});

		// A real located city becomes the search city when none has been picked yet or the pick is
		// "china". IS_ONLINE is only ever set to true here, never cleared.
		if (ResourceTaker.MY_LOCATION != null
				&& ResourceTaker.MY_LOCATION.cityCode != null&&
				!ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
			if (ResourceTaker.searchcode.equals("china")
					|| ResourceTaker.searchcode.equals("")) {
				ResourceTaker.searchcode = ResourceTaker.MY_LOCATION.cityCode;
			}
			boolean bool = false;
			for (int i = 0; i < onlineCity.size(); i++) {
				City city = onlineCity.get(i);
				if (city.city_code.equals(ResourceTaker.MY_LOCATION.cityCode)) {
					bool = true;
				}
			}
			// The loop does not stop at the first match, so the outcome is the same whether the
			// city appears once or several times.
			if (bool) {
				ResourceTaker.IS_ONLINE = true;
			}
		}

		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(geoListener);

		// Nearest-first ordering is allowed only when the searched city is the located city.
		// Otherwise the distance option is made unclickable, greyed, and the order is forced to
		// popular-first.
		if (ResourceTaker.MY_LOCATION != null
				&& !ResourceTaker.MY_LOCATION.cityCode.equals("")) {
			if (ResourceTaker.searchcode
					.equals(ResourceTaker.MY_LOCATION.cityCode)) {
				cQuery.id(R.id.layout_distance)
						.enabled(true);
				cQuery.id(R.id.layout_distance)
						.clickable(true);
				cQuery.id(R.id.text_order_far).textColor(Color.parseColor("#000000"));
				cQuery.id(R.id.text_order).text("离我最近");
				cQuery.id(R.id.iamge_distance).visible();
				cQuery.id(R.id.iamge_heat).invisible();
				ResourceTaker.orldbytype = 0;
			} else {
				// The searched city differs from the located one, so distance ordering has no
				// meaning and the heat option is preselected.
				ResourceTaker.orldbytype = 1;
				cQuery.id(R.id.layout_distance)
						.clickable(false);
				cQuery.id(R.id.iamge_distance).invisible();
				cQuery.id(R.id.iamge_heat).visible();
				cQuery.id(R.id.text_order).text("时下热门");
				cQuery.id(R.id.text_order_far).textColor(Color.parseColor("#aaadb0"));
			}
		} else {
			ResourceTaker.orldbytype = 1;
			cQuery.id(R.id.layout_distance).clickable(false);
			cQuery.id(R.id.iamge_distance).invisible();
			cQuery.id(R.id.iamge_heat).visible();
			cQuery.id(R.id.text_order).text("时下热门");
			cQuery.id(R.id.text_order_far).textColor(Color.parseColor("#aaadb0"));
		}

		// With no location and no search city, the pager and keyword button are hidden while
		// refreshLocation runs. mListener later shows the pager.
		if (ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("") ) {
			cQuery.id(R.id.layout_TabPageIndicator).gone();
			showLoadingDialog("定位中");
			refreshLocation();
			cQuery.id(R.id.search_mode_btn).gone();
		}else if(ResourceTaker.MY_LOCATION != null  && ResourceTaker.MY_LOCATION
				.cityCode.equals("china")) {
			// A location whose city code is "china" counts as unresolved, so the screen behaves
			// exactly as if no location existed.
			cQuery.id(R.id.layout_TabPageIndicator).gone();
			showLoadingDialog("定位中");
			refreshLocation();
			cQuery.id(R.id.search_mode_btn).gone();
		} else {

			// Normal path: build the tabs, then check whether the city needs the fallback list,
			// which can hide the pager again.
			cQuery.id(R.id.layout_TabPageIndicator).visible();
			initpage();
			setOnlinecity();
			List<SearchTag> tagchecklist1=null;
			List<SearchTag> tagchecklist2=null;
			// Both tag lists, flag 1 and flag 0, are counted for the city that initpage also uses.
			// If they hold two tags or fewer in total, the tag-management button is hidden.
			if(ResourceTaker.searchcode.equals("")&&ResourceTaker.MY_LOCATION!=null){
				 tagchecklist1 = new ResourceTaker(
						getActivity()).getSearchTagsV2(
								ResourceTaker.MY_LOCATION.cityCode, 1);
				 tagchecklist2 = new ResourceTaker(
						getActivity()).getSearchTagsV2(
								ResourceTaker.MY_LOCATION.cityCode, 0);
			}else{
				 tagchecklist1 = new ResourceTaker(
						getActivity()).getSearchTagsV2(
								ResourceTaker.searchcode, 1);
				 tagchecklist2 = new ResourceTaker(
							getActivity()).getSearchTagsV2(
									ResourceTaker.searchcode, 0);
			}
			// Example: one tag in each list gives 2, so the add-label button is hidden. A third
			// tag would keep it visible.
			if (tagchecklist1.size()+tagchecklist2.size() <=2) {
				cQuery.id(R.id.btnAddLabel).gone();
			}
		}

	}
	/**
	 * Rebuilds surppoutCity, then decides whether the searched city needs the fallback screen. An
	 * online city only shows the pager. Any other city asks the card-count service before choosing
	 * between the fallback list and the pager. This method is also called after every city-list
	 * result.
	 */
	public void setOnlinecity() {
		
		// The placeholder bitmap is loaded once and reused by every fallback row whose image
		// request does not resolve to an http URL.
		if (defaultRestImage == null) {
			defaultRestImage = cQuery.getCachedImage(R.drawable.online_city_bg);
		}
		// Reloads the city list when init ran before it was filled, so the membership checks below
		// do not always fail.
		if(onlineCity.size()==0){
			onlineCity = new ResourceTaker(getActivity()).getsearchCity(0);
		}
		
		// Only cities with a non-empty online_image are kept as rows, and clearing first stops
		// repeated calls from adding duplicates.
		surppoutCity.clear();
		for (int j = 0; j < onlineCity.size(); j++) {
			String imagevalue = onlineCity.get(j).online_image;
			if (imagevalue != null && !imagevalue.equals("")) {
				surppoutCity.add(onlineCity.get(j));
			}
		}
		// 判断当前城市是否是在线卡覆盖城市
		boolean bool = false;
		// Same membership test as in init, this time against searchcode and not the located city.
		for (int i = 0; i < onlineCity.size(); i++) {
			City city = onlineCity.get(i);
			if (city.city_code.equals(ResourceTaker.searchcode)) {
				bool = true;
			}
		}
		// The city is not online. The request falls back to the located city when searchcode is
		// empty or "china". If neither is usable, url stays empty and nothing is requested.
		if (!bool) {
			String url = "";
			// The card-count endpoint takes the city as a city_code query parameter.
			if (!ResourceTaker.searchcode.equals("") &&
					!ResourceTaker.searchcode.equals("china")) {
				url = ResourceTaker.getCitycardcount() + "?city_code="
						+ ResourceTaker.searchcode;
			} else if (ResourceTaker.MY_LOCATION != null &&
					!ResourceTaker.MY_LOCATION.cityCode.equals("") &&
					!ResourceTaker.MY_LOCATION.cityCode
					.equals("china")) {
				url = ResourceTaker.getCitycardcount() + "?city_code="
						+ ResourceTaker.MY_LOCATION.cityCode;
			}
			// The adapter is created now but attached only when the server reports fewer than
			// seven cards.
			onlist = cQuery.id(R.id.list_onlinecity).getListView();
			onadapter = new OnlineAdapter();

			// The fallback panel is shown before the request completes and is swapped back for the
			// pager only when the count reaches seven.
			if (!url.equals("")) {
				cQuery.id(R.id.layoutNoSupport).visible();
				cQuery.id(R.id.layout_TabPageIndicator)
						.gone();
				Log.i(getClass().getName(), "url=" + url);
				// The callback runs later, on the main thread, as AQuery does for ajax callbacks.
				// A null object, meaning a failed request, leaves the fallback panel showing.
				cQuery.ajax(url, JSONObject.class,
						new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object,
									AjaxStatus sta) {
								try {
									if (object != null) {
										int result = object.getInt("result_code");
										// Only result_code 1 is acted on. Any other value leaves
										// the current views unchanged.
										if (result == 1) {
											int count = object.getInt("count");
											// Example: a count of 3 gives cardcount 4, so the
											// header shows city_count_icon_4. A count of 0 gives
											// 7.
											if (count < 7) {
												cardcount =7-count;
												onlist.setAdapter(onadapter);
												onadapter.notifyDataSetChanged();
											} else {
												// Seven or more cards: the city is served, so the
												// pager replaces the fallback panel and IS_ONLINE is
												// recomputed from the city list.
												cQuery.id(R.id.layout_TabPageIndicator).visible();
												cQuery.id(R.id.layoutNoSupport).gone();
												
												boolean bool = false;
												for (int i = 0; i < onlineCity.size(); i++) {
													City city = onlineCity.get(i);
													if (city.city_code.equals(ResourceTaker.searchcode)) {
														bool = true;
													}
												}
												if (bool) {
													ResourceTaker.IS_ONLINE = true;
												} else {
													ResourceTaker.IS_ONLINE = false;
												}
												
												// A served city missing from the online list is
												// registered through setCityCode, given two default
												// tags, and then mCallback.setSearchTAG is called.
												if(!bool){
													new ResourceTaker(getActivity()).setCityCode(ResourceTaker.searchcode, 0, "");
													ArrayList<SearchTag> mlist = new ArrayList<SearchTag>();
													// Builds the default tags "全部" with id 0 and "Top"
													// with id 1. Both are marked selected and not new,
													// with orderId equal to id.
													for (int i = 0; i < 2; i++) {
														SearchTag mTag = new SearchTag();
														mTag.id = i;
														mTag.orderId = i;
														if (i == 0) {
															mTag.name = "全部";
															mTag.isnew = false;
														} else if (i == 1) {
															mTag.name = "Top";
															mTag.isnew = false;
														} 
														mTag.selected = 1;
														mlist.add(mTag);
													}
													// The tags are stored before setSearchTAG runs, so
													// anything rebuilt from the stored tags finds them.
													new ResourceTaker(
															getActivity()).addSearchtagv2(
																	ResourceTaker.searchcode, mlist);
													mCallback.setSearchTAG();
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

			}
		}else{
			cQuery.id(R.id.layout_TabPageIndicator).visible();
		}
	}

	/**
	 * Any earlier popup reference is dropped without being dismissed. The new popup is created on
	 * the UI thread because this can be called from callbacks.
	 */
	public void showLoadingDialog(String text) {
		if (loadingDialog != null) {
			loadingDialog = null;
		}
		// The popup is assigned inside the posted runnable. A hideLoadingDialog call made before
		// the runnable runs finds no popup, or the previous one.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadingDialog = new CustomLoadingPopup(getActivity());
				loadingDialog.setContent(text);
				loadingDialog.show();
			}
		});

	}

	/**
	 * Dismisses the most recent popup. When none was ever created, this does nothing.
	 */
	public void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Builds one SearchSubFragment per flag-1 tag of the current city and binds them to the pager
	 * and the tab indicator. Calling it again replaces the fragments, timestamps and adapter.
	 */
	private void initpage() {
		cQuery.id(R.id.search_mode_btn).visible();
		if (ResourceTaker.searchcode.equals("")&&ResourceTaker.MY_LOCATION!=null) {
			taglist = new ResourceTaker(getActivity()).getSearchTagsV2(
					ResourceTaker.MY_LOCATION.cityCode, 1);
		} else {
			taglist = new ResourceTaker(getActivity()).getSearchTagsV2(
					ResourceTaker.searchcode, 1);
		}
		// The tutorial overlay shows while the stored flag is absent or true. Tapping it writes
		// false, so it is never shown again.
		boolean hasOpen = mCallback.getSharedPreferences().getBoolean("search_tag_first_visit", true);
		if(hasOpen){
			(cQuery.id(R.id.layoutSearchTagTutorial))
					.visibility(View.VISIBLE).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = mCallback.getSharedPreferences().edit();
					editor.putBoolean("search_tag_first_visit", false);
					editor.commit();
					v.setVisibility(View.GONE);
				}
			});
		}

		// fragments and lastRefreshTime both take taglist's size, so tab position, fragment and
		// timestamp always share the same index.
		fragments = new SearchSubFragment[taglist.size()];
		// A new long array is all zeros, so the first selection of any tab always refreshes it.
		lastRefreshTime = new long[fragments.length];
		for (int i = 0; i < taglist.size(); i++) {
			fragments[i] = new SearchSubFragment(taglist.get(i).name);
		}
		// The child fragment manager keeps the tab fragments scoped to this fragment and not to
		// the activity.
		adapter = new SearchAdapter(getChildFragmentManager());

		pager = (ViewPager) cQuery.id(R.id.pager).getView();
		pager.setAdapter(adapter);

		indicator = (TabPageIndicator) cQuery.id(R.id.indicator).getView();
		indicator.setViewPager(pager);

		// The listener goes on the indicator, not on the pager, because TabPageIndicator takes
		// over as the pager's page-change listener.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// refresh a tab at most once every five minutes
				if (new Date().getTime() - lastRefreshTime[position] >= 5 * 60 * 1000) {
					Log.i(getClass().getName(), "on page selected");
					fragments[position].refreshPost();
				}
				// The time is stored on every selection, even when no refresh happened. Example:
				// selecting at 0:00 and again at 0:04 and 0:08 refreshes only the first time,
				// because each gap is under 300000 ms.
				lastRefreshTime[position] = new Date().getTime();
			}

		});
	}

	/**
	 * Reverse-geocode results fill in the street address of MY_LOCATION. Only rCode 0 with a
	 * non-null formatted address changes anything.
	 */
	private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// MY_LOCATION is read here without a null check, so it must still be set when the
			// asynchronous result arrives.
			if (rCode == 0) {
				if(result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
				}
			}
		}

		@Override
		public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
			// Forward-geocode results are not used. This only hides a progress view.
			aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
		}
	};
	/**
	 * Handles the city picked in CityChoiceActivity and reads the code from the "sel_code" extra.
	 * Picking the city already shown refreshes the visible tab, while picking a different one
	 * switches cities. setOnlinecity always runs last, so the fallback panel follows the new city.
	 */
	public void onResultFromCityList(Intent data) {
		String citycode = data.getStringExtra("sel_code");
		// With a search city already set, a new code is stored and setSearchTAG is called. The
		// same code only refreshes the visible tab, and only if pages exist.
		if (!ResourceTaker.searchcode.equals("")) {
			if (!citycode.equals(ResourceTaker.searchcode)) {
				ResourceTaker.searchcode = citycode;
				mCallback.setSearchTAG();
			} else {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (fragments != null && fragments.length > 0) {
							fragments[pager.getCurrentItem()].refreshPost();
						}

					}
				});

			}
		} else {
			// With no search city yet, picking the located city refreshes the tab and then adopts
			// it as searchcode. With no location at all, only setOnlinecity runs.
			if (ResourceTaker.MY_LOCATION != null) {
				if (citycode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							fragments[pager.getCurrentItem()].refreshPost();
						}
					});

					ResourceTaker.searchcode = citycode;
				} else {
					// The indicator is reset to the first tab before changeCity updates searchcode
					// and refreshes that tab.
					indicator.notifyDataSetChanged();
					indicator.setCurrentItem(0);
					changeCity(citycode);
				}

			}
		}

		// Runs even when nothing above changed, so the fallback list and its header count are
		// rebuilt for whatever searchcode now holds.
		setOnlinecity();

	}

	/**
	 * Serves the prebuilt fragments by position. Titles and count come from taglist, so taglist
	 * and fragments must be replaced together.
	 */
	class SearchAdapter extends FragmentPagerAdapter {
		public SearchAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return taglist.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return taglist.get(position).name;
		}

		/**
		 * FragmentPagerAdapter calls this only when its fragment manager has no fragment for the
		 * position yet. Later changes to fragments are not picked up for positions already
		 * attached.
		 */
		@Override
		public Fragment getItem(int position) {
			Log.i(getClass().getName(), "tab pos = " + position);
			return fragments[position];
		}
	}

	/**
	 * Opens the order drop-down, flips the arrow to point up, and shows a backdrop whose tap
	 * closes the drop-down. The visibility check makes a second call do nothing.
	 */
	public void showChangeOrder() {
		if (cQuery.id(R.id.layout_SearchOrderby).getVisibility() == View.GONE) {
			cQuery.id(R.id.layout_SearchOrderby).visible();
			Drawable rightdrawable = getResources().getDrawable(
					R.drawable.city_chang_up);
			// setCompoundDrawables does not use a drawable's intrinsic size, so the bounds must be
			// set first or the arrow draws with empty bounds.
			rightdrawable.setBounds(0, 0, rightdrawable.getMinimumWidth(),
					rightdrawable.getMinimumHeight());
			cQuery.id(R.id.text_order).getTextView()
					.setCompoundDrawables(null, null, rightdrawable, null);

			cQuery.id(R.id.viewDialogBG).visible()
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeChangeOrder();
						}
					});
		}
	}

	/**
	 * Reverses showChangeOrder's drop-down and arrow only. The backdrop view is left as it is.
	 */
	public void closeChangeOrder() {
		if (cQuery.id(R.id.layout_SearchOrderby).getVisibility() != View.GONE) {
			cQuery.id(R.id.layout_SearchOrderby).gone();
			Drawable rightdrawable = getResources().getDrawable(
					R.drawable.city_change_down);
			rightdrawable.setBounds(0, 0, rightdrawable.getMinimumWidth(),
					rightdrawable.getMinimumHeight());
			cQuery.id(R.id.text_order).getTextView()
					.setCompoundDrawables(null, null, rightdrawable, null);
		}
	}

	/**
	 * Switches to another city that is treated as online and forces popular-first order, since the
	 * user is away from the located city. It then rebuilds the pages with initpage, where
	 * changeCity only refreshes.
	 */
	public void changeCitySP(String cityCode) {
		ResourceTaker.searchcode = cityCode;
		ResourceTaker.IS_ONLINE = true;
		String btncityname = new ResourceTaker(getActivity())
				.getCurrentCityName(ResourceTaker.searchcode).replace("市", "");
		cQuery.id(R.id.btn_City).text(btncityname);
		ResourceTaker.orldbytype = 1;
		cQuery.id(R.id.layout_distance).clickable(false);
		cQuery.id(R.id.iamge_distance).invisible();
		cQuery.id(R.id.iamge_heat).visible();
		cQuery.id(R.id.text_order).text("时下热门");
		cQuery.id(R.id.text_order_far).textColor(Color
				.parseColor("#aaadb0"));
		cQuery.id(R.id.layoutNoSupport).gone();
		cQuery.id(R.id.layout_TabPageIndicator).visible();
		// Rebuilds tags, fragments and adapter for the new searchcode, and also resets every tab
		// timestamp to zero.
		initpage();
	}

	/**
	 * Sets the search city and marks it online. A "china" code only relabels the button. Any other
	 * code relabels it and refreshes the visible tab. When no pages exist yet, setSearchTAG is
	 * called instead.
	 */
	public void changeCity(String cityCode) {

		ResourceTaker.searchcode = cityCode;
		ResourceTaker.IS_ONLINE = true;
		if (cityCode.equals("china")) {
			cQuery.id(R.id.btn_City)
					.text("无定位");
		} else {
			String btncityname = new ResourceTaker(getActivity())
					.getCurrentCityName(ResourceTaker.searchcode).replace("市",
							"");
			cQuery.id(R.id.btn_City).text(btncityname);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (fragments != null && fragments.length > 0) {
						fragments[pager.getCurrentItem()].refreshPost();
					} else {
						mCallback.setSearchTAG();
					}

				}
			});
		}

	}

	public void showSearchAddMore() {
		cQuery.id(R.id.imgSearchAddDraft).visible();
	}

	public void hideSearchAddMore() {

		cQuery.id(R.id.imgSearchAddDraft).gone();
	}

	/**
	 * Receives the AMap position fix. It resolves the city code, updates the static location state
	 * and the order controls, stops further updates after the first fix, and then either builds
	 * the pages or shows the unsupported-city panel. The android.location overloads below are
	 * empty, so only AMapLocation fixes have any effect.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			hideLoadingDialog();
			Log.i(getClass().getName(), "got location in listener");
			// The city code is looked up from the city name the SDK returns, and that city becomes
			// the search city straight away.
			Location tmp = new Location();
			tmp.lat = aLocation.getLatitude();
			tmp.lon = aLocation.getLongitude();
			tmp.cityName = aLocation.getCity();
			tmp.cityCode = new ResourceTaker(getActivity()).searchCityCode(tmp.cityName);
			ResourceTaker.searchcode = tmp.cityCode;
			ResourceTaker.MY_LOCATION = tmp;
			// "china" means the name did not map to a known city. Location and search city are
			// both cleared, so IS_ONLINE ends false unless the city list holds an empty code.
			if (tmp.cityCode.equals("china")) {
				ResourceTaker.MY_LOCATION = null;
				ResourceTaker.searchcode = "";
			}
			if (tmp.cityName != null) {
				cQuery.id(R.id.btn_City)
						.text(tmp.cityName.replace("市", ""));
			} else {
				cQuery.id(R.id.btn_City).text("无定位");
			}
			// Recomputes IS_ONLINE from scratch, so a city dropped from the online list turns it
			// back to false.
			boolean bool = false;
			for (int i = 0; i < onlineCity.size(); i++) {
				City city = onlineCity.get(i);
				if (city.city_code.equals(ResourceTaker.searchcode)) {
					bool = true;
				}
			}
			if (bool) {
				ResourceTaker.IS_ONLINE = true;
			} else {
				ResourceTaker.IS_ONLINE = false;
			}

			// Updates are removed and the manager destroyed after the first fix, making each
			// refreshLocation call a one-shot request. Clearing the field lets refreshLocation's
			// null branch start a fresh request.
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(this);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
			// Starts an asynchronous reverse geocode with a 2000 radius around the fix.
			// geoListener stores the resulting address on MY_LOCATION.
			if (ResourceTaker.MY_LOCATION != null) {
				RegeocodeQuery regreocodeQuery = new RegeocodeQuery(new LatLonPoint(
						ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon),
						2000, "autonavi");
				geocoderSearch.getFromLocationAsyn(regreocodeQuery);
			}


			// Same order rules as in init: nearest-first only when the search city is the located
			// city. Right after a fix they are equal unless the code was "china", and in that case
			// this block is skipped.
			if (ResourceTaker.MY_LOCATION != null) {
				if (ResourceTaker.searchcode
						.equals(ResourceTaker.MY_LOCATION.cityCode)) {
					cQuery.id(R.id.layout_distance)
							.enabled(true);
					cQuery.id(R.id.layout_distance)
							.clickable(true);
					cQuery.id(R.id.text_order).text("离我最近");
					cQuery.id(R.id.iamge_distance).visible();
					cQuery.id(R.id.iamge_heat).invisible();
					ResourceTaker.orldbytype = 0;
					cQuery.id(R.id.text_order_far)
							.textColor(Color.parseColor("#000000"));
				} else {
					ResourceTaker.orldbytype = 1;
					cQuery.id(R.id.layout_distance)
							.clickable(false);
					cQuery.id(R.id.iamge_distance)
							.invisible();
					cQuery.id(R.id.iamge_heat).visible();
					cQuery.id(R.id.text_order).text("时下热门");
					cQuery.id(R.id.text_order_far)
							.textColor(Color.parseColor("#aaadb0"));
				}
			}
			
			// An online city gets the pager. Any other city only gets the no-support panel here,
			// and its fallback list is not filled by this listener.
			if (ResourceTaker.IS_ONLINE) {
				cQuery.id(R.id.layout_TabPageIndicator)
						.visible();
				cQuery.id(R.id.layout_nolaction).gone();
				initpage();
			} else {
				cQuery.id(R.id.layout_nolaction).gone();
				cQuery.id(R.id.layoutNoSupport).visible();
			}
		}

		@Override
		public void onLocationChanged(android.location.Location arg0) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

	};

	/**
	 * Requests a position fix and arms a 4000 ms timeout. If MY_LOCATION is still null when the
	 * timeout fires, the request is torn down and a retry view appears whose click calls this
	 * method again. The else branch first tears down a request still in progress, so at most one
	 * manager is active.
	 */
	public void refreshLocation() {
		MobclickAgent.onEvent(getActivity(), "gps_failed_refresh_location");
		// Pages exist only after initpage, so the header call is skipped during the first locating
		// pass.
		if (fragments != null && fragments.length > 0) {
			fragments[pager.getCurrentItem()].showHeader();
		}
		Log.i(getClass().getName(), "refresh location, get from AMAP");
		// Fresh start: GPS is enabled and the retry view is made unclickable until the request
		// finishes.
		if (mAMapLocationManager == null) {
			Log.i(getClass().getName(), "start refreshing location");
			cQuery.id(R.id.iamge_reget_location)
					.clickable(false);
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.setGpsEnable(true);
			// Asks for updates from the "lbs" provider with a 5000 ms minimum interval and a 10 m
			// minimum distance. mListener stops them after the first fix.
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, mListener);
			// The Handler is bound to the calling thread's looper, so the timeout runs on the UI
			// thread when this is called from there. A fix arriving in time has already set
			// MY_LOCATION, so the timeout only hides the popup.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					hideLoadingDialog();
					if (ResourceTaker.MY_LOCATION == null) {
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
							mAMapLocationManager = null;
						}
						cQuery.id(R.id.iamge_reget_location)
								.clicked(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showLoadingDialog("定位中");
										cQuery
												.id(R.id.layout_nolaction)
												.gone();
										refreshLocation();
									}
								});
						cQuery.id(R.id.layout_nolaction)
								.visible();
					}
				}
			}, 4000);
		} else {
			// Restart path: the previous request is cancelled before a new one starts, so two
			// listeners never receive fixes at once. This branch does not call setGpsEnable again.
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
			mAMapLocationManager = null;
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, mListener);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					hideLoadingDialog();
					if (ResourceTaker.MY_LOCATION == null) {
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
							mAMapLocationManager = null;
						}
						// Unlike the first branch, this timeout makes the retry view clickable
						// again before attaching the retry handler.
						cQuery.id(R.id.iamge_reget_location)
								.clickable(true);
						cQuery.id(R.id.iamge_reget_location)
								.clicked(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showLoadingDialog("定位中");
										cQuery
												.id(R.id.layout_nolaction)
												.gone();
										refreshLocation();
									}
								});

						cQuery.id(R.id.layout_nolaction)
								.visible();
					}
				}
			}, 4000);
		}
	}

	/**
	 * Converts pixels to density-independent pixels, rounding half up. Example: at density 2.0,
	 * 101 px gives 50.5 + 0.5 = 51.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Converts dp to pixels, rounding half up. Example: at density 1.5, 10 dp gives 15.0 + 0.5,
	 * cast to 15.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Fallback list for a city without enough cards. Row 0 is an empty spacer view, row 1 is the
	 * header with the card count, and each later row shows one city from surppoutCity, offset by
	 * 2.
	 */
	class OnlineAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The two fixed rows are always present, so an empty surppoutCity still shows the
			// spacer and the header.
			return surppoutCity.size() + 2;
		}

		@Override
		public Object getItem(int item) {
			return item < 2 ? null : surppoutCity.get(item - 2);
		}

		@Override
		public long getItemId(int position) {
			// Example: position 2 gives id 0, the first city, while the fixed rows get ids -2 and
			// -1.
			return position - 2;
		}

		@Override
		public View getView(int position, View cView, ViewGroup parent) {
			// Rows are inflated fresh on every call and cView is never reused. Each city row
			// therefore builds its own AQuery and image request.
			if (position > 1) {
				cView = getActivity().getLayoutInflater().inflate(
						R.layout.item_search_onlinecity, null, false);
				final String onlinecode = surppoutCity.get(position - 2).city_code;
				final String onlinecity = surppoutCity.get(position - 2).city_name;
				final String image = surppoutCity.get(position - 2).online_image;
				final AQuery aq = new AQuery(cView);
				
				// After AQuery sets the image, the text overlay is hidden when the request URL
				// starts with "http". Otherwise the shared placeholder and the city name are shown
				// instead.
				BitmapAjaxCallback callback = new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm,
							AjaxStatus status) {
						super.callback(url, iv, bm, status);
						if (url.startsWith("http")) {
							aq.id(R.id.text_online).gone();
						} else {
							aq.id(R.id.image_online).image(defaultRestImage);
							aq.id(R.id.text_online).text(onlinecity).visible();
						}
					}
				};
				// The image is cached in memory and on disk, with a progress view shown while it
				// loads.
				aq.id(R.id.image_online)
					.progress(R.id.progree_online)
					.image(callback.url(image).memCache(true).fileCache(true).fallback(0).targetWidth(0).preset(null).animation(-2));
				
				
				// Tapping a city image logs four analytics events, makes that city the search
				// city, and calls setSearchTAG.
				aq.id(R.id.image_online).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UmengLog("nonsupport_city_shenzhen");
						UmengLog("nonsupport_city_guangzhou");
						UmengLog("nonsupport_city_beijing");
						UmengLog("nonsupport_city_wuhan");
						ResourceTaker.searchcode = onlinecode;
						mCallback.setSearchTAG();
					}
				});
			} else {
				// Header row: the city name comes from searchcode first and the located city
				// second, and is enlarged within the fixed sentence.
				if (position == 1) {
					cView = getActivity().getLayoutInflater().inflate(
							R.layout.item_serarch_soure, null, false);
					AQuery aq = new AQuery(cView);
					String searchcity = "";
					if (!ResourceTaker.searchcode.equals("")) {
						searchcity = new ResourceTaker(getActivity())
								.getCurrentCityName(ResourceTaker.searchcode)
								.replace("市", "");
					} else if (ResourceTaker.MY_LOCATION != null
							&& !ResourceTaker.MY_LOCATION.cityCode.equals("")){
						searchcity = new ResourceTaker(getActivity())
								.getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode)
								.replace("市", "");
					}
					// The span runs from index 4 to 4 plus the name length, which covers exactly
					// the inserted name because the prefix "距离召唤" is four characters long. With an
					// empty name the range is empty.
					int wordindex = searchcity.length();
					String value = "距离召唤" + searchcity + "上线，还差:";

					SpannableString sp = new SpannableString(value);

					// Size in pixels scaled to the screen: a 1080-wide screen gives 65 px, and a
					// 720-wide screen gives 46800 / 1080 = 43 px after integer division.
					AbsoluteSizeSpan spantext = new AbsoluteSizeSpan(screenWidth*65/1080);
					sp.setSpan(spantext, 4, wordindex + 4,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					TextView textsourputcity = aq
							.id(R.id.txt_sourputcityname).getTextView();
					textsourputcity.setText(sp);
					// cardcount values from 1 to 7 map to matching icons. Any other value leaves
					// the layout's own image in place.
					switch (cardcount) {
					case 1:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_1);
						break;
					case 2:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_2);
						break;
					case 3:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_3);
						break;
					case 4:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_4);
						break;
					case 5:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_5);
						break;
					case 6:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_6);
						break;
					case 7:
						aq.id(R.id.img_citycount_page).image(
								R.drawable.city_count_icon_7);
						break;
					default:
						break;

					}

				} else if (position == 0) {
					// The spacer row is a bare View, so it takes whatever size the ListView gives
					// an empty view.
					cView = new View(getActivity());
				}
			}
			return cView;
		}
	}

}
