package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import server.StubServer;

/**
 * The host's network: every http and https host the app names is answered by the stand-in servers
 * (stubs/server). The one setting is the system property {@code stub.server}, the stand-ins' address;
 * without it they are started in this JVM on a free loopback port.
 */
public final class Hosts {

    private static String base;

    private Hosts() {
    }

    public static synchronized String start() throws IOException {
        if (base != null) return base;
        String address = System.getProperty("stub.server");
        if (address == null) {
            HttpServer http = StubServer.start(0);
            address = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        // made before the factory is installed, so they keep the JDK's own handlers
        final URL stub = new URL(address + "/");
        final URL plainHttp = new URL("http://localhost/");
        final URL plainHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return target(url).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return target(url).openConnection(proxy);
                }

                private URL target(URL url) throws IOException {
                    String host = url.getHost();
                    if (host.equals("127.0.0.1") || host.equals("localhost")) {
                        return new URL(url.getProtocol().equals("https") ? plainHttps : plainHttp, url.toString());
                    }
                    return new URL(stub, url.getFile());
                }
            };
        });
        base = address;
        return base;
    }
}
