/*
 * Receives JPush broadcasts and acts on three of them: a new registration id is sent to the server
 * with the saved auth token, an arriving notification of type req or rcd triggers a message-box
 * refresh, and an opened notification starts the activity its msg_type selects. The refresh
 * fetches messages from the server and passes friend requests, accepted and deleted friends,
 * rejections and merged shops to ResourceTaker. Merged shops are also applied to the drafts kept
 * in shared preferences, which getCheckpoi loads into oldpoiListData and saveCheckpoi writes back.
 * Both helpers rely on refreshMessageBox having set sharedPreferences first.
 */
package com.drameto.snack.dev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.EventActivity;
import com.drameto.snack.MainFragmentActivity;
import com.drameto.snack.PostDetailActivity;
import com.drameto.snack.RecommendActivity;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.FriendNotification;
import com.drameto.snack.taker.ResourceTaker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are set and used only inside refreshMessageBox and its callback; they hold
 * nothing before that runs.
 */
public class JPushMessageReceiver extends BroadcastReceiver {
    /**
     * Null until refreshMessageBox assigns it; getCheckpoi and saveCheckpoi read it, so they must
     * run only after that assignment.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Working copy of the saved drafts, filled by getCheckpoi and written back by saveCheckpoi;
     * its elements are cast to CheckDraft.
     */
    private List<Object> oldpoiListData = new ArrayList<Object>();

