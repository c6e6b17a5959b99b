// Stand-in for the tools app's backend (page.core.Api, https://api.tools.example/api/): features, function market, app market, help articles, app config, and the images and files they link to.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every reply is the envelope {"success": bool, "message": string, "data": …}; all paths are GET:
 * <pre>
 * /api/feature?key=K                 data {key, enabled, target_dir, file_name} or null
 * /api/function/categories           data [{id, name}]
 * /api/function/list?category_id=C&amp;page=P&amp;size=S
 *                                    data [function without links and tutorials]   (C = 0: all)
 * /api/function/detail?token=T       data {id, token, title, description, tags, category_id, category_name,
 *                                    access_type, status, cover_image, file_name, target_dir,
 *                                    link1, link2, link3, text_tutorial, video_tutorial} or null
 * /api/app/categories                data [{id, name}]
 * /api/app/list?category_id=C&amp;page=P&amp;size=S
 *                                    data [{id, name, logo, version_name, category_id, category_name,
 *                                    access_type, intro, preview_folder, package_name, download_url}]
 * /api/articles                      data [{id, status, title, publish_time, web_url}]
 * /api/app/config                    data {latest_version, min_version, download_url, maintenance, maintenance_message}
 * /api/img/NAME.png                  a solid-colour PNG (function covers, app logos)
 * /api/files/TOKEN_N.zip             a function's archive N: 1 holds wenjian/&lt;files&gt;, 2 holds beifen/&lt;files&gt;
 * /api/files/PACKAGE.apk             an app's package (a zip with its manifest line)
 * </pre>
 * The data lives in the lists below, made by {@link #seed()} at class load; links use the app's
 * own placeholder host {@link #BASE}, which the test/start host sends here, except the share
 * links and preview folders kept on the cloud drive ({@link CloudDrive}). Target dirs are
 * relative to the Android user root.
 */
public final class ToolsBackend {

    /** The app's base URL for this backend (page.core.Api). */
    static final String BASE = "https://api.tools.example/api/";
    /** The game's data dir and its Paks dir, relative to the user root (/storage/emulated/&lt;id&gt;/). */
    static final String GAME_DIR = "Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra";
    static final String PAKS_DIR = GAME_DIR + "/Saved/Paks";

    static final List<Map<String, Object>> features = new ArrayList<>();
    static final List<Map<String, Object>> functionCategories = new ArrayList<>();
    static final List<Map<String, Object>> functions = new ArrayList<>();
    static final List<Map<String, Object>> appCategories = new ArrayList<>();
    static final List<Map<String, Object>> apps = new ArrayList<>();
    static final List<Map<String, Object>> articles = new ArrayList<>();
    static final Map<String, Object> appConfig = new LinkedHashMap<>();

    static {
        seed();
    }

    private ToolsBackend() {
    }

    public static void install(HttpServer http) {
        http.createContext("/api/", ToolsBackend::handle);
    }

    /** Changes one value of the app config served (latest_version, min_version, maintenance, …); tests set it. */
    public static void setAppConfig(String key, Object value) {
        appConfig.put(key, value);
    }

    // ==================== 数据 ====================

    private static void seed() {
        features.add(map("key", "pbgj", "enabled", 1, "target_dir", PAKS_DIR,
                "file_name", "fov_limit.pak,fov_limit_ext.pak"));

        String[] fnCats = {"画质优化", "界面美化", "音效替换", "字体图标"};
        String[][] fnNames = {
                {"高清贴图包", "阴影增强", "远景细节", "水面反射", "植被精简", "光照柔化", "夜景提亮", "雾效去除"},
                {"简洁大厅", "透明背包", "清爽准星", "小地图放大", "极简设置页", "护眼配色", "战绩卡片美化"},
                {"脚步音效增强", "枪声替换", "载具音效", "大厅音乐关闭", "语音提示替换", "环境音降噪", "击倒音效"},
                {"圆体字库", "粗体字库", "图标高清化", "按键图标替换", "伤害数字美化", "名字描边"},
        };
        String[] access = {"free", "normal", "vip", "super", "supreme"};
        int id = 0;
        for (int c = 0; c < fnCats.length; c++) {
            functionCategories.add(map("id", c + 1, "name", fnCats[c]));
            for (String name : fnNames[c]) {
                id++;
                String token = UUID.nameUUIDFromBytes(("function-" + id).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "").substring(0, 16);
                String files = id % 3 == 0 ? "mod_" + id + ".pak" : "mod_" + id + ".pak,mod_" + id + "_res.pak";
                functions.add(map("id", id, "token", token, "title", name,
                        "description", name + "：替换游戏内对应资源，开启后重进游戏生效，关闭即恢复原样。",
                        "tags", fnCats[c].substring(0, 2) + "," + (id % 2 == 0 ? "稳定" : "推荐"),
                        "category_id", c + 1, "category_name", fnCats[c],
                        "access_type", access[id % access.length], "status", 1,
                        "cover_image", "img/fn_" + id + ".png", "file_name", files, "target_dir", PAKS_DIR,
                        // 每四项中的一项（id 1、5、9…）文件放在云盘上，link1 是云盘分享链接
                        "link1", id % 4 == 1 ? CloudDrive.shareArchive(token + "_1.zip", "wenjian/", files, token)
                                : BASE + "files/" + token + "_1.zip",
                        // 偶数项另有一份原版文件（beifen），供“恢复原版”
                        "link2", id % 2 == 0 ? BASE + "files/" + token + "_2.zip" : "",
                        "link3", "",
                        "text_tutorial", "1. 点击「下载」获取文件\n2. 关闭游戏后点击「操作」→「开启」\n3. 不需要时点击「关闭」或「恢复原版」",
                        "video_tutorial", "https://help.example/video.php?id=" + id));
            }
        }

        String[] appCats = {"实用工具", "游戏助手", "系统增强"};
        String[][] appNames = {
                {"极简文件管理", "截图标注", "二维码工具", "剪贴板助手", "批量重命名", "存储分析", "屏幕取色", "计算器Pro", "单位换算"},
                {"帧率显示", "游戏录屏", "语音变声", "战绩查询", "按键映射", "游戏加速", "游戏免打扰", "画质检测"},
                {"权限管理", "应用冻结", "自动任务", "通知过滤", "电池统计", "网络监测", "分身管理", "开机自启管理"},
        };
        int appId = 0;
        for (int c = 0; c < appCats.length; c++) {
            appCategories.add(map("id", c + 1, "name", appCats[c]));
            for (String name : appNames[c]) {
                appId++;
                String pkg = "com.tools.example.app" + appId;
                String version = "1." + (appId % 4) + "." + appId;
                apps.add(map("id", appId, "name", name, "logo", "img/app_" + appId + ".png",
                        "version_name", version,
                        "category_id", c + 1, "category_name", appCats[c],
                        "access_type", access[appId % access.length],
                        "intro", name + "：轻量、无广告，适配 Android 7.0 及以上。",
                        // 单数 id 的应用有云盘预览文件夹（截图 + 安装包）
                        "preview_folder", appId % 2 == 1 ? CloudDrive.appFolder(pkg, version) : "", "package_name", pkg,
                        "download_url", BASE + "files/" + pkg + ".apk"));
            }
        }

        String[] titles = {"新手必读：如何授权 Shizuku", "功能市场使用说明", "资源修复教程", "多用户（分身）设置",
                "常见问题汇总", "卡密激活说明（草稿）"};
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        long now = System.currentTimeMillis();
        for (int i = 0; i < titles.length; i++) {
            articles.add(map("id", i + 1, "status", i == titles.length - 1 ? 0 : 1, "title", titles[i],
                    "publish_time", fmt.format(new Date(now - (long) (i + 1) * 86_400_000L)),
                    "web_url", i == 0 ? "https://help.example/shizuku.html" : ""));
        }

        // each of these may be given at start as a system property of the same name (-Dmin_version=2.0.0)
        appConfig.put("latest_version", System.getProperty("latest_version", "1.0.0"));
        appConfig.put("min_version", System.getProperty("min_version", "1.0.0"));
        appConfig.put("download_url", BASE + "files/com.yu.xiao.man.apk");
        appConfig.put("maintenance", Boolean.parseBoolean(System.getProperty("maintenance", "false")));
        appConfig.put("maintenance_message", System.getProperty("maintenance_message", ""));
    }

    // ==================== 请求 ====================

    private static void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!"GET".equals(ex.getRequestMethod())) {
            reply(ex, 405, false, "请求方式错误", null);
        } else if (path.equals("/api/feature")) {
            reply(ex, 200, true, "", find(features, "key", q.get("key")));
        } else if (path.equals("/api/function/categories")) {
            reply(ex, 200, true, "", functionCategories);
        } else if (path.equals("/api/function/list")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> f : filter(functions, q)) {
                Map<String, Object> brief = new LinkedHashMap<>(f);
                for (String k : new String[]{"link1", "link2", "link3", "text_tutorial", "video_tutorial"}) brief.remove(k);
                list.add(brief);
            }
            reply(ex, 200, true, "", list);
        } else if (path.equals("/api/function/detail")) {
            reply(ex, 200, true, "", find(functions, "token", q.get("token")));
        } else if (path.equals("/api/app/categories")) {
            reply(ex, 200, true, "", appCategories);
        } else if (path.equals("/api/app/list")) {
            reply(ex, 200, true, "", filter(apps, q));
        } else if (path.equals("/api/articles")) {
            reply(ex, 200, true, "", articles);
        } else if (path.equals("/api/app/config")) {
            reply(ex, 200, true, "", appConfig);
        } else if (path.startsWith("/api/img/") && path.endsWith(".png")) {
            String name = path.substring("/api/img/".length(), path.length() - 4);
            if (find(functions, "cover_image", "img/" + name + ".png") == null
                    && find(apps, "logo", "img/" + name + ".png") == null) {
                reply(ex, 404, false, "图片不存在", null);
            } else {
                send(ex, 200, "image/png", png(name.hashCode() | 0xFF000000));
            }
        } else if (path.startsWith("/api/files/") && path.endsWith(".zip")) {
            String name = path.substring("/api/files/".length(), path.length() - 4);
            int cut = name.lastIndexOf('_');
            Map<String, Object> f = cut < 0 ? null : find(functions, "token", name.substring(0, cut));
            String part = cut < 0 ? "" : name.substring(cut + 1);
            if (f == null || !(part.equals("1") || (part.equals("2") && !"".equals(f.get("link2"))))) {
                reply(ex, 404, false, "文件不存在", null);
            } else {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                String folder = part.equals("1") ? "wenjian/" : "beifen/";
                for (String file : ((String) f.get("file_name")).split(",")) {
                    entries.put(folder + file, (folder + file + " of " + f.get("token") + "\n").getBytes(StandardCharsets.UTF_8));
                }
                send(ex, 200, "application/zip", zip(entries));
            }
        } else if (path.startsWith("/api/files/") && path.endsWith(".apk")) {
            String pkg = path.substring("/api/files/".length(), path.length() - 4);
            Map<String, Object> app = find(apps, "package_name", pkg);
            String version = app != null ? (String) app.get("version_name")
                    : pkg.equals("com.yu.xiao.man") ? (String) appConfig.get("latest_version") : null;
            if (version == null) {
                reply(ex, 404, false, "文件不存在", null);
            } else {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                entries.put("AndroidManifest.xml", ("package=" + pkg + " versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
                send(ex, 200, "application/vnd.android.package-archive", zip(entries));
            }
        } else {
            reply(ex, 404, false, "接口不存在", null);
        }
    }

    /** Category filter (0 = all), then the 1-based page of the given size. */
    private static List<Map<String, Object>> filter(List<Map<String, Object>> items, Map<String, String> q) {
        int category = intOf(q.get("category_id"), 0);
        int page = Math.max(1, intOf(q.get("page"), 1));
        int size = Math.max(1, intOf(q.get("size"), 20));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (category != 0 && !item.get("category_id").equals(category)) continue;
            hits.add(item);
        }
        int from = Math.min(hits.size(), (page - 1) * size);
        return new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + size)));
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        if (value == null) return null;
        for (Map<String, Object> item : items) {
            if (value.equals(item.get(key))) return item;
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int intOf(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ==================== 输出 ====================

    private static void reply(HttpExchange ex, int status, boolean success, String message, Object data) throws IOException {
        Map<String, Object> env = map("success", success, "message", message, "data", data);
        send(ex, status, "application/json; charset=utf-8", json(env).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean || v instanceof Number) return v.toString();
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(o));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A 64×64 PNG of one colour (ARGB, alpha ignored). */
    static byte[] png(int argb) throws IOException {
        int w = 64, h = 64;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (argb >> 16);
                raw[p++] = (byte) (argb >> 8);
                raw[p++] = (byte) argb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
