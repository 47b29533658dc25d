// Stands in for the app's own server: the API on appserver.example:8080 and the file hosts (downloads, files, media, resources.example), kept in memory.
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One JVM setting (http.proxyHost=127.0.0.1, http.proxyPort=port()) sends every host the app names
 * here; requests to appserver.example are API calls, those to any other host fetch stored files. Catalogue data comes from stubs/server/catalogue.json,
 * read from the project root (system property standin.catalogue overrides the path).
 */
public class StandInServer {
    static final String FILES = "http://files.example";

    record Part(String name, String file, byte[] data) {}

    private final HttpServer http;
    private final JSONObject cat;
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new HashMap<>(), sessions = new HashMap<>(), openIds = new HashMap<>();
    private final Set<String> marks = new HashSet<>();
    private final List<JSONObject> users = new ArrayList<>(), classes = new ArrayList<>(), shares = new ArrayList<>(),
            galleries = new ArrayList<>(), images = new ArrayList<>(), imageComments = new ArrayList<>(), reviews = new ArrayList<>(), cards = new ArrayList<>(),
            reviewComments = new ArrayList<>(), slides = new ArrayList<>(), books = new ArrayList<>(), comments = new ArrayList<>(),
            diaries = new ArrayList<>(), plans = new ArrayList<>(), records = new ArrayList<>();
    private long ids = 1000;

    private StandInServer() throws Exception {
        cat = new JSONObject(Files.readString(Path.of(System.getProperty("standin.catalogue", "stubs/server/catalogue.json"))));
        JSONObject f = cat.getJSONObject("files");
        f.keys().forEachRemaining(k -> store.put(k, Base64.getDecoder().decode(f.optString(k))));
        for (JSONObject b : list(cat.getJSONArray("books"))) books.add(b.put("like", 0).put("dislike", 0));
        for (JSONObject s : list(cat.getJSONArray("slides"))) {
            slides.add(sized(s.put("categories", categories(s.getString("scids"))).put("like", 0).put("dislike", 0), store.get(s.getString("storepath"))));
        }
        for (JSONObject a : list(cat.getJSONArray("apps"))) sized(a, store.get(a.getString("url")));
        for (JSONObject c : list(cat.getJSONArray("classes"))) classes.add(c.put("qrCode", qr(c, c.optString("teacher"))));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a fresh server on 127.0.0.1 and a free port. */
    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A test's own purchase: the only way a gift card comes to exist. */
    public synchronized void addGiftCard(String number, String password) throws Exception {
        addGiftCard(number, password, "", 0);
    }

    /** The same, bought earlier and held by user uid until closetime. */
    public synchronized void addGiftCard(String number, String password, String uid, long closetime) throws Exception {
        cards.add(new JSONObject().put("id", number).put("type", 1).put("password", password).put("activatetime", 0)
                .put("closetime", closetime).put("utype", 1).put("uid", uid));
    }

    private void serve(HttpExchange x) throws IOException {
        try (x) {
            URI uri = x.getRequestURI();
            String path = uri.getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (!"appserver.example".equals(uri.getHost())) {
                file(x, path);
                return;
            }
            JSONObject out;
            synchronized (this) {
                try {
                    Req r = new Req(uri.getRawQuery(), x.getRequestHeaders().getFirst("Content-Type"), body);
                    out = api(path.replaceFirst("^/redroo/", "").replaceFirst("\\.json$", ""), r);
                } catch (Exception e) {
                    out = fail(0, String.valueOf(e.getMessage()));
                }
            }
            byte[] b = out.toString().getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // replies change with every write, so the app's response cache must not serve them stale
            x.getResponseHeaders().set("Cache-Control", "no-cache");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        }
    }

    private void file(HttpExchange x, String path) throws IOException {
        byte[] b = store.get(path);
        if (b == null) {
            x.sendResponseHeaders(404, -1);
            return;
        }
        int from = 0, status = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null) {
            from = Integer.parseInt(range.replaceAll("\\D", ""));
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
        }
        x.sendResponseHeaders(status, b.length - from);
        x.getResponseBody().write(b, from, b.length - from);
    }

    /** Parameters merged from the query and a urlencoded or multipart body; the caller from the token. */
    final class Req {
        final Map<String, String> p = new HashMap<>();
        final List<Part> files = new ArrayList<>();
        final String token;
        final JSONObject user;

