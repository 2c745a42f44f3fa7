package snack.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** One API call: its parameters (query and form merged) and the caller, found by auth_token. */
final class Req {

    /** A refusal: answered as the envelope with this result_code and message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static Fail fail(String msg) {
        return new Fail(0, msg);
    }

    final Map<String, String> p;

    Req(Map<String, String> p) {
        this.p = p;
    }

    boolean has(String k) {
        return p.get(k) != null && !p.get(k).trim().isEmpty();
    }

    String s(String k) {
        return p.get(k) == null ? "" : p.get(k);
    }

    /** A required text parameter. */
    String need(String k) {
        if (!has(k)) throw fail("缺少参数 " + k);
        return s(k).trim();
    }

    long l(String k) {
        if (!has(k)) return 0;
        String v = s(k).trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(v);
        }
    }

    int i(String k) {
        return (int) l(k);
    }

    double d(String k) {
        return has(k) ? Double.parseDouble(s(k).trim()) : 0;
    }

    int page() {
        return Math.max(1, i("page"));
    }

    /**
     * One page of a list (newest first) as the app pages it: `page` (1-based), and with a cursor parameter
     * (`last_receive_*_id`, 0 on refresh) only entries up to that id. Entries not shown to the caller are
     * dropped and counted in skip_item_count.
     */
    <T> Map<String, Object> page(String key, List<T> list, String cursor, ToIntFunction<T> id, Predicate<T> shown,
            Function<T, Object> json) {
        List<T> all = new ArrayList<T>();
        long last = cursor == null ? 0 : l(cursor);
        for (T t : list) {
            if (last <= 0 || id.applyAsInt(t) <= last) all.add(t);
        }
        int from = Math.min(all.size(), (page() - 1) * Store.PAGE);
        List<Object> out = new ArrayList<Object>();
        int skipped = 0;
        for (T t : all.subList(from, Math.min(all.size(), from + Store.PAGE))) {
            if (shown.test(t)) out.add(json.apply(t));
            else skipped++;
        }
        return Json.obj("result_code", 1, key, out, "skip_item_count", skipped, "page_size", Store.PAGE);
    }

    /** A page of a list without cursor where every entry is shown. */
    <T> Map<String, Object> page(String key, List<T> list, Function<T, Object> json) {
        return page(key, list, null, null, t -> true, json);
    }

    /** The caller if a token was sent (optional-token calls); an unknown token answers -1. */
    Store.User viewer() {
        if (!has("auth_token")) return null;
        Store.User u = Store.users.get(Store.tokens.get(s("auth_token").trim()));
        if (u == null) throw new Fail(-1, "登录已过期，请重新登录");
        return u;
    }

    /** The caller of a call that needs a login. */
    Store.User me() {
        Store.User u = viewer();
        if (u == null) throw new Fail(-1, "请先登录");
        return u;
    }
}
