/*
 * Shows one food post (a Post) in full and lets the viewer act on it. init takes the post from the
 * intent or fetches it from the server, and initPost rebuilds the whole screen from the post each
 * time it changes. Likes, desires, comments and deletions change the in-memory post first, redraw
 * it with initPost, then send the request through cQuery and update local storage through
 * ResourceTaker when the server answers. The comment bar and emotion pager put bracketed emotion
 * codes into the edit text, and initPost draws those codes as image spans. Navigation waits for
 * one location fix when none is stored, then opens the chosen map app.
 */
package com.drameto.snack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CommentNameClickableSpan;
import com.pelrinor.util.CustomCopyPopupList;
import com.pelrinor.util.CustomImageSpan;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.CustomTagShowingImageView;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.Comment;
import com.drameto.snack.db.Location;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.Social;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.viewpagerindicator.CirclePageIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses cQuery, aQuery, checkLogin, the loading dialogs and UmengLog from _AbstractActivity. cQuery
 * serves every view lookup and ajax call in this class, including those made later from click
 * handlers and callbacks.
 */
public class PostDetailActivity extends _AbstractActivity {

    /**
     * Holds the popup list last opened from the more button. Row click handlers in both list
     * adapters call dismiss on this field, so it must refer to the list that is on screen when a
     * row is tapped.
     */
    private CustomPopupList listDialog;
    /**
     * The post on screen. It is set from the "post" extra, or from the server response when that
     * extra is absent. Handlers change it in place and then call initPost, and onBackPressed
     * returns it to the caller so the caller can show the changes.
     */
    private Post post;
    /**
     * Time in milliseconds of the last delete that the comment key listeners carried out. A DEL
     * event that comes less than 15 ms after it is consumed without deleting anything.
     */
    private long lastDelete;

    /**
     * Navigation choices, one for each supported map package found installed. initPost clears and
     * refills this list on every render, and ListDialogAdapter reads it by position.
     */
    private List<ThirdPartyNavi> navis = new ArrayList<>();

    /**
     * Placeholder bitmaps are taken from the cQuery cache the first time initPost runs and reused
     * after that. defaultfamanAvatar is used for gender 0 and defaultmanAvatar for every other
     * gender value.
     */
    private Bitmap defaultImage;
    private Bitmap defaultmanAvatar;
    private Bitmap defaultfamanAvatar;

    /**
     * Screen y coordinate shared by the bottom edge of the comment bar and the top edge of the
     * emotion panel. The global layout listener recomputes it only while the emotion panel is
     * gone, so opening the panel keeps the bar at the height it had over the keyboard.
     */
    private int layoutBottom;
    private EmotionAdapter adapter;
    private ViewPager pager;
    /**
     * Page views cached by EmotionAdapter. The array is created in getCount and filled as pages
     * are instantiated, so a page keeps its view after ViewPager removes it from the container.
     */
    View[] emotionPageList;
    /**
     * Display width in pixels, set at the start of initPost. Emotion icons, text spans and scroll
     * distances are scaled from a 720-pixel base. For example, at width 1080 a 30-unit icon
     * becomes 45 pixels.
     */
    private int screenWidth;

