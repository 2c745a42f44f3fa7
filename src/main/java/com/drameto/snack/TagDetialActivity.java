/*
 * Shows the posts for one tag, or for one appointment when a nonzero appointment_id is passed, as
 * either a thumbnail grid or an animated card list that the two header icons switch between.
 * refreshLatest loads page 1 into the shared posts list, and a scroll listener on each view
 * fetches later pages, appending to that list and advancing lastpage, maxTagCardId and isloadmore,
 * which both adapters read. PostAdapter builds each card and handles like, want, comment, share
 * and add-friend taps by changing the local Post first and then posting to the server. A comment
 * bar with an emoji pager, a vertical comment renderer and comment deletion share the same posts
 * and postAdapter.
 */
package com.drameto.snack;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.AutoLoadMoreListView;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomFriendAuthPopup;
import com.pelrinor.util.CustomImageSpan;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.CustomTagShowingImageView;
import com.pelrinor.util._AbstractActivity;
import com.pelrinor.util.util.ImageCache;
import com.pelrinor.util.util.ImageFetcher;
import com.pelrinor.util.util.RecyclingImageView;
import com.pelrinor.util.util.Utils;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.Comment;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.Social;
import com.drameto.snack.taker.ResourceTaker;
import com.viewpagerindicator.CirclePageIndicator;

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
 * Uses members inherited from _AbstractActivity, such as cQuery, aQuery, sharedPreferences,
 * checkLogin, showLoadingDialog and hideLoadingDialog, since none of them are declared here.
 */
public class TagDetialActivity extends _AbstractActivity {


    /**
     * Card-list adapter; it reaches the ListView only through the SwingBottomInAnimationAdapter
     * wrapper built in initPost.
     */
    private PostAdapter postAdapter;
    /**
     * Overwritten on every PostAdapter.getView call, so it holds whichever card was bound last;
     * the click handlers read their Post from the view tag instead of this field.
     */
    private Post post;
    /**
     * Shared data for both adapters: refreshLatest replaces the list and the load-more callbacks
     * append to it. PostAdapter shows it shifted by one row, while ImageAdapter indexes it
     * directly.
     */
    private List<Post> posts = new ArrayList<>();
    /**
     * Page number sent with each request; refreshLatest resets it to 1 and each load-more
     * increments it before building its URL.
     */
    private int lastpage = 1;
    /**
     * Gate for load-more: set false before a request goes out so repeated scroll callbacks cannot
     * start a second one, and set true again only when a response fills a whole page.
     */
    private boolean isloadmore = false;
    /**
     * Set to true after every successful load, just before the adapters are notified.
     */
    private boolean isonAdapter = false;
    /**
     * The default bitmaps are fetched once in init from cQuery's cache; the two gendered avatars
     * serve as presets and fallbacks for card avatars.
     */
    private Bitmap defaultAvatar;
    private Bitmap defaultfamanAvatar;
    private Bitmap defaultmanAvatar;
    private Bitmap defaultImage;
    private Bitmap defaultRestImage;
    /**
     * Highest cardId seen so far, sent as last_receive_card_id on load-more requests; 0 means it
     * has not been computed, which makes the next load-more scan posts first.
     */
    private int maxTagCardId = 0;

    /**
     * Pager holding the emoji pages built by EmotionAdapter.
     */
    private ViewPager pager;

    private EmotionAdapter adapter;
    /**
     * Display width in pixels; most sizes here are scaled from a 720-pixel reference width through
     * it.
     */
    private int screenWidth;
    /**
     * Y coordinate of the comment bar's bottom edge. It is recomputed from the keyboard-shrunk
     * window only while the emoji panel is gone, and reused while the panel is showing.
     */
    private int layoutBottom;
    /**
     * Scale factor screenWidth / 720 used by setComment; for example a 1080-pixel screen gives
     * 1.5, so 32-pixel text becomes 48 pixels.
     */
    private float imgRating;
    /**
     * Cache of inflated emoji pages indexed by page, created lazily in EmotionAdapter.getCount and
     * reused when a page is instantiated again.
     */
    View[] emotionPageList;
    /**
     * Canvas over the bitmap produced by the latest setComment call; reassigned on each call.
     */
    Canvas cancasZH;
    /**
     * 0 while the grid is shown and 1 while the list is shown.
     */
    private int selecttype = 0;
    /**
     * Tag name from the "key" extra; shown as the title and sent URL-encoded as the name
     * parameter.
     */
    private String keyword;
    /**
     * From the "appointment_id" extra with default 0; any nonzero value switches every request to
     * the date-tag endpoint and replaces the name parameter.
     */
    private int appointment_id;
    /**
     * Time in milliseconds of the last handled delete key; DEL events arriving within 15 ms of it
     * are ignored.
     */
    private long lastDelete;

    /**
     * Thumbnail loader with a disk cache under IMAGE_CACHE_DIR; paused during flings on
     * pre-Honeycomb devices and driven by onResume, onPause and onDestroy.
     */
    private ImageFetcher mImageFetcher;
    private ImageAdapter mAdapter;
    /**
     * Thumbnail size and spacing in pixels from dimension resources, used to work out the grid's
     * column count after layout.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    /**
     * Name of the cache directory handed to ImageCache.ImageCacheParams.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before init runs, because init ends with refreshLatest, whose
        // URL is built from keyword and appointment_id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagdetial);
        keyword = getIntent().getStringExtra("key");
        appointment_id = getIntent().getIntExtra("appointment_id",0);
        init();
    }

    private void init() {
        // Each default bitmap is loaded only while its field is still null, so a second init call
        // would keep the existing ones.
        if (defaultImage == null) {
            defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
        }
        if (defaultAvatar == null) {
            defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
        }
        if (defaultmanAvatar == null) {
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        }
        if (defaultfamanAvatar == null) {
            defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
        }
        if (defaultRestImage == null) {
            defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
        }
        // Display width in pixels; imgRating scales drawing sizes from a 720-pixel design width.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        imgRating = screenWidth / 720f;

        // The back button simply closes the activity.
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both views are bound to the same posts list, so switching only swaps the icon states and
        // the visibility of gridView and lvDiscover, with no reload.
        cQuery.id(R.id.image_gride).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cQuery.id(R.id.image_gride).getImageView().setImageResource(R.drawable.taggrid_select_icon);
                cQuery.id(R.id.image_list).getImageView().setImageResource(R.drawable.taglisy_noselect_icon);
                selecttype = 0;
                cQuery.id(R.id.gridView).visible();
                cQuery.id(R.id.lvDiscover).gone();
            }
        });
        cQuery.id(R.id.image_list).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cQuery.id(R.id.image_gride).getImageView().setImageResource(R.drawable.taggrid_noselect_icon);
                cQuery.id(R.id.image_list).getImageView().setImageResource(R.drawable.taglisy_select_icon);
                selecttype = 1;
                cQuery.id(R.id.gridView).gone();
                cQuery.id(R.id.lvDiscover).visible();
            }
        });

        // The tag keyword doubles as the screen title.
        cQuery.id(R.id.text_title).text(keyword);

        // Runs on every layout pass to pin the comment bar and emoji panel above the soft keyboard
        // by calling layout() on them directly.
        cQuery.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r;
                Rect r2 = new Rect();
                int keyboardHeight;
                // With the emoji panel gone, the window's visible frame ends at the top of the
                // keyboard, so layoutBottom is taken from it minus 75 pixels at 1080 scale (75 px
                // on a 1080-wide screen, 50 px on a 720-wide one). With the panel showing, the old
                // layoutBottom stays so the panel fills the area the keyboard used.
                if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    r = new Rect();
                    cQuery.getView().getWindowVisibleDisplayFrame(r);
                    cQuery.id(R.id.layoutComment).getView().getLocalVisibleRect(r2);
                    // keyboardHeight actually holds the visible height of the comment bar itself,
                    // which is how far the bar is placed above layoutBottom.
                    keyboardHeight = r2.bottom - r2.top;
                    layoutBottom = r.bottom - (int) (75f * (screenWidth / 1080f));
                } else {
                    cQuery.id(R.id.layoutComment).getView().getLocalVisibleRect(r2);
                    keyboardHeight = r2.bottom - r2.top;
                }
                // The comment bar spans from layoutBottom minus its own height down to
                // layoutBottom, and the emoji panel fills everything from layoutBottom to the
                // bottom of the root view.
                cQuery.id(R.id.layoutComment).getView().layout(0, layoutBottom - keyboardHeight, r2.right, layoutBottom);
                cQuery.id(R.id.layoutEmotion).getView().layout(0, layoutBottom, cQuery.getView().getRootView().getWidth(), cQuery.getView().getRootView().getHeight());
            }
        });

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Emoji pager with a centered circle indicator; the dot radius is 2 dp converted to
        // pixels.
        adapter = new EmotionAdapter();
        pager = (ViewPager) cQuery.id(R.id.vpEmotion).getView();
        pager.setAdapter(adapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) cQuery.id(R.id.indicator).getView();
        mIndicator.setViewPager(pager);
        float density = getResources().getDisplayMetrics().density;
        // For example, at density 3.0 the dot radius is 6 pixels.
        mIndicator.setRadius(2f * density);
        mIndicator.setPageColor(0xFFA0A0A0);
        mIndicator.setFillColor(0xFF51565C);
        mIndicator.setStrokeWidth(0);
        mIndicator.setCentered(true);

        // Order matters: initPost creates postAdapter and setupGrodview creates mAdapter, and both
        // must exist before refreshLatest's callback notifies them.
        initPost();
        setupGrodview();
        refreshLatest();



    }
    /**
     * Creates the card-list adapter and attaches the list's load-more scroll listener, which
     * requests the next page and appends the results to posts.
     */
    private void initPost() {
        postAdapter = new PostAdapter();
        cQuery.id(R.id.lvDiscover).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the first visible row is exactly the second-to-last row; for
                // example, with 12 rows (header plus 11 posts) it fires at firstVisibleItem 10.
                // isloadmore is cleared at once so the following scroll callbacks cannot send
                // duplicate requests.
                if (firstVisibleItem == totalItemCount-2 && isloadmore) {
                    lastpage++;
                    isloadmore = false;
                    // If no maximum is known yet, it is recovered from the posts already loaded,
                    // skipping null posts and null card ids.
                    if (maxTagCardId == 0) {
                        for (Post p : posts) {
                            if (p != null && p.cardId != null)
                                if (p.cardId > maxTagCardId) {
                                    maxTagCardId = p.cardId;
                                }
                        }
                    }
                    String url;
                    // Same query as refreshLatest, but with the advanced page and the highest card
                    // id seen; the auth_token parameter is added only when a user is logged in.
                    if (appointment_id != 0)
                    {
                        url = ResourceTaker.getDateTagDetial() + "?page=" + lastpage + "&last_receive_card_id=" + maxTagCardId + "&appointment_id=" +appointment_id + ((ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
                    }
                    else
                       url = ResourceTaker.getTagDetial() + "?page=" + lastpage + "&last_receive_card_id=" + maxTagCardId + "&name=" + Uri.encode(keyword)  + ((ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
                    // The logged URL has the auth_token value replaced by asterisks.
                    Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
                    // Only a result_code of 1 appends data. On a JSONException or a null response,
                    // isloadmore stays false, so no further pages are requested from this view.
                    cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            try {
                                if (object != null && object.getInt("result_code") == 1) {
                                    List<Post> newPosts = new ResourceTaker(TagDetialActivity.this).getTagListPostInJSONV2(object);
                                    posts.addAll(newPosts);
                                    // A short page ends pagination: with page_size 20, 15 posts
                                    // plus 3 skipped gives 18 < 20 and stops, while 17 plus 3
                                    // gives 20 and allows another page.
                                    if (newPosts.size() + object.getInt("skip_item_count") < object.getInt("page_size"))
                                        isloadmore = false;
                                    else
                                        isloadmore = true;
                                    // Keeps maxTagCardId at the largest card id among the new
                                    // posts, ready for the next request.
                                    for (Post p : newPosts) {
                                        if (p.cardId > maxTagCardId) {
                                            maxTagCardId = p.cardId;
                                        }
                                    }
                                    // Only the list adapter is notified here; the grid load-more
                                    // path notifies both adapters.
                                    isonAdapter = true;
                                    postAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                            }
                            ((AutoLoadMoreListView) cQuery.id(R.id.lvDiscover).getView()).finishedLoadMore();
                        }
                    });
                }
            }
        });

