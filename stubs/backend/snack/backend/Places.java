/*
 * Answers the restaurant endpoints from the in-memory Store: routes maps each API name to a
 * handler, and restaurants are filtered by city and keyword. They are ranked by heat (non-deleted
 * cards plus collectors) or by haversine distance, and each page is cut by Req.page. Restaurant
 * JSON is built from brief plus details found by scanning all cards, items and users on each call.
 * The dianping route answers from PlaceTable rather than from DianPing's service.
 */
package snack.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;

import snack.backend.Store.Card;
import snack.backend.Store.Item;
import snack.backend.Store.Restaurant;
import snack.backend.Store.User;

/** Restaurants (the ones cards and appointments name), collections and search (server-api §4.2 collections, §4.7, §4.8). */
final class Places {

    /** How many restaurants the search section's Top lists. */
    private static final int TOP = 10;

    private Places() {
    }

    static void routes(Map<String, Backend.Api> r) {
        r.put("restaurant", Places::detail);
        r.put("collect_restaurant", q -> {
            q.me().collected.add(restaurant(q.s("poi_id")).poiId);
            return Json.obj();
        });
        r.put("uncollect_restaurant", q -> {
            if (!q.me().collected.remove(restaurant(q.s("poi_id")).poiId)) throw Req.fail("尚未收藏该餐厅");
            return Json.obj();
        });
        r.put("edit_restaurant", Places::edit);
        r.put("collections", q -> {
            List<Restaurant> list = new ArrayList<Restaurant>();
            for (String id : Store.user(q.i("user_id")).collected) list.add(0, Store.restaurants.get(id));
            return q.page("pois", list, x -> json(x, null));
        });
        r.put("poi_report", q -> q.page("cards", near(q, x -> true), x -> Json.obj("poi", x.poiId, "city_code", x.cityCode,
                "lon", x.lon, "lat", x.lat, "name", x.name, "city", x.city, "address", x.address, "phone", x.phone)));
        r.put("poi_suggestions", q -> {
            User viewer = q.viewer();
            return q.page("pois", sorted(q, x -> inCity(x, q) && matches(x, q.s("keyword").trim())), x -> q.i("poi_details") == 1
                    ? json(x, viewer) : brief(x));
        });
        r.put("autocomplete", q -> {
            Set<String> words = new LinkedHashSet<String>();
            String k = q.s("keyword").trim();
            for (Restaurant x : sorted(q, x -> inCity(x, q))) {
                if (x.name.contains(k)) words.add(x.name);
                for (String tag : tags(x).values()) {
                    if (tag.contains(k)) words.add(tag);
                }
            }
            Map<String, Object> page = q.page("autocomplete", new ArrayList<String>(words), w -> w);
            return Json.obj("autocomplete", page.get("autocomplete"));
        });
        r.put("discover_by_poi", q -> search(q, ""));
        r.put("keyword_search", q -> search(q, q.s("keyword").trim()));
        r.put("city_card_count", q -> {
            int n = 0;
            for (Card c : Store.cards.values()) {
                if (!c.deleted && Cards.inCity(c, q.need("city_code"))) n++;
            }
            return Json.obj("count", n);
        });
        r.put("city_rest_count", Places::cityCounts);
        r.put("date_poi_report", q -> {
            q.viewer();
            Map<String, Object> page = q.page("pois", sorted(q, x -> inCity(x, q)), Places::brief);
            page.put("discount_pois", q.page("pois", sorted(q, x -> inCity(x, q) && !x.discount.isEmpty()), x -> {
                Map<String, Object> m = brief(x);
                m.put("discount", x.discount);
                return m;
            }).get("pois"));
            return page;
        });
        r.put("dianping", Places::dianping);
    }

    // ---- JSON (server-api §3.2)

    static Map<String, Object> brief(Restaurant r) {
        return Json.obj("poi_id", r.poiId, "city_code", r.cityCode, "lon", r.lon, "lat", r.lat, "name", r.name,
                "city", r.city, "address", r.address, "phone", r.phone);
    }

