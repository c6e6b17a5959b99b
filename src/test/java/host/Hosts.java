package host;

import android.content.Context;
import android.util.DisplayMetrics;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import rikka.shizuku.Shizuku;
import server.StubServer;
import shizuku.ShellService;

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

    /**
     * The device's Shizuku service: hands the stand-in (stubs/shizuku/ShellService) to the Shizuku
     * API the way the real service's binder arrives, with the screen's size as the physical size
     * wm reports. The device storage /storage/emulated is the folder of the system property
     * {@code shizuku.root} (else a temp folder); the game's folders of user 0 (Saved/SaveGames,
     * Paks, Logs) are made in it. Each call hands in a fresh service, whose permission is not
     * granted until the app requests it.
     */
    public static ShellService shizuku(Context context) throws IOException {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        ShellService service = new ShellService(screen.widthPixels + "x" + screen.heightPixels);
        File saved = new File(ShellService.ROOT,
                "0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved");
        for (String folder : new String[]{"SaveGames", "Paks", "Logs"}) new File(saved, folder).mkdirs();
        Shizuku.onBinderReceived(service, context.getPackageName());
        return service;
    }

    /** FileProvider keeps each authority's folders for the whole JVM, while Robolectric gives every test new ones. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
