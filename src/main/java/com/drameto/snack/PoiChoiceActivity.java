/*
 * Lets the user pick the restaurant for the check-in draft shared through ResourceTaker.checkList.
 * On start it reads GPS tags from the source photo's EXIF data, restores recently chosen
 * restaurants from SharedPreferences, and starts a one-shot AMap location request. The location
 * listener then reverse-geocodes the address label and calls runpoisearch, which queries the app's
 * POI endpoint and falls back to getDianPingList when that returns nothing. Picking a city instead
 * geocodes the city name and reruns the search at its coordinates. PoiAdapter lays out
 * oldpoiListData and poiListData under two headers, and a tap copies the chosen entry into the
 * draft, saves the recent list and finishes with result 128.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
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
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.DianPingAPITool;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.PoiDate;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiChoiceActivity extends _AbstractActivity {

    /**
     * Static, so it is shared across instances; it is non-null only while a request is in flight.
     * refreshLocation starts a request only when this is null, and both the listener and the
     * 5-second timeout destroy it and reset it to null.
     */
    public static LocationManagerProxy mAMapLocationManager;
    //来源图片地址
    String originPicPath;
    //裁剪图片地址
    String cropPicpath;
    //gps坐标
    int lat = -1;
    /**
     * Values read from the photo's EXIF tags, with -1 meaning not read. When both differ from -1,
     * the listener uses them instead of the device fix for the reverse geocode and the POI search.
     */
    int lng = -1;
    //当前搜索坐标
    private String searchLat;
    /**
     * Set by runpoisearch so that getDianPingList can query the same point when the first source
     * returns no cards.
     */
    private String searchLng;
    //搜索城市code
    private String cityCode = "china";
    //显示列表组件
    private ListView poiList;
    /**
     * The only adapter for poiList; every change to the two data lists must be followed by
     * notifyDataSetChanged on it.
     */
    private PoiAdapter poiAdapter;
    //poi数据
    private List<Object> poiListData = new ArrayList<>();
    /**
     * CheckDraft entries for recently chosen restaurants, newest first, persisted by saveCheckpoi
     * under "poi_oldkey". Each new pick adds one entry until there are four; after that the click
     * handler keeps the size at four.
     */
    private List<Object> oldpoiListData = new ArrayList<>();
    //数据状态锁
    private boolean iseable = true;
    /**
     * Starts as the same object as ResourceTaker.checkList. A tap on a recent row points it at the
     * cached entry instead, and the adapter compares rows against its poiId and businessId to show
     * the check mark.
     */
    private CheckDraft draft;
    //加载
    private LayoutInflater inflater;
    //反向地理编码 geocoderSearch
    private GeocodeSearch geocoderSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_choice);
        init();
    }

    /**
     * Order matters: the EXIF read and the cache restore must come before the adapter is attached,
     * and geocoderSearch must exist before refreshLocation, because the location listener calls
     * it.
     */
    private void init() {
        originPicPath = ResourceTaker.checkList.originPicPath;
        cropPicpath = ResourceTaker.checkList.uesrPicPath;
        draft = ResourceTaker.checkList;
        inflater = LayoutInflater.from(this);
        // Without a source photo, lat and lng stay -1 and only the device location is used.
        if (originPicPath != null && !originPicPath.equals("")) {
            try {
                ExifInterface exifInterface = new ExifInterface(originPicPath);
                // getAttributeInt returns the -1 default when the tag is absent.
                lat = exifInterface.getAttributeInt(ExifInterface.TAG_GPS_LATITUDE, -1);
                lng = exifInterface.getAttributeInt(ExifInterface.TAG_GPS_LONGITUDE, -1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 如果有餐厅信息进行赋值。
        if (ResourceTaker.checkList.shopname != null) {
            // A restaurant name already on the draft is shown in the header field.
            cQuery.id(R.id.txtRestname).text(ResourceTaker.checkList.shopname);
        }
        //判断老数据
        if (oldpoiListData != null) {
            // Emptied before getCheckpoi refills it from preferences, so restored entries are
            // never doubled.
            oldpoiListData.clear();
        }
        //取出本地poi数据
        getCheckpoi();
        //进入加载条
        showPoiSearchStatus();
        //下一页
        cQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("post_rest_info_city_choice");
                // Forwards all incoming extras and skips POI selection. The draft city falls back
                // to an empty name and the code "china" when no device location exists yet.
                Intent intent = new Intent(PoiChoiceActivity.this, PhotoTagsActivity.class).putExtras(getIntent().getExtras());
                if (ResourceTaker.MY_LOCATION != null) {
                    ResourceTaker.checkList.city = ResourceTaker.MY_LOCATION.cityName;
                    ResourceTaker.checkList.cityadcode = ResourceTaker.MY_LOCATION. cityCode;
                } else {
                    ResourceTaker.checkList.city = "";
                    ResourceTaker.checkList.cityadcode = "china";
                }
                // The photo-selection flag is passed on to every screen or result this activity
                // produces.
                if (getIntent().getBooleanExtra("sel_photosel_photo", false)) {
                    intent.putExtra("sel_photosel_photo", true);
                }
                startActivity(intent);
                finish();
            }
        });
        //如果城市选择则显示
        if (ResourceTaker.SEARCH_LOCATION != null && !ResourceTaker.SEARCH_LOCATION.cityCode.equals("")) {
            //给选择框赋值
            String btncityname = new ResourceTaker(this).getCurrentCityName(ResourceTaker.SEARCH_LOCATION.cityCode).replace("市", "");
            // The "市" suffix is removed and the name is cut to four characters to fit the button.
            // For example, a six-character name shows only its first four.
            if (btncityname.length() > 4) {
                btncityname = btncityname.substring(0, 4);
            }
            cQuery.id(R.id.btnCity).text(btncityname);
        } else if (ResourceTaker.MY_LOCATION != null) {
            String btncityname = new ResourceTaker(this).getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode).replace("市", "");
            if (btncityname.length() > 4) {
                btncityname = btncityname.substring(0, 4);
            }
            cQuery.id(R.id.btnCity).text(btncityname);
        }
        //选择城市
        cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ResourceTaker.MY_LOCATION != null) {
                    // Request code 118. onActivityResult dispatches on the result code only, so
                    // the city screen has to answer with 118 for the pick to take effect.
                    startActivityForResult(new Intent(PoiChoiceActivity.this, CityChoiceActivity.class).putExtra("ChangeType", "Discover").putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode), 118);
                } else {
                    // Without a fix, the placeholder text "定位中" is sent in place of a city code.
                    startActivityForResult(new Intent(PoiChoiceActivity.this, CityChoiceActivity.class).putExtra("ChangeType", "Discover").putExtra("city_code",  "定位中"), 118);
                }
            }
        });
        //去除城市选择框焦点
        cQuery.id(R.id.btnCity).getButton().clearFocus();
        //手动搜索
        cQuery.id(R.id.search_mode_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("post_rest_info_search");
                // The search screen receives the current results by reference, not a copy.
                ResourceTaker.poiList = poiListData;
                MobclickAgent.onEvent(PoiChoiceActivity.this, "RestInfoSearchLocation");
                // A restaurant chosen on the search screen comes back as result 128 and closes
                // this screen too.
                startActivityForResult(new Intent(PoiChoiceActivity.this, PoiSearchActivity.class), 128);
            }
        });
        //返回动作
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("post_rest_info_back");
                onBackPressed();
            }
        });
        //重新定位
        cQuery.id(R.id.iamge_refush).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                // The refresh icon is swapped for a spinner. onRegeocodeSearched or the 5-second
                // timeout swaps them back.
                cQuery.id(R.id.iamge_refush).invisible();
                cQuery.id(R.id.progress_bar_refush).visible();
                refreshLocation();
            }
        });
        //初始化列表数据
        poiList = cQuery.id(R.id.location_poi_list).getListView();
        poiAdapter = new PoiAdapter();
        poiList.setAdapter(poiAdapter);
        //列表关联点击
        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                UmengLog("post_rest_info_select_poi");
                // Position 0 is always a header and is ignored.
                if (i > 0) {
                    if (oldpoiListData != null && oldpoiListData.size() > 0) {
                        // With r recent entries, positions 1..r are recent rows, r+1 is the
                        // "nearby" header, and r+2 onward maps to poiListData index i-(r+2). For
                        // example, with r=3, position 4 is the header and position 5 is
                        // poiListData[0].
                        if (i <= oldpoiListData.size()) {
                            //判断是否重复，重复就列表置顶。
                            draft = (CheckDraft) oldpoiListData.get(i - 1);
                            // The tapped recent entry moves to the front unless it is already
                            // first.
                            if ((i - 1) != 0) {
                                oldpoiListData.remove(i - 1);
                                oldpoiListData.add(0, draft);
                            }
                        } else if ((i - (oldpoiListData.size() + 2)) == -1) {
                            iseable = false;
                        } else if (poiListData.size() > 0 && ((PoiDate) poiListData.get(i - (oldpoiListData.size() + 2))).lat != null) {
                            PoiDate poidate = (PoiDate) poiListData.get(i - (oldpoiListData.size() + 2));
                            // The draft fields are overwritten from the result row; businessId is
                            // not copied here.
                            draft.poiId = poidate.poi;
                            draft.shoptel = poidate.phone;
                            draft.shopname = poidate.name;
                            draft.address = poidate.address;
                            draft.city = poidate.city;
                            // The coordinates are stored as strings on PoiDate and parsed here;
                            // lat was null-checked above.
                            draft.lat = Double.parseDouble(poidate.lat);
                            draft.lng = Double.parseDouble(poidate.lon);
                            //将选中数据进行缓存
                            if (oldpoiListData.size() == 4) {
                                int oldindex = -1;
                                for (int k = 0; k < oldpoiListData.size(); k++) {
                                    CheckDraft poi = (CheckDraft) oldpoiListData.get(k);
                                    if (poi.shopname.equals(draft.shopname)) {
                                        oldindex = k;
                                    }
                                }
                                if (oldindex > -1) {
                                    if (oldpoiListData.size() == 4) {
                                        oldpoiListData.remove(oldindex);
                                        oldpoiListData.add(0, draft);
                                    } else {
                                        oldpoiListData.add(0, draft);
                                    }
                                } else if (oldindex == -1) {
                                    if (oldpoiListData.size() == 4) {
                                        oldpoiListData.remove(oldpoiListData.size() - 1);
                                        oldpoiListData.add(0, draft);
                                    } else {
                                        oldpoiListData.add(0, draft);
                                    }
                                }
                            } else if (oldpoiListData.size() == 1) {
                                // With exactly one cached entry, the new pick is added only if its
                                // shop name differs.
                                CheckDraft poi = (CheckDraft) oldpoiListData.get(0);
                                if (!poi.shopname.equals(draft.shopname)) {
                                    oldpoiListData.add(0, draft);
                                }
                            } else {
                                // With two or three cached entries, the pick is prepended.
                                oldpoiListData.add(0, draft);
                            }
                        } else {
                            iseable = false;
                        }
                    } else {
                        // With no recent entries, only one header precedes the results, so the
                        // offset is 1.
                        if (poiListData.size() > 0 && ((PoiDate) poiListData.get(i - 1)).lat != null) {
                            PoiDate poidate = (PoiDate) poiListData.get(i - 1);
                            draft.poiId = poidate.poi;
                            draft.shoptel = poidate.phone;
                            draft.shopname = poidate.name;
                            draft.address = poidate.address;
                            draft.city = poidate.city;
                            draft.lat = Double.parseDouble(poidate.lat);
                            draft.lng = Double.parseDouble(poidate.lon);
                            // The list was empty, so appending and prepending give the same order.
                            oldpoiListData.add(draft);
                        } else {
                            iseable = false;
                        }

                    }
                    // The reset happens here so that the next tap starts from a selectable state.
                    if (!iseable) {
                        iseable = true;
                    } else {
                        // The chosen values are copied into the shared draft, which later screens
                        // read.
                        ResourceTaker.checkList.poiId = draft.poiId;
                        ResourceTaker.checkList.shoptel = draft.shoptel;
                        ResourceTaker.checkList.shopname = draft.shopname;
                        ResourceTaker.checkList.address = draft.address;
                        ResourceTaker.checkList.city = draft.city;
                        ResourceTaker.checkList.lat = draft.lat;
                        ResourceTaker.checkList.lng = draft.lng;
                        // The recent list is written to preferences before the activity closes.
                        saveCheckpoi();
                        Intent intent = new Intent(PoiChoiceActivity.this, PhotoTagsActivity.class);
                        if (getIntent().getBooleanExtra("sel_photosel_photo", false)) {
                            intent.putExtra("sel_photosel_photo", true);
                        }
                        // Result 128 tells the caller a restaurant was chosen; the intent carries
                        // only the photo-selection flag.
                        setResult(128, intent);
                        finish();
                    }
                }
            }
        });
        // The listener must be attached before any search is started.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        showPoiSearchStatus();
        refreshLocation();
    }

    //开始加载
    private void showPoiSearchStatus() {
        // Shown until a result list arrives, a request fails, or the location timeout fires.
        findViewById(R.id.poi_search_progress).setVisibility(View.VISIBLE);
    }

    //结束加载
    private void hidePoiSearchStatus() {
        findViewById(R.id.poi_search_progress).setVisibility(View.GONE);
    }

    //传值
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on resultCode, not requestCode. 128 comes from the search screen after a pick
        // and closes this screen with 128 as well; 118 comes from the city screen and carries the
        // new code in "sel_code".
        if (resultCode == 128) {
            Log.i(getLocalClassName(), "citychoice Result 128");
            Intent intent = new Intent(this, PhotoTagsActivity.class);
            setResult(128, intent);
            if (getIntent().getBooleanExtra("sel_photosel_photo", false)) {
                intent.putExtra("sel_photosel_photo", true);
            }
            finish();
        } else if (resultCode == 118) {
            Log.i(getLocalClassName(), "citychoice Result 118");
            // For result 118, data is expected to be non-null.
            cityCode = data.getStringExtra("sel_code");
            String btncityname = new ResourceTaker(this).getCurrentCityName(cityCode);
            if (btncityname.length() > 4) {
                btncityname = btncityname.substring(0, 4);
            }
            cQuery.id(R.id.btnCity).text(btncityname);
            Location location = new Location();
            location.cityName = new ResourceTaker(this).getCurrentCityName(cityCode);
            location.cityCode = cityCode;
            // SEARCH_LOCATION has to be set before the geocode request, because onGeocodeSearched
            // writes the coordinates into it.
            ResourceTaker.SEARCH_LOCATION = location;
            // The city name is the address and the city filter is empty; a match triggers
            // runpoisearch at the city's coordinates.
            GeocodeQuery query = new GeocodeQuery(location.cityName, "");
            // 地理编码
            geocoderSearch.getFromLocationNameAsyn(query);
        }
    }

    //Poi数据获取
    private void runpoisearch(String lat, String lng) {
        // Only the first page is requested, with the user's auth token added.
        String url = ResourceTaker.getPIOReportURL() + "?lon=" + lng + "&lat=" + lat + "&page=1&auth_token=" + ResourceTaker.userInfo.authToken;
        // The old rows are cleared and the view refreshed at once, so stale results do not show
        // during the load.
        poiListData.clear();
        poiAdapter.notifyDataSetChanged();
        // Remembered for the fallback query.
        searchLat = lat;
        searchLng = lng;
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (object != null) {
                    try {
                        // Any result_code other than 1 leaves the list empty, which triggers the
                        // fallback below.
                        if (object.getInt("result_code") == 1) {
                            JSONArray poilist = object.getJSONArray("cards");
                            for (int i = 0; i < poilist.length(); i++) {
                                JSONObject objpoiitem = (JSONObject) poilist.get(i);
                                PoiDate poi = new PoiDate();
                                poi.poi = objpoiitem.getString("poi");
                                poi.city_code = objpoiitem.getString("city_code");
                                poi.lon = objpoiitem.getString("lon");
                                poi.lat = objpoiitem.getString("lat");
                                poi.name = objpoiitem.getString("name");
                                poi.city = objpoiitem.getString("city");
                                poi.address = objpoiitem.getString("address");
                                poi.phone = objpoiitem.getString("phone");
                                poiListData.add(poi);
                            }
                        }
                        // No cards leads to the second source; the spinner stays up until that
                        // request finishes.
                        if (poiListData.size() == 0) {
                            getDianPingList();
                        } else {
                            hidePoiSearchStatus();
                            poiAdapter.notifyDataSetChanged();
                            poiList.setSelection(0);
                        }
                    } catch (Exception e) {
                        // A missing key stops parsing at that card; cards added before it stay in
                        // the list.
                        e.printStackTrace();
                    }
                } else {
                    // A null response hides the spinner; with an empty list the adapter then shows
                    // the retry row.
                    hidePoiSearchStatus();
                    poiAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    //大众点评Poi数据
    private void getDianPingList() {
        // The query parameters are sent as literal values; the coordinates come from the last
        // runpoisearch.
        HashMap<String, String> params = new HashMap<>();
        params.put("category", "美食,休闲娱乐");
        params.put("sort", "1");
        params.put("limit", "40");
        params.put("out_offset_type", "1");
        params.put("platform", "2");
        params.put("latitude", "" + searchLat);
        params.put("longitude", "" + searchLng);
        // DianPingAPITool builds the query string from the app key, the secret and the parameter
        // map.
        String url = ResourceTaker.getDianPingListUrl() + "?" + DianPingAPITool.getQueryString("YOUR_DIANPING_APP_KEY", "YOUR_DIANPING_APP_SECRET", params);
        new AQuery(this).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(), "url=" + url);
                if (object != null) {
                    try {
                        // Only a status of "OK" fills the list; anything else falls through to the
                        // final hide and refresh.
                        if (object.getString("status").equals("OK")) {
                            JSONArray poilist = object.getJSONArray("businesses");
                            for (int i = 0; i < poilist.length(); i++) {
                                JSONObject objpoiitem = (JSONObject) poilist.get(i);
                                PoiDate poi = new PoiDate();
                                poi.businessId = objpoiitem.getInt("business_id") + "";
                                poi.city = objpoiitem.getString("city");
                                poi.city_code = new ResourceTaker(PoiChoiceActivity.this).getCurrentCityName(objpoiitem.getString("city"));
                                poi.lon = objpoiitem.getString("longitude");
                                poi.lat = objpoiitem.getString("latitude");
                                // A test-data suffix in the name is cut off before display.
                                if (objpoiitem.getString("name").contains("这是一条测试商户数据")) {
                                    String shopname = objpoiitem.getString("name").replace("(这是一条测试商户数据，仅用于测试开发，开发完成后请申请正式数据...)", "");
                                    poi.name = shopname;
                                } else {
                                    poi.name = objpoiitem.getString("name");
                                }
                                poi.address = objpoiitem.getString("address");
                                poi.phone = objpoiitem.getString("telephone");
                                poiListData.add(poi);
                            }
                            // With two or more results, a label row is inserted at index 1. It has
                            // an empty name, businessId "000000", the "大众点评提供数据" address and a
                            // null lat. For example, A,B,C becomes A,label,B,C. The index-1 check
                            // prevents a second insertion.
                            if (poiListData.size() > 1) {
                                PoiDate poi = new PoiDate();
                                poi.name = "";
                                poi.businessId = "000000";
                                poi.address = "大众点评提供数据";
                                PoiDate poicheck = (PoiDate) poiListData.get(1);
                                if (!poicheck.address.equals("大众点评提供数据")) {
                                    poiListData.add(1, poi);
                                }
                            }
                            hidePoiSearchStatus();
                            poiAdapter.notifyDataSetChanged();
                            poiList.setSelection(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every outcome, so the spinner is hidden even when the request or parsing
                // fails.
                hidePoiSearchStatus();
                poiAdapter.notifyDataSetChanged();
            }
        });
    }

    //缓存poi店
    private void saveCheckpoi() {
        // Each CheckDraft is Java-serialized, Base64-encoded and joined with "-". That character
        // is not in the standard Base64 alphabet, so getCheckpoi can split on it. An empty list
        // stores an empty string.
        String dragtBase64 = "";
        for (int index = 0; index < oldpoiListData.size(); index++) {
            try {
                if (index == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(index);
                    oos.writeObject(checkdraft);
                    dragtBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(index);
                    oos.writeObject(checkdraft);
                    String dragtbase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                    dragtBase64 = dragtBase64 + "-" + dragtbase;
                }
            } catch (IOException e) {
                // An entry that fails to serialize is left out of the stored string.
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("poi_oldkey", dragtBase64);
        // commit writes synchronously before finish runs.
        edit.commit();
    }

    //取出缓存poi店
    private void getCheckpoi() {
        // Reverses saveCheckpoi. With nothing stored, the split yields one empty piece.
        String[] dragtBaselist = sharedPreferences.getString("poi_oldkey", "").split("-");
        oldpoiListData.clear();
        for (int i = 0; i < dragtBaselist.length; i++) {
            byte[] base64Bytes = Base64.decode(dragtBaselist[i].getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            try {
                // An empty or unreadable piece makes the stream throw; the piece is skipped and
                // the rest still load.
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
     * Receives both geocoder callbacks; an rCode of 0 is treated as success in each.
     */
    private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {
        /**
         * 逆地理编码
         */
        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            if (rCode == 0) {
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                    // MY_LOCATION is non-null here, because the location listener sets it before
                    // making this request.
                    ResourceTaker.MY_LOCATION.address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    String loactionvalue = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    // Text up to and including the first "省" is dropped. For example, "X省Y市Z路"
                    // becomes "Y市Z路".
                    if (loactionvalue.indexOf("省") != -1) {
                        int index = loactionvalue.indexOf("省");
                        loactionvalue = loactionvalue.substring(index + 1, loactionvalue.length());
                    }
                    cQuery.id(R.id.text_loaction).text(loactionvalue);
                    cQuery.id(R.id.iamge_refush).visible();
                    cQuery.id(R.id.progress_bar_refush).invisible();
                } else {
                    // Both failure paths show the retry message and restore the refresh icon.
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

        /**
         * 地理编码
         */
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == 0) {
                // Only the first match is used; without a match no search starts.
                if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress address = result.getGeocodeAddressList().get(0);
                    ResourceTaker.SEARCH_LOCATION.lat = address.getLatLonPoint().getLatitude();
                    ResourceTaker.SEARCH_LOCATION.lon = address.getLatLonPoint().getLongitude();
                    // Searches at the picked city's centre instead of the device position.
                    runpoisearch("" + ResourceTaker.SEARCH_LOCATION.lat, "" + ResourceTaker.SEARCH_LOCATION.lon);
                    cQuery.id(R.id.text_loaction).text(ResourceTaker.SEARCH_LOCATION.cityName);
                }
            }
        }
    };

    //定位监控
    public void refreshLocation() {
        // Starts a request only when none is pending. A second tap during a request changes
        // nothing here.
        UmengLog("post_rest_info_refresh_location");
        UmengLog("post_rest_info_location");
        if (mAMapLocationManager == null) {
            //启动定位
            Log.i(getClass().getName(), "start refreshing location");
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // Asks the "lbs" provider for updates every 5000 ms or every 10 m; the listener stops
            // them after the first fix.
            mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
            Handler handler = new Handler();
            // The timeout stops the request after 5 seconds whether or not a fix has arrived.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mAMapLocationManager != null) {
                        mAMapLocationManager.removeUpdates(mListener);
                        mAMapLocationManager.destory();
                        mAMapLocationManager = null;
                    }
                    // This checks the static MY_LOCATION, so a fix from an earlier visit
                    // suppresses the failure message.
                    if (null == ResourceTaker.MY_LOCATION) {
                        cQuery.id(R.id.text_loaction).text("定位失败,请重新定位");
                        cQuery.id(R.id.iamge_refush).visible();
                        cQuery.id(R.id.progress_bar_refush).invisible();
                        hidePoiSearchStatus();
                        poiAdapter.notifyDataSetChanged();
                        poiList.setSelection(0);
                        //定位失败
                    }
                }
            }, 5000);
        }
    }

    private AMapLocationListener mListener = new AMapLocationListener() {
        // Only the AMapLocation overload does any work.
        @Override
        public void onLocationChanged(android.location.Location location) {
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {

            Log.i(getClass().getName(), "got location in listener");
            com.drameto.snack.db.Location location = new com.drameto.snack.db.Location();
            location.lat = aMapLocation.getLatitude();
            location.lon = aMapLocation.getLongitude();
            location.cityName = aMapLocation.getCity();
            // The city code is looked up from the reported city name.
            location.cityCode = new ResourceTaker(PoiChoiceActivity.this).searchCityCode(location.cityName);

            ResourceTaker.MY_LOCATION = location;
            // One-shot: updates stop after the first fix, which re-enables refreshLocation.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            if (ResourceTaker.MY_LOCATION != null) {
                RegeocodeQuery requery;
                // EXIF coordinates take priority over the device fix for the address label; the
                // query radius is 2000.
                if (lat != -1 && lng != -1) {
                    requery = new RegeocodeQuery(new LatLonPoint(lat, lng), 2000, "autonavi");
                } else {
                    requery = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000, "autonavi");
                }
                cQuery.id(R.id.btnCity).text(ResourceTaker.MY_LOCATION.cityName);
                geocoderSearch.getFromLocationAsyn(requery);
            }
            //显示poi数据
            runOnUiThread(new Runnable() {
                // The search runs on the UI thread with the same priority, EXIF coordinates first.
                public void run() {
                    if (ResourceTaker.MY_LOCATION != null) {
                        if (lat != -1 && lng != -1) {
                            runpoisearch("" + lat, "" + lng);
                        } else {
                            runpoisearch("" + ResourceTaker.MY_LOCATION.lat, "" + ResourceTaker.MY_LOCATION.lon);
                        }
                    } else {
                        runpoisearch("" + lat, "" + lng);
                    }
                }
            });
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
     * Lays out a header, the recent rows, a second header, and then the nearby rows or a retry
     * row, all from the activity's two lists.
     */
    private class PoiAdapter extends BaseAdapter {
        /**
         * With r recent entries and n results, the counts are: r=0,n=0 gives 2 (header and retry);
         * r=0 gives n+1; r>0,n=0 gives r+3 (two headers, r rows, retry); otherwise r+2+n. The
         * click handler uses the same offsets.
         */
        @Override
        public int getCount() {
            if (oldpoiListData.size() == 0) {
                if (poiListData.size() == 0) {
                    return 2;
                } else {
                    return poiListData.size() + 1;
                }
            } else {
                if (poiListData.size() == 0) {
                    return oldpoiListData.size() + 2 + poiListData.size() + 1;
                } else {
                    return oldpoiListData.size() + 2 + poiListData.size();
                }
            }
        }

        @Override
        public Object getItem(int i) {
            // The position itself is returned; the click handler reads the lists directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Each call inflates a fresh row, because the rows use three different layouts.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            //进行结果显示角标
            if (i == 0) {
                // The first header reads "recently visited" when a recent list exists, otherwise
                // "nearby".
                if (oldpoiListData.size() == 0) {
                    view = inflater.inflate(R.layout.item_poi_title, null, false);
                    new AQuery(view).id(R.id.txt_title).text("附近的餐厅");
                } else {
                    view = inflater.inflate(R.layout.item_poi_title, null, false);
                    new AQuery(view).id(R.id.txt_title).text("最近去过的餐厅");
                }
            } else {
                //如果有老餐厅。显示老餐厅
                if (oldpoiListData != null && oldpoiListData.size() > 0) {
                    //显示老餐厅
                    if (i <= oldpoiListData.size()) {
                        view = inflater.inflate(R.layout.item_poi_item, null, false);
                        AQuery cQuery = new AQuery(view);
                        CheckDraft item = (CheckDraft) oldpoiListData.get(i - 1);
                        cQuery.id(R.id.poi_title).text(item.shopname);
                        cQuery.id(R.id.poi_address).text(item.address);
                        //显示附近的餐厅
                    } else if (i == (oldpoiListData.size() + 1)) {
                        view = inflater.inflate(R.layout.item_poi_title, null, false);
                        new AQuery(view).id(R.id.txt_title).text("附近的餐厅");
                    } else if (poiListData.size() > 0) {
                        view = inflater.inflate(R.layout.item_poi_item, null, false);
                        AQuery cQuery = new AQuery(view);
                        // The offset skips the first header, the r recent rows and the second
                        // header.
                        PoiDate item = (PoiDate) poiListData.get(i - (oldpoiListData.size() + 2));
                        //大众点评处理
                        if (item.address.equals("大众点评提供数据")) {
                            // The label row shows the provider icon and hides its empty title.
                            Drawable drawable = getResources().getDrawable(R.drawable.dianpin_icon);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(drawable, null, null, null);
                            cQuery.id(R.id.poi_address).text(item.address);
                            cQuery.id(R.id.poi_title).gone();
                        } else {
                            cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(null, null, null, null);
                            cQuery.id(R.id.poi_address).text(item.address);
                            cQuery.id(R.id.poi_title).text(item.name);
                            cQuery.id(R.id.poi_title).visible();
                        }
                        // The check mark compares businessId for second-source rows, including the
                        // label row, and the poi id for rows from the app's own endpoint.
                        if (item.businessId != null && !item.businessId.equals("")) {
                            //通过点评id进行判断
                            if (item.businessId.equals(draft.businessId)) {
                                cQuery.id(R.id.poi_add_icon).image(R.drawable.location_tag_success).visibility(View.VISIBLE);
                            } else {
                                cQuery.id(R.id.poi_add_icon).visibility(View.GONE);
                            }
                        } else {
                            if (item.poi.equals(draft.poiId)) {
                                cQuery.id(R.id.poi_add_icon).image(R.drawable.location_tag_success).visibility(View.VISIBLE);
                            } else {
                                cQuery.id(R.id.poi_add_icon).visibility(View.GONE);
                            }
                        }
                        //显示定位失败结果
                    } else {
                        // With no nearby results, a retry row restarts location and shows the
                        // spinner.
                        view = inflater.inflate(R.layout.item_search_nolocation, null, false);
                        new AQuery(view).id(R.id.iamge_reget_location).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPoiSearchStatus();
                                refreshLocation();
                            }
                        });
                    }
                    //显示普通列表
                } else {
                    if (poiListData.size() > 0) {
                        view = inflater.inflate(R.layout.item_poi_item, null, false);
                        AQuery cQuery = new AQuery(view);
                        // With no recent rows, only the header precedes the results, so the offset
                        // is 1.
                        PoiDate item = (PoiDate) poiListData.get(i - 1);
                        if (item.address.equals("大众点评提供数据")) {
                            Drawable drawable = getResources().getDrawable(R.drawable.dianpin_icon);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(drawable, null, null, null);
                            cQuery.id(R.id.poi_address).text(item.address);
                            cQuery.id(R.id.poi_title).gone();
                        } else {
                            cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(null, null, null, null);
                            cQuery.id(R.id.poi_address).text(item.address);
                            cQuery.id(R.id.poi_title).text(item.name);
                            cQuery.id(R.id.poi_title).visible();
                        }
                    } else {
                        view = inflater.inflate(R.layout.item_search_nolocation, null, false);
                        new AQuery(view).id(R.id.iamge_reget_location).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPoiSearchStatus();
                                refreshLocation();
                            }
                        });
                    }
                }
            }
            return view;
        }
    }

    /**
     * Both the back button and the system back return result 108 without changing the draft.
     */
    @Override
    public void onBackPressed() {
        Log.i(getLocalClassName(), "citychoice Result 108");
        Intent intent = new Intent(this, PhotoTagsActivity.class);
        setResult(108, intent);
        finish();
    }
}
