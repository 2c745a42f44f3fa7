/*
 * Renders the detail screen for one date record fetched by id and offers role-dependent actions:
 * apply, withdraw, pause or resume registration, cancel, edit and share. init wires the buttons
 * and sends the first detail request. Its callback parses the JSON through ResourceTaker into the
 * date field, then setButton builds the whole screen from it and from the users list of confirmed
 * applicants. Each successful action updates a few views right away, sets ischange and calls
 * RefreshDate, which fetches the record again and re-runs setButton. The sliding bottom panels
 * share one backdrop view, and the SMS countdown state is shared by every phone-binding dialog.
 */
package com.drameto.snack;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomCancelDateDialog;
import com.pelrinor.util.CustomDateApplyPopupBound;
import com.pelrinor.util.CustomDateApplyPopupUnbound;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.data.DateImage;
import com.drameto.snack.data.User;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cQuery, sharedPreferences, checkLogin, UmengLog, showLoadingDialog and hideLoadingDialog are not
 * declared in this class, so they come from the _AbstractActivity base. Nearly every method here
 * drives its views through the shared cQuery.
 */
public class DateDetailActivity extends _AbstractActivity {
    /**
     * init fills this list with the two photo-source labels, camera first and album second.
     * ListDialogAdapter reads it by row index, and its getCount of 2 relies on exactly these two
     * entries.
     */
    private List<String> photoBtnlist = new ArrayList<String>();
    /**
     * ListDialogAdapter rows call dismiss on this dialog when tapped.
     */
    private CustomPopupList listDialog;

    /**
     * Read from the "DateId" intent extra, defaulting to 0. It is sent as the id parameter of
     * every request this screen makes, while child screens receive date.dateId from the parsed
     * record.
     */
    private int dateId;
    /**
     * Replaced wholesale by each successful detail fetch. Click handlers registered in init and
     * setButton read this field at click time, so they always see the latest parsed record rather
     * than the record that existed when they were registered.
     */
    private DateDetail date;

    /**
     * These five bitmaps are loaded once from the AQuery cache in init. The null checks there keep
     * a repeated init from reloading them. They serve as the fixed cover images for private and
     * open dates and as gender-specific avatar placeholders.
     */
    private Bitmap defaultImage;
    private Bitmap defaultOpenImage;
    private Bitmap defaultPrivatImage;
    private Bitmap defaultmanAvatar;
    private Bitmap defaultfamanAvatar;

    /**
     * mapView gets its lifecycle calls forwarded from this activity. aMap is taken from it lazily
     * in setButton and then reused on every later refresh.
     */
    private MapView mapView;
    private AMap aMap;

    /**
     * Screen size in pixels, captured once in init. screnWidth is the target width for cover
     * scaling and the base for the cover crop height in getCropBitmap.
     */
    private int screnWidth;
    private int screnHight;

    /**
     * Created in onCreate. The share methods set the share media on it and post through it, and
     * onActivityResult asks its config for the SSO handler that matches a returned requestCode.
     */
    private UMSocialService mController = null;

    /**
     * Taken from the "show_share_popup" extra. The end of setButton opens the share panel when it
     * is set and then clears it, so later refreshes do not open the panel again.
     */
    private boolean showpopup = false;

    //判斷倒數
    private boolean cooldown = false;
    /**
     * Together with cooldown, this forms one countdown shared by every SMS-code dialog on this
     * screen. It holds the wall-clock milliseconds at which the countdown started, and each tick
     * derives the remaining seconds from it.
     */
    private long lastGetSMSTime = 0;

    /**
     * Created and registered with the app id from resources in onCreate, before any share action
     * can run.
     */
    private IWXAPI iwxapi;

    /**
     * layout_Hint container. RefreshDate hides it before calling setButton, which shows it again
     * only for the states that need a hint.
     */
    private LinearLayout layouthint;
    /**
     * Set to true after any successful change to the date, such as applying, withdrawing, toggling
     * registration or cancelling. onBackPressed returns it to the caller in the "ischange" extra.
     */
    private boolean ischange = false;

    private Bitmap CoverBitmap;


