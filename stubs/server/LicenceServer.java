// Stand-in for the licence (card-key, 卡密) server that vip.VipAccount asks under /card/: it refuses every key and every re-verification.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * POST /card/login and POST /card/verify, each with a JSON body {"card_key": …}. No key is ever
 * valid here: the reply is always {"success": false, "message": …}, so nothing behind the card-key
 * check opens. It counts the requests it has answered.
 */
public final class LicenceServer {

    private static final AtomicInteger requests = new AtomicInteger();

    private LicenceServer() {
    }

    public static void install(HttpServer http) {
        http.createContext("/card/", LicenceServer::handle);
    }

    /** Requests answered on /card/ since this JVM started. */
    public static int requests() {
        return requests.get();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "请求方式错误");
        } else if (path.equals("/card/login")) {
            reply(ex, 200, "卡密无效或已过期");
        } else if (path.equals("/card/verify")) {
            reply(ex, 200, "卡密验证失败，请重新登录");
        } else {
            reply(ex, 404, "接口不存在");
        }
    }

    private static void reply(HttpExchange ex, int status, String message) throws IOException {
        String json = "{\"success\":false,\"message\":\"" + message + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
