/*
 * Shows the signed-in user's friends, pending friend requests and a local search over friends, all
 * kept in an ORMLite database and refreshed from the server. onResume first rebuilds the list from
 * stored Friend and PendingFriend rows, then requests the contact list; contactCallBack upserts
 * the returned friends, reloads the pending requests and rebuilds again. parseFriendList sorts
 * friends with NikeNameComparator, inserts letter header rows, fills the side bar index and hands
 * the pending requests and rows to FriendsAdapter, whose row positions depend on the pending
 * count. Accept, reject and delete actions store the affected item in a field before sending the
 * request, and the matching callback reads it back to update the database and redraw. Typing in
 * the search box swaps the grouped list for SearchAdapter, which is fed by a LIKE query, and
 * clearing it swaps back.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.pelrinor.util._AbstractActivity;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.Friend;
import com.drameto.snack.db.PendingFriend;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.ui.ListSideBar;
import com.drameto.snack.ui.ListSideBar.OnLetterChangedListener;
import com.umeng.analytics.MobclickAgent;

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
 * 我的圈子列表展示
 */
public class FriendListActivity extends _AbstractActivity {
    /**
     * Number of fixed rows placed after the pending section and before the first friend row: the
     * notifications card, a blank spacer, the invite card and the search card. getCount, getItem,
     * getView and the side bar jump all offset friend indices by it.
     */
    private final static int EXTRA_ITEM_NUM = 4;
    private ListView friendList;
    private ListView searchList;
    private ListSideBar sideBar;
    private FriendsAdapter friendAdapter;
    private SearchAdapter searchAdapter;
    private LayoutInflater inflater;
    private DatabaseHelper databaseHelper;
    /**
     * Maps each header tag ("A".."Z" or "#") to its index in the list built by parseFriendList.
     * That index is already shifted past the pending section (pending count plus one separator, or
     * 0 when there are none), and the side bar adds EXTRA_ITEM_NUM to reach the adapter row. It is
     * null until parseFriendList first runs.
     */
    private Map<String, Integer> positions;
    /**
     * Header tags in the order parseFriendList inserted them, handed to the side bar; a new list
     * is built on every call.
     */
    private List<String> siderText;
    /**
     * Pending friend requests shown above the friend rows. The same list object goes to
     * FriendsAdapter, so removals in the callbacks change the adapter's data before the next
     * parseFriendList call redraws it.
     */
    private List<PendingFriend> pendingList;
    /**
     * The current owner's friends as last read from the database; most rebuilds reload and re-sort
     * it first.
     */
    private List<Friend> dbList;
    /**
     * Request being accepted, set by the accept button just before its request is sent and read by
     * acceptCallBack. A second accept sent before the first reply replaces it, and the first reply
     * then acts on the second request.
     */
    private PendingFriend accessPendingFriend;
    /**
     * Friend being deleted, set by delFriend and read by delCallBack; a later delFriend call made
     * before the reply arrives replaces it.
     */
    private Friend accessFriend;
    private EditText searchInput;
    private Bitmap defaultmanAvatar;
    private Bitmap defaultfamanAvatar;
    private TextView titleview;
    /**
     * Handles the contact-list reply requested in onResume. When result_code is 1, each entry of
     * "friends" is inserted or updated as a Friend row of the current owner, the pending requests
     * are replaced from "unpassed_friends", and the list is rebuilt from the server's friends. Any
     * other code, a null reply, or a JSON or SQL error leaves the displayed list unchanged; errors
     * are only printed.
     */
    private AjaxCallback<JSONObject> contactCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            super.callback(url, json, status);
            ArrayList<Friend> callList = new ArrayList<Friend>();
            if (json != null) {
                try {
                    int result_code = json.getInt("result_code");
                    JSONArray friendList = null;
                    if (result_code == 1) {
                        friendList = json.getJSONArray("friends");
                    }
                    if (friendList != null && friendList.length() >= 0) {        //friendList.length() maybe 0
                        // An empty array still reaches the commit and the rebuild, so the list
                        // then shows only the pending requests and the fixed rows.
                        int friendsCount = friendList.length();
                        // Opens a connection on the writable database with auto-commit off; the
                        // commit below runs only if nothing in the loop throws.
                        AndroidDatabaseConnection dc = new AndroidDatabaseConnection(databaseHelper.getWritableDatabase(), true);
                        dc.setAutoCommit(false);
                        databaseHelper.getDao(Contact.class);
                        Dao<Friend, ?> friendDao = databaseHelper.getDao(Friend.class);
                        for (int delFriendIndex = 0; delFriendIndex < friendsCount; delFriendIndex++) {
                            JSONObject ufrJson = friendList.getJSONObject(delFriendIndex);
                            Friend f = new Friend();
                            f.avatar = ufrJson.getString("avatar");
                            f.userid = ufrJson.getInt("id");
                            f.nickname = ufrJson.getString("nickname");
                            f.phone = ufrJson.getString("phone");
                            f.namepinyin = ufrJson.getString("pinyin");
                            // Both note and remark take the server's remark_name. The cards show
                            // note in place of the nickname when note is non-empty.
                            f.note = ufrJson.getString("remark_name");
                            f.remark = ufrJson.getString("remark_name");
                            f.userexp = ufrJson.getInt("user_exp");
                            f.usergender = ufrJson.getInt("gender");
                            f.ownerid = ResourceTaker.userInfo.userId;
                            // Upsert keyed on (userid, ownerid). A missing row is created, while
                            // an existing row's _id is copied so that update writes over that row
                            // instead of adding a duplicate. In both cases the friend is added to
                            // callList.
                            List<Friend> ofef = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("userid", f.userid).and().eq(
                                    "ownerid", f.ownerid).query();
                            if (ofef.size() <= 0) {
                                f._id = friendDao.create(f);
                                callList.add(f);
                            } else {
                                f._id = ofef.get(0)._id;
                                friendDao.update(f);
                                callList.add(f);
                            }
                        }
                        // dbList is refreshed from the database for later actions, while the
                        // rebuild below uses callList, the server's own friend list.
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        dc.commit(null);
                        Collections.sort(callList, new NikeNameComparator());
                        ResourceTaker rf = new ResourceTaker(FriendListActivity.this);
                        // pendingList becomes whatever addPendingFriend returns for the
                        // "unpassed_friends" array. A reply with result_code 1 but no such key
                        // throws JSONException after the commit, so the list is not rebuilt.
                        pendingList = rf.addPendingFriend(json.getJSONArray("unpassed_friends"));
                        parseFriendList(callList, callList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Handles the accept reply, and hideLoadingDialog runs first so the dialog closes whatever the
     * outcome. With result_code 1, the request is deleted from storage and from pendingList, a
     * Friend built from it is upserted, the owner's matching Contact row gets added = true, and
     * the list is rebuilt with a success popup. Any other code still drops the request and shows
     * the server's error_msg. A null reply only shows the network failure popup and keeps the
     * request listed.
     */
    private AjaxCallback<JSONObject> acceptCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            hideLoadingDialog();
            if (json != null) {
                try {
                    int result_code = json.getInt("result_code");
                    if (result_code == 1) {
                        ResourceTaker.removePendingFriend(FriendListActivity.this, accessPendingFriend.reqId);//把待处理的好友请求删除
                        pendingList.remove(accessPendingFriend);

                        // Only the fields a pending request carries are copied; note, remark and
                        // gender are not set here, and a later contact-list reply overwrites the
                        // whole row.
                        Friend f = new Friend();
                        f.avatar = accessPendingFriend.avatar;
                        f.userid = accessPendingFriend.uid;
                        f.nickname = accessPendingFriend.nickname;
                        f.phone = accessPendingFriend.phone;
                        f.namepinyin = accessPendingFriend.pinyin;
                        f.userexp = accessPendingFriend.userexp;
                        f.ownerid = ResourceTaker.userInfo.userId;

                        List<Friend> ofef = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("userid", f.userid).and().eq(
                                "ownerid", f.ownerid).query();
                        // Only a newly created row is appended to dbList. An existing row is
                        // updated in the database, but dbList keeps its old object.
                        if (ofef.size() <= 0) {
                            f._id = databaseHelper.getDao(Friend.class).create(f);
                            dbList.add(f);
                        } else {
                            f._id = ofef.get(0)._id;
                            databaseHelper.getDao(Friend.class).update(f);
                        }
                        // A Contact is flagged only when owner, userid and phone all equal the new
                        // friend's values; a contact stored with a different phone string is left
                        // unchanged.
                        UpdateBuilder<Contact, ?> delCon = databaseHelper.getDao(Contact.class).updateBuilder();
                        delCon.where().eq("ownerid", ResourceTaker.userInfo.userId).and().eq("userid", f.userid).and().eq(
                                "phone", f.phone);
                        delCon.updateColumnValue("added", true);
                        databaseHelper.getDao(Contact.class).update(delCon.prepare());
                        Collections.sort(dbList, new NikeNameComparator());
                        parseFriendList(dbList, dbList);
                        CustomPopupNoButton popup = new CustomPopupNoButton(FriendListActivity.this)
                                .setContent(getString(R.string.accept_friend_success)).setIcon(R.drawable.tick);
                        popup.show(1500);
                    } else {
                        ResourceTaker.removePendingFriend(FriendListActivity.this, accessPendingFriend.reqId);//把待处理的好友请求删除
                        pendingList.remove(accessPendingFriend);
                        parseFriendList(dbList, dbList);
                        CustomPopupNoButton popup = new CustomPopupNoButton(FriendListActivity.this).setContent(json.getString("error_msg"))
                                .setIcon(R.drawable.warning);
                        popup.show(1500);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                CustomPopupNoButton popup = new CustomPopupNoButton(FriendListActivity.this).setContent(getString(R.string.failed_with_network_problem))
                        .setIcon(R.drawable.warning);
                popup.show(1500);
            }

        }
    };
    /**
     * Handles the delete reply. With result_code 1, the friend is removed through ResourceTaker,
     * the owner's Contact row for that phone and userid gets added = false, a success popup shows,
     * and the list is rebuilt from a fresh query before returning early. Any other code, or an
     * SQLException in that block, falls through to the failure popup. A null reply does nothing
     * beyond closing the dialog.
     */
    private AjaxCallback<JSONObject> delCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            hideLoadingDialog();
            if (json != null) {
                try {
                    int result_code = json.getInt("result_code");
                    if (result_code == 1) {
                        try {
                            ResourceTaker resousrceTaker = new ResourceTaker(FriendListActivity.this);
                            resousrceTaker.deleteFriend(accessFriend.userid);//删除好友
                            UpdateBuilder<Contact, ?> delCon = databaseHelper.getDao(Contact.class).updateBuilder();
                            delCon.where().eq("ownerid", ResourceTaker.userInfo.userId).and().eq("phone", accessFriend.phone).and().eq(
                                    "userid", accessFriend.userid);
                            delCon.updateColumnValue("added", false);
                            databaseHelper.getDao(Contact.class).update(delCon.prepare());
                            CustomPopupNoButton popup = new CustomPopupNoButton(FriendListActivity.this).setContent(R.string.del_friend_success).setIcon(
                                    R.drawable.tick);
                            popup.show(1500);
                            dbList.clear();
                            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                            Collections.sort(dbList, new NikeNameComparator());
                            parseFriendList(dbList, dbList);
                            return;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    CustomPopupNoButton popup = new CustomPopupNoButton(FriendListActivity.this).setContent(R.string.del_friend_failed).setIcon(
                            R.drawable.warning);
                    popup.show(1500);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // init has to run here because onResume, which follows onCreate, reads databaseHelper,
        // titleview and the adapters that init creates.
        init();
    }

    private void init() {
        // The default avatars are fetched once from the inherited cQuery and reused by both
        // adapters, both as loading placeholders and as fallbacks.
        if (defaultmanAvatar == null) {
            defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        }
        if (defaultfamanAvatar == null) {
            defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
        }
        inflater = LayoutInflater.from(this);
        // Every query in this class goes through this helper.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        friendList = cQuery.id(R.id.friend_list).getListView();
        searchList = cQuery.id(R.id.search_friend_list).getListView();
        sideBar = (ListSideBar) cQuery.id(R.id.friend_sider_text).getView();
        friendAdapter = new FriendsAdapter();
        searchAdapter = new SearchAdapter();
        pendingList = new ArrayList<PendingFriend>();
        dbList = new ArrayList<Friend>();
        siderText = new ArrayList<String>();
        searchInput = cQuery.id(R.id.search_input).getEditText();
        searchInput.addTextChangedListener(new TextWatcher() {

            // Non-empty text switches to search mode: it hides the side bar and the grouped list
            // and fills SearchAdapter from searchFriend. Clearing the text switches back and
            // rebuilds the grouped list. Both branches reload and sort dbList from the database
            // first.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    sideBar.setVisibility(View.GONE);
                    friendList.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    try {
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        Collections.sort(dbList, new NikeNameComparator());

                        searchAdapter.setData(searchFriend(s.toString()));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }


                } else {
                    searchList.setVisibility(View.GONE);
                    friendList.setVisibility(View.VISIBLE);
                    sideBar.setVisibility(View.VISIBLE);
                    try {
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        Collections.sort(dbList, new NikeNameComparator());
                        parseFriendList(dbList, dbList);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // DO nothing
            }

            public void afterTextChanged(Editable s) {
                // DO nothing
            }
        });
        titleview = cQuery.id(R.id.txt_frinend_title).getTextView();
        // Row clicks are classified by their offset from getDelta(). Offsets 1, 2 and 3 open the
        // recommend, invite and phone-search screens, any later position is looked up as a Friend,
        // and positions up to delta are looked up as a PendingFriend. Header rows (userid -1),
        // pending items with ownerId -1 and positions where getItem returns null open nothing.
        friendList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == (friendAdapter.getDelta() + 1)) {
                    MobclickAgent.onEvent(FriendListActivity.this, "friend_list_new_friend");
                    startActivity(new Intent(FriendListActivity.this, RecommendActivity.class));
                } else if (position == (friendAdapter.getDelta() + 3)) {
                    MobclickAgent.onEvent(FriendListActivity.this, "friend_list_search");
                    startActivity(new Intent(FriendListActivity.this, SearchPhoneActivity.class));
                } else if (position == (friendAdapter.getDelta() + 2)) {
                    MobclickAgent.onEvent(FriendListActivity.this, "friend_list_invite");
                    startActivity(new Intent(FriendListActivity.this, InviteFriendActivity.class));
                } else if (position > friendAdapter.getDelta()) {
                    Friend fu = (Friend) friendAdapter.getItem(position);
                    if (fu != null && fu.userid != -1) {
                        startActivity(new Intent(FriendListActivity.this, DiaryActivity.class).putExtra("user_id", fu.userid)
                                .putExtra("user_name", fu.nickname).putExtra("user_exp", fu.userexp));
                    }
                } else {
                    PendingFriend pf = (PendingFriend) friendAdapter.getItem(position);
                    if (pf != null && pf.ownerId != -1) {
                        startActivity(new Intent(FriendListActivity.this, DiaryActivity.class).putExtra("user_id", pf.uid)
                                .putExtra("user_name", pf.nickname).putExtra("user_exp", pf.userexp));
                    }
                }
            }
        });
        // The letters come from siderText, which is filled in the same pass as positions; adding
        // EXTRA_ITEM_NUM skips the fixed rows. For example, with no pending requests and header B
        // at index 2, the list scrolls to row 6.
        sideBar.setOnLetterChangedListener(new OnLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                friendList.setSelection(positions.get(s) + EXTRA_ITEM_NUM);
            }
        });
        // Search rows map directly onto searchAdapter positions, with no offset.
        searchList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend fu = searchAdapter.getItem(position);
                if (fu != null && fu.userid != -1) {
                    startActivity(new Intent(FriendListActivity.this, DiaryActivity.class).putExtra("user_id", fu.userid).putExtra("user_name", fu.nickname)
                            .putExtra("user_exp", fu.userexp));
                }
            }
        });
        friendList.setAdapter(friendAdapter);
        searchList.setAdapter(searchAdapter);
    }

    /**
     * Builds the grouped row list. A copy of friendList is sorted, then the sorted snapshot is
     * walked, and a header Friend (userid -1, nickname = tag) is inserted before the first friend
     * of each initial; the header's index goes into positions and its tag into siderText. Example
     * with no pending requests and pinyin an, bo, bu: A goes in at 0 and B at 1 + 1 = 2, giving A,
     * an, B, bo, bu with positions A=0 and B=2.
     */
    private void parseFriendList(List<Friend> friendList, List<Friend> origin) {
        positions = new HashMap<String, Integer>();
        siderText = new ArrayList<String>();
        // Copying keeps the caller's list free of headers. The array snapshot keeps the loop
        // indices fixed while headers are inserted into result, so i + kindNum is the slot in
        // result for Data[i].
        List<Friend> result = new ArrayList<Friend>(friendList);
        Collections.sort(result, new NikeNameComparator());
        Friend[] Data = result.toArray(new Friend[result.size()]);
        char cuChar = 0x0;
        int kindNum = 0;
        boolean isNumAdd = false;
        for (int i = 0; i < Data.length; i++) {
            char temp = 0x0;
            // A lower-cased first char at or above 'a' (97) takes the letter path. Anything below
            // it, such as a digit, falls through to the single "#" header further down.
            if (Data[i].namepinyin.toLowerCase().charAt(0) >= 97) {
                // Counts temp upward from 0 until the pinyin starts with it or temp passes 'z'
                // (0x7a). For example, "bo" stops at 'b', while a first char above 'z' ends at
                // 0x7b.
                for (; !Data[i].namepinyin.toLowerCase().startsWith("" + temp) && temp <= 0x7a; temp++)
                    ;
                // A header is added only when the initial differs from the previous one, so
                // friends that share an initial stay under one header.
                if (cuChar != temp && temp <= 0x7a) {
                    cuChar = temp;
                    Friend f = new Friend();
                    String tag = ("" + cuChar).toUpperCase();
                    f.userid = -1;
                    f.nickname = tag;
                    siderText.add(tag);
                    int d;
                    // d skips the pending rows and their separator; for example, 2 pending
                    // requests give d = 3, so a header at result index 0 is recorded as 3.
                    if (pendingList.size() > 0) {
                        d = pendingList.size() + 1;
                    } else {
                        d = 0;
                    }
                    positions.put(tag, d + i + kindNum);
                    result.add(i + kindNum, f);
                    kindNum++;
                } else if (temp > 0x7a && i <= Data.length - 1) {
                    Friend f = new Friend();
                    f.userid = -1;
                    f.nickname = "#";
                    siderText.add("#");
                    int d;
                    if (pendingList.size() > 0) {
                        d = pendingList.size() + 1;
                    } else {
                        d = 0;
                    }
                    positions.put("#", d + i + kindNum);
                    result.add(i + kindNum, f);
                    break;
                }
                continue;
            }
            // isNumAdd limits the low-char "#" header to one. NikeNameComparator sorts these
            // friends before letters, so this header lands at index 0.
            if (!isNumAdd) {
                Friend f1 = new Friend();
                f1.userid = -1;
                f1.nickname = "#";
                siderText.add("#");
                int d;
                if (pendingList.size() > 0) {
                    d = pendingList.size() + 1;
                } else {
                    d = 0;
                }
                positions.put("#", d + i + kindNum);
                result.add(i + kindNum, f1);
                kindNum++;
                isNumAdd = true;
            }
        }
        // Tags reach the side bar in insertion order, matching the keys stored in positions.
        sideBar.setSideTexts(siderText.toArray(new String[siderText.size()]));
        sideBar.setVisibility(View.VISIBLE);
        friendAdapter.setData(pendingList, result, origin);
    }

    /**
     * Searches the owner's friends in the database. The phone must start with str, while
     * namepinyin, nickname and note need only contain it. Values are bound as SelectArg
     * parameters, and results are ordered by namepinyin ascending. Null or empty input, or an
     * SQLException, yields an empty list.
     */
    private List<Friend> searchFriend(String str) {
        List<Friend> result = new ArrayList<Friend>();
        if (str == null || str.equals("")) {
            return result;
        }
        try {
            String tr = "%" + str + "%";
            result = databaseHelper.getDao(Friend.class).queryBuilder().orderBy("namepinyin", true).where().like("phone",
                    new SelectArg(str + "%")).or().like("namepinyin", new SelectArg(tr)).or().like("nickname", new SelectArg(tr)).or().like("note", new SelectArg(tr))
                    .and().eq("ownerid", ResourceTaker.userInfo.userId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rejects a pending request before the server answers. The request is removed from storage by
     * uid and from pendingList, and the list is redrawn, before the reject request carrying req_id
     * goes out. The reply is only logged, so a failed request is not restored.
     */
    private void delpandFriend(final PendingFriend pf) {
        ResourceTaker rt = new ResourceTaker(this);
        rt.removePendingFriendByUID(pf.uid);
        pendingList.remove(pf);
        try {
            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
            Collections.sort(dbList, new NikeNameComparator());
            parseFriendList(dbList, dbList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("req_id", pf.reqId);
        params.put("app", "yy");
        cQuery.ajax(ResourceTaker.getRejectFriendRequestURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (object != null) {
                    Log.i(getClass().getName(), object.toString());
                }
            }
        });
    }

    /**
     * Shows the loading dialog, stores f for delCallBack and posts the delete; every list and
     * database change waits for the reply.
     */
    private void delFriend(final Friend f) {
        showLoadingDialog();
        accessFriend = f;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("delete_user_id", f.userid);
        params.put("app", "yy");
        cQuery.ajax(ResourceTaker.getPostDelFriendURL(), params, JSONObject.class, delCallBack);
    }

    @Override
    public void onResume() {
        // Reloads from the database on every resume, then asks the server for the contact list;
        // contactCallBack may rebuild the list again when the reply arrives.
        super.onResume();
        try {
            // queryForAll reads every stored PendingFriend row, with no owner filter.
            pendingList = databaseHelper.getDao(PendingFriend.class).queryForAll();
            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
            // For each stored friend, removePendingFriendByUID is called with that friend's
            // userid. pendingList was read before this loop.
            for (int i = 0; i < dbList.size(); i++) {
                Friend f = dbList.get(i);
                ResourceTaker rf = new ResourceTaker(this);
                rf.removePendingFriendByUID(f.userid);
            }
            Collections.sort(dbList, new NikeNameComparator());
            parseFriendList(dbList, dbList);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        Log.i(getClass().getName(), ResourceTaker.getGetContactURL());
        // The contact URL is a format string whose placeholder takes the auth token.
        cQuery.ajax(String.format(ResourceTaker.getGetContactURL(), ResourceTaker.userInfo.authToken), JSONObject.class, contactCallBack);
        titleview.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Flat adapter over searchFriend results; positions map one to one onto the list, and each
     * getView call inflates a new view instead of reusing convertView.
     */
    private class SearchAdapter extends BaseAdapter {
        private List<Friend> mFriends = new ArrayList<Friend>();

        public void setData(List<Friend> friendList) {
            mFriends = friendList;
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
            final Friend friend = mFriends.get(position);
            // A positive userid gets a full friend card; anything else is drawn as a header row
            // that shows its nickname.
            if (friend.userid > 0) {
                View convertFView = inflater.inflate(R.layout.item_friend_card, null, false);
                assert convertFView != null;
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                String avatarUrl = friend.avatar;
                // An avatar URL ending in "/0" has that 0 replaced with 132, so ".../0" becomes
                // ".../132"; any other URL gets "!132" appended.
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "132";
                } else {
                    avatarUrl = avatarUrl + "!132";
                }
                ImageOptions option = new ImageOptions();
                option.round = 66;
                if (friend.usergender == 0) {
                    option.preset = defaultfamanAvatar;
                } else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = AQuery.FADE_IN_NETWORK;
                if (avatarUrl != null && !avatarUrl.equals("")) {
                    cQuery.id(R.id.friend_card_avatar).image(avatarUrl, option);
                } else {
                    if (friend.usergender == 0) {
                        cQuery.id(R.id.friend_card_avatar).image(defaultfamanAvatar);
                    } else {
                        cQuery.id(R.id.friend_card_avatar).image(defaultmanAvatar);
                    }
                }
                if (friend.note != null && !friend.note.equals("")) {
                    cQuery.id(R.id.friend_card_text).text(friend.note);
                } else {
                    cQuery.id(R.id.friend_card_text).text(friend.nickname);
                }
                // The delete button carries its row position as a tag, and the click reads it back
                // to find the friend to delete.
                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        delFriend(getItem((Integer) v.getTag()));
                    }
                });
                return convertFView;
            } else {
                View convertFView = inflater.inflate(R.layout.item_friend_kind, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                cQuery.text(friend.nickname);
                return convertFView;
            }
        }
    }

    /**
     * Row layout with n pending requests: rows 0 to n-1 are request cards and row n is an empty
     * separator. Rows n+1 to n+4 are the notifications card, a blank view, the invite card and the
     * search card, followed by the friend and header rows. With n = 0 the separator disappears and
     * the fixed rows start at 0.
     */
    private class FriendsAdapter extends BaseAdapter {

        private List<Friend> mOrigin = new ArrayList<Friend>();
        private int delta = 0;
        private List<PendingFriend> mWait = new ArrayList<PendingFriend>();
        private List<Friend> mAccept = new ArrayList<Friend>();

        public int getDelta() {
            return delta;
        }

        public void setData(List<PendingFriend> pandingList, List<Friend> friendList, List<Friend> origin) {
            mOrigin = origin;
            mWait = pandingList;
            mAccept = friendList;
            delta = mWait.size() > 0 ? mWait.size() + 1 : 0;//delta为待添加好友数加一个分隔行
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 2 pending requests and 5 grouped rows give 2 + 1 + 4 + 5 = 12 rows; with no
            // pending requests, 5 + 4 = 9.
            return mWait.size() > 0 ? mWait.size() + 1 + EXTRA_ITEM_NUM + mAccept.size() : mAccept.size() + EXTRA_ITEM_NUM;
        }

        @Override
        public Object getItem(int position) {
            // Returns a pending request for positions below n. It returns a grouped row only for
            // positions above delta + EXTRA_ITEM_NUM, indexed by position - delta -
            // EXTRA_ITEM_NUM, so with no pending requests, position 5 gives mAccept.get(1). Every
            // other position returns null.
            if (position < mWait.size()) {
                return mWait.get(position);
            } else if (position < mWait.size() ? false : position <= delta ? false : position > delta + EXTRA_ITEM_NUM) {
                return mAccept.get(position - delta - EXTRA_ITEM_NUM);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every branch below returns, so the order of the checks decides the row type: pending
            // cards, then the separator, then the four fixed rows, then grouped rows.
            if (mWait.size() > 0 ? position < mWait.size() : false) {
                final PendingFriend pandingFriend = mWait.get(position);
                View convertFView = inflater.inflate(R.layout.item_friend_wait_card, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                convertFView.setTag(true);
                String avatarUrl = pandingFriend.avatar;
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "132";
                } else {
                    avatarUrl = avatarUrl + "!132";
                }
                ImageOptions option = new ImageOptions();
                option.round = 66;
                if (pandingFriend.usergender == 0) {
                    option.preset = defaultfamanAvatar;
                } else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = AQuery.FADE_IN_NETWORK;
                if (avatarUrl != null && !avatarUrl.equals("")) {
                    cQuery.id(R.id.friend_card_avatar).image(avatarUrl, option);
                } else {
                    if (pandingFriend.usergender == 0) {
                        cQuery.id(R.id.friend_card_avatar).image(defaultfamanAvatar);
                    } else {
                        cQuery.id(R.id.friend_card_avatar).image(defaultmanAvatar);
                    }
                }
                cQuery.id(R.id.friend_card_text).text(mWait.get(position).nickname);
                // A checkUserLevel result from 1 to 9 picks the level badge; any other value
                // leaves the badge background unset.
                switch (checkUserLevel(mWait.get(position).userexp)) {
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
                    default:
                        break;
                }
                // A request from uid 100009 gets user_level_admin in place of the level badge.
                if (mWait.get(position).uid == 100009) {
                    cQuery.id(R.id.image_userlevel).background(R.drawable.user_level_admin);
                }
                // A missing or blank message hides the message view.
                if (mWait.get(position).msg != null && !mWait.get(position).msg.trim().equals("")) {
                    cQuery.id(R.id.txtMsg).text(mWait.get(position).msg);
                } else {
                    cQuery.id(R.id.txtMsg).gone();
                }
                cQuery.id(R.id.friend_accept_btn).tag(position);
                cQuery.id(R.id.friend_accept_btn).clicked(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag holds this row's position in mWait. The request is sent through
                        // this row's PelrinorQuery, and acceptCallBack reads the
                        // accessPendingFriend set just before it.
                        PendingFriend friend = mWait.get((Integer) v.getTag());
                        showLoadingDialog();
                        accessPendingFriend = friend;
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                        params.put("req_id", friend.reqId);
                        params.put("request_user_id", friend.uid);
                        params.put("app", "yy");
                        cQuery.ajax(ResourceTaker.getPostAcceptFriendURL(), params, JSONObject.class, acceptCallBack);

                    }
                });
                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // getItem returns the PendingFriend for positions below n, which is where
                        // these tags point.
                        delpandFriend((PendingFriend) getItem((Integer) v.getTag()));
                    }
                });
                return convertFView;
            }
            // Separator row directly after the last pending request, with empty text.
            if (mWait.size() > 0 ? position == mWait.size() : false) {
                View convertFView = inflater.inflate(R.layout.item_friend_kind, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                cQuery.text("");
                return convertFView;
            }
            // The notifications card sits at n + 1 when there are pending requests and at 0 when
            // there are none. The unread count from ResourceTaker shows only when it is above
            // zero, and a tap on the card body opens RecommendActivity.
            if ((mWait.size() > 0 ? position == mWait.size() + 1 : false) || (mWait.size() == 0 && position == delta)) {
                View convertFView = inflater.inflate(R.layout.item_friend_card, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.new_friend);
                cQuery.id(R.id.friend_card_text).text("好友通知");
                ResourceTaker rt = new ResourceTaker(FriendListActivity.this);
                int recommendNumber = rt.getUnreadFriendNotificationCount();
                if (recommendNumber > 0) {
                    cQuery.id(R.id.txtRecommendNumber).visible().text("" + recommendNumber);
                }
                cQuery.id(R.id.sliding_body).clicked(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(FriendListActivity.this, "friend_list_new_friend");
                        startActivity(new Intent(FriendListActivity.this, RecommendActivity.class));
                    }
                });
                return convertFView;
            }
            // Blank spacer view at n + 2, or at 1 when there are no pending requests.
            if ((mWait.size() > 0 ? position == mWait.size() + 2 : false) || (mWait.size() == 0 && position == delta + 1)) {
                return new View(FriendListActivity.this);
            }
            // Invite card at n + 3, or at 2 when there are no pending requests.
            if ((mWait.size() > 0 ? position == mWait.size() + 3 : false) || (mWait.size() == 0 && position == delta + 2)) {
                View convertFView = inflater.inflate(R.layout.item_friend_invite, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.invite_friend);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_contact_friend);
                cQuery.id(R.id.txtMsg).text("【有奖】每邀请一位好友经验+50，积分+20");
                return convertFView;
            }
            // Search card at n + 4, or at 3 when there are no pending requests.
            if ((mWait.size() > 0 ? position == mWait.size() + 4 : false) || (mWait.size() == 0 && position == delta + 3)) {
                View convertFView = inflater.inflate(R.layout.item_friend_card, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.contact);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_search_friend);
                return convertFView;
            }

            // Any later row is a grouped row; for example, with 2 pending requests (delta 3),
            // position 7 reads mAccept index 0.
            final Friend friend = mAccept.get(position - delta - EXTRA_ITEM_NUM);
            if (friend.userid > 0) {
                View convertFView = inflater.inflate(R.layout.item_friend_card, null, false);
                assert convertFView != null;
                convertFView.setTag(true);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                String avatarUrl = friend.avatar;
                if (avatarUrl.endsWith("/0")) {
                    avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "132";
                } else {
                    avatarUrl = avatarUrl + "!132";
                }
                ImageOptions option = new ImageOptions();
                option.round = 66;
                if (friend.usergender == 0) {
                    option.preset = defaultfamanAvatar;
                } else {
                    option.preset = defaultmanAvatar;
                }
                option.animation = AQuery.FADE_IN_NETWORK;
                // An empty avatar has become "!132" after the suffix step, so that value selects
                // the gender default image instead of a network load.
                if (avatarUrl != null && !avatarUrl.equals("!132")) {
                    cQuery.id(R.id.friend_card_avatar).image(avatarUrl, option);
                } else {
                    if (friend.usergender == 0) {
                        cQuery.id(R.id.friend_card_avatar).image(defaultfamanAvatar);
                    } else {
                        cQuery.id(R.id.friend_card_avatar).image(defaultmanAvatar);
                    }
                }
                if (friend.note != null && !friend.note.equals("")) {
                    cQuery.id(R.id.friend_card_text).text(friend.note);
                } else {
                    cQuery.id(R.id.friend_card_text).text(friend.nickname);
                }
                switch (checkUserLevel(friend.userexp)) {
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
                    default:
                        break;
                }
                if (friend.userid == 100009) {
                    cQuery.id(R.id.image_userlevel).background(R.drawable.user_level_admin);
                }
                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delFriend((Friend) getItem((Integer) v.getTag()));
                    }
                });
                return convertFView;
            } else {
                View convertFView = inflater.inflate(R.layout.item_friend_kind, null, false);
                PelrinorQuery cQuery = new PelrinorQuery(convertFView);
                cQuery.text(friend.nickname);
                return convertFView;
            }
        }
    }

    /**
     * Orders friends by lower-cased namepinyin using String.compareTo. For ASCII initials, digits
     * and symbols below 'a' sort before letters, and characters above 'z' sort after them;
     * parseFriendList relies on this when it places its "#" headers.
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
}
