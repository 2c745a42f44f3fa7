/*
 * Lets the user pick the city used for searching, either from a list or from a fresh device
 * location fix, and reports the choice back through a result code. onCreate calls init, which
 * loads the city lists through ResourceTaker, attaches the adapter and calls parseCityList to
 * build the rows. A tap on a row, or on the location row, writes the chosen code to the static
 * ResourceTaker.searchcode and finishes. The location button calls refreshLocation; mListener
 * stores the fix in the static ResourceTaker.LOCATION and MY_LOCATION fields and starts a reverse
 * geocode whose result geoListener writes back into MY_LOCATION.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.drameto.snack.db.City;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * CityAdapter rows are drawn by their City.type: 4 is a section header, 3 a greyed city, 2 a city
 * with a divider, 1 the current-location row, and any other value a plain city.
 */
public class ChangeCityActivity extends _AbstractActivity {

    /**
     * Backing list handed to the adapter by reference in parseCityList, so its order is the
     * on-screen order.
     */
    private List<City> cityList = new ArrayList<City>();
    /**
     * Filled from getsearchCity(0) and reversed in init; parseCityList tags each entry with type
     * 2.
     */
    private List<City> onlineCity = new ArrayList<City>();
    /**
     * Filled from getsearchCity(1); parseCityList tags each entry with type 3.
     */
    private List<City> preonlineCity = new ArrayList<City>();
    /**
     * Keeps only the entries from getHotCity whose hot_index is not -1.
     */
    private List<City> hotCityList = new ArrayList<City>();
    private CityAdapter adapter;
    private ListView cityListView;

    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_change);
        init();
    }

    public void init() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back finishes with RESULT_CANCELED and leaves ResourceTaker.searchcode
                // untouched.
                MobclickAgent.onEvent(ChangeCityActivity.this, "search_city_select_back");
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The geocoder must exist before any fix arrives, because mListener calls
        // getFromLocationAsyn on it.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        cityList = new ArrayList<City>();
        adapter = new CityAdapter();
        onlineCity = new ResourceTaker(this).getsearchCity(0);
        // Inserting each element at index 0 reverses the list, e.g. [A, B, C] becomes [C, B, A].
        ArrayList<City> neworde = new ArrayList<City>();
        for (City city : onlineCity) {
            neworde.add(0, city);
        }
        onlineCity = neworde;
        preonlineCity = new ResourceTaker(this).getsearchCity(1);
        cityListView = (ListView) findViewById(R.id.city_list);
        inflater = LayoutInflater.from(this);
        // The adapter starts with an empty list; parseCityList fills it later through setData,
        // which calls notifyDataSetChanged.
        cityListView.setAdapter(adapter);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(ChangeCityActivity.this, "search_city_select_change_city");
                // Header rows (type 4), greyed rows (type 3) and the location row still showing
                // the "定位中" placeholder ignore taps.
                if (adapter.getItem(position).type == 3 || adapter.getItem(position).type == 4
                        || adapter.getItem(position).city_name.equals("定位中")) {

                } else {
                    // ischangecity is true when the tapped code differs from the current
                    // searchcode; it must be computed before searchcode is overwritten below.
                    boolean ischangecity = false;
                    if (ResourceTaker.searchcode.equals(adapter.getItem(position).city_code)) {

                    }else {
                        ischangecity = true;
                    }
                    // searchcode is updated before finishing so that code reading the static field
                    // afterwards sees the new city.
                    ResourceTaker.searchcode = adapter.getItem(position).city_code;
                    // With no known location, or an empty city code, the result is always 250,
                    // whatever ischangecity is.
                    if (ResourceTaker.MY_LOCATION == null || ResourceTaker.MY_LOCATION.cityCode.equals("")) {
                        Intent intent = new Intent(ChangeCityActivity.this, MainFragmentActivity.class);
                        setResult(250, intent);
                        ChangeCityActivity.this.finish();
                    } else {
                        // In both branches below the outcome depends only on ischangecity: 250
                        // with an intent targeting MainFragmentActivity when the city changed,
                        // otherwise 118 with sel_city and sel_code extras.
                        if (ResourceTaker.searchcode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
                            if (ischangecity) {//不同城市
                                Intent intent = new Intent(ChangeCityActivity.this, MainFragmentActivity.class);
                                setResult(250, intent);
                                ChangeCityActivity.this.finish();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("sel_city", adapter.getItem(position).city_name);
                                intent.putExtra("sel_code", adapter.getItem(position).city_code);
                                setResult(118, intent);
                                ChangeCityActivity.this.finish();
                            }
                        } else {
                            if (ischangecity) {//不同城市
                                Intent intent = new Intent(ChangeCityActivity.this, MainFragmentActivity.class);
                                setResult(250, intent);
                                ChangeCityActivity.this.finish();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("sel_city", adapter.getItem(position).city_name);
                                intent.putExtra("sel_code", adapter.getItem(position).city_code);
                                setResult(118, intent);
                                ChangeCityActivity.this.finish();
                            }
                        }
                    }
                }
            }
        });

        parseCityList();
    }

    /**
     * Builds the row order: current-city header, location row, hot-cities header, filtered hot
     * cities, all-cities header.
     */
    public void parseCityList() {
        City c = new City();
        c.type = 4;
        c.city_name = getString(R.string.city_choice_current_city);
        City loc = new City();
        // Requires a non-null "city_code" extra. When it equals the placeholder, the placeholder
        // becomes both the name and the code of the location row.
        if (this.getIntent().getStringExtra("city_code").equals("定位中")) {
            loc.city_name = this.getIntent().getStringExtra("city_code");
            loc.city_code = this.getIntent().getStringExtra("city_code");
            loc.type = 1;
        } else {
            // This path needs ResourceTaker.MY_LOCATION to be non-null; the looked-up name has the
            // "市" character stripped.
            loc.city_name = new ResourceTaker(this).getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode).replace("市", "");
            loc.city_code = ResourceTaker.MY_LOCATION.cityCode;
            loc.type = 1;
        }

        City hot = new City();
        hot.type = 4;
        hot.city_name = "热门上线城市";
        City all = new City();
        all.type = 4;
        all.city_name = getString(R.string.city_choice_all_city);

        // These type tags select the layout each row gets in CityAdapter.getView.
        for (int i = 0; i < onlineCity.size(); i++) {
            onlineCity.get(i).type = 2;
        }
        for (int i = 0; i < preonlineCity.size(); i++) {
            preonlineCity.get(i).type = 3;
        }
        cityList.add(c);
        cityList.add(loc);
        cityList.add(hot);

        List<City> hotPart = new ResourceTaker(this).getHotCity();
        for (int i = 0; i < hotPart.size(); i++) {
            City hotcity = hotPart.get(i);
            // For example, entries with hot_index 3, -1 and 0 keep the first and the third.
            if (hotcity.hot_index != -1) {
                hotCityList.add(hotcity);
            }
        }

        cityList.addAll(hotCityList);
        cityList.add(all);
        // Passes cityList itself rather than a copy, so later edits to cityList only show after
        // another notify.
        adapter.setData(cityList);
    }

    /**
     * Flat list adapter whose row kind comes from City.type rather than from getItemViewType.
     */
    private class CityAdapter extends BaseAdapter {
        private List<City> mData = new ArrayList<City>();

        public CityAdapter() {
        }

        ;

        public void setData(List<City> data) {
            // Stores the caller's list and refreshes the ListView at once.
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
            // Position doubles as the id; no stable ids are declared.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Header row: the whole view is grey with white text and shows only the name.
            if (mData.get(position).type == 4) {
                view = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.backgroundColor(Color.parseColor("#c1c1c1"));
                cQuery.textColor(Color.parseColor("#ffffff"));
                cQuery.text(mData.get(position).city_name);
            } else if (mData.get(position).type == 3) {
                view = inflater.inflate(R.layout.item_city, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.id(R.id.city_text).text(mData.get(position).city_name);
                cQuery.id(R.id.city_text).textColor(Color.parseColor("#a2a2a2"));
                cQuery.id(R.id.city_text).backgroundColor(Color.parseColor("#eeefef"));
            } else if (mData.get(position).type == 2) {
                view = inflater.inflate(R.layout.item_city, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.id(R.id.city_text).text(mData.get(position).city_name);
                cQuery.id(R.id.text_line).visible();
            } else if (mData.get(position).type == 1) {
                view = inflater.inflate(R.layout.item_city_topsp, null, false);
                final AQuery cQuery = new AQuery(view);

                cQuery.id(R.id.city_text).text(mData.get(position).city_name.replace("市", ""));

                // Uses the same ischangecity rule as onItemClick but without the MY_LOCATION
                // check: 250 on a change, otherwise 118 with name and code.
                cQuery.id(R.id.sliding_body).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean ischangecity = false;
                        if (ResourceTaker.searchcode.equals(adapter.getItem(position).city_code)) {

                        }else {
                            ischangecity = true;
                        }
                        ResourceTaker.searchcode = adapter.getItem(position).city_code;
                        if (ischangecity) {//不同城市
                            Intent intent = new Intent(ChangeCityActivity.this, MainFragmentActivity.class);
                            setResult(250, intent);
                            ChangeCityActivity.this.finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("sel_city", adapter.getItem(position).city_name);
                            intent.putExtra("sel_code", adapter.getItem(position).city_code);
                            setResult(118, intent);
                            ChangeCityActivity.this.finish();
                        }
                    }
                });

                cQuery.id(R.id.btnbinding).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is made unclickable and relabelled before the request; only
                        // the timeout in refreshLocation restores it.
                        cQuery.id(R.id.btnbinding).clickable(false);
                        cQuery.id(R.id.btnbinding).equals(false);
                        cQuery.id(R.id.btnbinding).text("定位中");
                        refreshLocation();
                    }
                });
            } else {
                // Any other type, including hot cities whose type parseCityList does not set, gets
                // a plain row with "市" removed from the name.
                view = inflater.inflate(R.layout.item_city, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.id(R.id.city_text).text(mData.get(position).city_name.replace("市", ""));

            }
            return view;
        }

    }

    /**
     * Non-null only while a location request is active; the listener and the timeouts reset it to
     * null after teardown.
     */
    private LocationManagerProxy mAMapLocationManager;

    /**
     * Starts a single location request, or restarts it if one is pending, and arms a timeout that
     * restores the relocate button when no fix has arrived.
     */
    public void refreshLocation() {
        MobclickAgent.onEvent(ChangeCityActivity.this, "search_city_select_refresh_location");
        if (mAMapLocationManager == null) {
            Log.i(this.getClass().getName(), "manager null, do get location");
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // Requests "lbs" updates at most every 5000 ms or 10 m; mListener stops them after the
            // first fix.
            mAMapLocationManager.requestLocationUpdates("lbs",
                    5000, 10, mListener);
            // Give up after a timeout and let the user retry
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // A null LOCATION means no fix has ever arrived, so the request is torn down
                    // and the button is labelled for retry.
                    if (ResourceTaker.LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(mListener);
                            mAMapLocationManager.destory();
                            mAMapLocationManager = null;
                        }
                        cQuery.id(R.id.btnbinding).enabled(true);
                        cQuery.id(R.id.btnbinding).clickable(true);
                        cQuery.id(R.id.btnbinding).text("重新定位");
                    }
                }
            }, 25000);
        } else {
            // The old request is removed and destroyed first so that only one listener
            // registration stays active.
            mAMapLocationManager.removeUpdates(mListener);
            mAMapLocationManager.destory();
            mAMapLocationManager = null;
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates("lbs",
                    5000, 10, mListener);
            // The restart path waits 15000 ms instead of 25000 and checks MY_LOCATION instead of
            // LOCATION.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (ResourceTaker.MY_LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(mListener);
                            mAMapLocationManager.destory();
                            mAMapLocationManager = null;
                        }
                        cQuery.id(R.id.btnbinding).enabled(true);
                        cQuery.id(R.id.btnbinding).clickable(true);
                        cQuery.id(R.id.btnbinding).text("重新定位");
                    }
                }
            }, 15000);

        }

    }

    /**
     * Handles the first location fix: it stores the fix, stops updates, starts the reverse geocode
     * and finishes the activity.
     */
    private AMapLocationListener mListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Location lc = new Location();
            lc.lat = amapLocation.getLatitude();
            lc.lon = amapLocation.getLongitude();
            lc.cityName = amapLocation.getCity();
            // The city code is looked up from the city name the location SDK reports.
            lc.cityCode = new ResourceTaker(ChangeCityActivity.this).searchCityCode(lc.cityName);
            // LOCATION is only set on the first fix ever, while MY_LOCATION is replaced on every
            // fix.
            if (ResourceTaker.LOCATION == null) {
                ResourceTaker.LOCATION = lc;
            }
            ResourceTaker.MY_LOCATION = lc;

            // Updates stop after one fix; the pending timeout then finds the location set and does
            // nothing.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;

            if (ResourceTaker.MY_LOCATION != null) {
                // Reverse geocodes within 2000 m of the fix; the answer arrives asynchronously in
                // geoListener, possibly after the activity has finished.
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
                        ResourceTaker.MY_LOCATION.lat,
                        ResourceTaker.MY_LOCATION.lon),
                        2000, "autonavi");
                geocoderSearch.getFromLocationAsyn(query);
            }

            // Same rule as a list tap: 250 when the located city differs from searchcode,
            // otherwise 118 with the located name and code.
            boolean ischangecity = false;
            if (ResourceTaker.searchcode.equals(ResourceTaker.MY_LOCATION.cityCode)) {

            }else {
                ischangecity = true;
            }
            ResourceTaker.searchcode = ResourceTaker.MY_LOCATION.cityCode;
            if (ischangecity) {//不同城市
                Intent intent = new Intent(ChangeCityActivity.this, MainFragmentActivity.class);
                setResult(250, intent);
                ChangeCityActivity.this.finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("sel_city", ResourceTaker.MY_LOCATION.cityName);
                intent.putExtra("sel_code", ResourceTaker.MY_LOCATION.cityCode);
                setResult(118, intent);
                ChangeCityActivity.this.finish();
            }
        }

        @Override
        public void onLocationChanged(android.location.Location location) {
            Location lc = new Location();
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

    };

    /**
     * Created in init; only reverse geocode queries are sent through it in this class.
     */
    private GeocodeSearch geocoderSearch;

    private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // Only a result code of 0 with a non-null formatted address updates
            // MY_LOCATION.address; anything else is dropped.
            if (rCode == 0 && result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                if (ResourceTaker.MY_LOCATION != null) {
                    ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
                }
            } else {
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            // Fires only for forward geocode queries, which this class does not send; it hides the
            // address_search_list_progress view.
            aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
        }
    };

}
