/*
 * Lets the user pick a location on an AMap map and hands it back to the launching screen. The
 * starting coordinates, address, city and a change flag come from the Intent. Depending on them,
 * the screen forward-geocodes the given address, centers on the passed coordinates, takes a
 * one-shot device fix, or geocodes the city name. Once setMap has run, each finished camera pan
 * reverse-geocodes the map center into the header label and the shared lat, lng, city and
 * restaddress fields. A search box geocodes typed text into a suggestion list whose row 0 is a
 * placeholder, and the done button returns the current fields with result code 128.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.List;

public class PoiMapSearchActivity extends _AbstractActivity {
    private LayoutInflater inflater;
    /**
     * Address shown in the header and returned by the done button; overwritten by reverse-geocode
     * results, forward-geocode results and list picks.
     */
    private String restaddress;
    private String city = "";
    /**
     * A value of 0 in either coordinate is treated as "no position yet" by init and by both
     * location timeouts.
     */
    private double lng;
    private double lat;
    // 是否已更改了切换地址，需要到地图查看
    private boolean ischangeadd;
    /**
     * Non-null only while a location request is active; every starter checks for null first, and
     * the listener or timeout destroys and nulls it, so at most one request runs at a time.
     */
    private LocationManagerProxy locationManager;
    /**
     * Shared by the search box (forward geocoding) and by all reverse geocoding; both kinds of
     * result arrive in geoListener.
     */
    private GeocodeSearch geocoderSearch;
    // 兴趣点搜索相关
    private ListView addSearchList;
    private AddressAdapter addAdapter;
    /**
     * Row 0 always holds the placeholder string and later rows hold GeocodeAddress matches; the
     * adapter keeps a reference to this same list.
     */
    private List<Object> addsearchDatas = new ArrayList<Object>();
    private GeocodeQuery addQuery;
    /**
     * Latest search-box query; geoListener ignores geocode results whose query does not equal it,
     * so replies to earlier searches are dropped.
     */
    private GeocodeQuery cuQuery;
    private InputMethodManager imm;
    private GeocodeSearch geoaddSearch;
    /**
     * When true, the next finished camera move skips reverse geocoding once and clears the flag,
     * keeping the current address text.
     */
    private boolean isclickpoi = false;
    private MapView mapView;
    private AMap aMap;
    private LocationSource.OnLocationChangedListener mListener;
    private GeocodeSearch geocodercitySearch;
    // 是否移动在中心到定位点
    private boolean moveToLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poiaddsearch);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mapView = (MapView) findViewById(R.id.location_map);
        // The MapView must receive onCreate with the saved state before init calls getMap on it.
        mapView.onCreate(savedInstanceState);
        init();
        // init reads ischangeadd from the Intent, so it has to run before this branch; when true
        // the passed address is geocoded and setMap runs only after geoAddListener gets a match.
        if (ischangeadd) {
            addQuery = new GeocodeQuery(restaddress, city);
            geoaddSearch.getFromLocationNameAsyn(addQuery);
        } else
            setMap();
    }

    /**
     * The MapView lifecycle callbacks here and below are forwarded so the map pauses, resumes and
     * releases with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void init() {
        // Missing extras default to 0, which sends init down the device-location or city-geocode
        // path below.
        lng = getIntent().getDoubleExtra("lng", 0);
        lat = getIntent().getDoubleExtra("lat", 0);
        ischangeadd = getIntent().getBooleanExtra("ischangeadd", false);
        restaddress = getIntent().getStringExtra("address");
        city = getIntent().getStringExtra("city");
        inflater = LayoutInflater.from(this);
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        geoaddSearch = new GeocodeSearch(this);
        geoaddSearch.setOnGeocodeSearchListener(geoAddListener);
        geocodercitySearch = new GeocodeSearch(this);
        geocodercitySearch.setOnGeocodeSearchListener(geocityListener);
        // The city name has that suffix character removed before lookup; the resulting code is
        // compared with the cached location's city code to decide whether the device position is
        // relevant.
        final String citycode = new ResourceTaker(this).searchCityCode(city
                .replace("市", ""));
        // The refresh-location button is shown only when a cached location exists in the same
        // city.
        if (ResourceTaker.MY_LOCATION == null
                || !citycode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
            cQuery.id(R.id.btnRerushloaction).gone();
        }
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_mark));
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
        // The header falls back to the city name when no address was passed.
        if (restaddress != null && !restaddress.equals(""))
            cQuery.id(R.id.text_restaddress).text(restaddress);
        else
            cQuery.id(R.id.text_restaddress).text(city);
        // Any lat other than -1, including the default 0, sets the skip flag. For example, a
        // caller passing lat=-1 leaves it false, so the first finished pan already
        // reverse-geocodes the center.
        if (lat != -1)
            isclickpoi = true;
        // There are three cases: a cached location in the same city starts a one-shot fix with a
        // timeout; a cached location elsewhere geocodes the city; no cached location shows the
        // no-location panel and geocodes the city.
        if (lat == 0 || lng == 0) {
            if (ResourceTaker.MY_LOCATION != null) {
                if (citycode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
                    moveToLocation = true;
                    if (locationManager == null) {
                        locationManager = LocationManagerProxy
                                .getInstance(PoiMapSearchActivity.this);
                        locationManager.setGpsEnable(true);
                        locationManager.requestLocationUpdates("lbs", 1500, 10,
                                listener);
                        // Gives the fix 4000 ms; if lat or lng is still 0 by then, the request is
                        // cancelled and the no-location panel is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                if (lat == 0 || lng == 0) {
                                    if (locationManager != null) {
                                        locationManager
                                                .removeUpdates(listener);
                                        locationManager.destory();
                                        locationManager = null;
                                    }
                                    cQuery.id(R.id.layout_nolaction).visible();
                                }
                            }
                        }, 4000);
                    }
                } else {
                    // Looks up the city name within its city code; geocityListener takes the first
                    // match as the map center.
                    GeocodeQuery query = new GeocodeQuery(city, citycode);
                    geocodercitySearch.getFromLocationNameAsyn(query);
                }
            } else {
                cQuery.id(R.id.layout_nolaction).visible();
                GeocodeQuery query = new GeocodeQuery(city, citycode);
                geocodercitySearch.getFromLocationNameAsyn(query);
            }
            // Tapping the panel re-runs the same three-way decision; it is wired only when the
            // screen started without coordinates.
            cQuery.id(R.id.layout_nolaction).clicked(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ResourceTaker.MY_LOCATION != null) {
                        if (citycode
                                .equals(ResourceTaker.MY_LOCATION.cityCode)) {
                            moveToLocation = true;
                            if (locationManager == null) {
                                locationManager = LocationManagerProxy
                                        .getInstance(PoiMapSearchActivity.this);
                                locationManager.setGpsEnable(true);
                                locationManager
                                        .requestLocationUpdates("lbs", 1500,
                                                10, listener);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingDialog();
                                        if (lat == 0 || lng == 0) {
                                            if (locationManager != null) {
                                                locationManager
                                                        .removeUpdates(listener);
                                                locationManager.destory();
                                                locationManager = null;
                                            }
                                            cQuery.id(R.id.layout_nolaction)
                                                    .visible();
                                        }
                                    }
                                }, 4000);
                            }
                        } else {
                            GeocodeQuery query = new GeocodeQuery(city,
                                    citycode);
                            geocodercitySearch.getFromLocationNameAsyn(query);
                        }
                    } else {
                        GeocodeQuery query = new GeocodeQuery(city, citycode);
                        geocodercitySearch.getFromLocationNameAsyn(query);
                    }
                }
            });
        }

        addSearchList = (ListView) findViewById(R.id.poi_addsuggest_list);
        addAdapter = new AddressAdapter();
        addSearchList.setAdapter(addAdapter);
        // A pick leaves search mode, which restores the title bar and hides the overlay, list and
        // keyboard; row 0 is the placeholder, so only later rows update the fields.
        addSearchList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                cQuery.id(R.id.title_cnt).visible();
                cQuery.id(R.id.btncencal).gone();
                cQuery.id(R.id.image_blackview).gone();
                addSearchList.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
                if (position != 0) {
                    GeocodeAddress addback = (GeocodeAddress) addAdapter
                            .getItem(position);
                    city = addback.getCity();
                    restaddress = addback.getFormatAddress();
                    lat = addback.getLatLonPoint().getLatitude();
                    lng = addback.getLatLonPoint().getLongitude();
                    // Moves the camera to the picked match at zoom 16. The finished pan then
                    // reverse-geocodes the new center if setMap's listener is installed and the
                    // skip flag is clear.
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                            new LatLng(addback.getLatLonPoint().getLatitude(),
                                    addback.getLatLonPoint().getLongitude()),
                            16, 0, 0)));
                }
            }
        });
        cQuery.id(R.id.back_btn).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first touch enters search mode: it hides the title and shows the cancel button and
        // dimming overlay.
        cQuery.id(R.id.poi_search_input).getEditText()
                .setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (cQuery.id(R.id.title_cnt).getVisibility() == View.VISIBLE) {
                            cQuery.id(R.id.title_cnt).gone();
                            cQuery.id(R.id.btncencal).visible();
                            cQuery.id(R.id.image_blackview).visible();
                        }
                        // Returning false lets the EditText still handle the touch, so it gains
                        // focus and places the cursor.
                        return false;
                    }
                });
        // Tapping the overlay leaves search mode and also hides the suggestion list.
        cQuery.id(R.id.image_blackview).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cQuery.id(R.id.title_cnt).visible();
                cQuery.id(R.id.btncencal).gone();
                cQuery.id(R.id.image_blackview).gone();
                addSearchList.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
            }
        });
        // Cancel leaves search mode like the overlay does, but it does not change the list's
        // visibility.
        cQuery.id(R.id.btncencal).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cQuery.id(R.id.title_cnt).visible();
                cQuery.id(R.id.btncencal).gone();
                cQuery.id(R.id.image_blackview).gone();
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
            }
        });
        // The caller receives city, lat, lng and address under result code 128 and must check for
        // that code.
        cQuery.id(R.id.done_btn).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent back = new Intent();
                back.putExtra("city", city).putExtra("lat", lat)
                        .putExtra("lng", lng)
                        .putExtra("address", restaddress);
                setResult(128, back);
                finish();
            }
        });
        // Starts a one-shot fix that pans to the device position; unlike init it sets no timeout,
        // and it does nothing while a request is already active.
        cQuery.id(R.id.btnRerushloaction).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                moveToLocation = true;
                if (locationManager == null) {
                    locationManager = LocationManagerProxy
                            .getInstance(PoiMapSearchActivity.this);
                    locationManager.setGpsEnable(true);
                    locationManager.requestLocationUpdates("lbs", 1500, 10,
                            listener);
                }
            }
        });
        cQuery.id(R.id.poi_edit_del_btn).clicked(new OnClickListener() {

            @Override
            public void onClick(View view) {
                cQuery.id(R.id.poi_search_input).text("");
            }
        });
        // The watcher only toggles the clear button; searching happens on the keyboard search
        // action.
        cQuery.id(R.id.poi_search_input).getEditText()
                .addTextChangedListener(poiserchwatcher);
        cQuery.id(R.id.poi_search_input).getEditText()
                .setOnEditorActionListener(new OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Only the search action is handled. Empty input consumes the action
                        // without querying, and returning true stops the IME from applying its
                        // default behavior.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (cQuery.id(R.id.poi_search_input).getText()
                                    .length() > 0) {
                                // The query is limited to the code of the current city; here the
                                // name is looked up as-is, without stripping the suffix as init
                                // does.
                                cuQuery = new GeocodeQuery(
                                        v.getText().toString().trim(),
                                        new ResourceTaker(
                                                PoiMapSearchActivity.this)
                                                .searchCityCode(city));
                                // The list is shown before the reply arrives; geoListener fills it
                                // when results come back.
                                addSearchList.setVisibility(View.VISIBLE);
                                geocoderSearch
                                        .getFromLocationNameAsyn(cuQuery);
                            }
                            return true;
                        }
                        return false;
                    }
                });
    }

    private void setMap() {
        // changeLatLng keeps the zoom of 16 set in init.
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lng)));
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Pans are reverse-geocoded only once both coordinates are positive. For example,
                // lat=0 leaves temp null, so a pan does nothing until a fix, geocode or pick sets
                // real values.
                LatLng temp = null;
                if (lat > 0 && lng > 0)
                    temp = new LatLng(lat, lng);
                if (temp != null) {
                    if (!isclickpoi) {
                        // The map center becomes the chosen position, so the done button returns
                        // wherever the user stopped panning.
                        lat = cameraPosition.target.latitude;
                        lng = cameraPosition.target.longitude;
                        temp = new LatLng(lat, lng);
                        // Searches within 2000 meters of the center using AMap coordinates; the
                        // reply goes to geoListener.onRegeocodeSearched.
                        RegeocodeQuery query = new RegeocodeQuery(
                                new LatLonPoint(temp.latitude, temp.longitude),
                                2000, GeocodeSearch.AMAP);
                        geocoderSearch.getFromLocationAsyn(query);
                    } else
                        isclickpoi = false;
                }
            }
        });
    }

    private OnGeocodeSearchListener geocityListener = new OnGeocodeSearchListener() {

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            if (rCode == 0 && result != null) {
                if (result.getRegeocodeAddress() == null
                        || result.getRegeocodeAddress().getFormatAddress() == null) {

                } else {
                }
            }
        }

        // Uses the first city match as the center and hides the panel; setMap is posted through
        // runOnUiThread so its map calls run on the main thread. An error code or an empty list
        // shows the no-location panel.
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == 0) {
                if (result != null && result.getGeocodeAddressList() != null
                        && result.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress add = result.getGeocodeAddressList().get(0);
                    lat = add.getLatLonPoint().getLatitude();
                    lng = add.getLatLonPoint().getLongitude();
                    cQuery.id(R.id.layout_nolaction).gone();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMap();
                        }
                    });
                } else {
                    cQuery.id(R.id.layout_nolaction).visible();
                }
            } else {
                cQuery.id(R.id.layout_nolaction).visible();
            }
        }
    };

    // 初始化地址
    private OnGeocodeSearchListener geoListener = new OnGeocodeSearchListener() {

        // On success, updates the header and restaddress, and updates city only when the returned
        // city is non-empty; on failure, the header shows the failure hint.
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            if (rCode == 0 && result != null) {
                if (result.getRegeocodeAddress() == null
                        || result.getRegeocodeAddress().getFormatAddress() == null) {
                    cQuery.id(R.id.text_restaddress).text(
                            R.string.hint_dish_location_failed);
                } else {
                    cQuery.id(R.id.text_restaddress).text(
                            result.getRegeocodeAddress().getFormatAddress());
                    if (!result.getRegeocodeAddress().getCity().equals(""))
                        city = result.getRegeocodeAddress().getCity();
                    restaddress = result.getRegeocodeAddress()
                            .getFormatAddress();
                }
            } else {
                cQuery.id(R.id.text_restaddress).text(
                        R.string.hint_dish_location_failed);
            }
        }

        // Rebuilds the suggestion list with the placeholder at row 0 followed by the matches. With
        // no matches only the placeholder remains, and the adapter then shows it as text.
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == 0 && cuQuery != null
                    && result.getGeocodeQuery().equals(cuQuery)) {
                if (result != null && result.getGeocodeAddressList() != null
                        && result.getGeocodeAddressList().size() > 0) {
                    addsearchDatas.clear();
                    String novlaue = "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u5730\u5740\uff0c\u8bd5\u8bd5\u5176\u4ed6\u5427\uff01";
                    addsearchDatas.add(novlaue);
                    addsearchDatas.addAll(result.getGeocodeAddressList());
                    addAdapter.setData(addsearchDatas);
                } else {
                    String novlaue = "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u5730\u5740\uff0c\u8bd5\u8bd5\u5176\u4ed6\u5427\uff01";
                    addsearchDatas.clear();
                    addsearchDatas.add(novlaue);
                    addAdapter.setData(addsearchDatas);
                }
            }
        }
    };

    private OnGeocodeSearchListener geoAddListener = new OnGeocodeSearchListener() {

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

        }

        // Centers on the first match for the passed address, keeps a non-empty city and clears
        // ischangeadd before calling setMap. With no match, setMap is never called, so pans do not
        // update the address.
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == 0 && result != null) {
                if (result.getGeocodeAddressList() != null
                        && result.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress singlegeo = result.getGeocodeAddressList()
                            .get(0);
                    lat = singlegeo.getLatLonPoint().getLatitude();
                    lng = singlegeo.getLatLonPoint().getLongitude();
                    if (!singlegeo.getCity().equals(""))
                        city = singlegeo.getCity();
                    ischangeadd = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMap();
                        }
                    });
                }
            }
        }
    };

    /**
     * Maps the shared list to rows; position i in the list is position i in the ListView, which is
     * why item clicks can index it directly.
     */
    private class AddressAdapter extends BaseAdapter {
        private List<Object> mData;

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * A null argument becomes an empty list. Otherwise the reference is kept, so later clear
         * and add calls on the shared list are seen here after notifyDataSetChanged.
         */
        public void setData(List<Object> results) {
            if (results == null) {
                mData = new ArrayList<Object>();
            } else {
                mData = results;
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            GeocodeAddress singleAdd;
            // Rows after 0 inflate a new view each time and ignore convertView, showing the
            // match's formatted address.
            if (i > 0) {
                view = inflater.inflate(R.layout.item_poi_item, null, false);
                AQuery query = new AQuery(view);
                singleAdd = (GeocodeAddress) mData.get(i);
                query.id(R.id.poi_title).text(singleAdd.getFormatAddress());
            } else if (i == 0) {
                // Row 0 shows the placeholder text only when it is the only element; otherwise it
                // is an empty View with nothing to display.
                if (mData.size() == 1) {
                    view = inflater.inflate(R.layout.item_poi_item, null, false);
                    AQuery query = new AQuery(view);
                    query.id(R.id.poi_title).text(
                            "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u5730\u5740\uff0c\u8bd5\u8bd5\u5176\u4ed6\u5427\uff01");
                } else
                    view = new View(PoiMapSearchActivity.this);
            }
            return view;
        }
    }

    /**
     * 搜索框文本输入变化watcher
     */
    private TextWatcher poiserchwatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            // Whitespace-only text counts as empty. INVISIBLE hides the clear button but keeps its
            // space in the layout.
            if (s.toString().trim().equals(""))
                cQuery.id(R.id.poi_edit_del_btn).visibility(View.INVISIBLE);
            else
                cQuery.id(R.id.poi_edit_del_btn).visibility(View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 实现地图定位功能的listener
     */
    private AMapLocationListener listener = new AMapLocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // A fix updates lat and lng, hides the no-location panel, pans only if requested, and
        // reverse-geocodes the fix into the header; a null fix shows the failure hint.
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (mListener != null) {
                    mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                }
                lat = amapLocation.getLatitude();
                lng = amapLocation.getLongitude();
                cQuery.id(R.id.layout_nolaction).gone();
                if (moveToLocation)
                    aMap.animateCamera(CameraUpdateFactory
                            .changeLatLng(new LatLng(amapLocation.getLatitude(),
                                    amapLocation.getLongitude())));
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
                        amapLocation.getLatitude(), amapLocation.getLongitude()),
                        2000, GeocodeSearch.AMAP);
                geocoderSearch.getFromLocationAsyn(query);
            } else {
                cQuery.id(R.id.text_restaddress).text(
                        R.string.hint_dish_location_failed);
            }
            // The request is one-shot: after the first callback it is stopped, destroyed and
            // nulled, so the null checks elsewhere can start a new one.
            locationManager.removeUpdates(listener);
            locationManager.destory();
            locationManager = null;
        }

        @Override
        public void onLocationChanged(Location location) {

        }
    };
}
