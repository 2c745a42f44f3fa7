/*
 * Lets the user pick a restaurant for a date and returns it to the caller as a CheckDraft extra
 * named "draft". It builds one list with three sections: restaurants saved from earlier check-ins
 * (read from shared preferences), discount restaurants, and nearby restaurants. Discount and
 * nearby entries come from the app's own POI endpoint, and a public listing service is queried
 * only when that endpoint returns no nearby entries. An AMap location fix (or a city picked on
 * CityChoiceActivity and geocoded) sets the city and coordinates before the search runs. The three
 * data lists are shared by the click handler and PoiAdapter, so both must use the same position
 * arithmetic.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CusotomPopupLargeDialog;
import com.pelrinor.util.DianPingAPITool;
import com.pelrinor.util.PinnedSectionListView;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.PoiDate;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list rows are laid out as: header, H history rows, header, D discount rows, header, then N
 * nearby rows, where H, D and N are the sizes of oldpoiListData, discountListData and poiListData.
 */
public class DatePoiSelectActivity extends _AbstractActivity {
    /**
     * Both stay -1 unless set. When both differ from -1, the location listener reverse-geocodes
     * this point instead of the device fix.
     */
    int lat = -1;
    int lng = -1;
    private PoiAdapter poiAdapter;
    private ListView poiList;
    private GeocodeSearch geocoderSearch;
    /**
     * Sent as city_code to the POI endpoint. It is replaced by the located city's code in init or
     * by the picked city's code in onActivityResult.
     */
    private String cityCode = "china";
    /**
     * Elements are stored as Object and cast by position: PoiDate for the nearby and discount
     * lists, CheckDraft for the history list.
     */
    private List<Object> poiListData = new ArrayList<Object>();
    private List<Object> oldpoiListData = new ArrayList<Object>();
    private List<Object> discountListData = new ArrayList<Object>();
    private boolean iseable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_poi_select);
        init();
    }

    private void init() {
        if(ResourceTaker.checkList.shopname!=null)
            cQuery.id(R.id.txtRestname).text(ResourceTaker.checkList.shopname);

        // The history list is cleared and then rebuilt from preferences by getCheckpoi.
        if(oldpoiListData!=null) oldpoiListData.clear();
        getCheckpoi();
        showPoiSearchStatus();
        if (ResourceTaker.MY_LOCATION != null) {
            // The trailing "市" is stripped and the name is capped at four characters, so a
            // five-character name such as "ABCDE" shows as "ABCD" on the button.
            String btncityname = new ResourceTaker(this).getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode).replace("市", "");
            if (btncityname.length() > 4) {
                btncityname = btncityname.substring(0, 4);
            }
            cQuery.id(R.id.btnCity).text(btncityname);
            cityCode = ResourceTaker.MY_LOCATION.cityCode;
        }

        // The picker receives the current city code, or the literal "定位中" while no fix exists. Its
        // reply is handled in onActivityResult.
        cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ResourceTaker.MY_LOCATION != null) {
                    startActivityForResult(new Intent(
                            DatePoiSelectActivity.this, CityChoiceActivity.class).putExtra("ChangeType", "Discover").putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode), 118);
                } else {
                    startActivityForResult(new Intent(
                            DatePoiSelectActivity.this, CityChoiceActivity.class).putExtra("ChangeType", "Discover").putExtra("city_code", "定位中"), 118);
                }
                UmengLog("appointment_publish_change_city");
            }
        });
        cQuery.id(R.id.btnCity).getButton().clearFocus();
        cQuery.id(R.id.search_mode_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("post_rest_info_search");
                // The static field holds the same list object, not a copy, so the search screen
                // sees the current nearby results.
                ResourceTaker.poiList = poiListData;
                MobclickAgent.onEvent(DatePoiSelectActivity.this, "RestInfoSearchLocation");
                startActivityForResult(new Intent(DatePoiSelectActivity.this, PoiSearchActivity.class).putExtra("fromDate", true), 103);
            }

        });
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("post_rest_info_back");
                onBackPressed();
            }
        });
        poiList = cQuery.id(R.id.lvPoiList).getListView();
        poiAdapter = new PoiAdapter();
        poiList.setAdapter(poiAdapter);

        // Clicks use the same layout as PoiAdapter. For example, with H=2, D=1 and N=3: positions
        // 1-2 are history, 4 is discount, 6-8 are nearby, and header positions 0, 3 and 5 match no
        // branch and are ignored.
        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                UmengLog("appointment_publish_create_rest_finish");
                CheckDraft draft = new CheckDraft();
                //历史打卡
                if (pos > 0 && pos < oldpoiListData.size() + 1) {
                    draft = (CheckDraft) oldpoiListData.get(pos - 1);
                    // A saved draft keeps its other fields but takes the currently selected city
                    // code.
                    draft.citycode = cityCode;
                    setResult(RESULT_OK,
                            new Intent().putExtra("draft", draft));
                    finish();
                }

                //优惠店
                else if (pos > oldpoiListData.size() + 1 && pos < oldpoiListData.size() + discountListData.size() + 2) {
                    PoiDate poidate = (PoiDate) discountListData.get(pos - (oldpoiListData.size() + 2));
                    draft.poiId = poidate.poi;
                    draft.shoptel = poidate.phone;
                    draft.shopname = poidate.name;
                    draft.address = poidate.address;
                    draft.city = poidate.city;
                    draft.citycode = cityCode;
                    draft.lat = Double.parseDouble(poidate.lat);
                    draft.lng = Double.parseDouble(poidate.lon);
                    // The anonymous button listener can only capture a final variable, so the
                    // draft is copied into one.
                    final CheckDraft finalDraft = draft;
                    // Only the second button sets a result and finishes. The first button's
                    // listener does nothing itself.
                    new CusotomPopupLargeDialog(DatePoiSelectActivity.this).setContent(poidate.discount).setTittle("约局有优惠").setFirstButton("返回", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }).setSecondButton("就选这家", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setResult(RESULT_OK,
                                    new Intent().putExtra("draft", finalDraft));
                            finish();
                        }
                    }).show();

                }
                //附近的
                else if (pos > oldpoiListData.size() + discountListData.size() + 2) {
                    PoiDate poidate = (PoiDate) poiListData.get(pos - (oldpoiListData.size() + discountListData.size() + 3));
                    // Rows without coordinates are skipped before parsing. The attribution row
                    // added in getDianPingList is given no coordinates there.
                    if (poidate.lat == null || poidate.lon == null) return;
                    draft.poiId = poidate.poi;
                    draft.shoptel = poidate.phone;
                    draft.shopname = poidate.name;
                    draft.address = poidate.address;
                    draft.city = poidate.city;
                    // Nearby picks use the POI's own city code, while discount picks use the
                    // selected cityCode.
                    draft.citycode = poidate.city_code;
                    draft.lat = Double.parseDouble(poidate.lat);
                    draft.lng = Double.parseDouble(poidate.lon);

                    setResult(RESULT_OK,
                            new Intent().putExtra("draft", draft));
                    finish();
                }
            }
        });

        // This must be created before refreshLocation, because the location listener calls
        // geocoderSearch on its first fix.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        //搜索开始定位


        showPoiSearchStatus();
        refreshLocation();


    }

    private void showPoiSearchStatus() {
        findViewById(R.id.poi_search_progress).setVisibility(View.VISIBLE);
    }

    private void hidePoiSearchStatus() {
        findViewById(R.id.poi_search_progress).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(getClass().getName(), "" + requestCode);
        // A place chosen on PoiSearchActivity is passed straight back to this screen's caller.
        if (requestCode == 103 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (resultCode == 118) {
            Log.i(getLocalClassName(), "citychoice Result 118");
            cityCode = data.getStringExtra("sel_code");
            String btncityname = new ResourceTaker(this).getCurrentCityName(cityCode);
            if (btncityname.length() > 4) {
                btncityname = btncityname.substring(0, 4);
            }
            cQuery.id(R.id.btnCity).text(btncityname);
            // Only the name and code are known at this point. onGeocodeSearched fills in lat and
            // lon from the geocoded city name and then starts the restaurant search.
            Location location = new Location();
            location.cityName = new ResourceTaker(this).getCurrentCityName(cityCode);
            location.cityCode = cityCode;
            ResourceTaker.SEARCH_LOCATION = location;
            GeocodeQuery query = new GeocodeQuery(location.cityName, "");// 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
            geocoderSearch.getFromLocationNameAsyn(query);

        }

    }

    /**
     * Loads discount and nearby restaurants for cityCode from the app's endpoint. If the nearby
     * list comes back empty, it hands off to getDianPingList, which hides the progress view
     * itself.
     */
    private void runpoisearch() {
        //先搜索推荐餐厅，无结果时再搜索大众点评
        Log.i(getClass().getName(),"poi search :" + ResourceTaker.getDatePOIReportURL());
		String url = ResourceTaker.getDatePOIReportURL()+"?city_code="+cityCode+"&page=1&auth_token="+ResourceTaker.userInfo.authToken;
        Log.i(getClass().getName(),url);
        // Clearing first stops results from piling up over repeated searches. The fallback search
        // appends to this same list.
        poiListData.clear();
        discountListData.clear();
        cQuery.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if(object!=null) {
                    try {
                        // Any result_code other than 1 leaves both lists empty, so the fallback
                        // below runs.
                        if (object.getInt("result_code") == 1) {
                            JSONArray poilist = object.getJSONArray("pois");
                            for (int i = 0; i < poilist.length(); i++) {
                                JSONObject objpoiitem = (JSONObject) poilist.get(i);
                                PoiDate poi = new PoiDate();
                                poi.poi = objpoiitem.getString("poi_id");
                                poi.city_code = objpoiitem.getString("city_code");
                                poi.lon = objpoiitem.getString("lon");
                                poi.lat = objpoiitem.getString("lat");
                                poi.name = objpoiitem.getString("name");
                                poi.city = objpoiitem.getString("city");
                                poi.address = objpoiitem.getString("address");
                                poi.phone = objpoiitem.getString("phone");
                                poiListData.add(poi);
                            }
                            //优惠店
                            JSONArray discountlist = object.getJSONArray("discount_pois");
                            for (int i = 0; i < discountlist.length(); i++) {
                                JSONObject objdiscount = (JSONObject) discountlist.get(i);
                                PoiDate poi = new PoiDate();
                                poi.poi = objdiscount.getString("poi_id");
                                poi.city_code = objdiscount.getString("city_code");
                                poi.lon = objdiscount.getString("lon");
                                poi.lat = objdiscount.getString("lat");
                                poi.name = objdiscount.getString("name");
                                poi.city = objdiscount.getString("city");
                                poi.address = objdiscount.getString("address");
                                poi.phone = objdiscount.getString("phone");
                                poi.discount = objdiscount.getString("discount");
                                discountListData.add(poi);
                            }

                        }
                        if (poiListData.size() == 0) {
                            //去大众点评搜索
                            getDianPingList();
                        } else {
                            hidePoiSearchStatus();
                            poiAdapter.notifyDataSetChanged();
                            poiList.setSelection(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    hidePoiSearchStatus();
                    poiAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Queries the listing service around a chosen point, up to 40 businesses in the given
     * categories, sorted by parameter "1". It appends them to poiListData as nearby rows.
     */
    private void getDianPingList(){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("category","美食,休闲娱乐");
        params.put("sort","1");
        params.put("limit","40");
        params.put("out_offset_type","1");
        params.put("platform","2");
        //所选城市的位置（选过城市时），否则本机位置
        Location around = ResourceTaker.SEARCH_LOCATION != null && cityCode.equals(ResourceTaker.SEARCH_LOCATION.cityCode) ? ResourceTaker.SEARCH_LOCATION : ResourceTaker.MY_LOCATION;
        params.put("latitude",""+ around.lat);
        params.put("longitude",""+around.lon);
        // DianPingAPITool builds the query string from the app key, the secret and params.
        String url = ResourceTaker.getDianPingListUrl()+"?"+ DianPingAPITool.getQueryString("YOUR_DIANPING_APP_KEY","YOUR_DIANPING_APP_SECRET",params);
        AQuery query = new AQuery(this);
        query.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(),"url="+url);
                if(object!=null){
                    try{
                        if(object.getString("status").equals("OK")){
                            JSONArray poilist = object.getJSONArray("businesses");
                            for(int i=0;i<poilist.length();i++){
                                JSONObject objpoiitem=(JSONObject)poilist.get(i);
                                PoiDate poi = new PoiDate();
                                poi.businessId = ""+objpoiitem.getInt("business_id");
                                poi.city=objpoiitem.getString("city");
                                // The service returns only a city name, so the code is looked up
                                // from that name.
                                poi.city_code = new ResourceTaker(DatePoiSelectActivity.this).searchCityCode(objpoiitem.getString("city"));
                                poi.lon = objpoiitem.getString("longitude");
                                poi.lat = objpoiitem.getString("latitude");


                                // The fixed notice text the service appends to sample business
                                // names is removed before display.
                                if(objpoiitem.getString("name").contains("这是一条测试商户数据")){
                                    String shopname = objpoiitem.getString("name").replace("(这是一条测试商户数据，仅用于测试开发，开发完成后请申请正式数据...)", "");
                                    poi.name = shopname;
                                }else{
                                    poi.name = objpoiitem.getString("name");
                                }
                                poi.address = objpoiitem.getString("address");
                                poi.phone  =objpoiitem.getString("telephone");
                                poiListData.add(poi);
                            }
                            // The attribution row goes at index 1, just after the first result; it
                            // is not added when there are fewer than two entries. For example, 5
                            // results become 6 entries with the marker second. The check on index
                            // 1 keeps the marker from being added twice.
                            if(poiListData.size()>1){
                                PoiDate poi = new PoiDate();
                                poi.name = "";
                                poi.businessId="000000";
                                poi.address = "大众点评提供数据";
                                PoiDate poicheck  = (PoiDate) poiListData.get(1);
                                if(!poicheck.address.equals("大众点评提供数据"))
                                poiListData.add(1, poi);
                            }
                            hidePoiSearchStatus();
                            poiAdapter.notifyDataSetChanged();
                            poiList.setSelection(0);
                        }



                    }catch (Exception e){
                        e.printStackTrace();
                    }



                }
            }
        });



    }

    //读取保存的历史打卡餐厅（Base64 编码的序列化对象，以"-"分隔）
    private void getCheckpoi() {
        // Saved drafts are stored as Base64 strings joined by "-". The default Base64 alphabet
        // never produces "-", so splitting on it recovers each entry.
        String[] dragtBaselist = sharedPreferences.getString("poi_oldkey", "").split("-");
        oldpoiListData.clear();
        for (int i = 0; i < dragtBaselist.length; i++) {
            byte[] base64Bytes = Base64.decode(dragtBaselist[i].getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            try {
                ObjectInputStream ois = new ObjectInputStream(bais);
                CheckDraft checkdraft = (CheckDraft) ois.readObject();
                oldpoiListData.add(checkdraft);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverse geocoding fills the address line from the device fix. Forward geocoding turns a
     * picked city name into coordinates and then reruns the search.
     */
    private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // Only rCode 0 with a formatted address counts as success. Every other outcome shows
            // the retry text and the refresh icon.
            if (rCode == 0) {
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {
                    //设置地址
                    ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
                    cQuery.id(R.id.text_loaction).text(result.getRegeocodeAddress().getFormatAddress());
                    cQuery.id(R.id.iamge_refush).visible();
                    cQuery.id(R.id.progress_bar_refush).invisible();

                } else {
                    cQuery.id(R.id.text_loaction).text("定位失败,请重新定位");
                    cQuery.id(R.id.iamge_refush).visible();
                    cQuery.id(R.id.progress_bar_refush).invisible();
                }
            } else {
                cQuery.id(R.id.text_loaction).text("定位失败,请重新定位");
                cQuery.id(R.id.iamge_refush).visible();
                cQuery.id(R.id.progress_bar_refush).invisible();
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == 0) {
                if (result != null && result.getGeocodeAddressList() != null
                        && result.getGeocodeAddressList().size() > 0) {
                    // Only the first geocoding candidate is used.
                    GeocodeAddress address = result.getGeocodeAddressList().get(
                            0);
                    // On the path from onActivityResult, SEARCH_LOCATION has already been assigned
                    // before the query is sent.
                    ResourceTaker.SEARCH_LOCATION.lat = address.getLatLonPoint().getLatitude();
                    ResourceTaker.SEARCH_LOCATION.lon = address.getLatLonPoint().getLongitude();
                    //按所选城市搜索餐厅
                    runpoisearch();

                    cQuery.id(R.id.text_loaction).text(ResourceTaker.SEARCH_LOCATION.cityName);
                }
            }
        }
    };
    /**
     * Static and shared across instances. A null value means no location request is running, which
     * refreshLocation relies on.
     */
    public static LocationManagerProxy mAMapLocationManager;
    /**
     * Only the AMapLocation callback does any work. The plain Android callbacks below are empty.
     */
    private AMapLocationListener mListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Log.i(getClass().getName(), "got location in listener");
            Location location = new Location();
            location.lat = aMapLocation.getLatitude();
            location.lon = aMapLocation.getLongitude();
            location.cityName = aMapLocation.getCity();
            ResourceTaker taker = new ResourceTaker(DatePoiSelectActivity.this);
            location.cityCode = taker.searchCityCode(location.cityName);
            // The fix becomes the app-wide device location, with its city code looked up from the
            // city name.
            ResourceTaker.MY_LOCATION = location;

            // Updates stop after the first fix, so each refreshLocation yields one location.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            if (ResourceTaker.MY_LOCATION != null) {

                RegeocodeQuery requery;
                // The -1 sentinels select between the preset point and the fix. 2000 is the search
                // radius in metres.
                if(lat!=-1&&lng!=-1){

                    requery = new RegeocodeQuery(
                            new LatLonPoint(lat, lng), 2000,
                            "autonavi");
                }else{
                    requery = new RegeocodeQuery(
                            new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000,
                            "autonavi");
                }

                cQuery.id(R.id.btnCity).text(ResourceTaker.MY_LOCATION.cityName);
                geocoderSearch.getFromLocationAsyn(requery);


            }

            // The search is started through runOnUiThread, since it touches the list adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(getClass().getName(), "call poi search");
                    runpoisearch();
                }
            });
        }

        @Override
        public void onLocationChanged(android.location.Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Does nothing while a request is already active. Otherwise it asks for a network fix and arms
     * a five-second timeout.
     */
    public void refreshLocation() {
        UmengLog("post_rest_info_refresh_location");
        UmengLog("post_rest_info_location");
        if(mAMapLocationManager==null) {
            Log.i(getClass().getName(), "start refreshing location");
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // 定位方式：高德网络定位,5s一次
            mAMapLocationManager.requestLocationUpdates(
                    "lbs", 5000, 10, mListener);
            //超时操作，五秒内没有实现定位，则显示定位失败

            Handler handler = new Handler();
            // The timeout checks the static MY_LOCATION, so a location from an earlier fix also
            // counts as success.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no fix, the request is torn down and the failure text shown. Nulling
                    // the manager lets a later refreshLocation start again.
                    if (ResourceTaker.MY_LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(mListener);
                            mAMapLocationManager.destory();
                        }
                        mAMapLocationManager = null;
                        cQuery.id(R.id.text_loaction).text("定位失败,请重新定位");
                        cQuery.id(R.id.iamge_refush).visible();
                        cQuery.id(R.id.progress_bar_refush).invisible();

                        hidePoiSearchStatus();
                        poiAdapter.notifyDataSetChanged();
                        poiList.setSelection(0);


                    }
                }
            }, 5000);
        }

    }

    /**
     * Headers are pinned through PinnedSectionListView. getItem returns the position, so callers
     * must index the lists themselves.
     */
    private class PoiAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        @Override
        public int getCount() {
            // The +3 counts the three headers, which are always present. For example, H=2, D=1 and
            // N=3 give 9 rows.
            return oldpoiListData.size() + discountListData.size() + poiListData.size()+3;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View tempView;
            //历史打卡
            if (position == 0) {
                if (oldpoiListData.size() == 0) {
                    tempView = new View(DatePoiSelectActivity.this);

                } else {
                    tempView = getLayoutInflater().inflate(
                            R.layout.item_poi_title, null, Boolean.FALSE);
                    AQuery cQuery = new AQuery(tempView);
                    cQuery.id(R.id.txt_title).text("最近去过的餐厅");
                }
            } else if (position == oldpoiListData.size() + 1) {
                if (discountListData.size() == 0) {
                    tempView = new View(DatePoiSelectActivity.this);
                } else {
                    tempView = getLayoutInflater().inflate(
                            R.layout.item_poi_title, null, Boolean.FALSE);
                    AQuery cQuery = new AQuery(tempView);
                    cQuery.id(R.id.txt_title).text("优惠餐厅");
                }
            }else if(position == oldpoiListData.size()+discountListData.size()+2) {
                tempView = getLayoutInflater().inflate(
                        R.layout.item_poi_title, null, Boolean.FALSE);
                AQuery cQuery = new AQuery(tempView);
                cQuery.id(R.id.txt_title).text("推荐的餐厅");
            }
            //历史列表
            else if (position < oldpoiListData.size() + 1) {
                tempView = getLayoutInflater().inflate(
                        R.layout.item_poi_item, null, Boolean.FALSE);
                AQuery cQuery = new AQuery(tempView);
                CheckDraft item = (CheckDraft)oldpoiListData.get(position - 1);

                cQuery.id(R.id.poi_title).text(item.shopname);
                cQuery.id(R.id.poi_address).text(item.address);
            }
            //优惠报告列表
            else if (position < oldpoiListData.size() +  discountListData.size() + 2) {
                if (discountListData.size() == 0) {
                    tempView = new View(DatePoiSelectActivity.this);
                } else {
                    tempView = getLayoutInflater().inflate(
                            R.layout.item_poi_preferential, null, Boolean.FALSE);
                    AQuery cQuery = new AQuery(tempView);
                    PoiDate item = (PoiDate)discountListData.get(position - (oldpoiListData.size() + 2));
                    cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(null, null, null, null);
                    cQuery.id(R.id.poi_address).text(item.address);
                    cQuery.id(R.id.poi_title).text(item.name);
                    cQuery.id(R.id.poi_title).visible();
                }
            }
            //附近列表
            else {
                //判断搜索的结果，如果有大众点评。
                if (poiListData.size() > 0) {
                    tempView = getLayoutInflater().inflate(
                            R.layout.item_poi_item, null, Boolean.FALSE);
                    AQuery cQuery = new AQuery(tempView);
                    PoiDate item = (PoiDate) poiListData.get(position - (oldpoiListData.size() + 3 + discountListData.size()));
                    // The attribution marker is drawn with the listing icon and no title. Ordinary
                    // rows clear any icon.
                    if (item.address.equals("大众点评提供数据")) {
                        Drawable nav_up = getResources().getDrawable(R.drawable.dianpin_icon);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                        cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(nav_up, null, null, null);
                        cQuery.id(R.id.poi_address).text(item.address);
                        cQuery.id(R.id.poi_title).gone();

                    } else {
                        cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(null, null, null, null);
                        cQuery.id(R.id.poi_address).text(item.address);
                        cQuery.id(R.id.poi_title).text(item.name);
                        cQuery.id(R.id.poi_title).visible();
                    }

                } else {
                    //搜索不到，显示图片
                    tempView = getLayoutInflater().inflate(
                            R.layout.item_search_nolocation, null, Boolean.FALSE);
                    AQuery cQuery = new AQuery(tempView);
                    // Tapping the image restarts the location request and shows the progress view
                    // again.
                    cQuery.id(R.id.iamge_reget_location).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPoiSearchStatus();
                            refreshLocation();
                        }
                    });
                }
            }
            return tempView;

        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a regular row and type 1 a header.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // These are the same three header positions the click handler skips: 0, H+1 and H+D+2.
            if (position == 0 || position == oldpoiListData.size() + 1||position==oldpoiListData.size()+1+discountListData.size()+1) {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }
    }


    /**
     * The back button sets result code 108 with an intent naming PhotoTagsActivity, rather than
     * the default cancel, and then closes the screen.
     */
    @Override
    public void onBackPressed() {
        Log.i(getLocalClassName(), "citychoice Result 108");
        Intent intent = new Intent(DatePoiSelectActivity.this, PhotoTagsActivity.class);
        setResult(108, intent);
        finish();
    }

}