        // Wraps the adapter in a bottom-in animation that starts after 300 ms; the wrapper needs
        // the ListView reference to drive it.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(postAdapter);
        swingBottomInAnimationAdapter.setInitialDelayMillis(300);
        swingBottomInAnimationAdapter.setAbsListView((ListView)cQuery.id(R.id.lvDiscover).getView());

        cQuery.id(R.id.lvDiscover).adapter(swingBottomInAnimationAdapter);
    }

    /**
     * Sets up the thumbnail grid: an image fetcher backed by a cache that may use 25% of the
     * memory budget, the grid adapter, a load-more scroll listener, a column-size computation
     * after layout, and item clicks that open the post.
     */
    private void setupGrodview() {
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mAdapter = new ImageAdapter(this);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f);
        // The fetcher starts at the thumbnail dimension; setItemHeight later resizes it to the
        // real column width.
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.default_photo);
        mImageFetcher.addImageCache(cacheParams);
        final GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setAdapter(mAdapter);
        cQuery.id(R.id.gridView).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading pauses during a fling only before Honeycomb; every other scroll state
                // resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    mImageFetcher.setPauseWork(false);}
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last visible cell reaches the end of the data, as long as
                // isloadmore allows it; the request rules match the list listener.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && isloadmore) {
                    lastpage++;
                    isloadmore = false;
                    // Recovers the highest card id from the loaded posts when none has been
                    // recorded yet.
                    if (maxTagCardId == 0) {
                        for (Post p : posts) {
                            if (p != null && p.cardId != null)
                                if (p.cardId > maxTagCardId) {
                                    maxTagCardId = p.cardId;
                                }
                        }
                    }
                    String url;
                    // Chooses between the appointment endpoint and the tag-name endpoint in the
                    // same way as refreshLatest.
                    if (appointment_id != 0)
                    {
                        url = ResourceTaker.getDateTagDetial() + "?page=" + lastpage + "&last_receive_card_id=" + maxTagCardId + "&appointment_id=" +appointment_id + ((ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
                    }
                    else
                        url = ResourceTaker.getTagDetial() + "?page=" + lastpage + "&last_receive_card_id=" + maxTagCardId + "&name=" + Uri.encode(keyword)  + ((ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
                    // The auth token is masked in the log line.
                    Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
                    // On success the new posts go into the shared list and both adapters are
                    // refreshed, so the hidden view stays in step with the visible one.
                    cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            try {
                                if (object != null && object.getInt("result_code") == 1) {
                                    List<Post> newPosts = new ResourceTaker(TagDetialActivity.this).getTagListPostInJSONV2(object);
                                    posts.addAll(newPosts);
                                    // Same full-page test as the list path: the page counts as
                                    // full when new posts plus skip_item_count reach page_size.
                                    if (newPosts.size() + object.getInt("skip_item_count") < object.getInt("page_size"))
                                        isloadmore = false;
                                    else
                                        isloadmore = true;
                                    for (Post p : newPosts) {
                                        if (p.cardId > maxTagCardId) {
                                            maxTagCardId = p.cardId;
                                        }
                                    }
                                    isonAdapter = true;
                                    postAdapter.notifyDataSetChanged();
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                            }
                            ((AutoLoadMoreListView) cQuery.id(R.id.lvDiscover).getView()).finishedLoadMore();
                        }
                    });
                }
            }
        });
        // The grid gets its own bottom-in animation wrapper with the same 300 ms delay.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter1 = new SwingBottomInAnimationAdapter(mAdapter);
        swingBottomInAnimationAdapter1.setInitialDelayMillis(300);
        swingBottomInAnimationAdapter1.setAbsListView((GridView)cQuery.id(R.id.gridView).getView());

        cQuery.id(R.id.gridView).adapter(swingBottomInAnimationAdapter1);
        // Column sizing has to wait for layout because the grid's width is 0 before that; the
        // listener removes itself once it gets a usable width.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        // The division is integer division, so the Math.floor has no effect. For
                        // example, width 1080 with a 200-pixel thumb and 10-pixel spacing gives
                        // 1080 / 210 = 5 columns.
                        final int numColumns = (int) Math.floor(gridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                        if (numColumns > 0) {
                            // Continuing the example: 1080 / 5 - 10 = 206 pixels, used as each
                            // square cell's height.
                            final int columnWidth = (gridView.getWidth() / numColumns) - mImageThumbSpacing;
                            mAdapter.setItemHeight(columnWidth);
                            // The listener-removal method was renamed in Jelly Bean, so the API
                            // level decides which one is called.
                            if (Utils.hasJellyBean()) {
                                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });
        // Grid positions index posts directly because ImageAdapter has no header row; the detail
        // screen receives the post's post_at and card_id.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int i, long l) {

                startActivity(new Intent(TagDetialActivity.this,PostDetailActivity.class).putExtra("post_at",posts.get(i).postAt).putExtra("card_id",posts.get(i).cardId));
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher finish its tasks again after onPause told them to exit early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses first so no pending work stays blocked, then tells tasks to exit early and
        // writes the cache to disk.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the fetcher's cache when the activity is destroyed.
        mImageFetcher.closeCache();

    }

    /**
     * Loads page 1 behind a loading dialog and replaces posts. On a null response or a JSON error
     * it hides both views and shows a dialog whose button closes the activity.
     */
    private void refreshLatest() {
        showLoadingDialog(true);
        // Resetting lastpage makes later load-more requests continue from page 2;
        // last_receive_card_id is sent as a literal 0 for the first page.
        lastpage = 1;
        String url;
        if (appointment_id != 0)
        {
            url = ResourceTaker.getDateTagDetial() + "?page=" + lastpage + "&last_receive_card_id=0" + "&appointment_id=" +appointment_id+ ((ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
        }
        else
           url = ResourceTaker.getTagDetial() + "?page=" + lastpage + "&last_receive_card_id=0" + "&name=" + Uri.encode(keyword) + ((ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
        // Masks the auth token before logging the URL.
        Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                // A null object means the request failed, which leads to the final else branch.
                if (object != null) {
                    try {
                        if (object.getInt("result_code") == 1) {
                            // Replaces the list outright instead of appending, so a reload
                            // discards all earlier pages.
                            posts = new ResourceTaker(TagDetialActivity.this).getTagListPostInJSONV2(object);
                            // Same full-page rule as load-more: fewer than page_size posts plus
                            // skipped items turns pagination off.
                            if (posts.size() + object.getInt("skip_item_count") < object.getInt("page_size"))
                                isloadmore = false;
                            else
                                isloadmore = true;
                            for (Post p : posts) {
                                if (p.cardId > maxTagCardId) {
                                    maxTagCardId = p.cardId;
                                }
                            }
                            // Both adapters are notified so the grid and the list both show the
                            // new list.
                            isonAdapter = true;
                            postAdapter.notifyDataSetChanged();
                            mAdapter.notifyDataSetChanged();
                            hideLoadingDialog();
                        } else {
                            hideLoadingDialog();
                            new CustomPopupNoButton(TagDetialActivity.this).setContent(object.optString("error_msg")).setIcon(R.drawable.warning).show(1500);
                        }
                    } catch (JSONException e) {
                        try {
                            new CustomPopupNoButton(TagDetialActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        isonAdapter = true;
                        postAdapter.notifyDataSetChanged();
                        mAdapter.notifyDataSetChanged();
                        hideLoadingDialog();
                        cQuery.id(R.id.gridView).gone();
                        cQuery.id(R.id.lvDiscover).gone();
                        new CustomPopupDialog(TagDetialActivity.this).setContent("\u7f51\u7edc\u592a\u8d2a\u5403").setFirstButton("\u786e\u5b9a", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }).show();


                    }
                } else {

                        // With no response at all, both views are hidden before the dialog that
                        // closes the activity appears.
                        cQuery.id(R.id.gridView).gone();
                        cQuery.id(R.id.lvDiscover).gone();

                    hideLoadingDialog();
                    new CustomPopupDialog(TagDetialActivity.this).setContent("\u7f51\u7edc\u592a\u8d2a\u5403").setFirstButton("\u786e\u5b9a", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Renders a comment as vertical text into a bitmap, with columns running right to left, and
     * puts it into the view's iamge_showoff_comment image. A first pass measures the columns and a
     * second pass draws with the same wrapping rules.
     */
    private void setComment(String commentvalue, View v) {
        AQuery commentquery = new AQuery(v);
        String commetvlaue = commentvalue;
        // Matches bracketed emoji codes such as [abc], characters in two surrogate-pair emoji
        // ranges, and symbols from U+2600 to U+27FF; all matches and all spaces are then stripped.
        String regex = "\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]|[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(commetvlaue);
        commetvlaue = matcher.replaceAll("").replace(" ", "");
        // An empty result hides the comment layout, but drawing still goes on and yields a bitmap
        // one column wide.
        if (commetvlaue.equals("")) {
            commentquery.id(R.id.layout_showoff_comment).gone();
        }
        // Caps the text at 87 characters plus an ellipsis, so at most 88 glyphs are drawn.
        if (commetvlaue.length() > 87) {
            commetvlaue = commetvlaue.substring(0, 87);
            commetvlaue += "\u2026";
        }


        // Centered alignment means each glyph's x is the middle of its column.
        Paint commentpaint = new Paint();
        commentpaint.setColor(Color.BLACK);
        commentpaint.setTextAlign(Paint.Align.CENTER);
        commentpaint.setAntiAlias(true);
        commentpaint.setTextSize(32 * imgRating);
        int starex = 0;
        int starey = 0;
        int defuley = 0;
        int endarey = 0;
        int commentstarex = 0;
        int commentstarey = 0;
        int commentdefuley = 0;

        Rect commentBounds = new Rect();
        int i;

        // Measuring pass: each glyph moves 40*imgRating down, and a column wraps when the next
        // step would reach 350*imgRating or at a newline, adding 60*imgRating to the width. At
        // imgRating 1 a column holds 8 glyphs (y 40 to 320), so 20 glyphs make 3 columns.
        for (i = 0; i < commetvlaue.length(); i++) {
            String comment = commetvlaue.substring(i, i + 1);
            commentpaint.getTextBounds(comment, 0, 1, commentBounds);

            if (comment.contains("\n")) {
                if (starey > endarey) {
                    endarey = starey;
                }
                starey = defuley;
                starex += 60 * imgRating;
            } else {
                // Before wrapping, the height of the column just filled is kept in endarey, so the
                // bitmap fits the tallest column.
                if (starey + 40 * imgRating >= (int) (350 * imgRating)) {
                    if (starey > endarey) {
                        endarey = starey;
                    }
                    starey = defuley;
                    starex += 60 * imgRating;
                }
                starey += 40 * imgRating;
            }
        }
        // Adds the last column's width: the 20-glyph example ends with starex 120 + 60 = 180.
        starex += (int) (60 * imgRating);
        Bitmap showBitmap;
        commentstarex = starex;
        commentstarey = commentdefuley;
        Log.i(getClass().getName(), "starex = " + starex);
        Log.i(getClass().getName(), "starey = " + endarey);
        // endarey stays 0 when there was only one column, so that column's own height is used. The
        // 20-glyph example gives a 180 x 330 bitmap (320 + 10).
        if (endarey == 0) {
            showBitmap = Bitmap.createBitmap(starex, starey + (int) (10 * imgRating), Bitmap.Config.ARGB_8888);
        } else {
            showBitmap = Bitmap.createBitmap(starex, endarey + (int) (10 * imgRating), Bitmap.Config.ARGB_8888);
        }
        // White background on the ARGB bitmap so the text is drawn on an opaque card.
        cancasZH = new Canvas(showBitmap);
        cancasZH.drawColor(Color.WHITE);

        commentpaint.setColor(Color.BLACK);
        commentpaint.setTextAlign(Paint.Align.CENTER);
        commentpaint.setAntiAlias(true);
        commentpaint.setTextSize(32 * imgRating);
        // Drawing starts at the center of the rightmost column, 30*imgRating inside the right edge
        // (x 150 in the example), and moves left 60*imgRating per wrap.
        commentstarex -= 30 * imgRating;
        for (i = 0; i < commetvlaue.length(); i++) {

            String comment = commetvlaue.substring(i, i + 1);
            commentpaint.getTextBounds(comment, 0, 1, commentBounds);
            if (comment.contains("\n")) {
                commentstarey = commentdefuley;
                commentstarex -= 60 * imgRating;

            } else {

                // Same wrap test as the measuring pass, so each glyph lands in the column that was
                // measured for it.
                if (commentstarey + 40 * imgRating >= (int) (350 * imgRating)) {
                    commentstarey = commentdefuley;
                    commentstarex -= 60 * imgRating;
                }
                commentstarey += 40 * imgRating;
            }
            // The ellipsis is drawn along a vertical path from 30*imgRating above to 10*imgRating
            // below its baseline, so it runs downward like the text.
            if (comment.equals("\u2026")) {
                Paint pointpaint = new Paint();
                pointpaint.setColor(Color.BLACK);
                pointpaint.setTextAlign(Paint.Align.CENTER);
                pointpaint.setAntiAlias(true);
                pointpaint.setTextSize(32 * imgRating);
                pointpaint.setStrokeWidth(1);
                Path curpath = new Path();
                curpath.moveTo(commentstarex, commentstarey - 30 * imgRating);
                curpath.lineTo(commentstarex, commentstarey + 10 * imgRating);
                cancasZH.drawTextOnPath(comment, curpath, 0, 0, pointpaint);
            } else {
                cancasZH.drawText(comment, commentstarex, commentstarey, commentpaint);
            }
        }
        commentquery.id(R.id.iamge_showoff_comment).image(showBitmap);
    }

    /**
     * Opens the comment bar for a post; index -1 means a new comment on the post, any other value
     * is a reply to post.comments at that index. It also wires the send, emoji, tap-outside and
     * delete-key handlers.
     */
    private void showCommentBar(final int index, final Post post) {
        Log.i(getClass().getName(), "show comment bar");
        final PelrinorQuery commentQuery = new PelrinorQuery(this);
        InputMethodManager m = (InputMethodManager)
        getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state; here it is called to bring the keyboard up for
        // the bar.
        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        commentQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
        commentQuery.id(R.id.edComment).getEditText().setFocusable(true);
        commentQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
        commentQuery.id(R.id.edComment).getEditText().requestFocus();
        // A full-screen overlay closes the bar on any touch: it hides the keyboard, bar and emoji
        // panel, then removes its own listener and hides itself. Returning false lets the touch
        // reach the views underneath.
        commentQuery.id(R.id.viewTouch).visible().getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(getClass().getName(),"touched lvDiscover when comment bar showing");
                InputMethodManager m = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        0);
                commentQuery.id(R.id.layoutComment).visibility(View.GONE);
                commentQuery.id(R.id.editor_confirm_btn).text(null);
                commentQuery.id(R.id.layoutEmotion).gone();
                v.setOnTouchListener(null);
                v.setVisibility(View.GONE);
                commentQuery.id(R.id.btnEmotion).getView().setSelected(false);
                return false;
            }
        });

        // Reply hints prefer the target's remark when checkUsersRemark returns a non-empty value,
        // and fall back to userName when it returns null or empty.
        if (index != -1) {
            if (new ResourceTaker(this).checkUsersRemark(post.comments.get(index).userId) != null) {
                if (new ResourceTaker(this).checkUsersRemark(post.comments.get(index).userId).equals("")) {
                    commentQuery.id(R.id.edComment).getEditText().setHint("\u56de\u590d " + post.comments.get(index).userName + ":");
                } else {
                    commentQuery.id(R.id.edComment).getEditText().setHint("\u56de\u590d " + post.comments.get(index).remark + ":");
                }

            } else {
                commentQuery.id(R.id.edComment).getEditText().setHint("\u56de\u590d " + post.comments.get(index).userName + ":");
            }

        } else
            commentQuery.id(R.id.edComment).getEditText().setHint("\u8bc4\u8bba");

        commentQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only non-blank text is sent; whitespace-only input just closes the bar.
                if (commentQuery.id(R.id.edComment).getText().toString() != null && !commentQuery.id(R.id.edComment).getText().toString().trim().equals("")) {
                    UmengLog("yeye_item_comment");
                    // The comment is built from the logged-in user and added to the post before
                    // the request, so it shows at once with id 0 until the server supplies one.
                    final Comment comment = new Comment();
                    comment.userId = ResourceTaker.userInfo.userId;
                    comment.userName = ResourceTaker.userInfo.nickname;
                    // For a reply, the target user's id, name and any non-empty remark come from
                    // the comment being answered.
                    if (index != -1) {
                        comment.targetId = post.comments.get(index).userId;
                        comment.targetName = post.comments.get(index).userName;
                        if (post.comments.get(index).remark != null && !post.comments.get(index).remark.equals("")) {
                            comment.targetRemark = post.comments.get(index).remark;
                        }
                    }
                    comment.comment = commentQuery.id(R.id.edComment).getText().toString();
                    comment.id = 0; // pending until comment call back OK
                    comment.time = new Date().getTime();
                    comment.avatar = ResourceTaker.userInfo.avatar;

                    post.comments.add(comment);
                    postAdapter.notifyDataSetChanged();

                    // The content is the Base64 of the text's bytes in the platform default
                    // charset; Base64.DEFAULT also inserts line breaks into longer encodings.
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("card_id", post.cardId);
                    // parent_id carries the replied-to comment's user id, not a comment id.
                    if (index != -1)
                        params.put("parent_id", comment.targetId);
                    params.put("post_user_id", post.postUserId);
                    // post_at is the current time as a string, and source_post_at is the time of
                    // the post being commented on.
                    params.put("post_at", "" + System.currentTimeMillis());
                    params.put("source_post_at", post.postAt);
                    params.put("app", "yy");
                    params.put("content", Base64.encodeToString(commentQuery.id(R.id.edComment).getText().toString().getBytes(), Base64.DEFAULT));
                    Log.i(getClass().getName(), "comment content: " + comment.comment + ", encoded: " + Base64.encodeToString(comment.comment.getBytes(), Base64.DEFAULT));
                    // On result_code 1 the server's comment_id replaces the 0 placeholder. The
                    // local store gets the comment whenever any response arrives, even without
                    // that id.
                    cQuery.ajax(ResourceTaker.getCommentURL(), params, JSONObject.class,new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object,
                                             AjaxStatus status) {
                            if (object != null) {
                                Log.i(getClass().getName(), object.toString());
                                try {
                                    if (object.getInt("result_code") == 1) {
                                        comment.id = object.getInt("comment_id");
                                    }
                                    new ResourceTaker(TagDetialActivity.this).addComment(post.postUserId, post.cardId, comment);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // Whether or not anything was sent, the keyboard, bar, emoji panel and overlay are
                // closed and the input is cleared.
                InputMethodManager m = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        0);
                commentQuery.id(R.id.layoutComment).visibility(View.GONE);
                commentQuery.id(R.id.layoutEmotion).gone();
                commentQuery.id(R.id.viewTouch).gone().getView().setOnTouchListener(null);
                commentQuery.id(R.id.edComment).text(null);
            }
        });

        // Toggles between the emoji panel and the keyboard. Opening the panel hides the keyboard;
        // closing it shows the keyboard again and refocuses the input.
        commentQuery.id(R.id.btnEmotion).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                    v.setSelected(true);
                    commentQuery.id(R.id.layoutEmotion).visible();
                    InputMethodManager m = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            0);
                } else {
                    v.setSelected(false);
                    InputMethodManager m = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    commentQuery.id(R.id.layoutEmotion).gone();
                    commentQuery.id(R.id.edComment).getEditText().setFocusable(true);
                    commentQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
                    commentQuery.id(R.id.edComment).getEditText().requestFocus();
                }
            }
        });
        // Tapping the input hides the emoji panel and unselects the emoji button, since the
        // keyboard will take that space.
        commentQuery.id(R.id.edComment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentQuery.id(R.id.layoutEmotion).gone();
                commentQuery.id(R.id.btnEmotion).selected(false);
            }
        });
        // Takes over the delete key and returns true for every DEL event, so the default deletion
        // never runs. A DEL event arriving within 15 ms of the last handled one does nothing.
        commentQuery.id(R.id.edComment).getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    Log.i(getClass().getName(), "delete");
                    if (new Date().getTime() - lastDelete > 15) {
                        int start = commentQuery.id(R.id.edComment).getEditText().getSelectionStart();
                        String s = commentQuery.id(R.id.edComment).getText().toString();
                        if (s.length() > 0 && start > 0) {
                            // If the text before the cursor ends with "]", everything back to the
                            // last "[" is removed as one emoji code. For example, "hi[smile]" with
                            // the cursor at 9 splits into "hi" and "smile]" and becomes "hi" with
                            // the cursor at 9 - 6 - 1 = 2.
                            if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                                String ss[] = s.substring(0, start).split("\\[");
                                commentQuery.id(R.id.edComment).text(s.substring(0, start - ss[ss.length - 1].length() - 1) + s.substring(start, s.length()));
                                commentQuery.id(R.id.edComment).getEditText().setSelection(start - ss[ss.length - 1].length() - 1);
                            } else {
                                // Otherwise a single character before the cursor is removed;
                                // nothing happens at position 0 or on empty text.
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
     * Removes the comment from the post and refreshes the list at once, then asks the server to
     * delete it; the local store is updated only on result_code 1.
     */
    public void deleteComment(final int index, final Post post) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("comment_id", post.comments.get(index).id);
        params.put("app", "yy");
        // The comment id and card id are captured before the removal, because after it the index
        // no longer refers to this comment.
        final int commentid = post.comments.get(index).id;
        final int postcardid = post.cardId;
        post.comments.remove(index);
        postAdapter.notifyDataSetChanged();
        cQuery.ajax(ResourceTaker.getDeleteCommentURL(),params,JSONObject.class,new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object,
                                 AjaxStatus status) {
                // A null response makes getInt throw inside the try, and the broad catch absorbs
                // it.
                Log.i(getClass().getName(), "delete comment result: " + object);
                try {
                    if (object.getInt("result_code") == 1) {
                        new ResourceTaker(TagDetialActivity.this).RemovePostComment(postcardid,commentid);
                    }

                } catch (Exception e) {e.printStackTrace();}
            }
        });
    }


    /**
     * Pages of 27 slots: rows one to three take 7 emoji each, and row four takes 6 emoji followed
     * by a delete button, giving 7 cells in every row.
     */
    class EmotionAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // The page count is length / 27 + 1; for example, 60 emoji give 3 pages, with the last
            // filled only at indexes 54 to 59.
            if (emotionPageList == null) {
                emotionPageList = new View[ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1];
            }
            return ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view from the container but leaves it in emotionPageList so it can
            // be reused.
            container.removeView(emotionPageList[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the base class's position result for each page object.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page view is inflated only once; later calls reuse it and rebuild its rows.
            if (emotionPageList[position] == null) {
                emotionPageList[position] = getLayoutInflater().inflate(R.layout.item_emotion_page, null, false);
            }
            container.addView(emotionPageList[position]);
            // Points the inherited aQuery at this page so the row lookups below search inside it.
            aQuery = new AQuery(emotionPageList[position]);
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView()).removeAllViews();
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView()).removeAllViews();
            ((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView()).removeAllViews();
            // i is the absolute emoji index, from position*27 to position*27+26.
            for (int i = position * 27; i < (position + 1) * 27; i++) {
                ImageView imgEmotion = new ImageView(TagDetialActivity.this);
                // Cells are (54 + 26) pixels at 720 scale, with 13-pixel padding on every side: 80
                // x 80 on a 720-wide screen, leaving 54 pixels for the icon.
                int width = (int) (54f * (screenWidth / 720f)) + (int) (26f * (screenWidth / 720f));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                // Indexes 6, 13 and 20 are the last cells of rows one to three on page 0; they get
                // no right margin.
                if (i != 6 && i != 13 && i != 20)
                    params.setMargins(0, 0, (int) (13f * (screenWidth / 720f)), 0);
                imgEmotion.setLayoutParams(params);
                imgEmotion.setPadding((int) (13f * (screenWidth / 720f)), (int) (13f * (screenWidth / 720f)), (int) (13f * (screenWidth / 720f)), (int) (13f * (screenWidth / 720f)));
                // Slots past the end of the list stay as blank cells with no click handler.
                if (i < ResourceTaker.EMOTION_STRING_LIST.length) {
                    imgEmotion.setImageResource(ResourceTaker.EMOTION_IMAGE_LIST[i]);
                    final int finalI = i;
                    imgEmotion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Inserts "[name]" at the cursor and moves the cursor past it: start +
                            // name length + 2 for the brackets.
                            int start = cQuery.id(R.id.edComment).getEditText().getSelectionStart();
                            String oldStr = cQuery.id(R.id.edComment).getText().toString();
                            String newStr = oldStr.substring(0, start) + "[" + ResourceTaker.EMOTION_STRING_LIST[finalI] + "]" + oldStr.substring(start, oldStr.length());
                            cQuery.id(R.id.edComment).text(newStr);
                            cQuery.id(R.id.edComment).getEditText().setSelection(start + ResourceTaker.EMOTION_STRING_LIST[finalI].length() + 2);
                        }
                    });
                }
                // The offset within the page decides the row: 0 to 6, 7 to 13, 14 to 20, and 21 to
                // 26.
                if (i - position * 27 < 7)
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView()).addView(imgEmotion);
                else if (i - position * 27 < 14)
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView()).addView(imgEmotion);
                else if (i - position * 27 < 21)
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView()).addView(imgEmotion);
                else
                    ((LinearLayout) aQuery.id(R.id.layoutEmotionLine4).getView()).addView(imgEmotion);
            }
            // Adds the delete button as the last cell of row four, the same size as the emoji
            // cells.
            ImageView imgEmotion = new ImageView(TagDetialActivity.this);
            int width = (int) (54f * (screenWidth / 720f)) + (int) (26f * (screenWidth / 720f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            imgEmotion.setLayoutParams(params);
            imgEmotion.setPadding((int) (13f * (screenWidth / 720f)), (int) (13f * (screenWidth / 720f)), (int) (13f * (screenWidth / 720f)), (int) (13f * (screenWidth / 720f)));
            imgEmotion.setImageResource(R.drawable.emotion_delete);
            imgEmotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same deletion as the DEL key handler (a whole "[...]" code or one
                    // character), without the 15 ms throttle.
                    int start = cQuery.id(R.id.edComment).getEditText().getSelectionStart();
                    String s = cQuery.id(R.id.edComment).getText().toString();
                    if (s.length() > 0 && start > 0) {
                        if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
                            String ss[] = s.substring(0, start).split("\\[");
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
            // The cached page view is also the key object that isViewFromObject compares against.
            return emotionPageList[position];
        }
    }

    /**
     * Card list adapter whose row 0 is an empty placeholder View and whose rows 1 to n map to
     * posts[position - 1].
     */
    class PostAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One more row than there are posts, for the placeholder.
            return posts.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Row 0 has no data item; other rows are shifted down by one.
            return position < 1 ? null : posts.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The placeholder gets id -1; each card's id is its index in posts.
            return position - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only rows above 0 are cards; row 0 gets the plain placeholder at the end.
            if (position > 0) {
                PostViewHolder viewHolder;
                // Inflates the card layout and caches all child lookups in a PostViewHolder stored
                // as the view's tag.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);
                    viewHolder = new PostViewHolder();
                    viewHolder.cardAvatar = (ImageView) convertView.findViewById(R.id.card_avatar);
                    viewHolder.layout_PostComment_tutorial = (FrameLayout) convertView
                            .findViewById(R.id.layout_PostComment_tutorial);
                    viewHolder.btnMore = (ImageButton) convertView
                            .findViewById(R.id.btnMore);
                    viewHolder.layoutMore = (LinearLayout) convertView
                            .findViewById(R.id.layoutMore);
                    viewHolder.cardNickName = (TextView) convertView
                            .findViewById(R.id.card_nick_name);
                    viewHolder.txtOwnerComment = (TextView) convertView
                            .findViewById(R.id.txtOwnerComment);
                    viewHolder.layoutUserInfo = (LinearLayout) convertView
                            .findViewById(R.id.layoutUserInfo);
                    viewHolder.txtTime = (TextView) convertView
                            .findViewById(R.id.txtTime);
                    viewHolder.cardLaber = (ImageView) convertView
                            .findViewById(R.id.card_laber);
                    viewHolder.textViewOwnerComment = (TextView) convertView
                            .findViewById(R.id.textview_ownercomment);
                    viewHolder.textcomment_relativeLayout = (RelativeLayout) convertView
                            .findViewById(R.id.layout_showoff_comment);
                    viewHolder.imageOwercommentline = (ImageView) convertView
                            .findViewById(R.id.iamge_comment_line);
                    viewHolder.imageViewCommentDrive = (ImageView) convertView
                            .findViewById(R.id.imageview_comment_drive);
                    viewHolder.layoutSocial = (LinearLayout) convertView
                            .findViewById(R.id.layoutSocial);
                    viewHolder.dividerWant = (ImageView) convertView
                            .findViewById(R.id.dividerWant);
                    viewHolder.layoutWant = (LinearLayout) convertView
                            .findViewById(R.id.layoutWant);
                    viewHolder.layoutComments = (LinearLayout) convertView
                            .findViewById(R.id.layoutComments);
                    viewHolder.layoutScore = (LinearLayout) convertView
                            .findViewById(R.id.layoutScore);
                    viewHolder.btnWant = (Button) convertView
                            .findViewById(R.id.btnWant);
                    viewHolder.btnLike = (Button) convertView
                            .findViewById(R.id.btnLike);
                    viewHolder.btnComment = (Button) convertView
                            .findViewById(R.id.btn_comment);
                    viewHolder.LayoutRestname = (FrameLayout) convertView
                            .findViewById(R.id.layout_restname);
                    viewHolder.layoutadeaTutorial = (FrameLayout) convertView
                            .findViewById(R.id.layout_hadeat_tutorial);
                    viewHolder.layoutanteaTutorial = (FrameLayout) convertView
                            .findViewById(R.id.layout_wanteat_tutorial);
                    viewHolder.btnShare = (Button) convertView.findViewById(R.id.btnShare);
                    viewHolder.txtRestName = (TextView) convertView.findViewById(R.id.txtRestName);
                    viewHolder.txtTimeType = (TextView) convertView.findViewById(R.id.txttimetype);
                    viewHolder.btnAddFriend = (Button) convertView.findViewById(R.id.btnAddFriend);
                    viewHolder.imageuserlevel = (ImageView) convertView.findViewById(R.id.image_userlevel);
                    viewHolder.btnDetail = (Button) convertView.findViewById(R.id.btnDetail);
                    viewHolder.imgDish = (CustomTagShowingImageView) convertView.findViewById(R.id.imgDish);
                    viewHolder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pbPhoto);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (PostViewHolder) convertView.getTag();
                }
                // A recycled view without a holder, such as the placeholder View from row 0, is
                // replaced by a freshly inflated card.
                if (viewHolder == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.item_dish_card_v3, null, false);
                    viewHolder = new PostViewHolder();
                    viewHolder.cardAvatar = (ImageView) convertView
                            .findViewById(R.id.card_avatar);
                    viewHolder.layout_PostComment_tutorial = (FrameLayout) convertView
                            .findViewById(R.id.layout_PostComment_tutorial);
                    viewHolder.btnMore = (ImageButton) convertView
                            .findViewById(R.id.btnMore);
                    viewHolder.layoutMore = (LinearLayout) convertView
                            .findViewById(R.id.layoutMore);
                    viewHolder.cardNickName = (TextView) convertView
                            .findViewById(R.id.card_nick_name);
                    viewHolder.txtOwnerComment = (TextView) convertView
                            .findViewById(R.id.txtOwnerComment);
                    viewHolder.imageOwercommentline = (ImageView) convertView
                            .findViewById(R.id.iamge_comment_line);
                    viewHolder.layoutUserInfo = (LinearLayout) convertView
                            .findViewById(R.id.layoutUserInfo);
                    viewHolder.txtTime = (TextView) convertView
                            .findViewById(R.id.txtTime);
                    viewHolder.cardLaber = (ImageView) convertView
                            .findViewById(R.id.card_laber);
                    viewHolder.textViewOwnerComment = (TextView) convertView
                            .findViewById(R.id.textview_ownercomment);
                    viewHolder.textcomment_relativeLayout = (RelativeLayout) convertView
                            .findViewById(R.id.layout_showoff_comment);
                    viewHolder.imageViewCommentDrive = (ImageView) convertView
                            .findViewById(R.id.imageview_comment_drive);
                    viewHolder.layoutSocial = (LinearLayout) convertView
                            .findViewById(R.id.layoutSocial);
                    viewHolder.dividerWant = (ImageView) convertView
                            .findViewById(R.id.dividerWant);
                    viewHolder.layoutWant = (LinearLayout) convertView
                            .findViewById(R.id.layoutWant);
                    viewHolder.layoutComments = (LinearLayout) convertView
                            .findViewById(R.id.layoutComments);
                    viewHolder.layoutScore = (LinearLayout) convertView
                            .findViewById(R.id.layoutScore);
                    viewHolder.btnWant = (Button) convertView
                            .findViewById(R.id.btnWant);
                    viewHolder.btnLike = (Button) convertView
                            .findViewById(R.id.btnLike);
                    viewHolder.btnComment = (Button) convertView
                            .findViewById(R.id.btn_comment);
                    viewHolder.LayoutRestname = (FrameLayout) convertView
                            .findViewById(R.id.layout_restname);


                    viewHolder.imageuserlevel = (ImageView) convertView.findViewById(R.id.image_userlevel);
                    viewHolder.btnDetail = (Button) convertView.findViewById(R.id.btnDetail);
                    viewHolder.layoutadeaTutorial = (FrameLayout) convertView
                            .findViewById(R.id.layout_hadeat_tutorial);
                    viewHolder.layoutanteaTutorial = (FrameLayout) convertView
                            .findViewById(R.id.layout_wanteat_tutorial);
                    viewHolder.btnShare = (Button) convertView.findViewById(R.id.btnShare);
                    viewHolder.txtRestName = (TextView) convertView.findViewById(R.id.txtRestName);
                    viewHolder.txtTimeType = (TextView) convertView.findViewById(R.id.txttimetype);
                    viewHolder.btnAddFriend = (Button) convertView.findViewById(R.id.btnAddFriend);
                    viewHolder.imgDish = (CustomTagShowingImageView) convertView.findViewById(R.id.imgDish);
                    viewHolder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pbPhoto);

                    convertView.setTag(viewHolder);
                }

                // Every later step reads this card's data from the post field.
                post = null;
                post = posts.get(position - 1);
                aQuery = new AQuery(convertView);

                // Requests a 132-pixel avatar: a URL ending in "/0" has the 0 replaced by 132, and
                // any other URL gets "!132" appended. For example, ".../abc/0" becomes
                // ".../abc/132".
                String avatar = post.postUserAvatar;
                if (avatar.endsWith("/0"))
                    avatar = avatar.substring(0, avatar.length() - 1) + "132";
                else
                    avatar += "!132";
                ImageOptions options = new ImageOptions();
                // Avatars are shown with a corner radius of 66; the gendered default is the
                // placeholder while loading, with postgender 0 choosing defaultfamanAvatar.
                options.round = 66;
                if (post.postgender == 0)
                    options.preset = defaultfamanAvatar;
                else
                    options.preset = defaultmanAvatar;

                options.animation = -2;
                if (avatar.trim().equals("") || avatar.trim().equals("http://!132")) {
                    if (post.postgender == 0)
                        aQuery.id(viewHolder.cardAvatar)
                                .image(defaultfamanAvatar);
                    else
                        aQuery.id(viewHolder.cardAvatar)
                                .image(defaultmanAvatar);

                } else {
                    aQuery.id(viewHolder.cardAvatar)
                            .image(avatar, options);

                }
                // Cards not owned by the logged-in user, or shown with no user logged in, get the
                // share-style background; the owner's cards get the "more" background.
                if (ResourceTaker.userInfo == null || post.postUserId != ResourceTaker.userInfo.userId)
                    aQuery.id(viewHolder.btnMore)
                            .background(R.drawable.circle_share_icon_sel);
                else {
                    aQuery.id(viewHolder.btnMore)
                            .background(R.drawable.circle_more_btn_normal);
                }
                // A non-empty remark stored for the poster replaces their nickname.
                String remakvale = new ResourceTaker(TagDetialActivity.this).checkUsersRemark(post.postUserId);
                if (remakvale != null && !remakvale.equals("")) {
                    aQuery.id(viewHolder.cardNickName)
                            .text(remakvale);
                } else
                    aQuery.id(viewHolder.cardNickName)
                            .text(post.postUserNickname);
                // Levels 1 to 9 from checkUserLevel pick a badge; any other value leaves the
                // background the recycled view already had.
                switch (checkUserLevel(post.postUserexp)) {
                    case 1:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level1);
                        break;
                    case 2:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level2);
                        break;
                    case 3:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level3);
                        break;
                    case 4:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level4);
                        break;
                    case 5:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level5);
                        break;
                    case 6:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level6);
                        break;
                    case 7:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level7);
                        break;
                    case 8:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level8);
                        break;
                    case 9:
                        aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level9);
                        break;
                }
                // User id 100009 always shows the admin badge, replacing the level badge.
                if( post.postUserId == 100009){
                    aQuery.id(viewHolder.imageuserlevel).background(R.drawable.user_level_admin);
                }
                // The divider line is hidden first and shown again only when the post has a
                // non-blank owner comment.
                aQuery.id(viewHolder.imageOwercommentline).gone();
                if (post.comment != null && !post.comment.trim().equals("")) {
                    (aQuery.id(viewHolder.txtOwnerComment).text(post.comment)).visibility(View.VISIBLE);
                    aQuery.id(viewHolder.imageOwercommentline).visible();

                }
                // The photo is a full-width square, which lets the tag coordinates below use the
                // width for both axes.
                Display display = getWindowManager().getDefaultDisplay();
                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(display.getWidth(), display.getWidth());
                aQuery.id(viewHolder.imgDish).getView().setLayoutParams(imgParams);
                // Resets the reused image view (loaded flag, tags hidden and all tags removed) so
                // tags from a previous post never show on this one.
                CustomTagShowingImageView imgDish = (CustomTagShowingImageView) aQuery.id(viewHolder.imgDish).getImageView();
                imgDish.setImageLoaded(false);
                imgDish.hideTagsAtOnce();
                imgDish.setScaleType(ImageView.ScaleType.FIT_XY);
                imgDish.removeAllTags();


                // Tag positions are percentages of the square side: xPercent 50 and yPercent 25 on
                // a 1080-pixel screen give (540, 270). Without a restaurant name, a location tag's
                // " · " separator is removed.
                if (post.tags.size() > 0) {
                    for (PostTag postTag : post.tags) {
                        Rect tagPosition = new Rect();
                        tagPosition.left = (int) (postTag.xPercent / 100.0 * display.getWidth());
                        tagPosition.top = (int) (postTag.yPercent / 100.0 * display.getWidth());
                        if ((post.restName == null || post.restName.equals("")) && postTag.type == CustomTagShowingImageView.Tag.LOCATION) {
                            postTag.content = postTag.content.replace(" \u00B7 ", "");
                        }
                        imgDish.addTag(tagPosition, postTag.content, postTag.type, postTag.rotated);
                    }
                } else {
                    // no tags on the post: show a single location tag in the bottom-left corner
                    Rect tagPosition = new Rect();
                    // The default location tag sits 22 pixels from the left and 74 pixels above
                    // the bottom at 720 scale; on a 1080-pixel screen that is (33, 969).
                    tagPosition.left = (int) (22 * display.getWidth() / 720f);
                    tagPosition.top = display.getWidth()
                            - (int) (74 * display.getWidth() / 720f);

                    if (post.restName != null && !post.restName.equals(""))
                        imgDish.addTag(
                                tagPosition,
                                new ResourceTaker(TagDetialActivity.this).getCurrentCityName(post.citycode).replace("\u5e02", "") + "\u00b7" + post.restName,
                                PostTag.LOCATION, false);
                    else
                        imgDish.addTag(
                                tagPosition,
                                new ResourceTaker(TagDetialActivity.this).getCurrentCityName(post.citycode).replace("\u5e02", ""),
                                PostTag.LOCATION, false);

                }


                // Only the post's first image is shown; a post with no images would make get(0)
                // throw.
                final String url = post.images.get(0).url;
                // Tags are enabled only once a real http image has arrived; any other URL marks
                // the image as not loaded, so tags stay off.
                BitmapAjaxCallback callback = new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        if (url.startsWith("http")) {
                            ((CustomTagShowingImageView) iv).setImageLoaded(true);
                            ((CustomTagShowingImageView) iv).setTagsAutoShowing();
                        } else {
                            ((CustomTagShowingImageView) iv).setImageLoaded(false);
                        }
                    }
                };
                // During a fast scroll, AQuery's shouldDelay tells the code to clear the image and
                // leave the load for later; otherwise the image loads with the progress bar and
                // memory and file caching, and tapping it toggles the tags.
                if (aQuery.shouldDelay(position, convertView, parent, url)) {
                    aQuery.id(viewHolder.imgDish).image(0);
                } else
                    aQuery.id(viewHolder.imgDish)
                            .progress(viewHolder.pbPhoto)
                            .image(callback.url(url).memCache(true).fileCache(true).fallback(0).targetWidth(0).preset(null)
                                    .animation(-2))
                            .clicked(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((CustomTagShowingImageView) v).getShowTags()) {
                                        ((CustomTagShowingImageView) v).setShowTags(false);
                                    } else {
                                        ((CustomTagShowingImageView) v).setShowTags(true);
                                    }
                                }
                            });


                // Relative time: under 10 s a fixed string; under 1 minute whole seconds; under 1
                // hour minutes; under 24 hours hours; otherwise a formatted date. For example,
                // 150000 ms gives 2 minutes.
                long past = new Date().getTime() - post.postAt;
                if (past < 10000) {
                    aQuery.id(viewHolder.txtTime).text(getString(R.string.circle_soon_ago));
                } else if (past < 60000) {
                    long pastStr = past / 1000;
                    aQuery.id(viewHolder.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
                } else if (past < 3600000) {
                    long pastStr = past / 1000 / 60;
                    aQuery.id(viewHolder.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
                } else if (past < 24 * 3600000) {
                    long pastStr = past / 1000 / 60 / 60;
                    aQuery.id(viewHolder.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
                } else {
                    DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
                    aQuery.id(viewHolder.txtTime).text(df.format(new Date(post.postAt)));
                }
                // Post types 1 to 5 map to fixed labels; any other type leaves the recycled text
                // unchanged.
                switch (post.type) {
                    case 1:
                        aQuery.id(viewHolder.txtTimeType).text("\u65e9\u9910");
                        break;
                    case 2:
                        aQuery.id(viewHolder.txtTimeType).text("\u5348\u9910");
                        break;
                    case 3:
                        aQuery.id(viewHolder.txtTimeType).text("\u665a\u9910");
                        break;
                    case 4:
                        aQuery.id(viewHolder.txtTimeType).text("\u5bb5\u591c");
                        break;
                    case 5:
                        aQuery.id(viewHolder.txtTimeType).text("\u4e0b\u5348\u8336");
                        break;
                }
                // The add-friend button applies only to a logged-in viewer looking at someone who
                // is neither a friend nor themselves. A pending request shows a grey label with no
                // click handler; otherwise a tap sends a request using the poster id stored in the
                // tag.
                if (ResourceTaker.userInfo != null && !new ResourceTaker(TagDetialActivity.this).checkIsFriend(post.postUserId) && post.postUserId != ResourceTaker.userInfo.userId) {
                    if (new ResourceTaker(TagDetialActivity.this).checkIsAuthFriend(post.postUserId))
                        aQuery.id(viewHolder.btnAddFriend).background(R.drawable.list_auth_friend_bg).
                                text("\u9a8c\u8bc1\u4e2d").textColor(Color.parseColor("#C8C8C8")).clicked(null);
                    else
                        aQuery.id(viewHolder.btnAddFriend).visible().tag(post.postUserId).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                if (checkLogin()) {

                                    UmengLog("yeye_item_add_friend");
                                    new CustomFriendAuthPopup(TagDetialActivity.this, new CustomFriendAuthPopup.onSendClickListener() {
                                        @Override
                                        public void onSendClick(String msg) {
                                            UmengLog("yeye_item_add_friend_send");
                                            showLoadingDialog();
                                            Map<String, Object> params = new HashMap<String, Object>();
                                            params.put("auth_token", ResourceTaker.userInfo.authToken);
                                            params.put("user_id", (Integer) view.getTag());
                                            params.put("req_msg", msg);
                                            params.put("app", "yy");
                                            cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                @Override
                                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                                    hideLoadingDialog();

                                                    if (json != null) {
                                                        try {
                                                            if (json.getInt("result_code") == 1) {
                                                                // A successful request is saved locally as a pending
                                                                // friend, and the refresh turns the button into the
                                                                // grey pending state.
                                                                new ResourceTaker(TagDetialActivity.this).addAuthFriend((Integer) view.getTag(), ResourceTaker.userInfo.userId);
                                                                postAdapter.notifyDataSetChanged();
                                                                new CustomPopupNoButton(TagDetialActivity.this).setContent(R.string.search_phone_request_sent).setIcon(R.drawable.tick).show(1500);
                                                            } else {
                                                                new CustomPopupNoButton(TagDetialActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.tick).show(1500);
                                                            }
                                                        } catch (JSONException ex) {
                                                            ex.printStackTrace();
                                                            new CustomPopupNoButton(TagDetialActivity.this).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.tick).show(1500);
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    }).show();
                                }
                            }
                        });


                } else {
                    (aQuery.id(viewHolder.btnAddFriend)).gone();
                }
                // Builds the owner comment with inline emoji. The text is split on "[", and each
                // later piece is split on "]" keeping empty parts, so "hi[smile]ok" becomes "hi",
                // then an icon over "smile", then "ok". Names not in EMOTION_STRING_LIST get the
                // icon_refresh drawable.
                if (post.comment != null && !post.comment.equals("")) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    String strings[] = post.comment.split("\\[");
                    for (int k = 0; k < strings.length; k++) {
                        Log.i(getClass().getName(), k + " = " + strings[k]);
                    }
                    for (int k = 0; k < strings.length; k++) {
                        if (k == 0) {
                            spannableStringBuilder.append(strings[k]);
                            if (strings[k].length() > 0) {
                                // Only the first character of the leading plain text gets the
                                // 40-pixel size span (at 720 scale).
                                AbsoluteSizeSpan span = new AbsoluteSizeSpan(screenWidth * 40 / 720);
                                spannableStringBuilder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            String strSp[] = strings[k].split("]", -1);
                            Drawable drawable = null;
                            for (int l = 0; l < ResourceTaker.EMOTION_STRING_LIST.length; l++) {
                                if (ResourceTaker.EMOTION_STRING_LIST[l].equals(strSp[0])) {
                                    drawable = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[l]);
                                }
                            }

                            if (drawable == null) {
                                drawable = getResources().getDrawable(R.drawable.icon_refresh);
                            }
                            // Emoji icons are 30 pixels square at 720 scale.
                            drawable.setBounds(0, 0, (int) (30f * (screenWidth / 720f)), (int) (30f * (screenWidth / 720f)));
                            CustomImageSpan imageSpan = new CustomImageSpan(drawable, 2, screenWidth);
                            spannableStringBuilder.append(strSp[0]);
                            // The image span covers the emoji name text, so the name is drawn as
                            // the icon and the brackets are already gone.
                            spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - strSp[0].length(), spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            if (strSp.length > 1)
                                spannableStringBuilder.append(strSp[1]);
                        }
                    }
                    aQuery.id(viewHolder.textViewOwnerComment).getTextView().setText(spannableStringBuilder);
                    aQuery.id(viewHolder.textViewOwnerComment).getTextView().setVisibility(View.VISIBLE);
                    aQuery.id(viewHolder.textcomment_relativeLayout).getView().setVisibility(View.VISIBLE);
                    aQuery.id(viewHolder.imageViewCommentDrive).getImageView().setVisibility(View.GONE);

                } else {
                    aQuery.id(viewHolder.textViewOwnerComment).getTextView().setVisibility(View.GONE);
                    aQuery.id(viewHolder.textcomment_relativeLayout).getView().setVisibility(View.GONE);
                    aQuery.id(viewHolder.imageViewCommentDrive).getImageView().setVisibility(View.VISIBLE);
                }

                // Share passes the whole Post to ShareCardTagActivity through the tag set on the
                // button.
                aQuery.id(R.id.btnShare).tag(post).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(
                                TagDetialActivity.this,
                                ShareCardTagActivity.class).putExtra(
                                "post", (Post) v.getTag()).putExtra("sharetype", "shareDetialCard"));
                    }
                });
                // With no comments, the comment area is hidden and the button shows only its
                // label; otherwise the count follows the label.
                if (post.comments.size() == 0) {
                    (aQuery.id(viewHolder.layoutComments)).visibility(View.GONE);
                    aQuery.id(viewHolder.btnComment).text("\u8bc4\u8bba");
                } else {
                    int commentcount = post.comments.size();
                    (aQuery.id(viewHolder.layoutComments)).visibility(View.VISIBLE);
                    aQuery.id(viewHolder.btnComment).text("\u8bc4\u8bba " + commentcount);
                }
                // Comment taps require login and open the post detail screen with
                // from_list_comment set, instead of the inline comment bar.
                aQuery.id(viewHolder.btnComment).tag(post).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkLogin())
                            startActivity(new Intent(TagDetialActivity.this, PostDetailActivity.class).putExtra("from_list_comment", true).putExtra("card_id", ((Post) view.getTag()).cardId).putExtra("user_id", ((Post) view.getTag()).postUserId));
                    }
                });
                // A liked post shows a disabled, selected button in red. A locally created post
                // that has not been uploaded is disabled; any other post is enabled in grey.
                if (post.like) {
                    (aQuery.id(viewHolder.btnLike).enabled(false).getView()).setSelected(true);
                    aQuery.id(viewHolder.btnLike).text("\u8d5e\u4e86 "
                            + post.likeCount).textColor(Color.parseColor("#ea5b44"));
                } else {
                    if (post.isLocalCreated && !post.uploaded)
                        aQuery.id(viewHolder.btnLike).enabled(false);
                    else {
                            aQuery.id(viewHolder.btnLike)
                                .text("\u8d5e " + post.likeCount).textColor(Color.parseColor("#7c7c7c"));
                        (aQuery.id(viewHolder.btnLike).enabled(true).getView()).setSelected(false);
                    }
                }
                // Like is optimistic: the post is marked liked and the viewer's Social entry moved
                // to the front before the request. The listener is then removed so a second tap
                // does nothing, and the local store is updated only on result_code 1.
                aQuery.id(viewHolder.btnLike).tag(post)
                        .clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                Log.i(getClass().getName(), "ate func");
                                if (checkLogin()) {
                                    UmengLog("yeye_item_ate");
                                    Log.i(getClass().getName(), "ate check login");
                                    if (!((Post) view.getTag()).like) {
                                        Log.i(getClass().getName(), "do ate");
                                        ((Post) view.getTag()).like = true;
                                        final Social social = new Social();
                                        social.id = ResourceTaker.userInfo.userId;
                                        social.nickname = ResourceTaker.userInfo.nickname;
                                        social.avatar = ResourceTaker.userInfo.avatar;
                                        // The loop breaks right after removing the viewer's old
                                        // entry, which avoids a ConcurrentModificationException
                                        // from continuing the for-each over a changed list.
                                        for (Social s : ((Post) view.getTag()).socials){
                                            if (s.id == ResourceTaker.userInfo.userId){
                                                ((Post) view.getTag()).socials.remove(s);
                                                break;
                                            }
                                        }
                                        ((Post) view.getTag()).socials.add(0, social);
                                        postAdapter.notifyDataSetChanged();
                                        view.setOnClickListener(null);
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("auth_token",ResourceTaker.userInfo.authToken);
                                        params.put("card_id",((Post) view.getTag()).cardId);
                                        params.put("app","yy");
                                        // Forwarding is sent as 1 unless the "ate_repost"
                                        // preference has been set to false.
                                        if (sharedPreferences.getBoolean("ate_repost",true))
                                            params.put("forwarding", 1);
                                        else
                                            params.put("forwarding", 0);
                                        ((Post) view.getTag()).likeCount++;
                                        cQuery.ajax(ResourceTaker.getLikeCardURL(),params,JSONObject.class,new AjaxCallback<JSONObject>() {
                                            @Override
                                            public void callback(String url,
                                                                 JSONObject object, AjaxStatus status) {
                                                if (object != null) {
                                                    Log.i(getClass().getName(), object.toString());
                                                    try {
                                                        if (object.getInt("result_code") == 1) {
                                                            new ResourceTaker(TagDetialActivity.this).updateLike(((Post) view.getTag()).postUserId, ((Post) view.getTag()).cardId, social);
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
                // Tapping the avatar opens DiaryActivity for the poster, passing their id and
                // nickname.
                aQuery.id(viewHolder.cardAvatar).tag(post)
                        .clicked(new View.OnClickListener() {


                            @Override
                            public void onClick(View view) {
                                UmengLog("yeye_item_post_user_avatar");
                                startActivity(new Intent(TagDetialActivity.this, DiaryActivity.class).putExtra(
                                                "user_id", ((Post) view.getTag()).postUserId)
                                                .putExtra("user_name", ((Post) view.getTag()).postUserNickname)
                                );
                            }

                        });
                // Want follows the same optimistic pattern as like: mark desired, refresh, drop
                // the listener, increment desireCount, then post and update the local store on
                // result_code 1.
                aQuery.id(viewHolder.btnWant).tag(post)
                        .clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                if (checkLogin()) {
                                    UmengLog("yeye_item_desire");
                                    if (!((Post) view.getTag()).desired) {
                                        ((Post) view.getTag()).desired = true;
                                        postAdapter.notifyDataSetChanged();
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                                        params.put("card_id", ((Post) view.getTag()).cardId);
                                        params.put("post_user_id", ((Post) view.getTag()).postUserId);
                                        params.put("post_at", "" + System.currentTimeMillis());
                                        params.put("source_post_at", ((Post) view.getTag()).postAt);
                                        view.setOnClickListener(null);
                                        ((Post) view.getTag()).desireCount++;

                                        cQuery.ajax(ResourceTaker.getDesireCardURL(),params,JSONObject.class,new AjaxCallback<JSONObject>() {
                                            @Override
                                            public void callback(String url,JSONObject object, AjaxStatus status) {
                                                try {
                                                    if (object != null&& object.getInt("result_code") == 1) {
                                                        new ResourceTaker(TagDetialActivity.this).updateWant(((Post) view.getTag()).postUserId, ((Post) view.getTag()).cardId);
                                                    }
                                                }catch (JSONException e){e.printStackTrace();}
                                            }
                                        });
                                    }
                                }
                            }
                        });
                // Loads the restaurant icon and sets its bounds to its natural size.
                Drawable drawable = getResources().getDrawable(R.drawable.discover_rest_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

                // Detail opens PostDetailActivity with the post's card id and poster id.
                aQuery.id(viewHolder.btnDetail).tag(post).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(
                                TagDetialActivity.this,
                                PostDetailActivity.class).putExtra(
                                "card_id", ((Post) v.getTag()).cardId).putExtra("user_id", ((Post) v.getTag()).postUserId));
                    }
                });

            } else if (position == 0)
                convertView = new View(TagDetialActivity.this);
            return convertView;
        }

    }

    /**
     * Holds the child views of one card, so a recycled card is rebound without repeating
     * findViewById.
     */
    class PostViewHolder {
        ImageView cardAvatar;
        FrameLayout layout_PostComment_tutorial;
        ImageButton btnMore;
        LinearLayout layoutMore;
        TextView cardNickName;
        TextView txtOwnerComment;
        TextView textViewOwnerComment;
        RelativeLayout textcomment_relativeLayout;
        ImageView imageOwercommentline;
        ImageView imageViewCommentDrive;

        LinearLayout layoutUserInfo;
        TextView txtTime;
        ImageView cardLaber;
        LinearLayout layoutSocial;
        LinearLayout layoutScore;
        ImageView dividerWant;
        LinearLayout layoutWant;
        LinearLayout layoutComments;
        Button btnWant;
        Button btnLike;
        Button btnComment;
        FrameLayout LayoutRestname;
        FrameLayout layoutanteaTutorial;
        FrameLayout layoutadeaTutorial;
        Button btnShare;
        TextView txtRestName;
        TextView txtTimeType;
        Button btnAddFriend;
        ImageView imageuserlevel;
        Button btnDetail; CustomTagShowingImageView imgDish;
        ProgressBar pbPhoto;

    }

    /**
     * Grid adapter showing the first image of each post, one cell per post with no header offset;
     * the cell height is set by setItemHeight once the column width is known.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private int mItemHeight = 0;
        /**
         * Shared layout params for every cell; replaced whenever the item height changes.
         */
        private AbsListView.LayoutParams mImageViewLayoutParams;

        private ImageAdapter(Context context) {
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return (Object) posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView;
            Log.i(getClass().getName(), "get " + position);
            if (convertView == null) {
                imageView = new RecyclingImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
            } else {
                imageView = (ImageView) convertView;
            }
            // A recycled or new cell whose height differs from the current item height gets the
            // latest params.
            if (imageView.getLayoutParams().height != mItemHeight) {
                imageView.setLayoutParams(mImageViewLayoutParams);
            }
            AQuery aquery = new AQuery(imageView);
            // Loads the first image through AQuery with memory and file caching, downsampled
            // toward a 120-pixel target width, with no fallback resource.
            aquery.id(imageView).image(posts.get(position).images.get(0).url, true, true, 120, 0);
            return imageView;
        }

        /**
         * Called from the grid's layout listener; does nothing for an unchanged height, otherwise
         * rebuilds the cell params, resizes the fetcher and redraws every cell.
         */
        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }
    }
}