    /**
     * Builds one text row per map app in navis. A tap records which app was chosen. If no location
     * is stored it starts a location request and lets mListener finish the job; otherwise it opens
     * the map app at once.
     */
    class ListDialogAdapter extends BaseAdapter {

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
            // Each row is a new TextView showing the app's icon and name. The recycled view
            // argument is not used.
            final ThirdPartyNavi navi = navis.get(i);
            TextView tv = new TextView(PostDetailActivity.this);
            tv.setText(navi.appName);
            tv.setCompoundDrawablesWithIntrinsicBounds(navi.appIcon, null, null, null);
            tv.setCompoundDrawablePadding(30);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // openMapApp picks its branch from currentNaviType, so the type must be stored
                    // before either path can reach openMapApp.
                    currentNaviType = navi.type;
                    // Without a known MY_LOCATION there is no origin to navigate from. The manager
                    // is created only once and is reused while a request is still pending.
                    if (ResourceTaker.MY_LOCATION == null) {
                        if (mAMapLocationManager == null) {
                            mAMapLocationManager = LocationManagerProxy.getInstance(PostDetailActivity.this);
                        }
                        // The target is kept in fields because mListener later calls openMapApp
                        // with these values instead of the row's navi.
                        currentNaviLat = navi.lat;
                        currentNaviLon = navi.lon;
                        showGPSLoadingDialog();
                        // Asks the "lbs" provider for updates at most every 5000 ms or every 10 m
                        // of movement. mListener unregisters itself on the first fix, so in
                        // practice one fix is used.
                        mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
                    } else {
                        openMapApp(navi.lat, navi.lon);
                    }
                    // The list closes in both branches. When a fix is needed, the GPS loading
                    // dialog stays up until mListener hides it.
                    listDialog.dismiss();
                }
            });
            return tv;
        }
    }

    /**
     * Map target for one installed app. type selects the branch in openMapApp: 1, 2 and 3 are
     * assigned in initPost, and 1 is the default. lat and lon are the post's coordinates.
     */
    class ThirdPartyNavi {
        public String appName;
        public Drawable appIcon;
        public double lat;
        public double lon;
        public int type = 1;
    }

    /**
     * The menu behind the more button. Row 0 reports the post. Row 1 deletes the post for its
     * owner, and saves the dish image for everyone else.
     */
    class MoreListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Every branch of this method returns 2, so getView is asked only for rows 0 and 1,
            // whatever intent extras are set.
            if (getIntent().getStringExtra("isfromdiscover") != null && getIntent().getStringExtra("isfromdiscover").equals("isfromdiscover")) {
                return 2;
            }
            else if(getIntent().getStringExtra("isformrestaurant") != null && getIntent().getStringExtra("isformrestaurant").equals("isformrestaurant")){
                return  2;
            }
            else {
                if (ResourceTaker.userInfo == null || post.postUserId != ResourceTaker.userInfo.userId) {
                    if (getIntent().getStringExtra("source") != null) {
                        if (getIntent().getStringExtra("source").equals("my_desire")) {
                            return 2;
                        }
                    } else {
                        return 2;
                    }
                    if (getIntent().getStringExtra("source").equals("desire") || getIntent().getStringExtra("source").equals("ate")) {
                        return 2;
                    }
                }
            }
            return 2;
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
            TextView tv = new TextView(PostDetailActivity.this);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            // The position alone decides which action a row runs. Each call builds a new TextView
            // with its own click listener.
            switch (i) {
                case 0: {
                    tv.setText("举报");
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listDialog.dismiss();
                            MobclickAgent.onEvent(PostDetailActivity.this, "yeye_post_detail_report_send");
                            // checkLogin gates the report screen. The menu is dismissed and the
                            // analytics event is logged before that check runs.
                            if (checkLogin()) {
                                startActivity(new Intent(PostDetailActivity.this, ReportActivity.class)
                                        .putExtra("card_id", post.cardId));
                            }
                        }
                    });
                }
                break;
                case 1: {
                    // Ownership is decided by the intent's "user_id" extra, not by
                    // post.postUserId. A missing extra reads as 0 and shows the save-image row
                    // instead.
                    if (ResourceTaker.userInfo != null && getIntent().getIntExtra("user_id", 0) == ResourceTaker.userInfo.userId) {
                        tv.setText("删除");
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listDialog.dismiss();
                                String deletevalue;
                                // The confirmation text depends on whether the screen was opened
                                // with source "my_desire". The other text also names the
                                // experience and points the user loses.
                                if (getIntent().getStringExtra("source") != null && getIntent().getStringExtra("source").equals("my_desire")) {
                                    deletevalue = " 主人，你不要我了吗？";
                                } else {
                                    deletevalue = "   主人，你不要我了吗？\n抛弃美食 经验 -3; 积分 -3";
                                }
                                new CustomPopupDialog(PostDetailActivity.this)
                                        .setContent(deletevalue)
                                        .setFirstButton(getString(R.string.text_cancel), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                MobclickAgent.onEvent(PostDetailActivity.this, "卡片详情页取消");
                                            }
                                        })
                                        .setSecondButton(getString(R.string.text_yes), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showLoadingDialog();
                                                MobclickAgent.onEvent(PostDetailActivity.this, "yeye_post_detail_delete");
                                                Map<String, Object> params = new HashMap<String, Object>();
                                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                                params.put("card_id", post.cardId);
                                                params.put("app", "yy");
                                                // "kind" defaults to 1 for my_desire and to 2
                                                // otherwise. A "kind" extra in the intent overrides
                                                // either default.
                                                if (getIntent().getStringExtra("source") != null && getIntent().getStringExtra("source").equals("my_desire")) {
                                                    params.put("kind", getIntent().getIntExtra("kind", 1));
                                                } else {
                                                    params.put("kind", getIntent().getIntExtra("kind", 2));
                                                }

                                                // If result_code is 1, the local copy is deleted,
                                                // RESULT_OK is returned with the caller's
                                                // "card_index" (-1 when absent) and the activity
                                                // finishes. Any other code shows err_msg for 1.5 s.
                                                cQuery.ajax(ResourceTaker.getDeleteCardURL(), params, JSONObject.class , new AjaxCallback<JSONObject>() {
                                                    @Override
                                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                                        hideLoadingDialog();

                                                        // A null object means the request or parsing failed,
                                                        // and a generic failure popup is shown. A
                                                        // JSONException while reading the reply is only
                                                        // printed, and the loading dialog was already hidden
                                                        // before that.
                                                        if (object != null) {
                                                            try {
                                                                if (object.getInt("result_code") == 1) {
                                                                    new ResourceTaker(PostDetailActivity.this).deletePost(post);
                                                                    setResult(Activity.RESULT_OK, new Intent()
                                                                            .putExtra("card_index", getIntent().getIntExtra("card_index", -1)));
                                                                    finish();
                                                                } else {
                                                                    new CustomPopupNoButton(PostDetailActivity.this).setContent(object.getString("err_msg")).setIcon(R.drawable.warning).show(1500);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            new CustomPopupNoButton(PostDetailActivity.this).setContent(getString(R.string.card_delete_failed)).setIcon(R.drawable.warning).show(1500);
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            }
                        });
                    } else {
                        tv.setText("保存图片");
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Two files are involved: sharepath is the image path that imgDish
                                // reports, and path receives the copy saved here. Both are passed
                                // to the media scanner further down.
                                sharepath = imgDish.getImagePath();
                                // Builds the file name from "IMG", the current time in
                                // yyyyMMdd_HHmmss form, and the suffix "_share.jpg".
                                SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                String name = "IMG" + nameFormat.format(new Date()) + "_share.jpg";
                                Bitmap nomerbitmap = null;
                                try {
                                    // Reads only AQuery's cache for the first image URL. If the
                                    // image is not cached, for example while it is still
                                    // downloading, a failure popup is shown and nothing is saved.
                                    Bitmap cachedbitmap = cQuery.getCachedImage(post.images.get(0).url);
                                    if (cachedbitmap == null) {
                                        new CustomPopupNoButton(PostDetailActivity.this).setContent(getString(R.string.save_pic_failed_text)).setIcon(R.drawable.warning).show(1500);
                                        listDialog.dismiss();
                                        return;
                                    }
                                    // Copies the bitmap as immutable ARGB_8888 so that recycling
                                    // the copy afterwards does not touch the cached bitmap that
                                    // imgDish may still display.
                                    nomerbitmap = cachedbitmap.copy(Bitmap.Config.ARGB_8888, false);
                                    // Writes JPEG at quality 80, and the returned path feeds the
                                    // media scan. The "Norecycle" variant is paired with the
                                    // explicit recycle of the copy below.
                                    path = Utils.savePicToSdCardNorecycle(nomerbitmap, name, Bitmap.CompressFormat.JPEG, 80);
                                    // On API 19 and above the scan runs through the chained
                                    // connections: cardmsc scans sharepath, then connects msc,
                                    // which scans path. Older versions broadcast a scan request
                                    // for each file.
                                    if (hasKitkat()) {
                                        cardmsc.connect();
                                    } else {
                                        scanPhotos(sharepath, PostDetailActivity.this);
                                        scanPhotos(path, PostDetailActivity.this);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                new CustomPopupNoButton(PostDetailActivity.this).setContent("保存成功").setIcon(R.drawable.tick).show(1500);
                                if (nomerbitmap.isRecycled() == false) {
                                    nomerbitmap.recycle();
                                }
                                listDialog.dismiss();
                            }
                        });
                    }
                }
                break;
            }
            return tv;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before init, because init and initPost look up views from this
        // layout straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        // The WeChat API is created and registered with the app id from resources. mController is
        // the social service that shareToQQ and shareWechat use to send their share content.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));
        mController = UMServiceFactory.getUMSocialService("com.drameto.snack", RequestType.SOCIAL);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws when the post is already present, for example on return from another screen. On
        // first start with a "post" extra, init has already drawn it, so initPost runs twice.
        // After a network load starts, post is still null here and the callback draws it.
        if (post != null) {
            initPost();
        }
    }

    private Bitmap thumbBmp;
    private IWXAPI iwxapi;
    private UMSocialService mController = null;

    /**
     * Registers the matching SSO handler on every call and then fills one share object. The target
     * URL comes from the post's shareId and postUserId, and the image from its first image URL.
     * restName becomes the body and comment the title, each replaced by a single space when empty.
     */
    private void shareToQQ(Post post, boolean isQzone) {
        if (isQzone) {
            QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
            qZoneSsoHandler.addToSocialSDK();
            QZoneShareContent qzone = new QZoneShareContent();
            qzone.setTargetUrl(Utils.getShareUrl(post.shareId, post.postUserId + ""));
            // 设置QQ空间分享内容
            UMImage mUMImgBitmap = new UMImage(this, post.images.get(0).url);

            qzone.setShareImage(mUMImgBitmap);
            // The Qzone branch uses directShare, and so does the QQ branch. The WeChat paths in
            // shareWechat use postShare instead.
            if (!post.restName.equals("")) {
                qzone.setShareContent(post.restName);
            } else {
                qzone.setShareContent(" ");
            }
            if (!post.comment.equals("")) {
                qzone.setTitle(post.comment);
            } else {
                qzone.setTitle(" ");
            }
            mController.setShareMedia(qzone);
            mController.directShare(this, SHARE_MEDIA.QZONE, null);
        } else {
            UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
                    "YOUR_QQ_APP_KEY");
            qqSsoHandler.addToSocialSDK();

            QQShareContent qqShareContent = new QQShareContent();
            UMImage mUMImgBitmap = new UMImage(this, post.images.get(0).url);
            qqShareContent.setShareImage(mUMImgBitmap);
            qqShareContent.setTargetUrl(Utils.getShareUrl(post.shareId, post.postUserId + ""));
            if (!post.restName.equals("")) {
                qqShareContent.setShareContent(post.restName);
            } else {
                qqShareContent.setShareContent(" ");
            }
            if (!post.comment.equals("")) {
                qqShareContent.setTitle(post.comment);
            } else {
                qqShareContent.setTitle(" ");
            }
            mController.setShareMedia(qqShareContent);
            mController.directShare(this, SHARE_MEDIA.QQ, null);
        }

    }

    /**
     * A flag of 1 shares to the WeChat timeline through a handler marked setToCircle(true). Any
     * other value shares to a WeChat friend. Both build their content the same way shareToQQ does.
     */
    private void shareWechat(int flag) {
        if (flag == 1) {
            //微信朋友圈分享

            UMWXHandler wxCircleHandler = new UMWXHandler(this, getString(R.string.wechat_id));
            // setToCircle must be applied before addToSocialSDK registers the handler. That makes
            // this handler the timeline handler, as opposed to the friend handler in the other
            // branch.
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.addToSocialSDK();

            CircleShareContent circleMedia = new CircleShareContent();
            UMImage mUMImgBitmap = new UMImage(this, post.images.get(0).url);

            if (!post.comment.equals("")) {
                circleMedia.setTitle(post.comment);
            } else {
                circleMedia.setTitle(" ");
            }

            circleMedia.setShareImage(mUMImgBitmap);
            circleMedia.setTargetUrl(Utils.getShareUrl(post.shareId, post.postUserId + ""));
            if (!post.restName.equals("")) {
                circleMedia.setShareContent(post.restName);
            } else {
                circleMedia.setShareContent(" ");
            }
            mController.setShareMedia(circleMedia);
            mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, null);
        } else {
            //微信好友分享
            UMWXHandler wxHandler = new UMWXHandler(this, getString(R.string.wechat_id));
            wxHandler.addToSocialSDK();

            WeiXinShareContent weixinContent = new WeiXinShareContent();
            UMImage mUMImgBitmap = new UMImage(this, post.images.get(0).url);

            if (!post.comment.equals("")) {
                weixinContent.setTitle(post.comment);
            } else {
                weixinContent.setTitle(" ");
            }
            weixinContent.setShareImage(mUMImgBitmap);
            weixinContent.setTargetUrl(Utils.getShareUrl(post.shareId, post.postUserId + ""));

            if (!post.restName.equals("")) {
                weixinContent.setShareContent(post.restName);
            } else {
                weixinContent.setShareContent(" ");
            }

            mController.setShareMedia(weixinContent);
            mController.postShare(this, SHARE_MEDIA.WEIXIN, null);
        }
    }

    /**
     * Wires the back button and obtains the post. If the intent carries it, the post is drawn at
     * once; otherwise it is fetched asynchronously and drawn in the callback, with a blocking
     * loading dialog shown in the meantime.
     */
    private void init() {
        cQuery.id(R.id.btnBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                UmengLog("yeye_post_detail_back");
            }
        });
        // The cast assumes the serializable "post" extra is a Post. A missing extra gives null and
        // takes the network branch.
        post = (Post) getIntent().getSerializableExtra("post");

        if (post == null) {
            showLoadingDialog(true);
            Log.i(getLocalClassName(), "post null, refresh from network.");
            int userId = getIntent().getIntExtra("user_id", -1);
            int cardId = getIntent().getIntExtra("card_id", -1);
            String url;
            if (ResourceTaker.userInfo != null) {
                // A logged-in user's request carries auth_token and card_id, plus post_user_id and
                // source_post_at when those extras are set. For example, card 42 from user 7 adds
                // "&card_id=42&post_user_id=7". A missing card_id extra is sent as -1.
                url = ResourceTaker.getGetCardURL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&card_id=" + cardId;
                if (userId != -1) {
                    url += "&post_user_id=" + userId;
                }
                if (getIntent().getLongExtra("source_post_at", 0) != 0) {
                    url += "&source_post_at=" + getIntent().getLongExtra("source_post_at", 0);
                }

            } else {
                url = ResourceTaker.getGetCardURL() + "?card_id=" + cardId;
            }

            Log.i(getLocalClassName(), "http= " + url);
            // The response is read as JSON. A result_code of 1 is parsed into a Post and drawn.
            // Any other code shows "error_msg", while the delete request reads "err_msg", and
            // every failure dialog finishes the activity when confirmed.
            cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    hideLoadingDialog();
                    if (object != null) {
                        try {

                            if (object.getInt("result_code") == 1) {
                                post = new ResourceTaker(PostDetailActivity.this).getCardPostInJSONV2(object);
                                initPost();
                                // With "from_comment" set, the bar opens as a reply to the userId
                                // and userName extras. With "from_list_comment" set, it opens for
                                // a new comment with index -1 and top 0, which scrolls toward the
                                // bottom.
                                if (getIntent().getBooleanExtra("from_comment", false)) {
                                    Log.i(getClass().getName(), "from comment");
                                    showCommentBar(getIntent().getIntExtra("userId", 0), getIntent().getStringExtra("userName"), post);
                                } else if (getIntent().getBooleanExtra("from_list_comment", false)) {
                                    Log.i(getClass().getName(), "from  list comment");
                                    showCommentBar(-1, post, 0);
                                }
                            } else {
                                new CustomPopupDialog(PostDetailActivity.this)
                                        .setContent(object.getString("error_msg"))
                                        .setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                finish();
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new CustomPopupDialog(PostDetailActivity.this)
                                    .setContent(R.string.post_detail_get_error)
                                    .setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            finish();
                                        }
                                    }).show();
                        }

                    } else {
                        new CustomPopupDialog(PostDetailActivity.this)
                                .setContent(R.string.post_detail_get_error)
                                .setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                }).show();
                    }
                }
            });
        } else {
            Log.i(getLocalClassName(), "post not null:" + post.postUserNickname);
            initPost();
        }
    }

    /**
     * Returns result code 150 with the current post, which may have changed, and the original
     * "card_index" so the caller can refresh that card. super.onBackPressed is not called; finish
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        int cardindex = getIntent().getIntExtra("card_index", -1);
        Intent intent = new Intent();
        intent.putExtra("post", post);
        intent.putExtra("card_index", cardindex);
        setResult(150, intent);
        finish();
    }

    private CustomCopyPopupList copyDialog;
    private CustomTagShowingImageView imgDish;

    /**
     * Timestamp sent as source_post_at with desire and comment requests. initPost takes it from
     * the "post_at" extra or, when that is 0, from post.postAt.
     */
    private long post_at;

    /**
     * Redraws the whole screen from post. Handlers call it after every local change, so each
     * section clears what it built before: navis, image tags, social avatars and comment rows.
     * Listeners are set again on every call.
     */
    private void initPost() {

        //屏幕分辨率
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        post_at = getIntent().getLongExtra("post_at", 0);

        // Goes through the installed packages and adds a navigation entry for each of the three
        // supported map packages it finds. The order of navis follows the order the package
        // manager returns.
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        navis.clear();
        if (packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos) {
                String packName = packageInfo.packageName;
                if (packName.equals("com.baidu.BaiduMap")) {
                    ThirdPartyNavi navi = new ThirdPartyNavi();
                    navi.appName = getString(R.string.post_detail_map_baidu);
                    navi.appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                    navi.lat = post.lat;
                    navi.lon = post.lng;
                    navi.type = 1;
                    navis.add(navi);
                }

                if (packName.equals("com.autonavi.minimap")) {
                    ThirdPartyNavi navi = new ThirdPartyNavi();
                    navi.appName = getString(R.string.post_detail_map_gaode);
                    navi.appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                    navi.lat = post.lat;
                    navi.lon = post.lng;
                    navi.type = 2;
                    navis.add(navi);
                }
                if (packName.equals("com.google.android.apps.maps")) {
                    ThirdPartyNavi navi = new ThirdPartyNavi();
                    navi.appName = getString(R.string.post_d4etail_map_google);
                    navi.appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                    navi.lat = post.lat;
                    navi.lon = post.lng;
                    navi.type = 3;
                    navis.add(navi);

                }
            }
        }
        // Each default bitmap is loaded only while its field is null, so redraws reuse the first
        // bitmap loaded.
        if (defaultImage == null) {
            defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
        }
        if (defaultmanAvatar == null) {
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        }
        if (defaultfamanAvatar == null) {
            defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
        }

        cQuery.id(R.id.txtNickName).text(post.postUserNickname);

        String avatar = post.postUserAvatar;

        // Asks for the 132-pixel avatar size. A URL ending in "/0" has the final "0" replaced, so
        // ".../0" becomes ".../132". Any other URL gets "!132" appended, so "a.jpg" becomes
        // "a.jpg!132".
        if (avatar.endsWith("/0")) {
            avatar = avatar.substring(0, avatar.length() - 1) + "132";
        } else {
            avatar = avatar + "!132";
        }

        // The avatar is drawn with corner rounding 66, and the gender-based placeholder shows
        // until the image loads. Gender 0 maps to defaultfamanAvatar, as everywhere in this class.
        ImageOptions options = new ImageOptions();
        options.round = 66;
        if (post.postgender == 0) {
            options.preset = defaultfamanAvatar;
        }
        else {
            options.preset = defaultmanAvatar;
        }
        options.animation = -2;
        int avatar_id = R.id.card_avatar;
        if (avatar != null && !avatar.equals("") && !avatar.equals("http://")) {
            cQuery.id(avatar_id).image(avatar, options);
        } else {
            if (post.postgender == 0) {
                cQuery.id(avatar_id).image(defaultfamanAvatar);
            }
            else {
                cQuery.id(avatar_id).image(defaultmanAvatar);
            }
        }
        String creatavatar = post.createdUserAvatar;
        if(creatavatar.endsWith("/0")){
            creatavatar = creatavatar.substring(0 , creatavatar.length()-1) + "132";
        }
        else {
            creatavatar = creatavatar + "!132";
        }
       //检测备注
        if(new ResourceTaker(this).checkUsersRemark(post.postUserId) == null) {
            // A user remark replaces the nickname only when checkUsersRemark returns a non-empty
            // string. Both null and "" fall back to postUserNickname.
            cQuery.id(R.id.card_nick_name).text(post.postUserNickname);
        }
        else if (new ResourceTaker(this).checkUsersRemark(post.postUserId).equals("")){
            cQuery.id(R.id.card_nick_name).text(post.postUserNickname);
        }
        else {
            cQuery.id(R.id.card_nick_name).text(new ResourceTaker(this).checkUsersRemark(post.postUserId.intValue()));
        }

        // The right-hand drawable shows the poster's level from postUserexp. For postUserId 100009
        // it is replaced by the user_level_admin drawable.
        cQuery.id(R.id.card_nick_name).getTextView().setCompoundDrawables(null, null, new ResourceTaker(this).getExpLevelDrawable(post.postUserexp), null);
        if(post.postUserId == 100009) {
            Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to the drawable's minimum size first.
            drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
            cQuery.id(R.id.card_nick_name).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
        }
        //计算时间差
        long pastStr = 0;
        // The intent's post_at takes priority. Otherwise post.postAt is used and copied into
        // post_at, so that the date format below and later requests use it. If both are 0, pastStr
        // stays 0 and the "just now" text is shown.
        if (post_at != 0) {
            pastStr = new Date().getTime() - post_at;
        }
        else if (post.postAt != 0) {
            pastStr = new Date().getTime() - post.postAt;
            post_at = post.postAt;
        }

        // Picks a relative time bucket: under 10 s, under a minute, under an hour, under a day,
        // and after that a formatted date. For example, 125000 ms falls in the minutes bucket, and
        // 125000/1000/60 gives "2".
        if (pastStr < 10 * 1000) {
            cQuery.id(R.id.card_more_info).text(" " + getString(R.string.circle_soon_ago));
        } else if (pastStr < 1000 * 60) {
            pastStr = pastStr / 1000;
            cQuery.id(R.id.card_more_info).text(" " + pastStr + getString(R.string.circle_seconds_ago));
        } else if (pastStr < 1000 * 60 * 60) {
            pastStr = pastStr / 1000 / 60;
            cQuery.id(R.id.card_more_info).text(" " + pastStr + getString(R.string.circle_mintues_ago));
        } else if (pastStr < 1000 * 60 * 60 * 24) {
            pastStr = pastStr / 1000 / 60 / 60;
            cQuery.id(R.id.card_more_info).text(" " + pastStr + getString(R.string.circle_hours_ago));
        } else {
            SimpleDateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
            cQuery.id(R.id.card_more_info).text(" " + df.format(new Date(post_at)));
        }
            //附加标签 转发
        if(!post.postUserId.equals(post.createdUserId)) {
            // A post whose poster differs from its creator gets the forwarding label. The ids are
            // compared with equals, so the comparison is by value.
            cQuery.id(R.id.card_laber).background(R.drawable.circle_forwarding_icon);
        }

        if (post.comment != null && !post.comment.equals("")) {
            //回复表情字符串处理
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Splits the comment on "[". The first piece is plain text. Every later piece is split
            // on "]" with limit -1 so that a trailing empty part is kept. The code before "]" is
            // looked up in EMOTION_STRING_LIST, and the text after it is appended as plain text.
            String[] strings = post.comment.split("\\[");
            for (int k = 0; k < strings.length; k++) {
                Log.i(getClass().getName(), k + " = " + strings[k]);
            }
            for (int k = 0; k < strings.length; k++) {

                if (k == 0) {
                    spannableStringBuilder.append(strings[k]);

                    // Only the first character gets an absolute size of screenWidth*40/720 pixels,
                    // which is 60 at width 1080. The span is set only when that first piece is
                    // non-empty, because an empty builder has no character 0.
                    if(strings[k].length() > 0) {
                        AbsoluteSizeSpan span = new AbsoluteSizeSpan(screenWidth *40/720);
                        spannableStringBuilder.setSpan(span, 0, 1 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    // For "hi[smile]!" the pieces are "hi" and "smile]!". The second piece splits
                    // into "smile" and "!". Unknown codes fall back to the icon_refresh drawable.
                    String[] strSp = strings[k].split("]", -1);
                    Drawable drawable = null;
                    for (int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
                        if (ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0])) {
                            drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
                        }
                    }
                    if (drawable == null) {
                        drawable = getResources().getDrawable(R.drawable.icon_refresh);
                    }

                    // The icon is a square of 30 scaled units, 45 pixels at width 1080. The code
                    // text is appended and covered by the span, so the brackets do not appear in
                    // the builder but the code letters remain under the image.
                    drawable.setBounds(0, 0, (int) (30 * (screenWidth/720.0f)), (int) (30 * (screenWidth/720.0f)));
                    CustomImageSpan imageSpan = new CustomImageSpan(drawable, 2 ,screenWidth);
                    spannableStringBuilder.append(strSp[0]);
                    spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    if (strSp.length > 1) {
                        spannableStringBuilder.append(strSp[1]);
                    }
                }
            }

            cQuery.id(R.id.textview_ownercomment).getTextView().setText(spannableStringBuilder);
            cQuery.id(R.id.textview_ownercomment).getTextView().setVisibility(View.VISIBLE);
            // Long press copies the raw comment, brackets included, into strcopy and opens the
            // one-row copy popup. Returning false leaves the event unconsumed.
            cQuery.id(R.id.textview_ownercomment).getTextView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    strcopy = post.comment;
                    copyDialog = new CustomCopyPopupList(PostDetailActivity.this).adapter(
                            new CopyListAdapter());
                    copyDialog.show();
                    return false;
                }
            });
        } else {
            cQuery.id(R.id.textview_ownercomment).getTextView().setVisibility(View.GONE);
        }
        Log.i(getLocalClassName(), "comment = " + post.comment);
        // txtOwnerComment is shown only when the comment has non-whitespace text. It uses the
        // plain string, with no emotion spans.
        if (post.comment != null && !post.comment.trim().equals("")) {
            cQuery.id(R.id.txtOwnerComment).text(post.comment).visibility(View.VISIBLE);
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        // The dish image is forced to a square as wide as the display. The tag positions below
        // depend on that, because they scale both axes by the width.
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(display.getWidth(), display.getWidth());
        cQuery.id(R.id.imgDish).getView().setLayoutParams(imgParams);
        imgDish = (CustomTagShowingImageView) cQuery.id(R.id.imgDish).getImageView();
        imgDish.setRestPoi(post.poiId);
        imgDish.setScaleType(ImageView.ScaleType.FIT_XY);

        // Old tags are removed because initPost runs again after every change. Each tag position
        // is a percentage of the width on both axes; xPercent 50 at width 1080 puts the left edge
        // at 540.
        imgDish.removeAllTags();
        if (post.tags.size() > 0) {
            for (PostTag postTag : post.tags) {
                Rect position = new Rect();
                position.left = (int) ((postTag.xPercent / 100.0) * display.getWidth());
                position.top = (int) ((postTag.yPercent / 100.0) * display.getWidth());
                // For a location tag on a post without a restaurant name, the " · " separator is
                // stripped from its text.
                if ((post.restName == null || post.restName.equals(""))
                        && postTag.type.intValue() == CustomTagShowingImageView.Tag.LOCATION) {
                    postTag.content = postTag.content.replace(" · ", "");
                }
                imgDish.addTag(position, postTag.content, postTag.type, postTag.rotated);
            }
        } else {
            // Without stored tags, a single location tag is placed 22/720 of the width from the
            // left and 74/720 above the bottom. At width 1080 that is left 33 and top 969.
            Rect position = new Rect();
            position.left = (int) (22 * display.getWidth() / 720.0f);
            position.top = display.getWidth() - (int) (74 * display.getWidth() / 720.0f);
            if (post.restName != null && !post.restName.equals("")) {
                // The city name has the character 市 removed and, when restName is present, is
                // joined to it with "·".
                imgDish.addTag(position, new ResourceTaker(this).getCurrentCityName(post.citycode).replace("市", "") + "·" + post.restName, PostTag.LOCATION, false);
            } else {
                imgDish.addTag(position, new ResourceTaker(this).getCurrentCityName(post.citycode).replace("市", ""), PostTag.LOCATION, false);
            }
        }

        String url = post.images.get(0).url;
        // After the bitmap arrives, the view is marked loaded, tags are turned on and the bitmap
        // is set on it again, in addition to what the default callback does.
        BitmapAjaxCallback callback = new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                super.callback(url, iv, bm, status);
                ((CustomTagShowingImageView) iv).setImageLoaded(true);
                ((CustomTagShowingImageView) iv).setShowTags(true);
                ((CustomTagShowingImageView) iv).setImageBitmap(bm);
            }

        };

        // The image is kept in both the memory and file caches, and the save-image row later reads
        // the memory copy. Tapping the image flips tag visibility.
        cQuery.id(R.id.imgDish).image(callback.url(url).memCache(true).fileCache(true).fallback(0).targetWidth(0).preset(null).animation(-2)).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CustomTagShowingImageView) view).getShowTags()) {
                    ((CustomTagShowingImageView) view).setShowTags(false);
                } else {
                    ((CustomTagShowingImageView) view).setShowTags(true);
                }
            }
        });

        // dividerWant set here is corrected by the comments section below, which leaves it visible
        // only when comments exist.
        if (post.socials.size() == 0) {
            cQuery.id(R.id.layoutSocial).visibility(View.GONE);
            cQuery.id(R.id.dividerWant).visibility(View.GONE);
        } else {
            cQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
            cQuery.id(R.id.dividerWant).visibility(View.VISIBLE);
            ((LinearLayout) cQuery.id(R.id.layoutWant).getView()).removeAllViews();

            WindowManager wm = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            // At most 9 social avatars are shown. Each is a square one eleventh of the width, with
            // a right margin of 10/720 of the width, so at width 1080 it is 98 pixels square with
            // a 15-pixel margin.
            for (int j = 0; j < (post.socials.size() < 9 ? post.socials.size() : 9); j++) {
                final Social want = post.socials.get(j);
                CircleImageView imgView = new CircleImageView(this);
                AQuery imgAQuery = new AQuery(imgView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 11, width / 11);
                params.setMargins(0, 0, (int) (10 * (width / 720.0f)), 0);
                imgView.setPadding(1, 1, 1, 1);
                imgView.setLayoutParams(params);
                String avatarUrl = want.avatar;
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "64";
                } else {
                    avatarUrl = avatarUrl + "!64";
                }

                ImageOptions option = new ImageOptions();
                if (want.gender == 0) {
                    option.preset = defaultfamanAvatar;
                }
                else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = -2;

                if (avatarUrl != null && !avatarUrl.trim().equals("") && !avatarUrl.trim().equals("http://!64")) {
                    imgAQuery.image(avatarUrl, option);
                } else {
                    if (want.gender == 0) {
                        imgAQuery.image(defaultfamanAvatar);
                    }
                    else {
                        imgAQuery.image(defaultmanAvatar);
                    }
                }
                // The first eight avatars open the person's diary. The ninth (j == 8) is masked
                // and shows the total count instead. With 15 socials, the screen shows 8 avatars
                // and a tile reading "15" that opens the full praise list.
                if (j != 8) {
                    imgAQuery.clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UmengLog("yeye_item_social_avatar");
                            startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
                                    .putExtra("user_id", want.id)
                                    .putExtra("user_name", want.nickname)
                                    .putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
                        }
                    });
                    ((LinearLayout) cQuery.id(R.id.layoutWant).getView()).addView(imgView);
                } else {
                    // The tile stacks the avatar, the avatar_mask image and a centred white count
                    // in one FrameLayout of the same size as an avatar.
                    FrameLayout frameLayout = new FrameLayout(this);
                    frameLayout.setLayoutParams(params);
                    frameLayout.addView(imgView);
                    ImageView coverImg = new ImageView(this);
                    coverImg.setLayoutParams(params);
                    coverImg.setImageResource(R.drawable.avatar_mask);
                    frameLayout.addView(coverImg);
                    TextView txtCount = new TextView(this);
                    txtCount.setText(post.socials.size() + "");
                    txtCount.setTextColor(Color.parseColor("#FFFFFF"));
                    txtCount.setGravity(Gravity.CENTER);
                    frameLayout.addView(txtCount);
                    frameLayout.setTag(post.cardId);
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UmengLog("yeye_item_social_count");
                            startActivity(new Intent(PostDetailActivity.this, PraiseListActivity.class)
                                    .putExtra("cardId", post.cardId));
                        }
                    });
                    ((LinearLayout) cQuery.id(R.id.layoutWant).getView()).addView(frameLayout);
                }

            }
        }

        // Without comments, the comment block and divider are hidden, and layoutSocial stays
        // visible only if socials exist. With comments, all three are shown.
        if (post.comments.size() == 0) {
            cQuery.id(R.id.dividerWant).visibility(View.GONE);
            cQuery.id(R.id.layoutComments).visibility(View.GONE);
            if (post.socials.size() == 0) {
                cQuery.id(R.id.layoutSocial).visibility(View.GONE);
            } else {
                cQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
            }

        } else {
            cQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
            cQuery.id(R.id.dividerWant).visibility(View.VISIBLE);
            cQuery.id(R.id.layoutComments).visibility(View.VISIBLE);

            ((LinearLayout) cQuery.id(R.id.layoutScore).getView()).removeAllViews();
            // layoutScore was emptied just before this loop. One item_detail_comment row is then
            // inflated and filled for each comment, in list order.
            for (int j = 0; j < post.comments.size(); j++) {
                final Comment comment = post.comments.get(j);
                View v = getLayoutInflater().inflate(R.layout.item_detail_comment, null, false);
                // The base class aQuery field is rebound to each new row, so every aQuery call in
                // this iteration targets that row's views.
                aQuery = new AQuery(v);

                // The comment is stored as the name view's tag, and the click handler reads it
                // back from the view. A non-empty remark replaces userName, exactly as for the
                // post author.
                if(new ResourceTaker(this).checkUsersRemark(comment.userId) == null) {
                    aQuery.id(R.id.txtNickName).tag(comment).text(comment.userName).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Comment comment = (Comment)view.getTag();
                            startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
                                    .putExtra("user_id", comment.userId)
                                    .putExtra("user_name", comment.userName));
                        }
                    });
                }
                else if(new ResourceTaker(this).checkUsersRemark(comment.userId).equals("")) {
                    aQuery.id(R.id.txtNickName).tag(comment).text(comment.userName).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Comment comment = (Comment)view.getTag();
                            startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
                                    .putExtra("user_id", comment.userId)
                                    .putExtra("user_name", comment.userName));
                        }
                    });
                }
                else {
                    aQuery.id(R.id.txtNickName).tag(comment).text(new ResourceTaker(this).checkUsersRemark(comment.userId.intValue())).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Comment comment = (Comment)view.getTag();
                            startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
                                    .putExtra("user_id", comment.userId)
                                    .putExtra("user_name", comment.userName));
                        }
                    });
                }
                // A null userExp is shown as level 1.
                aQuery.id(R.id.txtNickName).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, new ResourceTaker(this).getExpLevelDrawable(comment.userExp == null ? 1 : comment.userExp), null);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                // A non-zero targetId marks a reply. The text starts with the comment_reply string
                // and a space, then the target's remark, or its name when the remark is blank or
                // missing, and then a full-width colon.
                if (comment.targetId != null && comment.targetId != 0) {
                    spannableStringBuilder.append(getString(R.string.comment_reply) + " ");

                    comment.targetRemark = new ResourceTaker(this).checkUsersRemark(comment.targetId);
                    if (comment.targetRemark != null) {
                        if (comment.targetRemark.trim().equals("")) {
                            spannableStringBuilder.append(comment.targetName);
                            // The clickable span runs from index 3 to index 3 plus the name
                            // length. That covers the name when the reply prefix and its space
                            // take three characters.
                            spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.targetName, comment.targetId, PostDetailActivity.this),
                                    3, comment.targetName.length() + 3,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableStringBuilder.append(comment.targetRemark);
                            spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.targetRemark, comment.targetId, PostDetailActivity.this),
                                    3, comment.targetRemark.length() + 3,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        spannableStringBuilder.append(comment.targetName);
                        spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.targetName, comment.targetId, PostDetailActivity.this),
                                3, comment.targetName.length() + 3,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    spannableStringBuilder.append("：");

                }
                // Uses the same bracket parsing as the post text, but with a plain ImageSpan
                // aligned to the bottom. Bounds use integer arithmetic: 1080*30/720 gives 45
                // pixels.
                String[] strings = comment.comment.split("\\[");
                for (int k = 0; k < strings.length; k++) {
                    Log.i(getClass().getName(), k + " = " + strings[k]);
                    if (k == 0) {
                        spannableStringBuilder.append(strings[k]);
                    } else {
                        String[] strSp = strings[k].split("]", -1);
                        Drawable drawable = null;
                        for (int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
                            if (ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0])) {
                                drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
                            }
                        }
                        if (drawable == null) {
                            drawable = getResources().getDrawable(R.drawable.icon_refresh);
                        }
                        drawable.setBounds(0, 0, screenWidth * 30 / 720, screenWidth * 30 / 720);
                        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                        spannableStringBuilder.append(strSp[0]);
                        spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        if (strSp.length > 1) {
                            spannableStringBuilder.append(strSp[1]);
                        }
                    }
                }
                aQuery.id(R.id.txtComment).text(spannableStringBuilder);

                final int finalJ = j;
                // Reads the Post that is set as this view's tag further down, and copies the text
                // of comment finalJ from it.
                aQuery.id(R.id.txtComment).getTextView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Post post = (Post) v.getTag();
                        strcopy = post.comments.get(finalJ).comment;
                        copyDialog = new CustomCopyPopupList(PostDetailActivity.this).adapter(
                                new CopyListAdapter());
                        copyDialog.show();
                        return false;
                    }
                });

                // Same time buckets as the post header, with no leading space. Past 24 hours the
                // comment time is formatted with circle_date_format.
                long past = new Date().getTime() - comment.time;
                if (past < 10 * 1000) {
                    aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
                } else if (past < 1000 * 60) {
                    past = past / 1000;
                    aQuery.id(R.id.txtTime).text(past + getString(R.string.circle_seconds_ago));
                } else if (past < 1000 * 60 * 60) {
                    past = past / 1000 / 60;
                    aQuery.id(R.id.txtTime).text(past + getString(R.string.circle_mintues_ago));
                } else if (past < 1000 * 60 * 60 * 24) {
                    past = past / 1000 / 60 / 60;
                    aQuery.id(R.id.txtTime).text(past + getString(R.string.circle_hours_ago));
                } else {
                    SimpleDateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
                    aQuery.id(R.id.txtTime).text(df.format(new Date(comment.time)));
                }

                String avatarUrl = comment.avatar;
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "64";
                } else {
                    avatarUrl = avatarUrl + "!64";
                }

                ImageOptions option = new ImageOptions();
                option.round = 32;
                // The placeholder and fallback avatar for every comment row are chosen from the
                // post author's gender field, post.postgender.
                if (post.postgender == 0) {//0female
                    option.preset = defaultfamanAvatar;
                }
                else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = -2;

                if (avatarUrl != null && !avatarUrl.trim().equals("") && !avatarUrl.trim().equals("http://!64")) {
                    aQuery.id(R.id.imgAvatar).image(avatarUrl, option);

                } else {
                    if (post.postgender == 0) {
                        aQuery.id(R.id.imgAvatar).image(defaultfamanAvatar);
                    }
                    else {
                        aQuery.id(R.id.imgAvatar).image(defaultmanAvatar);
                    }
                }
                aQuery.id(R.id.imgAvatar).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
                                .putExtra("user_id", comment.userId)
                                .putExtra("user_name", comment.userName));
                    }
                });
                final int pos = j;


                // A tap on someone else's comment opens a reply bar scrolled relative to this
                // row's position on screen. A tap on one's own comment asks for confirmation and
                // then deletes it by position.
                aQuery.id(R.id.txtComment).tag(post).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkLogin()) {
                            // checkLogin has returned true at this point, so
                            // ResourceTaker.userInfo is read as the logged-in user.
                            if (comment.userId != ResourceTaker.userInfo.userId) {
                                showCommentBar(pos, (Post) view.getTag(), getRelativeTop(view));
                            } else {
                                if (comment.id != 0) {
                                    new CustomPopupDialog(PostDetailActivity.this)
                                            .setContent(R.string.circle_delete_my_comment)
                                            .setFirstButton(R.string.circle_delete, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    deleteComment(pos, (Post) view.getTag());
                                                }
                                            })
                                            .setSecondButton(R.string.text_cancel, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                }
                                            }).show();
                                } else {
                                    new CustomPopupDialog(PostDetailActivity.this)
                                            .setContent(R.string.circle_delete_my_comment)
                                            .setFirstButton(R.string.circle_delete, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    deleteComment(pos, (Post) view.getTag());
                                                }
                                            })
                                            .setSecondButton(R.string.text_cancel, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                }
                                            }).show();
                                }
                            }
                        }
                    }
                });
                ((LinearLayout) cQuery.id(R.id.layoutScore).getView()).addView(v);
            }
        }

        // The post button opens the bar for a new comment: index -1 sets no reply target, and top
        // 0 scrolls by the fixed distance.
        cQuery.id(R.id.btnPostComment).tag(post).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLogin()) {
                    showCommentBar(-1, (Post) view.getTag(), 0);
                }
            }
        });

        // Post types 1 to 5 choose a meal label. Any other value leaves txtKind as the layout set
        // it.
        if (post.type == 1) {
            cQuery.id(R.id.txtKind).text(R.string.circle_morning);
        }
        if (post.type == 2) {
            cQuery.id(R.id.txtKind).text(R.string.circle_lunch);
        }
        if (post.type == 3) {
            cQuery.id(R.id.txtKind).text(R.string.circle_dinner);
        }
        if (post.type == 4) {
            cQuery.id(R.id.txtKind).text(R.string.circle_after_night);
        }
        if (post.type == 5) {
            cQuery.id(R.id.txtKind).text(R.string.circle_after_noonTea);
        }

        // Once desired, the button shows the selected icon and colour. A local post that has not
        // been uploaded disables the button. Otherwise the normal look is restored and the button
        // is enabled.
        if (post.desired) {
            cQuery.id(R.id.btnWant).getButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_want_icon_selected, 0, 0, 0);
            cQuery.id(R.id.btnWant).text("想吃了").textColor(Color.parseColor("#ea5b44"));
        } else {
            // isLocalCreated together with !uploaded marks a post that exists only on this device.
            // Like and desire stay disabled for such a post.
            if(post.isLocalCreated && !post.uploaded){
                cQuery.id(R.id.btnWant).enabled(false);
            } else {
                cQuery.id(R.id.btnWant).textColor(Color.parseColor("#818181"));
                cQuery.id(R.id.btnWant).getButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_want_icon_normal, 0, 0, 0);
                cQuery.id(R.id.btnWant).enabled(true);
            }
        }
        cQuery.id(R.id.card_avatar).tag(post).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
                        .putExtra("user_id", ((Post) view.getTag()).postUserId)
                        .putExtra("user_name", ((Post) view.getTag()).postUserNickname));
            }
        });
        // A liked post gets a disabled, selected like button. Otherwise the button is enabled
        // unless the post exists only locally.
        if (post.like) {
            cQuery.id(R.id.btnLike).enabled(false).getView().setSelected(true);
            cQuery.id(R.id.btnLike).text("赞了").textColor(Color.parseColor("#ea5b44"));
        } else {
            if (post.isLocalCreated && !post.uploaded) {
                cQuery.id(R.id.btnLike).enabled(false);
            } else {
                cQuery.id(R.id.btnLike).enabled(true);
            }
        }
        // Marks the post liked and puts the user's Social first, writes the like to local storage,
        // raises likeCount, redraws, and then tells the server. No reply from the server rolls any
        // of this back.
        cQuery.id(R.id.btnLike).tag(post).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLogin()) {
                    UmengLog("yeye_post_detail_like");
                    // The guard checks post.like. The changes are made on the tagged Post, which
                    // is the same object that initPost tagged the button with.
                    if (!post.like) {
                        ((Post) view.getTag()).like = true;

                        Social social = new Social();
                        social.id = ResourceTaker.userInfo.userId;
                        social.nickname = ResourceTaker.userInfo.nickname;
                        social.avatar = ResourceTaker.userInfo.avatar;
                        // Removes any earlier entry for this user so that the new entry is the
                        // only one. The break is needed because removing during a for-each loop
                        // would throw ConcurrentModificationException on the next step.
                        for (Social s : ((Post) view.getTag()).socials) {
                            if (s.id == ResourceTaker.userInfo.userId) {
                                ((Post) view.getTag()).socials.remove(s);
                                break;
                            }
                        }
                        ((Post) view.getTag()).socials.add(0, social);

                        new ResourceTaker(PostDetailActivity.this).updateLike(((Post) view.getTag()).postUserId, ((Post) view.getTag()).cardId, social);

                        post.likeCount++;
                        // initPost redraws before the request is sent, so the like shows
                        // immediately. The callback only shows a popup when the reply has
                        // result_code 1 and first equals 1.
                        initPost();
                        view.setOnClickListener(null);
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                        params.put("card_id", ((Post) view.getTag()).cardId);
                        params.put("app", "yy");

                        cQuery.ajax(ResourceTaker.getLikeCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                Log.i(getClass().getName(), String.valueOf(object));
                                if (object != null) {
                                    try {
                                        if (object.getInt("result_code") == 1) {
                                            if (object.getInt("first") == 1) {
                                                new CustomPopupNoButton(PostDetailActivity.this, 0)
                                                        .setContent("抢沙发","获得 经验+1")
                                                        .setIcon(R.drawable.tick).show(1500);
                                            }
                                        }
                                    } catch (JSONException e) {

                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        // Marks the post desired, removes this user from socials, writes to local storage only
        // when there is no "source" extra, raises desireCount, redraws, and then sends the
        // request.
        cQuery.id(R.id.btnWant).tag(post).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLogin()) {
                    UmengLog("yeye_post_detail_desire");
                    if (!post.desired) {
                        ((Post) view.getTag()).desired = true;
                        for (Social s : ((Post) view.getTag()).socials) {
                            if (s.id == ResourceTaker.userInfo.userId) {
                                ((Post) view.getTag()).socials.remove(s);
                                break;
                            }
                        }
                        int uid = ((Post) view.getTag()).postUserId;
                        int id = ((Post) view.getTag()).cardId;
                        if (getIntent().getStringExtra("source") == null) {
                            new ResourceTaker(PostDetailActivity.this).updateWant(uid, id);
                        }
                        post.desireCount++;
                        initPost();

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                        params.put("card_id", id);
                        params.put("post_user_id", uid);
                        // post_at is the current time as a string, and source_post_at is the
                        // original post time that initPost worked out.
                        params.put("post_at", System.currentTimeMillis() + "");
                        params.put("source_post_at", post_at);
                        params.put("app", "yy");
                        cQuery.ajax(ResourceTaker.getDesireCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                if (object != null) {
                                    Log.i(getClass().getName(), object.toString());
                                    try {
                                        if (object.getInt("result_code") == 1) {
                                            if (object.getInt("first") == 1) {
                                                new CustomPopupNoButton(PostDetailActivity.this, 0)
                                                        .setContent("抢沙发","获得 经验+1")
                                                        .setIcon(R.drawable.tick).show(1500);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        // The call prompt replaces the token "phone" in detail_call_popup with the number.
        // Confirming starts ACTION_CALL, which needs the CALL_PHONE permission on the platform.
        if (post.phone != null && !post.phone.trim().equals("")) {
            cQuery.id(R.id.txtPhone).text(post.phone).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   new CustomPopupDialog(PostDetailActivity.this)
                           .setContent(getString(R.string.detail_call_popup).replace("phone", post.phone))
                           .setFirstButton(getString(R.string.text_cancel),new View.OnClickListener(){
                               @Override
                               public void onClick(View view) {

                               }
                           })
                           .setSecondButton(getString(R.string.text_yes),new View.OnClickListener(){
                               @Override
                               public void onClick(View view) {
                                   Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + post.phone));
                                   startActivity(intent);
                               }
                           }).show();
                }
            });
        } else {
            // Without a phone number, the view is cleared, its click listener removed and the view
            // hidden.
            cQuery.id(R.id.txtPhone).text(null).clicked(null).visibility(View.GONE);
        }

        // A new CustomPopupList with a new MoreListAdapter is built on each tap and stored in
        // listDialog, where the row handlers can dismiss it.
        cQuery.id(R.id.btnMore).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("yeye_post_detail_more");
                listDialog = new CustomPopupList(PostDetailActivity.this)
                        .title("更多")
                        .adapter(new MoreListAdapter());
                listDialog.show();
            }
        });
        cQuery.id(R.id.btnShare).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSharepage();
            }
        });

        //底部全部视图的变化监听
        cQuery.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Places the comment bar by hand on every layout pass. While the emotion panel is
                // gone, layoutBottom becomes the visible frame bottom minus 75. The bar is laid
                // out to end at layoutBottom, and the emotion panel fills the space from there to
                // the root's height. With a frame bottom of 1200 and a bar 100 high, the bar spans
                // 1025 to 1125.
                int inputViewHeight;
                Rect inputViewRect = new Rect();
                if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    Rect r = new Rect();
                    cQuery.getView().getWindowVisibleDisplayFrame(r);
                    cQuery.id(R.id.layoutComment).getView().getLocalVisibleRect(inputViewRect);
                    inputViewHeight = inputViewRect.bottom - inputViewRect.top;
                    layoutBottom = r.bottom - 75;
                } else {
                    cQuery.id(R.id.layoutComment).getView().getLocalVisibleRect(inputViewRect);
                    inputViewHeight = inputViewRect.bottom - inputViewRect.top;
                }
                cQuery.id(R.id.layoutComment).getView().layout(0, layoutBottom - inputViewHeight, inputViewRect.right, layoutBottom);
                cQuery.id(R.id.layoutEmotion).getView().layout(0, layoutBottom, cQuery.getView().getRootView().getWidth(), cQuery.getView().getRootView().getHeight());
            }
        });
        adapter = new EmotionAdapter();
        pager = (ViewPager) cQuery.id(R.id.vpEmotion).getView();
        pager.setAdapter(adapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) cQuery.id(R.id.indicator).getView();
        mIndicator.setViewPager(pager);
    }

    /**
     * Adds getTop values up the parent chain until the parent is the root view, which gives the y
     * position relative to the root. A view at 20 inside a parent at 300 whose parent is the root
     * returns 320.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Opens the bar as a reply to the given user and is used after a network load from a comment
     * notice. A new PelrinorQuery binds the same views, and every listener set here replaces the
     * one from any earlier call.
     */
    private void showCommentBar(int userId, final String userName, final Post post) {
        final PelrinorQuery commentQuery = new PelrinorQuery(this);
        commentQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
        commentQuery.id(R.id.edComment).getEditText().setFocusable(true);
        commentQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
        commentQuery.id(R.id.edComment).getEditText().requestFocus();
        // The scroll runs 100 ms later, after the bar has been made visible and has taken focus.
        // The distance is 2000/1080 of the width, which is 2000 pixels at width 1080.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cQuery.id(R.id.svDetail).getView().scrollBy(0, screenWidth *2000 / 1080);
            }
        }, 100);

        // The first touch on the scroll view hides the keyboard, the bar and the emotion panel,
        // then removes this listener. Returning false lets the touch still scroll.
        commentQuery.id(R.id.svDetail).getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                commentQuery.id(R.id.layoutComment).visibility(View.GONE);
                commentQuery.id(R.id.editor_confirm_btn).text(null);
                commentQuery.id(R.id.layoutEmotion).gone();
                view.setOnTouchListener(null);
                commentQuery.id(R.id.btnEmotion).getView().setSelected(false);
                return false;
            }
        });
        commentQuery.id(R.id.edComment).getEditText().setHint("回复 " + userName + ":");
        commentQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("yeye_post_detail_comment");
                // Blank or whitespace-only text posts nothing, but the bar is still closed below.
                // The new comment has id 0 until the server supplies comment_id.
                if (commentQuery.id(R.id.edComment).getText().toString() != null && !commentQuery.id(R.id.edComment).getText().toString().trim().equals("")) {
                    final Comment comment = new Comment();
                    comment.userId = ResourceTaker.userInfo.userId;
                    comment.userName = ResourceTaker.userInfo.nickname;
                    comment.targetId = userId;
                    comment.targetName = userName;

                    if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(userId) != null && !new ResourceTaker(PostDetailActivity.this).checkUsersRemark(userId).equals("")) {
                        comment.targetRemark = new ResourceTaker(PostDetailActivity.this).checkUsersRemark(userId);
                    }
                    comment.comment = cQuery.id(R.id.edComment).getText().toString();
                    comment.time = new Date().getTime();
                    comment.avatar = ResourceTaker.userInfo.avatar;
                    comment.id = 0;

                    // The comment is added and drawn before the request. Local storage gets it in
                    // the callback on any parsed reply, and its id is updated only when
                    // result_code is 1.
                    post.comments.add(comment);
                    initPost();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("card_id", post.cardId);
                    params.put("parent_id", comment.targetId);
                    // The content is Base64 of the text's bytes in the default charset.
                    // Base64.DEFAULT also inserts line breaks into long output.
                    params.put("content", Base64.encodeToString(commentQuery.id(R.id.edComment).getText().toString().getBytes(), Base64.DEFAULT));
                    params.put("post_user_id", post.postUserId);
                    params.put("post_at", System.currentTimeMillis() + "");
                    params.put("source_post_at", post_at);
                    params.put("app", "yy");
                    cQuery.ajax(ResourceTaker.getCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            if (object != null) {
                                Log.i(getClass().getName(), object.toString());
                                try {
                                    if (object.getInt("result_code") == 1) {
                                        comment.id = object.getInt("comment_id");
                                    }
                                    new ResourceTaker(PostDetailActivity.this).addComment(post.postUserId, post.cardId, comment);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // Runs after a post and after an empty press alike. It hides the keyboard and
                // panels, removes the scroll-touch listener and clears the text.
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                commentQuery.id(R.id.layoutComment).visibility(View.GONE);
                commentQuery.id(R.id.layoutEmotion).gone();
                commentQuery.id(R.id.svDetail).getView().setOnTouchListener(null);
                commentQuery.id(R.id.btnEmotion).getView().setSelected(false);
                commentQuery.id(R.id.edComment).text(null);
            }
        });

        commentQuery.id(R.id.btnEmotion).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles between the emotion panel and the keyboard. Showing the panel
                // hides the keyboard, and hiding it toggles the keyboard back and returns focus to
                // the edit text.
                if (commentQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    view.setSelected(true);
                    commentQuery.id(R.id.layoutEmotion).visible();
                    InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } else {
                    view.setSelected(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    commentQuery.id(R.id.layoutEmotion).gone();
                    commentQuery.id(R.id.edComment).getEditText().setFocusable(true);
                    commentQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
                    commentQuery.id(R.id.edComment).getEditText().requestFocus();
                }
            }
        });
        commentQuery.id(R.id.edComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentQuery.id(R.id.btnEmotion).selected(false);
            }
        });

        // Handles DEL in place of the EditText. Returning true consumes every DEL event, so the
        // widget's own deletion never runs as well.
        commentQuery.id(R.id.edComment).getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    Log.i(getClass().getName(), "delete");
                    if (new Date().getTime() - lastDelete > 15) {
                        int start = commentQuery.id(R.id.edComment).getEditText().getSelectionStart();
                        String s = commentQuery.id(R.id.edComment).getText().toString();
                        if (s.length() > 0 && start > 0) {
                            // When the text before the cursor ends with "]" and contains "[",
                            // everything back to the last "[" is removed in one step. For
                            // "ab[smile]" with the cursor at 9, the last piece "smile]" has length
                            // 6, so the text is cut at 9-6-1=2, leaving "ab".
                            if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                                String[] ss = s.substring(0, start).split("\\[");
                                commentQuery.id(R.id.edComment).text(s.substring(0, start - ss[ss.length - 1].length() - 1) + s.substring(start, s.length()));
                                commentQuery.id(R.id.edComment).getEditText().setSelection(start - ss[ss.length - 1].length() - 1);
                            } else {
                                commentQuery.id(R.id.edComment).text(s.substring(0, start - 1) + s.substring(start, s.length()));
                                commentQuery.id(R.id.edComment).getEditText().setSelection(start - 1);
                            }
                        }
                        lastDelete = new Date().getTime();
                    }
                    return true;
                }
                return false;
            }

        });
    }

    /**
     * Opens the bar for a new comment (index -1) or a reply to post.comments[index]. It toggles
     * the keyboard first, and like the other overload replaces all of the bar's listeners.
     */
    private void showCommentBar(final int index, final Post post, final int top) {
        final PelrinorQuery commentQuery = new PelrinorQuery(this);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        commentQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
        commentQuery.id(R.id.edComment).getEditText().setFocusable(true);
        commentQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
        commentQuery.id(R.id.edComment).getEditText().requestFocus();

        Log.i(getClass().getName(), "top = " + top);
        // For a reply, the view scrolls by top minus 1400/1080 of the width, so at width 1080 and
        // top 2000 it scrolls by 600. A new comment scrolls by the fixed 2000/1080 distance.
        if (top != 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cQuery.id(R.id.svDetail).getView().scrollBy(0, top  - screenWidth * 1400 / 1080);
                }
            }, 100);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cQuery.id(R.id.svDetail).getView().scrollBy(0, screenWidth * 2000 / 1080);
                }
            }, 100);
        }

        commentQuery.id(R.id.svDetail).getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                commentQuery.id(R.id.layoutComment).visibility(View.GONE);
                commentQuery.id(R.id.editor_confirm_btn).text(null);
                commentQuery.id(R.id.layoutEmotion).gone();
                view.setOnTouchListener(null);
                commentQuery.id(R.id.btnEmotion).getView().setSelected(false);
                return false;
            }
        });
        // The hint names the user being replied to. A non-empty remark from checkUsersRemark makes
        // the hint use the comment's remark field instead of userName.
        if (index != -1) {
            if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId) != null) {
                if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId).equals(""))
                    commentQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(index).userName + ":");
                else {
                    commentQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(index).remark + ":");
                }
            }
            else
            commentQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(index).userName + ":");
        } else {
            commentQuery.id(R.id.edComment).getEditText().setHint("评论");
        }
        commentQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengLog("yeye_post_detail_comment");
                if (commentQuery.id(R.id.edComment).getText().toString() != null && !commentQuery.id(R.id.edComment).getText().toString().trim().equals("")) {
                    final Comment comment = new Comment();
                    comment.userId = ResourceTaker.userInfo.userId;
                    comment.userName = ResourceTaker.userInfo.nickname;
                    // Only a reply sets targetId, targetName and, when non-empty, targetRemark. A
                    // new comment leaves them unset, so initPost adds no reply prefix.
                    if (index != -1) {
                        comment.targetId = post.comments.get(index).userId;
                        comment.targetName = post.comments.get(index).userName;
                        if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId) != null && !new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId).equals("")) {
                            comment.targetRemark = new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId);
                        }
                    }
                    comment.comment = cQuery.id(R.id.edComment).getText().toString();
                    comment.time = new Date().getTime();
                    comment.avatar = ResourceTaker.userInfo.avatar;
                    comment.id = 0;
                    // This overload also copies the user's experience into the comment so that
                    // initPost shows the level icon. The other overload leaves userExp null, which
                    // is drawn as level 1.
                    comment.userExp = ResourceTaker.userInfo.userExperience;

                    post.comments.add(comment);
                    initPost();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("card_id", post.cardId);
                    // parent_id is sent only for replies. The remaining parameters match the other
                    // overload.
                    if (index != -1) {
                        params.put("parent_id", comment.targetId);
                    }
                    params.put("content", Base64.encodeToString(commentQuery.id(R.id.edComment).getText().toString().getBytes(), Base64.DEFAULT));
                    params.put("post_user_id", post.postUserId);
                    params.put("post_at", System.currentTimeMillis() + "");
                    params.put("source_post_at", post_at);
                    params.put("app", "yy");
                    cQuery.ajax(ResourceTaker.getCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            if (object != null) {
                                Log.i(getClass().getName(), object.toString());
                                try {
                                    if (object.getInt("result_code") == 1) {
                                        comment.id = object.getInt("comment_id");
                                    }
                                    new ResourceTaker(PostDetailActivity.this).addComment(post.postUserId, post.cardId, comment);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                commentQuery.id(R.id.layoutComment).visibility(View.GONE);
                commentQuery.id(R.id.layoutEmotion).gone();
                commentQuery.id(R.id.svDetail).getView().setOnTouchListener(null);
                commentQuery.id(R.id.btnEmotion).getView().setSelected(false);
                commentQuery.id(R.id.edComment).text(null);
            }
        });
        commentQuery.id(R.id.btnEmotion).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    view.setSelected(true);
                    commentQuery.id(R.id.layoutEmotion).visible();
                    InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } else {
                    view.setSelected(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    commentQuery.id(R.id.layoutEmotion).gone();
                    commentQuery.id(R.id.edComment).getEditText().setFocusable(true);
                    commentQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
                    commentQuery.id(R.id.edComment).getEditText().requestFocus();
                }
            }
        });
        commentQuery.id(R.id.edComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentQuery.id(R.id.btnEmotion).selected(false);
            }
        });

        commentQuery.id(R.id.edComment).getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    Log.i(getClass().getName(), "delete");
                    if (new Date().getTime() - lastDelete > 15) {
                        int start = commentQuery.id(R.id.edComment).getEditText().getSelectionStart();
                        String s = commentQuery.id(R.id.edComment).getText().toString();
                        if (s.length() > 0 && start > 0) {
                            if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                                String[] ss = s.substring(0, start).split("\\[");
                                commentQuery.id(R.id.edComment).text(s.substring(0, start - ss[ss.length - 1].length() - 1) + s.substring(start, s.length()));
                                commentQuery.id(R.id.edComment).getEditText().setSelection(start - ss[ss.length - 1].length() - 1);
                            } else {
                                commentQuery.id(R.id.edComment).text(s.substring(0, start - 1) + s.substring(start, s.length()));
                                commentQuery.id(R.id.edComment).getEditText().setSelection(start - 1);
                            }
                        }
                        lastDelete = new Date().getTime();
                    }
                    return true;
                }
                return false;
            }

        });
    }

    /**
     * Removes the comment from the post and redraws before the server answers. The server call
     * uses the comment id read before removal, and local storage is updated only when result_code
     * is 1.
     */
    public void deleteComment(final int index, final Post post) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("comment_id", post.comments.get(index).id);
        params.put("app", "yy");
        // The id and post.cardId (kept in postuid) are captured before removal, because removing
        // shifts later comments to lower indexes.
        final int commentid = post.comments.get(index).id;
        final int postuid = post.cardId;
        post.comments.remove(index);
        initPost();

        cQuery.ajax(ResourceTaker.getDeleteCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(), "delete comment result: " + object);
                // A null reply throws inside the try block and is caught by the catch of
                // Exception. The local storage copy is then left unchanged.
                try{
                    if (object.getInt("result_code") == 1) {
                        new ResourceTaker(PostDetailActivity.this).RemovePostComment(postuid , commentid);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Navigation target and app type kept for mListener while a location fix is pending.
     * ListDialogAdapter sets them before the request.
     */
    private double currentNaviLat = 1;
    private double currentNaviLon = 1;
    private int currentNaviType = 1;

    /**
     * Created on demand in ListDialogAdapter. mListener unregisters and destroys it on the first
     * fix and sets it to null, so the next request creates a fresh one.
     */
    private LocationManagerProxy mAMapLocationManager;

    // After a location fix, remember it and continue with the chosen navigation app
    private AMapLocationListener mListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            hideLoadingDialog();
            // A null fix only closes the loading dialog, and no map app is opened.
            if (aMapLocation == null) {
                return;
            }
            Location location = new Location();
            location.lat = aMapLocation.getLatitude();
            location.lon = aMapLocation.getLongitude();
            location.cityName = aMapLocation.getCity();
            // The city code is looked up from the city name. The fix is saved as MY_LOCATION, and
            // as LOCATION only when LOCATION is still unset.
            location.cityCode = new ResourceTaker(PostDetailActivity.this).searchCityCode(location.cityName);
            ResourceTaker.MY_LOCATION = location;
            if (ResourceTaker.LOCATION == null) {
                ResourceTaker.LOCATION = location;
            }
            openMapApp(currentNaviLat, currentNaviLon);
        }

        // Platform location callbacks are left empty. Only fixes that arrive as AMapLocation are
        // handled.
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
     * Requires ResourceTaker.MY_LOCATION to be non-null for type 1, which reads it as the origin.
     * Types 2 and 3 pass only the destination and leave routing to the map app.
     */
    private void openMapApp(double lat, double lon) {

        if (currentNaviType == 1) {
            // A single conversion request sends both points: x carries the user's and the target's
            // longitudes, y their latitudes. The JSON array reply holds one object per point, in
            // the same order.
            String url = "http://api.map.baidu.com/ag/coord/convert?from=2&to=4&x="
                    + ResourceTaker.MY_LOCATION.lon + "," + lon + "&y=" + ResourceTaker.MY_LOCATION.lat + "," + lat + "&mode=1";
            showLoadingDialog();

            Log.i(getLocalClassName(), url);
            cQuery.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
                @Override
                public void callback(String url, JSONArray object, AjaxStatus status) {
                    hideLoadingDialog();
                    if (object != null) {
                        Log.i(getClass().getName(), object.toString());
                        try {
                            // The converted coordinates come back Base64-encoded and are decoded
                            // into strings. Element 0 is the origin and element 1 the destination.
                            byte[] decodedBytesMyX = Base64.decode(object.getJSONObject(0).getString("x"), Base64.DEFAULT);
                            byte[] decodedBytesMyY = Base64.decode(object.getJSONObject(0).getString("y"), Base64.DEFAULT);
                            byte[] decodedBytesDeX = Base64.decode(object.getJSONObject(1).getString("x"), Base64.DEFAULT);
                            byte[] decodedBytesDeY = Base64.decode(object.getJSONObject(1).getString("y"), Base64.DEFAULT);

                            // The intent URI gives origin and destination as y,x, meaning latitude
                            // then longitude, asks for driving mode with the user's city as
                            // region, and targets the com.baidu.BaiduMap package. Parse failures
                            // are only printed.
                            Intent intent = Intent.getIntent(
                                    "intent://map/direction?" + "origin=" + new String(decodedBytesMyY) + "," + new String(decodedBytesMyX) + "&" +
                                            "destination=" + new String(decodedBytesDeY) + "," + new String(decodedBytesDeX) + "&mode=driving&" +
                                            "region=" + ResourceTaker.MY_LOCATION.cityName + "&" +
                                            "src=" + getString(R.string.app_name) + "|" + getString(R.string.app_name) + "#Intent;" +
                                            "scheme=bdapp;package=com.baidu.BaiduMap;end");
                            startActivity(intent);

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (currentNaviType == 2) {
            // A VIEW intent aimed at the com.autonavi.minimap package, with the destination in the
            // URI query.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("androidamap://navi?" +
                    "sourceApplication=" + getString(R.string.app_name) +
                    "&lat=" + lat +
                    "&lon=" + lon +
                    "&dev=1" +
                    "&style=2"));
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        } else if (currentNaviType == 3) {
            // Passes the destination as "lat,lon" in a google.navigation URI. No package is set,
            // so any app that handles the scheme can respond.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
            startActivity(intent);
        }
    }

    /**
     * path is the JPEG saved by the save-image row, and sharepath is the image view's own file.
     * Both are set just before a scan starts.
     */
    private String path;
    private String sharepath;
    /**
     * Second link of the KitKat scan chain: once connected it scans path, and when that scan
     * finishes it disconnects both connections.
     */
    final MediaScannerConnection msc = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
        public void onMediaScannerConnected() {
            msc.scanFile(path, "image/jpeg");
        }

        public void onScanCompleted(String path, Uri uri) {
            cardmsc.disconnect();
            msc.disconnect();
        }
    });
    /**
     * First link of the chain: scans sharepath and, when done, connects msc so that the two scans
     * run one after the other.
     */
    final MediaScannerConnection cardmsc = new MediaScannerConnection(this , new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
            cardmsc.scanFile(sharepath ,"image/jpeg");
        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            msc.connect();
        }
    });

    /**
     * API level 19 is Android 4.4 (KitKat). It chooses scanner connections over the scan
     * broadcast.
     */
    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Asks the media scanner to index one file through an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast
     * with a file URI.
     */
    public static void scanPhotos(String filePath, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * The share button opens ShareCardTagActivity with the post and the share type
     * "shareDetialCard".
     */
    public void showSharepage(){
        startActivity(new Intent(PostDetailActivity.this  , ShareCardTagActivity.class)
                .putExtra("post", post)
                .putExtra("sharetype" , "shareDetialCard"));
    }
        /**
         * Slides layoutShare up from one panel height to rest in 100 ms and binds the background
         * and each share button. Each share button shares and then closes the panel. Nothing
         * happens while the panel is already visible.
         */
        public void showSharingDialog(){
        if (cQuery.id(R.id.layoutShare).getVisibility() == View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            animation.setDuration(100);
            cQuery.id(R.id.layoutShare).visible().animate(animation);
            cQuery.id(R.id.viewPopupBG).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSharingDialog();
                }
            });
            cQuery.id(R.id.btnShareCancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSharingDialog();
                }
            }); cQuery.id(R.id.btnShareWechatFriend).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(PostDetailActivity.this,"卡片详情页分享给朋友");
                    shareWechat(0);
                    closeSharingDialog();
                }
            });
            cQuery.id(R.id.btnShareWechatTimeline).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(PostDetailActivity.this,"卡片详情页分享到朋友圈");
                    shareWechat(1);
                    closeSharingDialog();
                }
            });


            cQuery.id(R.id.btnShareQQFriend).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 设置分享内容
                    shareToQQ(post, false);
                    closeSharingDialog();
                }
            });
            cQuery.id(R.id.btnShareQQZone).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareToQQ(post, true);
                    closeSharingDialog();
                }
            });
        }
    }

    public void closeSharingDialog(){
        if (cQuery.id(R.id.layoutShare).getVisibility() != View.GONE) {
            // Slides the panel down by its own height. The panel and background are hidden only in
            // onAnimationEnd, so they stay visible while the slide plays.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cQuery.id(R.id.layoutShare).gone();
                    cQuery.id(R.id.viewPopupBG).gone();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cQuery.id(R.id.layoutShare).animate(animation);
        }
    }

    /**
     * Single-row menu that copies strcopy to the clipboard with the older
     * android.text.ClipboardManager and closes copyDialog.
     */
    class CopyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 1;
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
        public View getView(int i, View view, ViewGroup parent) {
            TextView tv = new TextView(PostDetailActivity.this);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            tv.setText("复制");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyDialog.dismiss();
                    MobclickAgent.onEvent(PostDetailActivity.this, "复制内容");
                    android.text.ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(strcopy);
                }
            });
            return tv;
        }
    }

    /**
     * Text for the copy menu. The long-click handlers set it just before they open copyDialog.
     */
    private String strcopy = "";

    //表情模块adapter
    class EmotionAdapter extends PagerAdapter {
        /**
         * Pages of 27 emotion slots: rows 1 to 3 hold 7 slots each and row 4 holds 6 slots plus a
         * delete button. Identity comparison works because instantiateItem returns the page view
         * itself as the key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            if (emotionPageList == null) {
                // ViewPager asks for the count before it instantiates pages, so the cache exists
                // by the time instantiateItem indexes it. With 60 emotions, 60/27+1 gives 3 pages,
                // and the last holds 6 icons.
                emotionPageList = new View[ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1];
            }
            return ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page leaves the container but stays in emotionPageList, so instantiateItem
            // reuses it later.
            container.removeView(emotionPageList[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (emotionPageList[position] == null)
                emotionPageList[position] = getLayoutInflater().inflate(R.layout.item_emotion_page, null, false);

            container.addView(emotionPageList[position]);
            // Rows 1 to 3 are emptied before refilling so that a reused page does not gain
            // duplicate icons. The rebinding of aQuery points later lookups at this page.
            aQuery = new AQuery(emotionPageList[position]);

            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView()).removeAllViews();
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView()).removeAllViews();
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView()).removeAllViews();


            for (int i = position * 27; i < (position + 1) * 27; i++) {
                ImageView imgEmotion = new ImageView(PostDetailActivity.this);
                // Each cell is 54 plus 26 scaled units square. At width 1080 that is 81 + 39 = 120
                // pixels, with 13 units of padding on each side.
                int width = (int) ((54) * (screenWidth/720.0f)) + (int) ((26) * (screenWidth/720.0f));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                // The check uses the global index, so only on page 0 do slots 6, 13 and 20, the
                // ends of its first three rows, skip the right margin.
                if (i != 6 && i != 13 && i != 20) {
                    params.setMargins(0, 0, (int) (13 * (screenWidth/720.0f)), 0);
                }
                imgEmotion.setLayoutParams(params);

                imgEmotion.setPadding((int) (13 * (screenWidth/720.0f)), (int) (13 * (screenWidth/720.0f)), (int) (13 * (screenWidth/720.0f)), (int) (13 * (screenWidth/720.0f)));

                // Slots past the end of the emotion list stay as blank cells with no click action.
                if (i < ResourceTaker.EMOTION_STRING_LIST.length) {
                    imgEmotion.setImageResource(ResourceTaker.EMOTION_IMAGE_LIST[i]);
                    final int finalI = i;
                    imgEmotion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int start = cQuery.id(R.id.edComment).getEditText().getSelectionStart();
                            String oldStr = cQuery.id(R.id.edComment).getText().toString();
                            // Inserts the code in brackets at the cursor and moves the cursor just
                            // past it. For "ab" with the cursor at 1 and code "smile", the text
                            // becomes "a[smile]b" with the cursor at 1+5+2=8.
                            String newStr = oldStr.substring(0, start) + "[" + ResourceTaker.EMOTION_STRING_LIST[finalI] + "]" + oldStr.substring(start, oldStr.length());
                            cQuery.id(R.id.edComment).text(newStr);
                            cQuery.id(R.id.edComment).getEditText().setSelection(start + ResourceTaker.EMOTION_STRING_LIST[finalI].length() + 2);
                        }
                    });
                }
                // The offset within the page chooses the row: 0 to 6, 7 to 13, 14 to 20, and 21 to
                // 26 in row 4.
                if (i - position * 27 < 7) {
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView()).addView(imgEmotion);
                } else if (i - position * 27 < 14) {
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView()).addView(imgEmotion);
                } else if (i - position * 27 < 21) {
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView()).addView(imgEmotion);
                } else {
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine4).getView()).addView(imgEmotion);
                }
            }
            // The delete button is the last cell of row 4. It uses the same whole-code deletion as
            // the DEL key listeners, but without the 15 ms check.
            ImageView imgEmotion = new ImageView(PostDetailActivity.this);
            int width = (int) ((54) * (screenWidth/720.0f)) + (int) ((26) * (screenWidth/720.0f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            imgEmotion.setLayoutParams(params);

            imgEmotion.setPadding((int) (13 * (screenWidth/720.0f)), (int) (13 * (screenWidth/720.0f)), (int) (13 * (screenWidth/720.0f)), (int) (13 * (screenWidth/720.0f)));

            imgEmotion.setImageResource(R.drawable.emotion_delete);
            imgEmotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int start = cQuery.id(R.id.edComment).getEditText().getSelectionStart();
                    String s = cQuery.id(R.id.edComment).getText().toString();
                    if (s.length() > 0 && start > 0) {
                        if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                            String[] ss = s.substring(0, start).split("\\[");
                            cQuery.id(R.id.edComment).text(s.substring(0, start - ss[ss.length - 1].length() - 1) + s.substring(start, s.length()));
                            cQuery.id(R.id.edComment).getEditText().setSelection(start - ss[ss.length - 1].length() - 1);
                        } else {
                            cQuery.id(R.id.edComment).text(s.substring(0, start - 1) + s.substring(start, s.length()));
                            cQuery.id(R.id.edComment).getEditText().setSelection(start - 1);
                        }
                    }
                }
            });
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine4).getView()).addView(imgEmotion);
            return emotionPageList[position];
        }
    }
}
