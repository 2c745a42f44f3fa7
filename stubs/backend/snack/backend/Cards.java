package snack.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import snack.backend.Store.Card;
import snack.backend.Store.Comment;
import snack.backend.Store.Item;
import snack.backend.Store.Restaurant;
import snack.backend.Store.User;

/** Cards: posting, the discover feeds, tags, likes, wants, comments, delete and report (server-api §4.3, §4.4). */
final class Cards {

    /** Likes and wants after which a card joins the recommended feed as "时下热门". */
    static final int HOT = 2;
    /** Distinct reports after which a card is no longer shown. */
    static final int BANNED = 3;

    private Cards() {
    }

    static void routes(Map<String, Backend.Api> r) {
        r.put("discover/recommend", q -> feed(q, recommended(city(q)), "last_receive_recommend_id", "recommend"));
        r.put("discover/friends", Cards::friendsFeed);
        r.put("discover/latest", q -> feed(q, posts(c -> inCity(c, city(q))), "last_receive_card_id", "card"));
        r.put("discover/intra_city", q -> feed(q, posts(c -> inCity(c, city(q))), "last_receive_card_id", "card"));
        r.put("discover/tc", Cards::sameCity);
        r.put("card", Cards::card);
        r.put("post_card", Cards::post);
        r.put("delete_card", Cards::delete);
        r.put("tag_detail", q -> feed(q, posts(c -> tagged(c, q.need("name"))), "last_receive_card_id", "card"));
        r.put("date_tag_detail", q -> feed(q, posts(c -> c.appointmentId == q.i("appointment_id")), "last_receive_card_id", "card"));
        r.put("share_statistic", q -> {
            Store.card(q.i("card_id")).shares++;
            return Json.obj();
        });
        r.put("report", Cards::report);
        r.put("error_report", q -> {
            Store.card(q.i("card_id"));
            Store.reports.add(Json.obj("kind", "error_report", "user_id", q.me().id, "card_id", q.i("card_id"),
                    "error_kind", q.need("error_kind"), "error_content", q.s("error_content")));
            return Json.obj();
        });
        r.put("like_card", Cards::like);
        r.put("desire_card", Cards::desire);
        r.put("comment", Cards::comment);
        r.put("delete_comment", Cards::deleteComment);
        r.put("card_praise", Cards::praises);
    }

    // ---- JSON (server-api §3.1)

    /** A card as shown through one diary record (who posted or re-posted it; a want shows the author); null = the author's post. */
    static Map<String, Object> json(Card c, Item it, User viewer) {
        if (it == null) it = Store.item(c.userId, c.id, 2);
        User poster = Store.users.get(it.kind == 1 ? c.userId : it.userId), author = Store.users.get(c.userId);
        Restaurant r = Store.restaurants.get(c.poiId);
        List<Object> comments = new ArrayList<Object>();
        for (Comment m : c.comments) {
            User u = Store.users.get(m.userId), parent = Store.users.get(m.parentUserId);
            comments.add(Json.obj("id", m.id, "comment_user_id", u.id, "comment_user_nickname", u.nickname,
                    "comment_user_avatar", u.avatar, "comment_user_exp", u.exp, "comment_parent_user_id", m.parentUserId,
                    "comment_parent_nickname", parent == null ? "" : parent.nickname, "content", m.content,
                    "comment_created_at", m.time));
        }
        List<Object> praises = new ArrayList<Object>();
        for (Integer id : c.praises.keySet()) {
            User u = Store.users.get(id);
            praises.add(0, Json.obj("user_id", u.id, "nickname", u.nickname, "avatar", u.avatar, "gender", u.gender, "user_exp", u.exp));
        }
        return Json.obj("card_id", c.id, "item_id", it.id, "circle_id", it.id, "recommend_id", c.recommendId,
                "recommend_category", c.recommendCategory, "post_user_id", poster.id, "post_user_nickname", poster.nickname,
                "post_user_avatar", poster.avatar, "post_user_gender", poster.gender, "post_user_exp", poster.exp,
                "create_user_id", author.id, "create_user_avatar", author.avatar, "post_at", it.time, "kind", c.kind,
                "comment", c.comment, "price", c.price, "rest_name", r == null ? "" : r.name, "rest_phone", r == null ? "" : r.phone,
                "address", r == null ? "" : r.address, "poi_id", c.poiId, "city_code", c.cityCode,
                "lat", r == null ? c.lat : r.lat, "lon", r == null ? c.lon : r.lon, "share_id", c.shareId,
                "praised", viewer != null && c.praises.containsKey(viewer.id) ? 1 : 0,
                "desired", viewer != null && c.desirers.contains(viewer.id) ? 1 : 0,
                "praise_count", c.praises.size(), "desire_count", c.desirers.size(), "dishes", c.dishes, "tags", tags(c),
                "comments", comments, "praises", praises, "business_card_url", "");
    }