        Req(String query, String type, byte[] body) {
            form(query);
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (m.find()) {
                for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
                    int h = part.indexOf("\r\n\r\n");
                    String name = h < 0 ? null : attr(part.substring(0, h), "name");
                    if (name == null) continue;
                    String file = attr(part.substring(0, h), "filename");
                    byte[] v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
                    if (file != null) files.add(new Part(name, file, v));
                    else p.put(name, new String(v, UTF_8));
                }
            } else {
                form(new String(body, UTF_8).trim());
            }
            String t = p.getOrDefault("token", "");
            token = t.isEmpty() || t.equals("null") ? null : t;
            user = token == null ? null : find(users, "id", sessions.get(token));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                String[] a = kv.split("=", 2);
                p.put(dec(a[0]), a.length > 1 ? dec(a[1]) : "");
            }
        }

        String s(String k) {
            String v = p.get(k);
            return v == null || v.equals("null") ? "" : v;
        }

        long l(String k, long d) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return d;
            }
        }

        int i(String k, int d) {
            return (int) l(k, d);
        }

        JSONObject me() throws Exception {
            if (user == null) throw new Exception("login required");
            return user;
        }

        Part file(String name) {
            return files.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
        }
    }

    private JSONObject api(String call, Req r) throws Exception {
        if (r.token != null && r.user == null) {
            return fail(0, "invalid token");
        }
        JSONObject u = r.user, x;
        String uid = u == null ? "" : u.getString("id");
        switch (call) {
            case "/redroofiles/home":
                return cat.getJSONObject("home");
            case "token/verify":
                return u != null ? ok() : fail(0, "invalid token");
            // account
            case "user/register":
                if (find(users, "name", r.s("name")) != null) return fail(103, "name taken");
                if (find(users, "mailaddress", r.s("mailaddress")) != null) return fail(104, "email taken");
                return session(newUser(r.s("name"), r.s("password"), r.s("mailaddress"), r.s("name"), "", 0));
            case "user/login":
                x = find(users, "name", r.s("name"));
                if (x == null) x = find(users, "mailaddress", r.s("name"));
                if (x == null) return fail(105, "unknown user");
                if (!r.s("password").equals(passwords.get(x.getString("id")))) return fail(106, "wrong password");
                return session(x);
            case "user/thirdlogin":
                // a member's name and right password (the bind screen's) link the open_id to that member
                x = find(users, "name", r.s("name"));
                if (x == null || !r.s("password").equals(passwords.get(x.getString("id")))) x = find(users, "id", openIds.get(r.s("open_id")));
                if (x == null) x = newUser(r.s("open_id"), null, "", r.s("nickname"), r.s("portrait"), r.i("gender", 0));
                openIds.put(r.s("open_id"), x.getString("id"));
                return session(x);
            case "user/resetpassword":
                return find(users, "mailaddress", r.s("mailaddress")) != null ? ok() : fail(0, "unknown email");
            case "user/changepassword":
                if (!r.s("oldpswd").equals(passwords.get(r.me().getString("id")))) return fail(0, "wrong old password");
                passwords.put(uid, r.s("newpswd"));
                return ok();
            case "user/update":
                for (String k : List.of("nickname", "mailaddress", "province", "city", "district")) if (r.p.containsKey(k)) r.me().put(k, r.s(k));
                for (String k : List.of("born", "gender")) if (r.p.containsKey(k)) r.me().put(k, r.i(k, 0));
                return account(r.me(), r.token);
            // classes and children
            case "class/list":
                r.me();
                return ok().put("classes", array(where(classes, c -> teaches(c, u))));
            case "class/detail":
                return ok().put("clazz", get(classes, r.s("id")));
            case "class/join":
                x = get(classes, r.s("cid"));
                if (teaches(x, r.me())) return fail(116, "already joined");
                x.getJSONArray("teachers").put(new JSONObject().put("id", uid).put("name", u.getString("name")));
                return ok();
            case "class/create":
                r.me();
                x = find(classes, "id", r.s("id"));
                if (x == null || !teaches(x, r.me())) {
                    x = new JSONObject().put("id", id()).put("address", "").put("contact", u.getString("mailaddress")).put("introduction", "")
                            .put("createDate", now()).put("cover", "").put("children", new JSONArray())
                            .put("teachers", new JSONArray().put(new JSONObject().put("id", uid).put("name", u.getString("name"))));
                    classes.add(x);
                }
                x.put("name", r.s("name"));
                if (r.file("cover") != null) x.put("cover", putFile("/classes/" + x.getString("id") + "-" + id() + ".jpg", r.file("cover").data));
                return ok().put("clazz", x.put("qrCode", qr(x, u.getString("name"))));
            case "class/delete":
                x = get(classes, r.s("id"));
                if (!teaches(x, r.me())) return fail(0, "not your class");
                classes.remove(x);
                return ok();
            case "class/removechild":
                return remove(get(classes, r.s("cid")).getJSONArray("children"), r.s("childId"));
            case "child/verify":
                get(list(get(classes, r.s("cid")).getJSONArray("children")), r.s("childId")).put("verified", 1);
                return ok();
            case "class/children":
                return ok().put("children", get(classes, r.s("cid")).getJSONArray("children"));
            // class shares
            case "classshare/list":
                return ok().put("classshares", page(r, where(shares, s -> s.optString("cid").equals(r.s("cid"))
                        && (r.i("type", 0) == 0 || s.optInt("type") == r.i("type", 0)))));
            case "classshare/create": {
                get(classes, r.s("cid"));
                int type = r.i("type", 1);
                JSONObject m = type == 2 ? get(books, r.s("bid")) : type == 3 ? get(slides, r.s("sid")) : null;
                shares.add(0, new JSONObject().put("id", id()).put("type", type).put("utype", 1).put("uid", r.me().getString("id"))
                        .put("author", name(u)).put("cover", m == null ? "" : m.getString("cover")).put("cid", r.s("cid"))
                        .put("title", r.s("title")).put("content", r.s("content")).put("description", r.s("content")).put("bid", r.s("bid"))
                        .put("sid", r.s("sid")).put("reason", r.s("reason")).put("time", now()));
                return ok();
            }
            case "classshare/delete":
                return removeOwn(shares, r.s("id"), "uid", r.me());
            // albums and pictures
            case "gallery/list":
                return ok().put("galleries", page(r, where(galleries, g -> g.optString("cid").equals(r.s("cid")))));
            case "gallery/summary": {
                Set<String> gids = galleries.stream().filter(g -> r.s("cid").isEmpty() ? teaches(find(classes, "id", g.optString("cid")), u)
                        : g.optString("cid").equals(r.s("cid"))).map(g -> g.optString("id")).collect(Collectors.toSet());
                return ok().put("galleries", page(r, where(images, i -> gids.contains(i.optString("gid")))));
            }
            case "gallery/create":
                get(classes, r.s("cid"));
                x = new JSONObject().put("id", id()).put("name", r.s("name")).put("title", r.s("name")).put("description", r.s("description"))
                        .put("cover", "").put("createTime", now()).put("author", name(r.me())).put("cid", r.s("cid"));
                galleries.add(0, x.put("serial", x.getString("id")));
                return ok().put("gallery", x);
            case "gallery/update":
                x = get(galleries, r.s("gid"));
                return ok().put("gallery", x.put("name", r.s("name")).put("title", r.s("name")).put("description", r.s("description")));
            case "gallery/delete":
                galleries.remove(get(galleries, r.s("gid")));
                images.removeIf(i -> i.optString("gid").equals(r.s("gid")));
                return ok();
            case "gallery/images":
                return ok().put("images", page(r, where(images, i -> i.optString("gid").equals(r.s("gid")))));
            case "gallery/upload": {
                x = get(galleries, r.s("gid"));
                for (Part f : r.files) {
                    String id = id(), path = putFile("/albums/" + id + ".jpg", f.data);
                    JSONObject i = new JSONObject().put("id", id).put("gid", r.s("gid")).put("path", path).put("description", "")
                            .put("uid", r.me().getString("id")).put("createTime", now()).put("commentState", 1).put("commentNum", 0).put("user", summary(u));
                    images.add(0, i);
                    if (x.getString("cover").isEmpty()) x.put("cover", path);
                }
                return ok();
            }
            case "image/comment":
                x = get(images, r.s("image_id"));
                imageComments.add(0, new JSONObject().put("id", id()).put("imageId", r.s("image_id")).put("utype", 1).put("uid", r.me().getString("id"))
                        .put("comment", r.s("comment")).put("replyTime", now()).put("user", summary(u)));
                x.put("commentNum", x.getInt("commentNum") + 1);
                return ok();
            case "image/comments":
                return ok().put("comments", page(r, where(imageComments, c -> c.optString("imageId").equals(r.s("image_id")))));
            case "image/delete":
                return removeOwn(images, r.s("image_id"), "uid", r.me());
            case "image/deletecomment":
                x = get(imageComments, r.s("comment_id"));
                imageComments.remove(x);
                JSONObject img = find(images, "id", x.getString("imageId"));
                if (img != null) img.put("commentNum", img.getInt("commentNum") - 1);
                return ok();
            // reviews
            case "review/list":
                return ok().put("reviews", page(r, where(reviews, v -> v.optString("classId").equals(r.s("classId"))
                        && (r.s("childId").isEmpty() || v.optString("childId").equals(r.s("childId"))))));
            case "review/create":
                get(classes, r.s("classId"));
                reviews.add(0, new JSONObject().put("id", id()).put("classId", r.s("classId")).put("teacherId", r.me().getString("id"))
                        .put("childId", r.s("childId")).put("content", r.s("content")).put("reviewTime", now()));
                return ok();
            case "review/delete":
                return removeOwn(reviews, r.s("reviewId"), "teacherId", r.me());
            case "review/comments":
                return ok().put("reviewcomments", page(r, where(reviewComments, c -> c.optString("reviewId").equals(r.s("reviewId")))));
            case "review/comment":
                get(reviews, r.s("reviewId"));
                reviewComments.add(0, new JSONObject().put("id", id()).put("reviewId", r.s("reviewId")).put("uid", r.me().getString("id"))
                        .put("username", name(u)).put("content", r.s("content")).put("replyTime", now()));
                return ok();
            // courseware
            case "slide/categories":
                return ok().put("slidecategories", array(where(list(cat.getJSONArray("slidecategories")), c -> c.optString("pid").equals("0"))));
            case "slide/subcategories":
                return ok().put("slidecategories", page(r, where(list(cat.getJSONArray("slidecategories")), c -> c.optString("pid").equals(r.s("pid")))));
            case "slide/list":
                return ok().put("slides", page(r, where(slides, s -> s.optInt("share") == 1 && inCategory(s, r.s("cid")) && inCategory(s, r.s("scid")))));
            case "slide/mine":
                r.me();
                return ok().put("slides", page(r, where(slides, s -> s.optString("teacherId").equals(uid)), s -> slide(s, u)));
            case "slide/collection":
                r.me();
                return ok().put("slides", page(r, where(slides, s -> marks.contains("fs" + s.optString("id") + ":" + uid)), s -> slide(s, u)));
            case "slide/detail":
                return ok().put("slide", slide(get(slides, r.s("id")), u));
            case "slide/collect":
            case "slide/uncollect":
            case "book/collect":
            case "book/uncollect": {
                boolean book = call.startsWith("book");
                String mark = (book ? "fb" : "fs") + get(book ? books : slides, r.s(book ? "bid" : "sid")).getString("id") + ":" + r.me().getString("id");
                if (call.endsWith("/collect")) marks.add(mark);
                else marks.remove(mark);
                return ok();
            }
            case "slide/delete":
                x = get(slides, r.s("id"));
                if (!x.getString("teacherId").equals(r.me().getString("id"))) return fail(102, "not your courseware");
                slides.remove(x);
                store.remove(x.getString("storepath"));
                return ok();
            case "slide/like":
            case "book/like":
                x = get(call.startsWith("book") ? books : slides, r.s("materialid"));
                if (!marks.add("v" + call.charAt(0) + x.getString("id") + ":" + r.me().getString("id"))) return fail(140, "already voted");
                x.put("like", x.getInt("like") + 1);
                return ok().put("like", x.getInt("like")).put("dislike", x.getInt("dislike"));
            case "slide/comments":
            case "book/comments": {
                String on = call.charAt(0) + r.s(call.startsWith("book") ? "bookid" : "slideid");
                return ok().put("comments", page(r, where(comments, c -> c.optString("on").equals(on))));
            }
            case "slide/comment":
            case "book/comment": {
                boolean book = call.startsWith("book");
                get(book ? books : slides, r.s(book ? "bookid" : "slideid"));
                comments.add(0, new JSONObject().put("on", call.charAt(0) + r.s(book ? "bookid" : "slideid"))
                        .put("username", r.s("username").isEmpty() ? name(r.me()) : r.s("username")).put("publishTime", now()).put("content", r.s("content")));
                return ok();
            }
            case "slide/upload": {
                r.me();
                Part zip = r.file("slide"), cover = r.file("cover");
                x = find(slides, "id", r.s("id"));
                if (x == null || !x.getString("teacherId").equals(r.me().getString("id"))) {
                    slides.add(0, x = new JSONObject().put("id", id()).put("like", 0).put("dislike", 0).put("competitive", 0).put("abstraction", "").put("cover", ""));
                }
                store.put("/slides/" + zip.file, zip.data);
                sized(x.put("storepath", "/slides/" + zip.file), zip.data);
                if (cover != null) x.put("cover", putFile("/covers/" + x.getString("id") + "-" + id() + ".jpg", cover.data));
                else if (!r.s("coverurl").isEmpty()) x.put("cover", r.s("coverurl"));
                long t = now();
                x.put("name", r.s("name")).put("tag", r.s("tags")).put("type", r.i("type", 0)).put("share", r.i("share", 0))
                        .put("createTime", r.l("createtime", t)).put("syncTime", t).put("teacherId", uid).put("teacherName", name(u))
                        .put("categories", categories(r.s("scids")));
                return ok().put("synctime", t).put("slideid", x.getString("id")).put("slide", slide(x, u));
            }
            case "resource/statistic": {
                int[] n = new int[3];
                List<JSONObject> all = list(cat.getJSONArray("resources"));
                for (JSONObject b : all) for (int i = 0; i < 3; i++) n[i] += b.getJSONArray(new String[] {"image", "audio", "video"}[i]).length();
                return ok().put("storycounts", all.size()).put("imagecounts", n[0]).put("audiocounts", n[1]).put("videocounts", n[2]);
            }
            case "resource/list":
                return ok().put("resources", page(r, where(list(cat.getJSONArray("resources")), b -> has(r.s("text"), b, "title", "author", "column"))));
            // books
            case "book/new":
            case "book/hot":
                return ok().put("books", page(r, books.stream().sorted(Comparator.comparingLong((JSONObject b) ->
                        call.endsWith("new") ? b.optLong("publishtime") : b.optLong("like")).reversed()).toList(), b -> book(b, u)));
            case "book/categories":
                return ok().put("bookcategories", cat.getJSONArray("bookcategories"));
            case "book/list": {
                List<JSONObject> l = where(books, b -> b.optString("bookcid").equals(r.s("cid")));
                l.sort(Comparator.comparingLong((JSONObject b) -> b.optLong("publishtime")).reversed());
                return ok().put("books", page(r, l, b -> book(b, u)));
            }
            case "book/collection":
                r.me();
                return ok().put("books", page(r, where(books, b -> marks.contains("fb" + b.optString("id") + ":" + uid)), b -> book(b, u)));
            case "book/detail":
                return ok().put("book", book(get(books, r.s("id")), u));
            case "book/readrecord":
                records.add(new JSONObject(r.p).put("uid", r.me().getString("id")));
                return ok().put("localid", r.i("localid", 0));
            // work diary
            case "teacherlog/list":
                r.me();
                return ok().put("teacherlogs", array(where(diaries, d -> d.optString("teacherId").equals(uid))));
            case "teacherlog/sync": {
                r.me();
                x = find(diaries, "id", r.s("id"));
                if (x == null || !x.getString("teacherId").equals(r.me().getString("id"))) diaries.add(0, x = new JSONObject().put("id", id()).put("teacherId", uid));
                long t = now();
                x.put("title", r.s("title")).put("content", r.s("content")).put("createTime", r.l("createtime", t)).put("syncTime", t);
                return ok().put("teacherlogid", x.getString("id")).put("synctime", t);
            }
            case "teacherlog/delete":
                return removeOwn(diaries, r.s("id"), "teacherId", r.me());
            // plans
            case "plan/list": {
                r.me();
                Calendar c = Calendar.getInstance();
                return ok().put("plans", array(where(plans, p -> {
                    c.setTimeInMillis(p.optLong("start_time"));
                    return p.optString("uid").equals(uid) && c.get(Calendar.YEAR) == r.i("year", 0) && c.get(Calendar.MONTH) + 1 == r.i("month", 0);
                })));
            }
            case "plan/create":
                plans.add(new JSONObject().put("id", id()).put("uid", r.me().getString("id")).put("start_time", r.l("start", 0))
                        .put("end_time", r.l("end", 0)).put("description", r.s("description")));
                return ok();
            case "plan/update":
                own(plans, r.s("plan_id"), "uid", r.me()).put("description", r.s("description")).put("start_time", r.l("start", 0)).put("end_time", r.l("end", 0));
                return ok();
            case "plan/delete":
                return removeOwn(plans, r.s("plan_id"), "uid", r.me());
            // gift cards
            case "coupon/get":
                x = find(cards, "uid", r.me().getString("id"));
                return x == null ? ok() : ok().put("coupon", new JSONObject(x.toString()).put("outdate", x.getLong("closetime") < now() ? 1 : 0));
            case "coupon/activate":
                x = find(cards, "id", r.s("id"));
                if (x == null) return fail(117, "no such card");
                if (!x.getString("uid").isEmpty()) return fail(118, "card already activated");
                JSONObject held = find(cards, "uid", r.me().getString("id"));
                if (held != null && held.getLong("closetime") >= now()) return fail(119, "a valid card is held already");
                if (!x.getString("password").equals(r.s("password"))) return fail(120, "wrong card password");
                // a card that ran out gives way to the new one
                cards.remove(held);
                x.put("uid", uid).put("activatetime", now()).put("closetime", now() + 365L * 24 * 3600 * 1000);
                return ok();
            case "coupon/sms":
                r.me();
                return !r.s("telephone").isEmpty() && cards.stream().anyMatch(c -> c.optString("uid").isEmpty()) ? ok() : fail(0, "no card to send");
            // search
            case "search/slides":
                return ok().put("slides", page(r, where(slides, s -> s.optInt("share") == 1 && has(r.s("text"), s, "name", "tag", "teacherName"))));
            case "search/books":
                return ok().put("books", page(r, where(books, b -> has(r.s("text"), b, "name", "author"))));
            case "search/teacherlogs":
                return ok().put("teacherLogs", page(r, where(diaries, d -> has(r.s("text"), d, "title", "content")),
                        d -> new JSONObject(d.toString()).put("teacher", name(find(users, "id", d.optString("teacherId"))))));
            case "search/images": {
                List<JSONObject> l = where(list(cat.getJSONArray("webimages")), w -> has(r.s("keyword"), w, "title"));
                r.p.put("rows", "20");
                JSONArray data = page(r, l, w -> {
                    String url = FILES + w.getString("path");
                    return new JSONObject().put("middleURL", url).put("largeTnImageUrl", url).put("hasLarge", 1).put("objURL", url).put("width", 16)
                            .put("height", 16).put("type", "png").put("filesize", String.valueOf(store.get(w.getString("path")).length))
                            .put("fromPageTitleEnc", w.getString("title")).put("token", w.getString("path"));
                });
                return new JSONObject().put("displayNum", l.size()).put("bdFmtDispNum", String.valueOf(l.size())).put("bdSearchTime", "0.01").put("data", data);
            }
            // recommended apps
            case "app/recommend":
                return ok().put("recommends", cat.getJSONArray("apps"));
            default:
                return fail(0, "unknown call " + call);
        }
    }

    private JSONObject newUser(String name, String password, String mail, String nickname, String portrait, int gender) throws Exception {
        JSONObject u = new JSONObject().put("id", id()).put("name", name).put("nickname", nickname).put("headPortrait", portrait).put("gender", gender)
                .put("born", 0).put("mailaddress", mail).put("province", "").put("city", "").put("district", "");
        users.add(u);
        // a member has a password; a user made by a first QQ or WeChat sign-in has none
        if (password != null) passwords.put(u.getString("id"), password);
        return u;
    }

    private JSONObject session(JSONObject u) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.getString("id"));
        return account(u, token);
    }

    /** Only a member's login carries a zstoken. */
    private JSONObject account(JSONObject u, String token) throws Exception {
        return ok().put("token", token).put("zstoken", passwords.containsKey(u.getString("id")) ? "zs" + token : JSONObject.NULL).put("user", u);
    }

    private static JSONObject summary(JSONObject u) throws Exception {
        return new JSONObject().put("id", u.getString("id")).put("name", u.getString("name")).put("nickname", u.getString("nickname"))
                .put("portrait", u.getString("headPortrait")).put("type", 1).put("iseditor", 0);
    }

    private static String name(JSONObject u) {
        return u == null ? "" : u.optString("nickname").isEmpty() ? u.optString("name") : u.optString("nickname");
    }

    private static boolean teaches(JSONObject c, JSONObject u) {
        return c != null && u != null && c.optJSONArray("teachers").toString().contains("\"id\":\"" + u.optString("id") + "\"");
    }

    private JSONObject slide(JSONObject s, JSONObject u) throws Exception {
        return new JSONObject(s.toString()).put("iscollected", u != null && marks.contains("fs" + s.getString("id") + ":" + u.getString("id")) ? 1 : 0);
    }

    private JSONObject book(JSONObject b, JSONObject u) throws Exception {
        return new JSONObject(b.toString()).put("iscollected", u != null && marks.contains("fb" + b.getString("id") + ":" + u.getString("id")) ? 1 : 0);
    }

    private static boolean inCategory(JSONObject s, String id) {
        return id.isEmpty() || s.optJSONArray("categories").toString().contains("\"id\":\"" + id + "\"");
    }

    /** Courseware categories as the app reads them: each top category with its chosen second categories. */
    private JSONArray categories(String scids) throws Exception {
        Map<String, JSONObject> tops = new LinkedHashMap<>();
        List<JSONObject> all = list(cat.getJSONArray("slidecategories"));
        for (String id : scids.split(",")) {
            JSONObject c = find(all, "id", id.trim());
            JSONObject top = c == null ? null : find(all, "id", c.getString("pid"));
            if (top == null) continue;
            if (!tops.containsKey(top.getString("id"))) tops.put(top.getString("id"), new JSONObject().put("topCategory", top).put("secondCategories", new JSONArray()));
            tops.get(top.getString("id")).getJSONArray("secondCategories").put(c);
        }
        return array(new ArrayList<>(tops.values()));
    }

    /** The class's join code as a QR image: {"id","name","teacher"}, as the scanner reads it. */
    private String qr(JSONObject c, String teacher) throws Exception {
        String text = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("teacher", teacher).toString();
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return putFile("/qr/" + c.getString("id") + ".png", out.toByteArray());
    }

    /** Gives o the exact size and lowercase md5 of its file, as the download check reads them. */
    private static JSONObject sized(JSONObject o, byte[] data) throws Exception {
        return o.put("size", data.length).put("md5", md5(data));
    }

    private String putFile(String path, byte[] data) {
        store.put(path, data);
        return FILES + path;
    }

    private String id() {
        return String.valueOf(++ids);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 1);
    }

    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(List<JSONObject> l, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        return l.stream().filter(o -> value.equals(o.optString(key))).findFirst().orElse(null);
    }

    private static JSONObject get(List<JSONObject> l, String id) throws Exception {
        JSONObject o = find(l, "id", id);
        if (o == null) throw new Exception("not found: " + id);
        return o;
    }

    private static JSONObject own(List<JSONObject> l, String id, String owner, JSONObject u) throws Exception {
        JSONObject o = get(l, id);
        if (!o.optString(owner).equals(u.optString("id"))) throw new Exception("not yours");
        return o;
    }

    private static JSONObject removeOwn(List<JSONObject> l, String id, String owner, JSONObject u) throws Exception {
        l.remove(own(l, id, owner, u));
        return ok();
    }

    private static JSONObject remove(JSONArray a, String id) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("id").equals(id)) {
                a.remove(i);
                return ok();
            }
        }
        return fail(0, "not found: " + id);
    }

    private static boolean has(String text, JSONObject o, String... keys) {
        for (String k : keys) if (o.optString(k).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private static List<JSONObject> where(List<JSONObject> l, Predicate<JSONObject> p) {
        return l.stream().filter(p).collect(Collectors.toCollection(ArrayList::new));
    }

    private static JSONArray page(Req r, List<JSONObject> l) throws Exception {
        return page(r, l, o -> o);
    }

    private static JSONArray page(Req r, List<JSONObject> l, Mapper f) throws Exception {
        int rows = r.i("rows", 0), from = rows <= 0 ? 0 : (Math.max(1, r.i("page", 1)) - 1) * rows;
        JSONArray a = new JSONArray();
        for (JSONObject o : l.subList(Math.min(from, l.size()), rows <= 0 ? l.size() : Math.min(from + rows, l.size()))) a.put(f.map(o));
        return a;
    }

    interface Mapper {
        JSONObject map(JSONObject o) throws Exception;
    }

    private static JSONArray array(List<JSONObject> l) {
        return new JSONArray(l);
    }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
