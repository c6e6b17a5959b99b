// Stand-in for the forum server: <host>/api.php?action=... (every forum host of the talmeto screens lands
// here) and the uploaded and generated images it serves back under /uploads/. State is kept in memory; it
// starts with one admin account (admin / admin123), a few categories, banners and an announcement.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ForumServer {

    /** Host put into the image URLs it hands out; the app's host redirect brings them back here. */
    private static final String HOST = "https://bbs.forum.example";
    private static final String MARK = "［回复152364］";
    private static final String LOCKED = "【此内容需要回复后才能查看】";
    private static final Pattern REPLY_BLOCK = Pattern.compile(MARK + ".*?" + MARK, Pattern.DOTALL);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] GROUPS = {"", "普通用户", "VIP用户", "版主", "管理员"};
    private static final int GROUP_MODERATOR = 3;
    private static final int GROUP_ADMIN = 4;
    /** Users registered fewer days ago than this (and not admin or moderator) post into review. */
    private static final int REVIEW_DAYS = 7;
    /** Posts allowed per user within RATE_MINUTES, admins and moderators excepted. */
    private static final int RATE_POSTS = 5;
    private static final int RATE_MINUTES = 10;

    private static final class User {
        int id;
        int groupId = 1;
        String username, nickname, qq, email = "", salt, hash, deviceId;
        /** The ban's reason and end, set by ban_user; check_ban_status, login and comment_post read it (banOf). */
        String banMessage;
        LocalDateTime banUntil;
        LocalDateTime createdAt;
    }

    private static final class Category {
        int id;
        String name, description;
    }

    private static final class Post {
        int id, userId, categoryId, status, isTop;
        String title, content, rejectReason;
        List<String> images = new ArrayList<>();
        LocalDateTime createdAt, lastActivity;
    }

    private static final class Comment {
        int id, postId, userId;
        String content;
        LocalDateTime createdAt;
    }

    private static final class Like {
        final int userId, postId;

        Like(int userId, int postId) {
            this.userId = userId;
            this.postId = postId;
        }
    }

    private static final class Notice {
        int id, userId, postId;
        String type, title, content;
        boolean read;
        LocalDateTime createdAt;
    }

    /** A refused request: the HTTP status and the message of the {success:false} reply. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Map<String, Object>> banners = new ArrayList<>();
    private final Map<String, Object> announcement;
    private final Map<String, byte[]> files = new HashMap<>();
    private int lastUser, lastPost, lastComment, lastNotice, lastFile;

    private ForumServer() {
        User admin = newUser("admin", "管理员", "10000", "admin123");
        admin.groupId = GROUP_ADMIN;
        admin.createdAt = admin.createdAt.minusDays(365);
        String[][] seed = {
                {"综合讨论", "闲聊灌水，分享日常"},
                {"技术交流", "工具使用与技术问题讨论"},
                {"资源分享", "分享好用的资源与心得"},
                {"意见反馈", "问题反馈与功能建议"}};
        int[] colors = {0x2196F3, 0x4CAF50, 0xFF9800, 0x9C27B0};
        for (int k = 0; k < seed.length; k++) {
            Category c = new Category();
            c.id = k + 1;
            c.name = seed[k][0];
            c.description = seed[k][1];
            categories.put(c.id, c);
            files.put("category_" + c.id + ".png", png(64, 64, colors[k], colors[k]));
            files.put("banner_" + c.id + ".png", png(320, 120, colors[k], 0xFFFFFF));
            banners.add(obj("id", c.id, "title", c.name, "image_url", HOST + "/uploads/banner_" + c.id + ".png",
                    "link_url", "https://site.example/index.php/archives/" + c.id + ".html"));
        }
        announcement = obj("title", "社区公告",
                "content", "欢迎来到社区！发帖请选择合适的板块，新用户的帖子需审核通过后显示。",
                "created_at", now());
    }

    public static void install(HttpServer http) {
        ForumServer forum = new ForumServer();
        http.createContext("/api.php", forum::api);
        http.createContext("/uploads/", forum::uploads);
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange ex) throws IOException {
        int code = 200;
        Object reply;
        try {
            Map<String, Object> params = params(ex);
            synchronized (this) {
                reply = dispatch(ex, params);
            }
        } catch (Fail f) {
            code = f.code;
            reply = obj("success", false, "message", f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            reply = obj("success", false, "message", "服务器错误: " + e);
        }
        send(ex, code, "application/json; charset=utf-8", ForumJson.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void uploads(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query parameters, then the JSON body's fields over them; a multipart body stays raw under "". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            params.put("", multipart(type, body));
        } else if (body.length > 0) {
            Object json;
            try {
                json = ForumJson.read(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail(400, "请求格式错误");
            }
            if (json instanceof Map) params.putAll((Map<String, Object>) json);
        }
        return params;
    }

    /** The parts of a multipart/form-data body by field name: {content type, bytes}. */
    private static Map<String, Object[]> multipart(String type, byte[] body) {
        Map<String, Object[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher ctype = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            if (name.find()) {
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                // A part without a Content-Type header is stored here as image/jpeg, whereas
                // multipart/form-data (RFC 7578) takes such a part as text/plain.
                parts.put(name.group(1), new Object[]{ctype.find() ? ctype.group(1) : "image/jpeg", data});
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int k = Math.max(0, from); k <= data.length - part.length; k++) {
            for (int j = 0; j < part.length; j++) {
                if (data[k + j] != part[j]) continue outer;
            }
            return k;
        }
        return -1;
    }

    // ---------------------------------------------------------------- actions

    private Object dispatch(HttpExchange ex, Map<String, Object> p) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        User viewer = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
        String action = str(p, "action");
        switch (action) {
            case "register": return register(p);
            case "login": return login(p);
            case "check_ban_status": return checkBan(viewer, p);
            case "get_categories": return ok("获取成功", categoryList());
            case "get_posts": return getPosts(viewer, p);
            case "get_top_posts": return getTopPosts(viewer, p);
            case "search_posts": return searchPosts(viewer, p);
            case "get_banners": return ok("获取成功", banners);
            case "get_announcement": return ok("获取成功", announcement);
            case "get_post_detail": return postDetail(viewer, p);
            case "get_post_comments": return postComments(viewer, p);
            default:
        }
        if (viewer == null) throw new Fail(401, "请先登录或登录已过期");
        User me = viewer;
        switch (action) {
            case "logout":
                tokens.remove(token);
                return ok("已退出登录", null);
            case "get_user_detail": return userDetail(me, p);
            case "get_user_stats":
                return ok("获取成功", obj("post_count", posts.values().stream().filter(x -> x.userId == me.id).count(),
                        "liked_count", likes.stream().filter(l -> l.userId == me.id).count()));
            case "update_nickname":
                me.nickname = nickname(str(p, "nickname"));
                return ok("昵称修改成功", obj("nickname", me.nickname));
            case "update_user": return updateUser(me, p);
            case "change_password": return changePassword(me, p);
            case "upload_image": return uploadImage(p);
            case "check_post_rate_limit": {
                String limit = rateLimit(me);
                return ok("检查完成", obj("allowed", limit == null, "message", limit == null ? "可以发帖" : limit));
            }
            case "create_post": return createPost(me, p);
            case "update_post": return updatePost(me, p);
            case "comment_post": return commentPost(me, p);
            case "like_post": return likePost(me, p);
            case "delete_post": return deletePost(me, p);
            case "delete_comment": return deleteComment(me, p);
            case "get_user_posts_with_status": return userPosts(me, p);
            case "get_liked_posts": return likedPosts(me, p);
            case "get_pending_posts": return pendingPosts(me, p);
            case "approve_post": return review(me, p, true);
            case "reject_post": return review(me, p, false);
            case "set_top": return setTop(me, p);
            case "ban_user": return banUser(me, p);
            case "get_notifications": return notifications(me, p);
            case "mark_as_read":
                for (Notice n : notices) {
                    if (n.userId == me.id && n.id == num(p, "notification_id", 0)) n.read = true;
                }
                return ok("已标记为已读", null);
            case "mark_all_read": {
                String type = str(p, "type");
                for (Notice n : notices) {
                    if (n.userId == me.id && (type.isEmpty() || type.equals(n.type))) n.read = true;
                }
                return ok("已全部标记为已读", null);
            }
            default:
                throw new Fail(400, "未知操作: " + action);
        }
    }

    private Object register(Map<String, Object> p) {
        String username = str(p, "username").trim();
        String qq = str(p, "qq").trim();
        String password = str(p, "password");
        if (!username.matches("[a-zA-Z0-9_]{5,20}")) throw new Fail(200, "用户名应为5-20位字母、数字或下划线");
        String nickname = nickname(str(p, "nickname"));
        if (!qq.matches("[0-9]{6,15}")) throw new Fail(200, "QQ号应为6-15位数字");
        if (password.length() < 8 || password.length() > 50) throw new Fail(200, "密码长度应为8-50位");
        if (findUser(username) != null) throw new Fail(200, "用户名已存在");
        User u = newUser(username, nickname, qq, password);
        u.deviceId = str(p, "device_id");
        return ok("注册成功", obj("user_id", u.id));
    }

    private Object login(Map<String, Object> p) {
        User u = findUser(str(p, "username").trim());
        if (u == null || !u.hash.equals(hash(u.salt, str(p, "password")))) throw new Fail(200, "用户名或密码错误");
        if (banOf(u) != null) throw new Fail(200, "账号已被封禁：" + u.banMessage);
        String token = hex(randomBytes(24));
        tokens.put(token, u.id);
        u.deviceId = str(p, "device_id");
        return ok("登录成功", obj("token", token, "user", userMap(u, true)));
    }

    private Object checkBan(User viewer, Map<String, Object> p) {
        String device = str(p, "device_id");
        User banned = null;
        for (User u : users.values()) {
            boolean same = u == viewer || (!device.isEmpty() && device.equals(u.deviceId));
            if (same && banOf(u) != null) banned = u;
        }
        return ok("检查完成", obj("is_banned", banned != null, "ban_message", banned == null ? "" : banned.banMessage));
    }

    private Object userDetail(User me, Map<String, Object> p) {
        User u = users.get(num(p, "user_id", me.id));
        if (u == null) throw new Fail(200, "用户不存在");
        Map<String, Object> data = userMap(u, u == me || isAdmin(me));
        data.put("post_count", posts.values().stream().filter(x -> x.userId == u.id && x.status == 1).count());
        return ok("获取成功", data);
    }

    private Object updateUser(User me, Map<String, Object> p) {
        User u = users.get(num(p, "user_id", me.id));
        if (u == null) throw new Fail(200, "用户不存在");
        if (u != me && !isAdmin(me)) throw new Fail(200, "无权修改该用户资料");
        String nickname = p.containsKey("nickname") ? nickname(str(p, "nickname")) : u.nickname;
        String qq = p.containsKey("qq") ? str(p, "qq").trim() : u.qq;
        if (!qq.matches("[0-9]{6,15}")) throw new Fail(200, "QQ号应为6-15位数字");
        int group = num(p, "group_id", u.groupId);
        if (group != u.groupId && !isAdmin(me)) throw new Fail(200, "需要管理员权限才能修改用户组");
        if (group < 1 || group >= GROUPS.length) throw new Fail(200, "用户组无效");
        u.nickname = nickname;
        u.qq = qq;
        u.groupId = group;
        return ok("资料修改成功", userMap(u, true));
    }

    private Object changePassword(User me, Map<String, Object> p) {
        if (!me.hash.equals(hash(me.salt, str(p, "old_password")))) throw new Fail(200, "原密码错误");
        String password = str(p, "new_password");
        if (password.length() < 8 || password.length() > 50) throw new Fail(200, "新密码长度应为8-50位");
        setPassword(me, password);
        tokens.values().removeIf(id -> id == me.id);
        return ok("密码修改成功，请重新登录", null);
    }

    private Object uploadImage(Map<String, Object> p) {
        @SuppressWarnings("unchecked")
        Object[] part = p.get("") == null ? null : ((Map<String, Object[]>) p.get("")).get("image");
        if (part == null || ((byte[]) part[1]).length == 0) throw new Fail(200, "没有收到图片");
        String mime = (String) part[0];
        byte[] data = (byte[]) part[1];
        String name = "img_" + (++lastFile) + "_" + hex(randomBytes(4)) + (mime.endsWith("png") ? ".png" : ".jpg");
        files.put(name, data);
        return ok("上传成功", obj("image_url", HOST + "/uploads/" + name, "file_path", "uploads/" + name,
                "filename", name, "file_size", data.length, "mime_type", mime));
    }

    private Object createPost(User me, Map<String, Object> p) {
        String limit = rateLimit(me);
        if (limit != null) throw new Fail(200, limit);
        Post post = new Post();
        post.userId = me.id;
        fillPost(post, p);
        boolean needReview = !isReviewer(me) && registeredDays(me) < REVIEW_DAYS;
        post.status = needReview ? 0 : 1;
        post.id = ++lastPost;
        post.createdAt = LocalDateTime.now();
        post.lastActivity = post.createdAt;
        posts.put(post.id, post);
        Map<String, Object> reply = ok(needReview ? "发帖成功，等待审核" : "发布成功", obj("post_id", post.id, "status", post.status));
        reply.put("need_review", needReview);
        return reply;
    }

    private Object updatePost(User me, Map<String, Object> p) {
        Post post = post(p);
        if (post.userId != me.id && !isAdmin(me)) throw new Fail(200, "无权编辑此帖子");
        fillPost(post, p);
        return ok("帖子已更新", obj("post_id", post.id));
    }

    /** Title, content, category and images of a create_post/update_post body, checked. */
    @SuppressWarnings("unchecked")
    private void fillPost(Post post, Map<String, Object> p) {
        String title = str(p, "title").trim();
        String content = str(p, "content").trim();
        if (title.isEmpty()) throw new Fail(200, "标题不能为空");
        if (title.length() > 100) throw new Fail(200, "标题不能超过100个字");
        if (content.isEmpty()) throw new Fail(200, "内容不能为空");
        if (!categories.containsKey(num(p, "category_id", 0))) throw new Fail(200, "请选择有效的板块");
        List<String> images = new ArrayList<>();
        if (p.get("images") instanceof List) {
            for (Object o : (List<Object>) p.get("images")) {
                Object url = o instanceof Map ? ((Map<String, Object>) o).get("image_url") : o;
                if (url != null && !url.toString().isEmpty()) images.add(url.toString());
            }
        }
        post.title = title;
        post.content = content;
        post.categoryId = num(p, "category_id", 0);
        post.images = images;
    }

    /** me is null for a reader who isn't logged in. */
    private Object postDetail(User me, Map<String, Object> p) {
        Post post = visiblePost(me, p);
        Map<String, Object> m = card(post, me);
        m.put("is_liked", me != null && likes.stream().anyMatch(l -> l.postId == post.id && l.userId == me.id));
        m.put("has_replied", hasReplied(post, me));
        m.put("images_data", post.images.stream().map(u -> obj("image_url", u)).collect(Collectors.toList()));
        return ok("获取成功", obj("post", m));
    }

    private Object postComments(User me, Map<String, Object> p) {
        Post post = visiblePost(me, p);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId != post.id) continue;
            Map<String, Object> m = obj("id", c.id, "post_id", c.postId, "user_id", c.userId, "content", c.content,
                    "created_at", TIME.format(c.createdAt));
            author(m, users.get(c.userId));
            list.add(m);
        }
        Map<String, Object> data = page(list, p, 20);
        data.put("comments", data.remove("posts"));
        return ok("获取成功", data);
    }

    private Object commentPost(User me, Map<String, Object> p) {
        Post post = post(p);
        if (post.status != 1) throw new Fail(200, "帖子未通过审核，暂不能评论");
        if (banOf(me) != null) throw new Fail(200, "账号已被封禁：" + me.banMessage);
        String content = str(p, "content").trim();
        if (content.isEmpty()) throw new Fail(200, "评论内容不能为空");
        if (content.length() > 1000) throw new Fail(200, "评论不能超过1000个字");
        Comment c = new Comment();
        c.id = ++lastComment;
        c.postId = post.id;
        c.userId = me.id;
        c.content = content;
        c.createdAt = LocalDateTime.now();
        comments.put(c.id, c);
        post.lastActivity = c.createdAt;
        notify(post.userId, me, post, "comment", "收到新评论",
                me.nickname + " 评论了你的帖子《" + post.title + "》：" + content);
        return ok("评论成功", obj("comment_id", c.id));
    }

    private Object likePost(User me, Map<String, Object> p) {
        Post post = post(p);
        if (post.status != 1) throw new Fail(200, "帖子未通过审核，暂不能点赞");
        boolean liked = !likes.removeIf(l -> l.postId == post.id && l.userId == me.id);
        if (liked) {
            likes.add(new Like(me.id, post.id));
            notify(post.userId, me, post, "like", "收到点赞", me.nickname + " 赞了你的帖子《" + post.title + "》");
        }
        return ok(liked ? "点赞成功" : "已取消点赞", obj("is_liked", liked, "like_count", likeCount(post)));
    }

    private Object deletePost(User me, Map<String, Object> p) {
        Post post = post(p);
        if (post.userId != me.id && !isAdmin(me)) throw new Fail(200, "无权删除此帖子");
        posts.remove(post.id);
        comments.values().removeIf(c -> c.postId == post.id);
        likes.removeIf(l -> l.postId == post.id);
        int deleted = 0;
        for (String url : post.images) {
            int at = url.indexOf("/uploads/");
            if (at >= 0 && files.remove(url.substring(at + "/uploads/".length())) != null) deleted++;
        }
        return ok("删除成功", obj("total_images", post.images.size(), "deleted_files", deleted));
    }

    private Object deleteComment(User me, Map<String, Object> p) {
        Comment c = comments.get(num(p, "comment_id", 0));
        if (c == null) throw new Fail(200, "评论不存在");
        Post post = posts.get(c.postId);
        boolean postAuthor = post != null && post.userId == me.id;
        if (c.userId != me.id && !postAuthor && !isAdmin(me)) throw new Fail(200, "无权删除此评论");
        comments.remove(c.id);
        return ok("评论已删除", null);
    }

    private Object getPosts(User viewer, Map<String, Object> p) {
        int category = num(p, "category_id", 0);
        Comparator<Post> order = "created".equals(str(p, "sort"))
                ? Comparator.comparing((Post x) -> x.createdAt)
                : Comparator.comparing((Post x) -> x.lastActivity);
        List<Post> list = posts.values().stream()
                .filter(x -> x.status == 1 && (category == 0 || x.categoryId == category))
                .sorted(order.thenComparing(x -> x.id).reversed())
                .collect(Collectors.toList());
        return ok("获取成功", page(cards(list, viewer), p, 10));
    }

    private Object getTopPosts(User viewer, Map<String, Object> p) {
        int type = num(p, "top_type", 2);
        int category = num(p, "category_id", 0);
        List<Post> list = posts.values().stream()
                .filter(x -> x.status == 1 && x.isTop == type && (type == 2 || x.categoryId == category))
                .sorted(Comparator.comparing((Post x) -> x.createdAt).reversed())
                .collect(Collectors.toList());
        return ok("获取成功", obj("posts", cards(list, viewer)));
    }

    private Object searchPosts(User viewer, Map<String, Object> p) {
        String keyword = str(p, "keyword").trim().toLowerCase();
        if (keyword.isEmpty()) throw new Fail(200, "请输入搜索关键词");
        int category = num(p, "category_id", 0);
        List<Post> list = posts.values().stream()
                .filter(x -> x.status == 1 && (category == 0 || x.categoryId == category))
                .filter(x -> x.title.toLowerCase().contains(keyword)
                        || REPLY_BLOCK.matcher(x.content).replaceAll("").toLowerCase().contains(keyword))
                .sorted(Comparator.comparing((Post x) -> x.createdAt).thenComparing(x -> x.id).reversed())
                .collect(Collectors.toList());
        return ok("搜索完成", page(cards(list, viewer), p, 10));
    }

    private Object userPosts(User me, Map<String, Object> p) {
        int userId = num(p, "user_id", me.id);
        if (!users.containsKey(userId)) throw new Fail(200, "用户不存在");
        boolean all = userId == me.id || isReviewer(me);
        List<Post> list = posts.values().stream()
                .filter(x -> x.userId == userId && (all || x.status == 1))
                .sorted(Comparator.comparing((Post x) -> x.createdAt).thenComparing(x -> x.id).reversed())
                .collect(Collectors.toList());
        return ok("获取成功", page(cards(list, me), p, 10));
    }

    private Object likedPosts(User me, Map<String, Object> p) {
        int userId = num(p, "user_id", me.id);
        List<Post> list = new ArrayList<>();
        for (Like l : likes) {
            Post post = posts.get(l.postId);
            if (l.userId == userId && post != null && post.status == 1) list.add(post);
        }
        Collections.reverse(list);
        return ok("获取成功", page(cards(list, me), p, 10));
    }

    private Object pendingPosts(User me, Map<String, Object> p) {
        if (!isReviewer(me)) throw new Fail(403, "需要审核员权限");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.status != 0) continue;
            Map<String, Object> m = card(post, me);
            m.put("content", post.content);
            m.put("user_registered_days", registeredDays(users.get(post.userId)));
            m.put("need_review", true);
            list.add(m);
        }
        return ok("获取成功", page(list, p, 20));
    }

    private Object review(User me, Map<String, Object> p, boolean approve) {
        if (!isReviewer(me)) throw new Fail(403, "需要审核员权限");
        Post post = post(p);
        if (post.status != 0) throw new Fail(200, "该帖子不在待审核状态");
        if (approve) {
            post.status = 1;
            post.lastActivity = LocalDateTime.now();
            notify(post.userId, me, post, "review", "帖子审核通过", "你的帖子《" + post.title + "》已通过审核");
            return ok("审核通过", null);
        }
        String reason = str(p, "reason").trim();
        if (reason.isEmpty()) throw new Fail(200, "请填写拒绝原因");
        post.status = 2;
        post.rejectReason = reason;
        notify(post.userId, me, post, "review", "帖子未通过审核",
                "你的帖子《" + post.title + "》未通过审核，原因：" + reason);
        return ok("已拒绝该帖子", null);
    }

    /** The operator's pin, which the app doesn't send: is_top 1 pins in the post's category, 2 site-wide, 0 unpins. */
    private Object setTop(User me, Map<String, Object> p) {
        if (!isAdmin(me)) throw new Fail(403, "需要管理员权限");
        Post post = post(p);
        int type = num(p, "is_top", -1);
        if (type < 0 || type > 2) throw new Fail(200, "置顶类型无效");
        post.isTop = type;
        return ok(type == 0 ? "已取消置顶" : "置顶成功", obj("post_id", post.id, "is_top", type));
    }

    /** The operator's ban, which the app doesn't send: user_id, reason, ban_until (yyyy-MM-dd HH:mm:ss; a past time lifts it). */
    private Object banUser(User me, Map<String, Object> p) {
        if (!isAdmin(me)) throw new Fail(403, "需要管理员权限");
        User u = users.get(num(p, "user_id", 0));
        if (u == null) throw new Fail(200, "用户不存在");
        String reason = str(p, "reason").trim();
        if (reason.isEmpty()) throw new Fail(200, "请填写封禁原因");
        try {
            u.banUntil = LocalDateTime.parse(str(p, "ban_until").trim(), TIME);
        } catch (DateTimeParseException e) {
            throw new Fail(200, "解封时间格式应为 yyyy-MM-dd HH:mm:ss");
        }
        u.banMessage = reason + "，解封时间：" + TIME.format(u.banUntil);
        return ok(banOf(u) == null ? "已解除封禁" : "封禁成功", obj("user_id", u.id, "ban_message", u.banMessage));
    }

    private Object notifications(User me, Map<String, Object> p) {
        String type = str(p, "type");
        int limit = Math.max(1, num(p, "limit", 20));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int k = notices.size() - 1; k >= 0 && list.size() < limit; k--) {
            Notice n = notices.get(k);
            if (n.userId != me.id || !(type.isEmpty() || type.equals(n.type))) continue;
            list.add(obj("id", n.id, "type", n.type, "title", n.title, "content", n.content,
                    "created_at", TIME.format(n.createdAt), "is_read", n.read, "post_id", n.postId));
        }
        return ok("获取成功", list);
    }

    // ---------------------------------------------------------------- helpers on the state

    private User newUser(String username, String nickname, String qq, String password) {
        User u = new User();
        u.id = ++lastUser;
        u.username = username;
        u.nickname = nickname;
        u.qq = qq;
        u.createdAt = LocalDateTime.now();
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    private void setPassword(User u, String password) {
        u.salt = hex(randomBytes(16));
        u.hash = hash(u.salt, password);
    }

    private User findUser(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    private static String nickname(String nickname) {
        String n = nickname.trim();
        if (n.length() < 2 || n.length() > 20) throw new Fail(200, "昵称长度应为2-20位");
        return n;
    }

    /** The ban message while the user's ban lasts, else null. */
    private static String banOf(User u) {
        return u.banUntil != null && u.banUntil.isAfter(LocalDateTime.now()) ? u.banMessage : null;
    }

    private static boolean isAdmin(User u) {
        return u.groupId == GROUP_ADMIN;
    }

    private static boolean isReviewer(User u) {
        return u.groupId == GROUP_ADMIN || u.groupId == GROUP_MODERATOR;
    }

    private static long registeredDays(User u) {
        return Duration.between(u.createdAt, LocalDateTime.now()).toDays();
    }

    /** Null when the user may post now, else the reason. */
    private String rateLimit(User me) {
        if (isReviewer(me)) return null;
        LocalDateTime since = LocalDateTime.now().minusMinutes(RATE_MINUTES);
        List<LocalDateTime> recent = posts.values().stream()
                .filter(x -> x.userId == me.id && x.createdAt.isAfter(since))
                .map(x -> x.createdAt).sorted().collect(Collectors.toList());
        if (recent.size() < RATE_POSTS) return null;
        long wait = Duration.between(LocalDateTime.now(), recent.get(0).plusMinutes(RATE_MINUTES)).getSeconds() + 1;
        return "发帖太频繁，" + RATE_MINUTES + "分钟内最多发" + RATE_POSTS + "帖，请" + wait + "秒后再试";
    }

    private Post post(Map<String, Object> p) {
        Post post = posts.get(num(p, "post_id", 0));
        if (post == null) throw new Fail(200, "帖子不存在或已被删除");
        return post;
    }

    /** A post the user may open: approved, or their own, or any for a reviewer; only approved ones without a login. */
    private Post visiblePost(User me, Map<String, Object> p) {
        Post post = post(p);
        if (post.status != 1 && (me == null || post.userId != me.id && !isReviewer(me))) throw new Fail(200, "帖子正在审核中或未通过审核");
        return post;
    }

    private boolean hasReplied(Post post, User u) {
        if (u == null) return false;
        for (Comment c : comments.values()) {
            if (c.postId == post.id && c.userId == u.id) return true;
        }
        return false;
    }

    private long likeCount(Post post) {
        return likes.stream().filter(l -> l.postId == post.id).count();
    }

    private void notify(int userId, User from, Post post, String type, String title, String content) {
        if (userId == from.id && !type.equals("review")) return;
        Notice n = new Notice();
        n.id = ++lastNotice;
        n.userId = userId;
        n.postId = post.id;
        n.type = type;
        n.title = title;
        n.content = content;
        n.createdAt = LocalDateTime.now();
        notices.add(n);
    }

    private List<Map<String, Object>> categoryList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Category c : categories.values()) {
            list.add(obj("id", c.id, "name", c.name, "description", c.description,
                    "logo_url", HOST + "/uploads/category_" + c.id + ".png",
                    "post_count", posts.values().stream().filter(x -> x.categoryId == c.id && x.status == 1).count()));
        }
        return list;
    }

    private Map<String, Object> userMap(User u, boolean own) {
        Map<String, Object> m = obj("user_id", u.id, "id", u.id, "username", u.username, "nickname", u.nickname,
                "qq", u.qq, "group_id", u.groupId, "group_name", GROUPS[u.groupId],
                "is_admin", isAdmin(u), "is_moderator", u.groupId == GROUP_MODERATOR,
                "created_at", TIME.format(u.createdAt));
        if (own) m.put("email", u.email);
        return m;
    }

    private static void author(Map<String, Object> m, User u) {
        m.put("username", u.username);
        m.put("nickname", u.nickname);
        m.put("qq", u.qq);
        m.put("group_name", GROUPS[u.groupId]);
    }

    private List<Map<String, Object>> cards(List<Post> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Post post : list) out.add(card(post, viewer));
        return out;
    }

    /** A post as the lists show it; the reply-visible block is locked unless the viewer wrote, replied or is an admin. */
    private Map<String, Object> card(Post post, User viewer) {
        boolean open = viewer != null && (viewer.id == post.userId || isAdmin(viewer) || hasReplied(post, viewer));
        String content = open ? post.content
                : REPLY_BLOCK.matcher(post.content).replaceAll(Matcher.quoteReplacement(MARK + LOCKED + MARK));
        List<Map<String, Object>> images = new ArrayList<>();
        for (String url : post.images) images.add(obj("image_url", url));
        Map<String, Object> m = obj("id", post.id, "user_id", post.userId, "title", post.title, "content", content,
                "images", ForumJson.write(images), "category_id", post.categoryId,
                "category_name", categories.get(post.categoryId).name, "is_top", post.isTop, "status", post.status,
                "like_count", likeCount(post),
                "comment_count", comments.values().stream().filter(c -> c.postId == post.id).count(),
                "created_at", TIME.format(post.createdAt), "last_activity", TIME.format(post.lastActivity));
        if (post.rejectReason != null) m.put("reject_reason", post.rejectReason);
        author(m, users.get(post.userId));
        return m;
    }

    /** One page of a list: {posts, total, page, limit, has_more}. */
    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, Object> p, int defaultLimit) {
        int page = Math.max(1, num(p, "page", 1));
        int limit = Math.max(1, num(p, "limit", defaultLimit));
        int from = (int) Math.min(all.size(), (long) (page - 1) * limit);
        int to = (int) Math.min(all.size(), (long) from + limit);
        return obj("posts", new ArrayList<>(all.subList(from, to)), "total", all.size(), "page", page,
                "limit", limit, "has_more", to < all.size());
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> ok(String message, Object data) {
        return obj("success", true, "message", message, "data", data);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? "" : v.toString();
    }

    private static int num(Map<String, Object> p, String key, int fallback) {
        Object v = p.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return TIME.format(LocalDateTime.now());
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return hex(sha.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A w×h RGB PNG fading left to right from one colour to another. */
    private static byte[] png(int w, int h, int from, int to) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int a = (from >> shift) & 255;
                    int b = (to >> shift) & 255;
                    raw.write(a + (b - a) * x / Math.max(1, w - 1));
                }
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
