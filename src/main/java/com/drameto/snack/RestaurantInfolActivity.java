/*
 * Shows a restaurant's detail screen: the Restaurant passed in the intent fills the labels, its
 * phone numbers become call actions, its tags become colored buttons that open posts, and an AMap
 * view is centered on it. init runs once from onCreate, after the MapView has received onCreate,
 * and also scans installed packages to build navis, the list of supported navigation apps. Picking
 * an entry in the navigation chooser sets currentNaviType. If no own position is cached, a
 * one-shot location request first stores the destination in currentNaviLat/currentNaviLon, and
 * mListener later calls openMapApp, which launches the chosen app by intent. The MapView gets
 * onCreate, onResume, onPause and onDestroy from the matching activity callbacks.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.LineBreakLayout;
import com.umeng.analytics.MobclickAgent;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RestaurantInfolActivity extends _AbstractActivity {
    private Restaurant restaurant;

    /**
     * Navigation apps found installed by init, in the order the package manager lists them;
     * catchLoacation checks it for emptiness and ListDialogAdapter draws one row per entry.
     */
    private List<ThirdPartyNavi> navis = new ArrayList<ThirdPartyNavi>();

    private MapView mapView;
    private AMap aMap;

    private LocationManagerProxy mAMapLocationManager;

    /**
     * Type code of the app picked in the chooser, read by openMapApp to choose its branch; it is
     * set before any location request so the deferred call from mListener uses it too.
     */
    private int currentNaviType = 1;

    /**
     * Destination kept while a location fix is pending, because mListener receives only the
     * location; both values are set right before the request is made, so the 1.0 start values are
     * not the ones openMapApp reads.
     */
    private double currentNaviLat = 1.0d;
    private double currentNaviLon = 1.0d;
    private String phone;
    /**
     * restaurant.phone split on commas, whitespace runs and ASCII or full-width semicolons; its
     * length decides between a direct call and the phone chooser, and PhoneListAdapter shows one
     * row per element.
     */
    private String[] phonels;

    private CustomPopupList phoneListDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infodetial);

        // The MapView must get onCreate with the saved state before init calls getMap and moves
        // the camera.
        mapView = (MapView) findViewById(R.id.location_map);
        mapView.onCreate(savedInstanceState);
        init();

    }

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
    /**
     * Navigation chooser created by catchLoacation; rows from ListDialogAdapter dismiss it after a
     * click, so they rely on it having been assigned.
     */
    private CustomPopupList listDialog;
    private void init() {
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The caller must pass a Restaurant under "restaurant"; every label below reads it
        // directly, so without it the next line throws a NullPointerException.
        restaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");
		cQuery.id(R.id.text_restname).text(restaurant.name);
        // The map area and the address label both open the location screen with the same
        // restaurant.
        cQuery.id(R.id.location_view).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RestaurantInfolActivity.this,RestauranLocationActivity.class).putExtra("restaurant",restaurant));
            }
        });


        cQuery.id(R.id.dish_shop_add).text("地址 : "+restaurant.address).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RestaurantInfolActivity.this,RestauranLocationActivity.class).putExtra("restaurant",restaurant));
            }
        });
        // Example: "123;456" yields {"123","456"}, while " 123" yields {"", "123"} because a
        // leading separator leaves an empty first element.
        phonels=restaurant.phone.split("\\,|\\s+|\\;|\\；");
        // A phone value of "-" means none: only otherwise is the phone icon shown and the label
        // made tappable.
        if(!restaurant.phone.trim().equals("-"))
        {
            cQuery.id(R.id.phoneicon).visible();
        cQuery.id(R.id.dish_shop_tel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(RestaurantInfolActivity.this, "rest_detail_info_phone_call");
                // Several numbers open a chooser built on PhoneListAdapter; a single one is dialed
                // directly with the raw phone string.
                if(phonels.length>1)
                    {
                    phoneListDialog =new CustomPopupList(RestaurantInfolActivity.this).title("电话").adapter(new PhoneListAdapter());;
                    phoneListDialog.show();
                    }
                else {
                Intent intent=new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + restaurant.phone));
                startActivity(intent);
                }
            }

        });
        }
        // With a separator present only the first split element is shown, and a dash replaces it
        // when it is empty, as for input starting with a separator; otherwise the whole string is
        // shown.
        if(restaurant.phone.contains(",")||restaurant.phone.contains(" ")||restaurant.phone.contains(";"))
        {
            phone=phonels[0];
        if(phone.equals(""))
        {
        	cQuery.id(R.id.dish_shop_tel).text("电话 :  - ");
        }
        else
        {
        	cQuery.id(R.id.dish_shop_tel).text("电话 : "+phone);
        }
         }
        else
         {
        	 	cQuery.id(R.id.dish_shop_tel).text("电话 : "+restaurant.phone);	
        	 	phone=restaurant.phone;
        	    }
        // Each tag becomes a TextView in the line-wrapping container; removeAllViews clears
        // earlier buttons so a repeated run does not stack them.
        if(restaurant.tags!=null&&restaurant.tags.size()!=0)
        {
        	cQuery.id(R.id.layout_tag).visibility(View.VISIBLE);
        	LineBreakLayout btnlayout=	(LineBreakLayout)cQuery.id(R.id.btn_layout).getView();
        	btnlayout.removeAllViews();
        	// a cycles 0, 1, 2, 0, so fills rotate per tag: tags 0 and 3 get #ffc06f, tags 1 and 4
        	// get #f99183, tags 2 and 5 get #7ed9fa, all with the same corner radius and
        	// zero-width stroke.
        	int a=0;
          for(int i=0;i<restaurant.tags.size();i++)
         {
         	GradientDrawable gd = new GradientDrawable();
            if(a==0)
         	{
                int strokeWidth = 0; // 边框宽度
                int roundRadius = 35; // 圆角半径
                int strokeColor = Color.parseColor("#FFFFFF");//边框颜色
                int fillColor =Color.parseColor("#ffc06f");;//内部填充颜色
            gd.setColor(fillColor);
         	gd.setCornerRadius(roundRadius);
         	gd.setStroke(strokeWidth, strokeColor);
         	a++;
         	}
         	else if(a==1)
         	{
                         int strokeWidth = 0; // 边框宽度
                    int roundRadius = 35; // 圆角半径
                    int strokeColor = Color.parseColor("#FFFFFF");//边框颜色
                    int fillColor =Color.parseColor("#f99183");//内部填充颜色
            gd.setColor(fillColor);
         	gd.setCornerRadius(roundRadius);
         	gd.setStroke(strokeWidth, strokeColor);
         	a++;
         	}
         	else if(a==2)
         	{
                 int strokeWidth = 0; // 边框宽度
            int roundRadius = 35; // 圆角半径
            int strokeColor = Color.parseColor("#FFFFFF");//边框颜色
            int fillColor =Color.parseColor("#7ed9fa");//内部填充颜色
         	gd.setColor(fillColor);
         	gd.setCornerRadius(roundRadius);
         	gd.setStroke(strokeWidth, strokeColor);
         	a=0;
         	}
        	
            TextView tagbtn=new TextView(this);
            tagbtn.setText(restaurant.tags.get(i).desc);
            tagbtn.setPadding(20, 10, 20, 10);
            tagbtn.setTextColor(Color.WHITE);
            // The loop counter changes each pass, so the listener cannot capture it; h is an
            // effectively final copy that lets each button open the post of its own tag's cardId.
            int h=i;
            tagbtn.setBackgroundDrawable(gd);
            tagbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(RestaurantInfolActivity.this, "rest_detail_tag");
					startActivity(new Intent(RestaurantInfolActivity.this,PostDetailActivity.class).putExtra("card_id",restaurant.tags.get(h).cardId));
				 
				}
			});
            btnlayout.addView(tagbtn);
         }
        }
        else
        {
        	// Null or empty tags hide the whole tag section.
        	cQuery.id(R.id.layout_tag).visibility(View.GONE);
        }
       
     
        cQuery.id(R.id.dish_shop_time).text("营业时间 : "+restaurant.businessHours);
        // A price range of "0 - 0" or " - " counts as unknown and is shown as a dash.
        if(restaurant.priceRange.equals("0 - 0")||restaurant.priceRange.equals(" - "))
        {
        	cQuery.id(R.id.dish_shop_price).text("价格 :  - ");
        }
        else
        {
        	cQuery.id(R.id.dish_shop_price).text("价格 : "+restaurant.priceRange);
        }
        cQuery.id(R.id.dish_shop_drive).text("停车 : "+restaurant.parkingInfo);
        cQuery.id(R.id.dish_shop_pushcard).text("刷卡 : "+restaurant.cardSupported);
        cQuery.id(R.id.dish_shop_wifi).text("wifi : "+restaurant.wifi);
        cQuery.id(R.id.dish_shop_takeaway).text("外送 : "+restaurant.deliverySupported);
        cQuery.id(R.id.dish_shop_book).text("预约 : "+restaurant.bookingInfo);
        // getMap runs only when aMap is unset; the camera is zoomed to 16, then animated to the
        // restaurant's lat/lng, with the custom location icon and no zoom buttons.
        if(aMap == null){
            aMap = mapView.getMap();
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        MyLocationStyle style = new MyLocationStyle();
        style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark));
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationStyle(style);
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(restaurant.lat,restaurant.lng)));

        // 查找手机上已安装的地图软件
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        // Cleared first so the list reflects only this scan. Each known package adds one entry
        // whose type matches a branch in openMapApp (1, 2 or 3), so apps that are not installed
        // are never offered.
        navis.clear();
        if (packageInfos != null) {
            for(int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                if (packName.equals("com.baidu.BaiduMap")) {
                    ThirdPartyNavi navi = new ThirdPartyNavi();
                    navi.appName = getString(R.string.post_detail_map_baidu);
                    navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
                    navi.lat = restaurant.lat;
                    navi.lon = restaurant.lng;
                    navi.type = 1;
                    navis.add(navi);
                }
                if (packName.equals("com.autonavi.minimap")) {
                    ThirdPartyNavi navi = new ThirdPartyNavi();
                    navi.appName = getString(R.string.post_detail_map_gaode);
                    navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
                    navi.lat = restaurant.lat;
                    navi.lon = restaurant.lng;
                    navi.type = 2;
                    navis.add(navi);
                }
                if (packName.equals("com.google.android.apps.maps")) {
                    ThirdPartyNavi navi = new ThirdPartyNavi();
                    navi.appName = getString(R.string.post_d4etail_map_google);
                    navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
                    navi.lat = restaurant.lat;
                    navi.lon = restaurant.lng;
                    navi.type = 3;
                    navis.add(navi);
                }
            }
        }
    }

    /**
     * Opens the navigation chooser; when navis is empty it shows a one-button notice with an empty
     * click handler instead, so nothing else happens.
     */
    private void catchLoacation() {
        if(navis.size() == 0){
            new CustomPopupDialog(this).setContent(getString(R.string.post_detail_no_navi_app))
                    .setFirstButton(R.string.text_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
            return;
        }
        listDialog =new CustomPopupList(this).title(getString(R.string.post_detail_choose_navigation)).adapter(new ListDialogAdapter());
        listDialog.show();
    }

    /**
     * Launches the app named by currentNaviType toward lat/lon. The first branch reads
     * ResourceTaker.MY_LOCATION, so callers must make sure it is set, as ListDialogAdapter and
     * mListener do.
     */
    private void openMapApp(final double lat, final double lon) {
        MobclickAgent.onEvent(RestaurantInfolActivity.this, "rest_detail_info_map_navigation");
        if(currentNaviType == 1) { // 百度
            // 调用接口把高德坐标转为百度坐标
            String url = "http://api.map.baidu.com/ag/coord/convert?from=2&to=4&x="
                    + ResourceTaker.MY_LOCATION.lon + "," + lon
                    + "&y=" + ResourceTaker.MY_LOCATION.lat + "," + lat
                    + "&mode=1";
            // One request converts both the user's position and the destination: x carries the two
            // longitudes and y the two latitudes, comma-separated, and the loading dialog stays up
            // until the callback.
            showLoadingDialog();
            Log.i(this.getLocalClassName(), url);
            cQuery.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>(){
                @Override
                public void callback(String url, JSONArray object, AjaxStatus status) {
                    hideLoadingDialog();
                    // Element 0 of the reply is the origin and element 1 the destination; each x
                    // and y arrives Base64-encoded, is decoded to text and placed as
                    // latitude,longitude (y then x). A null reply only hides the dialog, and parse
                    // or URI errors are printed with no app started.
                    if(object != null){
                        Log.i(this.getClass().getName(), object.toString());
                        try {
                            byte[] decodedBytesMyX = Base64.decode(object.getJSONObject(0).getString("x"), Base64.DEFAULT);
                            byte[] decodedBytesMyY = Base64.decode(object.getJSONObject(0).getString("y"), Base64.DEFAULT);
                            byte[] decodedBytesDeX = Base64.decode(object.getJSONObject(1).getString("x"), Base64.DEFAULT);
                            byte[] decodedBytesDeY = Base64.decode(object.getJSONObject(1).getString("y"), Base64.DEFAULT);

                            Intent intent = Intent.getIntent("intent://map/direction?origin="
                                    + new String(decodedBytesMyY) + "," + new String(decodedBytesMyX)
                                    + "&destination="
                                    + new String(decodedBytesDeY) + ","
                                    + new String(decodedBytesDeX)
                                    + "&mode=driving&region="
                                    + ResourceTaker.MY_LOCATION.cityName + "&src="
                                    + getString(R.string.app_name) + "|" + getString(R.string.app_name)
                                    + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                            startActivity(intent);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (currentNaviType == 2) { // 高德
            // The AMap app gets lat/lon unconverted, and setPackage limits the intent to that app.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("androidamap://navi?sourceApplication=" + getString(R.string.app_name)
                    + "&lat=" + lat + "&lon=" + lon + "&dev=1&style=2"));
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        } else if (currentNaviType == 3) {
            // No package is set, so the system picks whichever app handles the google.navigation
            // scheme.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + lat + ","
                            + lon));
            startActivity(intent);
        }
    }

    /**
     * One-shot listener: the first callback unregisters and destroys the manager and nulls it so
     * the next request builds a new one, then caches the fix and resumes the navigation that was
     * waiting for it.
     */
    private AMapLocationListener mListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if(mAMapLocationManager != null){
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            hideLoadingDialog();
            // Without a fix the pending navigation is dropped and MY_LOCATION stays unset, so the
            // next choice requests a location again.
            if (aMapLocation == null) {
                return;
            }
            com.drameto.snack.db.Location currentLoc = new com.drameto.snack.db.Location();
            currentLoc.lat = aMapLocation.getLatitude();
            currentLoc.lon = aMapLocation.getLongitude();
            currentLoc.cityName = aMapLocation.getCity();
            // The city code is looked up from the city name the fix reports.
            currentLoc.cityCode = new ResourceTaker(RestaurantInfolActivity.this).searchCityCode(currentLoc.cityName);
            ResourceTaker.MY_LOCATION = currentLoc;
            // LOCATION is filled only when empty, so a location set elsewhere is kept, while
            // MY_LOCATION always takes the new fix.
            if(ResourceTaker.LOCATION == null)
                ResourceTaker.LOCATION = currentLoc;

            // The destination saved before the request is used here, since the callback does not
            // carry it.
            openMapApp(currentNaviLat, currentNaviLon);
        }

        // The remaining callbacks are empty; only AMapLocation updates are handled.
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
     * One installed navigation app: label and icon for its chooser row, destination coordinates
     * copied from the restaurant, and the type code that openMapApp branches on.
     */
    class ThirdPartyNavi {
        public String appName;
        public Drawable appIcon;
        public double lat;
        public double lon;
        public int type = 1; // 1 baidu 2 gaode 3 google
    }

    /**
     * Feeds the navigation chooser straight from navis; each row is built fresh and no item
     * objects are returned.
     */
    class ListDialogAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return navis.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ThirdPartyNavi navi = navis.get(i);
            TextView tv = new TextView(RestaurantInfolActivity.this);
            tv.setText(navi.appName);
            tv.setCompoundDrawablesWithIntrinsicBounds(navi.appIcon, null, null, null);
            tv.setCompoundDrawablePadding(30);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The type is saved first because openMapApp reads it whether called now or
                    // later from mListener. Without a cached own position the navigation is
                    // deferred until the fix arrives; the chooser is dismissed either way.
                    currentNaviType = navi.type;
                    if(ResourceTaker.MY_LOCATION == null)
                    {
                        // A manager left from a request that has not yet answered is reused rather
                        // than replaced.
                        if(mAMapLocationManager == null)
                            mAMapLocationManager = LocationManagerProxy.getInstance(RestaurantInfolActivity.this);
                        currentNaviLat = navi.lat;
                        currentNaviLon = navi.lon;
                        showGPSLoadingDialog();
                        mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
                    }
                    else
                        openMapApp(navi.lat, navi.lon);
                    listDialog.dismiss();
                }
            });
            return tv;
        }
    }
    /**
     * Rows for the phone chooser, one per element of phonels, trimmed both for display and for
     * dialing.
     */
    class PhoneListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return phonels.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView tv = new TextView(RestaurantInfolActivity.this);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            tv.setText(phonels[i].toString().trim());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chooser is dismissed before the call intent starts.
                    phoneListDialog.dismiss();
                    Intent intent=new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + phonels[i].toString().trim()));
                    startActivity(intent);
                }
            });
            return tv;
        }
    }
}
