/*
 * Stand-in for the app's backend (not the real server): the in-memory data and the rules of every
 * action that http/ApiManager sends. The JSON keys are the field names of the app's entities.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Store {
    /** Page sizes the app's lists count on (ApiManager does not send them). */
    public static final int LIST_PAGE = 20, COMMENT_PAGE = 15, MOMENT_PAGE = 15, RANDOM_COUNT = 6;
    public static final int OK = 100000, FAILED = 100001, UNAUTHORIZED = 401;
    /** Request keys that differ from the profile's keys. */
    private static final Map<String, String> RENAMED = Map.of("name", "nickname", "sex", "gender", "images", "icon_url");
    private static final String[] UPDATABLE = {"name", "age", "sex", "images", "seeking", "introduce", "address", "likeintroduce",
            "personality", "interest", "weight", "drinking", "height", "smoking", "bodytype", "birthday"};
    private static final String[] INT_KEYS = {"gender", "seeking", "hiddenstate", "ispay", "isboostbuy", "iscertify", "iscertifyemail"};

    public static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static class User {
        public final String id;
        final JsonObject profile = new JsonObject();
        final List<JsonObject> photos = new ArrayList<>();
        String password, accessToken, imToken, platform, uid;
        Double lat, lng;
        long boostTime;
        /** A banned user is refused by the chat relay (CONN_USER_BLOCKED). */
        public volatile boolean banned;

        User(String id) {
            this.id = id;
            profile.addProperty("id", id);
            for (String k : INT_KEYS) profile.addProperty(k, 0);
            for (String k : new String[]{"nickname", "age", "icon_url", "thumb", "introduce", "address", "email"}) profile.addProperty(k, "");
            profile.addProperty("activetime", String.valueOf(System.currentTimeMillis()));
        }

        public String get(String key) {
            JsonElement e = profile.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** Sets a profile value, e.g. set("ispay", 1) from a test. */
        public void set(String key, Object value) {
            if (value instanceof Number) profile.addProperty(key, (Number) value);
            else if (value instanceof Boolean) profile.addProperty(key, (Boolean) value);
            else profile.addProperty(key, value == null ? null : value.toString());
        }

        int num(String key) {
            try {
                return Integer.parseInt(get(key));
            } catch (Exception e) {
                return 0;
            }
        }

        boolean hasPhoto() {
            return get("icon_url") != null && !get("icon_url").isEmpty();
        }
    }

    static class Mark {
        final String from, to;
        long time = System.currentTimeMillis();
        int isnew = 1;

        Mark(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    static class Post {
        final JsonObject moment;
        final Set<String> likers = new LinkedHashSet<>();
        final List<JsonObject> comments = new ArrayList<>();

        Post(JsonObject moment) {
            this.moment = moment;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Mark> likes = new ArrayList<>(), views = new ArrayList<>();
    private final Set<String> dislikes = new HashSet<>(), blocks = new HashSet<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    final List<JsonObject> reports = new ArrayList<>(), feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;
    /** The platform account register/new answered last, which updateusermessbyid may complete by id. */
    private String platformPending;
    private String version = "1.0", versionContent = "Bug fixes and improvements.";
    private int versionState = 0;
    /** The server's own root, e.g. http://127.0.0.1:8080/, where uploads go and files are served. */
    final String fileBase;

    Store(String fileBase) {
        this.fileBase = fileBase;
    }

    // ---------------------------------------------------------------- access for tests and the relay

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) if (email != null && !email.isEmpty() && email.equalsIgnoreCase(u.get("email"))) return u;
        return null;
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    synchronized User userByToken(String token) {
        for (User u : users.values()) if (token != null && token.equals(u.accessToken)) return u;
        return null;
    }

    synchronized User userByImToken(String token) {
        for (User u : users.values()) if (token != null && token.equals(u.imToken)) return u;
        return null;
    }

    /** The last code "sent" to this address by emailsend, or null. */
    public synchronized String lastCode(String email) {
        return codes.get(email == null ? null : email.toLowerCase(Locale.ROOT));
    }

    /** The version getversion answers; state 1 makes the upgrade forced. */
    public synchronized void setVersion(String version, int state, String content) {
        this.version = version;
        this.versionState = state;
        this.versionContent = content;
    }

    /** Registers a member as the sign-up does (passwordHash as the app sends it). */
    public synchronized User addUser(String email, String passwordHash, String nickname, int gender, int seeking, String age) {
        if (userByEmail(email) != null) throw new ApiError(FAILED, "The email is already registered");
        User u = newUser();
        u.password = passwordHash;
        u.set("email", email);
        u.set("nickname", nickname);
        u.set("gender", gender);
        u.set("seeking", seeking);
        u.set("age", age);
        return u;
    }

    /** Records that from likes to; answers 1 when the like is mutual. */
    public synchronized int like(String from, String to) {
        if (user(to) == null || from.equals(to)) throw new ApiError(FAILED, "The user does not exist");
        dislikes.remove(from + "|" + to);
        if (mark(likes, from, to) == null) likes.add(new Mark(from, to));
        return mark(likes, to, from) != null ? 1 : 0;
    }

    /** Records that viewer looked at target's profile; the view is new again for target. */
    public synchronized void view(String viewer, String target) {
        Mark m = mark(views, viewer, target);
        if (m == null) views.add(new Mark(viewer, target));
        else {
            m.time = System.currentTimeMillis();
            m.isnew = 1;
        }
    }

    // ---------------------------------------------------------------- the API

    /** Runs one action for the caller the token names and answers its content. */
    public synchronized JsonElement call(String action, JsonObject p, String token) {
        User me = userByToken(token);
        if (me != null) me.set("activetime", String.valueOf(System.currentTimeMillis()));
        switch (action) {
            case "userlogin": {
                User u = userByEmail(str(p, "email"));
                if (u == null || u.password == null || !u.password.equals(str(p, "password")))
                    throw new ApiError(FAILED, "The email and password doesn't match");
                return userInfo(u, true);
            }
            case "rongyun": {
                User u = addUser(str(p, "email"), str(p, "password"), str(p, "name"), intOf(str(p, "sex")), intOf(str(p, "seeking")), str(p, "age"));
                u.set("birthday", str(p, "birthday"));
                return userInfo(u, true);
            }
            case "register/new": {
                if (str(p, "platform") == null || str(p, "uid") == null) throw new ApiError(FAILED, "platform and uid are required");
                User u = null;
                for (User known : users.values())
                    if (str(p, "platform").equals(known.platform) && str(p, "uid").equals(known.uid)) u = known;
                if (u == null) {
                    u = newUser();
                    u.platform = str(p, "platform");
                    u.uid = str(p, "uid");
                }
                platformPending = u.id;
                return userInfo(u, true);
            }
            case "emailis":
                return new JsonPrimitive(userByEmail(str(p, "email")) == null ? "1" : "0");
            case "emailsend": {
                String email = str(p, "id");
                if (email == null || !email.contains("@")) throw new ApiError(FAILED, "The email is invalid");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email.toLowerCase(Locale.ROOT), code);
                System.out.println("[stand-in server] email to " + email + ": your verification code is " + code);
                return new JsonObject();
            }
            case "Verification": {
                User u = userByEmail(str(p, "id"));
                return obj("userid", u != null && codeMatches(p) ? new JsonPrimitive(u.id) : JsonNull.INSTANCE);
            }
            case "changePassword": {
                User u = userByEmail(str(p, "id"));
                if (u == null || !u.id.equals(str(p, "userid")) || !codeMatches(p) || str(p, "password") == null)
                    throw new ApiError(FAILED, "The code is invalid, please resend");
                u.password = str(p, "password");
                codes.remove(str(p, "id").toLowerCase(Locale.ROOT));
                return new JsonObject();
            }
            case "getversion": {
                JsonObject o = obj("State", new JsonPrimitive(versionState));
                o.addProperty("version", version);
                o.addProperty("content", versionContent);
                return o;
            }
            case "getBoostPriceList":
                return prices("unit_desc", new String[][]{{"hoochat.boost.1", "1", "Boost", "$3.99", "30 minutes on top"},
                        {"hoochat.boost.5", "5", "Boosts", "$14.99", "Save 25%"}, {"hoochat.boost.10", "10", "Boosts", "$24.99", "Save 37%"}});
            case "getSubscribePriceList":
                return prices("time_desc", new String[][]{{"hoochat.vip.1m", "1", "Month", "$19.99", "$19.99/mo"},
                        {"hoochat.vip.3m", "3", "Months", "$44.99", "$15.00/mo"}, {"hoochat.vip.12m", "12", "Months", "$119.99", "$10.00/mo"}});
            case "GooglePlay":
                throw new ApiError(FAILED, "The purchase could not be verified");
            default:
                break;
        }
        if (me == null) {
            User pending = users.get(str(p, "id"));
            // A platform account, new or returning, is completed by id right after register/new, before the app keeps its token.
            if (action.equals("updateusermessbyid") && pending != null && pending.id.equals(platformPending)) me = pending;
            else throw new ApiError(UNAUTHORIZED, "Your session has expired, please log in again");
        }
        return authed(action, p, me);
    }

    private JsonElement authed(String action, JsonObject p, User me) {
        switch (action) {
            case "updateusermessbyid": {
                if (!me.id.equals(str(p, "id"))) throw new ApiError(FAILED, "You can only edit your own profile");
                String email = "".equals(str(p, "email")) ? null : str(p, "email");
                if (email != null && userByEmail(email) != null && userByEmail(email) != me)
                    throw new ApiError(FAILED, "The email is already registered");
                if (email != null) me.set("email", email);
                if (str(p, "password") != null) me.password = str(p, "password");
                for (String k : UPDATABLE) {
                    String v = str(p, k), key = RENAMED.getOrDefault(k, k);
                    if (v == null) continue;
                    if (key.equals("gender") || key.equals("seeking")) me.set(key, intOf(v));
                    else me.set(key, v);
                    if (key.equals("icon_url")) me.set("thumb", v);
                }
                if (me.id.equals(platformPending)) platformPending = null;
                return userInfo(me, true);
            }
            case "getusermessbyid/active": {
                User u = existing(str(p, "id"));
                String viewer = str(p, "userid");
                if (viewer != null && !viewer.equals(u.id) && viewer.equals(me.id)) view(me.id, u.id);
                return userInfo(u, u == me);
            }
            case "Verification_email": {
                boolean ok = codeMatches(p);
                if (ok) me.set("iscertifyemail", 1);
                return obj("userid", ok ? new JsonPrimitive(me.id) : JsonNull.INSTANCE);
            }
            case "updateisnew":
            case "updateisnew_look": {
                Mark m = mark(action.equals("updateisnew") ? likes : views, str(p, "id"), me.id);
                if (m != null) m.isnew = 0;
                return new JsonObject();
            }
            case "saveLike":
                return obj("relation", new JsonPrimitive(like(me.id, str(p, "likeid"))));
            case "saveLikeall": {
                int n = 0;
                for (String id : str(p, "ids").split(",")) {
                    if (user(id.trim()) == null) continue;
                    like(me.id, id.trim());
                    n++;
                }
                return obj("count", new JsonPrimitive(n));
            }
            case "saveDisLike": {
                String other = existing(str(p, "dislike")).id;
                dislikes.add(me.id + "|" + other);
                likes.remove(mark(likes, me.id, other));
                return new JsonObject();
            }
            case "getlikeme":
                return marks(likes, me, false, p);
            case "getuserlistlookme":
                return marks(views, me, false, p);
            case "getilike":
                return marks(likes, me, true, p);
            case "getMutualliking":
                return cards(users.values().stream().filter(u -> mark(likes, me.id, u.id) != null && mark(likes, u.id, me.id) != null)
                        .collect(Collectors.toList()));
            case "getblacklist":
                return cards(page(users.values().stream().filter(u -> blocks.contains(me.id + "|" + u.id)).collect(Collectors.toList()),
                        intOf(str(p, "page")), LIST_PAGE));
            case "user/blacklist/add":
                blocks.add(me.id + "|" + existing(str(p, "blacklistid")).id);
                return new JsonObject();
            case "removeblacklist":
                blocks.remove(me.id + "|" + str(p, "blacklistid"));
                return new JsonObject();
            case "report": {
                JsonObject r = obj("userid", new JsonPrimitive(me.id));
                r.addProperty("id", existing(str(p, "id")).id);
                r.addProperty("tag", str(p, "tag"));
                reports.add(r);
                System.out.println("[stand-in server] report: " + r);
                return new JsonObject();
            }
            case "getUserId/hoo": {
                boolean photo = "true".equals(str(p, "photo"));
                List<User> found = candidates(me, u -> seeks(me.get("seeking"), u) && (!photo || u.hasPhoto())
                        && mark(likes, me.id, u.id) == null && !dislikes.contains(me.id + "|" + u.id));
                found.sort(Comparator.comparingLong((User u) -> -u.boostTime));
                return obj("list", cards(found.subList(0, Math.min(LIST_PAGE, found.size()))));
            }
            case "getUserId/all": {
                List<User> found = candidates(me, u -> seeks(me.get("seeking"), u) && mark(likes, me.id, u.id) == null);
                Collections.shuffle(found, random);
                return obj("list", cards(found.subList(0, Math.min(RANDOM_COUNT, found.size()))));
            }
            case "usersearch/currenttime":
                return obj("list", cards(page(search(me, p), intOf(str(p, "page")), LIST_PAGE)));
            case "getboostlist": {
                List<User> found = users.values().stream().filter(u -> u.boostTime > 0 && (u == me || visible(me, u)))
                        .sorted(Comparator.comparingLong((User u) -> -u.boostTime)).collect(Collectors.toList());
                return cards(page(found, intOf(str(p, "page")), LIST_PAGE));
            }
            case "using_boost":
                if (me.num("isboostbuy") != 1) throw new ApiError(FAILED, "You have no boost left");
                me.boostTime = System.currentTimeMillis();
                return obj("boosttime", new JsonPrimitive(me.boostTime));
            case "iprefresh":
                me.lat = Double.valueOf(str(p, "lat"));
                me.lng = Double.valueOf(str(p, "lng"));
                return new JsonObject();
            case "hiddenaccount":
                me.set("hiddenstate", 1);
                me.set("hiddentag", str(p, "tag"));
                return new JsonObject();
            case "updateaccounton":
                me.set("hiddenstate", 0);
                return new JsonObject();
            case "deluser": {
                if (!me.get("email").equalsIgnoreCase(str(p, "email"))) throw new ApiError(FAILED, "You can only delete your own account");
                users.remove(me.id);
                likes.removeIf(m -> m.from.equals(me.id) || m.to.equals(me.id));
                views.removeIf(m -> m.from.equals(me.id) || m.to.equals(me.id));
                posts.values().removeIf(post -> post.moment.get("userId").getAsString().equals(me.id));
                return new JsonObject();
            }
            case "content_to_us": {
                JsonObject f = p.deepCopy();
                f.addProperty("userid", me.id);
                feedback.add(f);
                return new JsonObject();
            }
            case "deleteImage":
                me.photos.removeIf(ph -> ph.get("id").getAsString().equals(str(p, "id")));
                return new JsonObject();
            case "getUploadFileParamMap": {
                String name = String.valueOf(str(p, "fileName")).replaceAll("[^A-Za-z0-9._-]", "_");
                JsonObject o = obj("url", new JsonPrimitive(fileBase + "s3/upload"));
                JsonArray params = new JsonArray();
                params.add(obj("key", new JsonPrimitive("key")));
                params.get(0).getAsJsonObject().addProperty("value", "uploads/" + nextId() + "-" + name);
                o.add("params", params);
                return o;
            }
            case "publish": {
                JsonObject m = new JsonObject();
                String id = nextId();
                m.addProperty("id", id);
                m.addProperty("userId", me.id);
                m.addProperty("content", str(p, "content"));
                m.addProperty("images", images(p.get("imagelist")));
                m.addProperty("title", str(p, "title") == null ? "" : str(p, "title"));
                m.addProperty("createTime", System.currentTimeMillis());
                posts.put(id, new Post(m));
                return moment(posts.get(id), me);
            }
            case "getpublish": {
                String sex = str(p, "sex"), tags = str(p, "title");
                boolean photo = "1".equals(str(p, "imageslist"));
                List<Post> found = new ArrayList<>();
                for (Post post : posts.values()) {
                    User author = user(post.moment.get("userId").getAsString());
                    if (author == null || (author != me && !visible(me, author))) continue;
                    if (sex != null && author.num("gender") != intOf(sex)) continue;
                    if (photo && str(post.moment, "images").isEmpty()) continue;
                    if (tags != null && !sharesTag(tags, str(post.moment, "title"))) continue;
                    found.add(post);
                }
                return moments(page(newestFirst(found), intOf(str(p, "page")), MOMENT_PAGE), me);
            }
            case "getpublishByUserid": {
                List<Post> found = posts.values().stream().filter(post -> post.moment.get("userId").getAsString().equals(str(p, "id")))
                        .collect(Collectors.toList());
                int size = intOf(str(p, "pagesize"));
                return moments(page(newestFirst(found), intOf(str(p, "page")), size > 0 ? size : MOMENT_PAGE), me);
            }
            case "getpublishByid":
                return moment(post(str(p, "id")), me);
            case "delpublish": {
                Post post = post(str(p, "id"));
                if (!post.moment.get("userId").getAsString().equals(me.id)) throw new ApiError(FAILED, "You can only delete your own moments");
                posts.remove(str(p, "id"));
                return new JsonObject();
            }
            case "addnum": {
                Post post = post(str(p, "id"));
                post.likers.add(me.id);
                return obj("likeCount", new JsonPrimitive(String.valueOf(post.likers.size())));
            }
            case "getgoods": {
                List<User> likers = new ArrayList<>();
                for (String id : post(str(p, "publishid")).likers) if (user(id) != null) likers.add(0, user(id));
                int size = intOf(str(p, "pagesize"));
                return cards(page(likers, intOf(str(p, "page")), size > 0 ? size : LIST_PAGE));
            }
            case "comment": {
                Post post = post(str(p, "publishid"));
                if (str(p, "content") == null || str(p, "content").trim().isEmpty()) throw new ApiError(FAILED, "The comment is empty");
                JsonObject c = new JsonObject();
                c.addProperty("id", nextId());
                c.addProperty("userId", me.id);
                c.addProperty("content", str(p, "content"));
                c.addProperty("createTime", System.currentTimeMillis());
                c.addProperty("publishid", str(post.moment, "id"));
                post.comments.add(c);
                return comment(c);
            }
            case "getcomments": {
                JsonArray a = new JsonArray();
                List<JsonObject> newestFirst = new ArrayList<>(post(str(p, "publishid")).comments);
                Collections.reverse(newestFirst);
                for (JsonObject c : page(newestFirst, intOf(str(p, "page")), COMMENT_PAGE)) a.add(comment(c));
                return a;
            }
            default:
                throw new ApiError(FAILED, "Unknown action " + action);
        }
    }

    /** Records an uploaded file's URL for the upload, upload/certify and upload/publish actions. */
    public synchronized JsonObject upload(String token, String type, String url, String updateId) {
        User me = userByToken(token);
        if (me == null) throw new ApiError(UNAUTHORIZED, "Your session has expired, please log in again");
        if (url == null || url.isEmpty()) throw new ApiError(FAILED, "The upload has no url");
        JsonObject photo = new JsonObject();
        photo.addProperty("id", nextId());
        photo.addProperty("location", url);
        if ("2".equals(type)) {
            me.set("iscertify", 1);
            me.set("certifyphoto", url);
        } else if (!"3".equals(type)) {
            if ("ismain".equals(updateId)) {
                me.set("icon_url", url);
                me.set("thumb", url);
            } else {
                JsonObject old = null;
                for (JsonObject ph : me.photos) if (updateId != null && updateId.equals(str(ph, "id"))) old = ph;
                if (old != null) old.addProperty("location", url);
                else me.photos.add(photo);
                if (old != null) photo = old.deepCopy();
            }
        }
        return photo;
    }

    /** Keeps a multipart feedback or log upload. */
    synchronized void keepUpload(String token, Map<String, String> fields, String url) {
        JsonObject f = new JsonObject();
        fields.forEach(f::addProperty);
        f.addProperty("file", url);
        User me = userByToken(token);
        if (me == null) throw new ApiError(UNAUTHORIZED, "Your session has expired, please log in again");
        feedback.add(f);
    }

    // ---------------------------------------------------------------- helpers

    private User newUser() {
        User u = new User(nextId());
        u.accessToken = UUID.randomUUID().toString();
        u.imToken = UUID.randomUUID().toString();
        users.put(u.id, u);
        return u;
    }

    private String nextId() {
        return String.valueOf(nextId++);
    }

    private User existing(String id) {
        if (user(id) == null) throw new ApiError(FAILED, "The user does not exist");
        return user(id);
    }

    private Post post(String id) {
        if (id == null || !posts.containsKey(id)) throw new ApiError(FAILED, "The moment does not exist");
        return posts.get(id);
    }

    private boolean codeMatches(JsonObject p) {
        String email = str(p, "id"), code = str(p, "code");
        return email != null && code != null && code.equals(codes.get(email.toLowerCase(Locale.ROOT)));
    }

    private static Mark mark(List<Mark> marks, String from, String to) {
        for (Mark m : marks) if (m.from.equals(from) && m.to.equals(to)) return m;
        return null;
    }

    private boolean visible(User me, User u) {
        return u != me && u.num("hiddenstate") == 0 && !blocks.contains(me.id + "|" + u.id) && !blocks.contains(u.id + "|" + me.id);
    }

    private List<User> candidates(User me, Predicate<User> test) {
        return users.values().stream().filter(u -> visible(me, u) && test.test(u)).collect(Collectors.toList());
    }

    /** seeking 1 men, 2 women, anything else both. */
    private static boolean seeks(String seeking, User u) {
        return !("1".equals(seeking) || "2".equals(seeking)) || u.num("gender") == intOf(seeking);
    }

    private List<User> search(User me, JsonObject p) {
        int from = intOf(str(p, "startage")), to = intOf(str(p, "endage"));
        boolean photo = "true".equals(str(p, "photo"));
        List<User> found = candidates(me, u -> seeks(str(p, "seeking"), u) && (!photo || u.hasPhoto())
                && (from == 0 || u.num("age") >= from) && (to == 0 || u.num("age") <= to)
                && contains(u, str(p, "country")) && contains(u, str(p, "province")) && contains(u, str(p, "city")));
        if ("1".equals(str(p, "type")) && me.lat != null)
            found.sort(Comparator.comparingDouble(u -> u.lat == null ? Double.MAX_VALUE : Math.hypot(u.lat - me.lat, u.lng - me.lng)));
        else if ("2".equals(str(p, "type")))
            found.sort(Comparator.comparingLong(u -> -Long.parseLong(u.get("activetime"))));
        return found;
    }

    private static boolean contains(User u, String place) {
        String address = u.get("address");
        return place == null || place.isEmpty() || (address != null && address.toLowerCase(Locale.ROOT).contains(place.toLowerCase(Locale.ROOT)));
    }

    private static boolean sharesTag(String wanted, String title) {
        if (title == null) return false;
        List<String> have = new ArrayList<>();
        for (String t : title.split(",")) have.add(t.trim().toLowerCase(Locale.ROOT));
        for (String t : wanted.split(",")) if (have.contains(t.trim().toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static List<Post> newestFirst(List<Post> posts) {
        posts.sort(Comparator.comparingLong((Post post) -> -post.moment.get("createTime").getAsLong()).thenComparing(post -> -intOf(str(post.moment, "id"))));
        return posts;
    }

    private JsonArray marks(List<Mark> marks, User me, boolean mine, JsonObject p) {
        List<Mark> found = new ArrayList<>();
        for (Mark m : marks) {
            User other = user(mine ? m.to : m.from);
            if ((mine ? m.from : m.to).equals(me.id) && other != null && !blocks.contains(me.id + "|" + other.id)) found.add(m);
        }
        found.sort(Comparator.comparingLong(m -> -m.time));
        JsonArray a = new JsonArray();
        for (Mark m : page(found, intOf(str(p, "page")), LIST_PAGE)) a.add(card(user(mine ? m.to : m.from), mine ? 0 : m.isnew));
        return a;
    }

    private JsonArray cards(List<User> list) {
        JsonArray a = new JsonArray();
        for (User u : list) a.add(card(u, 0));
        return a;
    }

    JsonObject card(User u, int isnew) {
        JsonObject c = new JsonObject();
        c.addProperty("userId", u.id);
        c.addProperty("name", u.get("nickname"));
        c.addProperty("avatar", u.get("icon_url"));
        c.addProperty("thumb", u.get("thumb"));
        c.addProperty("gender", u.num("gender"));
        c.addProperty("age", u.get("age"));
        c.addProperty("address", u.get("address"));
        c.addProperty("isnew", isnew);
        c.addProperty("pics", photoCount(u));
        c.addProperty("activetime", u.get("activetime"));
        c.addProperty("isVip", u.num("ispay"));
        c.addProperty("isboostbuy", u.num("isboostbuy"));
        c.addProperty("iscertify", u.num("iscertify"));
        return c;
    }

    private JsonObject userInfo(User u, boolean self) {
        JsonObject o = u.profile.deepCopy();
        JsonArray list = new JsonArray();
        for (JsonObject ph : u.photos) list.add(ph.deepCopy());
        o.add("list", list);
        o.addProperty("pics", photoCount(u));
        if (self) {
            o.addProperty("accessToken", u.accessToken);
            o.addProperty("imToken", u.imToken);
        }
        return o;
    }

    /** The number of the member's photos, the head photo included, as the photo pager shows them. */
    private static String photoCount(User u) {
        return String.valueOf(u.photos.size() + (u.hasPhoto() ? 1 : 0));
    }

    private JsonArray moments(List<Post> list, User me) {
        JsonArray a = new JsonArray();
        for (Post post : list) a.add(moment(post, me));
        return a;
    }

    private JsonObject moment(Post post, User me) {
        JsonObject m = post.moment.deepCopy();
        User author = user(str(m, "userId"));
        m.addProperty("userName", author == null ? "" : author.get("nickname"));
        m.addProperty("avatar", author == null ? "" : author.get("icon_url"));
        m.addProperty("thumb", author == null ? "" : author.get("thumb"));
        m.addProperty("commentCount", String.valueOf(post.comments.size()));
        m.addProperty("likeCount", String.valueOf(post.likers.size()));
        m.addProperty("isLiked", post.likers.contains(me.id) ? 1 : 0);
        JsonArray heads = new JsonArray();
        List<String> likers = new ArrayList<>(post.likers);
        Collections.reverse(likers);
        for (String id : likers) if (user(id) != null) heads.add(user(id).get("icon_url"));
        m.add("likeHeads", heads);
        return m;
    }

    private JsonObject comment(JsonObject stored) {
        JsonObject c = stored.deepCopy();
        User author = user(str(c, "userId"));
        c.addProperty("name", author == null ? "" : author.get("nickname"));
        c.addProperty("avatar", author == null ? "" : author.get("icon_url"));
        c.addProperty("thumb", author == null ? "" : author.get("thumb"));
        return c;
    }

    /** imagelist arrives as the app's joined string, or as a JSON array of URLs. */
    private static String images(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (!e.isJsonArray()) return e.getAsString();
        List<String> urls = new ArrayList<>();
        for (JsonElement u : e.getAsJsonArray()) urls.add(u.getAsString());
        return String.join(",", urls);
    }

    private static JsonArray prices(String unitKey, String[][] rows) {
        JsonArray a = new JsonArray();
        for (String[] r : rows) {
            JsonObject o = obj("id", new JsonPrimitive(r[0]));
            o.addProperty("count", r[1]);
            o.addProperty(unitKey, r[2]);
            o.addProperty("price", r[3]);
            o.addProperty("desc", r[4]);
            a.add(o);
        }
        return a;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int intOf(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
