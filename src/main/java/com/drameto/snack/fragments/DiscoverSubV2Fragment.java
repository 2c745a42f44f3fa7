/*
 * Shows one tab of a discovery feed of food posts, picked by kind (0 recommend, 1 friends, 2
 * latest), as a ListView with two header rows followed by one card per Post. Each kind sets up a
 * pull-to-refresh that reloads page 1 from the server. The response is written to the store
 * through taker and the list is then reread from that store. A scroll listener appends the next
 * page near the list's end, and each kind tracks its own page number and highest received id.
 * PostAdapter reads the posts list, the shared post field and the tutorial markers to redraw every
 * card. Like, want, add-friend, comment and delete change the Post and redraw at once, then send
 * the request and write a successful result to the store.
 */
package com.drameto.snack.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CommentNameClickableSpan;
import com.pelrinor.util.CustomFriendAuthPopup;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.CustomTagShowingImageView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.EventActivity;
import com.drameto.snack.LoginActivity;
import com.drameto.snack.PostDetailActivity;
import com.drameto.snack.R;
import com.drameto.snack.RestaurantActivity;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.Comment;
import com.drameto.snack.db.History;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.Social;
import com.drameto.snack.taker.ResourceTaker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup order matters here. onCreateView binds cQuery to the inflated root, and then init loads
 * the bitmaps and calls initPost. initPost has to run after that, because every setup method finds
 * its views through cQuery.
 */
public class DiscoverSubV2Fragment extends BaseFragment{
    //viewholder
    class PostViewHolder {
        /**
         * Each field holds one view found in a row inflated from item_dish_card_v3. getView stores
         * the holder in the row's tag so that a recycled row can skip all the findViewById calls.
         */
        CustomTagShowingImageView imgDish;
        ImageView cardAvatar;
        Button btnPostComment;
        FrameLayout layout_PostComment_tutorial;
        ImageButton btnMore;
        LinearLayout layoutMore;
        TextView cardNickName;
        TextView txtOwnerComment;
        LinearLayout layoutUserInfo;
        TextView txtTime;
        ImageView cardLaber;
        TextView textViewOwnerComment;
        ImageView imageOwercommentline;
        ImageView imageViewCommentDrive;
        LinearLayout layoutSocial;
        ImageView dividerWant;
        LinearLayout layoutWant;
        LinearLayout layoutComments;
        LinearLayout layoutScore;
        Button btnWant;
        Button btnLike;
        TextView txtRestName;
        TextView txtTimeType;
        Button btnComment;
        Button btnShare;
        Button btnAddFriend;
        ImageView imageuserlevel;
        FrameLayout LayoutRestname;
        FrameLayout layoutadeaTutorial;
        FrameLayout layoutanteaTutorial;
    } 
    /**
     * The no-argument constructor leaves kind at its int default of 0, so an instance created this
     * way shows the recommend feed.
     */
    public DiscoverSubV2Fragment(){
    }
    /**
     * k picks the feed: 0 recommend, 1 friends, 2 latest. Any other value makes initPost's switch
     * set up no list, no refresh listener and no scroll listener.
     */
    public DiscoverSubV2Fragment(int k) {
        super();
        Log.i(getClass().getName(), "Sub kind=" + k);
        kind = k;
    }
    
    //kind 0 recommend 1 friends 2 latest
    public String cityCode = "china";
    private View mView;
    int kind;
    private IWXAPI iwxapi;
    /**
     * Default bitmaps come from the query's image cache. The two gender avatars are used twice: as
     * the preset shown while a remote avatar loads, and as the final image when a user has no
     * usable avatar URL.
     */
    private Bitmap defaultImage, defaultmanAvatar, defaultfamanAvatar; 
    /**
     * expLv1 to expLv9 are the level icons that getView picks by the value checkUserLevel returns
     * for the author's experience.
     */
    private Bitmap defaultRestImage, expLv1, expLv2, expLv3,expLv4, expLv5, expLv6,expLv7, expLv8, expLv9;
    private Drawable drawableForward, drawableOriginal;
    private PostAdapter postAdapter;
    private List<Post> posts = new ArrayList<Post>();
    private Post post;
    /**
     * Indexed by adapter position, so slots 0 and 1 (the header rows) stay empty. Filled in
     * getView only while the post_first_commit_cliick preference is still true. initPost allocates
     * 1000 slots.
     */
    private FrameLayout[] commentTutorialViews;
    /**
     * Display width in pixels, read once in init. Emoticon sizes scale from a 720 px design width
     * and the comment-bar scroll from a 1080 px one.
     */
    private int screenWidth;
    /**
     * Holds the want-tutorial overlay that is currently shown. Both the three-second timer thread
     * and clearalltruile hide it through this field.
     */
    private FrameLayout layout_wantturil;
    private FrameLayout layout_hadturil;
    
    /**
     * Page counters start at 1. A refresh resets its kind's counter to 1, and a load-more
     * increments it before building the URL, so the first load-more after a refresh asks for page
     * 2.
     */
    private int RecommendPage = 1;//recommend page num
    private int FriendsPage = 1;//friend page num
    private int Lasterpage = 1;//latest page num
    /**
     * Highest id seen per kind, sent as last_receive_*_id when loading more. Recommend uses
     * Post.recommendId, friends Post.circleId and latest Post.cardId. A value of 0 means not yet
     * known; the scroll listener then scans the current posts to find it.
     */
    private int maxRecommendCardId = 0;//recommend max cardid
    private int maxFriendsCardId = 0;//friend max cardid 
    private int maxLastCardId = 0;//last max cardid
    /**
     * Set true when a load attempt finishes. Position 1 then shows the no-record layout once if
     * posts is empty and clears the flag, so later redraws of that row are blank.
     */
    private boolean isonAdapter = false;
    
    /**
     * Adapter position whose want tutorial (wanteattruile) or like tutorial (hedeattruile) is
     * pending; -1 means none. Each is set by a click only while the matching first-time preference
     * is still true.
     */
    private int wanteattruile = -1;
    private int hedeattruile = -1;
    
    
    /**
     * Stops a second load-more request while one is in flight. onScroll fires on every scroll
     * event, so without this flag the same page could be requested many times in a row.
     */
    private boolean isLoadingMore = false;
    