    static Map<String, Object> json(Restaurant r, User viewer) {
        User friend = null;
        String cover = r.coverUrl;
        for (Item it : Store.items) {
            Card c = Store.cards.get(it.cardId);
            if (it.kind != 2 || !c.poiId.equals(r.poiId)) continue;
            if (cover.isEmpty() && it.userId == c.userId) cover = Cards.picture(c);
            if (friend == null && viewer != null && viewer.friends.containsKey(it.userId)) friend = Store.users.get(it.userId);
        }
        List<Object> tags = new ArrayList<Object>();
        for (Map.Entry<Integer, String> t : tags(r).entrySet()) {
            tags.add(Json.obj("card_id", t.getKey(), "description", t.getValue()));
        }
        Map<String, Object> m = brief(r);
        m.putAll(Json.obj("business_hours", hours(r), "price_range", r.priceRange, "card_supported", r.cardSupported,
                "delivery_supported", r.deliverySupported, "wifi", r.wifi, "parking_info", r.parkingInfo,
                "administrative_area", r.area, "business_district", r.district, "booking_info", r.bookingInfo,
                "night_snack", r.nightSnack, "collected", viewer != null && viewer.collected.contains(r.poiId) ? 1 : 0,
                "collect_count", collectors(r), "cover_url", cover, "discount", r.discount, "story", r.story,
                "friend_id", friend == null ? "" : String.valueOf(friend.id), "friend_nickname", friend == null ? "" : friend.nickname,
                "friend_avatar", friend == null ? "" : friend.avatar, "friend_gender", friend == null ? 0 : friend.gender,
                "tags", tags, "characters", new ArrayList<Object>()));
        return m;
    }

    /** The tag names its cards carry (first card of each), card id -> name. */
    private static Map<Integer, String> tags(Restaurant r) {
        Map<Integer, String> out = new LinkedHashMap<Integer, String>();
        for (Card c : Store.cards.values()) {
            if (c.deleted || !c.poiId.equals(r.poiId)) continue;
            for (Object t : c.tags) {
                String name = String.valueOf(((Map<?, ?>) t).get("name"));
                if (!out.containsValue(name)) out.put(c.id, name);
            }
        }
        return out;
    }

    private static int collectors(Restaurant r) {
        int n = 0;
        for (User u : Store.users.values()) {
            if (u.collected.contains(r.poiId)) n++;
        }
        return n;
    }

    // ---- lookups

    static Restaurant restaurant(String poiId) {
        Restaurant r = Store.restaurants.get(poiId.trim());
        if (r == null) throw Req.fail("餐厅不存在");
        return r;
    }

    /**
     * The restaurant a posted card or appointment names: by poi id (made with the sent details if new), else by
     * rest_name in the city (made with a new id if unknown); null when neither is sent.
     */
    static Restaurant named(Req q, String poiParam) {
        String poi = q.s(poiParam).trim(), name = q.s("rest_name").trim();
        String city = q.has("city_code") ? q.s("city_code").trim() : "china";
        Restaurant r = Store.restaurants.get(poi);
        if (r == null && poi.isEmpty()) {
            if (name.isEmpty()) return null;
            for (Restaurant x : Store.restaurants.values()) {
                if (x.name.equals(name) && x.cityCode.equals(city)) r = x;
            }
        }
        if (r == null) {
            r = new Restaurant();
            r.poiId = poi.isEmpty() ? "p" + Store.nextId() : poi;
            r.name = name;
            r.cityCode = city;
            r.city = cityName(city);
            r.phone = q.s("rest_phone").trim();
            r.address = q.s("address").trim();
            r.lat = q.d("lat");
            r.lon = q.d("lon");
            hours(r, q);
            Store.restaurants.put(r.poiId, r);
            User u = q.viewer();
            if (u != null) Store.message(u, 11, null, "nickname", r.name, "poi_id", r.poiId);
        }
        if (r.priceRange.isEmpty() && q.has("avg_price")) r.priceRange = q.s("avg_price");
        return r;
    }

