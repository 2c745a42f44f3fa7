/*
 * Shows the current user's collected restaurants as animated cards in a pull-to-refresh list,
 * loaded page by page from the collections endpoint. A delayed first refresh and each swipe fetch
 * page 1 and replace the static list. Scrolling to the bottom fetches the next page and appends
 * it. The scroll listener and both callbacks share collectionPage, collectionMore and
 * isLoadingMore. The adapter reads the static list directly, so each change is followed by
 * notifyDataSetChanged, and tapping a card opens RestaurantActivity for that entry.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.maxwin.view.XListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryCollectionActivity extends _AbstractActivity {
	private CardAdapter restAdapter;
	/**
	 * Stays -1 until init copies the signed-in user's id; it is only passed on as an extra when a
	 * card is tapped.
	 */
	private int userId = -1;
	/**
	 * Bitmap shown for rows with an empty image URL and as the placeholder while a remote image
	 * loads.
	 */
	private Bitmap defaultRestImage;
	private int imageSize;

	/**
	 * Paging state: the last page requested, whether a further page may exist, and whether a
	 * load-more request is in flight.
	 */
	private int collectionPage = 1;
	private boolean collectionMore = true;
	private boolean isLoadingMore = false;
	private UserInfo userInfo = new UserInfo();

	/**
	 * Static, so the list outlives this activity; a new instance shows the previous contents until
	 * the first refresh replaces them.
	 */
	private static List<Restaurant> collection = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_restrant_activity);
		init();
	}

	private void init() {

		// Only this copy is cached; the request URLs read ResourceTaker.userInfo.userId again each
		// time.
		userId = ResourceTaker.userInfo.userId;

		if(collection == null){
			collection = new ArrayList<Restaurant>();
		}

		if(defaultRestImage == null){
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
		}




		restAdapter = new CardAdapter();

		SwipeRefreshLayout swipeLayout =  (SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView();
		swipeLayout.setColorSchemeColors(Color.parseColor("#ea5b44"));

		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshRest();
			}
		});

		cQuery.id(R.id.lvDate).scrolled(new AbsListView.OnScrollListener()
		{


			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
				// Fires once the last row is visible, e.g. first 5 plus 6 visible reaches total
				// 11. totalItemCount > 0 keeps an empty list from requesting page 2 before page 1
				// has loaded.
				if (collectionMore && !isLoadingMore && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					isLoadingMore = true;
					// The page is advanced before the request and stepped back on a null response,
					// so a failed page is requested again later.
					collectionPage++;
					String url = ResourceTaker.getGetCollectionsURL()
							+ "?page=" + collectionPage + "&user_id="+ResourceTaker.userInfo.userId;

					Log.i(getClass().getName(), url);

					cQuery.ajax(
									url,
									JSONObject.class, new AjaxCallback<JSONObject>(){
								@Override
								public void callback(String url, JSONObject object, AjaxStatus status) {
									// Cleared first so every outcome, success or failure, allows
									// the next load-more.
									isLoadingMore = false;

									if(object!=null) {
										List<Restaurant> newRests = new ResourceTaker(DiaryCollectionActivity.this)
												.getRestaurantInList(object);
										collection.addAll(newRests);
										restAdapter.notifyDataSetChanged();
										try {
											// A page shorter than page_size is taken as the last,
											// e.g. 7 rows with page_size 10 stops further paging.
											if (newRests.size() < object.getInt("page_size")) {
												collectionMore = false;
											}
										} catch (JSONException e) {
											e.printStackTrace();
											new CustomPopupNoButton(DiaryCollectionActivity.this)
													.setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
										}
									}else{
										// After a failed load, paging stays off until refreshRest
										// sets collectionMore back to true.
										collectionPage--;
										collectionMore = false;
										new CustomPopupNoButton(DiaryCollectionActivity.this)
												.setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
									}
									((XListView)cQuery.id(R.id.diary_list).getView()).stopLoadMore();
								}
							});
				}
			}
		});

		// Wraps the card adapter so rows animate in from the bottom, starting 300 ms after
		// display.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(restAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView((ListView)cQuery.id(R.id.lvDate).getView());
		cQuery.id(R.id.lvDate).adapter(swingBottomInAnimationAdapter);
		// The first load starts 300 ms after init instead of immediately.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshRest();
			}
		}, 300);
	}



	/**
	 * Resets paging to page 1 and replaces the whole list; the spinner is shown before the request
	 * and hidden in the callback whatever its result.
	 */
	private void refreshRest(){
		Display display = getWindowManager().getDefaultDisplay();
		imageSize = (int) (0.89092F * display.getWidth());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
			}
		});
		collectionPage = 1;
		collectionMore = true;
		String urlString = ResourceTaker.getGetCollectionsURL()
				+ "?page=1&user_id="+ResourceTaker.userInfo.userId;

		Log.i(this.getClass().getName(),urlString);
		cQuery.ajax(urlString, JSONObject.class,
				new AjaxCallback<JSONObject>() {


					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						if(json!=null) {
							// Replaces the static list reference; the adapter reads the field on
							// every call, so it picks up the new list.
							collection = new ResourceTaker(DiaryCollectionActivity.this).getRestaurantInList(json);
							restAdapter.notifyDataSetChanged();
							try {
								if (collection.size() < json.getInt("page_size")) {
									collectionMore = false;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(DiaryCollectionActivity.this)
										.setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
							}
						}else{
							// On a null response the old list stays shown, but paging has already
							// been reset to page 1 with more pages allowed.
							new CustomPopupNoButton(DiaryCollectionActivity.this)
									.setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
						}
						((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
					}
				});
	}

	/**
	 * Adapter over the static collection list; the item id is just the position.
	 */
	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return collection.size();
		}

		@Override
		public Object getItem(int position) {
			return collection.get(position);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// A new row is inflated on every call; the recycled view argument is not used.
			View row = getLayoutInflater().inflate(R.layout.item_resturant_diary, null, false);
			final Restaurant restobj = (Restaurant) getItem(i);

			aQuery = new AQuery(row);

			String imageUrl =restobj.url;
			// Only URLs containing both "http" and "upaiyun" get the suffix appended.
			if(imageUrl.contains("http")
					&&imageUrl.contains("upaiyun")) {
				imageUrl +="!300";
			}
			if (imageUrl.equals("")) {
				aQuery.id(R.id.imgPhoto).image(
						defaultRestImage);
			} else {
				// Loads with memory and file caching, showing defaultRestImage until the download
				// finishes.
				aQuery.id(R.id.imgPhoto).image(imageUrl, true,
						true, 0, 0, defaultRestImage,
						-2);
			}

			aQuery.id(R.id.txtName).text(restobj.name);

			aQuery.id(R.id.txtOpenTime).text(restobj.businessHours);
			// The price row is hidden when the range is either of the two empty forms.
			if (!restobj.priceRange.equals("0 - 0") && !restobj.priceRange.equals(" - ")) {
				aQuery.id(R.id.layout_price).visibility(View.VISIBLE);
				aQuery.id(R.id.txtPrice).text(restobj.priceRange);
			} else {
				aQuery.id(R.id.layout_price).visibility(View.GONE);
			}
			// Straight-line distance in metres from the stored current location to the restaurant.
			double distance = AMapUtils.calculateLineDistance(new LatLng(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), new LatLng(restobj.lat, restobj.lng));


			// Formatting by range: 850.6 gives "850m"; 3456 gives 3.456 km, shown as "3.5"; 12400
			// gives 12.4, above 10, rounded to "12". Exactly 10000 is not above 10 and shows
			// "10.0".
			if (distance < 1000) {
				aQuery.id(R.id.txtDistance).text((int) distance + "m");
			} else if (distance / 1000 > 10) {
				aQuery.id(R.id.txtDistance).text(
						Math.round(distance / 1000) + " " + getString(R.string.circle_distance_km));
			} else {
				DecimalFormat df = new DecimalFormat("#.0");
				aQuery.id(R.id.txtDistance).text(
						df.format(distance / 1000) + " " + getString(R.string.circle_distance_km));
			}

			int strokeColor = Color.parseColor("#FFFFFF");
			int fillColor = Color.parseColor("#FFFFFF");

			// Stroke width 0 with white fill and stroke gives plain white pills with 25 px rounded
			// corners.
			int strokeRadius = 0;
			int roundRadius = 25;

			// Up to three tags are shown; with none, the whole tag layout is hidden.
			if(restobj.tags.size()>0 ) {
				GradientDrawable gd = new GradientDrawable();// 创建drawable
				gd.setColor(fillColor);
				gd.setCornerRadius(roundRadius);
				gd.setStroke(strokeRadius, strokeColor);
				aQuery.id(R.id.txtTag1).text(restobj.tags.get(0).desc).getTextView().setBackgroundDrawable(gd);

			}else {
				aQuery.id(R.id.layoutTags).gone();
			}

			if(restobj.tags.size()>1 ) {
				aQuery.id(R.id.txtTag2).visible();
				strokeColor = Color.parseColor("#FFFFFF");
				fillColor = Color.parseColor("#FFFFFF");

				GradientDrawable gd = new GradientDrawable();// 创建drawable
				gd.setColor(fillColor);
				gd.setCornerRadius(roundRadius);
				gd.setStroke(strokeRadius, strokeColor);
				aQuery.id(R.id.txtTag2).text(restobj.tags.get(1).desc).getTextView().setBackgroundDrawable(gd);
			}else {
				aQuery.id(R.id.txtTag2).gone();
			}

			if(restobj.tags.size()>2) {
				aQuery.id(R.id.txtTag3).visible();
				strokeColor = Color.parseColor("#FFFFFF");
				fillColor = Color.parseColor("#FFFFFF");

				GradientDrawable gd = new GradientDrawable();// 创建drawable
				gd.setColor(fillColor);
				gd.setCornerRadius(roundRadius);
				gd.setStroke(strokeRadius, strokeColor);
				aQuery.id(R.id.txtTag3).text(restobj.tags.get(2).desc).getTextView().setBackgroundDrawable(gd);
			}else {
				aQuery.id(R.id.txtTag3).gone();
			}

			// The restaurant is stored as the view's tag, so the listener reads it back from the
			// clicked view.
			aQuery.id(R.id.layoutInfo).tag(restobj).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Restaurant rest = (Restaurant) v.getTag();


					// Passes the entry's position found with indexOf, which is -1 if the list was
					// replaced by a refresh since the row was bound, along with userId and poiId;
					// 180 is the request code.
					startActivityForResult(new Intent(DiaryCollectionActivity.this,RestaurantActivity.class).putExtra("restau_index",
							collection.indexOf(rest)).putExtra("userid", userId).putExtra("poi", rest.poiId),180);
				}
			});
			return row;
		}
	}
}