    /** Tags as stored, with the percentages (sent as text) as numbers. */
    @SuppressWarnings("unchecked")
    private static List<Object> tags(Card c) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : c.tags) {
            Map<String, Object> t = Json.obj();
            t.putAll((Map<String, Object>) o);
            for (String k : new String[] {"x_percent", "y_percent"}) {
                if (t.get(k) != null) t.put(k, Double.valueOf(String.valueOf(t.get(k))));
            }
            out.add(t);
        }
        return out;
    }

    static String picture(Card c) {
        return c.dishes.isEmpty() ? "" : String.valueOf(((Map<?, ?>) c.dishes.get(0)).get("url"));
    }

    /** The message-box fields naming a card. */
    static Object[] refs(Card c) {
        return new Object[] {"card_id", c.id, "image", picture(c), "post_at", c.postAt, "post_user_id", c.userId,
                "poi_id", c.poiId, "source_post_at", c.postAt};
    }

    // ---- lists

    /** Whether the viewer may see the card: not deleted, not banned or reported by them, the author's privacy. */
    static boolean visible(Card c, User viewer) {
        return !c.deleted && c.reporters.size() < BANNED && (viewer == null || !c.reporters.contains(viewer.id))
                && Accounts.canSee(Store.users.get(c.userId), viewer);
    }

    /** The authors' own posts (newest first) that pass the filter, without cards kept inside an appointment. */
    static List<Item> posts(Predicate<Card> filter) {
        List<Item> out = new ArrayList<Item>();
        for (Item it : Store.items) {
            Card c = Store.cards.get(it.cardId);
            if (it.kind == 2 && it.userId == c.userId && c.showInCardList && filter.test(c)) out.add(0, it);
        }
        return out;
    }

    static List<Item> recommended(String city) {
        List<Item> out = posts(c -> c.recommendId > 0 && inCity(c, city));
        Collections.sort(out, (a, b) -> Store.cards.get(b.cardId).recommendId - Store.cards.get(a.cardId).recommendId);
        return out;
    }

    static String city(Req q) {
        return q.s("city_code").trim();
    }

    static boolean inCity(Card c, String city) {
        return city.isEmpty() || city.equals("china") || city.equals(c.cityCode);
    }

    private static boolean tagged(Card c, String name) {
        for (Object t : c.tags) {
            if (name.equals(((Map<?, ?>) t).get("name"))) return true;
        }
        return c.comment.contains(name);
    }

    /** A card feed; the cursor compares card, recommend or item ids. */
    static Map<String, Object> feed(Req q, List<Item> list, String cursor, String idKind) {
        User viewer = q.viewer();
        return q.page("cards", list, cursor, it -> idKind.equals("card") ? it.cardId
                        : idKind.equals("recommend") ? Store.cards.get(it.cardId).recommendId : it.id,
                it -> visible(Store.cards.get(it.cardId), viewer), it -> json(Store.cards.get(it.cardId), it, viewer));
    }

    /** Friends' feed: what the caller and their friends posted or re-posted, by record (circle) id. */
    private static Map<String, Object> friendsFeed(Req q) {
        User viewer = q.viewer();
        List<Item> list = new ArrayList<Item>();
        for (Item it : Store.items) {
            Card c = Store.cards.get(it.cardId);
            if (viewer != null && it.kind == 2 && (it.userId == viewer.id || viewer.friends.containsKey(it.userId))
                    && c.showInCardList && inCity(c, city(q))) {
                list.add(0, it);
            }
        }
        return feed(q, list, "last_receive_circle_id", "item");
    }

    /** "tc" (同城): the newest cards of the city where the caller last posted (everywhere if they never did). */
    private static Map<String, Object> sameCity(Req q) {
        User viewer = q.viewer();
        String city = "";
        for (Item it : Store.items) {
            if (viewer != null && it.kind == 2 && it.userId == viewer.id) city = Store.cards.get(it.cardId).cityCode;
        }
        final String where = city;
        return feed(q, posts(c -> inCity(c, where)), "last_receive_card_id", "card");
    }

    // ---- one card

    private static Map<String, Object> card(Req q) {
        User viewer = q.viewer();
        Card c = Store.card(q.i("card_id"));
        if (!visible(c, viewer)) throw Req.fail("该卡片无法查看");
        Item it = q.has("post_user_id") ? Store.item(q.i("post_user_id"), c.id, 2) : null;
        return Json.obj("card", json(c, it, viewer));
    }

    private static Map<String, Object> post(Req q) {
        User u = q.me();
        Card c = new Card();
        c.userId = u.id;
        c.kind = q.i("kind");
        c.category = q.has("category") ? q.i("category") : 1;
        c.postAt = q.has("post_at") ? q.l("post_at") : System.currentTimeMillis();
        c.comment = base64(q.s("comment"));
        c.price = q.s("price");
        c.shareId = q.s("share_id");
        c.cityCode = q.has("city_code") ? city(q) : "china";
        c.lat = q.d("lat");
        c.lon = q.d("lon");
        c.dishes = list(q.s("dishes"));
        if (c.dishes.isEmpty()) throw Req.fail("请至少上传一张图片");
        c.tags = list(q.s("tags"));
        if (q.has("appointment_id")) {
            Store.Appointment a = Store.date(q.i("appointment_id"));
            if (!Dates.member(a, u)) throw Req.fail("你还不是这个约饭的成员");
            c.appointmentId = a.id;
            c.showInCardList = !q.has("show_in_card_list") || q.i("show_in_card_list") == 1;
        }
        Map<String, Object> answer = Json.obj("id", c.id);
        Restaurant r = Places.named(q, "poi");
        if (r != null) {
            c.poiId = r.poiId;
            c.cityCode = r.cityCode;
            if (!q.has("poi")) answer.put("poi_id", r.poiId);
        }
        Store.cards.put(c.id, c);
        Item it = new Item(u.id, c.id, 2, c.postAt);
        Store.items.add(it);
        Store.award(u, 2, "发布美食卡片");
        answer.put("circle_id", it.id);
        answer.put("message", "发布成功，经验+2");
        return answer;
    }

    private static Map<String, Object> delete(Req q) {
        User u = q.me();
        Card c = Store.card(q.i("card_id"));
        Item it = Store.item(u.id, c.id, q.i("kind") == 1 ? 1 : 2);
        if (it == null) throw Req.fail(q.i("kind") == 1 ? "不在想吃列表中" : "只能删除自己的卡片");
        if (it.kind == 1) {
            c.desirers.remove(u.id);
            Store.items.remove(it);
        } else if (c.userId == u.id) {
            c.deleted = true;
            Store.items.removeIf(x -> x.cardId == c.id);
        } else {
            Store.items.remove(it);
        }
        return Json.obj();
    }

    private static Map<String, Object> report(Req q) {
        User u = q.me();
        Card c = Store.card(q.i("card_id"));
        if (!Arrays.asList("porn", "fraud", "sensitive", "ad").contains(q.s("reason"))) throw Req.fail("请选择举报原因");
        c.reporters.add(u.id);
        Store.reports.add(Json.obj("kind", "report", "user_id", u.id, "card_id", c.id, "reason", q.s("reason")));
        return Json.obj();
    }

    // ---- likes, wants, comments

    private static Map<String, Object> like(Req q) {
        User u = q.me();
        Card c = Store.card(q.i("card_id"));
        if (c.praises.containsKey(u.id)) throw Req.fail("已经赞过了");
        boolean first = c.praises.isEmpty();
        c.praises.put(u.id, System.currentTimeMillis());
        if (first) Store.award(u, 1, "抢沙发");
        if (q.i("forwarding") == 1 && Store.item(u.id, c.id, 2) == null) {
            Store.items.add(new Item(u.id, c.id, 2, System.currentTimeMillis()));
        }
        Store.message(Store.users.get(c.userId), 12, u, refs(c));
        Store.push(Store.users.get(c.userId), u, "赞了你的卡片", "msg_type", "praise", "card_id", c.id);
        hot(c);
        return Json.obj("first", first ? 1 : 0);
    }

    private static Map<String, Object> desire(Req q) {
        User u = q.me();
        Card c = Store.card(q.i("card_id"));
        if (c.desirers.contains(u.id)) throw Req.fail("已经在想吃列表中了");
        boolean first = c.desirers.isEmpty();
        c.desirers.add(u.id);
        Store.items.add(new Item(u.id, c.id, 1, q.has("post_at") ? q.l("post_at") : System.currentTimeMillis()));
        if (first) Store.award(u, 1, "第一个想吃");
        User owner = Store.users.containsKey(q.i("post_user_id")) ? Store.users.get(q.i("post_user_id")) : Store.users.get(c.userId);
        Store.message(owner, 1, u, refs(c));
        Store.push(owner, u, "想吃你的卡片", "msg_type", "desire", "card_id", c.id);
        hot(c);
        return Json.obj("first", first ? 1 : 0);
    }

    /** A card liked and wanted often enough becomes "时下热门" in the recommended feed; its author hears of it. */
    private static void hot(Card c) {
        if (c.recommendId > 0 || c.praises.size() + c.desirers.size() < HOT) return;
        c.recommendId = Store.nextId();
        c.recommendCategory = "时下热门";
        Store.message(Store.users.get(c.userId), 5, null, refs(c));
    }

    private static Map<String, Object> comment(Req q) {
        User u = q.me();
        Card c = Store.card(q.i("card_id"));
        Comment m = new Comment();
        m.userId = u.id;
        m.parentUserId = Store.users.containsKey(q.i("parent_id")) ? q.i("parent_id") : 0;
        m.content = base64(q.need("content"));
        c.comments.add(m);
        User parent = Store.users.get(m.parentUserId);
        Object[] kv = concat(refs(c), "comment", m.content, "parent_id", m.parentUserId,
                "parent_nickname", parent == null ? "" : parent.nickname);
        Store.message(Store.users.get(c.userId), 3, u, kv);
        Store.push(Store.users.get(c.userId), u, "评论了你的卡片", "msg_type", "comment", "card_id", c.id);
        if (parent != null && parent.id != c.userId) {
            Store.message(parent, 3, u, kv);
            Store.push(parent, u, "回复了你的评论", "msg_type", "comment", "card_id", c.id);
        }
        return Json.obj("comment_id", m.id);
    }

    private static Map<String, Object> deleteComment(Req q) {
        User u = q.me();
        for (Card c : Store.cards.values()) {
            for (Comment m : c.comments) {
                if (m.id != q.i("comment_id")) continue;
                if (m.userId != u.id && c.userId != u.id) throw Req.fail("只能删除自己的评论");
                c.comments.remove(m);
                return Json.obj();
            }
        }
        throw Req.fail("评论不存在");
    }

    private static Map<String, Object> praises(Req q) {
        User viewer = q.viewer();
        Card c = Store.card(q.i("card_id"));
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<Integer, Long> e : c.praises.entrySet()) {
            User u = Store.users.get(e.getKey());
            String friendship = viewer == null ? "stranger" : viewer.id == u.id ? "self" : Store.friends(viewer, u) ? "friend" : "stranger";
            out.add(0, Json.obj("friendship", friendship, "avatar", u.avatar, "nickname", u.nickname, "gender", u.gender,
                    "created_at", e.getValue(), "user_id", u.id, "exp", u.exp));
        }
        return Json.obj("praises", out);
    }

    // ---- helpers

    /** Captions and comments come Base64-encoded; text that isn't Base64 is kept as sent. */
    static String base64(String s) {
        if (!s.matches("[A-Za-z0-9+/=\\s]*")) return s;
        try {
            return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A JSON array posted as text (dishes, tags, backgrounds); empty when absent. */
    @SuppressWarnings("unchecked")
    static List<Object> list(String json) {
        return json.trim().isEmpty() ? new ArrayList<Object>() : (List<Object>) Json.parse(json);
    }

    static Object[] concat(Object[] a, Object... b) {
        Object[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
