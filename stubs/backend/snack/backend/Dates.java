/*
 * Registers the appointment calls in the route map, each one a lambda that reads and changes the
 * in-memory Appointment objects in Store.dates. Lists are built by newest, which reverses
 * insertion order, then paged by Req.page, and appointments the viewer may not see count as
 * skipped. Cancelling, pausing, editing and accepting or refusing an applicant all go through
 * hosted, which checks that the caller is the host and that the appointment is neither cancelled
 * nor past. An applicant's state is kept in the applicants map (0 pending, 1 accepted, -1
 * refused), and apply, withdraw and confirm change it and notify through Store.message and
 * Store.push.
 */
package snack.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import snack.backend.Store.Appointment;
import snack.backend.Store.Restaurant;
import snack.backend.Store.User;

/** Appointments ("dates"): lists, detail, applying, the host's actions, photos, positions (server-api §4.7). */
final class Dates {

    private Dates() {
    }

    static void routes(Map<String, Backend.Api> r) {
        r.put("datelist", q -> list(q, a -> open(a) && inCity(a, q) && byGender(a, q)));
        r.put("finished_datelist", q -> list(q, a -> a.status != -2 && finished(a) && inCity(a, q) && byGender(a, q)));
        r.put("my_datelist", q -> {
            User me = q.me();
            return list(q, a -> a.hostId == me.id || a.applicants.containsKey(me.id));
        });
        r.put("rest_datelist", q -> list(q, a -> a.poiId.equals(q.s("poi_id").trim()) && a.status != -2));
        r.put("user_appointments", q -> {
            User u = Store.user(q.i("user_id")), viewer = q.viewer();
            Map<String, Object> page = q.page("appointments", newest(a -> a.hostId == u.id), null, null,
                    a -> seen(a, viewer), a -> json(a, viewer));
            page.put("user", Accounts.user(u, viewer));
            page.put("background_count", u.backgrounds.size());
            return page;
        });
        r.put("date_detail", q -> {
            User viewer = q.viewer();
            Appointment a = Store.date(q.i("id"));
            if (!seen(a, viewer)) throw Req.fail("这是一个私密约饭");
            return Json.obj("appointment", detail(a, viewer));
        });
        r.put("apply_date", Dates::apply);
        r.put("open_apply_date", q -> pause(q, 1));
        r.put("close_apply_date", q -> pause(q, 0));
        r.put("cancel_apply_date", Dates::withdraw);
        r.put("cancel_date", q -> {
            Appointment a = hosted(q);
            a.status = -2;
            for (Map.Entry<Integer, Integer> e : a.applicants.entrySet()) {
                if (e.getValue() >= 0) {
                    Store.message(Store.users.get(e.getKey()), 16, q.me(), refs(a, q.has("message") ? q.s("message") : "取消了约饭"));
                }
            }
            return Json.obj();
        });
        r.put("date_post_images", q -> {
            User me = q.me();
            Appointment a = Store.date(q.i("appointment_id"));
            if (!member(a, me)) throw Req.fail("你还不是这个约饭的成员");
            a.images.add(Json.obj("id", Store.nextId(), "user_id", me.id, "url", q.need("url"), "post_at", System.currentTimeMillis()));
            for (User u : members(a)) Store.message(u, 27, me, refs(a, "上传了约饭照片"));
            return Json.obj();
        });
        r.put("delete_date_photo", q -> {
            User me = q.me();
            for (Appointment a : Store.dates.values()) {
                for (Map<String, Object> img : a.images) {
                    if (!img.get("id").equals(q.i("id"))) continue;
                    if (!img.get("user_id").equals(me.id) && a.hostId != me.id) throw Req.fail("只能删除自己的照片");
                    a.images.remove(img);
                    return Json.obj();
                }
            }
            throw Req.fail("照片不存在");
        });
        r.put("date_valid_phone", q -> {
            User me = q.me();
            String phone = q.need("phone");
            Accounts.checkCode(phone, q.s("valid_code"), true);
            me.latestPhone = phone;
            return Json.obj();
        });
        r.put("appointment_position", q -> {
            User me = q.me();
            Appointment a = Store.date(q.i("appointment_id"));
            if (!member(a, me)) throw Req.fail("你还不是这个约饭的成员");
            a.positions.put(me.id, new double[] {q.d("lat"), q.d("lon")});
            List<Object> out = new ArrayList<Object>();
            for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                if (member(a, Store.users.get(e.getKey()))) {
                    out.add(Json.obj("user_id", e.getKey(), "lat", e.getValue()[0], "lon", e.getValue()[1]));
                }
            }
            return Json.obj("positions", out);
        });
        r.put("date_remind", q -> {
            User me = q.me();
            Appointment a = Store.date(q.i("appointment_id"));
            User u = Store.user(q.i("user_id"));
            if (!member(a, me) || !member(a, u)) throw Req.fail("你们不在同一个约饭中");
            Long last = a.reminds.get(me.id + ">" + u.id);
            long now = System.currentTimeMillis();
            if (last != null && now - last < 10 * 60000) throw Req.fail("10分钟内只能提醒一次");
            a.reminds.put(me.id + ">" + u.id, now);
            Store.message(u, 20, me, refs(a, "提醒你准时赴约"));
            return Json.obj();
        });
        // Not in server-api §4 (the screens doing these are missing from the sources): publish or edit,
        // accept/refuse an applicant, the comments of an appointment.
        r.put("publish_date", Dates::publish);
        r.put("confirm_apply", Dates::confirm);
        r.put("date_comments", q -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(Store.date(q.i("id")).comments);
            Collections.reverse(list);
            return q.page("comments", list, m -> m);
        });
        r.put("date_comment", Dates::comment);
    }

    // ---- state

    static boolean finished(Appointment a) {
        return a.time < System.currentTimeMillis();
    }

    static boolean open(Appointment a) {
        return a.status == 1 && a.checkStatus == 1 && !finished(a);
    }

    /** Host or accepted applicant. */
    static boolean member(Appointment a, User u) {
        return u != null && (a.hostId == u.id || Integer.valueOf(1).equals(a.applicants.get(u.id)));
    }

    /** Host and accepted applicants. */
    private static List<User> members(Appointment a) {
        List<User> out = new ArrayList<User>();
        out.add(Store.users.get(a.hostId));
        for (Map.Entry<Integer, Integer> e : a.applicants.entrySet()) {
            if (e.getValue() == 1) out.add(Store.users.get(e.getKey()));
        }
        return out;
    }

    /** Private appointments are seen by their host and applicants only. */
    private static boolean seen(Appointment a, User viewer) {
        return a.isOpen == 1 || (viewer != null && (a.hostId == viewer.id || a.applicants.containsKey(viewer.id)));
    }

    /** The status as the viewer sees it (server-api §3.3). */
    static int status(Appointment a, User viewer) {
        if (a.status == -2) return -2;
        if (finished(a)) return -3;
        Integer mine = viewer == null ? null : a.applicants.get(viewer.id);
        if (mine != null) return mine == -1 ? -1 : mine == 0 ? 2 : 3;
        return a.status;
    }

    private static int count(Appointment a, boolean acceptedOnly) {
        int n = 0;
        for (int s : a.applicants.values()) {
            if (s == 1 || (s == 0 && !acceptedOnly)) n++;
        }
        return n;
    }

    private static boolean inCity(Appointment a, Req q) {
        String city = q.s("city_code").trim();
        return city.isEmpty() || city.equals("china") || city.equals(a.cityCode);
    }

    private static boolean byGender(Appointment a, Req q) {
        return !q.has("gender") || Store.users.get(a.hostId).gender == q.i("gender");
    }

    private static Object[] refs(Appointment a, String text) {
        return new Object[] {"description", text, "comment", a.title, "post_user_id", a.id, "image", a.cover};
    }

    // ---- JSON (server-api §3.3, §3.4)

    static Map<String, Object> json(Appointment a, User viewer) {
        User h = Store.users.get(a.hostId);
        Restaurant r = Store.restaurants.get(a.poiId);
        return Json.obj("id", a.id, "user_id", h.id, "title", a.title, "time", a.time, "number", count(a, false),
                "status", status(a, viewer), "payment", a.payment, "limitation", a.limitation,
                "rest_name", r == null ? "" : r.name, "nickname", h.nickname, "avatar", h.avatar, "gender", h.gender,
                "user_exp", h.exp, "invitee_number", a.inviteeNumber, "share_id", a.shareId, "check_status", a.checkStatus);
    }

    private static Map<String, Object> detail(Appointment a, User viewer) {
        Restaurant r = Store.restaurants.get(a.poiId);
        boolean host = viewer != null && viewer.id == a.hostId;
        List<Object> applicants = new ArrayList<Object>(), confirmed = new ArrayList<Object>(), images = new ArrayList<Object>();
        for (Map.Entry<Integer, Integer> e : a.applicants.entrySet()) {
            User u = Store.users.get(e.getKey());
            if (e.getValue() < 0) continue;
            Map<String, Object> m = Json.obj("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "user_exp", u.exp,
                    "gender", u.gender, "status", e.getValue(), "phone", host || u == viewer ? a.phones.get(u.id) : "");
            applicants.add(m);
            if (e.getValue() == 1) confirmed.add(m);
        }
        for (Map<String, Object> img : a.images) {
            User u = Store.users.get((Integer) img.get("user_id"));
            images.add(Json.obj("user_id", u.id, "nickname", u.nickname, "avatar", u.avatar, "gender", u.gender, "score", 0,
                    "card_id", img.get("id"), "url", img.get("url"), "exp", u.exp, "post_at", img.get("post_at"), "user_exp", u.exp));
        }
        Map<String, Object> m = json(a, viewer);
        m.putAll(Json.obj("address", r == null ? "" : r.address, "rest_phone", r == null ? "" : r.phone, "poi_id", a.poiId,
                "city_code", a.cityCode, "lat", r == null ? 0 : r.lat, "lon", r == null ? 0 : r.lon, "is_open", a.isOpen,
                "frequency", a.frequency, "remark", a.remark, "user_phone", host || member(a, viewer) ? a.userPhone : "",
                "latest_phone", viewer == null ? "" : viewer.latestPhone.isEmpty() ? viewer.phone : viewer.latestPhone,
                "show_member", host || member(a, viewer) || a.isOpen == 1, "comment_count", a.comments.size(),
                "image_count", a.images.size(), "price", a.price, "punishment", a.punishment, "cover", a.cover,
                "dishes", a.dishes, "applicants", applicants, "confirmed", confirmed, "images", images));
        return m;
    }

    // ---- lists and actions

    private static List<Appointment> newest(Predicate<Appointment> filter) {
        List<Appointment> out = new ArrayList<Appointment>();
        for (Appointment a : Store.dates.values()) {
            if (filter.test(a)) out.add(0, a);
        }
        return out;
    }

    private static Map<String, Object> list(Req q, Predicate<Appointment> filter) {
        User viewer = q.viewer();
        return q.page("appointments", newest(filter), "last_appointment_id", a -> a.id, a -> seen(a, viewer), a -> json(a, viewer));
    }

    private static Appointment hosted(Req q) {
        Appointment a = Store.date(q.i("id"));
        if (a.hostId != q.me().id) throw Req.fail("只有发起人可以操作");
        if (a.status == -2 || finished(a)) throw Req.fail("约饭已结束");
        return a;
    }

    private static Map<String, Object> pause(Req q, int status) {
        hosted(q).status = status;
        return Json.obj();
    }

    private static Map<String, Object> apply(Req q) {
        User me = q.me();
        Appointment a = Store.date(q.i("id"));
        if (a.hostId == me.id) throw Req.fail("不能报名自己发起的约饭");
        Integer mine = a.applicants.get(me.id);
        if (mine != null) throw Req.fail(mine == -1 ? "你的报名已被拒绝" : "你已经报名了");
        if (!open(a)) throw Req.fail("该约饭暂不接受报名");
        if (a.limitation == 0 && me.gender != 0) throw Req.fail("仅限女生报名");
        if (a.limitation == 1 && me.gender != 1) throw Req.fail("仅限男生报名");
        String phone = q.need("phone");
        if (q.has("code")) Accounts.checkCode(phone, q.s("code"), true);
        else if (!phone.equals(me.phone) && !phone.equals(me.latestPhone)) throw Req.fail("请先验证手机号");
        me.latestPhone = phone;
        a.applicants.put(me.id, 0);
        a.phones.put(me.id, phone);
        Store.message(Store.users.get(a.hostId), 13, me, refs(a, "报名了你的约饭"));
        Store.push(Store.users.get(a.hostId), me, "报名了你的约饭：" + a.title, "msg_type", "appointment_apply", "id", a.id);
        return Json.obj();
    }

    private static Map<String, Object> withdraw(Req q) {
        User me = q.me();
        Appointment a = Store.date(q.i("id"));
        Integer mine = a.applicants.get(me.id);
        if (mine == null || mine == -1) throw Req.fail("你没有报名这个约饭");
        a.applicants.remove(me.id);
        a.positions.remove(me.id);
        Store.message(Store.users.get(a.hostId), 17, me, refs(a, mine == 0 ? "取消了报名" : "退出了约饭"));
        return Json.obj("status", mine);
    }

    /** Publishes an appointment, or edits the host's own (id). Answers id and share_id. */
    private static Map<String, Object> publish(Req q) {
        User me = q.me();
        Appointment a = q.has("id") ? hosted(q) : new Appointment();
        a.hostId = me.id;
        a.title = q.need("title");
        a.time = q.l("time");
        if (finished(a)) throw Req.fail("约饭时间已过");
        a.isOpen = q.has("is_open") ? q.i("is_open") : 1;
        a.remark = q.s("remark");
        a.cover = q.s("cover");
        a.inviteeNumber = q.i("invitee_number");
        a.limitation = q.has("limitation") ? q.i("limitation") : 2;
        a.payment = q.i("payment");
        a.price = q.i("price");
        a.punishment = q.s("punishment");
        if (q.has("frequency")) a.frequency = q.i("frequency");
        a.userPhone = q.has("phone") ? q.s("phone").trim() : me.phone;
        a.dishes = Cards.list(q.s("dishes"));
        Restaurant r = Places.named(q, "poi_id");
        a.poiId = r == null ? "" : r.poiId;
        a.cityCode = r != null ? r.cityCode : q.has("city_code") ? q.s("city_code").trim() : "china";
        a.shareId = "d" + a.id;
        if (Store.dates.put(a.id, a) != null) {
            for (User u : members(a)) Store.message(u, 25, me, refs(a, "修改了约饭"));
        }
        return Json.obj("id", a.id, "share_id", a.shareId);
    }

    /** The host accepts (status 1) or refuses (other) an applicant (user_id). */
    private static Map<String, Object> confirm(Req q) {
        Appointment a = hosted(q);
        User u = Store.user(q.i("user_id"));
        if (!Integer.valueOf(0).equals(a.applicants.get(u.id))) throw Req.fail("该报名已处理");
        boolean accept = q.i("status") == 1;
        if (accept && a.inviteeNumber > 0 && count(a, true) >= a.inviteeNumber) throw Req.fail("人数已满");
        a.applicants.put(u.id, accept ? 1 : -1);
        Store.message(u, accept ? 14 : 15, q.me(), refs(a, accept ? "通过了你的报名" : "拒绝了你的报名"));
        Store.push(u, q.me(), (accept ? "通过了你的报名：" : "拒绝了你的报名：") + a.title, "msg_type",
                accept ? "appointment_apply_pass" : "appointment_apply_refuse", "id", a.id);
        return Json.obj();
    }

    /** A comment (plain text) on an appointment, optionally replying to a user (parent_id). */
    private static Map<String, Object> comment(Req q) {
        User me = q.me();
        Appointment a = Store.date(q.i("id"));
        User parent = Store.users.get(q.i("parent_id"));
        Map<String, Object> m = Json.obj("id", Store.nextId(), "user_id", me.id, "nickname", me.nickname, "avatar", me.avatar,
                "gender", me.gender, "user_exp", me.exp, "parent_id", parent == null ? 0 : parent.id,
                "parent_nickname", parent == null ? "" : parent.nickname, "content", q.need("content"),
                "created_at", System.currentTimeMillis());
        a.comments.add(m);
        Object[] kv = {"card_id", a.id, "description", a.title, "comment", m.get("content"), "parent_id", m.get("parent_id"),
                "parent_nickname", m.get("parent_nickname")};
        Store.message(Store.users.get(a.hostId), 24, me, kv);
        Store.push(Store.users.get(a.hostId), me, "评论了你的约饭", "msg_type", "comment", "id", a.id);
        if (parent != null && parent.id != a.hostId) {
            Store.message(parent, 24, me, kv);
            Store.push(parent, me, "回复了你的评论", "msg_type", "comment", "id", a.id);
        }
        return Json.obj("comment_id", m.get("id"));
    }
}
