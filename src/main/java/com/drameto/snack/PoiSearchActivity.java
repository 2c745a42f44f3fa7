/*
 * Lets the user search for a shop by keyword and pick one, either returning the choice to the
 * calling screen or writing it into the shared ResourceTaker.checkList record. Typing is debounced
 * through a Handler into a remote suggestion request, while the IME search key first filters the
 * cached ResourceTaker.poiList when the search city matches the device city. Every search rebuilds
 * poisearchListData with an "add new shop" row at index 0 that opens PoiSupplementAcitivity. When
 * the first service returns an empty page, results from a second listing service follow a marker
 * row. Shops the user picks are kept in a short history, saved to SharedPreferences as Base64
 * strings joined by '-'.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.DianPingAPITool;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.PoiDate;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;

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

public class PoiSearchActivity extends _AbstractActivity {

    /**
     * Rebuilt from scratch on every row click; carries the chosen shop either back to the caller
     * or into ResourceTaker.checkList.
     */
    CheckDraft draft;
    private InputMethodManager imm;
    private LayoutInflater inflater;
    Location searchLoaction;
    /**
     * Starts as "china" and is replaced in init by the search location's city code when one
     * exists.
     */
    private String cityCode = "china";
    private ListView poilist, poiaddlist;
    private PoiAddSearchAdapter poiAdapter; //poi补充时的搜索列表adapter
    private PoiSearchAdapter poiSearchAdapter; //poi搜索时的搜索列表adapter
    private PoiSearch.Query cuQuery, addcuQuery;  //poi搜索时使用的query
    private PoiSearch geocoderPoiSearch, addgeocoderSearch; //poi搜索时使用的poisearch
    private GeocodeSearch geocoderSearch; //poi搜索时使用的geocodesearch
    /**
     * Scratch list that restWordAdapter clears and refills each time it reorders the keyword
     * history.
     */
    private List<String> wordlist = new ArrayList<String>();
    private LocationManagerProxy locationManager;
    /**
     * Comma-split copy of the "poikeyword_history" preference, filled by setKeyWord and read by
     * restWordAdapter for its count and labels.
     */
    public String[] keywords;
    /**
     * Backing list of PoiSearchAdapter and of the item click listener, which both index it by list
     * position. After each search, index 0 holds the add-new row; index 1 may hold the marker row;
     * the rest are PoiDate results in arrival order.
     */
    private List<Object> poisearchListData = new ArrayList<Object>();  //poi列表数据list
    /**
     * History of picked shops, newest first, loaded by getCheckpoi and written back by
     * saveCheckpoi; when it already holds four entries, the click handler removes one before
     * inserting the new one.
     */
    private List<Object> oldpoiListData = new ArrayList<Object>();  //已选POI历史列表数据list
    private List<PoiItem> poiAddlist = new ArrayList<PoiItem>();
    private ListView keywordList; //用户查询历史关键字ListView
    private restWordAdapter restkeyAdapter; //用户查询历史关键字adapter
    /**
     * Debounce countdown in milliseconds: each text change resets it to 500, and every handler
     * tick subtracts 500 until it reaches 0.
     */
    public int Globtime = 500;
    private String searchkey;
    /**
     * Page number sent to both services; the debounce search resets it to 1, and the scroll
     * listener increments it before each further request.
     */
    private int loadpage;
    /**
     * Set true only when the first service returned a full page of exactly 15 items, which lets
     * the scroll listener ask for the next page.
     */
    private boolean hasLoadMore = true;//默认允许加载更多
    /**
     * Same rule as hasLoadMore, for the second service; the scroll listener consults it only once
     * hasLoadMore is false.
     */
    private boolean dianpingLoadMore = false;//大众点评默认不加载更多
    /**
     * Set when a request starts and cleared in its callback; while it is set, the scroll listener
     * issues no further page request.
     */
    private boolean isLoadingMore = false;
    private String lngvalue, latvalue;
    /**
     * One-shot flag that makes the TextWatcher ignore a single text change instead of starting a
     * search.
     */
    private boolean noneedchange = false;
    private int curteindex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_search);
        init();
    }

    /**
     * 初始化方法
     */
    private void init() {
        // Falls back to the device location; both may still be null, hence the separate check
        // below.
        if (ResourceTaker.SEARCH_LOCATION == null) {
            ResourceTaker.SEARCH_LOCATION = ResourceTaker.MY_LOCATION;
        }
        if (ResourceTaker.SEARCH_LOCATION != null) {
            cityCode = ResourceTaker.SEARCH_LOCATION.cityCode;
        }
        inflater = LayoutInflater.from(this);
        // Loads the pick history before any row can be clicked, so the click handler deduplicates
        // against saved entries.
        getCheckpoi();
        // ResourceTaker.checkList is dereferenced directly, so it must be non-null by the time
        // this screen starts.
        if (ResourceTaker.checkList.shopname != null) {
            // The watcher is attached only further down, so this prefill fires no watcher
            // callback; the flag is consumed by the first change the watcher does see, the
            // setText("") at the end of init.
            noneedchange = true;
            cQuery.id(R.id.poi_search_input).text(ResourceTaker.checkList.shopname);
        }
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button ends the screen with RESULT_CANCELED and no data, so the caller
                // sees no selection.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        cQuery.id(R.id.poi_edit_del_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text reaches the TextWatcher, which hides the result list and hint
                // because the trimmed text is empty.
                cQuery.id(R.id.poi_search_input).text(null);
                cQuery.id(R.id.poi_edit_del_btn).visibility(View.INVISIBLE);
            }
        });
        cQuery.id(R.id.poi_search_input).getEditText().addTextChangedListener(poiserchwatcher);
        cQuery.id(R.id.poi_search_input).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //回车键事件
                boolean handled = false;
                // Only the IME search action is consumed; other editor actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (cQuery.id(R.id.poi_search_input).getText().length() > 0) {
                        // The search key passes searchtype 1, so serachPOI tries the cached nearby
                        // list before any network request; empty input does nothing but still
                        // consumes the key.
                        poiAddlist.clear();
                        searchkey = cQuery.id(R.id.poi_search_input).getText().toString();
                        serachPOI(cQuery.id(R.id.poi_search_input).getText().toString(), 1);
                        curteindex = 0;
                    }
                    handled = true;
                }
                return handled;
            }
        });
        setListenter();  //监听事件
        // Focuses the field and raises the soft keyboard for immediate typing.
        cQuery.id(R.id.poi_search_input).getEditText().requestFocus();
        // Clears the prefilled name; this change reaches the watcher and consumes noneedchange, so
        // no search starts on open.
        cQuery.id(R.id.poi_search_input).getEditText().setText("");
        imm.showSoftInputFromInputMethod(findViewById(R.id.poi_search_input).getWindowToken(), 0);
    }

    /**
     * 输入框关键字搜索监听
     */
    private TextWatcher poiserchwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is shown only while the trimmed text is non-empty.
            if (s.toString().trim().equals("")) {
                cQuery.id(R.id.poi_edit_del_btn).visibility(View.INVISIBLE);
            } else
                cQuery.id(R.id.poi_edit_del_btn).visibility(View.VISIBLE);
            // Skips exactly one change while the flag is set, then clears it.
            if (noneedchange) {
                noneedchange = false;
            } else {
                if (!s.toString().trim().equals("")) {
                    // Both branches do the same thing: reset the countdown, drop any pending tick
                    // and start a fresh one, so only one countdown runs at a time.
                    if (Globtime == 0) {
                        Globtime = 500;
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                    } else {
                        Globtime = 500;
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    // Empty input hides the list and hint without searching.
                    cQuery.id(R.id.search_poi_list).visibility(View.GONE);
                    cQuery.id(R.id.text_title_hint).visibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * poi逐字搜索使用的handler，用来控制自己设置的时间延迟函数。
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Trace: a keystroke at 0 ms sends a tick at once; 500 becomes 0 and the next tick
                // is posted for 500 ms. Another keystroke at 300 ms resets the count and removes
                // that tick, so the search runs at 800 ms, 500 ms after the last keystroke.
                if (Globtime > 0) {
                    Globtime -= 500;
                    sendEmptyMessageDelayed(1, 500);
                } else {
                    Globtime = 0;
                    // A debounced search always restarts paging at page 1 and uses searchtype 0,
                    // the remote request only.
                    loadpage = 1;
                    String keyword = cQuery.id(R.id.poi_search_input).getEditText().getText().toString();
                    // searchkey is what PoiSearchAdapter compares against row 0's name to show the
                    // add-new icon.
                    searchkey = keyword;
                    serachPOI(keyword, 0);
                }
            }
            super.handleMessage(msg);
        }
    };
    private GeocodeSearch.OnGeocodeSearchListener geoListener =
            new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    // Treats rCode 0 as success and writes the formatted address into
                    // SEARCH_LOCATION, which is dereferenced without a check.
                    if (rCode == 0
                            && result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        ResourceTaker.SEARCH_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult result, int rCode) {
                    if (rCode == 0
                            && result != null && result.getGeocodeAddressList() != null
                            && result.getGeocodeAddressList().size() > 0) {
                        // Only the first geocode match is used; its coordinates overwrite the
                        // search location's lat and lon.
                        GeocodeAddress address = result.getGeocodeAddressList().get(0);
                        ResourceTaker.SEARCH_LOCATION.lat = address.getLatLonPoint().getLatitude();
                        ResourceTaker.SEARCH_LOCATION.lon = address.getLatLonPoint().getLongitude();
                    }
                }
            };

    /**
     * poi搜索监听
     */
    private void setListenter() {
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        poiSearchAdapter = new PoiSearchAdapter();
        // The adapter is bound once; every later data change is published by notifyDataSetChanged
        // on poisearchListData.
        cQuery.id(R.id.search_poi_list).adapter(poiSearchAdapter);
        cQuery.id(R.id.search_poi_list).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.i(getClass().getName(), "on scroll : first=" + firstVisibleItem + ", total=" + totalItemCount);
                // Fires only when the first visible row equals total minus 11. With 16 rows
                // (add-new row plus 15 results) that is when row 5 becomes the first visible one;
                // isLoadingMore stops the repeated onScroll calls from sending duplicate requests.
                if (firstVisibleItem == totalItemCount - 11) {
                    if (!isLoadingMore) {
                        Log.i(getClass().getName(), "load more");
                        // Pages from the first service while it keeps returning full pages; after
                        // that, the second service is paged if its last page was full.
                        if (hasLoadMore) {
                            Log.i(getClass().getName(), "on load more");
                            loadpage++;
                            // Page requests append to the existing list rather than clearing it.
                            getPoilist(cQuery.id(R.id.poi_search_input).getEditText().getText().toString());
                        } else if (dianpingLoadMore) {
                            loadpage++;
                            getDianPingList(cQuery.id(R.id.poi_search_input).getEditText().getText().toString());
                        }
                    }
                }
            }
        });
        cQuery.id(R.id.search_poi_list).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                draft = new CheckDraft();
                // Row 0 is the add-new row and opens the supplement screen. If the device and the
                // search location share a city code, the device's coordinates and address are
                // sent; otherwise the search location's coordinates are sent, with the city name
                // standing in for the address.
                if (position == 0) {
                    if (ResourceTaker.MY_LOCATION != null && ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.SEARCH_LOCATION.cityCode)) {
                        PoiDate item = (PoiDate) poisearchListData.get(position);
                        draft.poiId = "";
                        draft.city = ResourceTaker.MY_LOCATION.cityName;
                        draft.shopname = item.name;
                        draft.lng = ResourceTaker.MY_LOCATION.lon;
                        draft.lat = ResourceTaker.MY_LOCATION.lat;
                        draft.address = ResourceTaker.MY_LOCATION.address;
                    } else {
                        PoiDate item = (PoiDate) poisearchListData.get(position);
                        draft.poiId = "";
                        draft.city = ResourceTaker.SEARCH_LOCATION.cityName;
                        draft.shopname = item.name;
                        draft.lng = ResourceTaker.SEARCH_LOCATION.lon == 0 ? 0 : ResourceTaker.SEARCH_LOCATION.lon;
                        draft.lat = ResourceTaker.SEARCH_LOCATION.lat == 0 ? 0 : ResourceTaker.SEARCH_LOCATION.lat;
                        draft.address = ResourceTaker.SEARCH_LOCATION.cityName;
                    }
                    // Request code 103 marks a caller that passed fromDate and 128 any other;
                    // onActivityResult branches on these values.
                    startActivityForResult(new Intent(PoiSearchActivity.this, PoiSupplementAcitivity.class).
                            putExtra("city", draft.city).putExtra("address", draft.address).putExtra("lng", draft.lng).putExtra("lat", draft.lat).
                            putExtra("name", draft.shopname), getIntent().getBooleanExtra("fromDate", false) ? 103 : 128);
                } else {
                    PoiDate poi = (PoiDate) poisearchListData.get(position);
                    // The marker row is not selectable; clicking it does nothing.
                    if (poi.address.equals("大众点评提供数据"))
                        return;
                    draft.poiId = poi.poi;
                    draft.shoptel = poi.phone;
                    draft.shopname = poi.name;
                    draft.address = poi.address;
                    // Rows from the second service carry a businessId and a city name; rows from
                    // the first carry a city code that is turned into a city name here.
                    if (poi.businessId!=null&&!poi.businessId.equals("")) {
                        draft.city = poi.city;
                    } else {
                        draft.city = new ResourceTaker(PoiSearchActivity.this).getCurrentCityName(poi.city_code);
                    }
                    // Coordinates are stored as strings and parsed here; a null or non-numeric
                    // value throws NumberFormatException.
                    draft.lat = Double.parseDouble(poi.lat);
                    draft.lng = Double.parseDouble(poi.lon);
                    // A fromDate caller gets the draft in the result intent; any other caller
                    // reads the selection from the shared checkList written below.
                    if (getIntent().getBooleanExtra("fromDate", false)) {

                    } else {
                        ResourceTaker.checkList.city = draft.city;
                        ResourceTaker.checkList.address = draft.address;
                        ResourceTaker.checkList.shopname = draft.shopname;
                        ResourceTaker.checkList.lng = draft.lng;
                        ResourceTaker.checkList.lat = draft.lat;
                        ResourceTaker.checkList.poiId = draft.poiId;
                        ResourceTaker.checkList.city = draft.city;
                    }
                    // The pick history is updated only outside the fromDate flow.
                    if (!getIntent().getBooleanExtra("fromDate", false)) {
                        //去重复
                        if (oldpoiListData.size() > 1) {
                            int oldindex = -1;
                            for (int i = 0; i < oldpoiListData.size(); i++) {
                                CheckDraft poi1 = (CheckDraft) oldpoiListData.get(i);
                                if (poi1.shopname.equals(draft.shopname)) {
                                    oldindex = i;
                                }
                            }
                            //看看原有历史列表里面是否有重复数据

                            if (oldindex > -1) {
                                // Full history with a duplicate: [A,B,C,D] picking C removes index
                                // 2 and inserts at the front, giving [C,A,B,D]. With fewer than
                                // four entries the new draft is inserted without removing the
                                // match.
                                if (oldpoiListData.size() == 4) {
                                    oldpoiListData.remove(oldindex);
                                    oldpoiListData.add(0, draft);
                                } else {
                                    oldpoiListData.add(0, draft);
                                }
                            } else if (oldindex == -1) {
                                // Full history with a new name drops the last, oldest entry:
                                // [A,B,C,D] picking E gives [E,A,B,C].
                                if (oldpoiListData.size() == 4) {
                                    oldpoiListData.remove(oldpoiListData.size() - 1);
                                    oldpoiListData.add(0, draft);
                                } else {
                                    oldpoiListData.add(0, draft);
                                }
                            }
                        } else if (oldpoiListData.size() == 1) {//如果原有列表有一条数据
                            CheckDraft poi1 = (CheckDraft) oldpoiListData.get(0);
                            if (poi1.shopname.equals(draft.shopname)) {//新的跟原来的相同
                            } else {//新的跟原来的不同
                                oldpoiListData.add(0, draft);
                            }
                        } else {
                            oldpoiListData.add(0, draft);
                        }
                        // The history is persisted immediately after every change so it survives
                        // this screen being finished.
                        saveCheckpoi();
                    }
                    Intent intent = new Intent();
                    if (getIntent().getBooleanExtra("fromDate", false)) {
                        // CheckDraft travels as a Serializable extra, the same form saveCheckpoi
                        // writes with ObjectOutputStream.
                        setResult(RESULT_OK, intent.putExtra("draft", draft));
                    } else {
                        // Result code 128 with an empty intent tells a non-fromDate caller that
                        // checkList now holds the choice.
                        setResult(128, intent);
                    }

                    // Both flows close the screen after a real shop is picked.
                    finish();
                }
            }
        });
    }

    /**
     * 显示进度条
     */
    private void showPoiSearchStatus() {
        findViewById(R.id.poi_search_list_progress).setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏进度条
     */
    private void hidePoiSearchStatus() {
        findViewById(R.id.poi_search_list_progress).setVisibility(View.GONE);
    }

    /**
     * 调时候要加一个加载环，如果从接口返回为0 即直接去大众点评处掉接口
     *
     * @param keyword
     */
    private void serachPOI(String keyword, int searchtype) {
        // Every new search discards the previous results and rebuilds the list from scratch.
        showPoiSearchStatus();
        cQuery.id(R.id.layout_keyword).visibility(View.GONE);
        poisearchListData.clear();
        //首项为“新增店铺”入口
        PoiDate mypoi = new PoiDate();
        // The add-new row's name is the trimmed input; the adapter shows its add icon only when
        // this equals searchkey.
        mypoi.name = cQuery.id(R.id.poi_search_input).getText().toString().trim();
        mypoi.poi = "";
        mypoi.address = getString(R.string.add_new_shop_text);
        poisearchListData.add(0, mypoi);
        // searchtype 0 goes straight to the remote request; any other value filters the cached
        // nearby list first.
        if (searchtype == 0) {
            cQuery.id(R.id.search_poi_list).visibility(View.VISIBLE);
            cQuery.id(R.id.text_title_hint).visibility(View.VISIBLE);
            getPoilist(keyword);
        } else {
            // The cached list is used only when the device city code equals the search city code;
            // a PoiDate matches if its name or address contains the keyword.
            if (ResourceTaker.MY_LOCATION != null && ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.SEARCH_LOCATION.cityCode)) {
                for (int j = 0; j < ResourceTaker.poiList.size(); j++) {
                    PoiDate poidate = (PoiDate) ResourceTaker.poiList.get(j);
                    if (poidate.name.contains(keyword) || poidate.address.contains(keyword)) {
                        poisearchListData.add(poidate);
                    }
                }
                // A size of 1 means only the add-new row is present, so no cached entry matched
                // and the remote request runs instead.
                if (poisearchListData.size() == 1) {
                    cQuery.id(R.id.search_poi_list).visibility(View.VISIBLE);
                    cQuery.id(R.id.text_title_hint).visibility(View.VISIBLE);
                    getPoilist(keyword);
                } else {
                    cQuery.id(R.id.search_poi_list).visibility(View.VISIBLE);
                    cQuery.id(R.id.text_title_hint).visibility(View.VISIBLE);
                    hidePoiSearchStatus();
                    poiSearchAdapter.notifyDataSetChanged();
                }
            } else {
                //兼容外地搜索无结果
                cQuery.id(R.id.search_poi_list).visibility(View.VISIBLE);
                cQuery.id(R.id.text_title_hint).visibility(View.VISIBLE);
                getPoilist(keyword);
            }
        }
    }

    /**
     * 获取POI地址列表
     *
     * @param keyword
     */
    private void getPoilist(String keyword) {
        // Marked busy before the request so scroll events cannot start a second load.
        isLoadingMore = true;
        String url;
        // The city code comes from the search location, else from the device location, else is
        // empty; the keyword is URI-encoded. Page 2 for city X gives
        // "...?city_code=X&keyword=...&page=2&poi_details=0".
        if (ResourceTaker.SEARCH_LOCATION == null || ResourceTaker.SEARCH_LOCATION.cityCode.equals(""))
            url = ResourceTaker.getpoisuggestions() + "?city_code=" + (ResourceTaker.MY_LOCATION == null ? "" : ResourceTaker.MY_LOCATION.cityCode) + "&keyword=" + Uri.encode(keyword) + "&page=" + loadpage + "&poi_details=0";
        else
            url = ResourceTaker.getpoisuggestions() + "?city_code=" + ResourceTaker.SEARCH_LOCATION.cityCode + "&keyword=" + Uri.encode(keyword) + "&page=" + loadpage + "&poi_details=0";
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(), "url=" + url);
                if (object != null) {
                    try {
                        // A result_code of 1 means success; any other value adds nothing but still
                        // refreshes the list below.
                        if (object.getInt("result_code") == 1) {
                            JSONArray poilist = object.getJSONArray("pois");
                            // 15 is treated as the page size: 15 results set hasLoadMore to true,
                            // while 9 results set it to false and end paging.
                            if (poilist.length() == 15)
                                hasLoadMore = true;
                            else
                                hasLoadMore = false;
                            // A missing field throws JSONException, which skips the remaining
                            // items on this page; items already added stay in the list.
                            for (int i = 0; i < poilist.length(); i++) {
                                JSONObject objpoiitem = (JSONObject) poilist.get(i);
                                PoiDate poi = new PoiDate();
                                poi.poi = objpoiitem.getString("poi_id");
                                poi.city_code = objpoiitem.getString("city_code");
                                poi.lon = objpoiitem.getString("lon");
                                poi.lat = objpoiitem.getString("lat");
                                poi.name = objpoiitem.getString("name");
                                poi.address = objpoiitem.getString("address");
                                poi.phone = objpoiitem.getString("phone");
                                poisearchListData.add(poi);
                            }
                            // An empty page, on the first or a later page number, hands the same
                            // keyword and page number to the second service.
                            if (poilist.length() == 0) {
                                getDianPingList(keyword);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs on success, failure and a null response alike, so the spinner is always
                // hidden and isLoadingMore released.
                cQuery.id(R.id.layout_keyword).visibility(View.GONE);
                cQuery.id(R.id.search_poi_list).visibility(View.VISIBLE);
                hidePoiSearchStatus();
                poiSearchAdapter.notifyDataSetChanged();
                isLoadingMore = false;
            }
        });
    }

    /**
     * 大众点评数据请求
     */
    private void getDianPingList(String keyword) {
        isLoadingMore = true;
        HashMap<String, String> params = new HashMap<String, String>();
        // The two branches differ only in the city, taken from the search location or else the
        // device location, with the "市" character removed.
        if (ResourceTaker.SEARCH_LOCATION == null || ResourceTaker.SEARCH_LOCATION.cityCode.equals("")) {
            params.put("category", "美食,休闲娱乐");
            params.put("city", ResourceTaker.MY_LOCATION == null ? "" : ResourceTaker.MY_LOCATION.cityName.replace("市", ""));
            params.put("sort", "1");
            // The limit of 15 matches the page size checked in the callback.
            params.put("limit", "" + 15);
            params.put("out_offset_type", "1");
            params.put("platform", "2");
            params.put("keyword", keyword);
            params.put("page", "" + loadpage);
        } else {
            params.put("category", "美食,休闲娱乐");
            params.put("city", ResourceTaker.SEARCH_LOCATION.cityName.replace("市", ""));
            params.put("sort", "1");
            params.put("limit", "" + 15);
            params.put("out_offset_type", "1");
            params.put("platform", "2");
            params.put("keyword", keyword);
            params.put("page", "" + loadpage);
        }
        // The query string, including the params above, is produced by
        // DianPingAPITool.getQueryString from the key pair and the params map.
        String url = ResourceTaker.getDianPingListUrl() + "?" + DianPingAPITool.getQueryString("YOUR_DIANPING_APP_KEY", "YOUR_DIANPING_APP_SECRET", params);
        // Uses its own AQuery bound to the activity rather than cQuery.
        AQuery utilAQ = new AQuery(this);
        utilAQ.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(), "url=" + url);
                if (object != null) {
                    try {
                        // Only a status of "OK" is treated as success.
                        if (object.getString("status").equals("OK")) {
                            JSONArray poilist = object.getJSONArray("businesses");
                            // A full page of 15 leaves dianpingLoadMore true so scrolling can
                            // fetch the next page.
                            if (poilist.length() == 15)
                                dianpingLoadMore = true;
                            else
                                dianpingLoadMore = false;
                            // Inserts the marker row at index 1 unless index 1 already holds one.
                            // First call: [add] becomes [add, marker]; a later page finds the
                            // marker at index 1 and inserts nothing.
                            if (poilist.length() != 0) {
                                PoiDate poi = new PoiDate();
                                poi.name = "";
                                poi.businessId = "000000";
                                poi.address = "大众点评提供数据";
                                PoiDate poicheck = new PoiDate();
                                if (poisearchListData.size() > 1) {
                                    poicheck = (PoiDate) poisearchListData.get(1);
                                    if (!poicheck.address.equals("大众点评提供数据"))
                                        poisearchListData.add(1, poi);
                                } else {
                                    poisearchListData.add(1, poi);
                                }
                            }
                            for (int i = 0; i < poilist.length(); i++) {
                                JSONObject objpoiitem = (JSONObject) poilist.get(i);
                                PoiDate poi = new PoiDate();
                                // The numeric business_id is stored as a string; a non-empty
                                // businessId is how the click handler recognises rows from this
                                // service.
                                poi.businessId = "" + objpoiitem.getInt("business_id");
                                poi.city = objpoiitem.getString("city");
                                // city_code is filled with the name getCurrentCityName returns for
                                // the city string.
                                poi.city_code = new ResourceTaker(PoiSearchActivity.this).getCurrentCityName(objpoiitem.getString("city"));
                                poi.lon = objpoiitem.getString("longitude");
                                poi.lat = objpoiitem.getString("latitude");
                                // A fixed trailing note is stripped from the name when present, so
                                // only the shop name is displayed.
                                if (objpoiitem.getString("name").contains("这是一条测试商户数据")) {
                                    String shopname = objpoiitem.getString("name").replace("(这是一条测试商户数据，仅用于测试开发，开发完成后请申请正式数据...)", "");
                                    poi.name = shopname;
                                } else {
                                    poi.name = objpoiitem.getString("name");
                                }
                                poi.address = objpoiitem.getString("address");
                                poi.phone = objpoiitem.getString("telephone");
                                poisearchListData.add(poi);
                            }
                            // Checks again after appending: if the list holds more than the
                            // add-new row but index 1 is not the marker, the marker is inserted
                            // there.
                            if (poisearchListData.size() != 1) {
                                PoiDate poi = new PoiDate();
                                poi.name = "";
                                poi.businessId = "000000";
                                poi.address = "大众点评提供数据";
                                PoiDate poicheck = new PoiDate();
                                poicheck = (PoiDate) poisearchListData.get(1);
                                // 如果需要的话，将只显示一个的‘大众点评提供数据’撤掉
                                if (!poicheck.address.equals("大众点评提供数据"))
                                    poisearchListData.add(1, poi);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Same unconditional cleanup as in getPoilist, so failures still clear the spinner
                // and the busy flag.
                cQuery.id(R.id.layout_keyword).visibility(View.GONE);
                cQuery.id(R.id.search_poi_list).visibility(View.VISIBLE);
                hidePoiSearchStatus();
                poiSearchAdapter.notifyDataSetChanged();
                isLoadingMore = false;
            }
        });
    }

    /**
     * 保存已选POI历史
     */
    private void saveCheckpoi() {
        // Each CheckDraft is serialized on its own and Base64-encoded, then the pieces are joined
        // with '-'. Standard Base64 output never contains '-', so getCheckpoi can split on it. An
        // empty history stores "".
        String dragtBase64 = "";
        for (int i = 0; i < oldpoiListData.size(); i++) {
            try {
                // The first entry is written without a leading separator; each later one is
                // prefixed with "-".
                if (i == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(i);
                    oos.writeObject(checkdraft);
                    dragtBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(i);
                    oos.writeObject(checkdraft);
                    String dragtbase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                    dragtBase64 += "-" + dragtbase;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("poi_oldkey", dragtBase64);
        // commit writes synchronously before the screen finishes.
        edit.commit();
    }

    /**
     * 获取已选POI历史
     */
    private void getCheckpoi() {
        // An unset preference yields "", which splits into one empty element; its decoded bytes
        // are empty, the ObjectInputStream constructor throws EOFException, and the catch below
        // leaves the history empty.
        String[] dragtBaselist = sharedPreferences.getString("poi_oldkey", "").split("-");
        // Cleared first so a repeated call does not duplicate entries.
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
     * 设置常用关键字的adapter
     */
    private void setKeyWord() {
        // An empty preference splits into a single empty keyword, so the adapter then shows one
        // blank row.
        keywords = sharedPreferences.getString("poikeyword_history", "").split(",");
        Log.i(getClass().getName(), "keyword size is ＝ " + keywords.length);
        Log.i(getLocalClassName(), "keywords count " + keywords.length);
        restkeyAdapter = new restWordAdapter();
        // The adapter is created only here, so keywords is filled before the list asks for rows.
        keywordList = (ListView) cQuery.id(R.id.keywordHistory_list).getView();
        keywordList.setAdapter(restkeyAdapter);
    }

    /**
     * 关键字排序
     */
    private void sortKeyWords() {
        // Moves the trimmed input to the front of the comma-separated keyword history, keeping at
        // most five entries.
        String keyword = "";
        String[] keywordlist = sharedPreferences.getString("poikeyword_history", "").split(",");
        boolean changekeyword = false;
        int keyindex = -1;
        for (int j = 0; j < keywordlist.length; j++) {
            // Any entry equal to the trimmed input marks it as present; the last match's index is
            // kept.
            if (keywordlist[j].toString().equals(cQuery.id(R.id.poi_search_input).getText().toString().trim())) {
                changekeyword = true;
                keyindex = j;
            }
        }
        if (!changekeyword) {
            // With five stored entries the fifth is dropped: "a,b,c,d,e" plus "n" is stored as
            // "n,a,b,c,d".
            if (keywordlist.length == 5) {
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        keyword += keywordlist[i];
                    } else {
                        keyword += keywordlist[i] + ",";
                    }
                }
                sharedPreferences
                        .edit()
                        .putString("poikeyword_history",
                                cQuery.id(R.id.poi_search_input).getText().toString().trim() + "," + keyword).commit();
            } else if (keywordlist.length < 5) {
                sharedPreferences
                        .edit()
                        .putString(
                                "poikeyword_history",
                                cQuery.id(R.id.poi_search_input).getText().toString().trim()
                                        + ","
                                        + sharedPreferences.getString("poikeyword_history", ""))
                        .commit();
            }
        } else {
            keyword = sharedPreferences.getString("poikeyword_history", "");
            // An entry already at index 0 needs no change.
            if (keyindex != -1 && keyindex != 0) {
                // The last entry has no trailing comma, so ",x" is removed; other positions remove
                // "x,". "a,b,c" choosing b becomes "a,c" and then "b,a,c".
                if (keyindex == 4) {
                    keyword = keyword.replace("," + keywordlist[keyindex], "");
                    keyword = keywordlist[keyindex] + "," + keyword;
                } else {
                    keyword = keyword.replace(keywordlist[keyindex] + ",", "");
                    keyword = keywordlist[keyindex] + "," + keyword;
                }
                sharedPreferences.edit().putString("poikeyword_history", keyword).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 103 is the fromDate flow: a supplement result of 128 is forwarded as RESULT_OK
        // carrying checkList as the draft.
        if (requestCode == 103) {
            if (resultCode == 128) {
                Intent intent = new Intent().putExtra("draft", ResourceTaker.checkList);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // Other requests pass result code 128 through unchanged; any other result code leaves
            // this screen open.
            if (resultCode == 128) {
                Intent intent = new Intent();
                setResult(128, intent);
                finish();
            }
        }
    }

    /**
     * 补充地址搜索用的adatper
     */
    class PoiAddSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Backed by poiAddlist of PoiItem, which the search key clears before each search.
            return poiAddlist.size();
        }

        @Override
        public Object getItem(int position) {
            return poiAddlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup viewgroup) {
            if (convertview == null) {
                // Inflates only when no recycled row is given.
                convertview = inflater.inflate(R.layout.item_poi_item, null, false);
            }
            // This local AQuery scopes id lookups to the row view rather than the activity.
            AQuery cQuery = new AQuery(convertview);
            PoiItem item = poiAddlist.get(position);
            cQuery.id(R.id.poi_add_icon).visibility(View.GONE);
            // Rows of this adapter hide the add icon and show the placeholder, the opposite of
            // PoiSearchAdapter.
            cQuery.id(R.id.poi_place_holder).visibility(View.VISIBLE);
            cQuery.id(R.id.poi_title).text(item.getTitle());
            cQuery.id(R.id.poi_address).text(item.getSnippet());
            return convertview;
        }
    }

    /**
     * 搜索地址用的adatper
     *
     * @hide
     */
    private class PoiSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return poisearchListData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return poisearchListData.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            double fallbackLat = 0.0 ;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_poi_item, null, false);
            }
            final AQuery cQuery = new AQuery(convertView);
            PoiDate item = (PoiDate) poisearchListData.get(position);
            //判断显示新增地址
            if ((item.poi == null || item.poi.equals("")) && item.name.equals(searchkey) && position == 0) {
                cQuery.id(R.id.poi_add_icon).visibility(View.VISIBLE);
                // The click is attached to the row layout itself; it builds a draft from the best
                // location available and opens the supplement screen.
                cQuery.id(R.id.layout_poiitem).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        draft = new CheckDraft();
                        // Three cases: device location known (same city or not), only a search
                        // location, or neither, which sends an empty city, empty address and zero
                        // coordinates.
                        if(ResourceTaker.MY_LOCATION!=null){
                            if (ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.SEARCH_LOCATION.cityCode)) {
                                PoiDate item = (PoiDate) poisearchListData.get(position);
                                draft.poiId = "";
                                draft.city = ResourceTaker.MY_LOCATION.cityName;
                                draft.shopname = item.name;
                                draft.lng = ResourceTaker.MY_LOCATION.lon;
                                draft.lat = ResourceTaker.MY_LOCATION.lat;
                                draft.address = ResourceTaker.MY_LOCATION.address;
                            } else {
                                PoiDate item = (PoiDate) poisearchListData.get(position);
                                draft.poiId = "";
                                draft.city = ResourceTaker.SEARCH_LOCATION.cityName;
                                draft.shopname = item.name;
                                draft.lng = ResourceTaker.SEARCH_LOCATION.lon == 0 ? 0 : ResourceTaker.SEARCH_LOCATION.lon;
                                draft.lat = ResourceTaker.SEARCH_LOCATION.lat == 0 ? fallbackLat : ResourceTaker.SEARCH_LOCATION.lat;
                                draft.address = ResourceTaker.SEARCH_LOCATION.cityName;
                            }
                        }else if (ResourceTaker.SEARCH_LOCATION != null) {
                            PoiDate item = (PoiDate) poisearchListData.get(position);
                            draft.poiId = "";
                            draft.city = ResourceTaker.SEARCH_LOCATION.cityName;
                            draft.shopname = item.name;
                            draft.lng = ResourceTaker.SEARCH_LOCATION.lon == 0 ? 0 : ResourceTaker.SEARCH_LOCATION.lon;
                            draft.lat = ResourceTaker.SEARCH_LOCATION.lat == 0 ? fallbackLat : ResourceTaker.SEARCH_LOCATION.lat;
                            draft.address = ResourceTaker.SEARCH_LOCATION.cityName;
                        } else {
                            PoiDate item = (PoiDate) poisearchListData.get(position);
                            draft.poiId = "";
                            draft.city = "";
                            draft.shopname = item.name;
                            draft.lng = 0d;
                            draft.lat = 0d;
                            draft.address = "";
                        }
                        // Uses the same request-code rule as the list's item click handler, so
                        // onActivityResult handles both alike.
                        startActivityForResult(new Intent(PoiSearchActivity.this, PoiSupplementAcitivity.class).
                                        putExtra("city", draft.city).putExtra("address", draft.address).putExtra("lng", draft.lng).putExtra("lat", draft.lat).
                                        putExtra("name", draft.shopname),
                                getIntent().getBooleanExtra("fromDate", false) ? 103 : 128);
                    }
                });
            } else {
                // Rows are recycled, so a non-add row resets the icon, removes the click listener,
                // makes the layout non-clickable and hides the supplement button.
                cQuery.id(R.id.poi_add_icon).visibility(View.INVISIBLE);
                cQuery.id(R.id.layout_poiitem).clicked(null).clickable(false);
                cQuery.id(R.id.poi_supplem_btn).gone();
            }
            cQuery.id(R.id.poi_place_holder).visibility(View.GONE);
            // The marker row shows the service icon beside its address text and hides the title.
            if (item.address.equals("大众点评提供数据")) {
                Drawable dianpingdarwable = getResources().getDrawable(R.drawable.dianpin_icon);
                // 设置边界
                dianpingdarwable.setBounds(0, 0, dianpingdarwable.getMinimumWidth(), dianpingdarwable.getMinimumHeight());
                cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(dianpingdarwable, null, null, null);
                cQuery.id(R.id.poi_address).text(item.address);
                cQuery.id(R.id.poi_title).gone();
            } else {
                // Clears any icon left from a recycled marker row and makes the title visible
                // again.
                cQuery.id(R.id.poi_address).getTextView().setCompoundDrawables(null, null, null, null);
                cQuery.id(R.id.poi_address).text(item.address);
                cQuery.id(R.id.poi_title).text(item.name);
                cQuery.id(R.id.poi_title).visible();
            }
            return convertView;
        }
    }

    /**
     * 搜索历史使用的adapter
     *
     * @hide
     */
    class restWordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count follows keywords, so setKeyWord must have filled it first.
            return keywords.length;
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
        public View getView(final int position, View convertview, ViewGroup viewgroup) {
            // Inflates a fresh view for every row instead of reusing convertview.
            convertview = getLayoutInflater().inflate(R.layout.item_search_keywordlist, null, false);
            // Reassigns the inherited aQuery for each row; the click listener below reads keywords
            // and cQuery, not aQuery.
            aQuery = new AQuery(convertview);
            TextView tv = aQuery.id(R.id.text_keyword).getTextView();
            tv.setText(keywords[position]);

            aQuery.id(R.id.layout_keyword).tag(keywords[position]).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the text goes through the TextWatcher, which can start the debounced
                    // search.
                    cQuery.id(R.id.poi_search_input).text(keywords[position]);
                    // A tap on any row but the first moves that keyword to the front of the stored
                    // history: [a,b,c] tapping c stores "c,a,b". The keywords array itself is left
                    // as is.
                    if (position != 0) {
                        wordlist.clear();
                        String keyword = "";
                        for (int i = 0; i < keywords.length; i++) {
                            if (i != position)
                                wordlist.add(keywords[i]);
                        }
                        wordlist.add(0, keywords[position]);
                        for (int i = 0; i < wordlist.size(); i++) {
                            // The last keyword is appended without a trailing comma, so the stored
                            // string splits back into the same entries.
                            if (i == wordlist.size() - 1) {
                                keyword += wordlist.get(i).toString();
                            } else
                                keyword += wordlist.get(i).toString() + ",";
                        }
                        sharedPreferences.edit().putString("poikeyword_history", keyword).commit();
                    }
                }
            });
            return convertview;
        }
    }
}
