/*
 * Builds the restaurant search screen. It picks a city code from the static ResourceTaker state,
 * preferring the chosen search code over the located city. It labels the city button, loads the
 * stored tag list, and fills a two-column tag grid from cached or server-fetched per-tag
 * restaurant counts. When no cached counts exist, setOnlinecity asks the server for the city's
 * card count; below seven it swaps the grid for a list of image-headed cities. Location comes from
 * AMap: onResume starts a lookup when nothing is known, and the listener stores the fix and reruns
 * init. A 15-second timer offers a retry dialog.
 */
package com.drameto.snack.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.UmengFragment;
import com.drameto.snack.CityChoiceActivity;
import com.drameto.snack.DateListActivity;
import com.drameto.snack.EventActivity;
import com.drameto.snack.R;
import com.drameto.snack.SearchRestActivityV2;
import com.drameto.snack.SearchSubActivity;
import com.drameto.snack.SearchTagActivity;
import com.drameto.snack.data.SearchrestTag;
import com.drameto.snack.db.City;
import com.drameto.snack.db.History;
import com.drameto.snack.db.Location;
import com.drameto.snack.db.SearchTag;
import com.drameto.snack.db.SearchTagsv2;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of its state lives in static ResourceTaker fields (searchcode, MY_LOCATION, LOCATION,
 * IS_ONLINE), so other screens that change them affect what init and the adapters show here.
 */