    /**
     * Dispatches on the intent action; any action not matched below falls through and does
     * nothing.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.i(getClass().getName(), "jpush onReceive " + bundle.toString());
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.i(getClass().getName(), "jpush regId=" + regId);
            // With no user info in memory the id is logged but not uploaded, because the request
            // needs the auth token.
            if (ResourceTaker.userInfo != null) {
                AQuery aQuery = new AQuery(context);
                Map<String, Object> params = new HashMap<>();
                params.put("auth_token", ResourceTaker.userInfo.authToken);
                params.put("push_token", regId);
                params.put("platform", "android");
                params.put("app", "yy");
                // The response is ignored: the callback is empty, so a failed upload is neither
                // retried nor reported.
                aQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                    }
                });
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // Custom messages are not handled.
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // The extras hold the push payload as a JSON string; a payload without msg_type throws
            // JSONException, which is caught and only printed.
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.i(getClass().getName(), "jpush extras: " + extras);
            try {
                JSONObject jsonObject = new JSONObject(extras);
                // Only req and rcd payloads refresh the message box when they arrive; every other
                // type is ignored at this point.
                if (jsonObject.getString("msg_type").equals("req") || jsonObject.getString("msg_type").equals("rcd")) {
                    refreshMessageBox(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {//当点击通知栏的时候跳转到你要去的页面
            // Opening a notification routes by msg_type. Every activity started here gets
            // FLAG_ACTIVITY_NEW_TASK, because a receiver's context is not an Activity and Android
            // needs a new task to start one from it.
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.i(getClass().getName(), "jpush extras: " + extras);
            try {
                JSONObject jsonObject = new JSONObject(extras);
                if (jsonObject.getString("msg_type").equals("req")) {
                    context.startActivity(new Intent(context, MainFragmentActivity.class).putExtra("fromPush", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Both req and pass mark friend messages read through ResourceTaker after
                    // starting their activity; rcd and the later types do not.
                    ResourceTaker resourceTaker = new ResourceTaker(context);
                    resourceTaker.updateMessageFriendRead();
                } else if (jsonObject.getString("msg_type").equals("pass")) {
                    // The diary shown is the one for pass_user_id; if that key is missing the
                    // exception is thrown before startActivity, so nothing opens.
                    context.startActivity(new Intent(context, DiaryActivity.class).putExtra("user_id", jsonObject.getInt("pass_user_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    ResourceTaker resourceTaker = new ResourceTaker(context);
                    resourceTaker.updateMessageFriendRead();
                } else if (jsonObject.getString("msg_type").equals("rcd")) {
                    context.startActivity(new Intent(context, RecommendActivity.class).putExtra("fromPush", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (jsonObject.getString("msg_type").equals("desire") ||
                        jsonObject.getString("msg_type").equals("comment") ||
                        jsonObject.getString("msg_type").equals("ate") ||
                        jsonObject.getString("msg_type").equals("card_recommended") ||
                        jsonObject.getString("msg_type").equals("hot_card") ||
                        jsonObject.getString("msg_type").equals("character") ||
                        jsonObject.getString("msg_type").equals("cover")) {
                    // These types open nothing.
                } else if (jsonObject.getString("msg_type").equals("event")) {
                    // The title comes from the notification bundle, not from the JSON extras.
                    String title = bundle.getString(JPushInterface.EXTRA_TITLE);
                    ResourceTaker resourceTaker = new ResourceTaker(context);
                    // When CheckEvent returns false for this id and title, the payload is stored
                    // through setPushEvents; the event page opens either way.
                    if (!resourceTaker.CheckEvent(jsonObject.getInt("id"), title)) {
                        new ResourceTaker(context).setPushEvents(title, jsonObject);
                    }
                    // The page URL ends in the payload id, so id 42 gives a path ending
                    // /events/42.html, and kind becomes the type extra. setFlags replaces any
                    // earlier flags, leaving only NEW_TASK.
                    context.startActivity(new Intent(context, EventActivity.class).putExtra("type", jsonObject.getString("kind")).putExtra("url", "http://events-host.example/events/" + jsonObject.getInt("id") + ".html").putExtra("eventid", jsonObject.getInt("id")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                } else if (jsonObject.getString("msg_type").equals("diary")) {
                    context.startActivity(new Intent(context, DiaryActivity.class).putExtra("user_id", jsonObject.getInt("user_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (jsonObject.getString("msg_type").equals("card_detail")) {
                    context.startActivity(new Intent(context, PostDetailActivity.class).putExtra("card_id", jsonObject.getInt("card_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // Any other type opens the main screen with fromPush set and the raw msg_type
                    // passed as push_type.
                    context.startActivity(new Intent(context, MainFragmentActivity.class).putExtra("fromPush", true).putExtra("push_type", jsonObject.getString("msg_type")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            } catch (JSONException e) {
                // A malformed payload or a missing key stops routing and is only printed; no
                // fallback screen opens.
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds oldpoiListData from the poi_oldkey preference, where each draft is a Base64
     * Java-serialized CheckDraft and the drafts are joined by '-'. The Base64 alphabet has no '-',
     * so the split cannot cut an entry apart. An entry that fails to deserialize is printed and
     * skipped, so the list can come out shorter than the number of stored entries.
     */
    private void getCheckpoi() {
        String[] dragtBaselist = sharedPreferences.getString("poi_oldkey", "").split("-");
        // Cleared first so that each load replaces the list instead of appending to it.
        oldpoiListData.clear();
        for (int j = 0; j < dragtBaselist.length; j++) {
            byte[] base64Bytes = Base64.decode(dragtBaselist[j].getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            try {
                // Each entry gets its own ObjectInputStream because saveCheckpoi wrote each one
                // with its own ObjectOutputStream and stream header.
                ObjectInputStream ois = new ObjectInputStream(bais);
                CheckDraft checkdraft = (CheckDraft) ois.readObject();
                oldpoiListData.add(checkdraft);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes each draft with a fresh ObjectOutputStream, Base64-encodes it and joins the
     * results with '-'; for example, drafts A, B and C are stored as A-B-C, which getCheckpoi
     * splits back into three. A draft that fails to serialize is printed and left out.
     */
    private void saveCheckpoi() {
        String dragtBase64 = "";
        for (int j = 0; j < oldpoiListData.size(); j++) {
            try {
                // The first draft starts the string and each later draft is appended after a '-'
                // separator.
                if (j == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft chechdraft = (CheckDraft) oldpoiListData.get(j);
                    oos.writeObject(chechdraft);
                    dragtBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft chechdraft = (CheckDraft) oldpoiListData.get(j);
                    oos.writeObject(chechdraft);
                    String dragtbase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                    dragtBase64 += "-" + dragtbase;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously and replaces the whole previous value, so drafts that are
        // not in oldpoiListData are no longer stored.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("poi_oldkey", dragtBase64);
        editor.commit();
    }

    /**
     * Fetches messages from the server and applies them through ResourceTaker. sharedPreferences
     * is set first because the merge step in the callback reads and writes drafts through it. If
     * no user is in memory, one is rebuilt from the DishCamera preferences so the request has an
     * auth token; missing keys fall back to 0, null or 1.
     */
    public void refreshMessageBox(final Context context) {
        AQuery aQuery = new AQuery(context);
        sharedPreferences = context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
        if (ResourceTaker.userInfo == null) {
            UserInfo user = new UserInfo();
            SharedPreferences settings = context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
            user.userId = settings.getInt("user_id", 0);
            user.nickname = settings.getString("nickname", null);
            user.gender = settings.getInt("gemder", 0);
            user.avatar = settings.getString("avatar", null);
            user.phone = settings.getString("phone", null);
            user.isOpenPhone = settings.getInt("is_open_phone", 1);
            user.isOpenPosts = settings.getInt("is_open_posts", 1);
            user.authToken = settings.getString("auth_token", null);
            // The rebuilt user is stored globally, so later code sees it without reading the
            // preferences again.
            ResourceTaker.userInfo = user;
        }
        // The token travels in the query string, and the callback runs only after the asynchronous
        // request finishes.
        aQuery.ajax(ResourceTaker.getMessagesURL() + "?auth_token=" + ResourceTaker.userInfo.authToken, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(getClass().getName(), String.valueOf(object));
                // object is null when the request produced no JSON; in that case nothing is
                // applied.
                if (object != null) {
                    try {
                        // Only result_code 1 applies anything. The sections run in order and each
                        // getJSONArray throws if its key is absent, so a missing array skips every
                        // section after it while earlier ones stay applied.
                        if (object.getInt("result_code") == 1) {
                            // The whole response is passed on once before the arrays are handled
                            // one by one below.
                            new ResourceTaker(context).addNewMessage(object);
                            // 好友请求
                            JSONArray requestAddFriendArray = object.getJSONArray("request_add_friend");
                            for (int i = 0; i < requestAddFriendArray.length(); i++) {
                                new ResourceTaker(context).addPendingFriend(requestAddFriendArray.getJSONObject(i));
                            }

                            // 通过好友
                            JSONArray passedAddFriendArray = object.getJSONArray("pass_add_friend");
                            for (int i = 0; i < passedAddFriendArray.length(); i++) {
                                // Each accepted request becomes a FriendNotification built from
                                // the pass_* fields; pass_phone is required, while gender and
                                // user_exp fall back to 0 and 1 when absent.
                                JSONObject friendObject = passedAddFriendArray.getJSONObject(i);
                                FriendNotification notification = new FriendNotification();
                                notification.uid = friendObject.getInt("pass_user_id");
                                notification.avatar = friendObject.getString("pass_avatar");
                                notification.nickname = friendObject.getString("pass_nickname");
                                notification.phone = friendObject.getString("pass_phone");
                                notification.gender = friendObject.has("gender") ? friendObject.getInt("gender") : 0;
                                notification.userExp = friendObject.has("user_exp") ? friendObject.getInt("user_exp") : 1;
                                // The time is when this device handled the response, not a time
                                // sent by the server.
                                notification.time = new Date().getTime();
                                notification.msg = "【成功了】Hi，很高兴认识你！";
                                new ResourceTaker(context).addFriendNotification(notification);
                            }

                            // 删除好友
                            JSONArray deleteFriendArray = object.getJSONArray("delete_friend");
                            for (int i = 0; i < deleteFriendArray.length(); i++) {
                                JSONObject friendObject = deleteFriendArray.getJSONObject(i);
                                // Only user_id is read from each entry, and it is passed to
                                // deleteFriend.
                                new ResourceTaker(context).deleteFriend(friendObject.getInt("user_id"));
                            }

                            // 拒绝好友
                            JSONArray rejectArray = object.getJSONArray("reject");
                            for (int i = 0; i < rejectArray.length(); i++) {
                                JSONObject rejectObject = rejectArray.getJSONObject(i);
                                FriendNotification notification = new FriendNotification();
                                // Rejections read the req_* fields and, unlike accepted requests,
                                // carry no phone.
                                notification.uid = rejectObject.getInt("req_user_id");
                                notification.avatar = rejectObject.getString("req_avatar");
                                notification.nickname = rejectObject.getString("req_nickname");
                                notification.gender = rejectObject.has("gender") ? rejectObject.getInt("gender") : 0;
                                notification.userExp = rejectObject.has("user_exp") ? rejectObject.getInt("user_exp") : 1;
                                notification.time = new Date().getTime();
                                notification.msg = "【悲剧了】对方不同你的申请，还是先去TA的美食卡片里多多勾搭下吧！";
                                new ResourceTaker(context).addFriendNotification(notification);
                            }
                            // Each merge_poi entry goes to ResourceTaker and is then applied to
                            // every stored draft whose poiId equals origin_poi_id.
                            JSONArray mergepoiObject=object.getJSONArray("merge_poi");

                                for (int i = 0; i < mergepoiObject.length(); i++) {
                                    JSONObject mergeObject = mergepoiObject.getJSONObject(i);
                                    new ResourceTaker(context).MergePoi(mergeObject);
                                    // Drafts are reloaded and saved once per entry, so a later
                                    // entry sees the changes of an earlier one; for example,
                                    // entries A to B and then B to C leave a draft that began at A
                                    // with poi id C.
                                    getCheckpoi();
                                    for(int j=0;j<oldpoiListData.size();j++){
                                        CheckDraft olddraf=(CheckDraft)oldpoiListData.get(j);
                                        // Every matching draft is updated, not only the first; the
                                        // lon key fills lng, city_code fills cityadcode, rest_name
                                        // fills shopname and rest_phone fills shoptel.
                                        if(olddraf.poiId.equals(mergeObject.getString("origin_poi_id"))){
                                            olddraf.poiId=mergeObject.getString("new_poi_id");
                                            olddraf.cityadcode=mergeObject.getString("city_code");
                                            olddraf.shopname=mergeObject.getString("rest_name");
                                            olddraf.address=mergeObject.getString("address");
                                            olddraf.lat=mergeObject.getDouble("lat");
                                            olddraf.lng=mergeObject.getDouble("lon");
                                            olddraf.shoptel=mergeObject.getString("rest_phone");

                                        }
                                    }
                                    // The drafts are written back after each entry even when no
                                    // draft matched.
                                    saveCheckpoi();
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
