/*
 * Handles JPush broadcasts for the app: it uploads a new registration ID to the server, refreshes
 * the message box when certain notifications arrive, opens a screen chosen by the notification's
 * "msg_type" when one is tapped, and logs connection changes. The refresh path, refreshMessageBox,
 * fetches pending messages and applies friend requests, accepts, rejections, deletions, new
 * friends and place merges through ResourceTaker and the local database. Place merges also rewrite
 * saved CheckDraft objects kept in the "DishCamera" preferences, by loading them with getCheckpoi,
 * editing them in place and writing them back with saveCheckpoi. Those two helpers use the
 * sharedPreferences field, which only refreshMessageBox sets, so they must run after it.
 */
package com.drameto.snack.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.DateDetailActivity;
import com.drameto.snack.DateManageActivity;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.EventActivity;
import com.drameto.snack.MainFragmentActivity;
import com.drameto.snack.PostDetailActivity;
import com.drameto.snack.RecommendActivity;
import com.drameto.snack.RedeemHistoryV2Activity;
import com.drameto.snack.TagDetialActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.FriendNotification;
import com.drameto.snack.taker.ResourceTaker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushMessageReceiver extends BroadcastReceiver {
    /**
     * Assigned only in refreshMessageBox; getCheckpoi and saveCheckpoi read it and are called only
     * from that method's network callback, after it has been set.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Working list of CheckDraft objects stored under "poi_oldkey": getCheckpoi clears and refills
     * it, the merge loop edits its entries in place, and saveCheckpoi serializes it back.
     */
    private List<Object> oldpoiListData = new ArrayList<Object>();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The extras bundle carries the registration ID, the notification title and the JSON
        // extras string read in the branches below.
        Bundle bundle = intent.getExtras();
        Log.i(getClass().getName(), "jpush onReceive "
                + bundle.toString());

        // Each branch matches one JPush action; the message-received action is accepted but does
        // nothing.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.i(getClass().getName(), "jpush regId=" + regId);
            // The token is sent only when a user is already held in memory; otherwise the new ID
            // is only logged.
            if (ResourceTaker.userInfo != null) {
                AQuery aQuery = new AQuery(context);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("auth_token", ResourceTaker.userInfo.authToken);
                params.put("push_token", regId);
                // The device ID from the telephony service is sent as "udid" together with the
                // push token.
                params.put("udid", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                params.put("platform", "android");
                params.put("app", "yy");
                // The callback is empty, so the server response is ignored and a failed upload is
                // not retried here.
                aQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                    }
                });
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            //接收到推送下来的通知
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            // The extras string is JSON supplied with the notification; it is parsed for
            // "msg_type".
            Log.i(getClass().getName(), "jpush extras: " + extras);
            JSONObject json;
            try {
                json = new JSONObject(extras);
                // Only "req" and "rcd" notifications trigger a message refresh; other types cause
                // no work here. A missing "msg_type" throws JSONException.
                if (json.getString("msg_type").equals("req") || json.getString("msg_type").equals("rcd"))
                    refreshMessageBox(context);
            } catch (JSONException e) {
                // Malformed extras or a missing "msg_type" end up here, and nothing is refreshed.
                e.printStackTrace();
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            //用户点击打开了通知
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.i(getClass().getName(), "jpush extras: " + extras);
            JSONObject json;
            try {
                // Each branch below reads "msg_type" again and compares it; the first match picks
                // the screen. Any key read inside an intent chain is evaluated before
                // startActivity, so a missing key throws before any screen opens.
                json = new JSONObject(extras);
                // "req" opens the main screen and then marks the friend messages read.
                if (json.getString("msg_type").equals("req")) {
                    context.startActivity(new Intent(
                            context, MainFragmentActivity.class).putExtra("fromPush", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Marking read happens after the screen is started; an exception thrown while
                    // starting it skips this step.
                    new ResourceTaker(context).updateMessageFriendRead();
                } else if (json.getString("msg_type").equals("pass")) {
                    // "pass" opens the diary of the user given by "pass_user_id" and also marks
                    // friend messages read.
                    context.startActivity(new Intent(
                            context, DiaryActivity.class).putExtra("user_id", json.getInt("pass_user_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    new ResourceTaker(context).updateMessageFriendRead();
                } else if (json.getString("msg_type").equals("rcd")) {
                    // "rcd" opens the recommendation screen without marking anything read.
                    context.startActivity(new Intent(
                            context, RecommendActivity.class).putExtra("fromPush", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (json.getString("msg_type").equals("desire") || json.getString("msg_type").equals("ate") || json.getString("msg_type").equals("praise")) {
                    // The three interaction types share the push_type "Interactive", so the main
                    // screen cannot tell them apart.
                    context.startActivity(new Intent(
                            context, MainFragmentActivity.class).putExtra("fromPush", true).putExtra("push_type","Interactive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (json.getString("msg_type").equals("card_recommended") || json.getString("msg_type").equals("hot_card") || json.getString("msg_type").equals("character") || json.getString("msg_type").equals("cover")) {
                    // These four types share the push_type "message".
                    context.startActivity(new Intent(
                            context, MainFragmentActivity.class).putExtra("fromPush", true).putExtra("push_type","message").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (json.getString("msg_type").equals("comment")) {
                    // "comment" gets its own push_type value.
                    context.startActivity(new Intent(
                            context, MainFragmentActivity.class).putExtra("fromPush", true).putExtra("push_type","comment").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (json.getString("msg_type").equals("event")) {
                    // The event title comes from the notification's title extra, not from the
                    // JSON.
                    String title = bundle.getString(JPushInterface.EXTRA_TITLE);
                    // When CheckEvent reports that this id and title are not yet known, the event
                    // is stored before the screen opens.
                    if(!new ResourceTaker(context).CheckEvent(json.getInt("id"), title))
                        new ResourceTaker(context).setPushEvents(title, json);
                    // The page URL drops "/api" from HTTP_ROOT and appends the event id: for a
                    // root of "X/api" and id 42 it becomes "X/events/42.html". "need_login" equal
                    // to 1 gives true, any other number false. setFlags here has the same effect
                    // as addFlags, since the new intent has no flags yet.
                    context.startActivity(new Intent(
                            context, EventActivity.class).putExtra("type", json.getString("kind")).putExtra("url", ResourceTaker.HTTP_ROOT.replace("/api", "") + "/events/" + json.getInt("id") + ".html").putExtra("need_login", json.getInt("need_login") == 1 ? true : false).putExtra("eventid", json.getInt("id")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (json.getString("msg_type").equals("appointment_apply_pass") || json.getString("msg_type").equals("appointment_apply_refuse") || json.getString("msg_type").equals("appointment_cancel")||
                            json.getString("msg_type").equals("appointment_apply_cancel") || json.getString("msg_type").equals("appointment_start") || json.getString("msg_type").equals("appointment_finish")||
                                json.getString("msg_type").equals("appointment_remind") || json.getString("msg_type").equals("appointment_refuse")) {
                    // All eight appointment status types open the same detail screen, keyed by the
                    // JSON "id".
                    context.startActivity(new Intent(
                            context, DateDetailActivity.class).putExtra("fromPush", true).putExtra("DateId", json.getInt("id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("appointment_apply")){
                    // An application to an appointment opens the management screen with
                    // "AllRegistration" set to 0.
                    context.startActivity(new Intent(
                            context, DateManageActivity.class).putExtra("fromPush", true).putExtra("AllRegistration", 0).putExtra("DateId", json.getInt("id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("diary")){
                    // "diary" reads "user_id", unlike the "pass" branch, which reads
                    // "pass_user_id".
                    context.startActivity(new Intent(
                            context, DiaryActivity.class).putExtra("user_id", json.getInt("user_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("card_detail")){
                    // "card_detail" opens the post screen for "card_id".
                    context.startActivity(new Intent(
                            context, PostDetailActivity.class).putExtra("card_id", json.getInt("card_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("redeem_records")){
                    // "redeem_records" needs no extra data from the JSON.
                    context.startActivity(new Intent(
                            context, RedeemHistoryV2Activity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("appointment_change")){
                    // "appointment_change" takes its id from "appoint_id" rather than "id".
                    context.startActivity(new Intent(
                            context, DateDetailActivity.class).putExtra("fromPush",true).putExtra("DateId", json.getInt("appoint_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("appointment_card")){
                    // "appointment_card" passes the JSON "title" as "key" along with the
                    // appointment id.
                    context.startActivity(new Intent(
                            context, TagDetialActivity.class).putExtra("fromPush",true).putExtra("appointment_id", json.getInt("appointment_id")).putExtra("key",json.getString("title")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(json.getString("msg_type").equals("game_chance")){
                    // This branch sends "game_chance" as push_type, which is what the final
                    // fallback would also send: any unmatched type opens the main screen with its
                    // raw msg_type as push_type.
                    context.startActivity(new Intent(
                            context, MainFragmentActivity.class).putExtra("fromPush", true).putExtra("push_type", "game_chance").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }else
                    context.startActivity(new Intent(
                            context, MainFragmentActivity.class).putExtra("fromPush", true).putExtra("push_type" , json.getString("msg_type")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } catch (JSONException e) {
                // An unparsable payload or a missing key leaves the tap with no screen opened.
                e.printStackTrace();
            }
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // The flag defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.i(getClass().getName(), "Jpush connected: " + connected);
        }
    }


    /**
     * Rebuilds oldpoiListData from preferences: the stored string is split on '-', each piece is
     * Base64-decoded and read back as one serialized CheckDraft. The standard Base64 alphabet has
     * no '-', so the dash can only be a separator.
     */
    private void getCheckpoi() {
        String dragtBase64 = sharedPreferences.getString("poi_oldkey", "");
        String[] dragtBaselist = dragtBase64.split("-");
        // Cleared first, so calling this once per merge reloads the list instead of adding
        // duplicates.
        oldpoiListData.clear();
        for(int i = 0; i<dragtBaselist.length; i++) {
            // When nothing is stored, the default gives a single empty piece; reading it fails in
            // the IOException branch, and the list stays empty.
            byte[] base64Bytes = Base64.decode(dragtBaselist[i].getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bais);
                // A piece that fails with IOException or ClassNotFoundException is logged and
                // skipped, and the remaining pieces are still read.
                CheckDraft checkdraft = (CheckDraft) ois.readObject();
                oldpoiListData.add(checkdraft);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverses getCheckpoi: each draft is serialized, Base64-encoded and joined with '-'. Three
     * drafts A, B, C give "A-B-C"; an empty list stores an empty string.
     */
    private void saveCheckpoi() {
        String dragtBase64 = "";
        for(int i = 0; i<oldpoiListData.size(); i++) {
            try {
                // The first draft is stored without a leading dash, so splitting later gives no
                // empty first piece.
                if (i == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(i);
                    oos.writeObject(checkdraft);
                    dragtBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                } else {
                    // Later drafts are appended after a '-' separator. A draft that fails to
                    // serialize is left out, and the rest are still joined.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(i);
                    oos.writeObject(checkdraft);
                    String dragtbase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                    dragtBase64 = dragtBase64 + "-" + dragtbase;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the next getCheckpoi call in the merge loop reads the
        // updated drafts.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("poi_oldkey", dragtBase64);
        editor.commit();
    }

    /**
     * Fetches the server message box and applies each section to local storage, in the order: new
     * messages, friend requests, accepted requests, deleted friends, rejections, new friends,
     * place merges.
     */
    public void refreshMessageBox(final Context context) {
        AQuery aQuery = new AQuery(context);
        // Sets the shared field here so the later getCheckpoi and saveCheckpoi calls in the
        // callback have preferences to work with.
        this.sharedPreferences = context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
        // When no user is in memory, one is rebuilt from saved preferences, with defaults of 0,
        // null or 1 for missing keys, and stored globally for later calls.
        if (ResourceTaker.userInfo == null){
            UserInfo userInfo = new UserInfo();
            SharedPreferences sharedPreferences = context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
            userInfo.userId = sharedPreferences.getInt("user_id", 0);
            userInfo.nickname = sharedPreferences.getString("nickname", null);
            userInfo.gender = sharedPreferences.getInt("gemder", 0);
            userInfo.avatar = sharedPreferences.getString("avatar", null);
            userInfo.phone = sharedPreferences.getString("phone", null);
            userInfo.isOpenPhone = sharedPreferences.getInt("is_open_phone", 1);
            userInfo.isOpenPosts = sharedPreferences.getInt("is_open_posts", 1);
            userInfo.authToken = sharedPreferences.getString("auth_token", null);
            ResourceTaker.userInfo = userInfo;
        }
        // The auth token goes in the query string of a GET request; the response is parsed as a
        // JSON object.
        aQuery.ajax(ResourceTaker.getMessagesURL() + "?auth_token=" + ResourceTaker.userInfo.authToken, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(), String.valueOf(object));
                // A null response, for example after a network failure, changes nothing.
                if (object != null)
                    try {
                        // Only result_code 1 is processed; any other code is ignored without
                        // logging.
                        if (object.getInt("result_code") == 1) {
                            // The whole response is passed on first, before the friend sections
                            // are read one by one.
                            new ResourceTaker(context).addNewMessage(object);
                            // Each section is read with getJSONArray, so a missing key throws
                            // JSONException and stops all later sections, while earlier ones stay
                            // applied.
                            JSONArray request_add_friends = object.getJSONArray("request_add_friend");
                            for (int i = 0; i < request_add_friends.length(); i++) {
                                new ResourceTaker(context).addPendingFriend(request_add_friends.getJSONObject(i));
                            }

                            // Accepted requests become friend notifications built from the "pass_"
                            // fields, with a fixed message text.
                            JSONArray pass_add_friends = object.getJSONArray("pass_add_friend");
                            for (int i = 0; i < pass_add_friends.length(); i++) {
                                JSONObject friend = pass_add_friends.getJSONObject(i);
                                FriendNotification friendNotification = new FriendNotification();
                                friendNotification.uid = friend.getInt("pass_user_id");
                                friendNotification.avatar = friend.getString("pass_avatar");
                                friendNotification.nickname = friend.getString("pass_nickname");
                                friendNotification.phone = friend.getString("pass_phone");
                                // When the keys are absent, gender defaults to 0 and user_exp to
                                // 1; the same defaults are used in the reject and new-friend
                                // loops.
                                friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
                                friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
                                // The time is the local time of receipt, not a server time.
                                friendNotification.time = new Date().getTime();
                                friendNotification.msg = "【成功了】Hi，很高兴认识你！";
                                new ResourceTaker(context).addFriendNotification(friendNotification);
                            }

                            // Each entry removes the friend with that "user_id".
                            JSONArray delete_friends = object.getJSONArray("delete_friend");
                            for (int i = 0; i < delete_friends.length(); i++) {
                                JSONObject friend = delete_friends.getJSONObject(i);
                                new ResourceTaker(context).deleteFriend(friend.getInt("user_id"));
                            }

                            // Rejections use the "req_" fields and set no phone, unlike the other
                            // two notification kinds.
                            JSONArray reject = object.getJSONArray("reject");
                            for (int i = 0; i < reject.length(); i++) {
                                JSONObject friend = reject.getJSONObject(i);
                                FriendNotification friendNotification = new FriendNotification();
                                friendNotification.uid = friend.getInt("req_user_id");
                                friendNotification.avatar = friend.getString("req_avatar");
                                friendNotification.nickname = friend.getString("req_nickname");
                                friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
                                friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
                                friendNotification.time = new Date().getTime();
                                friendNotification.msg = "【悲剧了】对方不同你的申请，还是先去TA的美食卡片里多多勾搭下吧！";
                                new ResourceTaker(context).addFriendNotification(friendNotification);
                            }

                            JSONArray new_friends = object.getJSONArray("new_friend");
                            for (int i = 0; i < new_friends.length(); i++) {
                                JSONObject friend = new_friends.getJSONObject(i);
                                FriendNotification friendNotification = new FriendNotification();
                                // New friends read unprefixed keys such as "id", "avatar" and
                                // "phone".
                                friendNotification.uid = friend.getInt("id");
                                friendNotification.avatar = friend.getString("avatar");
                                friendNotification.nickname = friend.getString("nickname");
                                friendNotification.phone = friend.getString("phone");
                                friendNotification.gender = friend.has("gender") ? friend.getInt("gender") : 0;
                                friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
                                friendNotification.time = new Date().getTime();
                                // Looks up a local contact with the same phone number and the
                                // current owner id, to name the new friend from the address book.
                                List<Contact> contact = OpenHelperManager.getHelper(context, DatabaseHelper.class).getContactsDataDao().queryBuilder()
                                        .where().eq("phone", friend.getString("phone")).and().eq("ownerid", ResourceTaker.userInfo.userId).query();
                                // The first matching contact's name is appended; with no match,
                                // the fixed prefix stands alone.
                                friendNotification.msg = "【新好友】手机联系人：" + (contact.size() > 0 ? contact.get(0).contact_name : "");
                                new ResourceTaker(context).addFriendNotification(friendNotification);
                            }

                            // Each merge replaces an old place id with a new one, both server-side
                            // via MergePoi and inside any saved drafts.
                            JSONArray mergepoi = object.getJSONArray("merge_poi");
                            for (int i = 0; i < mergepoi.length(); i++) {
                                JSONObject poiinfo = mergepoi.getJSONObject(i);
                                new ResourceTaker(context).MergePoi(poiinfo);
                                // The drafts are reloaded for every merge, so a later merge sees
                                // earlier edits: a draft at "a", merged "a" to "b" and then "b" to
                                // "c", ends at "c".
                                getCheckpoi();
                                for(int j = 0; j < oldpoiListData.size(); j++){
                                    CheckDraft olddraf = (CheckDraft)oldpoiListData.get(j);
                                    // Every draft whose poiId equals "origin_poi_id" is rewritten,
                                    // not just the first.
                                    if(olddraf.poiId.equals(poiinfo.getString("origin_poi_id"))){
                                            olddraf.poiId = poiinfo.getString("new_poi_id");
                                            olddraf.cityadcode = poiinfo.getString("city_code");
                                            olddraf.shopname = poiinfo.getString("rest_name");
                                            olddraf.address = poiinfo.getString("address");
                                            olddraf.lat = poiinfo.getDouble("lat");
                                            // The JSON key "lon" fills the draft's lng field.
                                            olddraf.lng = poiinfo.getDouble("lon");
                                            olddraf.shoptel = poiinfo.getString("rest_phone");
                                        }
                                    }
                                // Saved after each merge so the next iteration's reload sees this
                                // merge.
                                saveCheckpoi();
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error stops processing partway; sections already applied are not
                        // rolled back.
                        e.printStackTrace();
                    } catch (SQLException e) {
                        // A failed contact query aborts the rest of the new-friend loop and all
                        // place merges.
                        e.printStackTrace();
                    }
            }
        });
    }
}
