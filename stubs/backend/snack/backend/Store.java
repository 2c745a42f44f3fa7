package snack.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The in-memory store of the backend replacement. Calls run one at a time (one server thread), so no locking. */
final class Store {

    static final int PAGE = 15;

    static final class User {
        int id, gender = 1, isOpenPhone = 1, isOpenPosts = 1, exp, score, inviter;
        String phone = "", nickname = "", avatar = "", pushToken = "", udid = "", wechat = "", weibo = "";
        String latestPhone = "", introduction = "";
        final List<Map<String, Object>> backgrounds = new ArrayList<Map<String, Object>>();
        final Map<Integer, String> friends = new LinkedHashMap<Integer, String>(); // friend id -> my remark
        final Set<String> collected = new LinkedHashSet<String>();
        final Set<String> contacts = new LinkedHashSet<String>(); // the phones of the uploaded contact book
        final Set<Integer> recommended = new LinkedHashSet<Integer>(); // users among them named to this user
        final List<Map<String, Object>> expRecords = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> scoreRecords = new ArrayList<Map<String, Object>>();
        final Map<String, List<Object>> box = new LinkedHashMap<String, List<Object>>();

        User() {
            id = nextId();
            emptyBox();
        }

        /** The message box as /messages answers it: every array present. */
        void emptyBox() {
            for (String k : new String[] {"messages", "request_add_friend", "pass_add_friend", "reject",
                    "delete_friend", "merge_poi", "invite_reward", "new_friend"}) {
                box.put(k, new ArrayList<Object>());
            }
        }
    }

    static final class Card {
        int id = nextId(), userId, kind, category, appointmentId, recommendId, shares;
        long postAt;
        String comment = "", price = "", shareId = "", poiId = "", recommendCategory = "", cityCode = "china";
        double lat, lon;
        boolean deleted, showInCardList = true;
        List<Object> dishes = new ArrayList<Object>(), tags = new ArrayList<Object>();
        final List<Comment> comments = new ArrayList<Comment>();
        final Map<Integer, Long> praises = new LinkedHashMap<Integer, Long>(); // user id -> time
        final Set<Integer> desirers = new LinkedHashSet<Integer>();
        final Set<Integer> reporters = new LinkedHashSet<Integer>();
    }

    /** A diary record: a card eaten (posted or re-posted, kind 2) or wanted (kind 1) by a user. */
    static final class Item {
        final int id = nextId(), userId, cardId, kind;
        final long time;

        Item(int userId, int cardId, int kind, long time) {
            this.userId = userId;
            this.cardId = cardId;
            this.kind = kind;
            this.time = time;
        }
    }

    static final class Comment {
        int id = nextId(), userId, parentUserId;
        String content;
        long time = System.currentTimeMillis();
    }

    static final class Restaurant {
        String poiId, cityCode = "china", city = "", name = "", address = "", phone = "", priceRange = "";
        String cardSupported = "", deliverySupported = "", wifi = "", parkingInfo = "", area = "", district = "", bookingInfo = "";
        String coverUrl = "", discount = "", story = "";
        int nightSnack;
        long startTime, endTime = 86400; // business hours in seconds after midnight, as the app sends them (all day until told)
        double lat, lon;
    }

    static final class Appointment {
        int id = nextId(), hostId, isOpen = 1, frequency = 10, payment, limitation = 2, inviteeNumber, price, status = 1, checkStatus = 1;
        long time;
        String title = "", remark = "", cover = "", punishment = "", poiId = "", cityCode = "china", userPhone = "", shareId = "";
        List<Object> dishes = new ArrayList<Object>();
        final Map<Integer, Integer> applicants = new LinkedHashMap<Integer, Integer>(); // user id -> 0 pending, 1 accepted, -1 refused
        final Map<Integer, String> phones = new HashMap<Integer, String>(); // applicant's contact phone
        final List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
        final Map<Integer, double[]> positions = new LinkedHashMap<Integer, double[]>();
        final Map<String, Long> reminds = new HashMap<String, Long>();
    }

    static final class FriendRequest {
        int id = nextId(), from, to, state; // 0 pending, 1 accepted, -1 refused
        String msg = "";
    }

