/*
 * Handles friends on the in-memory users: requests sit in Store.requests with state 0, 1 or -1,
 * and accepting one adds each user to the other's friends map with an empty remark. Rejecting,
 * accepting and deleting each leave an entry in the other user's box. The messages call answers
 * the whole box, empties it, and then adds newFriends, which names a contact only once because
 * recommended.add returns false on a repeat.
 */
package snack.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import snack.backend.Store.FriendRequest;
import snack.backend.Store.User;

/** Friends, remarks and the message box (server-api §4.2 remark, §4.5, §4.6). */
final class Friends {

    private Friends() {
    }

    static void routes(Map<String, Backend.Api> r) {
        r.put("contacts", q -> {
            User me = q.me();
            List<Object> friends = new ArrayList<Object>(), pending = new ArrayList<Object>();
            for (Map.Entry<Integer, String> f : me.friends.entrySet()) {
                User u = Store.users.get(f.getKey());
                friends.add(Json.obj("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "phone", u.phone,
                        "pinyin", pinyin(u.nickname), "remark_name", f.getValue(), "user_exp", u.exp, "gender", u.gender));
            }
            for (FriendRequest fr : Store.requests.values()) {
                if (fr.to == me.id && fr.state == 0) pending.add(json(fr));
            }
            // an uploaded contact book (ImportContactActivity): which of its phones are users, found as by phone search
            List<Object> users = new ArrayList<Object>();
            for (Object o : Cards.list(q.s("contacts"))) {
                me.contacts.add(String.valueOf(((Map<?, ?>) o).get("phone")));
                User u = Accounts.byPhone(String.valueOf(((Map<?, ?>) o).get("phone")));
                if (u != null && u != me && (u.isOpenPhone == 1 || Store.friends(me, u)))
                    users.add(Json.obj("phone", u.phone, "id", u.id, "nickname", u.nickname, "avatar", u.avatar, "is_friend", Store.friends(me, u)));
            }
            return Json.obj("friends", friends, "unpassed_friends", pending, "contacts", users);
        });
        r.put("request_add_friend", Friends::request);
        r.put("accept_friend", q -> {
            User me = q.me();
            FriendRequest fr = pending(q, me);
            User from = Store.user(fr.from);
            fr.state = 1;
            me.friends.put(from.id, "");
            from.friends.put(me.id, "");
            from.box.get("pass_add_friend").add(Json.obj("pass_user_id", me.id, "pass_avatar", me.avatar,
                    "pass_nickname", me.nickname, "pass_phone", me.phone, "gender", me.gender, "user_exp", me.exp));
            Store.push(from, me, "通过了你的好友请求", "msg_type", "pass", "pass_user_id", me.id);
            return Json.obj();
        });
        r.put("reject_friend_request", q -> {
            User me = q.me();
            FriendRequest fr = pending(q, me);
            fr.state = -1;
            Store.user(fr.from).box.get("reject").add(Json.obj("req_user_id", me.id, "req_avatar", me.avatar,
                    "req_nickname", me.nickname, "gender", me.gender, "user_exp", me.exp));
            return Json.obj();
        });
        r.put("delete_friend", q -> {
            User me = q.me();
            User u = Store.user(q.i("delete_user_id"));
            if (!Store.friends(me, u)) throw Req.fail("对方不是你的好友");
            me.friends.remove(u.id);
            u.friends.remove(me.id);
            u.box.get("delete_friend").add(Json.obj("user_id", me.id));
            return Json.obj();
        });
        r.put("search_friend_by_phone", q -> {
            User me = q.me();
            User u = Accounts.byPhone(q.need("input"));
            if (u == null || (u.isOpenPhone != 1 && !Store.friends(me, u))) throw Req.fail("没有找到该用户");
            return Json.obj("id", u.id, "nickname", u.nickname, "is_friend", Store.friends(me, u));
        });
        r.put("remark", q -> {
            User me = q.me();
            if (!me.friends.containsKey(q.i("friend_id"))) throw Req.fail("对方不是你的好友");
            me.friends.put(q.i("friend_id"), q.s("remark_name").trim());
            return Json.obj();
        });
        r.put("messages", q -> {
            User me = q.me();
            Map<String, Object> answer = Json.obj("result_code", 1);
            answer.putAll(me.box);
            me.emptyBox();
            answer.put("new_friend", newFriends(me));
            return answer;
        });
    }

    private static Map<String, Object> request(Req q) {
        User me = q.me();
        User u = Store.user(q.i("user_id"));
        if (u == me) throw Req.fail("不能添加自己为好友");
        if (Store.friends(me, u)) throw Req.fail("你们已经是好友了");
        FriendRequest fr = null;
        for (FriendRequest x : Store.requests.values()) {
            if (x.from == me.id && x.to == u.id && x.state == 0) fr = x;
        }
        if (fr == null) {
            fr = new FriendRequest();
            fr.from = me.id;
            fr.to = u.id;
            Store.requests.put(fr.id, fr);
        }
        fr.msg = q.s("req_msg");
        u.box.get("request_add_friend").add(json(fr));
        Store.push(u, me, "请求加你为好友", "msg_type", "req", "req_id", fr.id);
        return Json.obj();
    }

    /**
     * The users among u's uploaded contacts (found as by phone search) who are not friends and were not named to u
     * before, named now: the new_friend of /messages and the new_friends of valid_phone.
     */
    static List<Object> newFriends(User u) {
        List<Object> out = new ArrayList<Object>();
        for (String phone : u.contacts) {
            User f = Accounts.byPhone(phone);
            if (f != null && f != u && f.isOpenPhone == 1 && !Store.friends(u, f) && u.recommended.add(f.id))
                out.add(Json.obj("id", f.id, "avatar", f.avatar, "nickname", f.nickname, "phone", f.phone, "gender", f.gender, "user_exp", f.exp));
        }
        return out;
    }

    private static FriendRequest pending(Req q, User me) {
        FriendRequest fr = Store.requests.get(q.i("req_id"));
        if (fr == null || fr.to != me.id || fr.state != 0) throw Req.fail("好友请求已失效");
        return fr;
    }

    /** A pending request (server-api §3.5). */
    private static Map<String, Object> json(FriendRequest fr) {
        User u = Store.users.get(fr.from);
        return Json.obj("req_id", fr.id, "req_user_id", u.id, "req_nickname", u.nickname, "req_avatar", u.avatar,
                "req_phone", u.isOpenPhone == 1 ? u.phone : "", "req_msg", fr.msg, "pinyin", pinyin(u.nickname),
                "user_exp", u.exp, "gender", u.gender);
    }

    /** Sort key of the friend list: Latin names lower-cased, other names under "#" (no pinyin table here). */
    private static String pinyin(String name) {
        return !name.isEmpty() && name.charAt(0) < 128 && Character.isLetter(name.charAt(0)) ? name.toLowerCase() : "#" + name;
    }
}
