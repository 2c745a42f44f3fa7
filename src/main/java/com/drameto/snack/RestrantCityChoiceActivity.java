/*
 * Builds a city picker for restaurant search and returns the chosen city to the calling activity.
 * The list holds a current-city row, hot cities, and database cities grouped by pinyin initial,
 * and a side letter bar jumps between the groups. Typing in the search box swaps in a pinyin or
 * name match from the City table, and clearing it rebuilds the grouped list. Picking a row, or
 * getting a fresh location fix, writes into the static ResourceTaker.searchRestcode and finishes
 * with result 118 (extras sel_city and sel_code) or 250. A location request started from the
 * current-city row is handled by mListener, which stores the fix in ResourceTaker and starts a
 * reverse geocode that geoListener handles.
 */
package com.drameto.snack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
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
 * Callers pass the extras ChangeType and city_code, and optionally formdiscover and
 * formSearchRest; parseCityList calls equals directly on the city_code value, so that extra must
 * be present.
 */
public class RestrantCityChoiceActivity extends _AbstractActivity{
    public static final String TAG = "CityChoiceActivity";
    private ListView cityListView;

    private LayoutInflater inflater;

    private CityAdapter adapter;

    private DatabaseHelper helper;

    private ListSideBar listSideBar;

    private EditText editText;

    private View cancelBtn;

    /**
     * Rebuilt as a new list on each parseCityList call. Row types used here: 4 is a section
     * header, 3 is a letter tag, 2 is the nationwide entry, 1 is the current-city row, and
     * anything else is drawn as a plain city row.
     */
    private List<City> cityList = new ArrayList<City>();

    /**
     * Maps each side bar label to the list index of its header row; parseCityList fills it and the
     * side bar listener reads it.
     */
    private Map<String, Integer> positions = new HashMap<String, Integer>();

    /**
     * Side bar labels in display order, always added together with the matching positions entry.
     */
    private List<String> sideTexts = new ArrayList<String>();