    /**
     * cQuery must be bound to this root before init runs, because init and all the init* methods
     * find views such as swipe_container and lvDiscover through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discover_sub_v2, container, false);
        cQuery = new PelrinorQuery(getActivity(), rootView);
        mView = rootView;
        init();
        return rootView;
    }
    
    /**
     * Loads all the shared bitmaps and drawables, reads the screen width and then sets up this
     * fragment's feed.
     */
    private void init(){
        Log.i(getClass().getName(), "checkpoint 5");
        Log.i(getClass().getName(), "init fragment kind="+kind);
        // Creates the IWXAPI for the app id in R.string.wechat_id and registers that same id with
        // it.
        iwxapi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));
        // Each default bitmap is loaded only while its field is still null, so running init again
        // after the view is recreated keeps the existing instance.
        if(defaultImage == null){
            defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
        }
        if(defaultmanAvatar == null){
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        }
        if(defaultfamanAvatar == null){
        	defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
        }
        if(defaultRestImage == null){
        	defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default); 
        }
        // Bounds are set to the drawable's minimum size because drawables attached with
        // setCompoundDrawables are drawn at their own bounds, which start out empty.
        if(drawableForward == null){
            drawableForward = getResources().getDrawable(R.drawable.discover_forwarding_icon);
            drawableForward.setBounds(0, 0, drawableForward.getMinimumWidth(), drawableForward.getMinimumHeight());
        }
        if (drawableOriginal == null) {
            drawableOriginal = getResources().getDrawable(R.drawable.discover_original_icon);
            drawableOriginal.setBounds(0, 0, drawableOriginal.getMinimumWidth(), drawableOriginal.getMinimumHeight());
        }
        // Unlike the defaults above, the level icons are read from the cache again on every init.
        expLv1=  cQuery.getCachedImage(R.drawable.user_level1);
        expLv2=  cQuery.getCachedImage(R.drawable.user_level2);
        expLv3=  cQuery.getCachedImage(R.drawable.user_level3);
        expLv4=  cQuery.getCachedImage(R.drawable.user_level4);
        expLv5=  cQuery.getCachedImage(R.drawable.user_level5);
        expLv6=  cQuery.getCachedImage(R.drawable.user_level6);
        expLv7=  cQuery.getCachedImage(R.drawable.user_level7);
        expLv8=  cQuery.getCachedImage(R.drawable.user_level8);
        expLv9=  cQuery.getCachedImage(R.drawable.user_level9);
        // Width in pixels. On a 1080 px screen, an emoticon later becomes 30 * 1080 / 720 = 45 px
        // square.
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Must come last, since the feed setup and the first redraws need cQuery, the default
        // bitmaps and screenWidth set above.
        initPost();
        Log.i(getClass().getName(), "checkpoint 6");
    }
    
    /**
     * init different kind data
     * 0 recommend
     * 1 friends
     * 2 latest
     * */
    public void initPost(){
        // A new adapter each time. The chosen init* method wraps it in a
        // SwingBottomInAnimationAdapter and attaches it to lvDiscover. The tutorial array is reset
        // along with it.
        postAdapter = new PostAdapter();
        commentTutorialViews = new FrameLayout[1000];
        Log.i(getClass().getName(), "init post kind="+kind);
        switch(kind){
            case 0://推荐
               // Each branch logs its own event key through UmengLog and then sets up the matching
               // feed.
               UmengLog("yeye_recommend");
               initRecommend();
                break;
            case 1://朋友
            	UmengLog("yeye_friend");
                initFriend();
                break;
            case 2://最新动态
            	UmengLog("yeye_latest");
                initLatest();
                break;
            default:
                break;
        }
    }
    
    
    //最新
    private void initLatest() {
        // Sets up the latest feed. Swipe refresh calls refreshLatest, and the scroll listener
        // pages on last_receive_card_id taken from Post.cardId. Nothing here loads posts; loadPost
        // or refreshPost fill the list.
        Log.i(getClass().getName(), "init latest");
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setColorSchemeColors(Color.parseColor("#ea5b44"));
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
        //下拉刷新
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLatest();
            }
        });
         cQuery.id(R.id.lvDiscover).scrolled(new AbsListView.OnScrollListener() {
             @Override
             public void onScrollStateChanged(AbsListView absListView, int i) {
             }
             @Override
             public void onScroll(AbsListView absListView, int first, int visibleCount, int total) {
                // total includes the two header rows, because getCount is posts.size() + 2. With
                // 15 posts total is 17, so the request fires when position 15, the second-to-last
                // post row, is the first visible row. Since the test is equality, it fires only
                // while exactly that row is on top.
                if (first == total - 2 && !isLoadingMore) {
                 Lasterpage++;
                 // If maxLastCardId is still 0 (for example after loadPost filled posts from the
                 // store), the highest non-null cardId among the current posts is found before the
                 // URL is built.
                 if (maxLastCardId == 0) {
                     for (Post post : posts) {
                         if (post != null && post.cardId != null && post.cardId > maxLastCardId) {
                             maxLastCardId = post.cardId;
                         }
                     }
                 }
                 // auth_token is added only for a logged-in user, and city_code falls back to
                 // china when ResourceTaker.DISCOVER_LOCATION is not set.
                 String url = ResourceTaker.getDiscoverLatestV2URL() + "?page="+ Lasterpage + "&last_receive_card_id="+maxLastCardId 
                         + "&purpose=load_more" + (ResourceTaker.userInfo != null ? ("&auth_token=" + ResourceTaker.userInfo.authToken) : "")
                         + (ResourceTaker.DISCOVER_LOCATION != null ? ("&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode) : "&city_code=china");
                 Log.i(getClass().getName(), "url=" + url);
                 // Set just before the request. The callback clears it as its first step, whatever
                 // the response is.
                 isLoadingMore = true;
                 cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                     @Override
                     public void callback(String url, JSONObject json,
                             AjaxStatus status) {
                         isLoadingMore = false;
                         if (json != null) {
                            try {
	                             // Only result_code 1 changes the data. Any other code leaves
	                             // posts as it is and shows no message.
	                             if(json.getInt("result_code")  == 1){
	                                 // New posts are appended to the list the adapter reads
	                                 // directly. maxLastCardId moves up so the next page continues
	                                 // after them.
	                                 List<Post> incomingPosts = new ResourceTaker(getActivity()).getPostInJSONV2(json);
	                                 posts.addAll(incomingPosts);
	                                 for(Post post : incomingPosts) {
	                                     if(post.cardId > maxLastCardId) {
	                                         maxLastCardId = post.cardId;
	                                     }
	                                 }
	                                 isonAdapter = true;
	                                 postAdapter.notifyDataSetChanged();
	                             }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                                 // The error popup appears only when the parent DiscoverV2Fragment
                                 // reports current item 2, so a failure on a tab that is not shown
                                 // stays silent.
                                 if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 2) {
                                     new CustomPopupNoButton(getActivity())
                                     .setContent(getString(R.string.circle_refresh_error))
                                     .setIcon(R.drawable.warning).show(1500);
                                 }
                             }
                         } else {
                             if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 2) {
                                 new CustomPopupNoButton(getActivity())
                                 .setContent(getString(R.string.circle_refresh_error))
                                 .setIcon(R.drawable.warning).show(1500);
                             }
                         }
                     }
                 });
                }
             }
         });
         // Rows animate in from the bottom after a 300 ms initial delay. setAbsListView must point
         // at the same ListView the wrapper is attached to on the next line.
         SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(postAdapter);
         animationAdapter.setInitialDelayMillis(300);
         animationAdapter.setAbsListView((ListView) cQuery.id(R.id.lvDiscover).getView());
         cQuery.id(R.id.lvDiscover).adapter(animationAdapter);
    }
    
    //朋友
    private void initFriend() {
        // Same setup as initLatest, except that paging uses last_receive_circle_id from
        // Post.circleId, refresh calls refreshFriend, and errors are shown only when the parent's
        // current item is 3.
        Log.i(getClass().getName(), "init by friend");
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setColorSchemeColors(Color.parseColor("#ea5b44"));
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFriend();
            }
        });
         cQuery.id(R.id.lvDiscover).scrolled(new AbsListView.OnScrollListener() {
             @Override
             public void onScrollStateChanged(AbsListView absListView, int i) {
                 
             }
             @Override
             public void onScroll(AbsListView absListView, int first, int visibleCount, int total) {
                if (first == total - 2 && !isLoadingMore) {
                    // The friends feed increments its page before computing the max id and sets
                    // isLoadingMore just before the request, the same order as the latest feed.
                    FriendsPage++;
                    if (maxFriendsCardId == 0) {
                        for (Post post : posts) {
                            if (post != null && post.circleId != null && post.circleId > maxFriendsCardId) {
                                maxFriendsCardId = post.circleId;
                            }
                        }
                    }
                    // The query carries page, the highest circle id, purpose=load_more, the token
                    // when logged in, and the city code or china.
                    String url = ResourceTaker.getDiscoverFriendsV2URL() + "?page=" + FriendsPage + "&last_receive_circle_id=" + maxFriendsCardId
                               + "&purpose=load_more" + (ResourceTaker.userInfo != null ? ("&auth_token=" + ResourceTaker.userInfo.authToken) : "")
                               + (ResourceTaker.DISCOVER_LOCATION != null ? ("&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode) : "&city_code=china");
                    Log.i(getClass().getName(), "url=" + url);
                    isLoadingMore = true;
                    cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json,
                                AjaxStatus status) {
                            isLoadingMore = false;
                            if (json != null) {
                                try {
                                    if(json.getInt("result_code")  == 1){
                                        List<Post> incomingPosts = new ResourceTaker(getActivity()).getPostInJSONV2(json);
                                        // Appended posts push maxFriendsCardId up by their
                                        // circleId so the next page continues after them.
                                        posts.addAll(incomingPosts);
                                        for(Post post : incomingPosts) {
                                            if(post.circleId > maxFriendsCardId) {
                                                maxFriendsCardId = post.circleId;
                                            }
                                        }
                                        isonAdapter = true;
                                        postAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 3) {
                                        new CustomPopupNoButton(getActivity())
                                        .setContent(getString(R.string.circle_refresh_error))
                                        .setIcon(R.drawable.warning).show(1500);
                                    }
                                }
                            } else {
                                if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 3) {
                                    new CustomPopupNoButton(getActivity())
                                    .setContent(getString(R.string.circle_refresh_error))
                                    .setIcon(R.drawable.warning).show(1500);
                                }
                            }
                        }
                    });
                }
             }
         });
         SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(postAdapter);
         animationAdapter.setInitialDelayMillis(300);
         animationAdapter.setAbsListView((ListView) cQuery.id(R.id.lvDiscover).getView());
         cQuery.id(R.id.lvDiscover).adapter(animationAdapter);
    }
    
    
    //推荐
    private void initRecommend() {
        // Recommend paging uses last_receive_recommend_id from Post.recommendId, and errors are
        // shown when the parent's current item is 0. Unlike the other feeds, this one also shows
        // stored posts and may start a refresh itself shortly after setup.
        Log.i(getClass().getName(), "init recommend");
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setColorSchemeColors(Color.parseColor("#ea5b44"));
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
        ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRecommend();
            }
        });
        cQuery.id(R.id.lvDiscover).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visibleCount, int total) {
                if (first == total - 2 && !isLoadingMore) {
                    // Here the flag is set before the page counter moves, and the callback clears
                    // it only at its end, after the list has been updated.
                    isLoadingMore = true;
                    RecommendPage++;
                    if (maxRecommendCardId == 0) {
                        for (Post post : posts) {
                            if (post != null && post.recommendId != null && post.recommendId > maxRecommendCardId) {
                                maxRecommendCardId = post.recommendId;
                            }
                        }
                    }
                    // The parameter order differs from the other feeds, but the set is the same:
                    // page, token when logged in, purpose=load_more, the last recommend id and the
                    // city code.
                    String url = ResourceTaker.getDiscoverRecommendV2URL() + "?page=" + RecommendPage
                            + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")     
                            + "&purpose=load_more"+ "&last_receive_recommend_id=" + maxRecommendCardId
                            + (ResourceTaker.DISCOVER_LOCATION != null ? ("&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode) : "&city_code=china");
                    Log.i(getClass().getName(), "url=" + url);
                    cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json,
                                AjaxStatus status) {
                            if (json != null) {
                                try {
                                    if(json.getInt("result_code")  == 1){
                                        List<Post> incomingPosts = new ResourceTaker(getActivity()).getPostInJSONV2(json);
                                        posts.addAll(incomingPosts);
                                        for(Post post : incomingPosts) {
                                            if(post.recommendId > maxRecommendCardId) {
                                                maxRecommendCardId = post.recommendId;
                                            }
                                        }
		                                // The server reports skip_item_count. When returned items
		                                // plus skipped items fall short of page_size (15 if the
		                                // key is absent), the feed has reached its end, and this
		                                // is only logged. Example: 10 returned and 2 skipped
		                                // against a page_size of 15 gives 12 < 15.
		                                int incomingCount = incomingPosts.size();
		                                int skipCount = json.getInt("skip_item_count");
		                                int itemPerPage = json.has("page_size") ? json.getInt("page_size") : 15;
		                                if(incomingCount + skipCount < itemPerPage) {
		                                    Log.i(getClass().getName(), "no more cards");
		                                }
		                                isonAdapter = true;
		                                postAdapter.notifyDataSetChanged();
                                    }
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                     if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 0) {
                                         new CustomPopupNoButton(getActivity())
                                         .setContent(getString(R.string.circle_refresh_error))
                                         .setIcon(R.drawable.warning).show(1500);
                                     }
                                 }
                             } else {
                                 if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 0) {
                                     new CustomPopupNoButton(getActivity())
                                     .setContent(getString(R.string.circle_refresh_error))
                                     .setIcon(R.drawable.warning).show(1500);
                                 }
                             }
                            // Reached on every path, including JSON errors and null responses, so
                            // paging can resume after a failed page.
                            isLoadingMore = false;
                        }
                    });
                }
            }
        });
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(postAdapter);
        animationAdapter.setInitialDelayMillis(300);
        animationAdapter.setAbsListView((ListView) cQuery.id(R.id.lvDiscover).getView());
        cQuery.id(R.id.lvDiscover).adapter(animationAdapter);
        
        // Runs 600 ms after setup on the thread that created the Handler. It first shows the
        // stored recommend posts. It then starts a refresh if none are stored or at least 300000
        // ms (five minutes) have passed since lastRefreshTime[0]. The time is stamped as soon as
        // the request is sent, not when it answers.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Replaces the list object the adapter reads, so a notifyDataSetChanged is enough
                // to show it. An empty list skips the redraw and always leads to a refresh below.
                posts = taker.getPostInListTest("discover_recommend");
                if (posts.size() != 0) {
                    postAdapter.notifyDataSetChanged();
                }
                if (((new Date().getTime() - lastRefreshTime[0] ) >= 300000) || posts.size() == 0) {
                    Log.i(getClass().getName(), "init recommend refresh post");
                    // The spinner is switched on from code. setRefreshing(true) shows it without
                    // calling onRefresh, so refreshRecommend is started explicitly right after.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(true);
                        }
                    });
                    refreshRecommend();
                    lastRefreshTime[0] = new Date().getTime();
                }
            }
        }, 600);
    }
    
    
    //推荐界面 刷新数据
    private void refreshRecommend() {
        // Asks the parent for a location when MY_LOCATION is missing or its cityCode differs from
        // china. It does not wait for the answer: the request below uses whatever
        // DISCOVER_LOCATION holds at this moment.
        if (ResourceTaker.MY_LOCATION == null || !ResourceTaker.MY_LOCATION.cityCode.equals("china")) {
            ((DiscoverV2Fragment)getParentFragment()).getLocation();
        }
        // A refresh restarts paging: page 1, last_receive_recommend_id=0 and purpose=refresh.
        RecommendPage = 1;
        String url = ResourceTaker.getDiscoverRecommendV2URL() + "?page=" + RecommendPage 
                + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                + "&purpose=refresh" +"&last_receive_recommend_id=" + 0
                + (ResourceTaker.DISCOVER_LOCATION != null ? ("&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode) : "&city_code=china");
        Log.i(getClass().getName(), "url=" + url);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json,
                    AjaxStatus status) {
                if (json != null) {
                    try {
                        if(json.getInt("result_code")  == 1){
                            // The response is stored under the discover_recommend key first, and
                            // the list is then reread from the store. As a result, posts shows
                            // what the store holds rather than the raw response.
                            taker.refreshPostsV2(json, "discover_recommend");
                            posts = taker.getPostInList("discover_recommend");
                            Log.i(getClass().getName(), "posts size "+ posts.size());
                            // Saves the refresh time in milliseconds under
                            // discover_recommnet_update in the callback's shared preferences.
                            SharedPreferences.Editor editor = mCallback.getSharedPreferences().edit();
                            editor.putLong("discover_recommnet_update", new Date().getTime());
                            editor.commit();
                            // maxRecommendCardId only grows here and is not reset on refresh, so a
                            // later load-more sends the largest id seen so far.
                            for (Post post : posts) {
                                if(post.recommendId > maxRecommendCardId) {
                                    maxRecommendCardId = post.recommendId;
                                }
                            }
                            isonAdapter = true;
                            postAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 0) {
                            new CustomPopupNoButton(getActivity())
                            .setContent(getString(R.string.circle_refresh_error))
                            .setIcon(R.drawable.warning).show(1500);
                            // When the visible tab fails, isonAdapter is still set, so an empty
                            // list gets its no-record row on the redraw.
                            isonAdapter = true;
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 0) {
                        new CustomPopupNoButton(getActivity())
                        .setContent(getString(R.string.circle_refresh_error))
                        .setIcon(R.drawable.warning).show(1500);
                        isonAdapter = true;
                        postAdapter.notifyDataSetChanged();
                    }
                }
                ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
            }
        });
    }
    
    //朋友界面 刷新数据
    private void refreshFriend() {
        // Sends a request only when ResourceTaker.LOCATION is set. Otherwise it asks the parent
        // for a location and sends nothing, which also leaves the spinner as it was.
        if (ResourceTaker.LOCATION != null) {
            FriendsPage = 1;
            // Same refresh pattern as refreshRecommend: store key discover_friend, timestamp key
            // discover_friends_update, and errors shown when the current item is 3.
            String url = ResourceTaker.getDiscoverFriendsV2URL()  + "?page=1&last_receive_circle_id=0" 
                    + "&purpose=refresh"  
                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                    + (ResourceTaker.DISCOVER_LOCATION != null ? ("&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode) : "&city_code=china");
            Log.i(getClass().getName(), "url=" + url);
            cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json,
                        AjaxStatus status) {
                    if (json != null) {
                        try {
                            if(json.getInt("result_code") == 1){
                                // Stores the page under discover_friend and then rereads it.
                                // maxFriendsCardId is raised from the reread list's circleIds.
                                taker.refreshPostsV2(json, "discover_friend");
                                posts = taker.getPostInList("discover_friend");
                                Log.i(getClass().getName(), "posts size "+ posts.size());
                                SharedPreferences.Editor editor = mCallback.getSharedPreferences().edit();
                                editor.putLong("discover_friends_update", new Date().getTime());
                                editor.commit();
                                for (Post post : posts) {
                                    if (post.circleId > maxFriendsCardId) {
                                        maxFriendsCardId = post.circleId;
                                    }
                                }
                                isonAdapter = true;
                                postAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 3) {
                                new CustomPopupNoButton(getActivity())
                                .setContent(getString(R.string.circle_refresh_error))
                                .setIcon(R.drawable.warning).show(1500);
                                isonAdapter = true;
                                postAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 3) {
                            new CustomPopupNoButton(getActivity())
                            .setContent(getString(R.string.circle_refresh_error))
                            .setIcon(R.drawable.warning).show(1500);
                            isonAdapter = true;
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                    ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
                }
            });
        } else {
            //判断是否有位置
            ((DiscoverV2Fragment)getParentFragment()).getLocation();
        }
    }
    //最新 刷新数据
    private void refreshLatest() {
        // Page 1 with last_receive_card_id=0. Results go to the discover_latest store key and the
        // discover_latest_update timestamp, and errors are shown when the current item is 2.
        Lasterpage = 1;
        String url = ResourceTaker.getDiscoverLatestV2URL() + "?page=" + Lasterpage 
                + "&purpose=refresh" + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                + "&last_receive_card_id=" + 0
                + (ResourceTaker.DISCOVER_LOCATION != null ? ("&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode) : "&city_code=china");
        Log.i(getClass().getName(), "url=" + url);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json,
                    AjaxStatus status) {
                if (json != null) {
                    try {
                        if(json.getInt("result_code") == 1){
                            taker.refreshPostsV2(json, "discover_latest");
                            posts = taker.getPostInList("discover_latest");
                            Log.i(getClass().getName(), "posts size "+ posts.size());
                            // maxLastCardId is raised from the reread list before the timestamp is
                            // saved, so the next load-more continues after the newest card.
                            for (Post post : posts) {
                                if (post.cardId > maxLastCardId) {
                                    maxLastCardId = post.cardId;
                                }
                            }
                            SharedPreferences.Editor editor = mCallback.getSharedPreferences().edit();
                            editor.putLong("discover_latest_update", new Date().getTime());
                            editor.commit();
                            isonAdapter = true;
                            postAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 2) {
                            new CustomPopupNoButton(getActivity())
                            .setContent(getString(R.string.circle_refresh_error))
                            .setIcon(R.drawable.warning).show(1500);
                            isonAdapter = true;
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (((DiscoverV2Fragment)getParentFragment()).getCurrentItem() == 2) {
                        new CustomPopupNoButton(getActivity())
                        .setContent(getString(R.string.circle_refresh_error))
                        .setIcon(R.drawable.warning).show(1500);
                        isonAdapter = true;
                        postAdapter.notifyDataSetChanged();
                    }
                }
                ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
            }
        });
    }
    
    /**
     * Shows the stored posts for this kind at once. Then, 500 ms later, it turns the spinner on
     * and starts the matching network refresh. The try around the delayed work logs any exception
     * from it instead of letting it escape the Handler.
     */
    public void refreshPost(String cityCode) {
        this.cityCode = cityCode;
        loadPost("");
        new Handler().postDelayed(new Runnable(){
			@Override
            public void run() {
                try {
                     //Pull down refresh
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(true);
                        }
                    });
                    if (kind == 0) {
                        refreshRecommend();
                    }
                    if (kind == 1) {
                        refreshFriend();
                    }
                    if (kind == 2) {
                        refreshLatest();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);
    }
    
    /**
     * Can run before onCreateView's init, so cQuery and taker are created on demand. posts.clear()
     * empties the old list, and the field is then pointed at a new list read from the store. The
     * adapter is notified only if initPost has already built it.
     */
    public void loadPost(String cityCode) {
    	this.cityCode = cityCode;
        if (cQuery == null ) {
            cQuery = new PelrinorQuery(getActivity(), mView);
        }
        if (taker == null) {
            taker = new ResourceTaker(getActivity());
        }
        posts.clear();
        switch (kind) {
            case 0:
                posts = taker.getPostInList("discover_recommend");
                if(postAdapter!= null){
                    postAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
            	posts = taker.getPostInList("discover_friend");
                if(postAdapter!= null){
                	postAdapter.notifyDataSetChanged();
                }
                break;
            case 2:
                posts = taker.getPostInList("discover_latest");
                if(postAdapter!= null){
                    postAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
    
    /**
     * Writes the post returned from the detail screen to the store, then rereads the list named by
     * the kind parameter, which shadows the field. postAdapter must already exist.
     */
    public void onResultFromPostDetailForKind(int kind, Post post) {
        taker.updatePostInDB(post);
        switch (kind) {
            case 0:
                posts = taker.getPostInList("discover_recommend");
                postAdapter.notifyDataSetChanged();
                break;
            case 1:
            	posts = taker.getPostInList("discover_friend");
                postAdapter.notifyDataSetChanged();
                break;
            case 2:
                posts = taker.getPostInList("discover_latest");
                postAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Stops the spinner, for example when the parent cancels a refresh it started.
     */
    public void stopRefresh() {
          ((SwipeRefreshLayout)(cQuery.id(R.id.swipe_container).getView())).setRefreshing(false);
     }
    
    /**
     * Only makes layoutNearbyNotFound visible; nothing in this class hides it again.
     */
    public void showNotFound() {
    	cQuery.id(R.id.layoutNearbyNotFound).visibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(getClass().getName(), "discover sub pause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(getClass().getName(), "discover sub stop");
    }

    /**
     * BitmapAjaxCallback.clearCache empties AQuery's static in-memory bitmap cache, so images are
     * loaded again the next time they are shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BitmapAjaxCallback.clearCache();
        Log.i(getClass().getName(), "discover sub destroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(getClass().getName(), "discover sub destroy view");
    }

     /**
      * Adapter
      */
     class PostAdapter extends BaseAdapter {
         @Override
         public int getCount() {
             // Two fixed rows come before the posts: position 0 is the event banner and position 1
             // the empty-list placeholder. The post at index n therefore sits at position n + 2.
             return posts.size() + 2;
         }

         @Override
         public Object getItem(int i) {
        	 // The two header rows have no item and return null.
        	 if(i < 2) {
        		 return null;
        	 } else {
                 return posts.get(i);
        	 }
         }

         @Override
         public long getItemId(int i) {
        	 // Header rows get ids -2 and -1, and post rows get their index in posts.
        	 return i - 2;
         }
         
         @Override
         public View getView(final int position, View convertView, ViewGroup parent) {
             // Builds one of three row kinds by position. Post rows reuse convertView when it
             // carries a holder. Header rows are built fresh on every call.
             PostViewHolder holder = null;
             View view = null;
             //normal list
             if(position > 1){
            	 if(convertView == null){
            		 // Inflated with a null parent, so the ListView supplies the row's layout
            		 // params when it adds the row.
            		 view = getActivity().getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);
                     holder = new PostViewHolder();
                     holder.layout_PostComment_tutorial = (FrameLayout)view.findViewById(R.id.layout_PostComment_tutorial);

                     holder.cardAvatar = (ImageView)view.findViewById(R.id.card_avatar);
                     holder.btnMore = (ImageButton)view.findViewById(R.id.btnMore);
                     holder.layoutMore = (LinearLayout)view.findViewById(R.id.layoutMore);
                     holder.cardNickName = (TextView)view.findViewById(R.id.card_nick_name);
                     holder.txtOwnerComment = (TextView)view.findViewById(R.id.txtOwnerComment);
                     holder.layoutUserInfo = (LinearLayout)view.findViewById(R.id.layoutUserInfo);
                     holder.txtTime = (TextView)view.findViewById(R.id.txtTime);
                     holder.cardLaber = (ImageView)view.findViewById(R.id.card_laber);
                     holder.textViewOwnerComment = (TextView)view.findViewById(R.id.textview_ownercomment);
                     
                     holder.imageOwercommentline = (ImageView)view.findViewById(R.id.iamge_comment_line);
                     
                     holder.imageViewCommentDrive = (ImageView)view.findViewById(R.id.imageview_comment_drive);
                     
                     holder.layoutSocial = (LinearLayout)view.findViewById(R.id.layoutSocial);
                     holder.dividerWant = (ImageView)view.findViewById(R.id.dividerWant);
                     holder.layoutWant = (LinearLayout)view.findViewById(R.id.layoutWant);
                     holder.layoutComments = (LinearLayout)view.findViewById(R.id.layoutComments);
                     holder.layoutScore = (LinearLayout)view.findViewById(R.id.layoutScore);
                     holder.btnWant = (Button)view.findViewById(R.id.btnWant);
                     holder.btnLike = (Button)view.findViewById(R.id.btnLike);
                     holder.btnComment = (Button)view.findViewById(R.id.btn_comment);
                     holder.LayoutRestname = (FrameLayout)view.findViewById(R.id.layout_restname);
                     holder.layoutadeaTutorial =(FrameLayout)view.findViewById(R.id.layout_hadeat_tutorial);
                     holder.layoutanteaTutorial =(FrameLayout)view.findViewById(R.id.layout_wanteat_tutorial);
                     
                     holder.btnShare = (Button)view.findViewById(R.id.btnShare);
                     holder.txtRestName = (TextView)view.findViewById(R.id.txtRestName);
                     holder.txtTimeType = (TextView)view.findViewById(R.id.txttimetype);
                     holder.btnAddFriend = (Button)view.findViewById(R.id.btnAddFriend);
                     holder.imgDish = (CustomTagShowingImageView)view.findViewById(R.id.imgDish);
                     holder.imageuserlevel = (ImageView)view.findViewById(R.id.image_userlevel);
                     view.setTag(holder);
                 }else{
                     view = convertView;
                     holder = (PostViewHolder)view.getTag();
                 }
            	 // A recycled header row arrives as a View without a PostViewHolder tag (a blank
            	 // View or the banner), so getTag returns null and a new card must be inflated.
            	 if(holder == null){
                     view = getActivity().getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);
                     holder = new PostViewHolder();
                     holder.cardAvatar = (ImageView)view.findViewById(R.id.card_avatar);
                     holder.layout_PostComment_tutorial = (FrameLayout)view.findViewById(R.id.layout_PostComment_tutorial);

                     holder.btnMore = (ImageButton)view.findViewById(R.id.btnMore);
                     holder.layoutMore = (LinearLayout)view.findViewById(R.id.layoutMore);
                     holder.cardNickName = (TextView)view.findViewById(R.id.card_nick_name);
                     holder.txtOwnerComment = (TextView)view.findViewById(R.id.txtOwnerComment);
                     holder.imageOwercommentline = (ImageView)view.findViewById(R.id.iamge_comment_line);
                     holder.layoutUserInfo = (LinearLayout)view.findViewById(R.id.layoutUserInfo);
                     holder.txtTime = (TextView)view.findViewById(R.id.txtTime);
                     holder.cardLaber = (ImageView)view.findViewById(R.id.card_laber);
                     holder.textViewOwnerComment = (TextView)view.findViewById(R.id.textview_ownercomment);
                     holder.imageViewCommentDrive = (ImageView)view.findViewById(R.id.imageview_comment_drive);
                     holder.layoutSocial = (LinearLayout)view.findViewById(R.id.layoutSocial);
                     holder.dividerWant = (ImageView)view.findViewById(R.id.dividerWant);
                     holder.layoutWant = (LinearLayout)view.findViewById(R.id.layoutWant);
                     holder.layoutComments = (LinearLayout)view.findViewById(R.id.layoutComments);
                     holder.layoutScore = (LinearLayout)view.findViewById(R.id.layoutScore);
                     holder.btnWant = (Button)view.findViewById(R.id.btnWant);
                     holder.btnLike = (Button)view.findViewById(R.id.btnLike);
                     holder.btnComment = (Button)view.findViewById(R.id.btn_comment);
                     holder.LayoutRestname = (FrameLayout)view.findViewById(R.id.layout_restname);
                     holder.layoutadeaTutorial =(FrameLayout)view.findViewById(R.id.layout_hadeat_tutorial);
                     holder.layoutanteaTutorial =(FrameLayout)view.findViewById(R.id.layout_wanteat_tutorial);

                     holder.btnShare = (Button)view.findViewById(R.id.btnShare);
                     holder.txtRestName = (TextView)view.findViewById(R.id.txtRestName);
                     holder.txtTimeType = (TextView)view.findViewById(R.id.txttimetype);
                     holder.btnAddFriend = (Button)view.findViewById(R.id.btnAddFriend);
                     holder.imgDish = (CustomTagShowingImageView)view.findViewById(R.id.imgDish);
                     holder.imageuserlevel = (ImageView)view.findViewById(R.id.image_userlevel);
                     view.setTag(holder);
            	 }
             	 // The shared post field is overwritten for each row drawn. That is why click
             	 // handlers read their Post from the view's tag and not from this field.
             	 post = posts.get(position - 2);
                 // aQuery is bound to this row, so the id(R.id...) lookups below, such as
                 // txtShowAllComment, search only inside the row.
                 aQuery = new AQuery(view);
                 String avatarUrl = post.postUserAvatar;
                 //对用户的头像进行优化 改变大小
                 if (avatarUrl.endsWith("/0")) {
                     avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "132";
                 } else {
                     avatarUrl += "!132";
                 }
                 ImageOptions options = new ImageOptions();
                 // Rounds with radius 66, half of the 132 size requested. Gender 0 picks the faman
                 // preset; any other value picks the man preset.
                 options.round = 66;
                 if (post.postgender == 0) {
                    options.preset = defaultfamanAvatar;
                 } else {
                    options.preset = defaultmanAvatar;
                 }
                 options.animation = AQuery.FADE_IN;
                 if (avatarUrl == null || avatarUrl.trim().equals("") || avatarUrl.trim().equals("http://!132")) {
                     if (post.postgender == 0) {
                         aQuery.id(holder.cardAvatar).image(defaultfamanAvatar);
                     } else {
                         aQuery.id(holder.cardAvatar).image(defaultmanAvatar);
                     }
                 } else {
                     aQuery.id(holder.cardAvatar).image(avatarUrl, options);
                 }
                 // While the first-comment tutorial has not been dismissed, this row's tutorial
                 // frame is remembered at its adapter position.
                 if(mCallback.getSharedPreferences().getBoolean("post_first_commit_cliick", true)){
                	 commentTutorialViews[position] =(FrameLayout) aQuery.id(holder.layout_PostComment_tutorial).getView();
                 }
                 //more button
                 if (ResourceTaker.userInfo != null && post.postUserId == ResourceTaker.userInfo.userId) {
                     aQuery.id(holder.btnMore).background(R.drawable.circle_more_btn_normal);
                 } else {
                     aQuery.id(holder.btnMore).background(R.drawable.circle_share_btn_normal);
                 }
                 //cardNickName
                 String remakvale = new ResourceTaker(getActivity()).checkUsersRemark(post.postUserId);
	            	 if(remakvale != null && !remakvale.equals("")){
	            		 aQuery.id(holder.cardNickName).text(remakvale);
	            	 } else {
                	     aQuery.id(holder.cardNickName).text(post.postUserNickname);
	            	 }
                 // checkUserLevel maps experience to a level from 1 to 9; any other result sets no
                 // icon.
                 switch(checkUserLevel(post.postUserexp)){
                 case 1:aQuery.id(holder.imageuserlevel).image(expLv1);  break;
                 case 2:aQuery.id(holder.imageuserlevel).image(expLv2);  break;
                 case 3:aQuery.id(holder.imageuserlevel).image(expLv3);  break;
                 case 4:aQuery.id(holder.imageuserlevel).image(expLv4);  break;
                 case 5:aQuery.id(holder.imageuserlevel).image(expLv5);  break;
                 case 6:aQuery.id(holder.imageuserlevel).image(expLv6);  break;
                 case 7:aQuery.id(holder.imageuserlevel).image(expLv7);  break;
                 case 8:aQuery.id(holder.imageuserlevel).image(expLv8);  break;
                 case 9:aQuery.id(holder.imageuserlevel).image(expLv9);  break;
                 }
                 
                 // Hidden first so that a recycled row whose post has no owner comment does not
                 // keep showing the line.
                 aQuery.id(holder.imageOwercommentline).gone();
                 if(post.comment != null && !post.comment.trim().equals("")){
                     aQuery.id(holder.txtOwnerComment).text(post.comment).visibility(View.VISIBLE);
                     aQuery.id(holder.imageOwercommentline).visible();
                 }
                 //square image, as wide as the screen
                 Display get_diplay = getActivity().getWindowManager().getDefaultDisplay();
                 FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(get_diplay.getWidth(), get_diplay.getWidth());
                 aQuery.id(holder.imgDish).getView().setLayoutParams(imgParams );

                 CustomTagShowingImageView imgView = (CustomTagShowingImageView)aQuery.id(holder.imgDish).getImageView();
                 // Reset before loading, because the recycled view may still hold tags and a
                 // loaded flag from another post.
                 imgView.setImageLoaded(false);
                 imgView.hideTagsAtOnce();
                 imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                 imgView.removeAllTags();
                 if (post.tags.size() > 0) {
                     for (PostTag tag : post.tags) {
                    	 Rect rect = new Rect();
                         // Tag percentages scale by display width for both x and y, since the
                         // image is square. Example: width 1080 with xPercent 25 and yPercent 50
                         // gives left 270 and top 540.
                         rect.left = (int)((tag.xPercent / 100.0) * get_diplay.getWidth());
                         rect.top = (int)((tag.yPercent / 100.0) * get_diplay.getWidth());
                         // When the post has no restaurant name, location tags drop the " · "
                         // separator from their text.
                         if((post.restName == null || post.restName.equals("") ) && tag.type == CustomTagShowingImageView.Tag.LOCATION){
                             tag.content = tag.content.replace(" · ", "");
                         }
                         imgView.addTag(rect, tag.content, tag.type, tag.rotated);
                     }
                 }else {
                     //默认的位置信息tag
                     Rect rect = new Rect();
                     // With no tags, one location tag is placed 22 px from the left and 74 px
                     // above the bottom of a 720 px design, scaled to the screen. For width 1080
                     // that gives left 33 and top 1080 - 111 = 969.
                     rect.left = (int)(22.0f * get_diplay.getWidth() / 720.0f);
                     rect.top = get_diplay.getWidth() - (int)(74.0f * get_diplay.getWidth() / 720.0f);
                     if(post.restName != null && !post.restName.equals("") ){
                         // The city name comes from the post's citycode with 市 removed, followed
                         // by · and the restaurant name when one is set.
                         imgView.addTag(rect, new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市", "") + "·" + post.restName, PostTag.LOCATION, false);
                     }else{
                         imgView.addTag(rect, new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市", ""), PostTag.LOCATION, false);
                     }
                 }
                //images
                String imgUrl = post.images.get(0).url;
                // When the bitmap arrives, a URL starting with http marks the view as loaded and
                // lets its tags appear on their own. Any other URL marks it as not loaded.
                BitmapAjaxCallback bac = new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm,
                            AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        if (url.startsWith("http")) {
                             ((CustomTagShowingImageView) iv).setImageLoaded(true);
                             ((CustomTagShowingImageView)iv).setTagsAutoShowing();
                        } else {
                            ((CustomTagShowingImageView) iv).setImageLoaded(false);
                        }
                    }
                };
                // shouldDelay is AQuery's check for a list scrolling too fast to load an uncached
                // image. In that case the row gets no image and no tag-toggle click.
                if (aQuery.shouldDelay(position, view, parent, imgUrl)) { 
                    aQuery.id(holder.imgDish).image(0);
                } else {
                    // The image is cached in memory and on file. fallback 0 and targetWidth 0 mean
                    // no fallback image and no downsampling. A tap toggles the tag overlay.
                    aQuery.id(holder.imgDish).image(bac.url(imgUrl).memCache(true).fileCache(true).fallback(0).targetWidth(0).animation(AQuery.FADE_IN)).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(((CustomTagShowingImageView) v).getShowTags()) {
                                ((CustomTagShowingImageView) v).setShowTags(false);
                            } else {
                                ((CustomTagShowingImageView) v).setShowTags(true);
                            }
                        }
                    });
                }      
                //restName
                if(post.poiId != null && !post.poiId.trim().equals("")){//点击到店铺 poiId是否为空
                	aQuery.id(holder.txtRestName).tag(post).clicked(new View.OnClickListener() {
                    	@Override
                    	public void onClick(View view) {
                            UmengLog("yeye_item_rest_detail");
                            Post post = (Post)view.getTag();
                            startActivity(new Intent(getActivity(),RestaurantActivity.class)
                            .putExtra("poi", post.poiId));	
                    	}
                    });
                }else{
                	aQuery.id(holder.txtRestName).clicked(null);
                }
                //时间距离现在时间
                long diffSecond = (new Date().getTime() - post.postAt)/1000;
                if(diffSecond < 10){
                	aQuery.id(holder.txtTime).text(getString(R.string.circle_soon_ago));
                }else if(diffSecond < 60){
                	aQuery.id(holder.txtTime).text(diffSecond + getString(R.string.circle_seconds_ago));
                }else if(((new Date().getTime() - post.postAt)/60000) < 60){
                    aQuery.id(holder.txtTime).text( ((new Date().getTime() - post.postAt)/(60000)) + getString(R.string.circle_mintues_ago));
                }else if(((new Date().getTime() - post.postAt)/(60000 * 60)) < 24){
                	aQuery.id(holder.txtTime).text( ((new Date().getTime() - post.postAt)/(60000 * 60))+ getString(R.string.circle_hours_ago));
                }else {
                	DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
                	aQuery.id(holder.txtTime).text( df.format(new Date(post.postAt)));
                }
          //吃类型
                switch(post.type){
                case 1: aQuery.id(holder.txtTimeType).text("早餐");break;
                case 2: aQuery.id(holder.txtTimeType).text("午餐");break;
                case 3: aQuery.id(holder.txtTimeType).text("晚餐");break;
                case 4: aQuery.id(holder.txtTimeType).text("宵夜");break;
                }
                //加朋友
                if(kind != 0 && kind != 2){
                	aQuery.id(holder.btnAddFriend).gone();	
                }else{
                	if(ResourceTaker.userInfo == null || new ResourceTaker(getActivity()).checkIsFriend(post.postUserId) || post.postUserId ==  ResourceTaker.userInfo.userId)
                		aQuery.id(holder.btnAddFriend).gone();
                	else{
                		// A request already sent is shown in the pending style with a fixed label
                		// and no click.
                		if (new ResourceTaker(getActivity()).checkIsAuthFriend(post.postUserId)) {
                			aQuery.id(holder.btnAddFriend).background(R.drawable.list_auth_friend_bg).text("验证中").textColor(Color.parseColor("#C8C8C8")).clicked(null);
                		} else {
                			// The target user id travels in the tag so the popup's send callback
                			// can read it from the clicked view.
                			aQuery.id(holder.btnAddFriend).visible().tag(post.postUserId)
                			.clicked(new View.OnClickListener() {
                			    @Override
                			    public void onClick(final View view) {
                			        // checkLogin comes from the callback. The popup opens only
                			        // when it returns true, and sending shows a loading dialog
                			        // until the server answers.
                			        if (mCallback.checkLogin()) {
                			            UmengLog("yeye_item_add_friend");
                			            new CustomFriendAuthPopup(getActivity(), new CustomFriendAuthPopup.onSendClickListener() {
                	                          @Override
                	                          public void onSendClick(String reqmnk) {
                	                              UmengLog("yeye_item_add_friend_send");
                	                              mCallback.showLoadingDialog();
                	                              Map<String, Object> params = new HashMap<String, Object>();
                			                      params.put("auth_token", ResourceTaker.userInfo.authToken);
                			                      params.put("user_id", (Integer)view.getTag());
                			                      params.put("req_msg", reqmnk);
                			                      params.put("app", "yy");
                			                      cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class,
                			                        new AjaxCallback<JSONObject>() {
                			                          @Override
                	                                  public void callback(String url, JSONObject json, AjaxStatus status) {
                			                              mCallback.hideLoadingDialog();
                			                              if (json != null) {
                			                                  try {
                	                                          if (json.getInt("result_code") == 1) {
                	                                              // On success the user is saved locally as a pending
                	                                              // friend. The redraw then switches the button to the
                	                                              // pending style.
                	                                              new ResourceTaker(getActivity()).addAuthFriend((Integer)view.getTag(), ResourceTaker.userInfo.userId);
                	                                              postAdapter.notifyDataSetChanged();
                	                                              new CustomPopupNoButton(getActivity()).setContent(R.string.search_phone_request_sent)
                			                                              .setIcon(R.drawable.tick).show(1500);
                			                                          } else {
                			                                              // Any other result code shows the server's error_msg
                			                                              // with the same tick icon.
                			                                              new CustomPopupNoButton(getActivity()).setContent(json.getString("error_msg"))
                	                                                          .setIcon(R.drawable.tick).show(1500);
                			                                          }
                			                                      } catch (JSONException e) {
                			                                          e.printStackTrace();
                			                                          new CustomPopupNoButton(getActivity()).setContent(R.string.failed_with_network_problem)
                	                                                      .setIcon(R.drawable.tick).show(1500);
                			                                      }
                			                                  }
                			                              }
                			                          });
                			                      }
                			                  }).show();
                			            }
                			        }
                			    });
                                }
                            }
                        }
                        //评论
                        if (post.comment != null && !post.comment.equals("")) {
                            SpannableStringBuilder  builder  = new SpannableStringBuilder();  
                            String[] temp = post.comment.split("\\[");
                            for (int i = 0; i < temp.length; i++) {
                                Log.i(getClass().getName(), i + " = " + temp[i]);
                            }
                            for (int i = 0; i < temp.length; i++) {
                                if (i == 0) {
                         
                                    builder.append(temp[i]);
                                } else {
                                    // The limit -1 keeps trailing empty strings, so a piece that
                                    // ends in ] still has a data[1].
                                    String[] data = temp[i].split("]", -1);
                         
                                    Drawable ds = null;
                                    // The loop checks every entry and keeps the last match;
                                    // matching is exact and case-sensitive.
                                    for (int j = 0; j < ResourceTaker.EMOTION_STRING_LIST.length; j++) {
                                        if (ResourceTaker.EMOTION_STRING_LIST[j].equals(data[0])) {
                                            ds = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
                                        }
                                    }
                                    if (ds == null) {
                                        ds = getResources().getDrawable(R.drawable.icon_refresh);
                                    }
                                    // Emoticons are 30 px on a 720 px design, scaled to the
                                    // screen: 45 px on a 1080 px screen.
                                    ds.setBounds(0, 0, (int)(30 * (screenWidth / 720.0f)), (int)(30 * (screenWidth / 720.0f)));
                                    ImageSpan span = new ImageSpan(ds, ImageSpan.ALIGN_BOTTOM);
                                    builder.append(data[0]);
                                    // The span covers exactly the name just appended, so those
                                    // characters are drawn as the image instead of text.
                                    builder.setSpan(span, builder.length() - data[0].length(), builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    if (data.length > 1) {
                                        builder.append(data[1]);
                                    }
                                }
                            }
                            aQuery.id(holder.textViewOwnerComment).getTextView().setText(builder);
                            aQuery.id(holder.textViewOwnerComment).getTextView().setVisibility(View.VISIBLE);
                            // With an owner comment the divider image is hidden; without one, the
                            // comment text is hidden and the divider shown.
                            aQuery.id(holder.imageViewCommentDrive).getImageView().setVisibility(View.GONE);
                         } else {
                             aQuery.id(holder.textViewOwnerComment).getTextView().setVisibility(View.GONE);
                             aQuery.id(holder.imageViewCommentDrive).getImageView().setVisibility(View.VISIBLE);
                         }
                         if (post.socials.size() == 0) {
                             aQuery.id(holder.layoutSocial).visibility(View.GONE);
                         } else {
	                             aQuery.id(holder.layoutSocial).visibility(View.VISIBLE);
	                             ((LinearLayout)aQuery.id(holder.layoutWant).getView()).removeAllViews();
	                             
	                             int width = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	                         LinearLayout layoutWant = (LinearLayout)aQuery.id(holder.layoutWant).getView();
	                             LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                             // The bottom margin is 10 px on a 720 px design, scaled to the
	                             // screen width.
	                             params.setMargins(0, 0, 0, (int)(10 * ( width / 720.0f)));
	                             layoutWant.setLayoutParams(params);
	                             // At most nine avatars, each width/11 square with a right margin
	                             // of 10/720 of the width. On a 1080 px screen that is 98 px
	                             // squares with 15 px gaps.
	                             for (int i = 0; i < (post.socials.size() < 9 ? post.socials.size() : 9); i++) {
	                                 final Social s = post.socials.get(i);
	                                 final CircleImageView socialAvatar = new CircleImageView(getActivity());
	                                 AQuery temp = new AQuery(socialAvatar);
	                                 params = new LinearLayout.LayoutParams( width/11, width/11);
	                                 params.setMargins(0, 0, (int)(10 * (width / 720.0F)), 0);
	                                 socialAvatar.setPadding(1, 1, 1, 1);
	                                 socialAvatar.setLayoutParams(params);
	                                 String avatarUrl2 = s.avatar;
	                                 // Same suffix rule as the post avatar, with size 64.
	                                 if (avatarUrl2.endsWith("/0")) {
	                                     avatarUrl2 = avatarUrl2.substring(0, avatarUrl2.length() - 1) + "64";
	                                 } else {
	                                     avatarUrl2 += "!64";
	                                 }
	                                 options = new ImageOptions();
	                                 if (s.gender == 0) {
	                                    options.preset = defaultfamanAvatar;
	                                 } else {
	                                    options.preset = defaultmanAvatar;
	                                 }
	                                 options.animation = AQuery.FADE_IN;
	                                 if (avatarUrl2 == null || avatarUrl2.trim().equals("") || avatarUrl2.trim().equals("http://!64")) {
	                                     if (s.gender == 0) {
	                                         temp.image(defaultfamanAvatar);
	                                     } else {
	                                         temp.image(defaultmanAvatar);
	                                     }
	                                 } else {
	                                     temp.image(avatarUrl2, options);
	                                 }
	                                 // Slots 0 to 7 open that user's diary. Slot 8 instead shows a
	                                 // mask with the total social count and opens the post detail.
	                                 if (i != 8) {
	                                     temp.clicked(new View.OnClickListener() {
	                                           @Override
	                                           public void onClick(View view) {
	                                         UmengLog("yeye_item_social_avatar");
	                                         // fromDiary is copied from the hosting activity's own
	                                         // intent, so the diary screen knows where it was
	                                         // opened from.
	                                         startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", s.id).putExtra("user_name", s.nickname)
	                                                      .putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));
	                                    }
	                                   });
	                                layoutWant.addView(socialAvatar);
	                                } else {
	                                     //last slot shows the total count
	                                     FrameLayout layoutItem = new FrameLayout(getActivity());
	                                     layoutItem.setLayoutParams(params);
	                                     layoutItem.addView(socialAvatar);
	                                     ImageView cover = new ImageView(getActivity());
	                                     cover.setLayoutParams(params);
	                                     cover.setImageResource(R.drawable.avatar_mask);
	                                     layoutItem.addView(cover);
	                                     TextView txtCount = new TextView(getActivity());
	                                     txtCount.setText("" + post.socials.size());
	                                     txtCount.setTextColor(Color.parseColor("#FFFFFF"));
	                                     txtCount.setGravity(Gravity.CENTER);
	                                     layoutItem.addView(txtCount);
	                                     // The card id travels in the tag to the click handler,
	                                     // which starts PostDetailActivity with it.
	                                     layoutItem.setTag(post.cardId);
	                                     layoutItem.setOnClickListener(new View.OnClickListener() {
	                                         @Override
	                                         public void onClick(View view) {
	                                             UmengLog("yeye_item_social_count");
	                                             startActivity(new Intent(getActivity(), PostDetailActivity.class).putExtra("card_id", (Integer)view.getTag()));
	                                        }
	                                     });
	                                     layoutWant.addView(layoutItem);
	                                 }
	                             }
                     }
                     if (post.comments.size() == 0) {
                         aQuery.id(holder.layoutComments).visibility(View.GONE);
                         // txtShowAllComment is found by id inside this row through aQuery, so
                         // each card controls its own link.
                         aQuery.id(R.id.txtShowAllComment).gone();
                     } else {
                         aQuery.id(holder.layoutComments).visibility(View.VISIBLE);
                         // With more than five comments, a see-all link that shows the total count
                         // opens PostDetailActivity for the card.
                         if (post.comments.size() > 5) {
                             aQuery.id(R.id.txtShowAllComment).tag(post.cardId).visible().text("查看全部" +post.comments.size()+"条评论").clicked(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     startActivity(new Intent(getActivity(), PostDetailActivity.class).putExtra("card_id", (Integer)v.getTag()));
                                 }
                             });
                         } else {
                            aQuery.id(R.id.txtShowAllComment).gone();
                         }
                         ((LinearLayout)aQuery.id(holder.layoutScore).getView()).removeAllViews();
                         //only the last 5 comments are shown
                         for (int i = (post.comments.size() > 5 ? (post.comments.size() - 5) : 0); i < post.comments.size(); i++) {
                             final Comment comment = post.comments.get(i);
                             TextView txtComment = new TextView(getActivity());
                             txtComment.setTextSize(14);
                             txtComment.setTextColor(Color.parseColor("#6B6865"));
                             txtComment.setIncludeFontPadding(false);
                             final int pos = i;
                             // Every comment except index 0 gets a 14 px top margin. When more
                             // than five exist, the first drawn one has a nonzero index and gets
                             // the margin too.
                             if (i != 0) {
                                 LinearLayout.LayoutParams params;
                                 params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                 params.setMargins(0, 14, 0, 0);
                                 txtComment.setLayoutParams(params);
                             }
                             SpannableStringBuilder builder = new SpannableStringBuilder();
                             int count = 0 ;
                             // The commenter's remark is looked up and saved on the Comment. A
                             // non-blank remark replaces the user name as the first clickable
                             // span, starting at 0, and count holds its length.
                             comment.remark = new ResourceTaker(getActivity()).checkUsersRemark(comment.userId);
                             if(comment.remark != null && !comment.remark.trim().equals("")){
                                 // A trailing space is added only when this comment is a reply.
                                 builder.append(comment.remark + (comment.targetId != null && comment.targetId != 0 ? " " : ""));
                                 builder.setSpan(new CommentNameClickableSpan(comment.remark, comment.userId, getActivity()), 0, comment.remark.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                 count += comment.remark.length();
                             } else{
                                 builder.append(comment.userName + (comment.targetId != null && comment.targetId != 0 ? " " : ""));
                                 builder.setSpan(new CommentNameClickableSpan(comment.userName, comment.userId, getActivity()), 0, comment.userName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                 count += comment.userName.length();
                             }
                            // Reply layout is name, space, comment_reply, space, target. The
                            // target span starts at count + 4, which lines up only when
                            // comment_reply is two characters long.
                            if (comment.targetId != null && comment.targetId != 0) {
                                builder.append(getActivity().getString(R.string.comment_reply) + " ");
                                comment.targetRemark = new ResourceTaker(getActivity()).checkUsersRemark(comment.targetId);
                                // A null or blank remark for the target falls back to targetName.
                                if(comment.targetRemark != null){
                                    if (comment.targetRemark.trim().equals("")) {
                                        builder.append(comment.targetName);
                                        builder.setSpan(new CommentNameClickableSpan(comment.targetName, comment.targetId, getActivity()), count + 4, count + 4 + comment.targetName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }else{
                                        builder.append(comment.targetRemark);
                                        builder.setSpan(new CommentNameClickableSpan(comment.targetRemark, comment.targetId, getActivity()), count + 4, count + 4 + comment.targetRemark.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
                                    }
                                }
                                else if(comment.targetRemark == null){
                                    builder.append(comment.targetName);
                                    builder.setSpan(new CommentNameClickableSpan(comment.targetName, comment.targetId, getActivity()), count + 4, count + 4 +comment.targetName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                            }
                             // A full-width colon separates the names from the text. The text then
                             // gets the same [name] emoticon parsing as the owner comment.
                             builder.append("：");
                             String[] temp = comment.comment.split("\\[");
                             for (int j = 0; j < temp.length; j++) {
                                 Log.i(getClass().getName(), j + " = " + temp[j]);
                             }
                             for (int j = 0; j < temp.length; j++) {
                                 if (j == 0) {
                                     builder.append(temp[j]);
                                 } else {
                                     String[] data = temp[j].split("]", -1);
                        
                                     Drawable ds = null;
                                     for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
                                         if (ResourceTaker.EMOTION_STRING_LIST[k].equals(data[0])) {
                                             ds = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
                                         }
                                     }
                                     if (ds == null) {
                                         ds = getResources().getDrawable(R.drawable.icon_refresh);
                                     }
                                     ds.setBounds(0, 0, (int)(30 * (screenWidth / 720.0f)), (int)(30 * (screenWidth / 720.0f)));
                                     ImageSpan span = new ImageSpan(ds, ImageSpan.ALIGN_BOTTOM);
                                     builder.append(data[0]);
                                     builder.setSpan(span, builder.length() - data[0].length(), builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                     if (data.length > 1) {
                                         builder.append(data[1]);
                                     }
                                 }
                            }
                            txtComment.setText(builder);
                            // LinkMovementMethod lets the CommentNameClickableSpan names receive
                            // taps inside the text.
                            txtComment.setMovementMethod(LinkMovementMethod.getInstance());
                            txtComment.setBackgroundResource(R.drawable.discover_text_commer_color);
                            // The Post travels in the tag, because the shared post field may point
                            // at another card by the time the click happens.
                            txtComment.setTag(post);
                            // Logged in: taps on others' comments open a reply, and taps on one's
                            // own comments open a delete dialog. Own comments whose id is still 0,
                            // as set by showCommentBar before the server answers, get that same
                            // dialog.
                            if (ResourceTaker.userInfo != null) {
                                if (comment.userId != ResourceTaker.userInfo.userId) {
                                    //other user's comment -> reply
                                    txtComment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // pos is the index into post.comments, not into the
                                            // drawn rows. getRelativeTop gives the tapped view's
                                            // offset from the root for scrolling.
                                            showCommentBar(pos, (Post)view.getTag(), getRelativeTop(view));
                                        }
                                    });
                                } else if (comment.id != 0) {
                                    //my comment with an id -> ask to delete
                                    txtComment.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(final View view) {
                                           new CustomPopupDialog(getActivity()).setContent(R.string.circle_delete_my_comment).setFirstButton(R.string.circle_delete,
                                                   new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                        deleteComment(pos, (Post)view.getTag());
                                                    }
                                                }).setSecondButton(R.string.text_cancel, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                    }
                                                }).show();
                                        }
                                    });
                                } else {
                                    //my comment, still waiting for server feedback -> ask to delete
                                    txtComment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            new CustomPopupDialog(getActivity()).setContent(R.string.circle_delete_my_comment).setFirstButton(R.string.circle_delete,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            deleteComment(pos, (Post)view.getTag());
                                                        }
                                                    }).setSecondButton(R.string.text_cancel, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                        }
                                                    }).show();
                                            }
                                       });
                                }
                             } else {
                                 //not logged in yet -> go to the login page.
                                 txtComment.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         startActivity(new Intent(getActivity(), LoginActivity.class));
                                     }
                                 });
                             }
                             ((LinearLayout)aQuery.id(holder.layoutScore).getView()).addView(txtComment);
                         }
                     }
                    // The comment button opens the bar for a new comment (pos -1) after the login
                    // check.
                    aQuery.id(holder.btnComment).tag(post).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCallback.checkLogin()) {
                                showCommentBar(-1,(Post) v.getTag(), getRelativeTop(v));
                            }
                        }
                    });
                    //want 
                    if(post.desired){
                    	aQuery.id(holder.btnWant).enabled(false).getView().setSelected(true);
                    	aQuery.id(holder.btnWant).text("想吃了").textColor(Color.parseColor("#ea5b44"));
                    }else{
                    	if(post.isLocalCreated &&  !post.uploaded)
                    		aQuery.id(holder.btnWant).enabled(false);
                    	else {
                    		aQuery.id(holder.btnWant).enabled(true).getView().setSelected(false);
                            aQuery.id(holder.btnWant).text("我想吃").textColor(Color.parseColor("#7c7c7c"));
                    	}
                    }
                    //赞了
                    if(post.like){
                    	aQuery.id(holder.btnLike).enabled(false).getView().setSelected(true);
                        aQuery.id(holder.btnLike).text("赞了").textColor(Color.parseColor("#ea5b44"));
                    }else{
                    	if(post.isLocalCreated &&  !post.uploaded)
                    		aQuery.id(holder.btnLike).enabled(false);
                    	else{
                            aQuery.id(holder.btnLike).text("赞").textColor(Color.parseColor("#7c7c7c"));
                    		aQuery.id(holder.btnLike).enabled(true).getView().setSelected(false);
                    	}
                    }
                    //赞
                    aQuery.id(holder.btnLike).tag(post).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                        	Log.i(getClass().getName(), "ate func");
                            if (mCallback.checkLogin()) {
                            	 UmengLog("yeye_item_ate");
                            	 Log.i(getClass().getName(), "ate check login");
                                    post = (Post)view.getTag();
                                    if (!post.like) {
                                    	 Log.i(getClass().getName(), "do ate");
                                        ((Post)view.getTag()).like = true;
                                        //赞帮助提示
                                        if(mCallback.getSharedPreferences().getBoolean("post_first_hadeat_cliick", true)){
                                        	  // Records this row for the first-like tutorial while
                                        	  // post_first_hadeat_cliick is still true.
                                        	  hedeattruile = position;
                                        }
                                        final Social social = new Social();
                                        social.id = ResourceTaker.userInfo.userId;
                                        social.nickname = ResourceTaker.userInfo.nickname;
                                        social.avatar = ResourceTaker.userInfo.avatar;
                                        // The loop breaks right after remove, so the for-each
                                        // never continues over the changed list.
                                        for (Social s : ((Post)view.getTag()).socials) {
                                            if (s.id == ResourceTaker.userInfo.userId) {
                                                ((Post)view.getTag()).socials.remove(s);
                                                break;
                                            }
                                        }
                                        ((Post)view.getTag()).socials.add(0, social);
                                        postAdapter.notifyDataSetChanged();
                                        view.setOnClickListener(null);
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                                        params.put("card_id", ((Post)view.getTag()).cardId);
                                        params.put("app", "yy");

                                        // The count rises at once, before the server answers.
                                        post.likeCount ++;
                                        cQuery.ajax(ResourceTaker.getLikeCardURL(), params, JSONObject.class,
                                                new AjaxCallback<JSONObject>() {
                                                    @Override
                                                    public void callback(String url, JSONObject json, AjaxStatus status) {
                                                        Log.i(getClass().getName(), String.valueOf(json));
                                                        if (json != null) {
                                                            try {
                                                                if (json.getInt("result_code") == 1) {
                                                                    // On success the like is saved to the store along
                                                                    // with the new Social. A first value of 1 shows a
                                                                    // popup with the bonus text.
                                                                    new ResourceTaker(getActivity()).updateLike(((Post)view.getTag()).postUserId, ((Post)view.getTag()).cardId,
                                                                    		social);
                                                                    if (json.getInt("first") == 1) {
                                                                        new CustomPopupNoButton(getActivity(), 0)
                                                                        .setContent("抢沙发", "获得 经验+1")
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
                    ///点击用户头像
                    aQuery.id(holder.cardAvatar).tag(post).clicked(new View.OnClickListener() {
                    	@Override
                        public void onClick(View view) {
                            UmengLog("yeye_item_post_user_avatar");
                    		startActivity(new Intent(getActivity(), DiaryActivity.class)
                            	.putExtra("user_id", ((Post)view.getTag()).postUserId )
                            	.putExtra("user_name", ((Post)view.getTag()).postUserNickname));
                    	}
                    });
                    //first "want" tutorial, hidden again after 3 seconds
                  if(wanteattruile != -1 &&  mCallback.getSharedPreferences().getBoolean("post_first_wanteat_cliick", true)){
                		if (wanteattruile == position) {
                			clearalltruile();
                			aQuery.id(holder.layoutanteaTutorial).tag(post).getView().setVisibility(View.VISIBLE);
                			SharedPreferences.Editor editor = mCallback.getSharedPreferences().edit();
                			editor.putBoolean("post_first_wanteat_cliick", false);
                			editor.commit();
                			wanteattruile = -1;
                			layout_wantturil = (FrameLayout)aQuery.id(holder.layoutanteaTutorial).getView();
                			// The background thread only sleeps. The view change must happen on
                			// the UI thread, hence runOnUiThread.
                			new Thread(new Runnable() {
                	            @Override
                                public void run() {
                	                try {
                	                    Thread.sleep(3000);
                	                    getActivity().runOnUiThread(new Runnable() {
                	                        @Override
                                             public void run() {
                	                            if (layout_wantturil != null) {
                		                            layout_wantturil.setVisibility(View.GONE);
                	                            }
                	                        }
                	                    });
                	                } catch (InterruptedException e) {
                	                    e.printStackTrace();
                	                }
                	            }
                	        }).start();
                		}
                	}
                      //点击  我想吃
                    aQuery.id(holder.btnWant).tag(post).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                            	if(mCallback.checkLogin()){
    		                		UmengLog("yeye_item_desire");
    		                        post = (Post)view.getTag();
    		                        if (!post.desired) {//点击我想吃功能	
    		                              ((Post)view.getTag()).desired = true;
    		                              if(mCallback.getSharedPreferences().getBoolean("post_first_wanteat_cliick", true)){//第一次去点的帮助
    		                            	   wanteattruile = position;
    		                              }
    		                              postAdapter.notifyDataSetChanged();
    		                              Map<String, Object> params = new HashMap<String, Object>();
    		                              params.put("auth_token", ResourceTaker.userInfo.authToken);
    		                              params.put("card_id", ((Post)view.getTag()).cardId);
    		                              params.put("post_user_id", ((Post)view.getTag()).postUserId);
    		                              // post_at is the client time in milliseconds, sent as a
    		                              // string; source_post_at is the post's own time.
    		                              params.put("post_at", "" + System.currentTimeMillis());
    		                              params.put("source_post_at", post.postAt);
    		                              view.setOnClickListener(null);
    		                              post.desireCount ++;
    		                              cQuery.ajax(ResourceTaker.getDesireCardURL(), params, JSONObject.class,
    		                                    new AjaxCallback<JSONObject>() {
    		                                      @Override
    		                                      public void callback(String url, JSONObject json, AjaxStatus status) {
    	                                              try {
    		                                              if (json != null) {
    			                                              if (json.getInt("result_code") == 1) {
    				                                              // A successful want is saved to the store under the
    				                                              // author and card id.
    				                                              new ResourceTaker(getActivity()).updateWant(((Post)view.getTag()).postUserId, ((Post)view.getTag()).cardId);
    				                                              json.getInt("first");
    			                                          }
    		                                          }
    	                                          } catch (JSONException e) {
    	                                              e.printStackTrace();
    	                                          }
    		                                      }
    		                                  });
                            	  }
    		                }
                        }
                    });
                    
                    //rest  LayoutRestname
                    if(post.poiId!= null && !post.poiId.equals("")){
                        Drawable drawable= getResources().getDrawable(R.drawable.shop_icon);
                        final Drawable rightdrawable= getResources().getDrawable(R.drawable.right_arrowv2);
                        rightdrawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        aQuery.id(holder.txtRestName).getTextView().setCompoundDrawables(drawable, null, rightdrawable, null);
                        aQuery.id(holder.LayoutRestname).backgroundColor(Color.parseColor("#eeefef"));
                    } else if ((post.poiId == null || post.poiId.equals("")) && !post.citycode.equals("china")) {
                        final Drawable drawable2 = getResources().getDrawable(R.drawable.rest_grale_icon);
                        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
                        aQuery.id(holder.LayoutRestname).backgroundColor(Color.parseColor("#ffffff"));
                        aQuery.id(holder.txtRestName).getTextView().setCompoundDrawables(drawable2, null, null, null);
                    } else if ((post.poiId == null || post.poiId.equals("")) && post.citycode.equals("china")) {
                        aQuery.id(holder.txtRestName).gone();
                        aQuery.id(holder.LayoutRestname).backgroundColor(Color.parseColor("#ffffff"));
                    }
                    //restName
                    if (!post.restName.equals("")) {
                        aQuery.id(holder.txtRestName).visible();
                        aQuery.id(holder.txtRestName).text((new ResourceTaker(getActivity()).getCurrentCityName(post.citycode) == null) 
	                       ? post.restName
	                       : new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市", "") + " · " + post.restName);
                    } else if (!post.citycode.equals("") && !post.citycode.equals("china")) {
                        aQuery.id(holder.txtRestName).visible();
                        aQuery.id(holder.txtRestName).text(new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市", ""));
                    } else {
                        aQuery.id(holder.txtRestName).gone();
                    }
                     // Final override: with no poiId and no specific city, the name is always
                     // hidden, even when restName is set.
                     if ((post.citycode.equals("") || post.citycode.equals("china")) && (post.poiId == null || post.poiId.equals(""))) {
                         aQuery.id(holder.txtRestName).gone();
                     }
                   }
                   else if(position == 1){
                       //empty-list placeholder
                       if (posts.size() == 0 && isonAdapter) {
                           isonAdapter = false;
                           view = getActivity().getLayoutInflater().inflate(R.layout.item_discover_norecord, null, false);
                       } else {
                           view = new View(getActivity());
                       }
                   }else if(position == 0){
                	   //event banner
                	   view = getActivity().getLayoutInflater().inflate(R.layout.item_search_image, null, false);
                	   aQuery = new AQuery(view);
                	   final History openevent = new ResourceTaker(getActivity()).getOpenEvent();
                	   if(openevent != null){
	                	   String imagevalue;
	                	   if((imagevalue = openevent.avatar) == null || imagevalue.equals("")){
	                		   imagevalue = openevent.image;
	                	   }
                		   aQuery.id(R.id.img_event).image(imagevalue).clicked(new View.OnClickListener() {
		               	         @Override
		               	         public void onClick(View v) {
		               	             // The event's nickname is passed as the type, together with
		               	             // its URL and id.
		               	             startActivity(new Intent(getActivity(),EventActivity.class)
		               	                 .putExtra("type", openevent.nickname)
		               	                 .putExtra("url", openevent.eventUrl)
		               	                 .putExtra("eventid", openevent.eventId));
		               	            }
		               	});
                	   } else {
                	       view = new View(getActivity());
                	   }
                   }
            return view;
         }
     }
   
   //删除评论
   public void deleteComment(int pos, Post post) {
       // Removes the comment at pos from the post and redraws at once, then asks the server. The
       // ids are copied first because the list entry is gone after removal. Only result_code 1
       // also removes it from the store. Requires a logged-in user.
       Map<String, Object> params = new HashMap<String,Object>();
      params.put("auth_token", ResourceTaker.userInfo.authToken);
      params.put("comment_id", post.comments.get(pos).id);
      params.put("app", "yy");
      final int commentid = post.comments.get(pos).id;
      final int postcardid = post.cardId;
      post.comments.remove(pos);
      postAdapter.notifyDataSetChanged();
      cQuery.ajax(ResourceTaker.getDeleteCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
          @Override
          public void callback(String url, JSONObject json, AjaxStatus status) {
              Log.i(getClass().getName(), "delete comment result: " + json);
              // Any exception, including one from a null response, is caught and logged.
              try {
                  if (json.getInt("result_code") == 1) {
                      new ResourceTaker(getActivity()).RemovePostComment(postcardid, commentid);
                  }
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      });
   }
   /**
    * Adds up getTop along the parent chain until the parent is the root view, giving the view's
    * top relative to the root. Example: a view at 400 inside a parent at 200 gives 600.
    */
   private int getRelativeTop(View layout) {
       if (layout.getParent() == layout.getRootView())
           return layout.getTop();
       else
           return layout.getTop() + getRelativeTop((View)layout.getParent());
   }
   
   //点击回复...
   private void showCommentBar(final int pos, final Post post, int postTop){
       // pos -1 means a new comment; any other value means a reply to post.comments[pos]. lQuery
       // searches the activity, where the comment bar, emoticon panel and touch overlay live.
       Log.i(getClass().getName(), "show comment bar");
       final PelrinorQuery lQuery = new PelrinorQuery(getActivity());
       Log.i(getClass().getName(), "top=" + postTop);
       // Scrolls so the tapped view lands about 700/1080 of the screen width from the top: postTop
       // 1500 on a 1080 px screen scrolls by 800. scrollListBy exists from API 19; older versions
       // scroll the view itself.
       if(Build.VERSION.SDK_INT >= 19){
           cQuery.id(R.id.lvDiscover).getListView().scrollListBy(postTop - (screenWidth * 700/1080));
       } else {
           cQuery.id(R.id.lvDiscover).getListView().scrollBy(0, postTop - (screenWidth * 700/1080));
       }
       ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
       lQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
       lQuery.id(R.id.edComment).getEditText().setFocusable(true);
       lQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
       lQuery.id(R.id.edComment).getEditText().requestFocus();
       // A touch on the overlay closes the bar, the keyboard and the emoticon panel, then the
       // overlay removes itself. Returning false lets the touch reach the views below.
       lQuery.id(R.id.viewTouch).visible().getView().setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent event) {
              Log.i(getClass().getName(), "touched lvDiscover when comment bar showing");
              InputMethodManager m = (InputMethodManager)getActivity().getSystemService(
                      Context.INPUT_METHOD_SERVICE);
              m.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
              lQuery.id(R.id.layoutComment).visibility(View.GONE);
              lQuery.id(R.id.editor_confirm_btn).text(null);
              lQuery.id(R.id.layoutEmotion).gone();
              view.setOnTouchListener(null);
              view.setVisibility(View.GONE);
                lQuery.id(R.id.btnEmotion).getView().setSelected(false);
                return false;
            }
        });
      if (pos != -1) { //reply comment
          // The hint names the replied user: userName when the stored remark is null or blank,
          // otherwise the comment's remark field, which getView filled when it drew the row.
          if(new ResourceTaker(getActivity()).checkUsersRemark(post.comments.get(pos).userId) != null){
              if(new ResourceTaker(getActivity()).checkUsersRemark(post.comments.get(pos).userId).equals("")){
                  lQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(pos).userName + ":");
              }else {
                  lQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(pos).remark + ":");
              }
          }else{
               lQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(pos).userName + ":");
          }
      } else { //new comment
          lQuery.id(R.id.edComment).getEditText().setHint("评论");
      }
      lQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Blank input sends nothing but still closes the bar below.
              if(lQuery.id(R.id.edComment).getText().toString() != null && !lQuery.id(R.id.edComment).getText().toString().trim().equals("")){
                  UmengLog("yeye_item_comment");
                  final Comment comment = new Comment();
                  comment.userId = ResourceTaker.userInfo.userId;
                  comment.userName = ResourceTaker.userInfo.nickname;
                  // For a reply, the target is the replied comment's author. Its remark is copied
                  // only when it is non-empty.
                  if (pos != -1) {
                      comment.targetId = post.comments.get(pos).userId;
                      comment.targetName = post.comments.get(pos).userName;
                      if(post.comments.get(pos).remark != null && !post.comments.get(pos).remark.equals("")){
                          comment.targetRemark = post.comments.get(pos).remark;
                      }
                  }
                  comment.comment = lQuery.id(R.id.edComment).getText().toString();
                  // id 0 marks the comment as not yet confirmed; getView offers delete on it. On
                  // success, the server's comment_id replaces it.
                  comment.id = 0;
                  comment.time = new Date().getTime();
                  comment.avatar = ResourceTaker.userInfo.avatar;
                  // The comment is added to the post and shown before the request is sent.
                  post.comments.add(comment);
                  postAdapter.notifyDataSetChanged();
                  Map<String, Object> params = new HashMap<String, Object>();
                  params.put("auth_token", ResourceTaker.userInfo.authToken);
                  params.put("card_id", post.cardId);
                  if (pos != -1) {
                      // parent_id carries the replied user's id.
                      params.put("parent_id", comment.targetId);
                  }
                  params.put("post_user_id", post.postUserId);
                  params.put("post_at", "" + System.currentTimeMillis());
                  params.put("source_post_at", post.postAt);
                  params.put("app", "yy");
                  // The content is sent Base64-encoded from the platform default charset.
                  // Base64.DEFAULT adds line breaks to the output.
                  params.put("content", Base64.encodeToString(
                          lQuery.id(R.id.edComment).getText().toString().getBytes(), Base64.DEFAULT));
                  Log.i(getClass().getName(), "comment content: " + comment.comment
                          + ", encoded: "+ Base64.encodeToString(comment.comment.getBytes(), Base64.DEFAULT));
                  cQuery.ajax(ResourceTaker.getCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                      @Override
                      public void callback(String url, JSONObject json, AjaxStatus status) {
                          if (json != null) {
                              Log.i(getClass().getName(), json.toString());
                              try {
                                  if (json.getInt("result_code") == 1) {
                                      comment.id = json.getInt("comment_id");
                                  }
                                  // Any non-null response saves the comment to the store. It
                                  // carries the server id only when result_code was 1.
                                  new ResourceTaker(getActivity()).addComment(post.postUserId, post.cardId, comment);
                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }
                          }
                      }
                  });
              }
              // Closing runs after every send tap: hide the keyboard, the bar, the emoticons and
              // the overlay, then clear the input.
              InputMethodManager m = (InputMethodManager)getActivity().getSystemService(
                      Context.INPUT_METHOD_SERVICE);
              m.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
              lQuery.id(R.id.layoutComment).visibility(View.GONE);
              lQuery.id(R.id.layoutEmotion).gone();
              lQuery.id(R.id.viewTouch).gone().getView().setOnTouchListener(null);
              lQuery.id(R.id.edComment).text(null);
          }
      });
      lQuery.id(R.id.btnEmotion).clicked(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Toggles between the emoticon panel and the keyboard. Opening the panel hides the
              // keyboard; closing it brings the keyboard back and refocuses the edit box.
              if (lQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
                  v.setSelected(true);
                  lQuery.id(R.id.layoutEmotion).visible();
                  InputMethodManager m = (InputMethodManager)getActivity().getSystemService(
                          Context.INPUT_METHOD_SERVICE);
                  m.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
              } else {
                  v.setSelected(false);
                  ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 
                          InputMethodManager.HIDE_NOT_ALWAYS);
                  lQuery.id(R.id.layoutEmotion).gone();
                  lQuery.id(R.id.edComment).getEditText().setFocusable(true);
                  lQuery.id(R.id.edComment).getEditText().setFocusableInTouchMode(true);
                  lQuery.id(R.id.edComment).getEditText().requestFocus();
              }
          }
      });
      // Tapping the edit box closes the emoticon panel so the keyboard takes its place.
      lQuery.id(R.id.edComment).clicked(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          lQuery.id(R.id.layoutEmotion).gone();
          lQuery.id(R.id.btnEmotion).selected(false);
        }
      });
      //delete removes a whole [emotion] token at once
      lQuery.id(R.id.edComment).getEditText().setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_DEL) {
            Log.i(getClass().getName(), "delete");
            // Key events within 15 ms of the last handled delete are skipped, though they are
            // still consumed by the return true below.
            if(new Date().getTime() - lastDelete > 15){
                int pos = lQuery.id(R.id.edComment).getEditText().getSelectionStart();
                String text = lQuery.id(R.id.edComment).getText().toString();
        
                if (text.length() > 0 && pos > 0) {
                    // If the text before the cursor ends in ] and contains a [, everything from
                    // the last [ to the cursor goes at once; otherwise one character is removed.
                    // Example: ab[smile] with the cursor at 9 splits into ab and smile], and 9 - 6
                    // - 1 = 2 leaves ab.
                    if (text.substring(0, pos).endsWith("]") && text.substring(0, pos).contains("[")) {
                        String[] strs = text.substring(0, pos).split("\\[");
                        lQuery.id(R.id.edComment).text(text.substring(0, pos - strs[strs.length - 1].length() - 1) + text.substring(pos, text.length()));
                        lQuery.id(R.id.edComment).getEditText().setSelection(pos - strs[strs.length - 1].length() - 1);
                    } else {
                        lQuery.id(R.id.edComment).text(text.substring(0, pos - 1) + text.substring(pos, text.length()));
                        lQuery.id(R.id.edComment).getEditText().setSelection(pos - 1);
                    }
                }
                lastDelete = new Date().getTime();
            }
            // Returning true for every delete key stops the EditText's own deletion, so only the
            // code above changes the text.
            return true;
          }
          return false;
        }
      });
   }
   
   /**
    * Time in milliseconds of the last handled delete key, shared by every comment bar this
    * fragment opens.
    */
   private long lastDelete;
   
   /**
    * Hides both tutorial overlays if they have been shown, so at most one tutorial is visible at a
    * time.
    */
   private void clearalltruile(){

      if(layout_wantturil != null)
          layout_wantturil.setVisibility(View.GONE);
      if(layout_hadturil != null)
          layout_hadturil.setVisibility(View.GONE);
   }
}