    /** Takes the business hours sent (start_time, end_time: seconds after midnight), either or both. */
    private static void hours(Restaurant r, Req q) {
        if (q.has("start_time")) r.startTime = q.l("start_time");
        if (q.has("end_time")) r.endTime = q.l("end_time");
    }

    /** Business hours as the app shows and edits them: "HH:MM - HH:MM", midnight as the end 24:00. */
    private static String hours(Restaurant r) {
        return String.format("%02d:%02d - %02d:%02d", r.startTime / 3600, r.startTime / 60 % 60, r.endTime / 3600, r.endTime / 60 % 60);
    }

    private static boolean inCity(Restaurant r, Req q) {
        String city = q.s("city_code").trim();
        return city.isEmpty() || city.equals("china") || city.equals(r.cityCode);
    }

    private static boolean matches(Restaurant r, String k) {
        return k.isEmpty() || k.equals("全部") || r.name.contains(k) || r.address.contains(k) || tags(r).containsValue(k);
    }

    /** Cards and collections of a restaurant: how "hot" it is. */
    private static int heat(Restaurant r) {
        int n = collectors(r);
        for (Card c : Store.cards.values()) {
            if (!c.deleted && c.poiId.equals(r.poiId)) n++;
        }
        return n;
    }

    /** Restaurants passing the filter, hottest first. */
    private static List<Restaurant> sorted(Req q, Predicate<Restaurant> filter) {
        List<Restaurant> out = new ArrayList<Restaurant>();
        for (Restaurant r : Store.restaurants.values()) {
            if (filter.test(r)) out.add(r);
        }
        Collections.sort(out, (a, b) -> heat(b) - heat(a));
        return out;
    }

    /** The city's top restaurants (keyword "top"): the hottest of those with cards or collectors, at most TOP. */
    private static List<Restaurant> top(Req q) {
        List<Restaurant> out = sorted(q, x -> inCity(x, q) && heat(x) > 0);
        return out.subList(0, Math.min(TOP, out.size()));
    }

