package snack.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import snack.backend.Store.Card;
import snack.backend.Store.Gift;
import snack.backend.Store.Item;
import snack.backend.Store.User;

/** Accounts, profile and diary, mall and points, feedback (server-api §4.1, §4.2, §4.9, §4.10). */
final class Accounts {

    static final String UPYUN_KEY = "snack-local-upyun";
    static final long AGREEMENT_AT = 1420070400000L;
    static final String AGREEMENT = "<h3>用户协议</h3><p>欢迎使用本应用。请文明发布美食卡片，不发布违法、色情、欺诈或广告内容；"
            + "被多次举报的内容将不再展示。你的手机号仅用于登录与好友查找，可在隐私设置中关闭。</p>";

    private static final Random RANDOM = new Random();

    private Accounts() {
    }

    static void routes(Map<String, Backend.Api> r) {
        r.put("sms_code", Accounts::smsCode);
        r.put("login", q -> {
            String phone = q.need("phone");
            checkCode(phone, q.s("valid_code"), true);
            User u = byPhone(phone);
            boolean made = u == null;
            if (made) {
                u = newUser();
                u.phone = phone;
            }
            return session(u, made);
        });
        r.put("weibo_login", q -> {
            q.need("access_token");
            String uid = q.need("weibo_uid");
            User u = find(uid, false);
            boolean made = u == null;
            if (made) {
                u = newUser();
                u.weibo = uid;
            }
            return session(u, made);
        });
        r.put("weixin_login", q -> {
            q.need("access_token");
            String openid = q.need("openid");
            User u = find(openid, true);
            boolean made = u == null;
            if (made) {
                u = newUser();
                u.wechat = openid;
                u.nickname = q.s("nickname");
                u.gender = q.has("gender") ? q.i("gender") : 1;
                u.avatar = q.s("avatar");
            }
            return session(u, made);
        });
        r.put("push_token", q -> {
            User u = q.me();
            u.pushToken = q.s("push_token");
            if (q.has("udid")) u.udid = q.s("udid");
            return Json.obj();
        });
        r.put("test_valid_code", q -> {
            User u = q.me();
            if (u.phone.isEmpty()) throw Req.fail("尚未绑定手机号");
            checkCode(u.phone, q.s("valid_code"), false);
            return Json.obj();
        });
        r.put("change_phone", Accounts::changePhone);
        r.put("valid_phone", q -> {
            User u = q.me();
            String phone = q.need("phone");
            if (byPhone(phone) != null && byPhone(phone) != u) throw Req.fail("该手机号已被其他账号绑定");
            checkCode(phone, q.s("valid_code"), true);
            u.phone = phone;
            return Json.obj("new_friends", Friends.newFriends(u));
        });
        r.put("weibo_binding", q -> bind(q, q.need("weibo_uid"), false));
        r.put("weixin_binding", q -> bind(q, q.need("openid"), true));
        r.put("unbundling_wechat", q -> unbind(q.me(), true));
        r.put("unbundling_weibo", q -> unbind(q.me(), false));
        r.put("agreement", q -> q.l("updated_at") >= AGREEMENT_AT ? Json.obj("updated_at", AGREEMENT_AT)
                : Json.obj("content", AGREEMENT, "updated_at", AGREEMENT_AT));
        r.put("update_profile", Accounts::updateProfile);
        r.put("background", q -> {
            User u = q.has("user_id") ? Store.user(q.i("user_id")) : q.me();
            List<Map<String, Object>> b = new ArrayList<Map<String, Object>>(u.backgrounds);
            Collections.sort(b, (x, y) -> (Integer) y.get("priority") - (Integer) x.get("priority"));
            return Json.obj("backgrounds", b, "introduction", u.introduction, "default_introduction", u.introduction.isEmpty() ? 1 : 0);
        });
        r.put("set_background", q -> {
            User u = q.me();
            u.backgrounds.clear();
            for (Object o : Cards.list(q.s("backgrounds"))) {
                Map<?, ?> b = (Map<?, ?>) o;
                u.backgrounds.add(Json.obj("id", Store.nextId(), "url", String.valueOf(b.get("url")),
                        "priority", (int) Double.parseDouble(String.valueOf(b.get("priority")))));
            }
            if (q.p.containsKey("introduction")) u.introduction = q.s("introduction");
            return Json.obj();
        });
        r.put("diary", Accounts::diary);
        r.put("cards_v4", q -> diaryCards(q, false));
        r.put("cards_v5", q -> diaryCards(q, true));
        r.put("feedback", q -> {
            User u = q.me();
            Store.reports.add(Json.obj("kind", "feedback", "user_id", u.id, "content", q.need("content"), "contact", q.s("contact")));
            System.out.println("[feedback from user " + u.id + "] " + q.s("content"));
            return Json.obj();
        });
        r.put("mall", q -> {
            User u = q.me();
            Map<String, Object> page = q.page("gifts", new ArrayList<Gift>(Store.gifts.values()), g -> giftJson(g, u));
            page.put("user_score", u.score);
            return page;
        });
        r.put("redeem_detail", q -> {
            q.viewer();
            Gift g = gift(q.i("gift_id"));
            List<Object> records = new ArrayList<Object>();
            for (Map<String, Object> m : Store.redeems) {
                if (m.get("gift_id").equals(g.id)) {
                    User u = Store.users.get((Integer) m.get("user_id"));
                    records.add(0, Json.obj("user", Json.obj("id", u.id, "nickname", u.nickname, "avatar", u.avatar),
                            "created_at", m.get("created_at")));
                }
            }
            return Json.obj("gift", Json.obj("id", g.id, "name", g.name, "redeem_score", g.score, "left_count", g.left,
                    "description", g.description, "gift_images", g.images), "redeem_records", records);
        });
        r.put("redeem", Accounts::redeem);
        r.put("redeem_records", q -> {
            User u = q.me();
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> m : Store.redeems) {
                if (m.get("user_id").equals(u.id)) mine.add(0, m);
            }
            return q.page("records", mine, m -> Json.obj("id", m.get("id"), "name", m.get("name"), "thumb", m.get("thumb"),
                    "created_at", m.get("created_at"), "status", m.get("status"), "express", m.get("express"),
                    "express_number", m.get("express_number"), "redeem_score", m.get("redeem_score")));
        });
        r.put("exp_records", q -> q.page("records", q.me().expRecords, m -> m));
        r.put("score_records", q -> q.page("records", q.me().scoreRecords, m -> m));
    }

    // ---- accounts

    private static Map<String, Object> smsCode(Req q) {
        String phone = q.need("phone");
        if (!phone.matches("\\d{5,15}")) throw Req.fail("请输入正确的手机号");
        if (q.i("exist_check") == 1 && byPhone(phone) != null) throw Req.fail("该手机号已被其他账号绑定");
        String code = String.format("%04d", RANDOM.nextInt(10000));
        Store.smsCodes.put(phone, code);
        // the stand-in SMS gateway: the console, and a system property the tests of any sandbox can read
        System.setProperty("snack.sms." + phone, code);
        System.out.println("[SMS to " + phone + "] 验证码 " + code);
        return Json.obj();
    }

    static void checkCode(String phone, String code, boolean use) {
        if (code.trim().isEmpty() || !code.trim().equals(Store.smsCodes.get(phone))) throw Req.fail("验证码错误");
        if (use) Store.smsCodes.remove(phone);
    }

    static User byPhone(String phone) {
        for (User u : Store.users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    private static User find(String id, boolean wechat) {
        for (User u : Store.users.values()) {
            if ((wechat ? u.wechat : u.weibo).equals(id)) return u;
        }
        return null;
    }

    private static User newUser() {
        User u = new User();
        Store.users.put(u.id, u);
        return u;
    }

    /** A new token for the user, with the account fields every login answers. */
    private static Map<String, Object> session(User u, boolean made) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Store.tokens.put(token, u.id);
        return Json.obj("upyun_key", UPYUN_KEY, "page_size", Store.PAGE, "auth_token", token, "id", u.id,
                "nickname", u.nickname, "gender", u.gender, "avatar", u.avatar, "phone", u.phone,
                "is_open_phone", u.isOpenPhone, "is_open_posts", u.isOpenPosts, "user_exp", u.exp,
                "weixin_bound", !u.wechat.isEmpty(), "weibo_id", u.weibo, "is_new_user", made || u.nickname.isEmpty());
    }

    private static Map<String, Object> changePhone(Req q) {
        User u = q.me();
        String phone = q.need("new_phone");
        if (byPhone(phone) != null) throw Req.fail("该手机号已被其他账号绑定");
        checkCode(u.phone, q.s("old_vc"), false);
        checkCode(phone, q.s("new_vc"), false);
        Store.smsCodes.remove(u.phone);
        Store.smsCodes.remove(phone);
        u.phone = phone;
        return Json.obj();
    }

    private static Map<String, Object> bind(Req q, String id, boolean wechat) {
        User u = q.me();
        q.need("access_token");
        User other = find(id, wechat);
        if (other != null && other != u) throw new Req.Fail(-2, wechat ? "该微信已绑定其他账号" : "该微博已绑定其他账号");
        if (wechat) u.wechat = id;
        else u.weibo = id;
        return Json.obj();
    }

    private static Map<String, Object> unbind(User u, boolean wechat) {
        if ((wechat ? u.wechat : u.weibo).isEmpty()) throw Req.fail(wechat ? "尚未绑定微信" : "尚未绑定微博");
        if (u.phone.isEmpty() && (wechat ? u.weibo : u.wechat).isEmpty()) throw Req.fail("解绑后将无法登录，请先绑定手机号");
        if (wechat) u.wechat = "";
        else u.weibo = "";
        return Json.obj();
    }

    private static Map<String, Object> updateProfile(Req q) {
        User u = q.me();
        if (q.has("nickname")) u.nickname = q.s("nickname").trim();
        if (q.has("gender")) u.gender = q.i("gender");
        if (q.has("avatar")) u.avatar = q.s("avatar").trim();
        if (q.has("is_open_posts")) u.isOpenPosts = q.i("is_open_posts");
        if (q.has("is_open_phone")) u.isOpenPhone = q.i("is_open_phone");
        if (q.has("udid")) u.udid = q.s("udid");
        User inviter = Store.users.get(q.i("inviter_user_id"));
        if (inviter != null && inviter != u && u.inviter == 0) {
            u.inviter = inviter.id;
            Store.award(inviter, 5, "邀请好友");
            inviter.box.get("invite_reward").add(Json.obj("user_id", u.id, "avatar", u.avatar, "nickname", u.nickname,
                    "gender", u.gender, "user_exp", u.exp, "created_at", System.currentTimeMillis(),
                    "msg", u.nickname + " 接受了你的邀请，积分+5"));
        }
        return Json.obj();
    }

    // ---- users and diaries

    /** Whether the viewer may see the user's posts (strangers only when is_open_posts is 1). */
    static boolean canSee(User owner, User viewer) {
        return owner.isOpenPosts == 1 || (viewer != null && (viewer.id == owner.id || Store.friends(owner, viewer)));
    }

    /** The user summary (server-api §3.5, also the Gson names of UserAppointmentsJSON.AppointmentUser). */
    static Map<String, Object> user(User u, User viewer) {
        int ate = 0, pics = 0, desired = 0, praised = 0;
        for (Item it : Store.items) {
            if (it.userId == u.id && it.kind == 2) ate++;
        }
        for (Card c : Store.cards.values()) {
            if (c.userId != u.id || c.deleted) continue;
            pics += c.dishes.size();
            desired += c.desirers.size();
            praised += c.praises.size();
        }
        boolean self = viewer != null && viewer.id == u.id;
        return Json.obj("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "gender", u.gender, "user_exp", u.exp,
                "ate_sum", ate, "pic_sum", pics, "be_desired_count", desired, "be_desire_count", desired,
                "be_praised_count", praised, "is_friend", Store.friends(u, viewer) ? 1 : 0, "is_open_posts", u.isOpenPosts,
                "phone", self || u.isOpenPhone == 1 || Store.friends(u, viewer) ? u.phone : "");
    }

    /** A page of a user's eaten (kind 2) or wanted (kind 1) cards, by record id; v5 filters by city, sorts by distance. */
    private static Map<String, Object> diaryPage(Req q, User u, int kind, boolean v5) {
        User viewer = q.viewer();
        String city = v5 ? Cards.city(q) : "";
        List<Item> list = new ArrayList<Item>();
        for (Item it : Store.items) {
            if (it.userId == u.id && it.kind == kind && Cards.inCity(Store.cards.get(it.cardId), city)) list.add(0, it);
        }
        if (v5 && q.s("sort_type").equals("distance")) {
            Collections.sort(list, (a, b) -> Double.compare(distance(q, Store.cards.get(a.cardId)), distance(q, Store.cards.get(b.cardId))));
        }
        return q.page("cards", list, "last_receive_item_id", it -> it.id,
                it -> Cards.visible(Store.cards.get(it.cardId), viewer) && canSee(u, viewer),
                it -> Cards.json(Store.cards.get(it.cardId), it, viewer));
    }

    private static double distance(Req q, Card c) {
        Store.Restaurant r = Store.restaurants.get(c.poiId);
        return Places.distance(q.d("lat"), q.d("lon"), r == null ? c.lat : r.lat, r == null ? c.lon : r.lon);
    }

    private static Map<String, Object> diaryCards(Req q, boolean v5) {
        User u = q.has("user_id") ? Store.user(q.i("user_id")) : q.me();
        Map<String, Object> page = diaryPage(q, u, q.i("kind") == 1 ? 1 : 2, v5);
        page.put("user", user(u, q.viewer()));
        if (v5) {
            Set<String> cities = new LinkedHashSet<String>();
            for (Item it : Store.items) {
                if (it.userId == u.id && it.kind == (q.i("kind") == 1 ? 1 : 2)) cities.add(Store.cards.get(it.cardId).cityCode);
            }
            page.put("city_code", new ArrayList<String>(cities));
        }
        return page;
    }

    private static Map<String, Object> diary(Req q) {
        User viewer = q.me();
        User u = q.has("user_id") ? Store.user(q.i("user_id")) : viewer;
        Map<String, Object> ate = diaryPage(q, u, 2, false), desire = diaryPage(q, u, 1, false);
        List<Store.Restaurant> pois = new ArrayList<Store.Restaurant>();
        for (String id : u.collected) pois.add(0, Store.restaurants.get(id));
        return Json.obj("result_code", 1, "user", user(u, viewer), "desire_cards", desire.get("cards"),
                "desire_skip_item_count", desire.get("skip_item_count"), "ate_cards", ate.get("cards"),
                "ate_skip_item_count", ate.get("skip_item_count"), "page_size", Store.PAGE,
                "pois", q.page("pois", pois, r -> Places.json(r, viewer)).get("pois"));
    }

    // ---- mall

    private static Gift gift(int id) {
        Gift g = Store.gifts.get(id);
        if (g == null) throw Req.fail("礼品不存在");
        return g;
    }

    /** The days of posting the user still needs for the gift (a card a day, 发布美食卡片 +2 as Cards.post awards); 0 = now. */
    private static int leftDays(Gift g, User u) {
        return Math.max(0, (g.score - u.score + 1) / 2);
    }

    private static Object giftJson(Gift g, User u) {
        return Json.obj("id", g.id, "name", g.name, "thumb", g.thumb, "redeem_score", g.score, "left_count", g.left,
                "left_day", leftDays(g, u));
    }

    private static Map<String, Object> redeem(Req q) {
        User u = q.me();
        Gift g = gift(q.i("gift_id"));
        q.need("name");
        q.need("phone");
        q.need("address");
        if (g.left <= 0) throw Req.fail("礼品已兑完");
        if (u.score < g.score) throw Req.fail("积分不足");
        u.score -= g.score;
        g.left--;
        long now = System.currentTimeMillis();
        u.scoreRecords.add(0, Json.obj("created_at", now, "score", -g.score, "reason", "兑换" + g.name));
        Store.redeems.add(Json.obj("id", Store.nextId(), "gift_id", g.id, "user_id", u.id, "name", g.name, "thumb", g.thumb,
                "created_at", now, "status", false, "express", "", "express_number", "", "redeem_score", g.score,
                "receiver", q.s("name"), "phone", q.s("phone"), "address", q.s("address"), "note", q.s("note")));
        return Json.obj();
    }
}