public class SearchFragmentV2 extends UmengFragment {
    /**
     * Event read in init; a non-null value sets ishaveevent, though the event banner row in
     * OnlineAdapter reads the event again instead of using this field.
     */
    History openevent;
    /**
     * The user's stored tags for the current city; getSearchTag and getnocitytag keep this order
     * when building retaglist, so it decides the grid order.
     */
    List<SearchTag> taglist;
    private ListView onlist;
    /**
     * Pixel width, used to scale the enlarged city name in OnlineAdapter row 1: a 1080-wide screen
     * gives 1080*65/1080 = 65 px, a 720-wide screen gives 46800/1080 = 43 px after integer
     * division.
     */
    private int screenWidth;
    private ListView searchlist;
    /**
     * Read only by SearchAdapter.getItemId.
     */
    private boolean ishaveevent = false;
    /**
     * Appointment count shown in SearchAdapter row 1; set from the cached main tags in init and
     * from "appointment_count" in refreshResture.
     */
    private int DateCount = 0;
    /**
     * Cities from getsearchCity(0); setOnlinecity reloads it when empty and copies the ones with a
     * non-empty online_image into surppoutCity, which backs the city rows of OnlineAdapter.
     */
    private List<City> onlineCity = new ArrayList<City>();
    private List<City> surppoutCity = new ArrayList<City>();
    /**
     * Per-tag restaurant counts for the whole city in server order; init may point it at the
     * cached restSort list, and refreshResture clears and refills it.
     */
    private ArrayList<SearchrestTag> searchtaglist = new ArrayList<SearchrestTag>();
    /**
     * Rows actually drawn by SearchAdapter: entries of searchtaglist whose names appear in
     * taglist, or zero-count placeholders made by getnocitytag.
     */
    private List<SearchrestTag> retaglist = new ArrayList<SearchrestTag>();
    private OnlineAdapter onadapter;
    private SearchAdapter searchadpater;
    /**
     * Static, so one AMap request is shared by every instance; null means no request is running,
     * and refreshLocation uses that to avoid starting a second one.
     */
    public static LocationManagerProxy mAMapLocationManager;
    /**
     * Loaded lazily in setOnlinecity and shown by OnlineAdapter when a city image URL does not
     * start with "http".
     */
    private Bitmap defaultRestImage;
    /**
     * Number of cards still needed, 7 minus the server count; OnlineAdapter row 1 maps values 1 to
     * 7 to a badge image.
     */
    private int cardcount = 7;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wraps the activity in SearchTheme so views inflated here take that theme while the
        // activity keeps its own.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SearchTheme);//自己定的theme样式。。
        inflater = inflater.cloneInContext(contextThemeWrapper);
        View layoutView = inflater.inflate(R.layout.fragment_searchv2, container, false);
        // cQuery must be bound to the inflated layout before init runs, because init looks up
        // every view through it.
        cQuery = new PelrinorQuery(getActivity(), layoutView);
        //网络请求
        init();
        return layoutView;
    }

    /**
     * Runs from onCreateView and again from the location listener after each fix. It re-reads all
     * state from ResourceTaker, replaces adapters and click listeners, and then either shows
     * cached counts or starts network loads.
     */
    private void init() {

        // Display width in pixels from the older Display.getWidth API; stored only for the font
        // scaling in OnlineAdapter.
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        onlineCity = new ResourceTaker(getActivity()).getsearchCity(0);
        geocoderSearch = new GeocodeSearch(getActivity());
        geocoderSearch.setOnGeocodeSearchListener(geoListener);

        // Label precedence: with no location and no search code the label is "无定位"; otherwise a
        // non-empty search code wins, then a located city not coded "china". A located "china"
        // with an empty search code leaves the label empty. The "市" suffix is stripped from city
        // names.
        String btncityname = "";
        if (ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("")) {
            btncityname = "无定位";
        } else if (!ResourceTaker.searchcode.equals("")) {
            btncityname = new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.searchcode).replace("市", "");
        } else if (ResourceTaker.MY_LOCATION != null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
            btncityname = new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode).replace("市", "");
        }

        // Long names are cut to their first four characters to fit the button; a five-character
        // name keeps only its first four.
        if (btncityname.length() > 4) {
            btncityname = btncityname.substring(0, 4);
        }

        // Opens the city chooser with request code 118, passing the located city code, or the
        // literal "定位中" when there is no usable location, plus ChangeType "Search".
        cQuery.id(R.id.btn_City).text(btncityname).clicked(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(getActivity(), "search_city_choice");
                if (ResourceTaker.MY_LOCATION != null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
                    startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode).putExtra("ChangeType", "Search"), 118);
                } else {
                    startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("city_code", "定位中").putExtra("ChangeType", "Search"), 118);
                }
            }
        });

        // With a real located city, an empty or "china" search code is replaced by that city, and
        // IS_ONLINE is set when the city is in onlineCity. Nothing here sets IS_ONLINE false, so
        // an earlier true value stays.
        if (ResourceTaker.MY_LOCATION != null && ResourceTaker.MY_LOCATION.cityCode != null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
            if (ResourceTaker.searchcode.equals("china") || ResourceTaker.searchcode.equals(""))
                ResourceTaker.searchcode = ResourceTaker.MY_LOCATION.cityCode;
            boolean isonline = false;
            // The loop does not stop at the first match; only whether any city code matched
            // matters.
            for (int i = 0; i < onlineCity.size(); i++) {
                City city = onlineCity.get(i);
                if (city.city_code.equals(ResourceTaker.MY_LOCATION.cityCode)) {
                    isonline = true;
                }
            }
            if (isonline) {
                ResourceTaker.IS_ONLINE = true;
            }
        }


        cQuery.id(R.id.search_mode_btn).clicked(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(getActivity(), "search_keyword_search");
                startActivity(new Intent(getActivity(), SearchRestActivityV2.class));

            }
        });

        // The event is fetched once per init; a later init can turn ishaveevent on but never back
        // off.
        openevent = new ResourceTaker(getActivity()).getOpenEvent();
        if (openevent != null)
            ishaveevent = true;

        // Tags are keyed by the search code when it is set, or when there is no location at all
        // (then the empty code is used); otherwise by the located city.
        if (!ResourceTaker.searchcode.equals("") || ResourceTaker.MY_LOCATION == null)
            taglist = new ResourceTaker(getActivity()).getSearchTagsV2(ResourceTaker.searchcode, 1);
        else
            taglist = new ResourceTaker(getActivity()).getSearchTagsV2(ResourceTaker.MY_LOCATION.cityCode, 1);



        //获取数据

        searchlist = cQuery.id(R.id.list_search).getListView();
        // The adapter is attached before any data arrives, so with an empty retaglist it first
        // reports three rows and draws the blank, appointment and empty first-card rows.
        searchadpater = new SearchAdapter();
        searchlist.setAdapter(searchadpater);


        // Same precedence as the button label, but with nothing known the code stays empty instead
        // of showing a placeholder.
        String citycode = "";
        if (!ResourceTaker.searchcode.equals("")) {
            citycode = ResourceTaker.searchcode;
        } else if (ResourceTaker.MY_LOCATION != null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
            citycode = ResourceTaker.MY_LOCATION.cityCode;
        }
        Log.i(getActivity().getClass().getName(), "getSearchTag mintags");
        SearchTagsv2 mintags = new ResourceTaker(getActivity()).getMainTags(citycode);
        // Cached path: stored counts are shown at once through getSearchTag, and refreshResture
        // still fetches fresh counts that overwrite them. Without a cache the code needs a usable
        // location or search code before fetching counts and calling setOnlinecity.
        if (mintags != null && mintags.restSort.size() > 0) {
            searchtaglist = mintags.restSort;
            DateCount = mintags.dataCount;
            Log.i(getActivity().getClass().getName(), "getSearchTag getSearchTag");
            getSearchTag();
            refreshResture();
        } else {
            // These returns leave the grid empty; a later location fix calls init again and gets
            // past them.
            if (ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("")) {
                return;
            } else if (ResourceTaker.MY_LOCATION != null && ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
                return;
            }

            Log.i(getActivity().getClass().getName(), "init stare");
            refreshResture();
            setOnlinecity();

        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // A location lookup starts only when neither a fix nor a chosen city exists;
        // refreshLocation itself ignores the call while a request is already running.
        if (ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("")) {
            refreshLocation();
        }

    }


    /**
     * Rebuilds retaglist in taglist order. For each stored tag the inner loop keeps the last
     * searchtaglist entry with the same name, and tags with no count are dropped. Example: taglist
     * [全部, Top, 火锅] with searchtaglist [Top:5, 全部:20] gives [全部:20, Top:5].
     */
    private void getSearchTag() {
        retaglist.clear();
        Log.i(getActivity().getClass().getName(), "getSearchTag stare");
        for (int k = 0; k < taglist.size(); k++) {
            SearchTag tag = taglist.get(k);
            boolean ishave = false;
            int tagindex = 0;
            for (int j = 0; j < searchtaglist.size(); j++) {
                SearchrestTag restag = searchtaglist.get(j);
                if (tag.name.equals(restag.tagname)) {
                    ishave = true;
                    tagindex = j;
                }
            }
            if (ishave) {
                SearchrestTag restag = searchtaglist.get(tagindex);
                retaglist.add(restag);
            }
        }
        Log.i(getActivity().getClass().getName(), "getSearchTag end");
        // Must follow the rebuild so SearchAdapter recomputes its row count from the new retaglist
        // size.
        searchadpater.notifyDataSetChanged();
    }

    /**
     * Chooses between the tag grid and the "not yet online" city list. It is called only from init
     * when no cached counts exist.
     */
    public void setOnlinecity() {
        if (defaultRestImage == null) {
            defaultRestImage = cQuery.getCachedImage(R.drawable.online_city_bg);
        }

        // Reloads the city list when it is empty, so a failed earlier read gets another try.
        if (onlineCity.size() == 0) {
            onlineCity = new ResourceTaker(getActivity()).getsearchCity(0);
        }
        surppoutCity.clear();
        //查看有表头图片的
        for (int i = 0; i < onlineCity.size(); i++) {
            String imagevalue = onlineCity.get(i).online_image;
            if (!(imagevalue == null || imagevalue.equals(""))) {
                surppoutCity.add(onlineCity.get(i));
            }
        }
        //是否在表头中
        boolean isonline = false;
        // Membership here is tested against the search code, while init tests the located city.
        for (int i = 0; i < onlineCity.size(); i++) {
            City city = onlineCity.get(i);
            if (city.city_code.equals(ResourceTaker.searchcode)) {
                isonline = true;
            }
        }

        // For a city outside onlineCity, the card-count request uses the search code unless it is
        // empty or "china", falling back to the located city. If neither yields a code the URL
        // stays empty and no request is made.
        if (!isonline) {
            String url = "";
            if (!ResourceTaker.searchcode.equals("") && !ResourceTaker.searchcode.equals("china")) {
                url = ResourceTaker.getCitycardcount() + "?city_code=" + ResourceTaker.searchcode;
            } else {
                if (!ResourceTaker.MY_LOCATION.cityCode.equals("") && !ResourceTaker.MY_LOCATION.cityCode.equals("china"))
                    url = ResourceTaker.getCitycardcount() + "?city_code=" + ResourceTaker.MY_LOCATION.cityCode;
            }
            // The adapter is created now but attached to the list only when the server reports
            // fewer than seven cards.
            onlist = cQuery.id(R.id.list_onlinecity).getListView();
            onadapter = new OnlineAdapter();
            if (!url.equals("")) {
                // Before the reply the no-support layout is shown and the grid hidden; only a
                // count of seven or more reverses this.
                cQuery.id(R.id.layoutNoSupport).visible();
                cQuery.id(R.id.list_search).gone();
                Log.i(getClass().getName(), "url=" + url);
                cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url2,
                                         JSONObject object, AjaxStatus status) {
                        try {
                            if (object != null) {
                                if (object.getInt("result_code") == 1) {
                                    int count = object.getInt("count");
                                    // Example: count 3 gives cardcount 4 and badge 4; count 0
                                    // gives 7. With seven or more the grid is shown and IS_ONLINE
                                    // is set from onlineCity membership.
                                    if (count < 7) {
                                        cardcount = 7 - count;
                                        onlist.setAdapter(onadapter);
                                        onadapter.notifyDataSetChanged();
                                    } else {
                                        cQuery.id(R.id.list_search).visible();
                                        cQuery.id(R.id.layoutNoSupport).gone();
                                        boolean isonline = false;
                                        for (int i = 0; i < onlineCity.size(); i++) {
                                            City city = onlineCity.get(i);
                                            if (city.city_code.equals(ResourceTaker.searchcode)) {
                                                isonline = true;
                                            }
                                        }
                                        if (isonline) {
                                            ResourceTaker.IS_ONLINE = true;
                                        } else {
                                            ResourceTaker.IS_ONLINE = false;
                                        }

                                        // For a city missing from onlineCity, the city code is
                                        // stored, two default tags "全部" and "Top" (id and orderId
                                        // 0 and 1, selected) are saved for it, and then
                                        // mCallback.setSearchTAG is called.
                                        if (!isonline) {
                                            new ResourceTaker(getActivity()).setCityCode(ResourceTaker.searchcode, 0, "");
                                            //设置默认
                                            ArrayList<SearchTag> defaultList = new ArrayList<SearchTag>();
                                            // Builds exactly two tags; the index picks the name
                                            // and also becomes id and orderId.
                                            for (int i = 0; i < 2; i++) {
                                                SearchTag tag = new SearchTag();
                                                tag.id = i;
                                                tag.orderId = i;
                                                if (i == 0) {
                                                    tag.name = "全部";
                                                    tag.isnew = false;
                                                } else if (i == 1) {
                                                    tag.name = "Top";
                                                    tag.isnew = false;
                                                }
                                                tag.selected = 1;
                                                defaultList.add(tag);
                                            }

                                            new ResourceTaker(getActivity()).addSearchtagv2(ResourceTaker.searchcode, defaultList);
                                            mCallback.setSearchTAG();
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged, so the no-support layout set above
                            // stays visible and the grid stays hidden.
                            e.printStackTrace();
                        }

                    }
                });

            }

        } else
            cQuery.id(R.id.list_search).visible();
    }


    /**
     * Fetches per-tag restaurant counts and the appointment count for the current city, using the
     * same precedence as init.
     */
    public void refreshResture() {
        String url = "";
        if (!ResourceTaker.searchcode.equals("")) {
            url = ResourceTaker.getCityrestcount() + "?city_code=" + ResourceTaker.searchcode;
        } else if (ResourceTaker.MY_LOCATION != null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
            url = ResourceTaker.getCityrestcount() + "?city_code=" + ResourceTaker.MY_LOCATION.cityCode;
        }

        Log.i(getActivity().getClass().getName(), "url =" + url);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // A null result, such as a failed request, falls back to zero-count placeholders
                // built from the stored tags.
                if (object == null) {
                    getnocitytag();
                    return;
                }
                try {
                    // Expected reply: result_code 1, a "keywords" array of {name, count} objects
                    // and an "appointment_count"; other result codes change nothing.
                    if (object.getInt("result_code") == 1) {
                        JSONArray pois = object.getJSONArray("keywords");

                        DateCount = object.getInt("appointment_count");

                        // Cleared before refilling. In the cached path this is the same list
                        // object init took from restSort, so the refill writes into that cached
                        // object too.
                        searchtaglist.clear();
                        for (int k = 0; k < pois.length(); k++) {
                            JSONObject poi = pois.getJSONObject(k);
                            SearchrestTag searchtag = new SearchrestTag();
                            searchtag.tagname = poi.getString("name");
                            searchtag.restcount = poi.getInt("count");
                            searchtaglist.add(searchtag);
                        }
                        // Counts are written back to the cache and the grid is rebuilt only when
                        // IS_ONLINE is set; otherwise searchtaglist and DateCount change but the
                        // grid is not notified here.
                        if (ResourceTaker.IS_ONLINE) {
                            String citycode = "";
                            if (!ResourceTaker.searchcode.equals("")) {
                                citycode = ResourceTaker.searchcode;
                            } else if (ResourceTaker.MY_LOCATION != null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
                                citycode = ResourceTaker.MY_LOCATION.cityCode;
                            }
                            SearchTagsv2 mintags = new ResourceTaker(getActivity()).getMainTags(citycode);
                            // updateTagsSort runs only when a cached entry already exists, so this
                            // path never creates the first cache entry.
                            if (mintags != null) {
                                mintags.restSort = searchtaglist;
                                mintags.dataCount = DateCount;
                                new ResourceTaker(getActivity()).updateTagsSort(citycode, mintags);
                            }
                            getSearchTag();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a missing key in one keyword, discards the reply
                    // and falls back to placeholders.
                    getnocitytag();
                }
            }
        });

    }

    /**
     * Runs only when no counts are known at all. It mirrors taglist as entries with restcount 0 so
     * the grid still lists the user's tags; with existing counts it does nothing.
     */
    public void getnocitytag() {
        if (searchtaglist.size() == 0) {
            retaglist.clear();
            for (int i = 0; i < taglist.size(); i++) {
                SearchrestTag seartag = new SearchrestTag();
                SearchTag tag = taglist.get(i);
                seartag.tagname = tag.name;
                seartag.restcount = 0;
                retaglist.add(seartag);
            }
            searchadpater.notifyDataSetChanged();
        }
    }


    /**
     * Sets the search code and IS_ONLINE first, so refreshResture and the adapters see the new
     * city. "china" only relabels the button; other codes get a label without the four-character
     * cut and a count refresh. taglist is not reloaded here.
     */
    public void changeCity(String cityCode) {
        ResourceTaker.searchcode = cityCode;
        ResourceTaker.IS_ONLINE = true;

        if (cityCode.equals("china")) {
            cQuery.id(R.id.btn_City).text("无定位");
        } else {
            String cityname = new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.searchcode).replace("市", "");
            cQuery.id(R.id.btn_City).text(cityname);
            refreshResture();
        }
    }

    /**
     * The returned "sel_code" is used only when the search code is empty. If a search code already
     * exists, the current code is refreshed; with a location, a pick equal to the located city
     * only stores it without a refresh; with neither, nothing happens.
     */
    public void onResultFromCityList(Intent date) {

        String citycode = date.getStringExtra("sel_code");
        if (!ResourceTaker.searchcode.equals("")) {
            changeCity(ResourceTaker.searchcode);
        } else if (ResourceTaker.MY_LOCATION != null) {
            if (citycode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
                ResourceTaker.searchcode = citycode;
            } else {
                changeCity(citycode);
            }
        }
    }

    /**
     * Rows 0 and 1 are headers (event banner, then the card-count notice); each later row shows
     * surppoutCity at position - 2. Three image cities give five rows.
     */
    class OnlineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return surppoutCity.size() + 2;//前两行为表头
        }

        @Override
        public Object getItem(int position) {
            // Header rows have no backing city.
            if (position < 2)
                return null;
            else
                return surppoutCity.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Shifts ids so the first city row (position 2) gets id 0.
            return position - 2;
        }

        /**
         * convertView is only the default; every branch inflates a fresh view, so each row's
         * layout type never depends on recycling.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view = convertView;
            if (position > 1) {
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.item_search_onlinecity, null, false);
                // The header offset of 2 must match getCount, or the last city would be skipped or
                // read out of range.
                final String onlinecode = surppoutCity.get(position - 2).city_code;
                final String onlinecity = surppoutCity.get(position - 2).city_name;
                String image = surppoutCity.get(position - 2).online_image;
                final AQuery aq = new AQuery(view);

                // After loading, a URL starting with "http" hides the text label; any other URL
                // shows the default image with the city name over it.
                BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        if (url.startsWith("http")) {
                            aq.id(R.id.text_online).gone();
                        } else {
                            aq.id(R.id.image_online).image(defaultRestImage);
                            aq.id(R.id.text_online).text(onlinecity).visible();
                        }
                    }
                };
                // Loads through the AQuery image pipeline with a progress view, memory and file
                // caching, and a fade-in for network loads.
                aq.id(R.id.image_online).progress(R.id.progree_online).image(callback.url(image).memCache(true).fileCache(true).fallback(0).targetWidth(0).preset(null).animation(AQuery.FADE_IN_NETWORK));
                // Tapping a city makes it the search code and then calls mCallback.setSearchTAG.
                aq.id(R.id.image_online).clicked(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResourceTaker.searchcode = onlinecode;
                        mCallback.setSearchTAG();
                    }
                });

            } else if (position == 1) {
                // Row 1 shows "距离召唤<city>上线，还差:" and a badge for the remaining cards.
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.item_serarch_soure, null, false);
                AQuery aq = new AQuery(view);
                String searchcity = "";
                if (!ResourceTaker.searchcode.equals("")) {
                    searchcity = new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.searchcode).replace("市", "");
                } else if (ResourceTaker.MY_LOCATION != null && !ResourceTaker.MY_LOCATION.cityCode.equals("")) {
                    searchcity = new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode).replace("市", "");
                }
                // The span starts at 4 because the fixed prefix "距离召唤" is four characters and
                // covers exactly the city name; a two-character name gives the range 4 to 6. An
                // empty name gives a zero-length span.
                int wordindex = searchcity.length();
                String value = "距离召唤" + searchcity + "上线，还差:";
                SpannableString sp = new SpannableString(value);
                AbsoluteSizeSpan spantext = new AbsoluteSizeSpan(screenWidth * 65 / 1080);
                sp.setSpan(spantext, 4, 4 + wordindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView textsourputcity = aq.id(R.id.txt_sourputcityname).getTextView();
                textsourputcity.setText(sp);

                // Values 1 to 7 each pick their badge; any other value leaves whatever image the
                // layout defines.
                switch (cardcount) {
                    case 1:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_1);
                        break;
                    case 2:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_2);
                        break;
                    case 3:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_3);
                        break;
                    case 4:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_4);
                        break;
                    case 5:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_5);
                        break;
                    case 6:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_6);
                        break;
                    case 7:
                        aq.id(R.id.img_citycount_page).image(R.drawable.city_count_icon_7);
                        break;

                }


            } else if (position == 0) {
                // Row 0 shows the open event, preferring avatar over image when avatar is null or
                // empty. A tap opens EventActivity with nickname as "type", the event URL and the
                // event id.
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.item_search_image, null, false);
                aQuery = new AQuery(view);
                final History openevent = new ResourceTaker(getActivity()).getOpenEvent();
                if (openevent != null) {
                    String imagevalue = openevent.avatar;
                    if (imagevalue == null || imagevalue.equals("")) {
                        imagevalue = openevent.image;
                    }
                    aQuery.id(R.id.img_event).image(imagevalue).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            startActivity(new Intent(getActivity(), EventActivity.class)
                                    .putExtra("type", openevent.nickname)
                                    .putExtra("url", openevent.eventUrl)
                                    .putExtra("eventid", openevent.eventId));


                        }
                    });
                } else {
                    // Without an event the row is an empty View, so the banner takes no visible
                    // space.
                    view = new View(getActivity());
                }

            }
            return view;
        }

    }

    /**
     * Row 0 is blank, row 1 the appointment card, row 2 a full-width card for retaglist[0], and
     * each row r from 3 shows retaglist[2(r-2)-1] left and [2(r-2)] right. One "add" slot follows
     * the last tag: row 3 holds tags 1 and 2, row 4 tags 3 and 4.
     */
    class SearchAdapter extends BaseAdapter {//美食上的餐厅标签

        @Override
        public int getCount() {
            // n tags need three fixed rows plus the pairs and the add slot. Example: n = 4 gives
            // 4/2+3 = 5 rows, with row 4 holding tag 3 and the add slot; n = 3 gives 3/2+4 = 5,
            // with row 4 holding only the add slot.
            if (retaglist.size() % 2 != 0) {
                return retaglist.size() / 2 + 4;//不能被2整除的话就是结尾要多添加一个头
            } else
                return retaglist.size() / 2 + 3;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Returns the same value for every position, based only on the tag count and
            // ishaveevent.
            if (ishaveevent)
                return retaglist.size() / 2 - 2;
            else
                return retaglist.size() / 2;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View view = convertView;
            if (position > 1) {
                // Row 2 shows retaglist[0]'s count, but the tap always searches with keyword "全部",
                // whatever that tag's name is. With no tags it becomes a blank View.
                if (position == 2) {
                    if (retaglist.size() != 0) {
                        view = getActivity().getLayoutInflater().inflate(
                                R.layout.item_search_resttagsp, null, false);
                        aQuery = new AQuery(view);
                        final SearchrestTag seartag = retaglist.get(0);
                        aQuery.id(R.id.text_restcount).text(seartag.restcount + " 家餐厅");
                        aQuery.id(R.id.layout_rest_near).clicked(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", "全部"));
                            }
                        });
                    } else {
                        view = new View(getActivity());
                    }

                } else {
                    // A recycled convertView can be a row-2 or blank view that carries no holder,
                    // so a null tag triggers the second inflate below instead of a crash on the
                    // holder.
                    ResturantsViewHolder viewHolder;
                    if (view == null) {
                        view = getActivity().getLayoutInflater().inflate(
                                R.layout.item_search_resttag, null, false);
                        viewHolder = new ResturantsViewHolder();
                        viewHolder.imageLeft = (ImageView) view.findViewById(R.id.image_left);
                        viewHolder.imageTabLefe = (ImageView) view.findViewById(R.id.image_tag_left);
                        viewHolder.txtRestcountleft = (TextView) view.findViewById(R.id.text_restcount_left);
                        viewHolder.viewPopupBGleft = view.findViewById(R.id.viewPopupBG_left);
                        viewHolder.layoutResttagleft = (RelativeLayout) view.findViewById(R.id.layout_resttag_left);

                        viewHolder.imageRight = (ImageView) view.findViewById(R.id.image_right);
                        viewHolder.imageTabRight = (ImageView) view.findViewById(R.id.image_tag_right);
                        viewHolder.txtRestcountRight = (TextView) view.findViewById(R.id.text_restcount_right);
                        viewHolder.viewPopupBGright = view.findViewById(R.id.viewPopupBG_right);
                        viewHolder.layoutResttagRight = (RelativeLayout) view.findViewById(R.id.layout_resttag_right);

                        view.setTag(viewHolder);

                    } else {
                        viewHolder = (ResturantsViewHolder) view.getTag();
                    }
                    if (viewHolder == null) {
                        view = getActivity().getLayoutInflater().inflate(
                                R.layout.item_search_resttag, null, false);
                        viewHolder = new ResturantsViewHolder();
                        viewHolder.imageLeft = (ImageView) view.findViewById(R.id.image_left);
                        viewHolder.imageTabLefe = (ImageView) view.findViewById(R.id.image_tag_left);
                        viewHolder.txtRestcountleft = (TextView) view.findViewById(R.id.text_restcount_left);
                        viewHolder.viewPopupBGleft = view.findViewById(R.id.viewPopupBG_left);
                        viewHolder.layoutResttagleft = (RelativeLayout) view.findViewById(R.id.layout_resttag_left);

                        viewHolder.imageRight = (ImageView) view.findViewById(R.id.image_right);
                        viewHolder.imageTabRight = (ImageView) view.findViewById(R.id.image_tag_right);
                        viewHolder.txtRestcountRight = (TextView) view.findViewById(R.id.text_restcount_right);
                        viewHolder.viewPopupBGright = view.findViewById(R.id.viewPopupBG_right);
                        viewHolder.layoutResttagRight = (RelativeLayout) view.findViewById(R.id.layout_resttag_right);

                        view.setTag(viewHolder);

                    }


                    // A new AQuery is bound each time so its lookups act on this row's view,
                    // recycled or fresh.
                    aQuery = new AQuery(view);

                    //设置数据
                    if (position == 3 && retaglist.size() > 1) {
                        final SearchrestTag seartag = retaglist.get(1);
                        aQuery.id(viewHolder.imageTabLefe).visible();
                        aQuery.id(viewHolder.txtRestcountleft).visible();
                        // Visibility is reset on every bind because a recycled row may have hidden
                        // these views while showing an add slot.
                        aQuery.id(viewHolder.layoutResttagRight).visible();
                        aQuery.id(viewHolder.viewPopupBGleft).visible();
                        aQuery.id(viewHolder.imageLeft).image(gettagbg(seartag.tagname));
                        aQuery.id(viewHolder.imageTabLefe).image(getTagTextbg(seartag.tagname));
                        aQuery.id(viewHolder.txtRestcountleft).text(seartag.restcount + " 家餐厅");
                        aQuery.id(viewHolder.layoutResttagleft).clicked(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", "top"));
                            }
                        });
                        if (retaglist.size() > 2) {
                            final SearchrestTag seartag1 = retaglist.get(2);
                            aQuery.id(viewHolder.viewPopupBGright).visible();
                            aQuery.id(viewHolder.imageTabRight).visible();
                            aQuery.id(viewHolder.txtRestcountRight).visible();
                            aQuery.id(viewHolder.imageRight).image(gettagbg(seartag1.tagname));
                            aQuery.id(viewHolder.imageTabRight).image(getTagTextbg(seartag1.tagname));
                            aQuery.id(viewHolder.txtRestcountRight).text(seartag1.restcount + " 家餐厅");
                            aQuery.id(viewHolder.layoutResttagRight).tag(seartag1).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", seartag1.tagname));
                                }
                            });
                        } else {
                            // Add slot: a plus-style image with the overlay, label and count
                            // hidden; the tap opens SearchTagActivity with request code 250.
                            aQuery.id(viewHolder.imageRight).image(R.drawable.search_add_bg);
                            aQuery.id(viewHolder.viewPopupBGright).gone();
                            aQuery.id(viewHolder.imageTabRight).gone();
                            aQuery.id(viewHolder.txtRestcountRight).gone();
                            aQuery.id(viewHolder.layoutResttagRight).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getActivity(), SearchTagActivity.class);
                                    startActivityForResult(intent, 250);
                                }
                            });
                        }

                    } else {
                        // Left index is 2(r-2)-1. Example: row 4 gives index 3 and row 5 gives
                        // index 5, if those exist.
                        if ((position - 2) * 2 < retaglist.size()) {
                            final SearchrestTag seartag = retaglist.get((position - 2) * 2 - 1);
                            aQuery.id(viewHolder.imageTabLefe).image(getTagTextbg(seartag.tagname));
                            aQuery.id(viewHolder.imageLeft).image(gettagbg(seartag.tagname));
                            aQuery.id(viewHolder.imageTabLefe).visible();
                            aQuery.id(viewHolder.txtRestcountleft).visible();
                            aQuery.id(viewHolder.layoutResttagRight).visible();
                            aQuery.id(viewHolder.viewPopupBGleft).visible();
                            aQuery.id(viewHolder.txtRestcountleft).text(seartag.restcount + " 家餐厅");
                            aQuery.id(viewHolder.layoutResttagleft).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", seartag.tagname));
                                }
                            });

                        } else if ((position - 2) * 2 == retaglist.size()) {
                            // Same binding as the branch above; this case covers the last tag
                            // landing on the left when the count is even.
                            final SearchrestTag seartag = retaglist.get((position - 2) * 2 - 1);
                            aQuery.id(viewHolder.imageTabLefe).visible();
                            aQuery.id(viewHolder.txtRestcountleft).visible();
                            aQuery.id(viewHolder.layoutResttagRight).visible();
                            aQuery.id(viewHolder.viewPopupBGleft).visible();
                            aQuery.id(viewHolder.imageLeft).image(gettagbg(seartag.tagname));
                            aQuery.id(viewHolder.imageTabLefe).image(getTagTextbg(seartag.tagname));
                            aQuery.id(viewHolder.txtRestcountleft).text(seartag.restcount + " 家餐厅");
                            aQuery.id(viewHolder.layoutResttagleft).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", seartag.tagname));
                                }
                            });
                        } else if ((position - 2) * 2 == retaglist.size() + 1) {
                            // When the add slot falls on the left, the right half is made
                            // invisible, keeping its space, and the early return skips the
                            // right-half binding.
                            aQuery.id(viewHolder.imageLeft).image(R.drawable.search_add_bg);
                            aQuery.id(viewHolder.imageTabLefe).gone();
                            aQuery.id(viewHolder.txtRestcountleft).gone();
                            aQuery.id(viewHolder.layoutResttagRight).invisible();
                            aQuery.id(viewHolder.viewPopupBGleft).gone();
                            aQuery.id(viewHolder.layoutResttagleft).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getActivity(), SearchTagActivity.class);
                                    startActivityForResult(intent, 250);
                                }
                            });

                            return view;
                        }

                        // Right index is 2(r-2); row 4 gives index 4.
                        if ((position - 2) * 2 + 1 < retaglist.size()) {
                            aQuery.id(viewHolder.viewPopupBGright).visible();
                            aQuery.id(viewHolder.imageTabRight).visible();
                            aQuery.id(viewHolder.txtRestcountRight).visible();
                            final SearchrestTag seartag = retaglist.get((position - 2) * 2);
                            aQuery.id(viewHolder.imageRight).image(gettagbg(seartag.tagname));
                            aQuery.id(viewHolder.imageTabRight).image(getTagTextbg(seartag.tagname));
                            aQuery.id(viewHolder.txtRestcountRight).text(seartag.restcount + " 家餐厅");
                            aQuery.id(viewHolder.layoutResttagRight).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", seartag.tagname));
                                }
                            });

                        } else if ((position - 2) * 2 + 1 == retaglist.size()) {
                            aQuery.id(viewHolder.viewPopupBGright).visible();
                            aQuery.id(viewHolder.imageTabRight).visible();
                            aQuery.id(viewHolder.txtRestcountRight).visible();
                            // Same binding as the branch above; this case covers the last tag
                            // landing on the right when the count is odd.
                            final SearchrestTag seartag = retaglist.get((position - 2) * 2);
                            aQuery.id(viewHolder.imageRight).image(gettagbg(seartag.tagname));
                            aQuery.id(viewHolder.imageTabRight).image(getTagTextbg(seartag.tagname));
                            aQuery.id(viewHolder.txtRestcountRight).text(seartag.restcount + " 家餐厅");
                            aQuery.id(viewHolder.layoutResttagRight).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    startActivity(new Intent(getActivity(), SearchSubActivity.class).putExtra("keyword", seartag.tagname));
                                }
                            });
                        } else if ((position - 2) * 2 + 1 == retaglist.size() + 1) {
                            // Add slot on the right, reached when the last tag fills the left
                            // half.
                            aQuery.id(viewHolder.imageRight).image(R.drawable.search_add_bg);
                            aQuery.id(viewHolder.viewPopupBGright).gone();
                            aQuery.id(viewHolder.imageTabRight).gone();
                            aQuery.id(viewHolder.txtRestcountRight).gone();
                            aQuery.id(viewHolder.layoutResttagRight).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getActivity(), SearchTagActivity.class);
                                    startActivityForResult(intent, 250);
                                }
                            });

                        }
                    }
                }
            } else if (position == 1) {
                // Row 1 stays blank until a location or search code exists. Otherwise it shows
                // DateCount, and both the button and the info area open DateListActivity and log
                // "discover_appointment".
                if (ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("")) {
                    view = new View(getActivity());
                } else {
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.item_search_date, null, false);
                    aQuery = new AQuery(view);
                    aQuery.id(R.id.txtDatetitle).text("当前有 " + DateCount + " 个饭局等你参加");
                    aQuery.id(R.id.btnCreate).clicked(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            startActivity(new Intent(getActivity(), DateListActivity.class));
                            UmengLog("discover_appointment");
                        }
                    });

                    aQuery.id(R.id.layout_dateinfo).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), DateListActivity.class));
                            UmengLog("discover_appointment");
                        }
                    });


                }

            } else if (position == 0) {
                // Row 0 is an empty placeholder so tag rows start at position 2.
                view = new View(getActivity());

            }
            return view;
        }

    }

    /**
     * Holds the ten views of a two-tag row so rebinding skips findViewById; stored in the view's
     * tag.
     */
    class ResturantsViewHolder {
        ImageView imageLeft;
        ImageView imageTabLefe;
        TextView txtRestcountleft;
        View viewPopupBGleft;
        RelativeLayout layoutResttagleft;
        ImageView imageRight;
        ImageView imageTabRight;
        TextView txtRestcountRight;
        View viewPopupBGright;
        RelativeLayout layoutResttagRight;

    }


    /**
     * Maps a tag name to its background drawable; unknown names return 0. "小吃" depends on the
     * search code: one code selects its own drawable and every other code the default one. "粥粉面"
     * and "砂锅粥" share an image.
     */
    public int gettagbg(String name) {
        int resIDsearch = 0;
        if (name.equals("Top")) {
            resIDsearch = R.drawable.search_top_bg;
        } else if (name.equals("茶餐厅")) {
            resIDsearch = R.drawable.search_chacanting_bg;
        } else if (name.equals("川菜")) {
            resIDsearch = R.drawable.search_chuancai_bg;
        } else if (name.equals("东南亚菜")) {
            resIDsearch = R.drawable.search_dongnanyacai_bg;
        } else if (name.equals("炖品")) {
            resIDsearch = R.drawable.search_dunpin_bg;
        } else if (name.equals("韩国料理")) {
            resIDsearch = R.drawable.search_hanguo_bg;
        } else if (name.equals("火锅")) {
            resIDsearch = R.drawable.search_huoguo_bg;
        } else if (name.equals("咖啡馆")) {
            resIDsearch = R.drawable.search_kafei_bg;
        } else if (name.equals("日本料理")) {
            resIDsearch = R.drawable.search_riben_bg;
        } else if (name.equals("烧烤")) {
            resIDsearch = R.drawable.search_shaokao_bg;
        } else if (name.equals("西餐")) {
            resIDsearch = R.drawable.search_xican_bg;
        } else if (name.equals("粤菜")) {
            resIDsearch = R.drawable.search_yuecai_bg;
        } else if (name.equals("粥粉面")) {
            resIDsearch = R.drawable.search_zhoufenmian_bg;
        } else if (name.equals("砂锅粥")) {
            resIDsearch = R.drawable.search_zhoufenmian_bg;
        } else if (name.equals("本帮菜")) {
            resIDsearch = R.drawable.search_benbangcai_bg;
        } else if (name.equals("东北菜")) {
            resIDsearch = R.drawable.search_dongbeicai_bg;
        } else if (name.equals("湖北菜")) {
            resIDsearch = R.drawable.search_hubeicai_bg;
        } else if (name.equals("烤鱼")) {
            resIDsearch = R.drawable.search_kaouy_bg;
        } else if (name.equals("北京菜")) {
            resIDsearch = R.drawable.search_laobeijing_bg;
        } else if (name.equals("鲁菜")) {
            resIDsearch = R.drawable.search_lucai_bg;
        } else if (name.equals("麻辣烫")) {
            resIDsearch = R.drawable.search_malatang_bg;
        } else if (name.equals("面馆")) {
            resIDsearch = R.drawable.search_mianguan_bg;
        } else if (name.equals("小吃") && ResourceTaker.searchcode != null && ResourceTaker.searchcode.equals("420100")) {
            resIDsearch = R.drawable.search_wuhanxiaochi_bg;
        } else if (name.equals("小吃")) {
            resIDsearch = R.drawable.search_shanghaixiaochi_bg;
        } else if (name.equals("湘菜")) {
            resIDsearch = R.drawable.search_xiangcai_bg;
        } else if (name.equals("小龙虾")) {
            resIDsearch = R.drawable.search_xiaolongxia_bg;
        } else if (name.equals("自助餐")) {
            resIDsearch = R.drawable.search_zizhu_bg;
        } else if (name.equals("老北京小吃")) {
            resIDsearch = R.drawable.search_laobeijingxiaochi_bg;
        }
        return resIDsearch;
    }

    /**
     * Maps a tag name to its label icon drawable, returning 0 for unknown names; unlike gettagbg,
     * no case depends on the city.
     */
    public int getTagTextbg(String name) {
        int resIDsearch = 0;
        if (name.equals("Top")) {
            resIDsearch = R.drawable.text_top_icon;
        } else if (name.equals("茶餐厅")) {
            resIDsearch = R.drawable.text_chacantin_icon;
        } else if (name.equals("川菜")) {
            resIDsearch = R.drawable.text_chuancai_icon;
        } else if (name.equals("东南亚菜")) {
            resIDsearch = R.drawable.text_dongnanya_icon;
        } else if (name.equals("炖品")) {
            resIDsearch = R.drawable.text_dunpin_icon;
        } else if (name.equals("韩国料理")) {
            resIDsearch = R.drawable.text_hanguo_icon;
        } else if (name.equals("火锅")) {
            resIDsearch = R.drawable.text_huoguo_icon;
        } else if (name.equals("咖啡馆")) {
            resIDsearch = R.drawable.text_kafei_icon;
        } else if (name.equals("日本料理")) {
            resIDsearch = R.drawable.text_riben_icon;
        } else if (name.equals("砂锅粥")) {
            resIDsearch = R.drawable.text_shaguo_icon;
        } else if (name.equals("烧烤")) {
            resIDsearch = R.drawable.text_shaokao_icon;
        } else if (name.equals("西餐")) {
            resIDsearch = R.drawable.text_xican_icon;
        } else if (name.equals("粤菜")) {
            resIDsearch = R.drawable.text_yuecai_icon;
        } else if (name.equals("粥粉面")) {
            resIDsearch = R.drawable.text_zhoufenmian_icon;
        } else if (name.equals("本帮菜")) {
            resIDsearch = R.drawable.text_benbangcai_icon;
        } else if (name.equals("东北菜")) {
            resIDsearch = R.drawable.text_dongbei_icon;
        } else if (name.equals("湖北菜")) {
            resIDsearch = R.drawable.text_hubeicai_icon;
        } else if (name.equals("烤鱼")) {
            resIDsearch = R.drawable.text_kaoyu_icon;
        } else if (name.equals("北京菜")) {
            resIDsearch = R.drawable.text_beijingcai_icon;
        } else if (name.equals("鲁菜")) {
            resIDsearch = R.drawable.text_lucai_icon;
        } else if (name.equals("麻辣烫")) {
            resIDsearch = R.drawable.text_malatang_icon;
        } else if (name.equals("面馆")) {
            resIDsearch = R.drawable.text_mianguan_icon;
        } else if (name.equals("小吃")) {
            resIDsearch = R.drawable.text_xiaochi_icon;
        } else if (name.equals("湘菜")) {
            resIDsearch = R.drawable.text_xiangcai_icon;
        } else if (name.equals("小龙虾")) {
            resIDsearch = R.drawable.text_xiaolongxia_icon;
        } else if (name.equals("自助餐")) {
            resIDsearch = R.drawable.text_zizhu_icon;
        } else if (name.equals("老北京小吃")) {
            resIDsearch = R.drawable.text_laobeijingxiaochi_icon;
        }

        return resIDsearch;
    }

    //高德定位

    //声明mListener对象，定位监听器
    private AMapLocationListener mListener = new AMapLocationListener() {
        // Acts on the first AMap fix only. It stops and destroys the manager, builds a Location
        // from coordinates, city name and the looked-up city code, starts a reverse geocode, then
        // reruns init.
        @Override
        public void onLocationChanged(AMapLocation aLocation) {
            // Stopping here makes the request single-shot; setting the field to null lets a later
            // refreshLocation start a new one.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            // A fix that arrives after the fragment is detached is dropped, because ResourceTaker
            // and init both need the activity.
            if (getActivity() == null) return;
            Location location = new Location();
            location.lat = aLocation.getLatitude();
            location.lon = aLocation.getLongitude();
            location.cityName = aLocation.getCity();
            // The city code comes from matching the city name AMap reports against ResourceTaker's
            // city data.
            location.cityCode = new ResourceTaker(getActivity()).searchCityCode(location.cityName);
            // LOCATION is stored only the first time, while MY_LOCATION is replaced on every fix;
            // the timeout in refreshLocation checks LOCATION.
            if (ResourceTaker.LOCATION == null) {
                ResourceTaker.LOCATION = location;
            }
            ResourceTaker.MY_LOCATION = location;
            if (ResourceTaker.MY_LOCATION != null) {
                // Reverse geocodes the fix with a 2000 radius in AMAP coordinates; geoListener
                // stores the resulting address on MY_LOCATION.
                RegeocodeQuery requery = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000, GeocodeSearch.AMAP);
                geocoderSearch.getFromLocationAsyn(requery);
            }
            // Rebuilds the screen so the new location drives the button label, tags and counts.
            init();
        }

        @Override
        public void onLocationChanged(android.location.Location location) {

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
     * Starts a location request only when none is running; the arguments are provider "lbs", a
     * 5000 ms interval and a 10 m distance. The listener stops the request after the first fix.
     */
    public void refreshLocation() {
        Log.i(getClass().getName(), "refresh location, get from AMAP");
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
            mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);

            // The Handler runs on the calling thread's looper. After 15000 ms, if LOCATION is
            // still null, the request is torn down and a retry dialog appears. Once any fix has
            // set LOCATION, this never fires again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ResourceTaker.LOCATION
                            == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(mListener);
                            mAMapLocationManager.destory();
                            mAMapLocationManager = null;
                        }
                        if (getActivity() == null) return;
                        // Shows the dialog through the activity's UI thread; the check above
                        // returns early if the fragment has already been detached.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                new CustomPopupDialog(getActivity())
                                        .setContent("定位超时，点击重试！")
                                        .setFirstButton(getString(R.string.setting_logout_cancel),
                                                new OnClickListener() {

                                                    // Cancel does nothing here, so no new request starts
                                                    // until the next onResume or retry.
                                                    @Override
                                                    public void onClick(
                                                            View v) {
                                                    }
                                                })
                                        .setSecondButton("定位",
                                                new OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            View v) {
                                                        // Retry is possible only because the timeout cleared
                                                        // mAMapLocationManager above.
                                                        refreshLocation();
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }
                }
            }, 15000);
        }
    }

    /**
     * Created in init with geoListener attached; used only for the reverse geocode after a fix.
     */
    private GeocodeSearch geocoderSearch;

    private OnGeocodeSearchListener geoListener = new OnGeocodeSearchListener() {
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // The address is stored only when rCode is 0 and the result carries a formatted
            // address; other replies leave MY_LOCATION.address as it was.
            if (rCode == 0) {
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {
                    ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();

                }
            }

        }

        @Override
        public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
            // This code issues only reverse queries, so this callback just hides the progress view
            // bound to aQuery.
            aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
        }
    };

}
