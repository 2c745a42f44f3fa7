/*
 * Shows a city picker and returns the choice to the calling activity through setResult.
 * parseCityList builds one flat list of City rows (section headers, the current-location row, hot
 * cities, then cities grouped by pinyin initial from the ORMLite database). CityAdapter renders
 * each row by its type, and ListSideBar jumps into the list through the positions map. Typing in
 * the search box swaps the list for searchCities results, and clearing it rebuilds the full list.
 * Tapping a row, or a new AMap location fix followed by reverse geocoding, updates the shared
 * ResourceTaker.searchcode and finishes with result 118 carrying sel_city and sel_code, or result
 * 250 carrying an intent aimed at MainFragmentActivity.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.drameto.snack.db.City;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.ui.ListSideBar;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row type codes used across the class: 4 is a section header, 3 a letter header, 2 the nationwide
 * row, 1 the current-location row, and any other value a plain selectable city.
 */
public class CityChoiceActivity extends _AbstractActivity {

	public final static String TAG = "CityChoiceActivity";

	/**
	 * Full list as built by parseCityList; each rebuild replaces it with a new list rather than
	 * clearing it.
	 */
	private List<City> cityList = new ArrayList<City>();
	private ListSideBar listSideBar;
	/**
	 * Maps each side bar label to the adapter index of its header row, so the letter listener can
	 * scroll straight to it; every label in sideTexts has an entry here.
	 */
	private Map<String, Integer> positions = new HashMap<String, Integer>();
	private LayoutInflater inflater;
	private List<String> sideTexts = new ArrayList<String>();
	private ListView cityListView;
	private EditText editText;
	private View cancelBtn;
	private CityAdapter adapter;
	private DatabaseHelper helper;
	private List<City> hotCityList = new ArrayList<City>();
	/**
	 * Value of the ChangeType extra; row clicks act only when it equals Discover or Search.
	 */
	private String changetype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choice);
		adapter = new CityAdapter();
		inflater = LayoutInflater.from(this);
		editText = (EditText) findViewById(R.id.search_input);
		cancelBtn = findViewById(R.id.search_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with an empty string, which restores the
				// full list and the side bar.
				editText.setText("");
			}
		});
		listSideBar = (ListSideBar) findViewById(R.id.city_sider_text);
		cityListView = (ListView) findViewById(R.id.city_list);
		helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		// Reverse-geocode replies for the fixes mListener receives arrive in geoListener.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(geoListener);

		changetype = getIntent().getStringExtra("ChangeType");
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengLog(
						"yeye_city_choice_back");
				CityChoiceActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					listSideBar.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.VISIBLE);
					// positions describes only the full list, so the side bar is hidden while
					// filtered results are shown.
					adapter.setData(searchCities(s.toString()));
				} else {
					listSideBar.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.GONE);
					// The full list is rebuilt from the database, not restored from a saved copy.
					parseCityList();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		cityListView.setAdapter(adapter);
		listSideBar
				.setOnLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						cityListView.setSelection(positions.get(s));
					}
				});
		cityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UmengLog(
						"yeye_city_choice_select");
				// Header rows (types 3 and 4) are ignored, and so is the location row while it
				// still shows the placeholder text.
				if (adapter.getItem(position).type != 3
						&& adapter.getItem(position).type != 4
						&& !adapter.getItem(position).city_name.equals("定位中")) {
					// Discover always returns the tapped city with result 118 and leaves
					// ResourceTaker.searchcode untouched.
					if (changetype.equals("Discover")) {
						Intent intent = new Intent();
						intent.putExtra("sel_city", adapter
								.getItem(position).city_name);
						intent.putExtra("sel_code", adapter
								.getItem(position).city_code);
						CityChoiceActivity.this.setResult(118, intent);
						finish();
					} else if (changetype.equals("Search")) {
						// citychange records whether the tap moves searchcode away from its
						// current value; searchcode is then overwritten before the result is
						// chosen.
						boolean citychange = false;
						if (!ResourceTaker.searchcode.equals(adapter
								.getItem(position).city_code))
							citychange = true;
						ResourceTaker.searchcode = adapter
								.getItem(position).city_code;
						// With a known location code, both inner branches depend only on
						// citychange: a change returns 250, and the same city returns 118 with
						// sel_city and sel_code.
						if (ResourceTaker.MY_LOCATION != null
								&& !ResourceTaker.MY_LOCATION.cityCode
										.equals("")) {
							if (ResourceTaker.searchcode
									.equals(ResourceTaker.MY_LOCATION.cityCode)) {
								if (citychange) {
									Intent intent = new Intent(
											CityChoiceActivity.this,
											MainFragmentActivity.class);
									CityChoiceActivity.this.setResult(250,
											intent);
									finish();
								} else {
									Intent intent = new Intent();
									intent.putExtra("sel_city", adapter
											.getItem(position).city_name);
									intent.putExtra("sel_code", adapter
											.getItem(position).city_code);
									CityChoiceActivity.this.setResult(118,
											intent);
									finish();
								}
							} else {
								if (citychange) {
									Intent intent = new Intent(
											CityChoiceActivity.this,
											MainFragmentActivity.class);
									CityChoiceActivity.this.setResult(250,
											intent);
									finish();
								} else {
									Intent intent = new Intent();
									intent.putExtra("sel_city", adapter
											.getItem(position).city_name);
									intent.putExtra("sel_code", adapter
											.getItem(position).city_code);
									CityChoiceActivity.this.setResult(118,
											intent);
									finish();
								}
							}
						} else {
							// Without a located city code the result is always 250, even when the
							// same city was tapped.
							Intent intent = new Intent(CityChoiceActivity.this,
									MainFragmentActivity.class);
							CityChoiceActivity.this.setResult(250, intent);
							finish();
						}
					}
				}
			}
		});
		parseCityList();
	}

	/**
	 * Starts every list and map afresh, so repeated calls add no duplicates. Row order: optional
	 * nationwide row, current-city header, location row, hot-city header, hot cities, all-cities
	 * header, then each letter header followed by its cities.
	 */
	private void parseCityList() {
		int pos = 0;
		cityList = new ArrayList<City>();
		sideTexts = new ArrayList<String>();
		positions = new HashMap<String, Integer>();
		hotCityList = new ArrayList<City>();
		try {
			City c = new City();
			c.type = 4;
			c.city_name = getString(R.string.city_choice_current_city);

			City loc = null;

			loc = new City();
			// The city_code extra must be present; the placeholder value is used as both name and
			// code, and any other value has its name looked up from the code.
			if (getIntent().getStringExtra("city_code").equals("定位中")) {
				loc.city_name = (getIntent().getStringExtra("city_code"));
				loc.city_code = (getIntent().getStringExtra("city_code"));
				loc.type = 1;
			} else {
				loc.city_name = (new ResourceTaker(this)
						.getCurrentCityName(getIntent()
								.getStringExtra("city_code")));
				loc.city_code = (getIntent().getStringExtra("city_code"));
				loc.type = 1;
			}

			City all = new City();
			all.type = 4;

			all.city_name = getString(R.string.city_choice_all_city);

			City hot = new City();

			hot.type = 4;
			hot.city_name = getString(R.string.city_choice_hot_city);

			// The nationwide row, with code china, goes first and only when formdiscover is true.
			if (getIntent().getBooleanExtra("formdiscover", false)) {
				City allcity = new City();
				allcity.city_name = "全国";
				allcity.city_code = "china";
				allcity.type = 2;
				cityList.add(allcity);
			}

			cityList.add(c);

			cityList.add(loc);
			cityList.add(hot);
			List<City> hotPart = new ResourceTaker(this).getHotCity();
			for (int i = 0; i < hotPart.size(); i++) {
				City hotcity = hotPart.get(i);
				// Cities whose hot_index is -1 are left out of the hot section.
				if (hotcity.hot_index != -1)
					hotCityList.add(hotcity);
			}

			cityList.addAll(hotCityList);
			cityList.add(all);
			// Side bar offsets for the two top labels are fixed: the current-city header at 0 and
			// the hot-city header at 2.
			positions.put(getString(R.string.hot_city_lactiontag), 0);
			sideTexts.add(getString(R.string.hot_city_lactiontag));
			positions.put(getString(R.string.hot_city_tag), 2);
			sideTexts.add(getString(R.string.hot_city_tag));

			// Skips the current-city header, the location row, the hot header, the hot cities and
			// the all-cities header; with 5 hot cities the first letter header lands at index 9.
			pos += 4 + hotCityList.size();

			// Queries each letter from a to z with a prefix LIKE on city_pinyin, sorted by pinyin;
			// a letter with no cities gets no header and no side bar entry.
			for (char i = 'a'; i <= 'z'; i++) {
				List<City> temp = new ArrayList<City>();
				String liker = Character.toString(i) + "%";
				List<City> cityPart = helper.getDao(City.class)
						.queryBuilder().orderBy("city_pinyin", true).where()
						.like("city_pinyin", liker).query();
				if (cityPart.size() > 0) {
					// Subtracting 0x20 gives the uppercase letter, e.g. 'b' (98) becomes 'B' (66).
					String tag = Character.toString((char) (i - 0x0020));
					positions.put(tag, pos);
					sideTexts.add(tag);
					City cs = new City();
					cs.city_name = tag;
					cs.type = 3;
					temp.add(cs);
					// pos advances by one for the header and then by the city count, which keeps
					// positions in step with cityList indices.
					pos += 1;
					temp.addAll(cityPart);
					pos += cityPart.size();
					cityList.addAll(temp);
				}
			}

			adapter.setData(cityList);
			listSideBar.setSideTexts(sideTexts.toArray(new String[sideTexts
					.size()]));
		} catch (SQLException e) {
			// On a query failure the adapter and side bar keep their previous data, while the
			// fields already hold the partly built lists.
			e.printStackTrace();
		}
	}

	/**
	 * Holds whatever list setData receives, without copying it; both cityList and search results
	 * are passed in directly.
	 */
	private class CityAdapter extends BaseAdapter {

		private List<City> mData = new ArrayList<City>();

		public CityAdapter() {
		}

		public void setData(List<City> data) {
			mData = data;
			// Makes the ListView redraw from the new list.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public City getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			// Type 4 headers use the split background with white text; type 3 letter headers use
			// the tag background with dark text.
			if (mData.get(position).type == 4) {
				view = inflater.inflate(R.layout.item_friend_kind, null, false);
				AQuery cQuery = new AQuery(view);
				cQuery.background(R.color.city_split_tag_bg);
				cQuery.textColor(Color.parseColor("#ffffff"));
				cQuery.text(mData.get(position).city_name);
			} else if (mData.get(position).type == 3) {
				view = inflater.inflate(R.layout.item_friend_kind, null, false);
				AQuery cQuery = new AQuery(view);
				cQuery.background(R.color.city_tag_bg);
				cQuery.textColor(Color.parseColor("#4e4946"));
				cQuery.text(mData.get(position).city_name);
			} else if (mData.get(position).type == 2) {
				view = inflater.inflate(R.layout.item_city, null, false);
				final AQuery cQuery = new AQuery(view);
				cQuery.id(R.id.city_text).text(mData.get(position).city_name);
				cQuery.id(R.id.text_line).visible();
			} else if (mData.get(position).type == 1) {
				// The location row shows the name with every 市 removed and has two click targets:
				// the body selects the shown city, and the button starts a new location fix.
				view = inflater.inflate(R.layout.item_city_topsp, null, false);
				final AQuery cQuery = new AQuery(view);
				cQuery.id(R.id.city_text).text(
						mData.get(position).city_name.replace("市", ""));

				cQuery.id(R.id.sliding_body).clicked(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Same searchcode update as a list tap; a changed city returns 250 unless
						// formSearchRest is set, in which case 118 with the selection is returned,
						// as it is for an unchanged city.
						boolean citychange = false;
						if (!ResourceTaker.searchcode.equals(adapter
								.getItem(position).city_code))
							citychange = true;
						ResourceTaker.searchcode = adapter
								.getItem(position).city_code;
						if (citychange) {
							if (getIntent().getBooleanExtra("formSearchRest",
									false)) {
								Intent intent = new Intent();
								intent.putExtra("sel_city", adapter
										.getItem(position).city_name);
								intent.putExtra("sel_code", adapter
										.getItem(position).city_code);
								CityChoiceActivity.this.setResult(118, intent);
								finish();
							} else {
								Intent intent = new Intent(
										CityChoiceActivity.this,
										MainFragmentActivity.class);
								CityChoiceActivity.this.setResult(250, intent);
								finish();
							}
						} else {
							Intent intent = new Intent();
							intent.putExtra("sel_city", adapter
									.getItem(position).city_name);
							intent.putExtra("sel_code", adapter
									.getItem(position).city_code);
							CityChoiceActivity.this.setResult(118, intent);
							finish();
						}
					}
				});

				cQuery.id(R.id.btnbinding).clicked(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The button stops taking clicks and shows the placeholder text until a
						// fix arrives or the timeout in refreshLocation relabels it.
						cQuery.id(R.id.btnbinding).clickable(false);
						cQuery.id(R.id.btnbinding).equals(false);
						cQuery.id(R.id.btnbinding).text("定位中");
						refreshLocation();
					}
				});
			} else {
				view = inflater.inflate(R.layout.item_city, null, false);
				AQuery cQuery = new AQuery(view);
				cQuery.id(R.id.city_text).text(mData.get(position).city_name);
			}
			return view;
		}
	}

	/**
	 * Returns an empty list for null or empty input or when the query fails. Each typed character
	 * is followed by %, so "bj" becomes "b%j%", matching values that start with b and contain j
	 * later; only type 0 rows are returned, sorted by pinyin.
	 */
	public List<City> searchCities(String cityName) {
		List<City> city = new ArrayList<City>();
		if (cityName == null) {
			return city;
		}
		if (cityName.equals("")) {
			return city;
		}
		try {
			String liker = "";
			for (int i = 0; i < cityName.length(); i++) {
				liker += cityName.charAt(i) + "%";
			}
			// Only the first character decides which column is searched.
			int ch = (int) cityName.charAt(0);
			// Latin input is matched against pinyin, anything else against the city name
			if ((ch >= 65 & ch <= 90)
					| (ch >= 97 & ch <= 122)) {
				city = helper.getDao(City.class).queryBuilder()
						.orderBy("city_pinyin", true).where()
						.like("city_pinyin", liker).and().eq("type", 0).query();
			} else {
				city = helper.getDao(City.class).queryBuilder()
						.orderBy("city_pinyin", true).where()
						.like("city_name", liker).and().eq("type", 0).query();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return city;
	}

	/**
	 * Requests AMap updates every 5000 ms or 10 m through mListener. With no manager yet, it
	 * starts one with a 25 s timeout that checks ResourceTaker.LOCATION; otherwise it destroys the
	 * old manager first and uses a 15 s timeout that checks ResourceTaker.MY_LOCATION.
	 */
	public void refreshLocation() {
		MobclickAgent.onEvent(this, "search_city_select_refresh_location");
		if (mAMapLocationManager == null) {
			Log.i(getClass().getName(),
					"manager null, do get location");
			mAMapLocationManager = LocationManagerProxy.getInstance(this);

			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, mListener);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// If no fix has arrived, updates stop and the button is relabelled so another
					// attempt can be made.
					if (ResourceTaker.LOCATION == null) {
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
							mAMapLocationManager = null;
						}
						cQuery.id(R.id.btnbinding).enabled(true);
						cQuery.id(R.id.btnbinding).clickable(false);
						cQuery.id(R.id.btnbinding).text("重新定位");
					}
				}
			}, 25000);
		} else {
			// The old manager is torn down before a new one is made, so mListener is not
			// registered twice.
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
			mAMapLocationManager = null;
			mAMapLocationManager = LocationManagerProxy.getInstance(this);

			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, mListener);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ResourceTaker.MY_LOCATION == null) {
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
							mAMapLocationManager = null;
						}
						cQuery.id(R.id.btnbinding).enabled(true);
						cQuery.id(R.id.btnbinding).clickable(false);
						cQuery.id(R.id.btnbinding).text("重新定位");
					}
				}
			}, 15000);
		}
	}

	private LocationManagerProxy mAMapLocationManager;
	private com.amap.api.services.geocoder.GeocodeSearch geocoderSearch;
	/**
	 * Only the AMapLocation callback does any work; the provider and status callbacks are empty.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(android.location.Location androidLocation) {
			Location location = new Location();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			Location myLocation = new Location();
			myLocation.lat = location.getLatitude();
			myLocation.lon = location.getLongitude();
			myLocation.cityName = location.getCity();
			Log.i(getClass().getName(),
					"city name=" + myLocation.cityName + ", city code="
							+ location.getCityCode() + ", province name="
							+ location.getProvince());
			// The city code comes from ResourceTaker's lookup by city name, not from the code AMap
			// reports.
			myLocation.cityCode = new ResourceTaker(CityChoiceActivity.this)
					.searchCityCode(myLocation.cityName);
			// LOCATION keeps the first fix ever received, while MY_LOCATION is replaced by each
			// new fix.
			if (ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = myLocation;
			ResourceTaker.MY_LOCATION = myLocation;

			// One fix is enough, so updates stop and the manager is dropped here; a later
			// refreshLocation creates a new one.
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;

			if (ResourceTaker.MY_LOCATION != null) {
				// Reverse geocoding within 2000 of the fix runs in the background and reports to
				// geoListener, which fills in the address and any missing city name.
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
						ResourceTaker.MY_LOCATION.lat,
						ResourceTaker.MY_LOCATION.lon), 2000,
						GeocodeSearch.AMAP);
				geocoderSearch.getFromLocationAsyn(query);
			}

			// With a city name the activity finishes at once: 250 if the located code differs from
			// searchcode, otherwise 118 with the located name and code.
			if (ResourceTaker.MY_LOCATION.cityName != null
					&& !ResourceTaker.MY_LOCATION.cityName.equals("")) {
				boolean ischangecity = false;
				if (!ResourceTaker.searchcode
						.equals(ResourceTaker.MY_LOCATION.cityCode))
					ischangecity = true;
				ResourceTaker.searchcode = ResourceTaker.MY_LOCATION.cityCode;
				if (ischangecity) {
					Intent intent = new Intent(CityChoiceActivity.this,
							MainFragmentActivity.class);
					CityChoiceActivity.this.setResult(250, intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("sel_city", ResourceTaker.MY_LOCATION.cityName);
					intent.putExtra("sel_code",
							ResourceTaker.MY_LOCATION.cityCode);
					CityChoiceActivity.this.setResult(118, intent);
					finish();
				}
			}
		}

	};

	private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {

		@Override
		public void onGeocodeSearched(GeocodeResult result, int resultCode) {
			aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
			// Only a reply with result code 0 and a formatted address is used.
			if (resultCode == 0
					&& result != null
					&& result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				if (ResourceTaker.MY_LOCATION != null) {
					ResourceTaker.MY_LOCATION.address = result
							.getRegeocodeAddress().getFormatAddress();
					// The city is resolved here only when the fix had no name or the literal
					// string null; the geocoded city is preferred, otherwise the first two
					// characters of the address are taken.
					if (ResourceTaker.MY_LOCATION.cityName == null
							|| ResourceTaker.MY_LOCATION.cityName.equals("null")) {
						if (result.getRegeocodeAddress().getCity() != null
								&& !result.getRegeocodeAddress().getCity()
										.equals("null")) {
							ResourceTaker.MY_LOCATION.cityName = result
									.getRegeocodeAddress().getCity();
						} else {
							ResourceTaker.MY_LOCATION.cityName = ResourceTaker.MY_LOCATION.address
									.substring(0, 2);
						}
						ResourceTaker.MY_LOCATION.cityCode = new ResourceTaker(
								CityChoiceActivity.this)
								.searchCityCode(ResourceTaker.MY_LOCATION.cityName);
						Log.i(getClass().getName(), "regeocode city : "
								+ ResourceTaker.MY_LOCATION.cityName
								+ ", address: "
								+ ResourceTaker.MY_LOCATION.address);
						// The same change check as a list tap then picks result 250 or 118.
						boolean ischangecity = false;
						if (!ResourceTaker.searchcode
								.equals(ResourceTaker.MY_LOCATION.cityCode))
							ischangecity = true;
						ResourceTaker.searchcode = ResourceTaker.MY_LOCATION.cityCode;

						if (ischangecity) {
							Intent intent = new Intent(CityChoiceActivity.this,
									MainFragmentActivity.class);
							CityChoiceActivity.this.setResult(250, intent);
							finish();
						} else {
							Intent intent = new Intent();
							intent.putExtra("sel_city",
									ResourceTaker.MY_LOCATION.cityName);
							intent.putExtra("sel_code",
									ResourceTaker.MY_LOCATION.cityCode);
							CityChoiceActivity.this.setResult(118, intent);
							finish();
						}
					}
				}

				// LOCATION, the first fix, gets its name and code filled in the same way, but only
				// from the geocoded city.
				if (ResourceTaker.LOCATION != null
						&& (ResourceTaker.LOCATION.cityName == null || ResourceTaker.LOCATION.cityName
								.equals("null"))) {
					ResourceTaker.LOCATION.cityName = result
							.getRegeocodeAddress().getCity();
					ResourceTaker.LOCATION.cityCode = new ResourceTaker(
							CityChoiceActivity.this)
							.searchCityCode(ResourceTaker.LOCATION.cityName);
				}
			}
		}

	};

}
