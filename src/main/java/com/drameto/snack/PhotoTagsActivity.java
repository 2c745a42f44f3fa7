/*
 * Lets the user place, edit and remove tags on a square copy of the photo picked earlier, and then
 * writes the photo, the tags and the place data into the saved post draft. init reads the shared
 * ResourceTaker.checkList, decodes the image, restores tags saved as percentages or adds starting
 * tags, and wires the tag callbacks of CustomTagImageView. Location and plain-text tags are filled
 * in by child activities and finished in onActivityResult. Price tags and other types use the
 * inline input bar, which has an emoji pager. The next button merges checkList into the draft,
 * saves it together with the last five plain tags the user typed, and opens the next screen.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomTagImageView;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.data.UserTag;
import com.drameto.snack.db.CardTag;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.DraftImage;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.LineBreakLayout;
import com.drameto.snack.tools.Utils;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * cQuery, aQuery, sharedPreferences and UmengLog are not declared here, so they come from
 * _AbstractActivity.
 */
public class PhotoTagsActivity extends _AbstractActivity {

    // 控件
    private CustomTagImageView imgPhoto;
    // 标签
    private List<CardTag> taglist = new ArrayList<CardTag>();
    // 本次选择出来的热门标签
    private List<CardTag> selecttaglist = new ArrayList<CardTag>();

    /**
     * Recent plain tags typed by the user, newest first and kept at five or fewer by the next
     * button; loaded by getUsertag and written by saveUsertag under the preference key "tag_user".
     */
    private List<UserTag> usertaglist = new ArrayList<UserTag>();
    private List<UserTag> userseltaglist = new ArrayList<UserTag>();


    /**
     * Event tags from ResourceTaker; together with the picked hot tags they are set against the
     * photo's tags before the user history is updated.
     */
    private List<CardTag> eventtaglist = new ArrayList<CardTag>();

    // 本地原图路径
    private String originPicPath;
    // 裁剪过的图路径
    private String cropPicpath;
    // 图片
    private Bitmap origin;

    /**
     * Time in milliseconds of the last delete that was handled, so the key listener can ignore
     * delete events that arrive within 15 ms of it.
     */
    private long lastDelete;
    /**
     * Default display width in pixels, the base for scaling the emoji cells and the input bar
     * margin.
     */
    private int screenWidth;
    /**
     * The stored post draft from Utils; it is reloaded before each save.
     */
    private Draft draf;
    /**
     * The in-memory checkList shared through ResourceTaker; its place, time and price fields are
     * copied into draf when the user moves on.
     */
    private CheckDraft draft;
    /**
     * Location tag waiting for the place picker to return (request 128); set both for new tags and
     * for tags being edited.
     */
    private CustomTagImageView.Tag loactionTag;
    private CustomTagImageView.Tag TextTag;

    /**
     * Bottom edge, in window pixels, where the input bar ends and the emoji panel starts; it is
     * computed only while the emoji panel is hidden.
     */
    private int layoutBottom;
    private LineBreakLayout taglayout;

    /**
     * Holds the tag list that imgPhoto returned at the last press of the next button.
     */
    private List<CustomTagImageView.Tag> imagtaglist = new ArrayList<CustomTagImageView.Tag>();
    /**
     * Set while scanning for a location tag on the next button and reset there, so a later press
     * starts from false.
     */
    private boolean ishaslocationtag = false;

    /**
     * One cached view per emoji page, created in getCount and filled in instantiateItem.
     */
    View[] emotionPageList;

    private ViewPager pager;
    private EmotionAdapter adapter;

