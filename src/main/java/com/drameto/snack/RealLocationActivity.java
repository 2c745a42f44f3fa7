/*
 * Shows, on a map, where the people in one appointment are in real time, and which of them have
 * not shared a position yet. Each cycle takes a single location fix and sends it to the
 * appointment-position endpoint. It then redraws one avatar marker per returned position, with a
 * name label, and lists the confirmed users who sent no position. After each response, a
 * background thread sleeps for the appointment's frequency and then starts the next fix, until the
 * activity is destroyed. Tapping a user marker asks the route service for a bus route to the
 * destination, then a drive route, then a walk route, and shows the estimated time in a popup;
 * tapping the destination marker opens the restaurant screen.
 */
package com.drameto.snack;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.data.User;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.HorizontalListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the map's location source and as its marker-click listener, so marker taps come to
 * onMarkerClick. The activate and deactivate callbacks are left empty.
 */
public class RealLocationActivity extends _AbstractActivity implements LocationSource, AMap.OnMarkerClickListener {

    /**
     * Needs the activity lifecycle forwarded to it (onCreate, onResume, onPause, onDestroy), which
     * the lifecycle overrides below do.
     */
    private MapView mapView;
    private AMap aMap;
    private GeocodeSearch geocoderSearch;
    /**
     * Route searcher shared by the marker-click handler and the route callbacks; each fallback
     * query (drive, then walk) goes through this same instance.
     */
    private RouteSearch georouteSearch;

    /**
     * Horizontal strip of avatars for users who have not shared a position; its data comes from
     * the users list through UserAdapter.
     */
    HorizontalListView userlist;
    UserAdapter userAd;
    /**
     * Screen width in pixels, read in init; used for getCost span sizes and, through imgRating,
     * for marker label layout.
     */
    int screenWidth;
    /**
     * Scale factor relative to a 720-pixel-wide screen; for example, a 1080-pixel screen gives
     * 1.5, so the 25-unit label text becomes 37.5 pixels.
     */
    float imgRating;
    /**
     * Reassigned with a new Paint on every createPoint call; it is not kept between markers.
     */
    Paint paint;
    /**
     * Collects every user point and the destination so the camera can fit them. It is created once
     * in setmap and not reset, so the bounds grow to cover every point included since the activity
     * started.
     */
    LatLngBounds.Builder builder;
    /**
     * Marker for the appointment destination; onMarkerClick recognises it by comparing coordinates
     * with date.lat and date.lng.
     */
    Marker destinationMarker;
    /**
     * Appointment publisher passed in the intent; it may be null, and every use below checks for
     * that.
     */
    private User postuser;
    /**
     * Set when a response contains a user id that was not in olderusers. It makes UpdateUserPoint
     * move the camera and roll the id sets, so the camera only refits when someone new starts
     * sharing.
     */
    private boolean ishasnew = false;

    /**
     * Users who appear in useravartmap after a response, meaning they sent no position; this is
     * the data shown by UserAdapter.
     */
    ArrayList<User> users = new ArrayList<>();
    /**
     * Pointed at date.confirmlist inside UpdateUserPoint and used only for nickname lookup there.
     */
    ArrayList<User> usersnick = new ArrayList<>();
    /**
     * The publisher (when present) followed by every confirmed user, rebuilt on each init. The
     * route callbacks use it to find the avatar and nickname for a tapped marker's user id.
     */
    ArrayList<User> usermarker = new ArrayList<>();

    /**
     * Latest position per user id from the most recent successful response; cleared and refilled
     * each time.
     */
    HashMap<Integer, UserLocation> HashUsers = new HashMap<>();
    HashMap<Integer, RouteSearch.FromAndTo> DistanceHash = new HashMap<>();
    HashMap<Integer, Long> timamap = new HashMap<>();
    /**
     * Map from user id to the marker currently drawn for that user. The route callbacks walk it to
     * find which user a route's start point belongs to.
     */
    HashMap<Integer, Marker> markmap = new HashMap<>();
    /**
     * Starts each response as every confirmed user plus the publisher, keyed by id. Ids that come
     * back with a position are removed, so what remains are the users without a shared position.
     */
    HashMap<Integer, User> useravartmap = new HashMap<>();
    /**
     * User ids from the last round that reached the camera-update step; compared with newusers to
     * detect people who have just started sharing.
     */
    HashMap<Integer, UserLocation> olderusers = new HashMap<>();
    /**
     * User ids collected in the current response; merged into olderusers once the camera decision
     * has been made.
     */
    HashMap<Integer, UserLocation> newusers = new HashMap<>();

    /**
     * Replaced in onCreate by the appointment passed in the intent; setmap and every server
     * request read from it.
     */
    public DateDetail date = new DateDetail();

    /**
     * Degrees-to-radians factor for getDistance, close to pi/180.
     */
    private final double D2R = 0.017453;
    // the geometric constants
    private final double equatorialRadius = 6378137;
    /**
     * Used with equatorialRadius in getDistance to compute the meridian and prime-vertical radii
     * of curvature.
     */
    private final double eccentricitySquared = 0.006739496742337;

    /**
     * Static, so a single manager is shared by every instance of this activity. Each fix, the
     * timeout, back-navigation and onDestroy each release it and set it to null, and
     * refreshLocation creates it again when it is null.
     */
    public static LocationManagerProxy mAMapLocationManager;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; onDestroy clears it to drop a pending location timeout.
     */
    private Handler handler = new Handler();
    /**
     * Sleeping thread that triggers the next refresh. A new one replaces the previous one after
     * each server response.
     */
    private Thread poller;
    /**
     * Set in onDestroy so that a response arriving afterwards does not start another polling
     * thread.
     */
    private boolean destroyed;