    /**
     * Confirmed applicants, meaning entries of date.applicants whose status is 1. setButton
     * appends to this list without clearing it, so every refresh path clears it before parsing a
     * new record; otherwise confirmed users would appear twice.
     */
    ArrayList<User> users = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_detail);
        // The WeChat API object is registered with the same wechat_id string that the share
        // handlers later use.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));
        // Umeng social controller under a fixed descriptor. The same instance serves both WeChat
        // and Weibo sharing and SSO callbacks.
        mController = UMServiceFactory.getUMSocialService("com.drameto.snack", RequestType.SOCIAL);
        layouthint = (LinearLayout) findViewById(R.id.layout_Hint);
        mapView = (MapView) cQuery.id(R.id.location_map).getView();
        // The map view receives onCreate with the saved state before init starts the fetch. This
        // happens ahead of setButton calling getMap from the fetch callback.
        mapView.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the host activity's resume, pause and destroy events forwarded. The three
        // overrides below do only that, after the superclass call.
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
     * Fills the fixed labels, caches the screen size and default bitmaps, and wires the click
     * handlers that exist before any data arrives. It then sends the first detail request, whose
     * callback either blocks a banned record or hands off to setButton.
     */
    private void init() {
        photoBtnlist.clear();
        photoBtnlist.add("拍照");
        photoBtnlist.add("从手机相册选择");

        screnWidth = getWindowManager().getDefaultDisplay().getWidth();
        screnHight = getWindowManager().getDefaultDisplay().getHeight();

        if (defaultImage == null)
            defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
        if (defaultOpenImage == null)
            defaultOpenImage = cQuery.getCachedImage(R.drawable.date_cover_open_bg);
        if (defaultPrivatImage == null)
            defaultPrivatImage = cQuery.getCachedImage(R.drawable.date_cover_private_bg);
        if (defaultmanAvatar == null)
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        if (defaultfamanAvatar == null)
            defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);

        cQuery.id(R.id.btnBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                UmengLog("appointment_detail_back");
            }
        });
        cQuery.id(R.id.btnShare).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSharingDialog();
            }
        });
        dateId = getIntent().getIntExtra("DateId", 0);
        showpopup = getIntent().getBooleanExtra("show_share_popup", false);
        showLoadingDialog(true);
        String url;
        // auth_token is added only for a logged-in user. For example, with dateId 42 and no login
        // the request is getDateDetail() + "?id=42", and with a login it becomes
        // "?auth_token=<token>&id=42".
        if (ResourceTaker.userInfo != null) {
            url = ResourceTaker.getDateDetail() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&id=" + dateId;
        } else {
            url = ResourceTaker.getDateDetail() + "?id=" + dateId;
        }
        // The logged URL always omits auth_token, even when the real request carries it.
        Log.i(getLocalClassName(), "http= " + ResourceTaker.getDateDetail() + "?id=" + dateId);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideLoadingDialog();
                try {
                    // Success needs a non-null body and result_code 1. A missing result_code makes
                    // getInt throw, and the catch below turns that into the same "load failed"
                    // popup that a null body or another code produces.
                    if (object != null && object.getInt("result_code") == 1) {
                        date = new ResourceTaker(DateDetailActivity.this).getDateDetailInJSON(object);
                        // checkStatus 0 marks a banned record. The dialog finishes the activity
                        // both from its button and from any other dismissal, such as the back key,
                        // so a banned record is never rendered.
                        if (date.checkStatus == 0) {
                            new CustomPopupDialog(DateDetailActivity.this).setContent("该约局违规已禁止").setFirstButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                        } else {
                            setButton();
                        }
                    } else {
                        new CustomPopupNoButton(DateDetailActivity.this).setContent("加载失败").setIcon(R.drawable.warning).show(1500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomPopupNoButton(DateDetailActivity.this).setContent("加载失败").setIcon(R.drawable.warning).show(1500);
                }
            }
        });

        cQuery.id(R.id.btnAppointmentComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the comment screen with request code 120. onActivityResult refreshes on
                // result code 120, not on request code, so the refresh depends on the result that
                // screen returns.
                startActivityForResult(new Intent(DateDetailActivity.this, AppointmentCommentActivity.class).putExtra("DateId", date.dateId), 120);
            }

        });
        cQuery.id(R.id.btnCapture).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin guards the action, and nothing happens when it returns false.
                if (checkLogin()) {
                    // Copies the restaurant and date fields into a CheckDraft and hands it over
                    // through the static ResourceTaker.checkList field rather than through the
                    // intent. The target screen is told only that it came from a date.
                    CheckDraft draft = new CheckDraft();
                    draft.shopname = date.restName;
                    draft.poiId = date.poiId;
                    draft.cityadcode = date.cityCode;
                    // The city name is resolved from the record's city code through ResourceTaker
                    // rather than being taken from the record.
                    draft.city = new ResourceTaker(DateDetailActivity.this).getCurrentCityName(draft.cityadcode);
                    draft.lat = date.lat;
                    draft.lng = date.lng;
                    draft.address = date.address;
                    draft.shoptel = date.phone;
                    draft.isRestaurant = true;
                    draft.dateTitle = date.title;
                    draft.dateId = date.dateId;
                    ResourceTaker.checkList = draft;
                    startActivity(new Intent(DateDetailActivity.this, ShowOffActivity.class).putExtra("from_date", true));
                }
            }
        });
        cQuery.id(R.id.btnLocation).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before opening location sharing. The cancel button's
                // handler is empty, so cancelling only closes the dialog.
                new CustomPopupDialog(DateDetailActivity.this).setContent("加入位置共享，其他参与约局的用户也可以参看你的位置").setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).setSecondButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a User for the publisher from the date's own fields, so
                        // RealLocationActivity receives both the date and its publisher as
                        // serialized extras.
                        User postuser = new User();
                        postuser.id = date.publisherId;
                        postuser.avatar = date.avatar;
                        postuser.status = date.status;
                        postuser.gender = date.gender;
                        postuser.nickname = date.nickname;
                        postuser.userexp = date.userExp;
                        Intent intent = new Intent();
                        intent.setClass(DateDetailActivity.this, RealLocationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("date", date);
                        bundle.putSerializable("user", postuser);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }).show();
            }
        });
        cQuery.id(R.id.btnMore).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMorePopup();
            }
        });

        cQuery.id(R.id.btnRegistration).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkLogin()) {
                    UmengLog("appointment_detail_apply");
                    // A user without a bound phone, meaning null or empty, gets the dialog that
                    // asks for a phone number and an SMS code. A user with a phone gets the
                    // prefilled confirmation dialog in the else branch.
                    if (ResourceTaker.userInfo.phone == null || ResourceTaker.userInfo.phone.equals("")) {
                        new CustomDateApplyPopupUnbound(DateDetailActivity.this, new CustomDateApplyPopupUnbound.onSendClickListener() {
                            @Override
                            public void onSendClick(final String phone, final String code, final Dialog view) {
                                UmengLog("appointment_detail_apply_send");
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                params.put("id", dateId);
                                params.put("phone", phone);
                                params.put("code", code);
                                showLoadingDialog();
                                Log.i(getClass().getName(), "id=" + dateId + ", phone=" + phone);
                                cQuery.ajax(ResourceTaker.getApplyDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        hideLoadingDialog();
                                        if (object != null) {
                                            Log.i(getLocalClassName(), "valid code result: " + object.toString());
                                            try {
                                                if (object.getInt("result_code") == 1) {
                                                    view.dismiss();
                                                    // On success the phone is stored in shared
                                                    // preferences and on the in-memory user, so later
                                                    // applications take the bound-phone path.
                                                    sharedPreferences.edit().putString("phone", phone).apply();
                                                    ResourceTaker.userInfo.phone = phone;
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent("报名成功").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            // Updates the views at once to the pending state,
                                                            // with the hint shown and the withdraw button in
                                                            // place of the apply button. RefreshDate then
                                                            // re-fetches, and setButton lays the screen out
                                                            // again from server data.
                                                            cQuery.id(R.id.layout_Hint).visible();
                                                            cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                                                    .text("申请中，等待饭主确认。");
                                                            cQuery.id(R.id.btnGiveUp).visible();
                                                            cQuery.id(R.id.line_GiveUp).visible();
                                                            cQuery.id(R.id.btnRegistration).gone();
                                                            cQuery.id(R.id.line_Registration).gone();
                                                            ischange = true;
                                                            RefreshDate();
                                                        }
                                                    }).show(1500);

                                                } else {
                                                    // Any result_code other than 1 shows the server's
                                                    // error_msg. A JSONException while reading either
                                                    // field is only printed.
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                        }
                                                    }).show(1500);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                });
                            }

                            @Override
                            public void onGetSMSCodeClick(String number, View view) {
                                UmengLog("appointment_detail_apply_code");
                                showLoadingDialog();
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("phone", number);
                                params.put("exist_check", 0);
                                params.put("app", "yy");

                                cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    public void callback(String url, JSONObject json, AjaxStatus status) {
                                        hideLoadingDialog();
                                        if (json != null) {
                                            try {
                                                if (json.getInt("result_code") == 1) {
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            // The countdown starts only when the "code sent"
                                                            // popup closes and no countdown is running. Because
                                                            // cooldown is a field, a countdown already started
                                                            // from another dialog on this screen prevents a
                                                            // second thread and a second countdown.
                                                            if (!cooldown) {
                                                                cooldown = true;
                                                                lastGetSMSTime = (new Date()).getTime();

                                                                ((Button) view).setText("59");
                                                                ((Button) view).setEnabled(false);

                                                                // Background ticker. It re-reads cooldown on each
                                                                // pass and ends its loop once the countdown sets the
                                                                // flag back to false.
                                                                Thread t = new Thread() {
                                                                    @Override
                                                                    public void run() {
                                                                        while (cooldown) {
                                                                            // Remaining seconds come from elapsed wall time, not
                                                                            // from counting ticks. For example, 10,400 ms after
                                                                            // the start gives 59 - 10 = 49, and the label shows
                                                                            // 49.
                                                                            final int second = 59 - (int) ((((new Date()).getTime()) - lastGetSMSTime) / 1000);

                                                                            // After a full 60 s the value reaches -1, so the
                                                                            // else branch clears cooldown and re-enables the
                                                                            // button. A value of 0 is still shown for the last
                                                                            // second.
                                                                            if (second > -1) {
                                                                                // Button text may only be changed on the UI thread,
                                                                                // so each tick posts its update there instead of
                                                                                // touching the view from this thread.
                                                                                runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        ((Button) view).setText("" + second);
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                cooldown = false;
                                                                                runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        ((Button) view).setText(R.string.login_get_sms_code);
                                                                                        ((Button) view).setEnabled(true);
                                                                                    }
                                                                                });
                                                                            }

                                                                            try {
                                                                                // Polling every 200 ms keeps the shown number within
                                                                                // 0.2 s of the true second boundary. An interruption
                                                                                // only prints its trace and the loop goes on.
                                                                                sleep(200);
                                                                            } catch (InterruptedException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                };
                                                                t.start();
                                                            }
                                                        }
                                                    }).show(1500);

                                                } else {
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // A null body, which means the request itself failed,
                                            // gets the resource-based "not sent" message. A server
                                            // refusal instead shows error_msg.
                                            new CustomPopupNoButton(DateDetailActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                                        }
                                    }
                                });
                            }
                        }).show();
                    } else {

                        String newPhone;
                        // The prefilled number is the phone last used for this date when the
                        // record carries one, and the user's bound phone otherwise.
                        if (date.latestPhone != null && !date.latestPhone.equals("")) {
                            newPhone = date.latestPhone;
                        } else {
                            newPhone = ResourceTaker.userInfo.phone;
                        }
                        new CustomDateApplyPopupBound(newPhone, DateDetailActivity.this, new CustomDateApplyPopupBound.onSendClickListener() {
                            @Override
                            public void onSendClick(String phone) {
                                UmengLog("appointment_detail_apply_send");
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                params.put("id", dateId);
                                params.put("phone", phone);
                                showLoadingDialog();
                                Log.i(getClass().getName(), "id=" + dateId + ", phone=" + phone);
                                cQuery.ajax(ResourceTaker.getApplyDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        hideLoadingDialog();
                                        if (object != null) {
                                            Log.i(getLocalClassName(), "valid code result: " + object.toString());
                                            try {
                                                if (object.getInt("result_code") == 1) {
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent("报名成功").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            cQuery.id(R.id.layout_Hint).visible();
                                                            cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                                                    .text("申请中，等待饭主确认。");
                                                            cQuery.id(R.id.btnGiveUp).visible();
                                                            cQuery.id(R.id.line_GiveUp).visible();
                                                            cQuery.id(R.id.btnRegistration).gone();
                                                            cQuery.id(R.id.line_Registration).gone();
                                                            ischange = true;
                                                            RefreshDate();
                                                        }
                                                    }).show(1500);

                                                } else {
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                        }
                                                    }).show(1500);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                });
                            }

                            @Override
                            public void onChangeClick() {
                                UmengLog("appointment_detail_apply_change");
                                new CustomDateApplyPopupUnbound(DateDetailActivity.this, new CustomDateApplyPopupUnbound.onSendClickListener() {
                                    @Override
                                    public void onSendClick(final String phone, final String code, final Dialog view) {
                                        UmengLog("appointment_detail_apply_send");
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                                        params.put("id", dateId);
                                        params.put("phone", phone);
                                        params.put("code", code);
                                        showLoadingDialog();
                                        Log.i(getClass().getName(), "id=" + dateId + ", phone=" + phone);
                                        cQuery.ajax(ResourceTaker.getApplyDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                            @Override
                                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                                hideLoadingDialog();
                                                if (object != null) {
                                                    Log.i(getLocalClassName(), "valid code result: " + object.toString());
                                                    try {
                                                        if (object.getInt("result_code") == 1) {
                                                            // Only the code dialog is dismissed on success.
                                                            // Unlike the first branch, this path does not write
                                                            // the new phone to preferences or to userInfo.
                                                            view.dismiss();
                                                            new CustomPopupNoButton(DateDetailActivity.this).setContent("报名成功").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    cQuery.id(R.id.layout_Hint).visible();
                                                                    cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                                                            .text("申请中，等待饭主确认。");
                                                                    cQuery.id(R.id.btnGiveUp).visible();
                                                                    cQuery.id(R.id.line_GiveUp).visible();
                                                                    cQuery.id(R.id.btnRegistration).gone();
                                                                    cQuery.id(R.id.line_Registration).gone();
                                                                    ischange = true;
                                                                    RefreshDate();
                                                                }
                                                            }).show(1500);

                                                        } else {
                                                            new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                                @Override
                                                                public void onDismiss() {
                                                                }
                                                            }).show(1500);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                        });
                                    }

                                    @Override
                                    public void onGetSMSCodeClick(String number, View view) {
                                        UmengLog("appointment_detail_apply_code");
                                        showLoadingDialog();
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("phone", number);
                                        params.put("exist_check", 0);
                                        params.put("app", "yy");

                                        cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                                hideLoadingDialog();
                                                if (json != null) {
                                                    try {
                                                        if (json.getInt("result_code") == 1) {
                                                            new CustomPopupNoButton(DateDetailActivity.this).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    if (!cooldown) {
                                                                        cooldown = true;
                                                                        lastGetSMSTime = (new Date()).getTime();

                                                                        ((Button) view).setText("59");
                                                                        ((Button) view).setEnabled(false);

                                                                        Thread t = new Thread() {
                                                                            @Override
                                                                            public void run() {
                                                                                while (cooldown) {
                                                                                    final int second = 59 - (int) ((((new Date()).getTime()) - lastGetSMSTime) / 1000);

                                                                                    if (second > -1) {
                                                                                        runOnUiThread(new Runnable() {
                                                                                            public void run() {
                                                                                                ((Button) view).setText("" + second);
                                                                                            }
                                                                                        });
                                                                                    } else {
                                                                                        cooldown = false;
                                                                                        runOnUiThread(new Runnable() {
                                                                                            public void run() {
                                                                                                ((Button) view).setText(R.string.login_get_sms_code);
                                                                                                ((Button) view).setEnabled(true);
                                                                                            }
                                                                                        });
                                                                                    }

                                                                                    try {
                                                                                        sleep(200);
                                                                                    } catch (InterruptedException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                            }
                                                                        };
                                                                        t.start();
                                                                    }
                                                                }
                                                            }).show(1500);

                                                        } else {
                                                            new CustomPopupNoButton(DateDetailActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                                                }
                                            }
                                        });
                                    }
                                }).show();
                            }
                        }).show();
                    }
                }
            }
        });
        cQuery.id(R.id.btnOpenRegistration).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("appointment_detail_open_apply");
                Map<String, Object> params = new HashMap<String, Object>();
                // Reads userInfo.authToken without a null check. setButton makes this button
                // visible only in the publisher branch, for status 0.
                params.put("auth_token", ResourceTaker.userInfo.authToken);
                params.put("id", dateId);
                showLoadingDialog();
                Log.i(getLocalClassName(), "id=" + dateId);
                cQuery.ajax(ResourceTaker.getOpenApplyDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        hideLoadingDialog();
                        if (object != null) {
                            Log.i(getLocalClassName(), "valid code result: " + object.toString());
                            try {
                                if (object.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(DateDetailActivity.this).setContent("已恢复报名").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                            // Swaps the resume pair of button and divider for the
                                            // pause pair before the re-fetch confirms the new
                                            // state.
                                            cQuery.id(R.id.btnOpenRegistration).gone();
                                            cQuery.id(R.id.line_OpenRegistration).gone();
                                            cQuery.id(R.id.btnCloseRegistration).visible();
                                            cQuery.id(R.id.line_Close).visible();
                                            ischange = true;
                                            RefreshDate();
                                        }
                                    }).show(1500);

                                } else {
                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                        }
                                    }).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
            }
        });
        cQuery.id(R.id.btnCloseRegistration).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("appointment_detail_close_apply");
                Map<String, Object> params = new HashMap<String, Object>();
                // Like resume, this relies on a logged-in user. setButton shows the pause button
                // only to the publisher, for status 1.
                params.put("auth_token", ResourceTaker.userInfo.authToken);
                params.put("id", dateId);
                showLoadingDialog();
                Log.i(getLocalClassName(), "id=" + dateId);
                cQuery.ajax(ResourceTaker.getCloseApplyDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        hideLoadingDialog();
                        if (object != null) {
                            Log.i(getLocalClassName(), "valid code result: " + object.toString());
                            try {
                                if (object.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(DateDetailActivity.this).setContent("已暂停报名").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                            // Pausing shows the "registration ended" hint and
                                            // swaps the pause pair for the resume pair, then
                                            // re-fetches.
                                            cQuery.id(R.id.layout_Hint).visible();
                                            cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                                    .text("报名结束了。");
                                            cQuery.id(R.id.btnCloseRegistration).gone();
                                            cQuery.id(R.id.line_Close).gone();
                                            cQuery.id(R.id.btnOpenRegistration).visible();
                                            cQuery.id(R.id.line_OpenRegistration).visible();
                                            ischange = true;
                                            RefreshDate();
                                        }
                                    }).show(1500);

                                } else {
                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                        }
                                    }).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
            }
        });
        cQuery.id(R.id.btnGiveUp).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("appointment_detail_cancel_apply");
                // A user found among the confirmed users gets the wording about leaving the date,
                // and anyone else gets the wording about withdrawing the application. Only status
                // 1 sets the flag, and an empty users list leaves it false.
                boolean ispass = false;
                for (int b = 0; b < users.size(); b++) {
                    User user = users.get(b);
                    if (ResourceTaker.userInfo.userId == user.id) {
                        switch (user.status) {
                            case 1:
                                ispass = true;
                                break;
                        }
                    }
                }
                String GiveupWord;
                if (ispass) {
                    GiveupWord = "确定要放弃这次约局吗？";
                } else {
                    GiveupWord = "确定要放弃这次报名吗？";
                }

                new CustomPopupDialog(DateDetailActivity.this).setContent(GiveupWord).setFirstButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengLog("appointment_detail_cancel_apply_cancel");
                    }
                }).setSecondButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengLog("appointment_detail_cancel_apply_send");
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                        params.put("id", dateId);
                        showLoadingDialog();
                        Log.i(getLocalClassName(), "id=" + dateId);
                        cQuery.ajax(ResourceTaker.getCancelApplyDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                hideLoadingDialog();
                                if (object != null) {
                                    Log.i(getLocalClassName(), "valid code result: " + object.toString());
                                    try {
                                        if (object.getInt("result_code") == 1) {
                                            // After a successful withdrawal the server's status
                                            // field picks the message: 0 gives "application
                                            // withdrawn" and any other value gives "left the
                                            // date". Both paths restore the apply button and
                                            // re-fetch.
                                            if (object.getInt("status") == 0) {
                                                new CustomPopupNoButton(DateDetailActivity.this).setContent("已放弃报名").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        cQuery.id(R.id.btnRegistration).visible();
                                                        cQuery.id(R.id.line_Registration).visible();
                                                        cQuery.id(R.id.btnGiveUp).gone();
                                                        cQuery.id(R.id.line_GiveUp).gone();
                                                        ischange = true;
                                                        RefreshDate();
                                                    }
                                                }).show(1500);
                                            } else {
                                                new CustomPopupNoButton(DateDetailActivity.this).setContent("已退出约局").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        cQuery.id(R.id.btnRegistration).visible();
                                                        cQuery.id(R.id.line_Registration).visible();
                                                        cQuery.id(R.id.btnGiveUp).gone();
                                                        cQuery.id(R.id.line_GiveUp).gone();
                                                        ischange = true;
                                                        RefreshDate();
                                                    }
                                                }).show(1500);
                                            }

                                        } else {
                                            new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                @Override
                                                public void onDismiss() {
                                                }
                                            }).show(1500);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        });
                    }
                }).show();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 120, which is also the code this screen returns from
        // onBackPressed, triggers a silent refresh. Any other result goes to the Umeng SSO handler
        // registered for that request code, if there is one, so Weibo authorization can finish.
        if (resultCode == 120) {
            RefreshDatenoload();
        } else {
            UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Silent version of RefreshDate. It shows no loading dialog and no failure popup, and it
     * leaves layout_Hint as it is, so a failed or non-success reply leaves the current screen
     * untouched.
     */
    private void RefreshDatenoload() {
        String url;
        if (ResourceTaker.userInfo != null) {
            url = ResourceTaker.getDateDetail() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&id=" + dateId;
        } else {
            url = ResourceTaker.getDateDetail() + "?id=" + dateId;
        }
        Log.i(getLocalClassName(), "http= " + ResourceTaker.getDateDetail() + "?id=" + dateId);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                try {
                    if (object != null && object.getInt("result_code") == 1) {
                        // Clears the confirmed list before setButton rebuilds it from the new
                        // record.
                        users.clear();
                        date = new ResourceTaker(DateDetailActivity.this).getDateDetailInJSON(object);
                        if (date.checkStatus == 0) {
                            new CustomPopupDialog(DateDetailActivity.this).setContent("该约局违规已禁止").setFirstButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                        } else {
                            setButton();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-fetches the record after a change, with a loading dialog and a failure popup. It uses the
     * same URL rules as init.
     */
    private void RefreshDate() {
        showLoadingDialog(true);
        String url;
        if (ResourceTaker.userInfo != null) {
            url = ResourceTaker.getDateDetail() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&id=" + dateId;
        } else {
            url = ResourceTaker.getDateDetail() + "?id=" + dateId;
        }
        Log.i(getLocalClassName(), "http= " + ResourceTaker.getDateDetail() + "?id=" + dateId);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideLoadingDialog();
                try {
                    if (object != null && object.getInt("result_code") == 1) {
                        users.clear();
                        date = new ResourceTaker(DateDetailActivity.this).getDateDetailInJSON(object);
                        // Hides the hint before setButton runs, because setButton only ever makes
                        // the hint visible. Without this step a hint from an earlier state would
                        // stay on screen.
                        layouthint.setVisibility(View.GONE);
                        if (date.checkStatus == 0) {
                            new CustomPopupDialog(DateDetailActivity.this).setContent("该约局违规已禁止").setFirstButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                        } else {
                            setButton();
                        }
                    } else {
                        new CustomPopupNoButton(DateDetailActivity.this).setContent("加载失败").setIcon(R.drawable.warning).show(1500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomPopupNoButton(DateDetailActivity.this).setContent("加载失败").setIcon(R.drawable.warning).show(1500);
                }
            }
        });
    }


    /**
     * Shows the cancel dialog. The optional message is sent only when the user typed something, so
     * an empty string adds no "message" parameter.
     */
    private void CancelDate() {
        new CustomCancelDateDialog(this, new CustomCancelDateDialog.onSendClickListener() {
            @Override
            public void onSendClick(String text) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("auth_token", ResourceTaker.userInfo.authToken);
                params.put("id", dateId);
                if (text.length() > 0) {
                    params.put("message", text);
                }
                showLoadingDialog();
                Log.i(getClass().getName(), "id=" + dateId);
                cQuery.ajax(ResourceTaker.getCancelDateURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        hideLoadingDialog();
                        if (object != null) {
                            Log.i(getLocalClassName(), "valid code result: " + object.toString());
                            try {
                                if (object.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(DateDetailActivity.this).setContent("已取消约局").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                            // After cancelling, the screen closes through
                                            // onBackPressed, so the caller gets ischange true, or
                                            // the date list opens when the screen came from a
                                            // push.
                                            ischange = true;
                                            onBackPressed();
                                        }
                                    }).show(1500);

                                } else {
                                    new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                        }
                                    }).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).show();
    }


    /**
     * Builds the whole screen from date. It fills users, sets up the map, chooses the hint and
     * buttons by viewer role, checkStatus and status, then fills the header, the details, both
     * avatar strips, the role labels and the photo strip. Views are only shown, hidden or
     * overwritten, so earlier state can survive where a branch does not touch a view.
     */
    private void setButton() {

        // Collects confirmed applicants, those with status 1. This list feeds the confirmed strip,
        // the confirmed count and the role checks below.
        for (int b = 0; b < date.applicants.size(); b++) {
            User user = date.applicants.get(b);
            switch (user.status) {
                case 1:
                    users.add(user);
                    break;
            }
        }

        // The map object is fetched once. Later refreshes reuse it and only restyle and re-center
        // it.
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark));
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationStyle(myLocationStyle);
        // The camera is first moved to the restaurant's position, then the zoom is set to level
        // 16, as two separate updates.
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(date.lat, date.lng)));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

        // Tapping the map opens RealLocationActivity with the date only. Unlike btnLocation, no
        // publisher User is passed.
        cQuery.id(R.id.location_view).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DateDetailActivity.this, RealLocationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("date", date);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Publisher view, where the logged-in user id equals publisherId. Everyone else, including
        // visitors who are not logged in, takes the else branch.
        if (ResourceTaker.userInfo != null && ResourceTaker.userInfo.userId == date.publisherId) {
            // A banned record hides the bottom bar and every action button, share included, and
            // shows the banned hint. It is the same layout as in the viewer branch.
            if (date.checkStatus == 0) {
                cQuery.id(R.id.layout_date_bottom).gone();
                cQuery.id(R.id.btnRegistration).gone();
                cQuery.id(R.id.btnCloseRegistration).gone();
                cQuery.id(R.id.btnOpenRegistration).gone();
                cQuery.id(R.id.btnMore).gone();
                cQuery.id(R.id.btnGiveUp).gone();
                cQuery.id(R.id.btnLocation).gone();
                cQuery.id(R.id.btnShare).gone();
                cQuery.id(R.id.layout_Hint).visible();
                cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000")).text("违规被禁止。");
            } else if (date.checkStatus == 1) {
                cQuery.id(R.id.layout_date_bottom).visible();
                // For the publisher, -3 shows the ended hint plus the capture button, -2 shows the
                // cancelled hint, 0 shows the paused hint with the resume button and the more
                // menu, and 1 shows the pause button with the more menu. Cases -1, 2 and 3 change
                // nothing.
                switch (date.status) {
                    case -3:
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("约局结束了。");
                        cQuery.id(R.id.btnCapture).visible();
                        cQuery.id(R.id.line_capture).visible();
                        break;
                    case -2:
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("饭主取消了这次约局。");
                        break;
                    case -1:

                        break;
                    case 0:
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("你暂停了约局报名。");
                        cQuery.id(R.id.btnOpenRegistration).visible();
                        cQuery.id(R.id.line_OpenRegistration).visible();
                        cQuery.id(R.id.btnMore).visible();
                        cQuery.id(R.id.line_Message).visible();
                        break;
                    case 1:
                        cQuery.id(R.id.btnCloseRegistration).visible();
                        cQuery.id(R.id.line_Close).visible();
                        cQuery.id(R.id.btnMore).visible();
                        cQuery.id(R.id.line_Message).visible();
                        break;
                    case 2:

                        break;
                    case 3:

                        break;
                }

                // The live-location entry is shown until one day after publishTime, which is taken
                // as milliseconds. For example, 86,000,000 ms past publishTime is still under
                // 86,400,000, so the entry shows, while 90,000,000 ms past it does not.
                if (new Date().getTime() - (date.publishTime + 86400000) < 0) {
                    cQuery.id(R.id.layout_real_location).visible();
                    cQuery.id(R.id.layout_real_location).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(DateDetailActivity.this, RealLocationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("date", date);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            }
        } else {
            // Viewer branch, which covers anyone who is not the publisher, including users who are
            // not logged in. Most userInfo accesses here are null-guarded.
            if (date.checkStatus == 0) {
                cQuery.id(R.id.layout_date_bottom).gone();
                cQuery.id(R.id.btnRegistration).gone();
                cQuery.id(R.id.btnCloseRegistration).gone();
                cQuery.id(R.id.btnOpenRegistration).gone();
                cQuery.id(R.id.btnMore).gone();
                cQuery.id(R.id.btnGiveUp).gone();
                cQuery.id(R.id.btnLocation).gone();
                cQuery.id(R.id.btnShare).gone();
                cQuery.id(R.id.layout_Hint).visible();
                cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000")).text("违规被禁止。");
            } else if (date.checkStatus == 1) {
                cQuery.id(R.id.layout_date_bottom).visible();
                switch (date.status) {
                    // For an ended date, only a confirmed viewer gets the capture button. The
                    // location button appears as well if still within one day of publishTime.
                    case -3:
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("饭局结束了。");
                        boolean ispass = false;
                        for (int b = 0; b < users.size(); b++) {
                            User user = users.get(b);
                            if (ResourceTaker.userInfo != null && ResourceTaker.userInfo.userId == user.id) {
                                switch (user.status) {
                                    case 1:
                                        ispass = true;
                                        break;
                                }
                            }
                        }
                        if (ispass) {
                            cQuery.id(R.id.btnCapture).visible();
                            cQuery.id(R.id.line_capture).visible();
                            cQuery.id(R.id.line_GiveUp).visible();
                            if (new Date().getTime() - (date.publishTime + 86400000) < 0) {
                                cQuery.id(R.id.line_location).visible();
                                cQuery.id(R.id.btnLocation).visible();
                            }
                        }
                        break;
                    case -2:
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("饭主取消了这次约局。");
                        break;
                    case -1:
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("报名被拒了，下次再试试吧。");
                        break;
                    // Paused registration. The apply button is hidden, and a viewer who appears
                    // anywhere in date.applicants, with any status, may still withdraw.
                    case 0:
                        boolean isRegistration = false;
                        for (int b = 0; b < date.applicants.size(); b++) {
                            User user = date.applicants.get(b);
                            if (ResourceTaker.userInfo != null && ResourceTaker.userInfo.userId == user.id)
                                isRegistration = true;
                        }
                        cQuery.id(R.id.btnRegistration).gone();
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("发起人暂停了约局报名。");
                        // isRegistration can only become true when userInfo is non-null, so the
                        // unguarded userInfo access in the loop below is reached only for a
                        // logged-in viewer.
                        if (isRegistration) {
                            ispass = false;
                            for (int b = 0; b < users.size(); b++) {
                                User user = users.get(b);
                                if (ResourceTaker.userInfo.userId == user.id) {
                                    switch (user.status) {
                                        case 1:
                                            ispass = true;
                                            break;
                                    }
                                }
                            }
                            // A confirmed viewer sees the label for leaving the date and also gets
                            // the location button. A viewer who is not confirmed sees the label
                            // for withdrawing the application.
                            if (ispass) {
                                cQuery.id(R.id.txtGiveUp).text("放弃参加");
                            } else {
                                cQuery.id(R.id.txtGiveUp).text("放弃报名");
                            }
                            cQuery.id(R.id.btnGiveUp).visible();
                            cQuery.id(R.id.line_GiveUp).visible();
                            if (ispass) {
                                cQuery.id(R.id.line_location).visible();
                                cQuery.id(R.id.btnLocation).visible();
                            }
                        }
                        break;
                    case 1:
                        // Status 1 means registration is open for this viewer, so the hint is
                        // hidden and the apply button is shown.
                        cQuery.id(R.id.layout_Hint).gone();
                        cQuery.id(R.id.btnRegistration).visible();
                        cQuery.id(R.id.line_Registration);
                        break;
                    case 2:
                        // Status 2 shows the pending hint and offers withdrawal of the
                        // application.
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#99000000"))
                                .text("申请中，等待饭主确认。");
                        cQuery.id(R.id.btnGiveUp).visible();
                        cQuery.id(R.id.txtGiveUp).text("放弃报名");
                        cQuery.id(R.id.line_GiveUp).visible();
                        break;
                    case 3:
                        // Status 3 uses a green-tinted hint background instead of the usual
                        // translucent black, and offers location sharing plus leaving the date.
                        cQuery.id(R.id.layout_Hint).visible();
                        cQuery.id(R.id.txtHint).backgroundColor(Color.parseColor("#9908b260"))
                                .text("报名成功，记得准点赴约哦。");
                        cQuery.id(R.id.btnGiveUp).visible();
                        cQuery.id(R.id.btnLocation).visible();
                        cQuery.id(R.id.line_location).visible();
                        cQuery.id(R.id.txtGiveUp).text("放弃参加");
                        cQuery.id(R.id.line_GiveUp).visible();
                        break;
                }
            }
        }


        // Colors the bracket and count after the two-character label. For a count of 12 the text
        // "留言 (12)" has 7 characters, the digits are 2 long and the span runs from 2 to 2 + 5 = 7,
        // which covers " (12)".
        if (date.commentCount != 0) {
            String value = "留言 (" + date.commentCount + ")";
            SpannableString sp = new SpannableString(value);
            int commentvalue = ("" + date.commentCount).toString().length();
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ea5840"));
            sp.setSpan(span, 2, commentvalue + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cQuery.id(R.id.btnMessage).text(sp);
        } else {
            String value = "留言";
            cQuery.id(R.id.btnMessage).text(value);
        }
        final ImageOptions options = new ImageOptions();
        // The header avatar is rounded with radius 66 and uses the gender placeholder, female for
        // gender 0 and male otherwise, while the image loads.
        options.round = 66;
        if (date.gender == 0) {
            options.preset = defaultfamanAvatar;
        } else {
            options.preset = defaultmanAvatar;
        }
        String avatar = date.avatar;
        // Requests a 132-pixel variant. A URL ending in "/0" loses its final "0" and gets "132",
        // so ".../0" becomes ".../132", and any other URL gets "!132" appended.
        if (avatar.endsWith("/0")) {
            avatar = avatar.substring(0, avatar.length() - 1) + "132";
        } else {
            avatar = avatar + "!132";
        }

        cQuery.id(R.id.imgAvatar).image(avatar, options).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the publisher's diary and forwards this screen's own "fromDiary" extra
                // unchanged.
                startActivity(new Intent(DateDetailActivity.this, DiaryActivity.class).putExtra("user_id", date.publisherId).putExtra("user_name", date.nickname).putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
            }
        });

        if (date.gender == 0) {
            // Gender 0 shows the female icon and any other value shows the male icon. The icon is
            // made visible in both cases.
            cQuery.id(R.id.imgGender).getImageView().setBackgroundResource(R.drawable.female);
            cQuery.id(R.id.imgGender).getImageView().setVisibility(View.VISIBLE);
        } else {
            cQuery.id(R.id.imgGender).getImageView().setBackgroundResource(R.drawable.male);
            cQuery.id(R.id.imgGender).getImageView().setVisibility(View.VISIBLE);
        }
        // An empty cover, or one equal to either of the two fixed default-cover URLs, shows the
        // bundled private or open image according to isopen. Only a custom cover is downloaded and
        // cropped.
        if (date.cover != null && !date.cover.equals("")) {
            if (date.cover.equals("http://pic-dish.b0.upaiyun.com/date/private_default_cover.jpg") || date.cover.equals("http://pic-dish.b0.upaiyun.com/date/open_default_cover.jpg")) {
                if (date.isopen == 0) {
                    cQuery.id(R.id.coverImage).image(defaultPrivatImage);
                } else {
                    cQuery.id(R.id.coverImage).image(defaultOpenImage);
                }
            } else {
                getCropBitmap(date.cover);
            }
        } else {
            if (date.isopen == 0) {
                cQuery.id(R.id.coverImage).image(defaultPrivatImage);
            } else {
                cQuery.id(R.id.coverImage).image(defaultOpenImage);
            }
        }

        cQuery.id(R.id.txtRestName).text(date.restName);
        (cQuery.id(R.id.layout_RestName)).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DateDetailActivity.this, RestaurantActivity.class).putExtra("poi", date.poiId));
                UmengLog("appointment_detail_rest_detail");
            }
        });

        cQuery.id(R.id.txtNickname).text(date.nickname);
        // The level badge comes from the publisher's experience through ResourceTaker. It is
        // attached as the right-hand compound drawable of the nickname.
        cQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, new ResourceTaker(this).getExpLevelDrawable(date.userExp), null);
        // For this one publisher id the experience badge is replaced by the user_level_admin
        // drawable. setBounds is needed because setCompoundDrawables does not size the drawable
        // itself.
        if (date.publisherId == 100009) {
            Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
            drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
            cQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
        }

        DateFormat df1 = new SimpleDateFormat("MM-dd");
        DateFormat df2 = new SimpleDateFormat(" HH:mm");
        // publishTime is used as milliseconds here. The line shows month and day, then the label
        // that Utils.getDatePlus returns for now against that time, then the hour and minute.
        String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), new Date((long) date.publishTime));
        cQuery.id(R.id.txtTime).text("日期：" + df1.format(new Date((long) date.publishTime)) + " " + DateValue + df2.format(new Date((long) date.publishTime)));


        Drawable drawable = null;
        // Selects the payment-type icon for payType 0 to 3. No other value is handled before the
        // icon is used below.
        switch (date.payType) {
            case 0:
                drawable = getResources().getDrawable(R.drawable.paytype_icon_wq);
                break;
            case 1:
                drawable = getResources().getDrawable(R.drawable.paytype_icon_nq);
                break;
            case 2:
                drawable = getResources().getDrawable(R.drawable.paytype_icon_aa);
                break;
            case 3:
                drawable = getResources().getDrawable(R.drawable.paytype_icon_nanm);
                break;
        }
        // ImageSpan needs explicit bounds, so the icon is sized to its intrinsic minimum width and
        // height.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // "[支付方式]" is six characters, so the span from 0 to 6 replaces exactly that placeholder
        // with the icon and leaves a space and the title after it.
        String payMark = "[支付方式]" + " " + date.title;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(payMark);
        Pattern pat = Pattern.compile("[支付方式]");
        Matcher mat = pat.matcher(payMark);
        while (mat.find()) {
            spannableStringBuilder.setSpan(imageSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        cQuery.id(R.id.txtTitle).text(spannableStringBuilder);

        // Prints the invitee count with the gender limit: 0 for women only, 1 for men only, 2 for
        // any gender.
        switch (date.limitType) {
            case 0:
                cQuery.id(R.id.txtLimit).text("人数：" + date.inviteeCount + "位" + " " + "·" + " " + "女士");
                break;
            case 1:
                cQuery.id(R.id.txtLimit).text("人数：" + date.inviteeCount + "位" + " " + "·" + " " + "男士");
                break;
            case 2:
                cQuery.id(R.id.txtLimit).text("人数：" + date.inviteeCount + "位" + " " + "·" + " " + "不限性别");
                break;
        }
        // The private hint starts hidden on every pass. For a private date, where isopen is 0, a
        // viewer who is not the publisher loses the share button, and the publisher gets the hint
        // plus an explanation dialog instead.
        cQuery.id(R.id.txt_PrivateHint).gone();
        if (date.isopen == 0 && (ResourceTaker.userInfo == null || ResourceTaker.userInfo.userId != date.publisherId)) {
            cQuery.id(R.id.btnShare).gone();
        } else if (date.isopen == 0 && ResourceTaker.userInfo != null && ResourceTaker.userInfo.userId == date.publisherId) {
            cQuery.id(R.id.txt_PrivateHint).visible();
            cQuery.id(R.id.txt_private).visible();
            cQuery.id(R.id.txt_private).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomPopupDialog(DateDetailActivity.this).setTitle("私密约局").setContent("不在约局列表中显示，主动分享给朋友才能够看到你的饭局").setFirstButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
                }
            });
        }

        (cQuery.id(R.id.btnChat)).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat needs a login and passes the publisher id as a string extra together with
                // the nickname and the full-size avatar URL.
                if (checkLogin()) {
                    startActivity(new Intent(DateDetailActivity.this, ChatActivity.class).putExtra("userId", date.publisherId + "").putExtra("username", date.nickname).putExtra("avatar", date.avatar));
                    UmengLog("appointment_detail_chat");
                }
            }
        });


        //违约
        if (!date.punishment.equals("")) {
            // The penalty section is shown only for a non-empty punishment text. The equals call
            // expects the field to be non-null.
            cQuery.id(R.id.layout_Reneges).visible();
            cQuery.id(R.id.txtReneges).text(date.punishment);
        } else {
            cQuery.id(R.id.layout_Reneges).gone();
        }
        // With a publisher phone on record the button is turned red and dials it through
        // ACTION_CALL. Without one it is grey with white text. The viewer branch further down may
        // grey it again.
        if (date.userPhone != null && !date.userPhone.equals("")) {
            cQuery.id(R.id.btnPhone).getButton().setBackgroundResource(R.drawable.btn_date_red_bg);
            cQuery.id(R.id.btnPhone).textColor(Color.parseColor("#ea5840"));
            cQuery.id(R.id.btnPhone).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + date.userPhone));
                    startActivity(intent);
                    UmengLog("appointment_detail_phone");
                    UmengLog("appointment_detail_phone_call");
                }
            });
        } else {
            cQuery.id(R.id.btnPhone).getButton().setBackgroundResource(R.drawable.btn_date_grey_bg);
            cQuery.id(R.id.btnPhone).textColor(Color.parseColor("#ffffff"));
        }
        if (date.price > 0) {
            // The price per person is shown only when it is positive, so a price of 0 hides the
            // line.
            cQuery.id(R.id.txtPrice).visible().text("人均：" + date.price + " " + "元");
        } else {
            cQuery.id(R.id.txtPrice).gone();
        }

        if (date.remark != null && !date.remark.equals("")) {
            cQuery.id(R.id.layout_comment).visible();
            cQuery.id(R.id.txtComment).visible().text(date.remark);
        } else {
            cQuery.id(R.id.layout_comment).gone();
        }


        // Two counts: every applicant in the record, and the confirmed subset collected into
        // users.
        cQuery.id(R.id.txtAllAttendCount).text("已有" + date.applicants.size() + "人报名");
        cQuery.id(R.id.txtAttendCount).text("已确认" + users.size() + "人");

        cQuery.id(R.id.layout_AllRegistration).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both list entries open DateManageActivity with request code 120. AllRegistration
                // 0 is used for the list of all applicants and 1 for the confirmed list, and the
                // current status is passed along.
                startActivityForResult(new Intent(DateDetailActivity.this, DateManageActivity.class).putExtra("DateId", date.dateId).putExtra("AllRegistration", 0).putExtra("Status", date.status), 120);
                UmengLog("appointment_detail_apply_list");
            }
        });
        cQuery.id(R.id.layout_Registration).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(DateDetailActivity.this, DateManageActivity.class).putExtra("DateId", date.dateId).putExtra("AllRegistration", 1).putExtra("Status", date.status), 120);
                UmengLog("appointment_detail_apply_list");
            }
        });


        // The strip holds at most eight applicant avatars and is rebuilt from scratch each time.
        // With no applicants the strip is hidden and the empty-list hint is shown.
        if (date.applicants.size() > 0) {
            cQuery.id(R.id.layout_AllRegistration).visible();
            cQuery.id(R.id.txt_noMemberHint).gone();
            ((LinearLayout) cQuery.id(R.id.layoutAllWant).getView()).removeAllViews();
            // Sizes scale from a 720-pixel reference width. On a 1080-pixel screen each margin is
            // 10 × 1080 / 720 = 15 px and each avatar is 1080 / 11 = 98 px square.
            int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

            LinearLayout wantLayout = (LinearLayout) cQuery.id(R.id.layoutAllWant).getView();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, (int) (10f * (width / 720f)));
            wantLayout.setLayoutParams(layoutParams);

            // Caps the strip at eight avatars, so twelve applicants still show eight.
            int length = date.applicants.size() < 8 ? date.applicants.size() : 8;

            for (int j = 0; j < length; j++) {
                final User user = date.applicants.get(j);
                CircleImageView imgView = new CircleImageView(this);
                final AQuery imgAQuery = new AQuery(imgView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 11, width / 11);
                params.setMargins(0, 0, (int) (10f * (width / 720f)), 0);
                imgView.setPadding(1, 1, 1, 1);
                imgView.setLayoutParams(params);

                // Same URL rule as the header avatar but for the 64-pixel variant: ".../0" becomes
                // ".../64", and other URLs get "!64" appended.
                String avatarUrl = user.avatar;
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "64";
                } else {
                    avatarUrl = avatarUrl + "!64";
                }

                ImageOptions option = new ImageOptions();
                if (user.gender == 0) {
                    option.preset = defaultfamanAvatar;
                } else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = -2;

                if (avatarUrl == null || avatarUrl.trim().equals("") || avatarUrl.trim().equals("http://!64")) {
                    if (user.gender == 0) {
                        imgAQuery.image(defaultfamanAvatar);
                    } else {
                        imgAQuery.image(defaultmanAvatar);
                    }
                } else {
                    imgAQuery.image(avatarUrl, option);
                }
                imgAQuery.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UmengLog("yeye_item_social_avatar");
                        // Tapping an applicant opens that user's diary, again forwarding this
                        // screen's "fromDiary" extra.
                        startActivity(new Intent(DateDetailActivity.this, DiaryActivity.class).putExtra("user_id", user.id).putExtra("user_name", user.nickname).putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
                    }
                });
                wantLayout.addView(imgView);
            }
        } else {
            cQuery.id(R.id.layout_AllRegistration).gone();
            cQuery.id(R.id.txt_noMemberHint).visible();
        }

        // Builds the confirmed strip the same way, also capped at eight. With nobody confirmed the
        // whole confirmed section is hidden.
        if (users.size() > 0) {
            ((LinearLayout) cQuery.id(R.id.layoutWant).getView()).removeAllViews();
            int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

            LinearLayout wantLayout = (LinearLayout) cQuery.id(R.id.layoutWant).getView();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, (int) (10f * (width / 720f)));
            wantLayout.setLayoutParams(layoutParams);

            int length = users.size() < 8 ? users.size() : 8;

            for (int j = 0; j < length; j++) {
                final User user = users.get(j);
                CircleImageView imgView = new CircleImageView(this);
                final AQuery imgAQuery = new AQuery(imgView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 11, width / 11);
                params.setMargins(0, 0, (int) (10f * (width / 720f)), 0);
                imgView.setPadding(1, 1, 1, 1);
                imgView.setLayoutParams(params);

                String avatarUrl = user.avatar;
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "64";
                } else {
                    avatarUrl = avatarUrl + "!64";
                }

                ImageOptions option = new ImageOptions();
                if (user.gender == 0) {
                    option.preset = defaultfamanAvatar;
                } else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = -2;

                if (avatarUrl == null || avatarUrl.trim().equals("") || avatarUrl.trim().equals("http://!64")) {
                    if (user.gender == 0) {
                        imgAQuery.image(defaultfamanAvatar);
                    } else {
                        imgAQuery.image(defaultmanAvatar);
                    }
                } else {
                    imgAQuery.image(avatarUrl, option);
                }
                imgAQuery.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UmengLog("yeye_item_social_avatar");
                        startActivity(new Intent(DateDetailActivity.this, DiaryActivity.class).putExtra("user_id", user.id).putExtra("user_name", user.nickname).putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
                    }
                });
                wantLayout.addView(imgView);
            }
        } else {
            cQuery.id(R.id.layout_Registration).gone();
        }


        // The publisher gets the "manage" label, an invitation to share in the empty hint and no
        // bottom action bar. An ended date (-3) also hides the empty hint.
        if (ResourceTaker.userInfo != null && ResourceTaker.userInfo.userId == date.publisherId) {
            cQuery.id(R.id.txt_Allhint).text("管理");
            cQuery.id(R.id.txt_noMemberHint).text("还没有人报名哦，分享出去告诉朋友们吧！");
            cQuery.id(R.id.layout_date_button).gone();

            if (date.checkStatus == 0) {

            } else if (date.checkStatus == 1) {
                switch (date.status) {
                    case -3:
                        cQuery.id(R.id.txt_noMemberHint).gone();
                        break;
                    default:
                        break;
                }

            }
        } else {
            // Viewers get chat, the "view" label and the apply bar. When the record's showMember
            // flag is false the confirmed section is hidden, in the banned case and for statuses
            // -3 to 2.
            cQuery.id(R.id.btnChat).visible();
            cQuery.id(R.id.txt_Allhint).text("查看");
            cQuery.id(R.id.txt_noMemberHint).text("还没有人报名哦，你要报一个吗？");
            cQuery.id(R.id.layout_date_button).visible();

            if (date.checkStatus == 0) {
                if (!date.showMember) {
                    cQuery.id(R.id.layout_Registration).gone();
                }
            } else if (date.checkStatus == 1) {

                switch (date.status) {
                    case -3:
                        if (!date.showMember) {
                            cQuery.id(R.id.layout_Registration).gone();
                        }
                        cQuery.id(R.id.txt_noMemberHint).gone();
                        break;
                    case -2:

                        if (!date.showMember) {
                            cQuery.id(R.id.layout_Registration).gone();
                        }
                        break;
                    case -1:

                        if (!date.showMember) {
                            cQuery.id(R.id.layout_Registration).gone();
                        }
                        break;
                    case 0:
                        if (!date.showMember) {
                            cQuery.id(R.id.layout_Registration).gone();
                        }
                        break;
                    case 1:
                        if (!date.showMember) {
                            cQuery.id(R.id.layout_Registration).gone();
                        }
                        break;
                    case 2:

                        if (!date.showMember) {
                            cQuery.id(R.id.layout_Registration).gone();
                        }
                        break;
                }
                // The phone button stays active only for a logged-in viewer whose applicant status
                // is 1. Everyone else, including users who are not logged in, gets the grey style.
                boolean ispass = false;
                if (ResourceTaker.userInfo == null) {
                    ispass = false;
                } else {
                    for (int a = 0; a < date.applicants.size(); a++) {
                        User user = date.applicants.get(a);
                        if (user.id == ResourceTaker.userInfo.userId) {
                            switch (user.status) {
                                case 1:
                                    ispass = true;
                                    break;
                                case 3:
                                    break;
                            }
                        }
                    }
                }
                if (!ispass) {
                    cQuery.id(R.id.btnPhone).getButton().setBackgroundResource(R.drawable.btn_date_grey_bg);
                    cQuery.id(R.id.btnPhone).textColor(Color.parseColor("#ffffff"));
                }
            }
        }

        // Shows the photo strip only when the record has dish images. At most the first three URLs
        // fill the three slots, while the label shows the record's own imageCount.
        if (date.disheslist.size() > 0) {
            cQuery.id(R.id.txt_dateImage_count).text(date.imageCount + "张");
            cQuery.id(R.id.layout_date_images).visible();
            for (int a = 0; a < date.disheslist.size(); a++) {
                String url = date.disheslist.get(a);
                if (a == 0)
                    cQuery.id(R.id.date_image1).image(url);
                if (a == 1)
                    cQuery.id(R.id.date_image2).image(url);
                if (a == 2)
                    cQuery.id(R.id.date_image3).image(url);
            }
            cQuery.id(R.id.layout_date_images).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DateDetailActivity.this, TagDetialActivity.class).putExtra("appointment_id", date.dateId).putExtra("key", date.title));
                }
            });
        }
        // Opens the share panel once, after the first successful render, when the screen was
        // started with the share extra set.
        if (showpopup) {
            showSharingDialog();
            showpopup = false;
        }
    }

    /**
     * Downloads the cover, scales it to the screen width and keeps a band in the middle whose
     * height is 0.55 of the screen width. The band is set as the cover view's background.
     */
    private void getCropBitmap(String url) {

        AQuery aq = new AQuery(this);

        aq.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
            public void callback(String url, Bitmap bm, AjaxStatus status) {
                // Ignores failed downloads, where the bitmap is null, and any URL that does not
                // start with "http".
                if (url.startsWith("http") && bm != null) {

                    int bmWidth = bm.getWidth();
                    int bmHight = bm.getHeight();
                    if (bmWidth != screnWidth) {
                        int width = screnWidth;
                        Matrix matrix = new Matrix();
                        // One uniform factor keeps the aspect ratio. A 540 × 540 image on a
                        // 1080-pixel screen gets factor 2.0 and becomes 1080 × 1080.
                        float scaleWidth = ((float) width / bmWidth);
                        matrix.postScale(scaleWidth, scaleWidth);// 产生缩放后的Bitmap对象
                        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), resizedBitmap);
                        if (resizedBitmap.getWidth() > screnWidth * 0) {
                            // Continuing that example: the band is round(1080 × 0.55) = 594 px,
                            // capped at the image height, and starts at (1080 - 594) / 2 = 243, so
                            // rows 243 to 836 are kept.
                            double cropscale = 0.55;
                            int scaleHight = (int) Math.round(screnWidth * cropscale);
                            scaleHight = Math.min(scaleHight, resizedBitmap.getHeight());

                            int scaleY = ((resizedBitmap.getHeight() - scaleHight) / 2);
                            Bitmap cropBitmap = Bitmap.createBitmap(resizedBitmap, 0, (scaleY), resizedBitmap.getWidth(), scaleHight, null, true);
                            BitmapDrawable cropdrawable = new BitmapDrawable(getResources(), cropBitmap);

                            cQuery.id(R.id.coverImage).getImageView().setBackgroundDrawable(cropdrawable);
                            // createBitmap can return its source unchanged, so the scaled bitmap
                            // is recycled only when the crop produced a separate bitmap. The
                            // downloaded original is recycled after the cropped copy is set.
                            if (cropBitmap != resizedBitmap)
                                resizedBitmap.recycle();
                            bm.recycle();
                        } else {
                            bm.recycle();
                            cQuery.id(R.id.coverImage).getImageView().setBackgroundDrawable(drawable);
                        }
                    } else {
                        // An image already at screen width skips scaling and is cropped directly
                        // with the same centered band.
                        if (bm.getWidth() > screnWidth * 0) {
                            double cropscale = 0.55;
                            int scaleHight = (int) Math.round(screnWidth * cropscale);
                            scaleHight = Math.min(scaleHight, bm.getHeight());
                            int scaleY = ((bm.getHeight() - scaleHight) / 2);
                            Bitmap cropBitmap = Bitmap.createBitmap(bm, 0, (scaleY), bm.getWidth(), scaleHight, null, true);
                            BitmapDrawable cropdrawable = new BitmapDrawable(getResources(), cropBitmap);
                            cQuery.id(R.id.coverImage).getImageView().setBackgroundDrawable(cropdrawable);
                        } else {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                            cQuery.id(R.id.coverImage).getImageView().setBackgroundDrawable(drawable);
                        }
                    }
                }
            }
        });

    }

    /**
     * Shares the date to WeChat: to the timeline when timeline is true, otherwise to a single
     * chat. Both use the cover image, or the publisher avatar when there is no cover, and link to
     * getDateShare() with the record's share_id.
     */
    private void shareToWechat(boolean timeline) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date1 = new Date(Long.valueOf(date.publishTime) * 1000);
        if (timeline) {
            // The timeline needs its own handler, marked setToCircle(true) and added to the SDK
            // before posting. Its share text is a single space, so only the title and the link
            // carry meaning.
            UMWXHandler wxCircleHandler = new UMWXHandler(this, getString(R.string.wechat_id));
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.addToSocialSDK();
            CircleShareContent circleMedia = new CircleShareContent();
            UMImage mUMImgBitmap;
            if (date.cover != null && !date.cover.equals("")) {
                mUMImgBitmap = new UMImage(this, date.cover);
            } else {
                mUMImgBitmap = new UMImage(this, date.avatar);
            }

            circleMedia.setTargetUrl(ResourceTaker.getDateShare() + "?share_id=" + date.shareId);
            circleMedia.setTitle(date.title);
            circleMedia.setShareContent(" ");
            circleMedia.setShareImage(mUMImgBitmap);
            mController.setShareMedia(circleMedia);
            mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int eCode, SocializeEntity socializeEntity) {

                }

            });
        } else {
            // The chat handler is added without the circle flag. Its content is set up below
            // before the post.
            UMWXHandler wxHandler = new UMWXHandler(this, getString(R.string.wechat_id));
            wxHandler.addToSocialSDK();
            WeiXinShareContent weixinContent = new WeiXinShareContent();
            UMImage mUMImgBitmap;
            if (date.cover != null && !date.cover.equals("")) {
                mUMImgBitmap = new UMImage(this, date.cover);
            } else {
                mUMImgBitmap = new UMImage(this, date.avatar);
            }
            weixinContent.setTitle(date.title);
            weixinContent.setShareImage(mUMImgBitmap);
            weixinContent.setTargetUrl(ResourceTaker.getDateShare() + "?share_id=" + date.shareId);

            // The message body is the remark when there is one. Otherwise it is the restaurant
            // name and, on the next line, publishTime formatted as a millisecond value with
            // "yyyy-MM-dd HH:mm".
            if (!date.remark.equals("")) {
                weixinContent.setShareContent(date.remark);
            } else {
                weixinContent.setShareContent(date.restName + "\n" + format.format(date.publishTime));
            }
            mController.setShareMedia(weixinContent);
            mController.postShare(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int eCode, SocializeEntity socializeEntity) {

                }

            });
        }
    }

    /**
     * Shares to Weibo through the SSO handler. Authorization results come back through
     * onActivityResult, which passes them to this handler.
     */
    private void shareWeibo() {
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
        mController.getConfig().setSsoHandler(sinaSsoHandler);
        SinaShareContent sina = new SinaShareContent();
        UMImage mUMImgBitmap;
        if (date.cover != null && !date.cover.equals("")) {
            mUMImgBitmap = new UMImage(this, date.cover);
        } else {
            mUMImgBitmap = new UMImage(this, date.avatar);
        }
        sina.setTitle(" ");
        // Weibo gets a single text made of the title in corner brackets and the share link, with
        // from=weibo added to the query.
        sina.setShareContent("我分享了约局「" + date.title + "」" + ResourceTaker.getDateShare() + "?share_id=" + date.shareId + "&from=weibo");
        sina.setShareImage(mUMImgBitmap);
        mController.setShareMedia(sina);
        mController.postShare(this, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
                Log.i(getClass().getName(), "share weibo onStart");
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, SocializeEntity socializeEntity) {
            }

        });
    }

    /**
     * Slides the more-actions panel up from its own height below to its place in 100 ms. It does
     * nothing while the panel is already showing.
     */
    private void openMorePopup() {
        if (cQuery.id(R.id.layout_More_Dialog).getVisibility() == View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,

                    Animation.RELATIVE_TO_SELF, 1.0f,

                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(100);
            cQuery.id(R.id.layout_More_Dialog).visible().animate(animation);

            // The shared backdrop is rebound on each open, so a tap outside the panel closes
            // whichever panel opened it last.
            cQuery.id(R.id.viewPopupBGshare).visible()
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeMorePopup();
                        }
                    });
            cQuery.id(R.id.Cancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMorePopup();
                }
            });
            // Editing passes the current date as the "EditDate" serializable extra to
            // PublishDateActivity and then closes the panel.
            cQuery.id(R.id.btnEditDate).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(DateDetailActivity.this, PublishDateActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("EditDate", date);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                    closeMorePopup();
                }
            });
            cQuery.id(R.id.btnCancelDate).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CancelDate only shows the cancel dialog. The panel closes right away,
                    // independent of the outcome of that dialog.
                    CancelDate();
                    closeMorePopup();
                }
            });
        }
    }

    /**
     * Reverses the open animation. The panel and the backdrop are hidden only when the animation
     * ends, so the slide-down stays visible.
     */
    private void closeMorePopup() {
        if (cQuery.id(R.id.layout_More_Dialog).getVisibility() != View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cQuery.id(R.id.layout_More_Dialog).gone();
                    cQuery.id(R.id.viewPopupBGshare).gone();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cQuery.id(R.id.layout_More_Dialog).animate(animation);
        }
    }

    /**
     * Photo actions for one image. The owner of the image gets delete, and everyone else gets
     * save. Both buttons are hidden first so that a button from an earlier opening cannot stay
     * visible.
     */
    private void openPhotoPopup(final DateImage image) {
        if (cQuery.id(R.id.layoutOperationPhoto).getVisibility() == View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,

                    Animation.RELATIVE_TO_SELF, 1.0f,

                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(100);
            cQuery.id(R.id.layoutOperationPhoto).visible().animate(animation);

            cQuery.id(R.id.viewPopupBGshare).visible()
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closePhotoDialog();
                        }
                    });
            cQuery.id(R.id.btnCancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePhotoDialog();
                }
            });
            cQuery.id(R.id.btnSave).gone();
            cQuery.id(R.id.btnDelete).gone();
            if (ResourceTaker.userInfo != null && ResourceTaker.userInfo.userId == image.userId) {
                cQuery.id(R.id.btnDelete).visible().clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Counts the viewer's own images in the record. When this one is the last
                        // of them, deletePhoto asks for confirmation and shows any experience and
                        // score deduction. Otherwise the delete is sent at once.
                        int deleteImageCount = 0;
                        int imagelength = date.iamges.size();
                        for (int i = 0; i < imagelength; i++) {
                            DateImage dateimg = date.iamges.get(i);
                            if (dateimg.userId == ResourceTaker.userInfo.userId) {
                                deleteImageCount++;
                            }
                        }
                        if (deleteImageCount == 1) {
                            deletePhoto(image, true);
                        } else {
                            deletePhoto(image, false);
                        }
                        closePhotoDialog();
                    }
                });
            } else {
                cQuery.id(R.id.btnSave).visible().clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        savePhoto(image);
                        closePhotoDialog();
                    }
                });
            }
        }
    }

    private void closePhotoDialog() {
        if (cQuery.id(R.id.layoutOperationPhoto).getVisibility() != View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cQuery.id(R.id.layoutOperationPhoto).gone();
                    cQuery.id(R.id.viewPopupBGshare).gone();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cQuery.id(R.id.layoutOperationPhoto).animate(animation);
        }
    }

    /**
     * Camera or album picker for adding a photo to this date. Both options build the same draft
     * from the date and differ only in creadCardType (5 for the camera, 6 for the album) and in
     * the screen they open.
     */
    private void openCaptureDialog() {
        if (cQuery.id(R.id.layout_Capture_Dialog).getVisibility() == View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,

                    Animation.RELATIVE_TO_SELF, 1.0f,

                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(100);
            cQuery.id(R.id.layout_Capture_Dialog).visible().animate(animation);

            cQuery.id(R.id.viewPopupBGshare).visible()
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeCaptureDialog();
                        }
                    });
            cQuery.id(R.id.btn_Cancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeCaptureDialog();
                }
            });
            cQuery.id(R.id.btnCamera).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckDraft draft = new CheckDraft();
                    draft.shopname = date.restName;
                    draft.poiId = date.poiId;
                    draft.cityadcode = date.cityCode;
                    draft.city = new ResourceTaker(DateDetailActivity.this).getCurrentCityName(draft.cityadcode);
                    draft.lat = date.lat;
                    draft.lng = date.lng;
                    draft.address = date.address;
                    draft.shoptel = date.phone;
                    draft.isRestaurant = true;
                    draft.dateTitle = date.title;
                    draft.creadCardType = 5;
                    draft.dateId = date.dateId;
                    // As in the capture button, the draft goes through the static
                    // ResourceTaker.checkList field rather than as an intent extra.
                    ResourceTaker.checkList = draft;
                    startActivity(new Intent(DateDetailActivity.this, CaptureActivity.class));
                    closeCaptureDialog();
                }
            });
            cQuery.id(R.id.btnAlbum).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CheckDraft draft = new CheckDraft();
                    draft.shopname = date.restName;
                    draft.poiId = date.poiId;
                    draft.cityadcode = date.cityCode;
                    draft.city = new ResourceTaker(DateDetailActivity.this).getCurrentCityName(draft.cityadcode);
                    draft.lat = date.lat;
                    draft.lng = date.lng;
                    draft.address = date.address;
                    draft.shoptel = date.phone;
                    draft.isRestaurant = true;
                    draft.dateTitle = date.title;
                    draft.creadCardType = 6;
                    draft.dateId = date.dateId;
                    ResourceTaker.checkList = draft;
                    startActivity(new Intent(DateDetailActivity.this, AlbumV2Activity.class));
                    closeCaptureDialog();
                }
            });
        }
    }

    private void closeCaptureDialog() {
        if (cQuery.id(R.id.layout_Capture_Dialog).getVisibility() != View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cQuery.id(R.id.layout_Capture_Dialog).gone();
                    cQuery.id(R.id.viewPopupBGshare).gone();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cQuery.id(R.id.layout_Capture_Dialog).animate(animation);
        }
    }

    /**
     * The last saved file's path. savePhoto sets it before either scanner connects, and both
     * scanner callbacks read it when the connection is ready.
     */
    private String path;
    /**
     * Second stage of the scan chain. It is connected only after cardmsc has finished, scans the
     * same path again and then disconnects both connections.
     */
    final MediaScannerConnection msc = new MediaScannerConnection(
            this,
            new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    msc.scanFile(path, "image/jpeg");
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    cardmsc.disconnect();
                    msc.disconnect();
                }
            });

    /**
     * First stage, used on KitKat and later. It scans path as a JPEG once connected, and when the
     * scan completes it starts msc.
     */
    final MediaScannerConnection cardmsc = new MediaScannerConnection(this,
            new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    cardmsc.scanFile(path, "image/jpeg");
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    msc.connect();
                }
            });

    /**
     * Saves an image that is already in the AQuery cache to storage as JPEG at quality 80, under a
     * name built from "IMG", the current time as yyyyMMdd_HHmmss and "_Date.jpg". It then has the
     * media scanner index the file.
     */
    public void savePhoto(DateImage dateimage) {
        SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String name = "IMG" + nameFormat.format(new Date()) + "_Date.jpg";
        try {
            // Only a cached image can be saved. If it is not in the cache, the method shows the
            // failure popup and returns before writing anything.
            Bitmap nomerbitmap = cQuery.getCachedImage(dateimage.imageUrl);
            if (nomerbitmap == null) {
                new CustomPopupNoButton(this).setContent(getString(R.string.save_pic_failed_text)).setIcon(R.drawable.warning).show(1500);
                return;
            }
            path = Utils.savePicToSdCardNorecycle(nomerbitmap, name, Bitmap.CompressFormat.JPEG, 80);
            // On KitKat and later, indexing goes through the two-stage scanner chain. Older
            // versions use the scan-file broadcast in scanPhotos.
            if (hasKitkat()) {
                cardmsc.connect();
            } else {
                scanPhotos(path, this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        new CustomPopupNoButton(this)
                .setContent("保存成功")
                .setIcon(R.drawable.tick)
                .show(1500);
    }

    /**
     * Deletes a photo card by its cardId. When islast is true a confirmation dialog comes first;
     * otherwise the request goes out directly. Success refreshes the screen once the popup closes.
     */
    private void deletePhoto(final DateImage dateimage, boolean islast) {
        if (islast) {
            String deleteWord = "";
            // The deduction line is added only when both exp and score are non-zero, so a photo
            // with no reward gets a plain confirmation.
            if (dateimage.exp != 0 && dateimage.score != 0)
                deleteWord = "经验 -" + dateimage.exp + "  积分 -" + dateimage.score;
            new CustomPopupDialog(this)
                    .setContent("确定要删除照片吗？ " + "\n" + deleteWord)
                    .setFirstButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setSecondButton("删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("auth_token", ResourceTaker.userInfo.authToken);
                            params.put("id", dateimage.cardId);
                            cQuery.ajax(ResourceTaker.getDeletDatePhoto(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                    if (object != null) {
                                        Log.i(getClass().getName(), "valid code result: " + object.toString());
                                        try {
                                            if (object.getInt("result_code") == 1) {
                                                new CustomPopupNoButton(DateDetailActivity.this).setContent("已删除").setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        RefreshDate();
                                                    }
                                                }).show(1500);
                                            } else {
                                                new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                    }
                                                }).show(1500);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .show();
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("auth_token", ResourceTaker.userInfo.authToken);
            params.put("id", dateimage.cardId);
            cQuery.ajax(ResourceTaker.getDeletDatePhoto(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    if (object != null) {
                        Log.i(getClass().getName(), "valid code result: " + object.toString());
                        try {
                            if (object.getInt("result_code") == 1) {
                                new CustomPopupNoButton(DateDetailActivity.this).setContent("已删除").setListener(new CustomPopupNoButton.CustomPopupListener() {
                                    @Override
                                    public void onDismiss() {
                                        RefreshDate();
                                    }
                                }).show(1500);
                            } else {
                                new CustomPopupNoButton(DateDetailActivity.this).setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                    @Override
                                    public void onDismiss() {
                                    }
                                }).show(1500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public static boolean hasKitkat() {
        // True on API level 19 (KitKat) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Asks the system to index one file through the media-scanner scan-file broadcast.
     */
    public static void scanPhotos(String filePath, Context context) {
        Intent intent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile((new File(filePath)));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Slides the share panel up the same way as the other panels and wires its three targets. Each
     * target checks the login before sharing, and the panel closes whether or not a share was
     * started.
     */
    public void showSharingDialog() {
        if (cQuery.id(R.id.layoutShare).getVisibility() == View.GONE) {
            UmengLog("appointment_detail_share");
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,

                    Animation.RELATIVE_TO_SELF, 1.0f,

                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(100);
            cQuery.id(R.id.layoutShare).visible().animate(animation);

            cQuery.id(R.id.viewPopupBGshare).visible()
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeSharingDialog();
                        }
                    });
            cQuery.id(R.id.btnShareCancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSharingDialog();
                }
            });
            cQuery.id(R.id.btnShareWechatFriend).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The analytics event is logged before the login check, so it is recorded even
                    // when the login check fails.
                    MobclickAgent.onEvent(DateDetailActivity.this, "event_detail_share_wechat");
                    if (checkLogin()) {
                        shareToWechat(false);
                    }
                    closeSharingDialog();
                    UmengLog("appointment_detail_share_wechat");
                }
            });
            cQuery.id(R.id.btnShareWechatTimeline).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(DateDetailActivity.this, "event_detail_share_circle");
                    if (checkLogin()) {
                        shareToWechat(true);
                    }
                    closeSharingDialog();
                    UmengLog("appointment_detail_share_circle");
                }
            });
            cQuery.id(R.id.btnShareWeibo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(DateDetailActivity.this, "event_detail_share_circle");
                    if (checkLogin()) {
                        shareWeibo();
                    }
                    closeSharingDialog();
                    UmengLog("appointment_detail_share_circle");
                }
            });
        }
    }

    /**
     * Slides the share panel down and hides it and the shared backdrop when the animation ends.
     */
    public void closeSharingDialog() {
        if (cQuery.id(R.id.layoutShare).getVisibility() != View.GONE) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cQuery.id(R.id.layoutShare).gone();
                    cQuery.id(R.id.viewPopupBGshare).gone();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cQuery.id(R.id.layoutShare).animate(animation);
        }
    }

    @Override
    public void onBackPressed() {
        // Screens opened from a push open the date list instead of returning a result. Otherwise
        // the result code 120 carries the ischange flag to the caller. Both paths then finish this
        // screen.
        if (this.getIntent().getBooleanExtra("fromPush", false)) {
            startActivity(new Intent(this, DateListActivity.class));
        } else {
            Intent intent = new Intent();
            intent.putExtra("ischange", ischange);
            setResult(120, intent);
        }
        finish();
    }

    /**
     * Row adapter for the two-item photo-source list.
     */
    class ListDialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at two rows, matching the two labels init puts into photoBtnlist.
            return 2;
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
        public View getView(final int i, View view, ViewGroup parent) {
            // Builds a new padded TextView from the row's label on every call. Tapping a row
            // dismisses listDialog.
            String btnname = photoBtnlist.get(i);
            TextView tv = new TextView(DateDetailActivity.this);
            tv.setText(btnname);
            tv.setCompoundDrawablePadding(30);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (i == 0) {

                    }
                    listDialog.dismiss();
                }
            });
            return tv;
        }
    }
}
