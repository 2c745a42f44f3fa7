/*
 * Shows the restaurants that match a search keyword and lets the user open one. On creation it
 * reads the keyword from the intent and requests page 1 from the suggestions endpoint. It then
 * either fills the list or finishes with result code 208 when the reply is missing, fails to parse
 * or is empty. Pulling to load more requests the next page into the same restaurants list, which
 * the adapter reads on every call, and currentPage is rolled back when that request fails. Each
 * row shows photo, hours, price, area, either a friend's avatar and name or a collect count, and
 * the distance from ResourceTaker.MY_LOCATION computed by getDistance.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.maxwin.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RestSearchResultActivity extends _AbstractActivity {

    /**
     * Formats the list's refresh time as month-day hour:minute, for example "03-07 18:05".
     */
    private DateFormat df;
    /**
     * Page number of the last requested result page, 1-based. The load-more path increments it
     * before building its URL and decrements it on a null or unparsable reply, so the next attempt
     * asks for the same page again.
     */
    private int currentPage = 1;

    /**
     * Backing data of restAdapter. The first-page callback replaces it with a new list and
     * load-more appends to it; the adapter always reads this field, so it sees either one.
     */
    private List<Restaurant> restaurants = new ArrayList<Restaurant>();
    private RestaurantsAdapter restAdapter;
    private Bitmap defaultRestImage;
    private Bitmap defaultAvatar;
    private Bitmap defaultmanAvatar;
    private Bitmap defaultfamanAvatar;
    String keyword;
    private double lat;
    private double lng;

    /**
     * Degrees-to-radians factor, approximately pi/180; for example 30 degrees times 0.017453 gives
     * about 0.5236 rad.
     */
    private final double D2R = 0.017453;
    /** 椭球长半轴a */
    private final double semiMajorAxis = 6378137.0;
    /** 椭球第二偏心率平方 */
    private final double eccentricitySquared = 0.006739496742337;

    /**
     * Wires the back button to log an analytics event and finish. init() runs after setContentView
     * because it looks up views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_search_result);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(RestSearchResultActivity.this, "keyword_search_result_back");
                finish();
            }
        });
        init();
    }

    private void init() {

        // getExtras() returns null when the intent carries no extras, so the starting intent must
        // supply a "keyword" string or this line throws.
        keyword = getIntent().getExtras().getString("keyword");
        restAdapter = new RestaurantsAdapter();
        // Default bitmaps are loaded only when still null, so a repeated init() keeps the ones
        // already held.
        if (defaultRestImage == null)
            defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
        if (defaultAvatar == null)
            defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
        if (defaultmanAvatar == null)
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        if (defaultfamanAvatar == null)
            defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);

        cQuery.id(R.id.txtKeyword).text("当前搜索：" + keyword);
        df = new SimpleDateFormat("MM-dd HH:mm");
        ((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
        ((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullRefreshEnable(false);
        ((XListView) cQuery.id(R.id.lvDiscover).getView()).setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {

                // Advances to the next page before the request; the failure branches below undo
                // this.
                currentPage++;
                // The auth_token parameter is added only when a user is logged in. The keyword is
                // URL-encoded so spaces and non-ASCII characters survive the query string.
                String url = ResourceTaker.getpoisuggestions() + "?city_code="
                        + (ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchRestcode) ? ResourceTaker.MY_LOCATION.cityCode : ResourceTaker.searchRestcode)
                        + "&keyword=" + Uri.encode(keyword) + "&page=" + currentPage + "&poi_details=1"
                        + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
                // The regex replaces everything after "auth_token=" up to the next '&' with "***"
                // in the logged copy; the request itself still uses the real URL.
                Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
                cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {

                        if (object != null) {
                            try {
                                // A result_code other than 1 leaves the list unchanged and does
                                // not roll back currentPage, so the next load-more skips that
                                // page.
                                if (object.getInt("result_code") == 1) {
                                    List<Restaurant> newRests = new ResourceTaker(RestSearchResultActivity.this).getRestaurantInList(object);
                                    restaurants.addAll(newRests);
                                    // A page shorter than 15 entries is taken as the last one, so
                                    // further pull-to-load is switched off; for example, 12
                                    // results disable it.
                                    if (newRests.size() < 15) {
                                        ((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
                                    }
                                    restAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                currentPage--;
                                new CustomPopupNoButton(RestSearchResultActivity.this).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);

                            }
                        } else {
                            currentPage--;
                            new CustomPopupNoButton(RestSearchResultActivity.this).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);

                        }
                        ((XListView) cQuery.id(R.id.lvDiscover).getView()).stopLoadMore();
                    }
                });
            }
        });
        cQuery.id(R.id.lvDiscover).adapter(restAdapter);
        cQuery.id(R.id.lvDiscover).itemClicked(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MobclickAgent.onEvent(RestSearchResultActivity.this, "keyword_search_result_item_select");
                // The item position is shifted down by one before indexing restaurants, so
                // position 1 opens the first restaurant's poiId.
                startActivity(new Intent(RestSearchResultActivity.this, RestaurantActivity.class).putExtra("poi", restaurants.get(position - 1).poiId));
            }
        });
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        // The loading dialog stays up until the first-page callback hides it, whatever the
        // outcome.
        showLoadingDialog();
        currentPage = 1;
        String url = ResourceTaker.getpoisuggestions() + "?city_code="
                + (ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchRestcode) ? ResourceTaker.MY_LOCATION.cityCode : ResourceTaker.searchRestcode)
                + "&keyword=" + Uri.encode(keyword) + "&page=" + currentPage + "&poi_details=1"
                + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
        Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                hideLoadingDialog();
                if (object != null) {
                    try {
                        if (object.getInt("result_code") == 1) {
                            // Replaces the list wholesale rather than appending, since this is
                            // page 1.
                            restaurants = new ResourceTaker(RestSearchResultActivity.this).getRestaurantInList(object);
                            Log.i(getClass().getName(), "posts size " + restaurants.size());
                            // A full page of 15 or more enables load-more; anything shorter means
                            // no further pages are requested.
                            if (restaurants.size() < 15)
                                ((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
                            else
                                ((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(true);
                            ((XListView) cQuery.id(R.id.lvDiscover).getView()).setRefreshTime(df.format(new Date()));

                            // An empty result, like a null reply or a JSON error below, ends the
                            // screen with result code 208 for the caller. A result_code other than
                            // 1 falls through and leaves the screen open with an empty list.
                            if (restaurants.size() == 0) {
                                setResult(208);
                                finish();
                            } else {
                                restAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setResult(208);
                        finish();
                    }

                } else {

                    setResult(208);
                    finish();
                }
                ((XListView) cQuery.id(R.id.lvDiscover).getView()).stopRefresh();
            }
        });

    }

    /**
     * Returns the distance in metres between targetLocation and the given point. Identical
     * coordinates return 0 early, which also avoids dividing by sin(z) = 0 below. Otherwise z is
     * the haversine central angle, and Rm and Rn are the meridian and prime-vertical radii at the
     * mean latitude. R blends them by the azimuth alpha, and S = z * R. Example: from (0,0) to
     * (1,0) gives dltL = 0, so alpha = 0 and R = Rm ≈ 6,335,151 m; z = 0.017453 rad, so S ≈
     * 110,567 m.
     */
    private double getDistance(Location targetLocation, double latitude, double longitude) {

        if (targetLocation.lat == latitude && targetLocation.lon == longitude)
            return 0;
        else {
            double L = semiMajorAxis;
            double J = eccentricitySquared;

            double dltL = (targetLocation.lon - longitude) * D2R;
            double dltB = (targetLocation.lat - latitude) * D2R;
            double totalBm = (targetLocation.lat + latitude) / 2 * D2R;
            double temp = 1 - J * (Math.pow(Math.sin(totalBm), 2));

            double Rm = L * (1 - J) / (Math.pow(temp, 1.5));
            double Rn = L / (Math.sqrt(1 - J * (Math.sin(totalBm) * Math.sin(totalBm))));
            double z = 2.0 * Math.asin(Math.sqrt(Math.pow(Math.sin(dltB / 2.0), 2.0) + (Math.cos(D2R * latitude) * Math.cos(targetLocation.lat * D2R) * Math.pow(Math.sin(dltL / 2.0), 2))));

            double alpha = Math.cos(D2R * latitude) * Math.sin(dltL) * 1 / (Math.sin(z));

            alpha = Math.asin(alpha);
            double R = Rn * Rm / (Rm * Math.pow(Math.sin(alpha), 2) + Rn * Math.pow(Math.cos(alpha), 2));

            double S = (z * R);// 获得距离

            return S;
        }
    }

    /**
     * Adapts the outer restaurants list to the XListView; every call reads the current field
     * value.
     */
    class RestaurantsAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return restaurants.size();
        }

        @Override
        public Object getItem(int position) {

            return restaurants.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Uses the position as the id, so ids are not stable across list replacement.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ResturantsViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag, avoiding repeated findViewById
            // calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_restaurant_discover, null, false);
                viewHolder = new ResturantsViewHolder();

                viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.txtTime = (TextView) convertView.findViewById(R.id.txtOpenTime);
                viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
                viewHolder.txtArea = (TextView) convertView.findViewById(R.id.txtArea);
                viewHolder.txtTag1 = (TextView) convertView.findViewById(R.id.txtTag1);
                viewHolder.txtTag2 = (TextView) convertView.findViewById(R.id.txtTag2);
                viewHolder.txtTag3 = (TextView) convertView.findViewById(R.id.txtTag3);
                viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
                viewHolder.layout_friend = (LinearLayout) convertView.findViewById(R.id.layout_friendeat);
                viewHolder.txtFriendname = (TextView) convertView.findViewById(R.id.text_friend_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ResturantsViewHolder) convertView.getTag();
            }
            // Rebinding aQuery to this row makes the later id(R.id.…) lookups, such as txt_collect
            // and image_friend, search within this row only.
            aQuery = new AQuery(convertView);

            Restaurant rest = restaurants.get(position);
            String url = rest.url;
            // The "!300" suffix is appended only to URLs containing both "http" and "upaiyun";
            // other URLs are used unchanged.
            if (url.contains("http") && url.contains("upaiyun"))
                url += "!300";

            // An empty URL shows the default photo directly. Otherwise the image loads with memory
            // and file caching, and defaultRestImage is shown as the preset until the download
            // fades in.
            if (url.equals("")) {
                aQuery.id(viewHolder.imgPhoto).image(defaultRestImage);
            } else {

                aQuery.id(viewHolder.imgPhoto).image(url, true, true, 0, 0, defaultRestImage, AQuery.FADE_IN_NETWORK);

            }

            aQuery.id(viewHolder.txtName).text(rest.name);
            aQuery.id(viewHolder.txtTime).text(rest.businessHours);
            aQuery.id(viewHolder.txtPrice).text(rest.priceRange);
            aQuery.id(viewHolder.txtArea).text(rest.area);

            // Without a friend avatar the friend row is hidden and the collect-count row is shown
            // instead.
            if (rest.friend_acatar.equals("")) {
                aQuery.id(viewHolder.layout_friend).gone();

                String value = "有" + rest.collectct_count + "人收藏";
                // The span covers exactly the digits of the count: for "有12人收藏" the length is 2,
                // so characters 1 to 3 ("12") turn orange.
                int collectvalue = rest.collectct_count.toString().length();
                SpannableString sp = new SpannableString(value);
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff9c00"));
                sp.setSpan(span, 1, collectvalue + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                aQuery.id(R.id.txt_collect).text(sp);
                aQuery.id(R.id.layout_collonct).visible();
            } else {
                aQuery.id(viewHolder.layout_friend).visible();
                aQuery.id(R.id.layout_collonct).gone();

                aQuery.id(viewHolder.layout_friend).visible();
                // The avatar is a square of screen width / 17 with a right margin scaled from a
                // 720-pixel baseline. On a 1080-pixel-wide screen that gives 63 px and a 15 px
                // margin.
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();

                ImageView imgView = aQuery.id(R.id.image_friend).getImageView();
                AQuery imgAQuery = new AQuery(imgView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 17, width / 17);
                params.setMargins(0, 0, (int) (10.0f * (width / 720f)),0);
                imgView.setPadding(1, 1, 1, 1);
                imgView.setLayoutParams(params);

                String avatarUrl = rest.friend_acatar;
                // An avatar URL ending in "/0" has the 0 replaced by "64", for example ".../0"
                // becomes ".../64". Otherwise a URL containing "upyun" gets "!64" appended.
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "64";
                } else if (avatarUrl.contains("upyun")) {
                    avatarUrl += "!64";
                }
                ImageOptions option = new ImageOptions();
                option.round = 32;
                option.targetWidth = 64;
                option.preset = defaultAvatar;
                option.animation = AQuery.FADE_IN_NETWORK;
                if (avatarUrl != null && !avatarUrl.trim().equals("") && !avatarUrl.trim().equals("http://!64"))
                    imgAQuery.image(avatarUrl, option);
                else
                    imgAQuery.image(defaultAvatar);
                // friend_Id must be numeric, since Integer.parseInt throws on anything else. A
                // non-empty stored remark is shown in place of the friend's nickname.
                String remakvale = new ResourceTaker(RestSearchResultActivity.this).checkUsersRemark(Integer.parseInt(rest.friend_Id));
                if (remakvale == null || remakvale.equals(""))
                    aQuery.id(viewHolder.txtFriendname).text(rest.friend_nickname);
                else
                    aQuery.id(viewHolder.txtFriendname).text(remakvale);

            }

            // Distance is measured from the shared MY_LOCATION to the restaurant's coordinates.
            double distance = getDistance(ResourceTaker.MY_LOCATION, rest.lat, rest.lng);

            // Under 1000 m shows truncated metres, for example 850.7 becomes "850m". Above 10 km
            // shows rounded kilometres, for example 12,345 m becomes "12". Anything between,
            // including exactly 10,000 m, shows one decimal, for example 2,345 m becomes "2.3" and
            // 10,000 m becomes "10.0".
            if (distance < 1000)
                aQuery.id(viewHolder.txtDistance).text((int) distance + "m");
            else if (distance / 1000 > 10)
                aQuery.id(viewHolder.txtDistance).text(Math.round(distance / 1000) + " " + getString(R.string.circle_distance_km));
            else {
                DecimalFormat df = new DecimalFormat("#.0");

                aQuery.id(viewHolder.txtDistance).text(df.format(distance / 1000) + " " + getString(R.string.circle_distance_km));

            }

            return convertView;
        }

    }

    /**
     * Caches one row's child views so getView can rebind recycled rows without looking them up
     * again.
     */
    class ResturantsViewHolder {

        LinearLayout layout_acatar;
        LinearLayout layout_friend;
        LinearLayout layout_price;
        TextView txtFriendname;
        ImageView imgPhoto;
        TextView txtName;
        TextView txtTime;
        TextView txtPrice;
        TextView txtArea;
        TextView txtTag1;
        TextView txtTag2;
        TextView txtTag3;
        TextView txtDistance;
    }

}