    /**
     * The map view must receive onCreate before getMap is called. The intent extras must be read
     * before setmap, because setmap centres the map and places the destination marker from
     * date.lat and date.lng.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_real_location);
        mapView = (MapView) findViewById(R.id.location_map);
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        date = (DateDetail) getIntent().getSerializableExtra("date");
        postuser = (User) getIntent().getSerializableExtra("user");
        georouteSearch = new RouteSearch(this);
        georouteSearch.setRouteSearchListener(geoListener);
        setmap();
        init();
    }

    /**
     * Colours and enlarges the digits of a string made by calculatTime. With hours, a 9-character
     * string such as "12小时05 分钟" gets spans on 0–2 (hour digits) and 4–6 (minute digits). A
     * shorter one such as "1小时05 分钟" gets spans on 0–1 and 3–5. Without hours, "05 分钟" gets 0–2.
     * The size is screenWidth*112/1080 in integer pixels, for example 112 on a 1080-pixel screen
     * and 74 on a 720-pixel screen.
     */
    private SpannableString getCost(String costvalue) {
        SpannableString sp = new SpannableString(costvalue);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ea5840"));
        AbsoluteSizeSpan spantext = new AbsoluteSizeSpan(screenWidth* 112/1080);

        // A separate span object is needed for the second range, because setting the same span
        // object again would move it instead of adding a second one.
        ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#ea5840"));
        AbsoluteSizeSpan spantext1 = new AbsoluteSizeSpan(screenWidth* 112/1080);
        if (costvalue.contains("小时")) {
            if (costvalue.length() == 9) {
                sp.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(span1, 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(spantext, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(spantext1, 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sp.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(span1, 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(spantext, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(spantext1, 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            sp.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(spantext, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sp;
    }

    /**
     * Splits a millisecond duration into whole hours and minutes and builds the hour part only
     * when hours are non-zero. The minutes are always two digits followed by a space and the
     * minute word. For example, 3,900,000 ms gives hour 1, minute 5, seconds 0, and returns "1小时05
     * 分钟". Seconds do not appear in the returned text. The output layout must match the character
     * positions that getCost expects.
     */
    private String calculatTime(long milliSecondTime) {

        long hour = milliSecondTime / (1000 * 60 * 60);
        long minute = (milliSecondTime - hour * 60 * 60 * 1000) / (1000 * 60);
        long seconds = (milliSecondTime - hour * 60 * 60 * 1000 - minute * 1000 * 60) / 1000;

        if (seconds >= 60) {
            seconds = seconds % 60;
            minute = minute + seconds / 60;
        }
        if (minute >= 60) {
            minute = minute % 60;
            hour = hour + minute / 60;
        }
        String sh = "";
        if (hour >= 10) {
            sh = String.valueOf(hour);
        }
        String sm;
        if (minute >= 10) {
            sm = String.valueOf(minute);

        } else {
            sm = "0" + String.valueOf(minute);
        }
        String ss;
        if (seconds >= 10) {
            ss = String.valueOf(seconds);
        }
        String time = "";
        if (hour != 0) {
            time += hour + "小时";
        }

        time += sm + " 分钟";
        return time;
    }

    /**
     * Runs init again on every resume. On first start this means init runs from both onCreate and
     * onResume; the second refreshLocation finds the manager already set, so it tears it down and
     * requests updates again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * The flag, handler clearing and thread interrupt together stop the refresh cycle. The
     * interrupt makes a sleeping poller throw InterruptedException, so it skips refreshLocation.
     * The static location manager is released so a late fix cannot call back into this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (poller != null)
            poller.interrupt();
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(mListener);
            mAMapLocationManager.destory();
            mAMapLocationManager = null;
        }
    }

    /**
     * Rebuilds usermarker, measures the screen, wires the popup background and back button, starts
     * a location fix when GPS is on (otherwise offers the settings screen), and recreates the
     * avatar-strip adapter. It runs from both onCreate and onResume.
     */
    private void init() {

        // Cleared first so repeated init calls do not add the publisher and confirmed users twice.
        usermarker.clear();
        if (postuser != null) {
            usermarker.add(postuser);
        }
        usermarker.addAll(date.confirmlist);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getWidth is the older API for the current width in pixels; both getCost and
        // createPoint depend on this value being set before they run.
        screenWidth = display.getWidth();
        imgRating = screenWidth / 720.0f;

        // Tapping the dimmed background hides both it and the user popup.
        cQuery.id(R.id.viewPopupBGshare).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cQuery.id(R.id.viewPopupBGshare).gone();
                cQuery.id(R.id.point_poup).gone();
            }
        });
        cQuery.id(R.id.btnBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the GPS provider is checked, so a device with just network location enabled still
        // gets the dialog. Location is not requested until the user fixes this and the activity
        // resumes.
        if (checkGpsStatus()) {
            refreshLocation();
        } else {
            new CustomPopupDialog(this)
                    .setContent("在设置中打开定位服务，允许夜夜确定位置")
                    .setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    })
                    .setSecondButton("去打开", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // open the location settings
                            Intent intent = new Intent();
                            // FLAG_ACTIVITY_NEW_TASK opens the settings screen as its own task.
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Some devices have no location-settings screen; the general settings
                            // screen is tried next, and a failure there is ignored.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // fall back to the general settings
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }).show();
        }


        // A new adapter is created on each init; later notifyDataSetChanged calls reach the
        // current one because userAd is reassigned here.
        userAd = new UserAdapter();
        userlist = (HorizontalListView) cQuery.id(R.id.users_list).getView();
        userlist.setAdapter(userAd);
    }

    /**
     * Returns true only when the GPS provider is enabled; network-based location is not
     * considered.
     */
    private boolean checkGpsStatus() {
        LocationManager locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //GPS状态
        return locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts a single-fix location request. If a manager already exists, it is released and this
     * method calls itself once; that second call then takes the null branch. The listener releases
     * the manager after the first fix, so updates do not continue between polling rounds.
     */
    public void refreshLocation() {
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // Requests updates from the "lbs" provider every 5 seconds or 10 metres. The listener
            // removes them after the first result.
            mAMapLocationManager.requestLocationUpdates("lbs", 5 * 1000L, 10F, mListener);
            // Fifteen seconds later, if no fix has ever been stored in ResourceTaker.LOCATION, the
            // request is cancelled and a dialog offers a retry. Once LOCATION has been set by any
            // earlier fix, this check passes even when the current request has not answered.
            handler.postDelayed(new Runnable() {
                //等待15秒查看定位状态
                @Override
                public void run() {

                    // Only the global first-fix slot is checked, not whether this particular
                    // request answered.
                    if (ResourceTaker.LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(mListener);
                            mAMapLocationManager.destory();
                            mAMapLocationManager = null;
                        }
                        try {
                            runOnUiThread(new Runnable() {  // UI thread
                                @Override
                                public void run() {
                                    new CustomPopupDialog(RealLocationActivity.this)
                                            .setContent("定位超时，点击重试！")
                                            .setFirstButton(getString(R.string.setting_logout_cancel),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                        }
                                                    })
                                            .setSecondButton("定位",
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            refreshLocation();
                                                        }
                                                    }).show();
                                }
                            });
                        } catch (Exception ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }, 15000);
        } else {
            // Releasing the old manager before recursing keeps only one request and one listener
            // registration active.
            mAMapLocationManager.removeUpdates(mListener);
            mAMapLocationManager.destory();
            mAMapLocationManager = null;
            refreshLocation();
        }

    }

    /**
     * Handles the AMap location callback; the platform Location overload and the provider
     * callbacks are left empty.
     */
    private AMapLocationListener mListener = new AMapLocationListener() {
        // Copies the fix into a Location record, looks up the city code by city name, and
        // publishes it to ResourceTaker. It then releases the manager and asks the server for
        // everyone's positions, which continues the polling cycle.
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Location location = new Location();
            location.lat = aMapLocation.getLatitude();
            location.lon = aMapLocation.getLongitude();
            location.cityName = aMapLocation.getCity();
            location.cityCode = new ResourceTaker(RealLocationActivity.this).searchCityCode(location.cityName);
            // LOCATION keeps only the first fix seen in the process, while MY_LOCATION is
            // overwritten by every fix.
            if (ResourceTaker.LOCATION == null) {
                ResourceTaker.LOCATION = location;
            }

            ResourceTaker.MY_LOCATION = location;
            // The manager is set to null even when it was already null, so the next
            // refreshLocation always creates a new one.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            //获取自己和所有人的位置
            getUsersLocation();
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
     * Sends the appointment id, this device's latest coordinates and the auth token to the
     * position endpoint. The response rebuilds the markers and the list of users without a shared
     * position. Whatever the outcome, the next polling thread is scheduled unless the activity has
     * been destroyed.
     */
    private void getUsersLocation() {
        // Reads ResourceTaker.MY_LOCATION, so this must only run after a fix has set it, as the
        // location listener does.
        String url = ResourceTaker.getAppointmentPosition() +
                "?appointment_id=" + date.dateId + "&lon=" + ResourceTaker.MY_LOCATION.lon + "&lat=" +
                ResourceTaker.MY_LOCATION.lat + "&auth_token=" + ResourceTaker.userInfo.authToken;
        // The log line is cut at the auth_token parameter so the token is not written to the log.
        Log.i(getLocalClassName(), "http= " + url.substring(0, url.indexOf("&auth_token=")));
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, final JSONObject object, AjaxStatus status) {
                try {
                    // A null response or any result_code other than 1 skips the update, but
                    // polling still continues below.
                    if (object != null) {
                        if (object.getInt("result_code") == 1) {
                            // Both maps are rebuilt from scratch each response, so users who stop
                            // sharing drop out of HashUsers.
                            HashUsers.clear();
                            useravartmap.clear();
                            // Seeds useravartmap with every confirmed user; entries are removed
                            // below as positions arrive.
                            for (int i = 0; i < date.confirmlist.size(); i++) {
                                User user = date.confirmlist.get(i);
                                useravartmap.put(user.id, user);
                            }
                            // The publisher is keyed by date.publisherId rather than postuser.id,
                            // so it can be matched against the position ids returned by the
                            // server.
                            if (postuser != null)
                                useravartmap.put(date.publisherId, postuser);
                            // Each element is expected to carry lat, lon and user_id. The JSON
                            // field lon is stored as lng.
                            JSONArray userarry = object.getJSONArray("positions");
                            for (int i = 0; i < userarry.length(); i++) {
                                // A malformed entry is skipped on its own, without aborting the
                                // rest of the array.
                                try {
                                    JSONObject userobj = userarry.getJSONObject(i);
                                    UserLocation ul = new UserLocation();
                                    ul.lat = userobj.getDouble("lat");
                                    ul.lng = userobj.getDouble("lon");
                                    ul.time = 0L;
                                    ul.userid = userobj.getInt("user_id");
                                    HashUsers.put(ul.userid, ul);
                                    // Anyone with a position is removed from the list of users who
                                    // have not shared.
                                    useravartmap.remove(ul.userid);
                                    // An empty olderusers means this is the first set of
                                    // positions, so every id counts as new and the camera will fit
                                    // them. Later, only an id missing from olderusers sets
                                    // ishasnew.
                                    if(olderusers.size()==0){
                                        newusers.put(ul.userid, ul);
                                        ishasnew = true;
                                    }else{
                                        newusers.put(ul.userid, ul);
                                        if(!olderusers.containsKey(ul.userid)){
                                            ishasnew = true;
                                        }
                                    }
                                } catch (Exception ie) {
                                }

                            }
                            // When nobody new appeared, the id sets are rolled here. Otherwise
                            // UpdateUserPoint rolls them after moving the camera.
                            if (!ishasnew) {
                                olderusers.clear();
                                olderusers.putAll(newusers);
                                newusers.clear();
                            }
                            // Markers are redrawn before the list of users without a position is
                            // built; the two steps use different maps, so their order does not
                            // change either result.
                            UpdateUserPoint();
                            users.clear();
                            // Copies the remaining users without a position into the adapter's
                            // list; the order follows the HashMap's iteration order.
                            Iterator iter = useravartmap.keySet().iterator();
                            while (iter.hasNext()) {
                                Object key = iter.next();
                                User val = useravartmap.get(key);
                                users.add(val);
                            }
                            // The strip and its hint, which reports how many users have not
                            // shared, are shown only while at least one such user exists;
                            // otherwise the whole top area is hidden.
                            if (users.size() > 0) {
                                cQuery.id(R.id.layout_top).visible();
                                cQuery.id(R.id.users_list).visible();
                                cQuery.id(R.id.txt_hint).visible().text("还有" + users.size() + "人没有共享位置");
                                userAd.notifyDataSetChanged();
                            } else {
                                cQuery.id(R.id.layout_top).gone();
                                cQuery.id(R.id.users_list).gone();
                                cQuery.id(R.id.txt_hint).gone();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Interrupting any earlier poller ensures only one thread is waiting to trigger
                // the next refresh.
                if (poller != null)
                    poller.interrupt();
                // After onDestroy, no new thread is started, which ends the cycle.
                if (destroyed)
                    return;
                // A plain thread sleeps here so the UI thread is not blocked. The refresh itself
                // is posted back to the UI thread, where the location manager and the map are
                // used.
                poller = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A frequency of 0 falls back to 10 seconds; otherwise the frequency
                            // is treated as seconds, for example 30 gives a 30,000 ms sleep.
                            if(date.frequency ==0L){
                                Thread.sleep(10*1000L);
                            }else{
                                Thread.sleep(date.frequency * 1000L);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLocation();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                poller.start();

            }

        });
    }

    /**
     * One user's position from the server. The time field is set to 0 for every entry parsed here,
     * and userid is the key used in the maps.
     */
    public class UserLocation {
        Double lat;
        Double lng;
        long time = 0L;
        int userid;
    }

    /**
     * Looks up the marker already placed for this user and, when the user's avatar is in the image
     * cache, rebuilds that marker's icon from the rounded avatar. It does nothing when the user
     * has no marker or the avatar is not cached.
     */
    private void updateBuspoint(UserLocation ul) {
        if (markmap.containsKey(ul.userid)){
            Marker mk = markmap.get(ul.userid);
            String avart = getResources().getString(R.string.UPYUN_URL) + "/avatar/" + ul.userid + ".jpg!132";
            Bitmap avartbitmap = cQuery.getCachedImage(avart);
            if (avartbitmap != null) {
                Bitmap avartchange = toRoundCorner(avartbitmap, 66);
                Log.i("updateBuspoint userid = ", "" + ul.userid);
                Bitmap marketbitmap = createPoint(avartchange, ul, null);
                avartchange.recycle();
                mk.setIcon(BitmapDescriptorFactory.fromBitmap(marketbitmap));
            }
        }
    }

    /**
     * Removes every previously drawn marker from the map, then adds a marker for each current
     * position whose avatar is already in the image cache. Every position, and the destination, is
     * added to the camera bounds. When ishasnew is set, the camera animates to fit the bounds and
     * the id sets are rolled.
     */
    private void UpdateUserPoint() {
        Iterator iter = HashUsers.keySet().iterator();
        //清除之前标注
        Iterator markiter = markmap.keySet().iterator();
        // Markers are removed from the map here, and entries in markmap are replaced below as new
        // markers are put under the same user ids.
        while (markiter.hasNext()) {
            Object key = markiter.next();
            ((Marker) markmap.get(key)).remove();
        }
        // Each key is an Integer user id, so the cast to int unboxes it.
        while (iter.hasNext()) {
            Object key = iter.next();
            Object val = HashUsers.get(key);
            int userid = (int) key;
            UserLocation ul = (UserLocation) val;
            String avart = getResources().getString(R.string.UPYUN_URL) + "/avatar/" + userid + ".jpg!132";

            //nickname
            usersnick = date.confirmlist;
            String nickname = "";
            // The label is the current user's own nickname, the publisher's nickname stored on the
            // appointment, or a match from the confirmed list. It stays empty when none matches.
            if(userid==ResourceTaker.userInfo.userId)
                nickname = ResourceTaker.userInfo.nickname;
            else if(userid==date.publisherId){
                nickname = date.nickname;
            }else{
                for(int i=0;i<usersnick.size();i++){
                    User user = usersnick.get(i);
                    if(user.id==ul.userid){
                        nickname = user.nickname;
                    }
                }
            }
            // Only an avatar already in the image cache is used; users whose image is not cached
            // get no marker this round but still count in the bounds.
            Bitmap avartbitmap = cQuery.getCachedImage(avart);
            if (avartbitmap != null) {
                // The rounded copy is recycled once createPoint has drawn it into the marker
                // bitmap, so it must not be used after that.
                Bitmap avartchange = toRoundCorner(avartbitmap, 66);
                Bitmap marketbitmap = createPoint(avartchange, ul ,nickname);
                avartchange.recycle();
                Marker mk = aMap.addMarker(new MarkerOptions().position(new LatLng(ul.lat, ul.lng))
                        .icon(BitmapDescriptorFactory.fromBitmap(marketbitmap))
                        .draggable(false));
                markmap.put(ul.userid,mk);
            }
            // Points are added even when no marker was drawn, so the camera fit covers every
            // reported position.
            builder.include(new LatLng(ul.lat, ul.lng));
        }
        // The destination is always included so the fitted view shows where everyone is heading.
        builder.include(new LatLng(date.lat, date.lng));
        if(ishasnew){
            // Padding 0 fits the bounds edge to edge over a 1000 ms animation. Rolling newusers
            // into olderusers afterwards means the same ids will not trigger another fit.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0), 1000, null);
            olderusers.clear();
            olderusers.putAll(newusers);
            newusers.clear();
            ishasnew = false;
        }
    }

    /**
     * Returns an approximate distance in metres between two points given in degrees. It uses the
     * haversine central angle multiplied by an ellipsoid radius of curvature chosen for the path's
     * azimuth. The onBusRouteSearched handler compares the result with 100 metres to decide
     * whether someone has arrived.
     */
    private double getDistance(double deflat, double deflon, double lat, double lon) {
        double fRet = 0;
        // Identical points return 0 directly; the general formula would divide by sin(0) when
        // computing the azimuth.
        if (deflat == lat && deflon == lon)
            fRet = 0;
        else {
            // Longitude and latitude differences and the mean latitude, converted to radians.
            double fdLambda = (deflon - lon) * D2R;
            double fdPhi = (deflat - lat) * D2R;
            double fPhimean = ((deflat + lat) / 2.0) * D2R;
            // fRho is the meridian radius of curvature at the mean latitude; fNu is the
            // prime-vertical radius, the curvature across the meridian.
            double fTemp = 1 - eccentricitySquared * Math.pow(Math.sin(fPhimean), 2);
            double fRho = (equatorialRadius * (1 - eccentricitySquared)) / Math.pow(fTemp, 1.5);
            double fNu = equatorialRadius / (Math.sqrt(1 - eccentricitySquared * (Math.sin(fPhimean) * Math.sin(fPhimean))));

            // Haversine formula for the central angle between the points; fz becomes the angle in
            // radians after the asin step below.
            double fz = Math.sqrt(Math.pow(Math.sin(fdPhi / 2.0), 2) +
                    Math.cos(D2R * lat) * Math.cos(D2R * deflat) * Math.pow(Math.sin(fdLambda / 2.0), 2));
            fz = 2 * Math.asin(fz);

            // The azimuth comes from the sine rule on the sphere: sin(alpha) = cos(lat) *
            // sin(dLambda) / sin(central angle).
            double fAlpha = Math.cos(D2R * lat) * Math.sin(fdLambda) * 1 / Math.sin(fz);
            fAlpha = Math.asin(fAlpha);

            // Euler's radius for that azimuth blends the two curvatures; multiplying it by the
            // central angle gives the arc length in metres.
            double fR = (fRho * fNu) / ((fRho * Math.pow(Math.sin(fAlpha), 2)) + (fNu * Math.pow(Math.cos(fAlpha), 2)));

            fRet = fz * fR;
        }

        return fRet;
    }

    /**
     * Sets the own-location icon, registers this activity as the location source and marker
     * listener, zooms to level 16, and centres on the destination. It also places the destination
     * marker and creates the bounds builder, so it must run before any response reaches
     * UpdateUserPoint.
     */
    private void setmap() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark));
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.strokeWidth(5);
        aMap.setMyLocationStyle(myLocationStyle);
        // Enabling the my-location layer makes the map call activate on this source; activate is
        // empty here, so nothing feeds the layer.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        // The zoom is applied immediately, then the centre animates to the destination at that
        // zoom.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(date.lat, date.lng)));
        aMap.setOnMarkerClickListener(this);
        LatLng destinationLatLng = new LatLng(date.lat, date.lng);
        destinationMarker = aMap.addMarker(new MarkerOptions().position(destinationLatLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_tag_icon))
                .draggable(false));
        // UpdateUserPoint adds points to this builder; it is created once, so the bounds
        // accumulate for the life of the activity.
        builder = new LatLngBounds.Builder();
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
    }

    @Override
    public void deactivate() {
    }

    /**
     * When the user popup's background is showing, back hides the background and leaves the popup
     * visible. Otherwise the user must confirm leaving; confirming stops location updates and
     * finishes, which ends the poller through onDestroy.
     */
    @Override
    public void onBackPressed() {
        // Reached directly from the back button's click listener set in init.
        if (cQuery.id(R.id.viewPopupBGshare).getVisibility() == View.VISIBLE) {
            cQuery.id(R.id.viewPopupBGshare).gone();
            cQuery.id(R.id.point_poup).visible();
        } else {
            new CustomPopupDialog(RealLocationActivity.this)
                    .setContent("你将离开这个共享位置页面，并停止更新位置")
                    .setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    })
                    .setSecondButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The manager is released before finish so no fix arrives while the
                            // activity is closing.
                            if (mAMapLocationManager != null) {
                                mAMapLocationManager.removeUpdates(mListener);
                                mAMapLocationManager.destory();
                                mAMapLocationManager = null;
                            }
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Handles the hardware back key itself: it hides both the popup and its background when they
     * are showing, otherwise it shows the same leave dialog. It returns true so the key is
     * consumed; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cQuery.id(R.id.viewPopupBGshare).getVisibility() == View.VISIBLE) {
                cQuery.id(R.id.viewPopupBGshare).gone();
                cQuery.id(R.id.point_poup).gone();
            } else {
                new CustomPopupDialog(RealLocationActivity.this)
                        .setContent("你将离开这个共享位置页面，并停止更新位置")
                        .setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        })
                        .setSecondButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mAMapLocationManager != null) {
                                    mAMapLocationManager.removeUpdates(mListener);
                                    mAMapLocationManager.destory();
                                    mAMapLocationManager = null;
                                }
                                finish();
                            }
                        }).show();
            }
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    /**
     * Returns true for every marker, so the event is consumed. A tap on the destination stops
     * location updates and opens the restaurant screen for the appointment's POI id. Any other
     * marker starts a bus route query from that marker to the destination, and the result arrives
     * in geoListener.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The destination marker is recognised by exact coordinate equality with the appointment
        // location, since no other marker reference is compared here.
        if (marker.getPosition().latitude == (double) date.lat && marker.getPosition().longitude == (double) date.lng) {
            if(mAMapLocationManager!=null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
                mAMapLocationManager = null;
            }
            startActivity(new Intent(this, RestaurantActivity.class).putExtra("poi", date.poiId));
        } else {

            // The route's start point is the tapped marker's position; the route callbacks use it
            // later to find which user the marker belongs to.
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude),
                    new LatLonPoint(date.lat, date.lng));
            // Bus routing needs the appointment's city code. The answer comes back asynchronously
            // in onBusRouteSearched.
            RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndTo, 3, date.cityCode, 0);
            georouteSearch.calculateBusRouteAsyn(query);
        }
        return true;
    }

    /**
     * Returns a new ARGB bitmap the size of the input, with its corners rounded by the given
     * radius. For a 132-pixel square input, a radius of 66 is half the side, so the result is a
     * circle. The input bitmap is not recycled here.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so only the rounded shape drawn next becomes
        // opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The rounded rectangle acts as a mask; its colour does not show in the result.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination, the mask, is already opaque, so
        // the bitmap shows through just inside the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Builds a marker icon: a nine-patch label background, with a pin icon centred beneath it, a
     * framed avatar at the top-left, and the name text in the space to the right of the frame. The
     * pin is my_point_icon for the current user and other_point_icon for everyone else. A name too
     * wide for that space is shortened and ends with "...".
     */
    public Bitmap createPoint(Bitmap avart, UserLocation ul , String value) {
        Rect textBounds = new Rect();
        String priceText = value;
        // Text size scales with imgRating, for example 25 * 1.5 = 37.5 pixels on a 1080-pixel
        // screen.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(25*imgRating);

        // The measured width of the full name decides below whether it needs shortening.
        paint.getTextBounds(priceText, 0, priceText.length(), textBounds);
        NinePatchDrawable drawablebg = (NinePatchDrawable) getResources().getDrawable(R.drawable.point_bg);
        int bgwitch = drawablebg.getIntrinsicWidth();
        int bghight = drawablebg.getIntrinsicHeight();
        Drawable mypoint = getResources().getDrawable(R.drawable.my_point_icon);
        int mywitch = mypoint.getIntrinsicWidth();
        int myhight = mypoint.getIntrinsicHeight();
        Drawable otherpoint = getResources().getDrawable(R.drawable.other_point_icon);
        int othwitch = otherpoint.getIntrinsicWidth();
        int othhight = otherpoint.getIntrinsicHeight();
        Drawable point_avart_bg = getResources().getDrawable(R.drawable.point_avart_bg);
        int avart_bg_width = point_avart_bg.getIntrinsicWidth();
        int avart_bg_hight = point_avart_bg.getIntrinsicHeight();
        BitmapDrawable avartdrawbale = new BitmapDrawable(avart);
        int avartwitch = avartdrawbale.getIntrinsicWidth();
        int hight = avartdrawbale.getIntrinsicHeight();

        // The canvas is as wide as the label background and tall enough for the background plus
        // the own-user pin. The pin for other users is drawn at the same place.
        Bitmap tag = Bitmap.createBitmap(bgwitch, bghight + myhight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tag);
        drawablebg.setBounds(0, 0, bgwitch, bghight);
        drawablebg.draw(canvas);
        if (ul.userid == ResourceTaker.userInfo.userId) {
            // Centres the pin horizontally under the background; for example, a 300-pixel
            // background and a 40-pixel pin give the bounds 130 to 170, starting at the
            // background's bottom edge.
            mypoint.setBounds((bgwitch - mywitch) / 2, bghight, (bgwitch - mywitch) / 2 + mywitch, myhight + bghight);
            mypoint.draw(canvas);
        } else {
            otherpoint.setBounds( (bgwitch - othwitch) / 2, bghight, (bgwitch - othwitch) / 2 + othwitch, othhight + bghight);
            otherpoint.draw(canvas);
        }

        // The avatar frame is drawn at the top-left at its natural size, and the avatar is drawn
        // inside it.
        point_avart_bg.setBounds(0, 0, avart_bg_width, avart_bg_hight);
        point_avart_bg.draw(canvas);
        // The avatar is drawn into a fixed box from 4 to 125 pixels, whatever the avatar's own
        // size.
        avartdrawbale.setBounds(4, 4, 125, 125);
        avartdrawbale.draw(canvas);
        // The width of "..." is measured so a shortened name still leaves room for it.
        int textLength = textBounds.right - textBounds.left;
        Rect pointBounds = new Rect();
        String pointvalue = "...";
        paint.getTextBounds(pointvalue, 0, pointvalue.length(), pointBounds);
        int pointlength = pointBounds.right - pointBounds.left;
        // A name that reaches the width beside the avatar frame, less a 5*imgRating margin, is
        // shortened. For example, with a 300-pixel background, a 130-pixel frame and imgRating
        // 1.5, the limit is 162.5 pixels.
        if (textLength >= bgwitch - avart_bg_width - 5*imgRating) {
            int changevalue = priceText.length();
            // Removes one character at a time from the end until the remaining width plus the
            // width of "..." fits in the space minus a 10*imgRating margin. textLength then holds
            // the width of the shortened text.
            for (int a = 1; a <= changevalue; a++) {
                String changepatx =  priceText.substring(0, priceText.length() - a);
                paint.getTextBounds(changepatx, 0, changepatx.length(), textBounds);
                textLength = textBounds.right - textBounds.left;
                if (textLength < bgwitch - avart_bg_width - 10*imgRating - pointlength) {
                    priceText = changepatx;
                    break;
                }
            }
            priceText = priceText + "...";
            // The x position centres the text in the area right of the frame and then shifts it
            // left by a scaled margin. The baseline sits 10*imgRating below the frame's vertical
            // middle. The unshortened branch below uses an 8*imgRating shift instead.
            canvas.drawText(priceText, (bgwitch - avart_bg_width) / 2 - textLength / 2 + avart_bg_width - 10*imgRating , avart_bg_hight / 2 +  10*imgRating, paint);
        } else
            canvas.drawText(priceText, (bgwitch - avart_bg_width) / 2 - textLength / 2 + avart_bg_width - 8*imgRating, avart_bg_hight / 2 +  10*imgRating, paint);
        return tag;
    }

    /**
     * Feeds the strip of users without a shared position from the users list. Tapping an avatar
     * opens the user popup; when the current user published the appointment, the popup offers call
     * and reminder buttons.
     */
    class UserAdapter extends BaseAdapter {

        /**
         * The count is simply users.size(), and the list is empty when every user has shared.
         */
        @Override
        public int getCount() {
            return users.size() > 0 ? users.size() : 0;
        }

        /**
         * Items are read straight from users in getView, so getItem and getItemId are not used by
         * this adapter.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused; listeners and tags are set again below for the
            // current position.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_real_avart, null, false);
            }
            // Each row gets its own AQuery so the id lookups stay inside that row view.
            AQuery aquery = new AQuery(view);
            final User user = users.get(position);
            ImageOptions options = new ImageOptions();
            options.round = 66;
            // The user is stored as the view's tag, so the click listener reads the tapped row's
            // user and not a captured variable.
            aquery.id(R.id.iamgeavart).image(user.avatar + "!132", options).tag(user).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final User user = (User) v.getTag();
                    ImageOptions options = new ImageOptions();
                    options.round = 66;
                    String avatar = user.avatar + "!132";
                    cQuery.id(R.id.imgAvatar).image(avatar, options);
                    cQuery.id(R.id.txtnickname).text(user.nickname);
                    cQuery.id(R.id.point_poup).visible();
                    cQuery.id(R.id.viewPopupBGshare).visible();
                    cQuery.id(R.id.txt_costtime).gone();
                    // Only the appointment's publisher can call or remind someone; everyone else
                    // sees a notice that the user has not shared.
                    if (date.publisherId == ResourceTaker.userInfo.userId) {
                        Date date1 = new Date();
                        // The buttons are enabled once the current time is past publishTime minus
                        // 30 minutes. For example, with a publishTime of 19:00 they become active
                        // at 18:30; before that they are disabled and a hint is shown.
                        if (date1.getTime()-(date.publishTime-30*60*1000L)>0) {//提前
                            cQuery.id(R.id.btnPhone).enabled(true);
                            cQuery.id(R.id.btnSend).enabled(true);
                            cQuery.id(R.id.txt_hiht_send).gone();
                            cQuery.id(R.id.btnSend).background(R.drawable.login_btn);
                        } else {
                            cQuery.id(R.id.btnPhone).enabled(false);
                            cQuery.id(R.id.btnSend).enabled(false);
                            cQuery.id(R.id.txt_hiht_send).visible();
                            cQuery.id(R.id.btnSend).background(R.drawable.real_location_btn_unselect);
                        }
                        cQuery.id(R.id.txt_hinit).text("选择一种催Ta的方式");
                        // Calls the user's phone number through a tel: URI after closing the
                        // popup.
                        cQuery.id(R.id.btnPhone).visible().tag(user).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                User user = (User) v.getTag();
                                cQuery.id(R.id.viewPopupBGshare).gone();
                                cQuery.id(R.id.point_poup).gone();
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.phone));
                                startActivity(intent);
                            }
                        });
                        // Asks for confirmation, then calls the reminder endpoint with the
                        // appointment and user ids. A result_code of 1 shows a 1.5-second success
                        // message; anything else shows the server's error_msg for 1.5 seconds. A
                        // null response shows nothing.
                        cQuery.id(R.id.btnSend).visible().tag(user).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final User user = (User) v.getTag();
                                cQuery.id(R.id.viewPopupBGshare).gone();
                                cQuery.id(R.id.point_poup).gone();
                                new CustomPopupDialog(RealLocationActivity.this)
                                        .setContent("点击确定，系统将自动发送一条通知给Ta！(每十分钟使用一次)")
                                        .setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        })
                                        .setSecondButton("确定", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The auth token, the appointment id and the target
                                                // user's id identify who is being reminded.
                                                String url = ResourceTaker.getDateRemind() + "?auth_token=" + ResourceTaker.userInfo.authToken
                                                        + "&appointment_id=" + date.dateId + "&user_id=" + user.id;
                                                cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                    @Override
                                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                                        if (object != null) {
                                                            try {
                                                                // A missing result_code or error_msg throws, and the
                                                                // exception is only printed.
                                                                if (object.getInt("result_code") == 1) {
                                                                    new CustomPopupNoButton(RealLocationActivity.this)
                                                                            .setContent("发送成功")
                                                                            .setIcon(R.drawable.tick)
                                                                            .show(1500);
                                                                } /*如果不为1则有异常 */ else {
                                                                    new CustomPopupNoButton(RealLocationActivity.this)
                                                                            .setContent(object.getString("error_msg"))
                                                                            .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                                                @Override
                                                                                public void onDismiss() {
                                                                                }
                                                                            })
                                                                            .show(1500);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            }
                        });

                    } else {
                        cQuery.id(R.id.txt_hinit).text("Ta 还没有共享实时位置哦");
                        cQuery.id(R.id.txt_hiht_send).gone();
                        cQuery.id(R.id.btnPhone).gone();
                        cQuery.id(R.id.btnSend).gone();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Handles route answers in a chain: bus, then drive, then walk. At each stage the query's
     * start point is matched against markmap to find the tapped user. The first route found is
     * shown in the popup as a travel time formatted by calculatTime and getCost.
     */
    private RouteSearch.OnRouteSearchListener geoListener = new RouteSearch.OnRouteSearchListener() {

        // On success with at least one path, the first bus path's duration is shown for the
        // matching marker's user. With no path, a start within 100 metres of the destination
        // counts as arrived; otherwise a drive route query is sent for the same points.
        @Override
        public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {
            // A non-zero code ends the chain here with no popup.
            if (rCode == 0) {
                // The start point is read back from the query because the callback does not carry
                // the tapped marker itself.
                RouteSearch.FromAndTo BusfromAndTo = busRouteResult.getBusQuery().getFromAndTo();
                Double formlat = BusfromAndTo.getFrom().getLatitude();
                Double formlon = BusfromAndTo.getFrom().getLongitude();

                // A result with no paths falls into the arrival check or the drive fallback below.
                if (busRouteResult != null && busRouteResult.getPaths() != null
                        && busRouteResult.getPaths().size() > 0) {
                    BusPath busPath = busRouteResult.getPaths()
                            .get(0);
                    // The path duration is multiplied by 1000 before calculatTime formats it as
                    // milliseconds.
                    long past = busPath.getDuration() * 1000;
                    String costtime = calculatTime(past);
                    // Finds the marker whose position equals the route's start point; its key is
                    // the user id, used to pick the avatar and name.
                    Iterator markiter = markmap.keySet().iterator();
                    while (markiter.hasNext()) {
                        Object key = markiter.next();
                        Object val = markmap.get(key);
                        Marker marker = (Marker)val;
                        // The comparison uses ==, with boxed Double on the left and double on the
                        // right, so it is a numeric comparison of the two coordinates.
                        if (formlat == marker.getPosition().latitude && formlon == marker.getPosition().longitude) {
                            // The current user is shown from userInfo; anyone else is looked up in
                            // usermarker, which holds the publisher and the confirmed users.
                            if (ResourceTaker.userInfo.userId == (int)key) {
                                ImageOptions options = new ImageOptions();
                                options.round = 66;
                                String avatar = ResourceTaker.userInfo.avatar + "!132";
                                cQuery.id(R.id.imgAvatar).image(avatar, options);
                                cQuery.id(R.id.txtnickname).text(ResourceTaker.userInfo.nickname);
                                cQuery.id(R.id.point_poup).visible();
                                cQuery.id(R.id.viewPopupBGshare).visible();
                            }else {
                                // A user id missing from usermarker leaves the popup contents
                                // unchanged, but the time and hint below are still applied.
                                for (int i=0;i<usermarker.size();i++){
                                    User user = usermarker.get(i);
                                    if(user.id==(int)key){
                                        ImageOptions options = new ImageOptions();
                                        options.round = 66;
                                        String avatar = user.avatar + "!132";
                                        cQuery.id(R.id.imgAvatar).image(avatar, options);
                                        cQuery.id(R.id.txtnickname).text(user.nickname);
                                        cQuery.id(R.id.point_poup).visible();
                                        cQuery.id(R.id.viewPopupBGshare).visible();
                                        cQuery.id(R.id.txt_hinit).text("");
                                        cQuery.id(R.id.txt_hiht_send).gone();
                                        cQuery.id(R.id.btnPhone).gone();
                                        cQuery.id(R.id.btnSend).gone();
                                    }
                                }
                            }
                            // These lines run after either branch, so they replace the hint text
                            // with the travel-time label and hide the call and remind controls.
                            cQuery.id(R.id.txt_costtime).visible();
                            cQuery.id(R.id.txt_hinit).text("距离到达目的地，还要:");
                            cQuery.id(R.id.txt_hiht_send).gone();
                            cQuery.id(R.id.btnPhone).gone();
                            cQuery.id(R.id.btnSend).gone();
                            cQuery.id(R.id.txt_costtime).text(getCost(costtime));
                        }
                    }
                }else {
                    // Distance from the start point to the destination, in metres, from
                    // getDistance.
                    Double distance = getDistance(BusfromAndTo.getFrom().getLatitude(), BusfromAndTo.getFrom().getLongitude(), date.lat, date.lng);
                    // Within 100 metres, the popup reports arrival and no further route is
                    // searched.
                    if ( distance< 100) {
                        Iterator markiter = markmap.keySet().iterator();
                        while (markiter.hasNext()) {
                            Object key = markiter.next();
                            Object val = markmap.get(key);
                            Marker marker = (Marker)val;
                            if (formlat == marker.getPosition().latitude && formlon == marker.getPosition().longitude) {
                                if (ResourceTaker.userInfo.userId == (int)key) {
                                    ImageOptions options = new ImageOptions();
                                    options.round = 66;
                                    String avatar = ResourceTaker.userInfo.avatar + "!132";
                                    cQuery.id(R.id.imgAvatar).image(avatar, options);
                                    cQuery.id(R.id.txtnickname).text(ResourceTaker.userInfo.nickname);
                                    cQuery.id(R.id.point_poup).visible();
                                    cQuery.id(R.id.viewPopupBGshare).visible();
                                    cQuery.id(R.id.txt_hinit).text("已经到达目的啦");
                                    cQuery.id(R.id.txt_hiht_send).gone();
                                }else {
                                    for (int i=0;i<usermarker.size();i++){
                                        User user = usermarker.get(i);
                                        if(user.id==(int)key){
                                            ImageOptions options = new ImageOptions();
                                            options.round = 66;
                                            String avatar = user.avatar + "!132";
                                            cQuery.id(R.id.imgAvatar).image(avatar, options);
                                            cQuery.id(R.id.txtnickname).text(user.nickname);
                                            cQuery.id(R.id.point_poup).visible();
                                            cQuery.id(R.id.viewPopupBGshare).visible();
                                            cQuery.id(R.id.txt_hinit).text("已到达目的啦");
                                            cQuery.id(R.id.txt_hiht_send).gone();
                                            cQuery.id(R.id.btnPhone).gone();
                                            cQuery.id(R.id.btnSend).gone();
                                        }
                                    }
                                }

                            }
                        }

                    }else{
                        // Driving is tried next for the same start and destination; the answer
                        // arrives in onDriveRouteSearched.
                        RouteSearch.FromAndTo fromAndTo = busRouteResult.getBusQuery().getFromAndTo();
                        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "");
                        georouteSearch.calculateDriveRouteAsyn(query);
                    }
                }
            }
        }

        // Same marker matching and popup as the bus handler, using the first drive path's
        // duration. With no paths, it falls back to a walk route query; a non-zero code ends the
        // chain.
        @Override
        public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
            if (rCode == 0) {
                RouteSearch.FromAndTo DrivefromAndTo = driveRouteResult.getDriveQuery().getFromAndTo();
                Double formlat = DrivefromAndTo.getFrom().getLatitude();
                Double formlon = DrivefromAndTo.getFrom().getLongitude();


                // With no drive path, a walking route is requested for the same points below.
                if (driveRouteResult != null && driveRouteResult.getPaths() != null
                        && driveRouteResult.getPaths().size() > 0) {
                    DrivePath drivePath = driveRouteResult.getPaths()
                            .get(0);
                    long past = drivePath.getDuration() * 1000;
                    String costtime = calculatTime(past);
                    // Same start-point match as the bus handler; the user id key selects whose
                    // avatar and name fill the popup.
                    Iterator markiter = markmap.keySet().iterator();
                    while (markiter.hasNext()) {
                        Object key = markiter.next();
                        Object val = markmap.get(key);
                        Marker marker = (Marker)val;
                        if (formlat == marker.getPosition().latitude && formlon == marker.getPosition().longitude) {
                            if (ResourceTaker.userInfo.userId == (int)key) {
                                ImageOptions options = new ImageOptions();
                                options.round = 66;
                                String avatar = ResourceTaker.userInfo.avatar + "!132";
                                cQuery.id(R.id.imgAvatar).image(avatar, options);
                                cQuery.id(R.id.txtnickname).text(ResourceTaker.userInfo.nickname);
                                cQuery.id(R.id.point_poup).visible();
                                cQuery.id(R.id.viewPopupBGshare).visible();
                            }else {
                                for (int i=0;i<usermarker.size();i++){
                                    User user = usermarker.get(i);
                                    if(user.id==(int)key){
                                        ImageOptions options = new ImageOptions();
                                        options.round = 66;
                                        String avatar = user.avatar + "!132";
                                        cQuery.id(R.id.imgAvatar).image(avatar, options);
                                        cQuery.id(R.id.txtnickname).text(user.nickname);
                                        cQuery.id(R.id.point_poup).visible();
                                        cQuery.id(R.id.viewPopupBGshare).visible();
                                        cQuery.id(R.id.txt_hinit).text("");
                                        cQuery.id(R.id.txt_hiht_send).gone();
                                        cQuery.id(R.id.btnPhone).gone();
                                        cQuery.id(R.id.btnSend).gone();
                                    }
                                }
                            }
                            cQuery.id(R.id.txt_costtime).visible();
                            cQuery.id(R.id.txt_hinit).text("距离到达目的地，还要:");
                            cQuery.id(R.id.btnPhone).gone();
                            cQuery.id(R.id.btnSend).gone();
                            cQuery.id(R.id.txt_hiht_send).gone();
                            cQuery.id(R.id.txt_costtime).text(getCost(costtime));
                        }
                    }
                }else{
                    // Walking is the last stage; if it also returns no path, nothing is shown.
                    RouteSearch.FromAndTo fromAndTo = driveRouteResult.getDriveQuery().getFromAndTo();
                    RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
                    georouteSearch.calculateWalkRouteAsyn(query);
                }
            }
        }

        // Last stage of the chain: it shows the first walking path's duration for the matching
        // marker's user. It shows nothing when the code is non-zero or there are no paths.
        @Override
        public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rCode) {
            if (rCode == 0) {
                RouteSearch.FromAndTo WalkfromAndTo = walkRouteResult.getWalkQuery().getFromAndTo();
                Double formlat = WalkfromAndTo.getFrom().getLatitude();
                Double formlon = WalkfromAndTo.getFrom().getLongitude();


                // There is no further fallback here, so an empty path list leaves the popup
                // unchanged.
                if (walkRouteResult != null && walkRouteResult.getPaths() != null) {
                    if (walkRouteResult.getPaths().size() > 0) {
                        WalkPath walkPath = walkRouteResult.getPaths()
                                .get(0);
                        long past = walkPath.getDuration() * 1000;
                        String costtime = calculatTime(past);
                        Iterator markiter = markmap.keySet().iterator();
                        while (markiter.hasNext()) {
                            Object key = markiter.next();
                            Object val = markmap.get(key);
                            Marker marker = (Marker)val;
                            // Same coordinate match as the other handlers; only the marker whose
                            // position equals the query's start point updates the popup.
                            if (formlat == marker.getPosition().latitude && formlon == marker.getPosition().longitude) {
                                if (ResourceTaker.userInfo.userId == (int)key) {
                                    ImageOptions options = new ImageOptions();
                                    options.round = 66;
                                    String avatar = ResourceTaker.userInfo.avatar + "!132";
                                    cQuery.id(R.id.imgAvatar).image(avatar, options);
                                    cQuery.id(R.id.txtnickname).text(ResourceTaker.userInfo.nickname);
                                    cQuery.id(R.id.point_poup).visible();
                                    cQuery.id(R.id.viewPopupBGshare).visible();
                                }else {
                                    for (int i=0;i<usermarker.size();i++){
                                        User user = usermarker.get(i);
                                        if(user.id==(int)key){
                                            ImageOptions options = new ImageOptions();
                                            options.round = 66;
                                            String avatar = user.avatar + "!132";
                                            cQuery.id(R.id.imgAvatar).image(avatar, options);
                                            cQuery.id(R.id.txtnickname).text(user.nickname);
                                            cQuery.id(R.id.point_poup).visible();
                                            cQuery.id(R.id.viewPopupBGshare).visible();
                                            cQuery.id(R.id.txt_hinit).text("");
                                            cQuery.id(R.id.txt_hiht_send).gone();
                                            cQuery.id(R.id.btnPhone).gone();
                                            cQuery.id(R.id.btnSend).gone();
                                        }
                                    }
                                }
                                // Applied after either branch for the matched marker, replacing
                                // the hint with the travel-time label and showing the formatted
                                // time.
                                cQuery.id(R.id.txt_costtime).visible();
                                cQuery.id(R.id.txt_hinit).text("距离到达目的地，还要:");
                                cQuery.id(R.id.btnPhone).gone();
                                cQuery.id(R.id.btnSend).gone();
                                cQuery.id(R.id.txt_hiht_send).gone();
                                cQuery.id(R.id.txt_costtime).text(getCost(costtime));
                            }
                        }
                    }
                }
            }
        }
    };

}