    static final class Gift {
        int id = nextId(), score, left;
        String name, thumb = "", description;
        final List<Object> images = new ArrayList<Object>();

        Gift(String name, int score, int left, String description) {
            this.name = name;
            this.score = score;
            this.left = left;
            this.description = description;
        }
    }

    static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    static final Map<String, Integer> tokens = new HashMap<String, Integer>();
    static final Map<String, String> smsCodes = new HashMap<String, String>();
    static final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
    static final List<Item> items = new ArrayList<Item>();
    static final Map<String, Restaurant> restaurants = new LinkedHashMap<String, Restaurant>();
    static final Map<Integer, Appointment> dates = new LinkedHashMap<Integer, Appointment>();
    static final Map<Integer, FriendRequest> requests = new LinkedHashMap<Integer, FriendRequest>();
    static final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
    static final List<Map<String, Object>> redeems = new ArrayList<Map<String, Object>>();
    static final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>(); // feedback, error reports, restaurant edits
    static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** Pushes waiting for their device (playing JPush's server): by registration id, the push_token of a sign-in. */
    static final Map<String, List<Object>> pushes = new HashMap<String, List<Object>>();

    private static int seq;

    static {
        // the mall's stock: no admin screen exists, so the gifts are set up here
        for (Gift g : new Gift[] {
                new Gift("零食大礼包", 5, 20, "各地特色小零食一箱"),
                new Gift("餐厅代金券50元", 30, 10, "合作餐厅通用代金券"),
                new Gift("定制保温杯", 200, 3, "吃货专属保温杯")}) {
            gifts.put(g.id, g);
        }
    }

    private Store() {
    }

    static int nextId() {
        return ++seq;
    }

    static User user(int id) {
        User u = users.get(id);
        if (u == null) throw Req.fail("用户不存在");
        return u;
    }

    static Card card(int id) {
        Card c = cards.get(id);
        if (c == null || c.deleted) throw Req.fail("该卡片已被删除");
        return c;
    }

    static Appointment date(int id) {
        Appointment a = dates.get(id);
        if (a == null) throw Req.fail("约饭不存在");
        return a;
    }

    static Item item(int userId, int cardId, int kind) {
        for (Item it : items) {
            if (it.userId == userId && it.cardId == cardId && it.kind == kind) return it;
        }
        return null;
    }

    static boolean friends(User a, User b) {
        return a != null && b != null && a.friends.containsKey(b.id);
    }

    /** Experience and points for what a user did, with the records the mall screens list. */
    static void award(User u, int points, String reason) {
        u.exp += points;
        u.score += points;
        long now = System.currentTimeMillis();
        u.expRecords.add(0, Json.obj("created_at", now, "score", points, "reason", reason));
        u.scoreRecords.add(0, Json.obj("created_at", now, "score", points, "reason", reason));
    }

    /** Puts a message-box entry (server-api §4.6 `messages` item) into the box of {@code to}. */
    static void message(User to, int type, User from, Object... kv) {
        if (from != null && from.id == to.id) return;
        Map<String, Object> m = Json.obj("type", type, "created_at", System.currentTimeMillis(), "image", "",
                "user_id", from == null ? 0 : from.id, "nickname", from == null ? "" : from.nickname,
                "avatar", from == null ? "" : from.avatar, "user_exp", from == null ? 0 : from.exp,
                "gender", from == null ? 1 : from.gender, "card_id", 0, "event_id", 0, "description", "", "event_url", "",
                "comment", "", "parent_id", 0, "parent_nickname", "", "post_at", 0, "post_user_id", 0, "poi_id", "",
                "source_post_at", 0);
        m.putAll(Json.obj(kv));
        to.box.get("messages").add(m);
    }

    /** Queues a push for the device of {@code to}: the alert "nickname of from + text" and the extras the app reads. */
    static void push(User to, User from, String text, Object... extras) {
        if (to.pushToken.isEmpty() || from.id == to.id) return;
        pushes.computeIfAbsent(to.pushToken, k -> new ArrayList<Object>())
                .add(Json.obj("alert", from.nickname + text, "extras", Json.write(Json.obj(extras))));
    }
}