    private GeocodeSearch geocoderSearch;
    /**
     * Only hot cities whose hot_index is not -1; its size sets where the letter groups start.
     */
    private List<City> hotCityList = new ArrayList<>();
    /**
     * Taken from the ChangeType extra. Item clicks act only on "Discover" or "Search"; any other
     * value leaves a click on a city row without effect.
     */
    private String changetype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_choice);

        // The adapter only uses inflater when rows are drawn, and that starts after setAdapter
        // below, so creating it before inflater is assigned works.
        adapter = new CityAdapter();
        inflater = LayoutInflater.from(this);
        editText = (EditText) findViewById(R.id.search_input);
        cancelBtn = findViewById(R.id.search_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with length 0, which restores the grouped
				// list and side bar and hides this button again.
				editText.setText("");
			}
		});
        listSideBar = (ListSideBar) findViewById(R.id.city_sider_text);

        cityListView = (ListView) findViewById(R.id.city_list);

        // The ORMLite helper supplies the City DAO used by both parseCityList and searchCities.
        helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        geocoderSearch = new GeocodeSearch(this);
        // geoListener receives the reverse geocode queries that mListener starts after a location
        // fix.
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        changetype=this.getIntent().getStringExtra("ChangeType");
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("yeye_city_choice_back");
                // Leaving by back returns RESULT_CANCELED without touching
                // ResourceTaker.searchRestcode.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // The side bar is hidden during a search because positions indexes the grouped
                // list, not the search results.
                if (charSequence.length() > 0) {
                    listSideBar.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    adapter.setData(searchCities(charSequence.toString()));
                } else {
                    listSideBar.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                    // Restores the full grouped list by running every per-letter database query
                    // again.
                    parseCityList();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cityListView.setAdapter(adapter);
        listSideBar.setOnLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // Each label the side bar shows was put into positions at the same time in
                // parseCityList, so the lookup finds an index for every label.
                cityListView.setSelection(positions.get(letter));
            }
        });

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                UmengLog("yeye_city_choice_select");
                // tags, headers and the "locating" placeholder are not selectable
                if (adapter.getItem(position).type == 3 || adapter.getItem(position).type == 4 || adapter.getItem(position).city_name.equals("定位中")) {

                } else {
                	// Discover mode returns the picked name and code with result 118 and leaves
                	// the shared searchRestcode unchanged.
                	if(changetype.equals("Discover")){
                        Intent intent = new Intent();
                        intent.putExtra("sel_city", adapter.getItem(position).city_name);
                        intent.putExtra("sel_code", adapter.getItem(position).city_code);
                        setResult(118, intent);
                        finish();
                	}else if(changetype.equals("Search")){
                    	// A city counts as changed when its code differs from the shared
                    	// searchRestcode, which is then overwritten with the picked code.
                    	boolean ischangecity = false;
                        if (!ResourceTaker.searchRestcode.equals(adapter.getItem(position).city_code)) {
                            ischangecity = true;
                        }
                        ResourceTaker.searchRestcode = adapter.getItem(position).city_code;
                        // With no location fix, or a fix with an empty city code, the result is
                        // always 250, whether or not the city changed.
                        if (ResourceTaker.MY_LOCATION == null || ResourceTaker.MY_LOCATION.cityCode.equals("")) 
                        {
                        	Intent intent = new Intent(RestrantCityChoiceActivity.this, MainFragmentActivity.class);
                        	setResult(250, intent);
                            finish();
                        } 
                        else if (ResourceTaker.searchRestcode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
                            if (ischangecity) {
                            	Intent intent = new Intent(RestrantCityChoiceActivity.this, MainFragmentActivity.class);
                            	setResult(250, intent);
                                finish();
                            } else {

                                Intent intent = new Intent();
                                intent.putExtra("sel_city", adapter.getItem(position).city_name);
                                intent.putExtra("sel_code", adapter.getItem(position).city_code);
                                setResult(118, intent);
                                finish();
                            }
                        } else {
                            if (ischangecity) {
                            	Intent intent = new Intent(RestrantCityChoiceActivity.this, MainFragmentActivity.class);
                            	setResult(250, intent);
                                finish();
                            } else {

                                Intent intent = new Intent();
                                intent.putExtra("sel_city", adapter.getItem(position).city_name);
                                intent.putExtra("sel_code", adapter.getItem(position).city_code);
                                setResult(118, intent);
                                finish();
                            }

                        }
                	}

                }
            }
        });

        // First build of the grouped list; typing in the search box later swaps the adapter data.
        parseCityList();

    }

    /**
     * Builds the grouped list in this order: an optional nationwide row, the current-city header,
     * the current-city row, the hot header, the hot cities, the all-city header, then one tag row
     * and its cities for each letter that has any. It also records header indexes in positions and
     * labels in sideTexts, and hands both to the adapter and the side bar.
     */
    private void parseCityList() {
        int pos = 0;
        cityList = new ArrayList<>();
        sideTexts = new ArrayList<>();
        positions = new HashMap<>();
        hotCityList = new ArrayList<>();

        try {

            // add current city
            City c = new City();
            c.type = 4;
            c.city_name = getString(R.string.city_choice_current_city);
            City loc = new City();
            // When city_code is the locating placeholder, that same string is used as both name
            // and code; otherwise ResourceTaker resolves the display name from the code.
            if(getIntent().getStringExtra("city_code").equals("定位中")){
            	loc.city_name=getIntent().getStringExtra("city_code");
            	loc.city_code=getIntent().getStringExtra("city_code");
            	loc.type = 1;
            }else{
            	loc.city_name = new ResourceTaker(this).getCurrentCityName(getIntent().getStringExtra("city_code"));
            	loc.city_code = getIntent().getStringExtra("city_code");
            	loc.type = 1;
            }


            // all city tag
            City all = new City();
            all.type = 4;
            all.city_name = getString(R.string.city_choice_all_city);

            // hot city tag
            City hot = new City();
            hot.type = 4;
            hot.city_name = getString(R.string.city_choice_hot_city);

            // The formdiscover extra adds a type 2 row with code "china" as the very first row.
            if(getIntent().getBooleanExtra("formdiscover", false)){
            	City allcity = new City();
            	allcity.city_name="全国";
            	allcity.city_code="china";
            	allcity.type = 2;
            	cityList.add(allcity);
            }
            cityList.add(c);
            cityList.add(loc);
            cityList.add(hot);

           
            List<City> hotPart = new ResourceTaker(this).getHotCity();
            for (int i = 0; i < hotPart.size(); i++) {
                City hotcity = hotPart.get(i);
                // A hot_index of -1 marks a city that is not to be shown among the hot cities.
                if (hotcity.hot_index != -1) {
                    hotCityList.add(hotcity);
                }
            }
            cityList.addAll(hotCityList);
            cityList.add(all);

            // The first two side labels jump to index 0 (current-city header) and index 2 (hot
            // header).
            positions.put(getString(R.string.hot_city_lactiontag), 0);
            sideTexts.add(getString(R.string.hot_city_lactiontag));
            positions.put(getString(R.string.hot_city_tag), 2);
            sideTexts.add(getString(R.string.hot_city_tag));
            //now pos is the start pos to a-z tag
            pos += hotCityList.size() + 4;
            // Runs one LIKE query per letter, such as "b%" for 'b', sorted by city_pinyin.
            for (char i = 'a'; i <= 'z'; i++) {
                List<City> temp = new ArrayList<>();
                String liker = Character.toString(i) + "%";
                List<City> cityPart = helper.getDao(City.class).queryBuilder()
                        .orderBy("city_pinyin", true)
                        .where().like("city_pinyin", liker)
                        .query();
                if (cityPart.size() > 0) {
                    // Subtracting 32 turns a lower-case ASCII letter into upper case: 'b' (98)
                    // becomes 'B' (66).
                    String tag = Character.toString((char) (i - 32));
                    // The tag index is pos before it is advanced. For example, if pos is 9 and 'a'
                    // matches 12 cities, 'A' sits at 9, its cities at 10 to 21, and the next tag
                    // at 22.
                    positions.put(tag, pos);
                    sideTexts.add(tag);
                    //add tag
                    City cs = new City();
                    cs.city_name = tag;
                    cs.type = 3;
                    temp.add(cs);
                    // increase the offset
                    pos += 1;
                    // Letters with no matching cities are skipped entirely: no tag row, no side
                    // label, no positions entry.
                    temp.addAll(cityPart);
                    pos += cityPart.size();
                    cityList.addAll(temp);
                }
            }

            // The adapter keeps a reference to this same list object.
            adapter.setData(cityList);

            listSideBar.setSideTexts(sideTexts.toArray(new String[sideTexts.size()]));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns city rows of type 0 whose pinyin or name matches the typed characters in order, with
     * anything allowed after each character. Null or empty input gives an empty list, and a query
     * failure also leaves the empty list.
     */
    public List<City> searchCities(String cityName) {
        List<City> city = new ArrayList<>();
        if (cityName == null || cityName.equals("")) {
            return city;
        }
        try {
            String liker = "";
            // Puts a wildcard after each character: "bj" becomes "b%j%", which matches pinyin
            // starting with b that contains a j somewhere later.
            for (int i = 0; i < cityName.length(); i++) {
                liker += cityName.charAt(i);
                liker += "%";
            }
            
            // latin input searches pinyin, anything else searches the city name
            int ch=cityName.charAt(0);
            // The non-short-circuit & binds tighter than |, so this tests a-z or A-Z. Input
            // starting with a Latin letter searches city_pinyin, and any other first character
            // searches city_name.
            if((ch<='z')&(ch>='a')|(ch>='A')&(ch<='Z')){
                city = helper.getDao(City.class).queryBuilder()
                        .orderBy("city_pinyin", true)
                        .where().like("city_pinyin", liker).and().eq("type", 0).query();
            }else{
                city = helper.getDao(City.class).queryBuilder()
                        .orderBy("city_pinyin", true)
                        .where().like("city_name", liker).and().eq("type", 0).query();
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return city;
    }

    /**
     * Inflates a fresh row for every call without reusing convertView, choosing the layout and
     * colours by the row's type.
     */
    private class CityAdapter extends BaseAdapter {

        private List<City> mData = new ArrayList<>();

        public CityAdapter() {
        }

        /**
         * Stores the given list without copying it and redraws the list.
         */
        public void setData(List<City> data) {
            mData = data;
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
            // The id is the position, so ids are only stable until the next setData.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // Type 4 rows are section headers and type 3 rows are letter tags; both use the same
            // layout and differ only in background and text colour.
            if (mData.get(position).type == 4) {
                convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.background(R.color.city_split_tag_bg);
                cQuery.textColor(Color.parseColor("#ffffff"));
                cQuery.text(mData.get(position).city_name);
            } else if (mData.get(position).type == 3) {
                convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.background(R.color.city_tag_bg);
                cQuery.textColor(Color.parseColor("#4e4946"));
                cQuery.text(mData.get(position).city_name);
            } else if(mData.get(position).type==2) {
            	convertView = inflater.inflate(R.layout.item_city, null, false);
            	final AQuery cQuery = new AQuery(convertView);
            	cQuery.id(R.id.city_text).text(mData.get(position).city_name);
            	cQuery.id(R.id.text_line).visible();
            }else if(mData.get(position).type==1){
            	// The current-city row drops that suffix character from the shown text only; the
            	// extras below still carry the full city_name.
            	convertView = inflater.inflate(R.layout.item_city_topsp, null, false);
            	final AQuery cQuery = new AQuery(convertView);
            	cQuery.id(R.id.city_text).text(mData.get(position).city_name.replace("市",""));
            	// Tapping the current-city row changes the shared code. If the code changed, the
            	// formSearchRest extra picks 118 with name and code, and otherwise 250 is
            	// returned. If the code did not change, the result is always 118.
            	cQuery.id(R.id.sliding_body).clicked(new View.OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					boolean ischangecity = false;
    					if (!ResourceTaker.searchRestcode.equals(adapter.getItem(position).city_code)) {
    						ischangecity = true;
    					}
    					ResourceTaker.searchRestcode = adapter.getItem(position).city_code;
    					if (ischangecity) {
    						if(getIntent().getBooleanExtra("formSearchRest", false)){
    							Intent intent = new Intent();
    							intent.putExtra("sel_city", adapter.getItem(position).city_name);
    							intent.putExtra("sel_code", adapter.getItem(position).city_code);
    							setResult(118, intent);
    							finish();
    						}else{
    							Intent intent = new Intent(RestrantCityChoiceActivity.this, MainFragmentActivity.class);
    							setResult(250, intent);
    							finish();
    						}

    					} else {
    						Intent intent = new Intent();
    						intent.putExtra("sel_city", adapter.getItem(position).city_name);
							intent.putExtra("sel_code", adapter.getItem(position).city_code);
    						setResult(118, intent);
    						finish();
    					}
    				}
                    	
                });
            	// The locate button shows the placeholder text, disables its click, and starts a
            	// new position request.
            	cQuery.id(R.id.btnbinding).clicked(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                    	cQuery.id(R.id.btnbinding).clickable(false);
                    	cQuery.id(R.id.btnbinding).equals(false);
                    	cQuery.id(R.id.btnbinding).text("定位中");
                    	refreshLocation();
                    }
                    	
            	});
            } else {
                convertView = inflater.inflate(R.layout.item_city, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.id(R.id.city_text).text(mData.get(position).city_name);
            }
            return convertView;
        }
    }

    /**
     * Null whenever no location request is running; it is cleared after a fix and after a timeout
     * that finds no fix.
     */
    private LocationManagerProxy mAMapLocationManager;

    /**
     * Starts a network-based location request with updates at least 5000 ms and 10 m apart,
     * delivered to mListener. A request already in progress is stopped and destroyed first, and
     * then restarted.
     */
    public void refreshLocation() {
        MobclickAgent.onEvent(this, "search_city_select_refresh_location");        
        if (mAMapLocationManager == null) {
            Log.i(getClass().getName(), "manager null, do get location");
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates(
                    LocationProviderProxy.AMapNetwork, 5000, 10, mListener);
            // After 25 s with still no ResourceTaker.LOCATION, the request is stopped so it does
            // not keep running.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ResourceTaker.LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager
                                    .removeUpdates(mListener);
                            mAMapLocationManager
                                    .destory();

                            mAMapLocationManager = null;
                        }
                        cQuery.id(R.id.btnbinding).enabled(true);
                        cQuery.id(R.id.btnbinding).clickable(false);
                        cQuery.id(R.id.btnbinding).text("重新定位");
                    }
                }
            }, 25000);
        } else {
            // Stops and destroys the running request before making a new one, so only one request
            // feeds mListener at a time.
            mAMapLocationManager.removeUpdates(mListener);
            mAMapLocationManager.destory();
            mAMapLocationManager = null;
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates(
                    LocationProviderProxy.AMapNetwork, 5000, 10, mListener);
            // This path waits 15 s and checks MY_LOCATION, not LOCATION, before giving up on the
            // request.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ResourceTaker.MY_LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager
                                    .removeUpdates(mListener);
                            mAMapLocationManager
                                    .destory();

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

    /**
     * Turns the first fix into a Location and resolves its city code from the city name. It then
     * stops further updates and starts a reverse geocode. If the fix has a city name, it also sets
     * the shared code and finishes the activity.
     */
    private AMapLocationListener mListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Location location = new Location();
            location.lat = amapLocation.getLatitude();
            location.lon = amapLocation.getLongitude();
            location.cityName = amapLocation.getCity();//得到定位城
            Log.i(getClass().getName(), "city name=" + location.cityName + ", city code=" + amapLocation.getCityCode() + ", province name=" + amapLocation.getProvince());
            location.cityCode = new ResourceTaker(RestrantCityChoiceActivity.this).searchCityCode(location.cityName);
            // LOCATION keeps the first fix ever received, while MY_LOCATION below is replaced on
            // every fix.
            if (ResourceTaker.LOCATION == null) {
                ResourceTaker.LOCATION = location;
            }
            ResourceTaker.MY_LOCATION = location;
            // Updates are removed after one fix, so each refreshLocation call gives at most one
            // fix.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);

                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;

            if (ResourceTaker.MY_LOCATION != null) {
                // The query searches 2000 m around the fix in the AMap coordinate system;
                // geoListener gets the result.
                RegeocodeQuery query = new RegeocodeQuery(
                        new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon),
                        2000, GeocodeSearch.AMAP);

                geocoderSearch.getFromLocationAsyn(query);
            }
            
            // Without a city name the activity stays open, and geoListener may fill the name in
            // from the reverse geocode. In this path a changed code returns 118 with name and
            // code, and an unchanged code returns 250 with no extras.
            if(location.cityName!=null&&!location.cityName.equals("")){
                boolean ischangecity = false;
                if (ResourceTaker.searchRestcode.equals(location.cityCode)) {
                    ischangecity = false;
                } else {
                    ischangecity = true;
                }
                ResourceTaker.searchRestcode = location.cityCode;
                if(ischangecity){
                    Intent intent = new Intent();
                    intent.putExtra("sel_city", location.cityName);
                    intent.putExtra("sel_code", location.cityCode);
                    setResult(118, intent);
                    finish();
                }else{
                	Intent intent = new Intent();
                	setResult(250, intent);
                    finish();
                }
            }
        }

        @Override
        public void onLocationChanged(android.location.Location location) {

            Location point = new Location();

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    };

    /**
     * Fills in the address for MY_LOCATION from a successful reverse geocode (rCode 0). When the
     * fix had no city name, it derives the name and code and finishes the activity. It also
     * repairs a missing city name in LOCATION.
     */
    private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            if (rCode == 0) {
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                	if(ResourceTaker.MY_LOCATION!=null){
                		ResourceTaker.MY_LOCATION.address = regeocodeResult.getRegeocodeAddress().getFormatAddress();

                        // Checks both a null name and the literal text "null", since either can
                        // come back as the city name.
                        if (ResourceTaker.MY_LOCATION.cityName == null || ResourceTaker.MY_LOCATION.cityName.equals("null")) {
                            if (regeocodeResult.getRegeocodeAddress().getCity() != null && !regeocodeResult.getRegeocodeAddress().getCity().equals("null"))
                                ResourceTaker.MY_LOCATION.cityName = regeocodeResult.getRegeocodeAddress().getCity();
                            else {
                                // When the geocoder also gives no usable city, the first two
                                // characters of the formatted address serve as the city name.
                                ResourceTaker.MY_LOCATION.cityName = ResourceTaker.MY_LOCATION.address.substring(0, 2);
                            }
                            ResourceTaker.MY_LOCATION.cityCode = new ResourceTaker(RestrantCityChoiceActivity.this).searchCityCode(ResourceTaker.MY_LOCATION.cityName);
                            Log.i(getClass().getName(), "regeocode city : " + ResourceTaker.MY_LOCATION.cityName + ", address: " + ResourceTaker.MY_LOCATION.address);
                            boolean ischangecity = false;
                            if (ResourceTaker.searchRestcode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
                                ischangecity = false;
                            } else {
                                ischangecity = true;
                            }
                            ResourceTaker.searchRestcode = ResourceTaker.MY_LOCATION.cityCode;
                            // Here a changed code returns 250, and an unchanged code returns 118
                            // with the derived name and code.
                            if(ischangecity){
                            	Intent intent = new Intent(RestrantCityChoiceActivity.this,MainFragmentActivity.class);
                            	setResult(250, intent);
                            	finish();
                            }else{
                                Intent intent = new Intent();
                                intent.putExtra("sel_city", ResourceTaker.MY_LOCATION.cityName);
                                intent.putExtra("sel_code", ResourceTaker.MY_LOCATION.cityCode);
                                setResult(118, intent);
                                finish();
                            }
                        }
                	}

                    // LOCATION gets only its name and code repaired here; this step never finishes
                    // the activity.
                    if(ResourceTaker.LOCATION!=null){
                        if(ResourceTaker.LOCATION.cityName==null||ResourceTaker.LOCATION.cityName.equals("null")){
                        	ResourceTaker.LOCATION.cityName=regeocodeResult.getRegeocodeAddress().getCity();
                        	ResourceTaker.LOCATION.cityCode = new ResourceTaker(RestrantCityChoiceActivity.this).searchCityCode(ResourceTaker.LOCATION.cityName);
                        }
                    }
                }
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            aQuery.id(R.id.address_search_list_progress).visibility(ViewGroup.GONE);
        }
    };

}