    /** Restaurants passing the filter, nearest to the sent lat/lon first. */
    private static List<Restaurant> near(Req q, Predicate<Restaurant> filter) {
        List<Restaurant> out = sorted(q, filter);
        Collections.sort(out, (a, b) -> Double.compare(distance(q.d("lat"), q.d("lon"), a.lat, a.lon),
                distance(q.d("lat"), q.d("lon"), b.lat, b.lon)));
        return out;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- endpoints

    private static Map<String, Object> detail(Req q) {
        User viewer = q.viewer();
        Restaurant r = restaurant(q.s("poi_id"));
        int dates = 0;
        for (Store.Appointment a : Store.dates.values()) {
            if (a.poiId.equals(r.poiId) && a.status != -2) dates++;
        }
        Map<String, Object> page = Cards.feed(q, Cards.posts(c -> c.poiId.equals(r.poiId)), "last_receive_card_id", "card");
        page.put("collected", viewer != null && viewer.collected.contains(r.poiId) ? 1 : 0);
        page.put("appointment_count", dates);
        page.put("poi", json(r, viewer));
        return page;
    }

    private static Map<String, Object> search(Req q, String keyword) {
        User viewer = q.viewer();
        Predicate<Restaurant> filter = keyword.equals("top") ? top(q)::contains : x -> inCity(x, q) && matches(x, keyword);
        boolean byDistance = q.s("order").equals("distance") && q.i("nonlocal") != 1 && (q.d("lat") != 0 || q.d("lon") != 0);
        return q.page("pois", byDistance ? near(q, filter) : sorted(q, filter), x -> json(x, viewer));
    }

    /**
     * DianPing's business search (server-api §5), which the app asks when the backend knows no restaurant there:
     * the food (美食) and leisure (休闲娱乐) places of the AMap stand-in's place table, by city and keyword, and within
     * `radius` metres of latitude/longitude (5000, DianPing's widest, when not sent) nearest first, `limit` a page.
     */
    private static Map<String, Object> dianping(Req q) {
        String category = q.s("category"), types = (category.contains("美食") ? "05|" : "") + (category.contains("休闲娱乐") ? "08" : "");
        String city = q.s("city").trim();
        List<PlaceTable.Place> all = PlaceTable.find("", null, ""), found = PlaceTable.find(q.s("keyword").trim(), null, types);
        found.removeIf(p -> !p.city.startsWith(city)); // a city the table does not know has none
        if (q.has("latitude")) {
            LatLonPoint here = new LatLonPoint(q.d("latitude"), q.d("longitude"));
            found.removeIf(p -> PlaceTable.distance(here, p.point) > (q.has("radius") ? q.d("radius") : 5000));
            Collections.sort(found, (a, b) -> Double.compare(PlaceTable.distance(here, a.point), PlaceTable.distance(here, b.point)));
        }
        int limit = q.has("limit") ? q.i("limit") : 20, from = Math.min(found.size(), (q.page() - 1) * limit);
        List<Object> businesses = new ArrayList<Object>();
        for (PlaceTable.Place p : found.subList(from, Math.min(found.size(), from + limit))) {
            businesses.add(Json.obj("business_id", all.indexOf(p) + 1, "name", p.name, "city", p.city.replace("市", ""),
                    "address", p.address, "telephone", "", "latitude", p.point.getLatitude(), "longitude", p.point.getLongitude()));
        }
        return Json.obj("status", "OK", "count", businesses.size(), "businesses", businesses);
    }

    /** The name of a city code as the place table knows it ("" for none). */
    private static String cityName(String code) {
        for (PlaceTable.Place p : PlaceTable.find("", null, "")) {
            if (p.cityCode.equals(code)) return p.city;
        }
        return "";
    }

    private static Map<String, Object> edit(Req q) {
        User u = q.me();
        Restaurant r = restaurant(q.s("poi"));
        if (q.has("rest_name")) r.name = q.s("rest_name").trim();
        if (q.has("city_code")) r.cityCode = q.s("city_code").trim();
        if (q.has("lat")) r.lat = q.d("lat");
        if (q.has("lon")) r.lon = q.d("lon");
        if (q.has("rest_phone")) r.phone = q.s("rest_phone").trim();
        if (q.has("address")) r.address = q.s("address").trim();
        if (q.has("avg_price")) r.priceRange = q.s("avg_price").trim();
        hours(r, q);
        Store.reports.add(Json.obj("kind", "edit_restaurant", "user_id", u.id, "poi_id", r.poiId));
        return Json.obj();
    }

    /** 全部, Top and the tag names of the city's cards, with the number of restaurants each finds, and the open appointments. */
    private static Map<String, Object> cityCounts(Req q) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Restaurant r : sorted(q, x -> inCity(x, q))) {
            for (String tag : new LinkedHashSet<String>(tags(r).values())) {
                counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        Collections.sort(entries, (a, b) -> b.getValue() - a.getValue());
        List<Object> keywords = new ArrayList<Object>();
        // the search section's first cells, opening keywords "全部" and "top"
        keywords.add(Json.obj("name", "全部", "count", sorted(q, x -> inCity(x, q)).size()));
        keywords.add(Json.obj("name", "Top", "count", top(q).size()));
        for (Map.Entry<String, Integer> e : entries) keywords.add(Json.obj("name", e.getKey(), "count", e.getValue()));
        int dates = 0;
        for (Store.Appointment a : Store.dates.values()) {
            Restaurant r = Store.restaurants.get(a.poiId);
            if (Dates.open(a) && r != null && inCity(r, q)) dates++;
        }
        return Json.obj("keywords", keywords, "appointment_count", dates);
    }
}