    /**
     * The back button only logs an analytics event and finishes; all the other setup happens in
     * init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_tags);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(PhotoTagsActivity.this, "点击创建标签页返回");
                finish();
            }
        });
        init();
    }

    /**
     * Sets up the whole screen in one pass: checks the shared state, shows the photo, sets up the
     * tutorial and tag lists, registers the button handlers, places the first tags, and connects
     * the tag, layout, emoji and delete-key listeners.
     */
    private void init() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // 内存被回收
        if (ResourceTaker.checkList == null) {
            // checkList is held only in memory, so if the process was killed it comes back null
            // and the screen has nothing to work with; the dialog closes the activity.
            new CustomPopupDialog(this).setContent("抱歉，应用内存被回收，将退出此次晒美食！").setFirstButton(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }).show();
            // Leaves before any later step reads checkList fields, because every later step reads
            // them.
            return;
        }
        // The crop path, when set, is the picture that is shown and saved; the original path is
        // the fallback.
        originPicPath = ResourceTaker.checkList.originPicPath;
        cropPicpath = ResourceTaker.checkList.uesrPicPath;
        draft = ResourceTaker.checkList;

        // The stored draft decides below whether tags are restored from a previous visit or
        // created fresh.
        draf = Utils.getDraft(this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // 显示照片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory needed by the
        // decoded photo.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // An empty crop path counts as missing, the same as null.
        if (cropPicpath != null && !cropPicpath.equals(""))
            origin = BitmapFactory.decodeFile(cropPicpath, options);
        else
            origin = BitmapFactory.decodeFile(originPicPath, options);
        // A failed decode shows the same exit dialog, but init goes on running until the user
        // presses OK.
        if (origin == null) {
            new CustomPopupDialog(this).setContent("抱歉，应用内存被回收，将退出此次晒美食！").setFirstButton(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }).show();
        }

        // 屏幕宽度
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The photo view is made square with the screen width as its side, so a tag's x and y can
        // both be turned into percentages of that one width.
        cQuery.id(R.id.imgPhoto).getView()
                .setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels));
        cQuery.id(R.id.imgPhoto).image(origin);
        imgPhoto = (CustomTagImageView) cQuery.id(R.id.imgPhoto).getView();
        // The tutorial overlay shows until it is tapped once; the tap stores false under
        // "card_tutor1", and the true default makes it appear on first use.
        if (sharedPreferences.getBoolean("card_tutor1", true)) {
            cQuery.id(R.id.imgtutoria1).visible();
            cQuery.id(R.id.layoutCardTutorial).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("card_tutor1", false);
                    edit.commit();
                    view.setVisibility(View.GONE);
                    cQuery.id(R.id.imgtutoria1).gone();
                }
            });
        }
        // Loads the tag sources and the user history before any handler runs, since the next
        // button updates usertaglist.
        setTags();

        cQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(PhotoTagsActivity.this, "post_create_tag_next");
                // When a tag reaches past the photo bounds, the else branch shows a dialog and
                // nothing is saved.
                if (imgPhoto.checkTagValid()) {
                    DraftImage photo = new DraftImage();
                    photo.originpic = cropPicpath;
                    photo.editpic = cropPicpath;
                    // Clears the draft images and stores just this picture, with both its original
                    // and edited path set to the crop path.
                    Utils.removeAllDraftImage(PhotoTagsActivity.this);
                    Utils.saveDraftImage(PhotoTagsActivity.this, photo, -1);

                    // Reloads the stored draft so the saved photo entry and other stored fields
                    // are current, then rebuilds the tag list from the view.
                    draf = Utils.getDraft(PhotoTagsActivity.this);
                    draf.sharePicPath = imgPhoto.getImagePath();
                    draf.usePicPath = null;
                    draf.tags.clear();

                    // The tags currently on the photo; every later step of this handler, including
                    // the saved tag list, is built from this list.
                    imagtaglist = imgPhoto.getAllTags();
                    int countsourl = 0;
                    for (int i = 0; i < imagtaglist.size(); i++) {
                        CustomTagImageView.Tag tag = imagtaglist.get(i);
                        if (tag.type == CustomTagImageView.Tag.LOCATION) {
                            ishaslocationtag = true;
                        }
                    }
                    // Without a location tag on the photo, all place, time and price data in
                    // checkList is wiped, using -1 or 0 as the unset values the copy below checks
                    // for.
                    if (ishaslocationtag == false) {
                        draft.address = null;// 地址
                        draft.shopname = null;// 店名
                        draft.shoptel = null;// 电话
                        draft.lat = null;// 纬度
                        draft.lng = null;// 经度
                        draft.poiId = null;
                        draft.price = -1;
                        draft.staretime = -1;// 开始时间
                        draft.endtime = -1;// 结束时间
                        draft.avgprice = 0;
                    } else {
                        // Resets the flag so that it does not stay true after this press.
                        ishaslocationtag = false;
                    }

                    // City, shop name, address and the first end time are copied as they are; the
                    // other fields are copied only when not set to their unset value (null, -1, 0,
                    // or a date id of 0), so the draft keeps its old values otherwise.
                    if (draft != null) {
                        draf.city = draft.city;// 城市
                        draf.cityadcode = draft.cityadcode;//城市编码
                        draf.shopname = draft.shopname;
                        draf.address = draft.address;// 地址
                        draf.endtime = draft.endtime;// 结束时间
                        if (draft.lat != null)
                            draf.lat = draft.lat;// 纬度
                        if (draft.lng != null)
                            draf.lng = draft.lng;// 经度
                        if (draft.shoptel != null)
                            draf.shoptel = draft.shoptel;// 电话
                        if (draft.poiId != null)
                            draf.poiId = draft.poiId;
                        if (draft.price != -1)
                            draf.price = draft.price;
                        if (draft.avgprice != 0)
                            draf.avgprice = draft.avgprice;
                        if (draft.staretime != -1)
                            draf.staretime = draft.staretime;// 开始时间
                        if (draft.endtime != -1)
                            draf.endtime = draft.endtime;// 结束时间
                        if (draft.dateId != null && draft.dateId != 0)
                            draf.dateid = draft.dateId;
                        draf.creadCardType = draft.creadCardType;
                        draf.originPicPath = draft.originPicPath;
                        draf.uesrPicPath = draft.uesrPicPath;
                    }
                    // Stamps the draft with the current time in milliseconds.
                    draf.time = new Date().getTime();
                    // 添加所有标签
                    for (int i = 0; i < imagtaglist.size(); i++) {
                        PostTag posttag = new PostTag();
                        posttag.content = imagtaglist.get(i).content;
                        posttag.rotated = imagtaglist.get(i).rotated;
                        posttag.type = imagtaglist.get(i).type;
                        // Positions are stored as percentages of the display width on both axes,
                        // since the photo is square. For example, left 540 on a 1080-pixel screen
                        // gives 50.0, so the tag lands at the same spot on any screen width.
                        posttag.xPercent = (imagtaglist.get(i).position.left * 100.00) / (display.getWidth() * 1.00);
                        posttag.yPercent = (imagtaglist.get(i).position.top * 100.00) / (display.getWidth() * 1.00);
                        // The saved text of a price tag gets a leading yuan sign, while the sum
                        // below parses the raw tag text.
                        if (posttag.type == CustomTagImageView.Tag.PRICE) {
                            posttag.content = "￥" + posttag.content;
                        }
                        draf.tags.add(posttag);
                        if (posttag.type == CustomTagImageView.Tag.PRICE) {
                            try {
                                // countsourl is an int, so each step cuts off the fraction of the
                                // running total: prices "12.5" and "7.8" give (int)12.5 = 12, then
                                // (int)(12 + 7.8) = 19. Text that does not parse adds nothing.
                                countsourl += Double.parseDouble(imagtaglist.get(i).content);
                            } catch (Exception e) {
                                countsourl += 0;
                            }
                        }
                    }
                    // A total of 0 (no price tags, or only text that does not parse) keeps the
                    // draft's current price.
                    if (countsourl != 0) {
                        draf.price = countsourl;
                    }
                    // The draft is saved before the tag history is updated, so an error below does
                    // not lose the post data.
                    Utils.saveDraft(PhotoTagsActivity.this, draf);
                    // 缓存用户标签数据
                    for (int a = 0; a < imagtaglist.size(); a++) {
                        CustomTagImageView.Tag tag = imagtaglist.get(a);
                        // Drops history entries whose name matches a tag now on the photo, so the
                        // re-added tag is not listed twice.
                        for (int b = 0; b < usertaglist.size(); b++) {
                            UserTag user = usertaglist.get(b);
                            if (user.name.equals(tag.content)) {
                                usertaglist.remove(user);
                            }
                        }
                    }
                    // Hot and event tags are gathered into one list so they can be checked by name
                    // against the photo tags before the history is updated.
                    List<CardTag> comentlist = new ArrayList<CardTag>();
                    comentlist.addAll(selecttaglist);
                    comentlist.addAll(eventtaglist);
                    for (int a = 0; a < imagtaglist.size(); a++) {
                        CustomTagImageView.Tag tag = imagtaglist.get(a);
                        for (int b = 0; b < comentlist.size(); b++) {
                            CardTag user = comentlist.get(b);
                            if (user.name.equals(tag.content)) {
                                imagtaglist.remove(user);
                            }
                        }
                    }
                    // Only NORMAL tags go into the history, and each one is put at the front, so
                    // the newest comes first.
                    for (int a = 0; a < imagtaglist.size(); a++) {
                        if (usertaglist.size() < 5) {
                            CustomTagImageView.Tag tag = imagtaglist.get(a);
                            UserTag usertag = new UserTag();
                            if (tag.type == CustomTagImageView.Tag.NORMAL) {
                                usertag.tagtype = "普通";
                                usertag.source = "用户";
                                usertag.name = tag.content;
                                usertaglist.add(0, usertag);
                            }
                        } else if (usertaglist.size() == 5) {
                            CustomTagImageView.Tag tag = imagtaglist.get(a);
                            UserTag usertag = new UserTag();
                            if (tag.type == CustomTagImageView.Tag.NORMAL) {
                                usertag.tagtype = "普通";
                                usertag.source = "用户";
                                usertag.name = tag.content;
                                // When the history is already full at five, the oldest entry at
                                // index 4 is removed before the new tag goes in, which keeps the
                                // list at five.
                                usertaglist.remove(4);
                                usertaglist.add(0, usertag);
                            }
                        }
                    }
                    // Writes the updated history to preferences right away so the next visit to
                    // this screen can read it.
                    saveUsertag();
                    // 跳转
                    Intent intent;
                    // The next screen is chosen by the "from_cardcomment" extra, and
                    // "sel_photosel_photo" is passed along when it was set.
                    if (getIntent().getBooleanExtra("from_cardcomment", false)) {
                        intent = new Intent(PhotoTagsActivity.this, CardCommentActivity.class);
                    } else {
                        intent = new Intent(PhotoTagsActivity.this, ShowOffActivity.class);
                    }
                    if (getIntent().getBooleanExtra("sel_photosel_photo", false)) {
                        intent.putExtra("sel_photosel_photo", true);
                    }
                    // CLEAR_TOP brings back an existing instance of the target activity and closes
                    // the ones above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The dialog's OK handler is empty, so the user stays here and can move or
                    // shorten tags.
                    new CustomPopupDialog(PhotoTagsActivity.this).setContent("标签超出照片范围啦，试试旋转方向或者缩减文字吧！").setFirstButton(R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }

                            }).show();
                }
            }
        });
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Logs the event tag carried by checkList.
        Log.i(getClass().getName(), "tag=" + ResourceTaker.checkList.eventTag);
        // 添加初始标签
        if (draf.tags.size() == 0) {
            // With no saved tags, starting tags depend on creadCardType: types 1 and 2 get a
            // location tag, types 5 and 6 get a location tag plus, when a date title exists, a
            // text tag above it; other types get the event tag if there is one.
            if (ResourceTaker.checkList.creadCardType == 1
                    || ResourceTaker.checkList.creadCardType == 2) {
                Rect position = new Rect();
                // Offsets are given on a 720-pixel design and scaled to the screen. At 1080 pixels
                // this gives left 33 and top 1080 - 111 = 969, close to the bottom-left corner.
                position.left = (int) (22 * metrics.widthPixels / 720.0f);
                position.top = metrics.widthPixels - (int) (74 * metrics.widthPixels / 720.0f);
                String cityname = "";
                if (ResourceTaker.checkList != null && ResourceTaker.checkList.city != null) {
                    cityname = ResourceTaker.checkList.city.replace("市", "");
                }
                if (ResourceTaker.checkList != null && ResourceTaker.checkList.shopname != null
                        && !ResourceTaker.checkList.shopname.equals("")) {
                    imgPhoto.addTag(position, cityname + " · " + ResourceTaker.checkList.shopname,
                            CustomTagImageView.Tag.LOCATION);
                } else {
                    imgPhoto.addTag(position, cityname, CustomTagImageView.Tag.LOCATION);
                }
            } else if (ResourceTaker.checkList.creadCardType == 5
                    || ResourceTaker.checkList.creadCardType == 6) {
                // Uses the same position and label rule as the types 1 and 2 branch: the city with
                // the character 市 removed, plus " · " and the shop name when a shop name is set.
                Rect position = new Rect();
                position.left = (int) (22 * metrics.widthPixels / 720.0f);
                position.top = metrics.widthPixels - (int) (74 * metrics.widthPixels / 720.0f);
                String cityname = "";
                if (ResourceTaker.checkList != null && ResourceTaker.checkList.city != null) {
                    cityname = ResourceTaker.checkList.city.replace("市", "");
                }
                if (ResourceTaker.checkList != null && ResourceTaker.checkList.shopname != null
                        && !ResourceTaker.checkList.shopname.equals("")) {
                    imgPhoto.addTag(position, cityname + " · " + ResourceTaker.checkList.shopname,
                            CustomTagImageView.Tag.LOCATION);
                } else {
                    imgPhoto.addTag(position, cityname, CustomTagImageView.Tag.LOCATION);
                }
                // The date tag sits 134 design units above the bottom edge, 60 units above the
                // location tag, so the two labels stack without overlapping.
                if (ResourceTaker.checkList != null && ResourceTaker.checkList.dateTitle != null
                        && !ResourceTaker.checkList.dateTitle.equals("")) {
                    Rect datePosition = new Rect();
                    datePosition.left = (int) (22 * metrics.widthPixels / 720.0f);
                    datePosition.top = metrics.widthPixels - (int) (134 * metrics.widthPixels / 720.0f);
                    Log.i("datePosition.top = ", "" + datePosition.top);
                    imgPhoto.addTag(datePosition, ResourceTaker.checkList.dateTitle, CustomTagImageView.Tag.NORMAL);
                }
            } else if (ResourceTaker.checkList.eventTag != null) {
                // Uses the same raised position as the date tag, because here the event tag is the
                // only starting tag.
                Rect datePosition = new Rect();
                datePosition.left = (int) (22 * metrics.widthPixels / 720.0f);
                datePosition.top = metrics.widthPixels - (int) (134 * metrics.widthPixels / 720.0f);
                imgPhoto.addTag(datePosition, ResourceTaker.checkList.eventTag, CustomTagImageView.Tag.NORMAL);
            }
        } else {
            // Saved tags are placed back by turning their percentages into pixels of the current
            // width, the reverse of the save step on the next button.
            for (int b = 0; b < draf.tags.size(); b++) {
                Rect position = new Rect();
                // For example, xPercent 50.0 on a 720-pixel display gives left 360.
                position.left = (int) (draf.tags.get(b).xPercent / 100.0 * display.getWidth());
                position.top = (int) (draf.tags.get(b).yPercent / 100.0 * display.getWidth());
                imgPhoto.addTag(position, draf.tags.get(b).content, draf.tags.get(b).type);
            }
        }
        // A "tag" extra adds one more plain tag, with the position chosen by the view, on top of
        // any restored or starting tags.
        if (getIntent().getStringExtra("tag") != null) {
            imgPhoto.addTag(getIntent().getStringExtra("tag"), CustomTagImageView.Tag.NORMAL);
        }
        // The view reports when a new tag needs content, when an existing tag is tapped for
        // editing, and when a limit is hit; the limit dialogs state five tags in all and one
        // location tag.
        imgPhoto.setOnNewTagListener(new CustomTagImageView.OnTagListener() {
            @Override
            public void onNewTagInputRequired(final CustomTagImageView.Tag tag) {
                    // Location tags go to the place picker and plain text tags go to
                    // PhotoTagEditActivity; only the remaining types, such as price, use the
                    // inline input bar.
                    if (tag.type == CustomTagImageView.Tag.LOCATION) {
                        getLocationTag(tag);
                    } else if (tag.type == CustomTagImageView.Tag.NORMAL){
                        getTextTag(tag);
                    }
                    else {
                    // Shows the input bar and puts the photo view into input mode; the matching
                    // inputMode(false) calls are in both close paths below.
                    cQuery.id(R.id.layoutInput).visibility(View.VISIBLE);// 打开底部容器
                    imgPhoto.inputMode(true);
                    if (tag.type == CustomTagImageView.Tag.PRICE) {
                        MobclickAgent.onEvent(PhotoTagsActivity.this, "post_create_tag_create_price");
                        cQuery.id(R.id.edInputNormal).gone();// 关闭普通文本输入框
                        cQuery.id(R.id.edInputNumber).visible();// 打开数字输入框
                        cQuery.id(R.id.edInputNumber).getEditText().requestFocus();// 数字输入框获得焦点
                        // A price allows at most five characters.
                        cQuery.id(R.id.edInputNumber).getEditText()
                                .setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});// 限制
                        // Any minus sign typed into the price box is removed at once, so a price
                        // cannot be negative.
                        cQuery.id(R.id.edInputNumber).getEditText().addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.toString().contains("-")) {
                                    cQuery.id(R.id.edInputNumber).text(s.toString().replace("-", ""));
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                        cQuery.id(R.id.btnEmotion).gone();
                        cQuery.id(R.id.layoutEmotion).gone();
                    } else {
                        if (tag.type == CustomTagImageView.Tag.NORMAL)
                            MobclickAgent.onEvent(PhotoTagsActivity.this, "post_create_tag_create_normal");
                        else
                            MobclickAgent.onEvent(PhotoTagsActivity.this, "post_create_tag_create_location");
                        cQuery.id(R.id.edInputNormal).visible();// 打开普通文本输入框
                        cQuery.id(R.id.edInputNumber).gone();// 关闭数字文本输入框
                        cQuery.id(R.id.edInputNormal).getEditText().requestFocus();// 普通文本输入框获得焦点
                        cQuery.id(R.id.edInputNormal).getEditText()
                                .setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                        cQuery.id(R.id.btnEmotion).visible();// 显示表情按钮
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 弹出输入法
                    // Touching the content area cancels the new tag: the keyboard closes, the
                    // content is set to empty and the bar hides. The listener removes itself and
                    // returns false, so the touch still reaches the views below.
                    cQuery.id(R.id.layoutContent).getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            // A new tag that is cancelled keeps empty content; what
                            // CustomTagImageView does with an empty tag is decided in that class.
                            tag.content = "";
                            cQuery.id(R.id.layoutInput).visibility(View.GONE); // 关闭文字输入
                            cQuery.id(R.id.layoutContent).getView().setOnTouchListener(null);
                            imgPhoto.inputMode(false);
                            imgPhoto.inputMode(false);
                            cQuery.id(R.id.btnEmotion).selected(false);
                            return false;
                        }
                    });
                    // Setting a new click listener on the confirm button links it to this tag and
                    // replaces the one from any earlier tag.
                    cQuery.id(R.id.btnInput).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Trimmed input becomes the tag content, and blank input leaves it
                            // empty; both boxes are cleared afterwards so the next tag starts
                            // empty.
                            if (tag.type == CustomTagImageView.Tag.PRICE) {
                                // 输入框有东西且不为空
                                if (cQuery.id(R.id.edInputNumber).getText().toString() != null
                                        && !cQuery.id(R.id.edInputNumber).getText().toString().trim().equals("")) {
                                    tag.content = cQuery.id(R.id.edInputNumber).getText().toString().trim();
                                } else {
                                    tag.content = "";
                                }
                            } else {
                                if (cQuery.id(R.id.edInputNormal).getText().toString() != null
                                        && !cQuery.id(R.id.edInputNormal).getText().toString().trim().equals("")) {
                                    tag.content = cQuery.id(R.id.edInputNormal).getText().toString().trim();
                                } else {
                                    tag.content = "";
                                }
                            }
                            // getCurrentFocus() is used for the window token, so this step needs a
                            // focused view, such as the input box focused above.
                            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            cQuery.id(R.id.layoutInput).visibility(View.GONE); // 关闭文字输入
                            cQuery.id(R.id.layoutContent).getView().setOnTouchListener(null);
                            cQuery.id(R.id.edInputNormal).text(null);
                            cQuery.id(R.id.edInputNumber).text(null);
                            cQuery.id(R.id.layoutEmotion).gone();
                            imgPhoto.inputMode(false);
                            cQuery.id(R.id.btnEmotion).selected(false);
                        }
                    });

                }
            }

            @Override
            public void onEditTagInputRequired(final CustomTagImageView.Tag tag) {
                // A tapped location tag reopens the place picker; the result in onActivityResult
                // rewrites its content through loactionTag.
                if (tag.type == CustomTagImageView.Tag.LOCATION) {
                    loactionTag = tag;
                    changeLocationTag(tag);
                } else {
                cQuery.id(R.id.layoutInput).visibility(View.VISIBLE);
                if (tag.type == CustomTagImageView.Tag.PRICE) {
                    cQuery.id(R.id.edInputNormal).gone();// 关闭普通文本输入框
                    cQuery.id(R.id.edInputNumber).visible();// 打开数字输入框
                    cQuery.id(R.id.edInputNumber).getEditText().requestFocus();// 数字输入框获得焦点
                    // The box is filled with the current content so the user edits the text
                    // instead of typing it again.
                    cQuery.id(R.id.edInputNumber).getEditText().setText(tag.content);
                    cQuery.id(R.id.edInputNumber).getEditText()
                            .setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
                    cQuery.id(R.id.edInputNumber).getEditText().addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.toString().contains("-")) {
                                cQuery.id(R.id.edInputNumber).text(s.toString().replace("-", ""));
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                } else {
                    cQuery.id(R.id.edInputNormal).visible();// 打开普通文本输入框
                    cQuery.id(R.id.edInputNumber).gone();// 关闭数字文本输入框
                    cQuery.id(R.id.edInputNormal).getEditText().setText(tag.content);
                    cQuery.id(R.id.edInputNormal).getEditText().requestFocus();// 普通文本输入框获得焦点
                    // The cursor goes to the end of the current text.
                    cQuery.id(R.id.edInputNormal).getEditText().setSelection(tag.content.length());
                    cQuery.id(R.id.edInputNormal).getEditText()
                            .setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});// 限制
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 弹出输入法
                // Unlike the new-tag path, touching outside leaves the edited tag as it was and
                // does not call inputMode.
                cQuery.id(R.id.layoutContent).getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        cQuery.id(R.id.layoutInput).visibility(View.GONE); // 关闭文字输入
                        cQuery.id(R.id.layoutContent).getView().setOnTouchListener(null);
                        cQuery.id(R.id.layoutEmotion).gone();
                        cQuery.id(R.id.btnEmotion).selected(false);
                        return false;
                    }
                });
                cQuery.id(R.id.btnInput).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When editing a price, blank input keeps the old price, while a blank
                        // plain tag is set to empty content.
                        if (tag.type == CustomTagImageView.Tag.PRICE) {
                            // 输入框有东西且不为空
                            if (cQuery.id(R.id.edInputNumber).getText().toString() != null
                                    && !cQuery.id(R.id.edInputNumber).getText().toString().trim().equals("")) {
                                tag.content = cQuery.id(R.id.edInputNumber).getText().toString().trim();
                            }
                        } else {
                            if (cQuery.id(R.id.edInputNormal).getText().toString() != null
                                    && !cQuery.id(R.id.edInputNormal).getText().toString().trim().equals("")) {
                                tag.content = cQuery.id(R.id.edInputNormal).getText().toString().trim();
                            } else {
                                tag.content = "";
                            }
                        }
                        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        cQuery.id(R.id.layoutInput).visibility(View.GONE); // 关闭文字输入
                        cQuery.id(R.id.layoutContent).getView().setOnTouchListener(null);
                        cQuery.id(R.id.edInputNormal).text(null);
                        cQuery.id(R.id.edInputNumber).text(null);
                        cQuery.id(R.id.layoutEmotion).gone();
                        cQuery.id(R.id.btnEmotion).selected(false);
                    }
                });

                }
            }

            @Override
            public void onOverLimited() {
                // The dialog's OK handler is empty; the user can tap a tag to delete it, as the
                // message says.
                new CustomPopupDialog(PhotoTagsActivity.this).setContent("最多标记5个标签，点击标签可删除").setFirstButton(R.string.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }

                        }).show();
            }

            @Override
            public void onLocationLimited() {
                new CustomPopupDialog(PhotoTagsActivity.this).setContent("最多标记1个地址标签")
                        .setFirstButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }

                        }).show();
            }
        });
        // Runs after every layout pass, including when the keyboard opens or closes, to pin the
        // input bar and emoji panel to the visible bottom of the window.
        cQuery.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // With the emoji panel hidden, the visible frame shows where the keyboard starts.
                // The bar is placed 75 units of a 1080-pixel design above it (75 pixels on a 1080
                // screen), and that edge is stored in layoutBottom.
                if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    cQuery.getView().getWindowVisibleDisplayFrame(r);
                    Rect inputViewRect = new Rect();
                    cQuery.id(R.id.layoutInput).getView().getLocalVisibleRect(inputViewRect);
                    int inputViewHeight = inputViewRect.bottom - inputViewRect.top;
                    layoutBottom = r.bottom - (int) (75 * (screenWidth / 1080f));
                    cQuery.id(R.id.layoutInput).getView().layout(0, layoutBottom - inputViewHeight, inputViewRect.right,
                            layoutBottom);
                } else {
                    // With the emoji panel open the keyboard is closed, so the last stored
                    // layoutBottom is reused and the bar stays where it was.
                    Rect inputViewRect = new Rect();
                    cQuery.id(R.id.layoutInput).getView().getLocalVisibleRect(inputViewRect);
                    int inputViewHeight = inputViewRect.bottom - inputViewRect.top;
                    cQuery.id(R.id.layoutInput).getView().layout(0, layoutBottom - inputViewHeight, inputViewRect.right,
                            layoutBottom);
                }
                // The emoji panel fills the space from layoutBottom down to the bottom of the root
                // view, where the keyboard was.
                cQuery.id(R.id.layoutEmotion)
                        .getView()
                        .layout(0, layoutBottom, cQuery.getView().getRootView().getWidth(),
                                cQuery.getView().getRootView().getHeight());
            }
        });
        // 表情
        adapter = new EmotionAdapter();
        // The pager shows the emoji pages, and the circle indicator follows its current page.
        pager = (ViewPager) cQuery.id(R.id.vpEmotion).getView();
        pager.setAdapter(adapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) cQuery.id(R.id.indicator).getView();
        mIndicator.setViewPager(pager);
        // Switches between the emoji panel and the keyboard: opening the panel hides the keyboard
        // and selects the button.
        cQuery.id(R.id.btnEmotion).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    view.setSelected(true);
                    cQuery.id(R.id.layoutEmotion).visible();
                    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } else {
                    // Closing the panel shows the keyboard again and gives focus back to the text
                    // box so typing can go on.
                    view.setSelected(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 弹出输入法
                    cQuery.id(R.id.layoutEmotion).gone();
                    cQuery.id(R.id.edInputNormal).getEditText().setFocusable(true);
                    cQuery.id(R.id.edInputNormal).getEditText().setFocusableInTouchMode(true);
                    cQuery.id(R.id.edInputNormal).getEditText().requestFocus();
                }
            }
        });
        // Tapping the text box closes the emoji panel, so the panel and the keyboard are never
        // shown together from that tap.
        cQuery.id(R.id.edInputNormal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cQuery.id(R.id.layoutEmotion).gone();
                cQuery.id(R.id.btnEmotion).selected(false);
            }
        });
        // Deletes an emoji code as one unit when the cursor is just after its closing bracket;
        // every delete key event is consumed, so the default single-character delete never runs.
        cQuery.id(R.id.edInputNormal).getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean EventStatus = false;
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    Log.i(getClass().getName(), "delete");
                    // A delete arriving within 15 ms of the last handled one does nothing, but it
                    // is still consumed.
                    if (new Date().getTime() - lastDelete > 15) {
                        int start = cQuery.id(R.id.edInputNormal).getEditText().getSelectionStart();
                        String s = cQuery.id(R.id.edInputNormal).getText().toString();
                        if (s.length() > 0 && start > 0) {
                            // When the text before the cursor ends in "]" and contains "[", the
                            // part after the last "[" is removed with that bracket. For
                            // "ab[smile]" with the cursor at 9, the split gives "smile]" (length
                            // 6), so the text is cut to "ab" and the cursor goes to 9 - 6 - 1 = 2.
                            if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                                String[] ss = s.substring(0, start).split("\\[");
                                cQuery.id(R.id.edInputNormal).text(
                                        s.substring(0, start - ss[ss.length - 1].length() - 1)
                                                + s.substring(start, s.length()));
                                cQuery.id(R.id.edInputNormal).getEditText()
                                        .setSelection(start - ss[ss.length - 1].length() - 1);
                            } else {
                                // Otherwise only the one character before the cursor is removed;
                                // with the cursor at 0 or empty text, nothing changes.
                                cQuery.id(R.id.edInputNormal).text(s.substring(0, start - 1) + s.substring(start, s.length()));
                                cQuery.id(R.id.edInputNormal).getEditText().setSelection(start - 1);
                            }
                        }
                        lastDelete = new Date().getTime();
                    }
                    EventStatus = true;
                }
                return EventStatus;
            }
        });
    }

    /**
     * Returns true when none of the photo's tags is a location tag.
     */
    private boolean checkLocationTag() {
        List<CustomTagImageView.Tag> checktag = imgPhoto.getAllTags();
        boolean noloacation = true;
        for (int i = 0; i < checktag.size(); i++) {
            CustomTagImageView.Tag tag = checktag.get(i);
            if (tag.type == CustomTagImageView.Tag.LOCATION) {
                noloacation = false;
            }
        }
        return noloacation;
    }

    /**
     * Keeps the tag so onActivityResult can set its content after the picker returns.
     */
    private void getLocationTag(CustomTagImageView.Tag tag) {
        loactionTag = tag;
        startActivityForResult(new Intent(PhotoTagsActivity.this, PoiChoiceActivity.class), 128);
    }
    /**
     * Keeps the tag so onActivityResult can set its content from the editor's "textvalue" extra.
     */
    private void getTextTag(CustomTagImageView.Tag tag) {
        TextTag = tag;
        startActivityForResult(new Intent(PhotoTagsActivity.this, PhotoTagEditActivity.class), 129);
    }
    /**
     * Unlike getLocationTag, this does not set loactionTag; the caller sets it first.
     */
    private void changeLocationTag(CustomTagImageView.Tag tag) {
        startActivityForResult(new Intent(PhotoTagsActivity.this, PoiChoiceActivity.class), 128);
    }

    /**
     * Chooses the branch by resultCode, the value the child activity returns, and not by
     * requestCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The location text is rebuilt from checkList's city and shop name, with the same rule
        // init uses for the starting location tag.
        if (resultCode == 128) {
            String cityname = "";
            if (ResourceTaker.checkList != null && ResourceTaker.checkList.city != null) {
                cityname = ResourceTaker.checkList.city.replace("市", "");
            }
            if (ResourceTaker.checkList != null && ResourceTaker.checkList.shopname != null
                    && !ResourceTaker.checkList.shopname.equals("")) {
                loactionTag.content = cityname + " · " + ResourceTaker.checkList.shopname;
            } else {
                loactionTag.content = cityname;
            }
        } else if (resultCode == 129) {
            // A missing or empty "textvalue" leaves the text tag as it was; data must not be null
            // here, because it is read before the check.
            String tagvalue = data.getStringExtra("textvalue");
            if (tagvalue != null && !tagvalue.equals("") && TextTag != null) {
                TextTag.content = tagvalue;
            }
        } else if(resultCode == 108) {
            // For result 108, any pending location or text tag whose content is a single space is
            // reset to empty.
            if(loactionTag != null && loactionTag.content.equals(" ")) {
                loactionTag.content = "";
            }
            if (TextTag != null && TextTag.content.equals(" ")) {
                TextTag.content = "";
            }
        }
    }

    /**
     * Loads all hot tags and event tags, reads the user history from preferences, and picks up to
     * five hot tags at random.
     */
    private void setTags() {
        taglist.clear();
        // The cleared list is replaced by a new one from ResourceTaker.
        taglist = new ResourceTaker(this).getTags();
        eventtaglist = new ResourceTaker(this).getEventTags();
        getUsertag();
        selecttaglist.clear();
        UmengLog("post_create_tag_select");
        Log.i(getClass().getName(), "log 1");
        if (taglist.size() > 0)
            while (selecttaglist.size() < 5 && taglist.size() > 0) {
                // Math.random() * (size + 1) gives an index from 0 to size; an index equal to size
                // is dropped and the loop tries again. Each picked tag is removed from taglist, so
                // no tag is picked twice, and the loop ends at five tags or when taglist is empty.
                int s = (int) (Math.random() * (taglist.size() - 0 + 1) + 0);
                if (s + 0 < taglist.size()) {
                    selecttaglist.add(taglist.get(s + 0));
                    taglist.remove(s + 0);
                }
            }
        Log.i(getClass().getName(), "selecttaglist " + selecttaglist.size());
    }

    /**
     * Returns true when no tag on the photo has exactly this text, and false when one matches.
     */
    private boolean checkTag(String name) {
        List<CustomTagImageView.Tag> cardlist = new ArrayList<CustomTagImageView.Tag>();
        cardlist = imgPhoto.getAllTags();
        boolean ishase = true;
        for (int b = 0; b < cardlist.size(); b++) {
            if (cardlist.get(b).content.equals(name)) {
                ishase = false;
            }
        }
        return ishase;
    }

    /**
     * Stores each history entry as a Java-serialized object in Base64, with the entries joined by
     * "-". The standard Base64 alphabet has no "-", so getUsertag can split on it without
     * ambiguity.
     */
    private void saveUsertag() {
        String dragtBase64 = "";
        for (int a = 0; a < usertaglist.size(); a++) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                UserTag userTag = usertaglist.get(a);
                oos.writeObject(userTag);
                // Base64.DEFAULT adds line breaks to long output; Base64.decode ignores them when
                // reading back.
                String dragtbase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                if (dragtBase64.equals("")) {
                    dragtBase64 = dragtbase;
                } else {
                    // An entry that fails to serialize is skipped, and the others are still saved.
                    dragtBase64 = dragtBase64 + "-" + dragtbase;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("tag_user", dragtBase64);
        edit.commit();
    }

    /**
     * Rebuilds usertaglist from the string saveUsertag wrote; an empty or missing preference gives
     * an empty list.
     */
    private void getUsertag() {
        String dragtBase64 = sharedPreferences.getString("tag_user", "");
        usertaglist.clear();
        if (!dragtBase64.equals("")) {
            // Splitting on "-" undoes the join in saveUsertag, giving one Base64 chunk per entry.
            String[] dragtBaselist = dragtBase64.split("-");
            for (int i = 0; i < dragtBaselist.length; i++) {
                // decode
                byte[] base64Bytes = Base64.decode(dragtBaselist[i].getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // An entry that cannot be read or whose class cannot be found is skipped, and
                    // the entries after it still load.
                    UserTag usertag = (UserTag) ois.readObject();
                    usertaglist.add(usertag);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * When the screen was opened from the show-off screen it just closes; otherwise it goes back
     * to PhotoEditV2Activity and passes on "sel_photosel_photo".
     */
    @Override
    public void onBackPressed() {
        if(getIntent().getBooleanExtra("from_showoff", false)) {
            finish();
        }
        else {
            Intent intent = new Intent(PhotoTagsActivity.this,
                    PhotoEditV2Activity.class);
            if (getIntent().getBooleanExtra("sel_photosel_photo", false)) {
                intent.putExtra("sel_photosel_photo", true);
            }
            startActivity(intent);
            finish();
        }
    }



    /**
     * Returns false once the photo already has five or more tags.
     */
    private boolean checkTagCount() {

        List<CustomTagImageView.Tag> checktag = imgPhoto.getAllTags();
        if (checktag.size() > 4) {
            return false;
        }
        return true;
    }

    /**
     * Shows the emoji list in pages of 27 slots: three rows of 7, then a fourth row of 6 emoji
     * plus a delete button.
     */
    class EmotionAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            // The page array is created on the first getCount call, so its size matches the count.
            // The count is the emoji count divided by 27, plus one; for example 60 emoji give 3
            // pages, and 54 give 3 pages with the last one empty.
            if (emotionPageList == null) {
                emotionPageList = new View[ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1];
            }
            return ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cached view stays in emotionPageList after it is removed, so instantiateItem
            // reuses it later.
            container.removeView(emotionPageList[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Adds a page view that is created once and refilled on each call, so its emoji rows are
         * cleared first and emoji are not added twice.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            UmengLog("post_create_tag_edit");
            // Each position gets its view inflated once; later calls reuse it.
            if (emotionPageList[position] == null) {
                emotionPageList[position] = getLayoutInflater().inflate(R.layout.item_emotion_page, null, false);
            }
            container.addView(emotionPageList[position]);
            aQuery = new AQuery(emotionPageList[position]);
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView()).removeAllViews();
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView()).removeAllViews();
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView()).removeAllViews();
            // Goes through this page's 27 slots, from index position * 27 up to one before
            // (position + 1) * 27.
            for (int i = position * 27; i < (position + 1) * 27; i++) {
                ImageView imgEmotion = new ImageView(PhotoTagsActivity.this);
                // Each cell is 54 + 26 = 80 units of a 720-pixel design, with 13-unit padding; at
                // 1080 pixels that gives 120-pixel cells.
                int width = (int) (54 * (screenWidth / 720f)) + (int) (26 * (screenWidth / 720f));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                // The absolute indices 6, 13 and 20 get no right margin; on the first page these
                // are the last cells of the first three rows.
                if (i != 6 && i != 13 && i != 20) {
                    params.setMargins(0, 0, (int) (13 * (screenWidth / 720f)), 0);
                }
                imgEmotion.setLayoutParams(params);
                imgEmotion.setPadding((int) (13 * (screenWidth / 720f)),
                        (int) (13 * (screenWidth / 720f)), (int) (13 * (screenWidth / 720f)), (int) (13 * (screenWidth / 720f)));
                // A slot past the end of the emoji list still adds an empty image view, which
                // keeps the last page's grid aligned.
                if (i < ResourceTaker.EMOTION_STRING_LIST.length) {
                    imgEmotion.setImageResource(ResourceTaker.EMOTION_IMAGE_LIST[i]);
                    final int finalI = i;
                    imgEmotion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int start = cQuery.id(R.id.edInputNormal).getEditText().getSelectionStart();
                            String oldStr = cQuery.id(R.id.edInputNormal).getText().toString();
                            // Inserts the emoji code in brackets at the cursor, the same format
                            // the delete handlers remove as one unit.
                            String newStr = oldStr.substring(0, start) + "[" + ResourceTaker.EMOTION_STRING_LIST[finalI] + "]"
                                    + oldStr.substring(start, oldStr.length());

                            cQuery.id(R.id.edInputNormal).text(newStr);
                            // The cursor goes to just after the closing bracket. If that index is
                            // out of range, for example when the 20-character filter shortened the
                            // text, it falls back to one before the end.
                            try {
                                cQuery.id(R.id.edInputNormal).getEditText().setSelection(start + ResourceTaker.EMOTION_STRING_LIST[finalI].length() + 2);
                            } catch (Exception e) {
                                cQuery.id(R.id.edInputNormal).getEditText().setSelection(cQuery.id(R.id.edInputNormal).getText().toString().length() - 1);
                            }
                        }
                    });
                }
                // The slot's offset within the page selects the row: 0 to 6, 7 to 13, 14 to 20,
                // then 21 to 26.
                if (i - position * 27 < 7)
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView()).addView(imgEmotion);
                else if (i - position * 27 < 14)
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView()).addView(imgEmotion);
                else if (i - position * 27 < 21)
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView()).addView(imgEmotion);
                else
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine4).getView()).addView(imgEmotion);
            }
            // The delete button is the seventh cell of the fourth row and uses the same size and
            // padding as the emoji cells.
            ImageView imgEmotion = new ImageView(PhotoTagsActivity.this);
            int width = (int) (54 * (screenWidth / 720f)) + (int) (26 * (screenWidth / 720f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            imgEmotion.setLayoutParams(params);
            imgEmotion.setPadding((int) (13 * (screenWidth / 720f)),
                    (int) (13 * (screenWidth / 720f)), (int) (13 * (screenWidth / 720f)), (int) (13 * (screenWidth / 720f)));
            imgEmotion.setImageResource(R.drawable.emotion_delete);
            imgEmotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int start = cQuery.id(R.id.edInputNormal).getEditText().getSelectionStart();
                    String s = cQuery.id(R.id.edInputNormal).getText().toString();
                    // Does the same bracket-aware deletion as the delete key handler, but without
                    // the 15 ms check.
                    if (s.length() > 0 && start > 0) {
                        if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                            String[] ss = s.substring(0, start).split("\\[");
                            cQuery.id(R.id.edInputNormal).text(
                                    s.substring(0, start - ss[ss.length - 1].length() - 1)
                                            + s.substring(start, s.length()));
                            cQuery.id(R.id.edInputNormal).getEditText()
                                    .setSelection(start - ss[ss.length - 1].length() - 1);
                        } else {
                            cQuery.id(R.id.edInputNormal).text(s.substring(0, start - 1) + s.substring(start, s.length()));
                            cQuery.id(R.id.edInputNormal).getEditText().setSelection(start - 1);
                        }
                    }
                }
            });
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine4).getView()).addView(imgEmotion);
            return emotionPageList[position];
        }

    }
}
