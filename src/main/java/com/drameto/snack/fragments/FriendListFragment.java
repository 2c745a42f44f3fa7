/*
 * Shows the signed-in user's friends as one scrolling list: pending requests first, then fixed
 * action rows, then accepted friends grouped under letter headers, with a letter side bar and a
 * text search that swaps in a second list. onResume rebuilds the list from the local ORMLite
 * tables, then asks the server for the friend list; contactCallBack merges that reply into the
 * tables and rebuilds again. parseFriendList is the single place that turns a friend list into
 * adapter rows, side-bar letters and the letter-to-row map. Accept and delete actions post to the
 * server, and their callbacks read the friend remembered in accessPendingFriend or accessFriend
 * before changing the tables and rebuilding.
 */
package com.drameto.snack.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.InviteFriendActivity;
import com.drameto.snack.R;
import com.drameto.snack.RecommendActivity;
import com.drameto.snack.SearchPhoneActivity;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.Friend;
import com.drameto.snack.db.PendingFriend;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.ui.ListSideBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cQuery and mCallback used throughout are not declared here, so they come from UmengFragment;
 * mCallback supplies the sliding-menu toggle and the loading dialog.
 */
public class FriendListFragment extends UmengFragment {

    public static final String TAG = "FriendListFragment";

    private ListView friendList;
    private EditText searchInput;
    private ListView searchList;
    private DatabaseHelper databaseHelper;
    /**
     * Pending requests shown at the top of friendList; it is replaced wholesale in onResume and
     * contactCallBack and edited in place by accept and reject.
     */
    private List<PendingFriend> pendingList;
    /**
     * Accepted friends of the current owner as read from the Friend table; it is reloaded before
     * most rebuilds and passed to parseFriendList.
     */
    private List<Friend> dbList;
    private FriendsAdapter friendAdapter;
    private SearchAdapter searchAdapter;
    private ListSideBar sideBar;
    /**
     * Header letters in list order, rebuilt by parseFriendList and handed to the side bar.
     */
    private List<String> siderText;
    /**
     * Maps each header letter to the header's index inside the accepted section, not the whole
     * list; the side-bar listener adds delta and EXTRA_ITEM_NUM to reach the adapter position.
     */
    private Map<String, Integer> positions;
    private LayoutInflater inflater;
    /**
     * Friend whose delete request is in flight; delCallBack reads this single field, so it refers
     * to whichever delete was started last.
     */
    private Friend accessFriend;
    /**
     * Pending request whose accept is in flight; acceptCallBack reads it, so it refers to
     * whichever accept was tapped last.
     */
    private PendingFriend accessPendingFriend;
    private boolean searchModel = false;
    private InputMethodManager imm;
    /**
     * Handler message codes: CLOSE_IMM hides the keyboard and then schedules TOGGLE_MENU.
     */
    private static final int TOGGLE_MENU = 11;
    private static final int CLOSE_IMM = 22;
    private TextView titleview;
    /**
     * Count of fixed rows between the pending section and the accepted friends: the notification
     * card, an empty spacer view, the invite card and the phone search card.
     */
    private static final int EXTRA_ITEM_NUM = 4;
    private UMSocialService mController = null;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so messages run
     * there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == CLOSE_IMM) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                // The menu toggle is sent 100 ms later instead of being handled in this step, so
                // it runs after the keyboard hide request.
                handler.sendEmptyMessageDelayed(TOGGLE_MENU, 100);
            }
            if(msg.what == TOGGLE_MENU) {
                mCallback.toggleSlidingMenu();
            }
        }
    };

    /**
     * Gender-specific fallback bitmaps, loaded in init from cached drawables and used both as the
     * loading placeholder and as the avatar when no URL is usable.
     */
    private Bitmap defaultmanAvatar;
    private Bitmap defaultfamanAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard manager and the view-bound cQuery must exist before init, which finds every
        // view through cQuery.
        View view = inflater.inflate(R.layout.activity_friend_list, container, false);
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        cQuery = new PelrinorQuery(getActivity(), view);
        init();
        return view;
    }

    /**
     * Wires views, adapters and listeners only; no rows exist until onResume calls
     * parseFriendList.
     */
    private void init() {
        // The null checks keep bitmaps already loaded when the view is created again.
        if (defaultmanAvatar == null) {
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        }
        if (defaultfamanAvatar == null) {
            defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
        }
        inflater = LayoutInflater.from(getActivity());
        // ORMLite helper shared by every query below; DAOs are fetched from it on each use.
        databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        friendList = cQuery.id(R.id.friend_list).getListView();
        searchList = cQuery.id(R.id.search_friend_list).getListView();
        sideBar = (ListSideBar)cQuery.id(R.id.friend_sider_text).getView();
        friendAdapter = new FriendsAdapter();
        searchAdapter = new SearchAdapter();
        pendingList = new ArrayList<PendingFriend>();
        dbList = new ArrayList<Friend>();
        siderText = new ArrayList<String>();
        mController = UMServiceFactory.getUMSocialService("com.drameto.snack", RequestType.SOCIAL);
        searchInput = cQuery.id(R.id.search_input).getEditText();
        // Any non-empty text switches to search mode; clearing the field restores the grouped list
        // and rebuilds it from the table.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    searchModel = true;
                    sideBar.setVisibility(View.GONE);
                    friendList.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    try {
                        // The full friend list is reloaded and sorted here, while the search list
                        // itself is filled from searchFriend's own query.
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        Collections.sort(dbList, new NikeNameComparator());
                        searchAdapter.setData(searchFriend(s.toString()));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    searchModel = false;
                    searchList.setVisibility(View.GONE);
                    friendList.setVisibility(View.VISIBLE);
                    sideBar.setVisibility(View.VISIBLE);
                    try {
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        Collections.sort(dbList, new NikeNameComparator());
                        // Both arguments are the same list; parseFriendList copies it before
                        // inserting headers, so dbList keeps only real friends.
                        parseFriendList(dbList, dbList);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        titleview = cQuery.id(R.id.txt_frinend_title).getTextView();
        cQuery.id(R.id.btnMenu).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the two-step sequence in the handler: hide the keyboard, then toggle the
                // menu 100 ms later.
                handler.sendEmptyMessage(CLOSE_IMM);
            }
        });

        // Positions are relative to delta, the pending count plus its header row, or 0 when
        // nothing is pending. With two pending requests delta is 3: rows 0 and 1 are requests, 2
        // is the header, 3 the notification card (which handles its own click), 4 opens
        // recommendations, 5 invites, 6 opens phone search, and rows from 7 are accepted friends
        // or letter headers.
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == friendAdapter.getDelta() + 1) {
                    MobclickAgent.onEvent(getActivity(), "friend_list_new_friend");
                    startActivity(new Intent(getActivity(), RecommendActivity.class));
                } else if (position == friendAdapter.getDelta() + 3) {
                    MobclickAgent.onEvent(getActivity(), "friend_list_search");
                    startActivity(new Intent(getActivity(), SearchPhoneActivity.class));
                } else if (position == friendAdapter.getDelta() + 2) {
                    if (getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    MobclickAgent.onEvent(getActivity(), "friend_list_invite");
                    startActivity(new Intent(getActivity(), InviteFriendActivity.class));
                } else if (position > friendAdapter.getDelta()) {
                    Friend friend = (Friend)friendAdapter.getItem(position);
                    if (friend != null && friend.userid != -1) {
                        startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", friend.userid).putExtra("user_name", friend.nickname).putExtra("user_exp", friend.userexp));
                    }
                } else {
                    PendingFriend friend = (PendingFriend)friendAdapter.getItem(position);
                    if ((friend != null && friend.ownerId != -1)) {
                        startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", friend.uid).putExtra("user_name", friend.nickname).putExtra("user_exp", friend.userexp));
                    }
                }
            }
        });

        sideBar.setOnLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Example: with nothing pending and header B stored at 5, the list jumps to 5 + 0
                // + 4 = 9.
                friendList.setSelection(positions.get(s) + (friendAdapter.getDelta() + EXTRA_ITEM_NUM));
            }
        });

        // Search rows map one-to-one onto the query result, so the index goes straight to
        // searchAdapter.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Friend friend = searchAdapter.getItem(i);
                if (friend != null && friend.userid != -1) {
                    startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", friend.userid).putExtra("user_name", friend.nickname).putExtra("user_exp", friend.userexp));
                }
            }
        });

        friendList.setAdapter(friendAdapter);
        searchList.setAdapter(searchAdapter);
    }

    /**
     * Builds the grouped accepted section: sorts a copy of dbList, then walks it and inserts a
     * placeholder Friend (userid -1, label in nickname) before the first name of each new initial.
     * i is the index in the sorted array and kindNum the headers inserted so far, so i + kindNum
     * is that friend's current index in result. Example: sorted names 123, abc, abd, bcd give #,
     * 123, A, abc, abd, B, bcd, with positions # 0, A 2, B 5.
     */
    private void parseFriendList(List<Friend> dbList, List<Friend> originList) {
        positions =  new HashMap<String, Integer>();
        siderText = new ArrayList<String>();
        List<Friend> result = new ArrayList<Friend>(dbList);
        Collections.sort(result, new NikeNameComparator());
        Friend[] friends = result.toArray(new Friend[result.size()]);
        char  cuChar = 0;
        char temp = 0;
        int kindNum = 0;
        boolean isNumAdd = false;
        for (int i = 0; i < friends.length; i++) {
            temp = 0;
            // Lowercased initials below 'a', such as digits or punctuation, fall to the else
            // branch and share one '#' header.
            if (friends[i].namepinyin.toLowerCase().charAt(0) >= 'a') {
                // Counts temp up from 0 until it equals the initial; for an initial above 'z' it
                // stops at the character after 'z', which selects the '#' branch below.
                while(!friends[i].namepinyin.toLowerCase().startsWith(temp + "") && temp <= 'z') {
                    temp = (char) (temp + 1);
                }
                // The sort keeps equal initials together, so comparing with cuChar adds each
                // letter header once.
                if (cuChar != temp && temp <= 'z') {
                    cuChar = temp;
                    Friend friend = new Friend();
                    String tag = (cuChar + "").toUpperCase();
                    friend.userid = -1;
                    friend.nickname = tag;
                    siderText.add(tag);
                    positions.put(tag, i + kindNum);
                    result.add(i + kindNum, friend);
                    kindNum ++;
                } else if (temp > 'z') {
                    if (i > (friends.length - 1)) break;
                    Friend friend = new Friend();
                    friend.userid = -1;
                    friend.nickname = "#";
                    siderText.add("#");
                    positions.put("#", i + kindNum);
                    result.add(i + kindNum, friend);
                    break;
                }
            } else {
                // isNumAdd limits this branch to one '#' header, placed before the first such
                // name.
                if (!isNumAdd) {
                    Friend friend = new Friend();
                    friend.userid = -1;
                    friend.nickname = "#";
                    siderText.add("#");
                    positions.put("#", i + kindNum);
                    result.add(i + kindNum, friend);
                    kindNum ++;
                    isNumAdd = true;
                }
            }
        }
        sideBar.setSideTexts(siderText.toArray(new String[siderText.size()]));
        sideBar.setVisibility(View.VISIBLE);
        // pendingList is passed by reference, so the adapter's pending section is the fragment's
        // own list.
        friendAdapter.setData(pendingList, result, originList);
    }

    /**
     * Matches the owner's friends whose phone starts with the keywords, or whose namepinyin,
     * nickname or note contains them, with the ownerid test chained last through and(); results
     * are ordered by namepinyin ascending. Example: "li" becomes phone LIKE 'li%' and the other
     * fields LIKE '%li%'. Null or empty keywords return an empty list without a query, and an
     * SQLException also leaves the empty list.
     */
    private List<Friend> searchFriend(String keywords) {
        List<Friend> result = new ArrayList<Friend>();
        if (keywords == null || keywords.equals("")) return result;
        try {
            String kw = "%" + keywords + "%";
            result = databaseHelper.getDao(Friend.class).queryBuilder()
            .orderBy("namepinyin", true).where()
            .like("phone", keywords + "%").or()
            .like("namepinyin", kw).or()
            .like("nickname", kw).or()
            .like("note", kw).and()
            .eq("ownerid", ResourceTaker.userInfo.userId)
            .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Serves one ListView with several row kinds chosen only by position: pending requests from 0,
     * a header row when any are pending, four fixed rows starting at delta, then mAccept, which
     * already holds the letter headers from parseFriendList.
     */
    private class FriendsAdapter extends BaseAdapter {

        private List<Friend> mOrigin;
        /**
         * Rows before the fixed rows: pending count plus one header row, or 0 when nothing is
         * pending; only setData sets it.
         */
        private int delta = 0;
        private List<PendingFriend> mWait;
        private List<Friend> mAccept;

        public FriendsAdapter() {
            mOrigin = new ArrayList<Friend>();
            mWait = new ArrayList<PendingFriend>();
            mAccept = new ArrayList<Friend>();
        }


        public int getDelta() {
            return delta;
        }

        /**
         * delta is recomputed from wait here so that getCount, getItem, getView and the item-click
         * listener agree. Example: three pending requests give delta 4.
         */
        public void setData(List<PendingFriend> wait, List<Friend> accept, List<Friend> origin) {
            this.mOrigin = origin;
            this.mWait = wait;
            this.mAccept = accept;
            this.delta = mWait.size() > 0 ? mWait.size() + 1 : 0;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 2 pending and 7 accepted rows give 2 + 1 + 4 + 7 = 14 rows; with nothing
            // pending, 7 + 4 = 11.
            return mWait.size() > 0 ? mWait.size() + 1 + EXTRA_ITEM_NUM + mAccept.size() : mAccept.size() + EXTRA_ITEM_NUM;
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            if (position < mWait.size()) {
                result = mWait.get(position);
            } else if (position < mWait.size() || position > delta) {
                if (position > (delta + EXTRA_ITEM_NUM)) {
                    result = mAccept.get(position - delta - EXTRA_ITEM_NUM);
                }
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Pending request card with accept and delete buttons.
            if (mWait.size() > 0 && position < mWait.size()) {
                PendingFriend friend = mWait.get(position);
                convertView = inflater.inflate(R.layout.item_friend_wait_card, null, false);

                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                convertView.setTag(true);
                String avatorUrl = friend.avatar;
                // Example: an avatar ending "a/0" becomes "a/132", and "a.jpg" becomes
                // "a.jpg!132".
                if (avatorUrl.endsWith("/0")) {
                    avatorUrl = avatorUrl.substring(0,avatorUrl.length()-1) + "132";
                } else {
                    avatorUrl = avatorUrl + "!132";
                }
                // The gender preset (0 picks defaultfamanAvatar, any other value defaultmanAvatar)
                // is shown while the image loads.
                ImageOptions io = new ImageOptions();
                io.round = 66;
                if (friend.usergender == 0) {
                    io.preset = defaultfamanAvatar;
                } else {
                    io.preset = defaultmanAvatar;
                }
                io.animation = AQuery.FADE_IN;
                if (avatorUrl!=null && !avatorUrl.equals("")) {
                    cQuery.id(R.id.friend_card_avatar).image(avatorUrl, io);
                } else {
                    if (friend.usergender == 0) {
                        cQuery.id(R.id.friend_card_avatar).image(defaultfamanAvatar);
                    } else {
                        cQuery.id(R.id.friend_card_avatar).image(defaultmanAvatar);
                    }
                }
                // The level drawable comes from the value checkUserLevel gives for userexp; values
                // outside 1 to 9 leave the level image unset.
                cQuery.id(R.id.friend_card_text).text(mWait.get(position).nickname);
                switch( checkUserLevel(mWait.get(position).userexp)){
                    case 1:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level1);
                        break;
                    case 2:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level2);
                        break;
                    case 3:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level3);
                        break;
                    case 4:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level4);
                        break;
                    case 5:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level5);
                        break;
                    case 6:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level6);
                        break;
                    case 7:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level7);
                        break;
                    case 8:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level8);
                        break;
                    case 9:
                        cQuery.id(R.id.image_userlevel).background(R.drawable.user_level9);
                        break;
                }
                // The request message is shown only when it has non-whitespace text; otherwise the
                // view is set to gone.
                if(mWait.get(position).msg!=null && !mWait.get(position).msg.trim().equals("")){
                    cQuery.id(R.id.txtMsg).text(mWait.get(position).msg);
                }else{
                    cQuery.id(R.id.txtMsg).gone();
                }

                // The row position is stored in the button tag and read back on click to index
                // mWait.
                cQuery.id(R.id.friend_accept_btn).tag(position);
                cQuery.id(R.id.friend_accept_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PendingFriend friend = mWait.get((Integer) v.getTag());
                        mCallback.showLoadingDialog();
                        // Remembered for acceptCallBack, which reads it once the server replies.
                        accessPendingFriend = friend;
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                        params.put("req_id", friend.reqId);
                        params.put("request_user_id", friend.uid);
                        params.put("app", "yy");
                        // The reply goes to acceptCallBack, which hides the loading dialog shown
                        // above.
                        cQuery.ajax(ResourceTaker.getPostAcceptFriendURL(), params, JSONObject.class, acceptCallBack);
                    }
                });

                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getItem returns the pending entry here because the tagged position is
                        // below mWait.size().
                        delpandFriend((PendingFriend) getItem((Integer) v.getTag()));
                    }
                });
            } else if (mWait.size() > 0 && position == mWait.size()) {
                convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                cQuery.text("");
            } else if ((mWait.size() > 0 && position == (mWait.size() + 1)) || (mWait.size() == 0 && position == delta)) {
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.new_friend);
                cQuery.id(R.id.friend_card_text).text("好友通知");
                int unreadCount = new ResourceTaker(getActivity()).getUnreadFriendNotificationCount();
                if (unreadCount > 0) {
                    cQuery.id(R.id.txtRecommendNumber).visible().text("" + unreadCount);
                }
                cQuery.id(R.id.sliding_body).clicked(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(getActivity(), "friend_list_new_friend");
                        startActivity(new Intent(getActivity(), RecommendActivity.class));

                    }
                });
            } else if ((mWait.size() > 0 && position == (mWait.size() + 2)) || (mWait.size() == 0 && position == delta + 1)) {
                // Spacer at delta + 1 is a bare empty View.
                convertView = new View(getActivity());
            } else if ((mWait.size() > 0 && position == (mWait.size() + 3)) || (mWait.size() == 0 && position == delta + 2)) {
                // Invite card at delta + 2; its click is handled by friendList's item listener.
                convertView = inflater.inflate(R.layout.item_friend_invite, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.invite_friend);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_contact_friend);
                cQuery.id(R.id.txtMsg).text("【有奖】每邀请一位好友经验+50，积分+20");
            } else if ((mWait.size() > 0 && position == (mWait.size() + 4)) || (mWait.size() == 0 && position == delta + 3)) {
                // Phone search card at delta + 3; friendList's item listener opens
                // SearchPhoneActivity for it.
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.contact);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_search_friend);
            } else {
                // Accepted section: index is position - delta - EXTRA_ITEM_NUM, so with one
                // pending request (delta 2) position 6 reads mAccept[0].
                Friend friend = mAccept.get(position - delta - EXTRA_ITEM_NUM);
                // Real friends have a positive userid; letter headers from parseFriendList carry
                // -1 and render as label rows.
                if (friend.userid > 0) {
                    convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                    assert convertView != null;
                    convertView.setTag(true);
                    PelrinorQuery cQuery = new PelrinorQuery(convertView);
                    String avatorUrl = friend.avatar;
                    if (avatorUrl.endsWith("/0")) {
                        avatorUrl = avatorUrl.substring(0,avatorUrl.length()-1) + "132";
                    } else {
                        avatorUrl = avatorUrl + "!132";
                    }
                    ImageOptions io = new ImageOptions();
                    io.round = 66;
                    if (friend.usergender == 0) {
                        io.preset = defaultfamanAvatar;
                    } else {
                        io.preset = defaultmanAvatar;
                    }
                    io.animation = AQuery.FADE_IN;
                    // An empty avatar turns into "!132" after the rewrite above, so this
                    // comparison sends it to the gender default bitmap.
                    if (avatorUrl!=null && !avatorUrl.equals("!132")) {
                        cQuery.id(R.id.friend_card_avatar).image(avatorUrl, io);
                    } else {
                        if (friend.usergender == 0) {
                            cQuery.id(R.id.friend_card_avatar).image(defaultfamanAvatar);
                        } else {
                            cQuery.id(R.id.friend_card_avatar).image(defaultmanAvatar);
                        }
                    }
                    // 有备注显示备注，不显示昵称
                    if(friend.note!=null && !friend.note.equals("")){
                        cQuery.id(R.id.friend_card_text).text(friend.note);
                    }else{
                        cQuery.id(R.id.friend_card_text).text(friend.nickname);
                    }
                    switch(checkUserLevel(friend.userexp)){
                        case 1:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level1);
                            break;
                        case 2:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level2);
                            break;
                        case 3:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level3);
                            break;
                        case 4:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level4);
                            break;
                        case 5:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level5);
                            break;
                        case 6:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level6);
                            break;
                        case 7:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level7);
                            break;
                        case 8:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level8);
                            break;
                        case 9:
                            cQuery.id(R.id.image_userlevel).background(R.drawable.user_level9);
                            break;
                    }

                    // The position in the tag is read back through getItem to find the friend to
                    // delete.
                    cQuery.id(R.id.friend_del_btn).tag(position);
                    cQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delFriend((Friend) getItem((Integer) v.getTag()));
                        }
                    });

                } else {
                    convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                    PelrinorQuery cQuery = new PelrinorQuery(convertView);
                    cQuery.text(friend.nickname);
                }
            }
            return convertView;
        }
    }

    /**
     * Flat list of search results with no headers or fixed rows; setData replaces the list
     * reference and refreshes.
     */
    private class SearchAdapter extends BaseAdapter {

        private List<Friend> mFriends;

        public SearchAdapter() {
            mFriends =  new ArrayList<Friend>();
        }

        public void setData(List<Friend> friends) {
            mFriends = friends;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFriends.size();
        }

        @Override
        public Friend getItem(int position) {
            return mFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Friend friend = mFriends.get(position);

            // Rows with a positive userid render as friend cards with a delete button; any other
            // row renders as a label.
            if (friend.userid > 0) {
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                assert convertView != null;
                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                // Same avatar URL rewrite as the friend list: "a/0" becomes "a/132", anything else
                // gets "!132" appended.
                String avatorUrl = friend.avatar;
                if (avatorUrl.endsWith("/0")) {
                    avatorUrl = avatorUrl.substring(0,avatorUrl.length()-1) + "132";
                } else {
                    avatorUrl = avatorUrl + "!132";
                }
                ImageOptions io = new ImageOptions();
                io.round = 66;
                if (friend.usergender == 0) {
                    io.preset = defaultfamanAvatar;
                } else {
                    io.preset = defaultmanAvatar;
                }
                io.animation = AQuery.FADE_IN;
                if (avatorUrl!=null && !avatorUrl.equals("")) {
                    cQuery.id(R.id.friend_card_avatar).image(avatorUrl, io);
                } else {
                    if (friend.usergender == 0) {
                        cQuery.id(R.id.friend_card_avatar).image(defaultfamanAvatar);
                    } else {
                        cQuery.id(R.id.friend_card_avatar).image(defaultmanAvatar);
                    }
                }
                // 有备注则显示备注，不显示昵称
                if(friend.note!=null && !friend.note.equals("")){
                    cQuery.id(R.id.friend_card_text).text(friend.note);
                }else{
                    cQuery.id(R.id.friend_card_text).text(friend.nickname);
                }
                // The tagged position indexes mFriends directly through getItem.
                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delFriend(getItem((Integer) v.getTag()));
                    }
                });

            } else {
                convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertView);
                cQuery.text(friend.nickname);
            }

            return convertView;
        }
    }

    /**
     * Either branch orders by the lowercased namepinyin, so case is ignored: "Bob" sorts after
     * "alice". parseFriendList's single pass relies on this order to keep equal initials adjacent.
     */
    private class NikeNameComparator implements Comparator<Friend> {

        @Override
        public int compare(Friend lhs, Friend rhs) {
            if ((lhs.namepinyin.toLowerCase().charAt(0) <= 'z' && lhs.namepinyin.toLowerCase().charAt(0) >= 'a') || (rhs.namepinyin.toLowerCase().charAt(0) <= 'z' && rhs.namepinyin.toLowerCase().charAt(0) >= 'a')) {
                return lhs.namepinyin.toLowerCase().compareTo(rhs.namepinyin.toLowerCase());
            } else {
                return lhs.namepinyin.toLowerCase().compareTo(rhs.namepinyin.toLowerCase());
            }
        }
    }

    /**
     * Rejects a pending request: removes it from storage and pendingList and rebuilds the list at
     * once, then posts the rejection and only logs the reply, so the row disappears whatever the
     * server answers.
     */
    private void delpandFriend(final PendingFriend friend) {
        new ResourceTaker(getActivity()).removePendingFriendByUID(friend.uid);

        // The object came from pendingList through getItem, since the adapter holds the same list
        // reference.
        pendingList.remove(friend);
        try {
            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
            Collections.sort(dbList, new NikeNameComparator());
            parseFriendList(dbList, dbList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("req_id", friend.reqId);
        params.put("app", "yy");
        cQuery.ajax(ResourceTaker.getRejectFriendRequestURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object,
                    AjaxStatus status) {
                Log.i(getClass().getName(), String.valueOf(object));
            }
        });
    }

    /**
     * Starts a delete: shows the loading dialog, remembers the friend for delCallBack and posts
     * its userid; local data changes only after the server confirms.
     */
    private void delFriend(final Friend friend) {
        mCallback.showLoadingDialog();
        accessFriend = friend;
        Log.d("FriendListFragment", "friend call start to del  = " + friend.userid + " name = " + friend.nickname);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("delete_user_id", friend.userid);
        params.put("app", "yy");
        cQuery.ajax(ResourceTaker.getPostDelFriendURL(), params, JSONObject.class, delCallBack);
    }



    /**
     * Merges the server's friend list into the local Friend and Contact tables, then rebuilds the
     * list from the friends the server returned plus its pending requests.
     */
    private AjaxCallback<JSONObject> contactCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            super.callback(url, object, status);
            List<Friend> callList = new ArrayList<Friend>();
            if (object != null) {
                JSONArray jFriends = null;
                try {
                    if (object.getInt("result_code") == 1) {
                        jFriends = object.getJSONArray("friends");
                    }
                    // jFriends stays null unless result_code is 1, which skips the whole merge. An
                    // empty array with local rows still runs it, and the prune below then has only
                    // the ownerid test, deleting all of the owner's friends.
                    if (jFriends != null && jFriends.length() >= 0) {

                        // Autocommit is turned off on a connection over the writable database and
                        // commit is called after every write; a JSON or SQL exception before that
                        // point skips the commit.
                        AndroidDatabaseConnection ac = new AndroidDatabaseConnection(databaseHelper.getWritableDatabase(), true);
                        ac.setAutoCommit(false);

                        Dao<Contact, ?> contractDao = databaseHelper.getDao(Contact.class);
                        Dao<Friend, ?> friendDao = databaseHelper.getDao(Friend.class);

                        for (int i = 0; i < jFriends.length(); i++) {
                            JSONObject jF = jFriends.getJSONObject(i);
                            Friend friend = new Friend();
                            friend.avatar = jF.getString("avatar");
                            friend.userid = jF.getInt("id");
                            friend.nickname = jF.getString("nickname");
                            friend.phone = jF.getString("phone");
                            friend.namepinyin = jF.getString("pinyin");
                            // remark_name fills both note and remark; cards show note in place of
                            // the nickname when it is non-empty.
                            friend.note = jF.getString("remark_name");
                            friend.remark = jF.getString("remark_name");
                            friend.userexp = jF.getInt("user_exp");
                            friend.usergender = jF.getInt("gender");
                            friend.ownerid = ResourceTaker.userInfo.userId;
                            // Existing rows are matched on userid plus ownerid, so the same user
                            // stored under another owner stays a separate row.
                            List<Friend> friendlist = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("userid", friend.userid).and().eq("ownerid", friend.ownerid ).query();
                            // A new friend is inserted and the matching Contact rows are marked
                            // added; an existing friend is updated in place under its stored _id.
                            if (friendlist.size() <= 0) {
                                friend._id = friendDao.create(friend);
                                UpdateBuilder<Contact, ?> friendupdate = contractDao.updateBuilder();
                                friendupdate.where().eq("userid", friend.userid).and().eq("ownerid", ResourceTaker.userInfo.userId);
                                friendupdate.updateColumnValue("added", true);
                                contractDao.update(friendupdate.prepare());
                                callList.add(friend);
                            } else {
                                friend._id = friendlist.get(0)._id;
                                friendDao.update(friend);
                                callList.add(friend);
                            }
                        }

                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        // Pruning runs only when the table holds more rows than the server sent.
                        // It chains userid <> each returned id with and(), ending in ownerid equal
                        // to the current user. Example: returned ids 5 and 9 select rows with
                        // userid <> 5 AND userid <> 9 AND ownerid = current user.
                        if (dbList.size() > callList.size()) {
                            // remove local friends that the server no longer returns
                            QueryBuilder<Friend, ?> qb = friendDao.queryBuilder();
                            Where<Friend, ?> ww = qb.where();
                            for (Friend friend : callList) {
                                ww.ne("userid", friend.userid);
                                ww.and();
                            }
                            ww.eq("ownerid", ResourceTaker.userInfo.userId);

                            Log.d("FriendListFragment", "friend nickname = " + qb.prepare().toString());
                            List<Friend> deleted = friendDao.query(qb.prepare());
                            // Each friend no longer returned is deleted, and its Contact rows get
                            // added set back to false.
                            for (Friend friend : deleted) {
                                friendDao.delete(friend);
                                UpdateBuilder<Contact, ?> friendupdate = contractDao.updateBuilder();
                                friendupdate.where().eq("userid", friend.userid).and().eq("ownerid", ResourceTaker.userInfo.userId);
                                friendupdate.updateColumnValue("added", false);
                                contractDao.update(friendupdate.prepare());
                                Log.d("FriendListFragment", "friend nickname = " + friend.nickname + " id = " + friend.userid);
                            }
                        }
                        ac.commit(null);
                        // callList, not the table, feeds the rebuild, so the list shows exactly
                        // what the server returned.
                        Collections.sort(callList, new NikeNameComparator());
                        ResourceTaker taker = new ResourceTaker(getActivity());
                        JSONArray jOF = object.getJSONArray("unpassed_friends");
                        // The pending list becomes whatever addPendingFriend returns for
                        // unpassed_friends; a missing key throws JSONException after the commit
                        // and skips the rebuild.
                        pendingList = taker.addPendingFriend(jOF);
                        parseFriendList(callList, callList);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles the accept reply. With result_code 1 the remembered request becomes a Friend row,
     * created or updated by userid and ownerid, matching Contacts are marked added, and the list
     * rebuilds. Any other code still drops the request locally and shows the server's error_msg; a
     * null reply shows the network failure popup.
     */
    private AjaxCallback<JSONObject> acceptCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            super.callback(url, object, status);
            mCallback.hideLoadingDialog();
            if (object != null) {
                try {
                    if (object.getInt("result_code") == 1) {
                        ResourceTaker.removePendingFriend(getActivity(), accessPendingFriend.reqId);
                        pendingList.remove(accessPendingFriend);
                        Friend friend = new Friend();
                        friend.avatar = accessPendingFriend.avatar;
                        friend.userid = accessPendingFriend.uid;
                        friend.nickname = accessPendingFriend.nickname;
                        friend.phone = accessPendingFriend.phone;
                        friend.namepinyin = accessPendingFriend.pinyin;
                        friend.userexp = accessPendingFriend.userexp;
                        friend.ownerid = ResourceTaker.userInfo.userId;
                        List<Friend> friendlist = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("userid", friend.userid).and().eq("ownerid", friend.ownerid ).query();
                        if (friendlist.size() <= 0) {
                            friend._id = databaseHelper.getDao(Friend.class).create(friend);
                            // Only a newly created row is appended to dbList; an existing row is
                            // updated in the table.
                            dbList.add(friend);
                        } else {
                            friend._id = friendlist.get(0)._id;
                            databaseHelper.getDao(Friend.class).update(friend);
                        }
                        Dao<Contact, ?> contractDao = databaseHelper.getDao(Contact.class);
                        UpdateBuilder<Contact, ?> friendupdate = contractDao.updateBuilder();
                        // Contact rows here must also match the request's phone, besides ownerid
                        // and userid.
                        friendupdate.where().eq("ownerid", ResourceTaker.userInfo.userId).and().eq("userid", friend.userid).and().eq("phone", friend.phone);
                        friendupdate.updateColumnValue("added", true);
                        databaseHelper.getDao(Contact.class).update(friendupdate.prepare());
                        Collections.sort(dbList, new NikeNameComparator());
                        parseFriendList(dbList, dbList);
                        new CustomPopupNoButton(getActivity()).setContent(
                                getString(R.string.accept_friend_success)).
                                setIcon(R.drawable.tick).show(1500);
                    } else {
                        ResourceTaker.removePendingFriend(getActivity(), accessPendingFriend.reqId);
                        pendingList.remove(accessPendingFriend);
                        parseFriendList(dbList, dbList);
                        new CustomPopupNoButton(getActivity()).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                new CustomPopupNoButton(getActivity()).setContent(getString(R.string.failed_with_network_problem)).setIcon(R.drawable.warning).show(1500);
            }
        }
    };

    /**
     * Handles the delete reply. Only result_code 1 with no SQLException removes the friend
     * locally, clears the Contact added flag, reloads, rebuilds and returns; every other non-null
     * reply falls through to the failure popup. JSON errors only print a trace, and a null reply
     * only hides the dialog.
     */
    private AjaxCallback<JSONObject> delCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            super.callback(url, object, status);
            mCallback.hideLoadingDialog();
            if (object != null) {
                try {
                    if (object.getInt("result_code") == 1) {
                        try {
                            new ResourceTaker(getActivity()).deleteFriend(accessFriend.userid);
                            Dao<Contact, ?> contractDao = databaseHelper.getDao(Contact.class);
                            UpdateBuilder<Contact, ?> friendupdate = contractDao.updateBuilder();
                            // Contact rows are matched on owner, phone and userid of the
                            // remembered friend.
                            friendupdate.where().eq("ownerid", ResourceTaker.userInfo.userId).and().eq("phone", accessFriend.phone).and().eq("userid", accessFriend.userid);
                            friendupdate.updateColumnValue("added", false);
                            databaseHelper.getDao(Contact.class).update(friendupdate.prepare());
                            new CustomPopupNoButton(getActivity()).setContent(R.string.del_friend_success).setIcon(R.drawable.tick).show(1500);
                            dbList.clear();
                            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                            Collections.sort(dbList, new NikeNameComparator());
                            parseFriendList(dbList, dbList);
                            return;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    new CustomPopupNoButton(getActivity()).setContent(R.string.del_friend_failed).setIcon(R.drawable.warning).show(1500);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Pending rows are read with queryForAll, without an ownerid filter.
            pendingList = databaseHelper.getDao(PendingFriend.class).queryForAll();
            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
            // Clears stored pending requests from users who are already friends; pendingList was
            // read above, so this loop does not change it.
            for (int a = 0; a < dbList.size(); a++) {
                Friend friend = dbList.get(a);
                new ResourceTaker(getActivity()).removePendingFriendByUID(friend.userid);
            }
            Collections.sort(dbList, new NikeNameComparator());
            parseFriendList(dbList, dbList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.i(getClass().getName(), String.format(ResourceTaker.getGetContactURL(), ResourceTaker.userInfo.authToken));
        // The reply goes to contactCallBack, which rebuilds the list a second time.
        cQuery.ajax(String.format(ResourceTaker.getGetContactURL(), ResourceTaker.userInfo.authToken), JSONObject.class, contactCallBack);
        // Focus moves to the title so the search field loses it, then a keyboard hide is requested
        // if anything holds focus.
        titleview.requestFocus();
        if(getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromInputMethod(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
