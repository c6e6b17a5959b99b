// Stand-in for the app's outside servers (the forum, the tools backend, the licence server, the cloud drive):
// one local HTTP server on the JDK's own HttpServer, each stand-in adding its paths. Run it alone with
// `mvn -q exec:java -Dexec.mainClass=server.StubServer -Dexec.args=PORT`, or in-process from the tests
// and the start command (host.Hosts), which point every host the app names at it.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {

    private StubServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        LicenceServer.install(http);
        ToolsBackend.install(http);
        ForumServer.install(http);
        CloudDrive.install(http);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stand-in servers at http://127.0.0.1:" + http.getAddress().getPort());
    }
}
