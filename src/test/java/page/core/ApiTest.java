package page.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import host.Hosts;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private Api api;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        Context context = RuntimeEnvironment.getApplication();
        api = Api.getInstance(context);
    }

    /** Runs call with a success and an error callback, polls the main looper, returns the success value. */
    private <T> T await(Consumer<Consumer<T>> call) throws InterruptedException {
        AtomicReference<Object> box = new AtomicReference<>();
        Object none = new Object();
        box.set(none);
        call.accept(box::set);
        long end = System.currentTimeMillis() + 10_000;
        while (box.get() == none && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer from the backend", box.get() != none);
        @SuppressWarnings("unchecked") T value = (T) box.get();
        return value;
    }

    private static Consumer<String> fail() {
        return msg -> { throw new AssertionError("error callback: " + msg); };
    }

    @Test
    public void marketListsPageAndFilterByCategory() throws Exception {
        List<Api.CategoryItem> cats = await(cb -> api.getFunctionCategories(cb, fail()));
        assertTrue(cats.size() >= 2);

        List<Api.FunctionItem> page1 = await(cb -> api.getFunctionList(0, null, null, 1, 20, cb, fail()));
        List<Api.FunctionItem> page2 = await(cb -> api.getFunctionList(0, null, null, 2, 20, cb, fail()));
        assertEquals(20, page1.size());
        assertTrue(page2.size() > 0 && page2.size() < 20);
        Set<Integer> ids = new HashSet<>();
        for (Api.FunctionItem f : page1) ids.add(f.id);
        for (Api.FunctionItem f : page2) assertTrue("pages overlap", ids.add(f.id));

        Api.CategoryItem cat = cats.get(1);
        List<Api.FunctionItem> inCat = await(cb -> api.getFunctionList(cat.id, null, null, 1, 20, cb, fail()));
        assertFalse(inCat.isEmpty());
        assertTrue(inCat.size() < ids.size());
        for (Api.FunctionItem f : inCat) assertEquals(cat.name, f.categoryName);

        List<Api.AppCategory> appCats = await(cb -> api.fetchCategories(cb, fail()));
        Api.AppCategory appCat = appCats.get(0);
        List<Api.AppItem> apps = await(cb -> api.fetchApps(appCat.id, null, 1, 20, cb, fail()));
        assertFalse(apps.isEmpty());
        for (Api.AppItem a : apps) assertEquals(appCat.name, a.categoryName);
        Collections.shuffle(apps); // AppMarket shuffles each page in place
        assertTrue(Api.resolveUrl(apps.get(0).logo).startsWith("https://"));
    }

    @Test
    public void functionDetailByTokenCarriesLinksToItsFiles() throws Exception {
        List<Api.FunctionItem> list = await(cb -> api.getFunctionList(0, null, null, 1, 20, cb, fail()));
        Api.FunctionItem listed = list.get(3);
        assertTrue("the list carries no links", listed.downloadLinks().isEmpty());

        Api.FunctionItem detail = await(cb -> api.getFunctionDetail(listed.token, cb, fail()));
        assertEquals(listed.id, detail.id);
        assertEquals(listed.title, detail.title);
        assertFalse(detail.fileNames().isEmpty());
        assertFalse(detail.downloadLinks().isEmpty());

        // the first link's archive holds wenjian/<each file name>, what ShichangDetail enables from
        List<String> entries = new ArrayList<>();
        HttpURLConnection conn = (HttpURLConnection) new URL(detail.downloadLinks().get(0)).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        for (String name : detail.fileNames()) assertTrue(entries.contains("wenjian/" + name));

        Api.FunctionItem missing = await(cb -> api.getFunctionDetail("no-such-token", cb, fail()));
        assertNull(missing);
    }

    @Test
    public void unsafeFileNamesAreRefused() {
        assertTrue(Api.isSafeFileName("8c1dbce6684a3088"));
        for (String bad : new String[]{null, "", "..", "../x", "a/b", ".hidden", "a b", "a\\b"}) {
            assertFalse(bad, Api.isSafeFileName(bad));
        }
    }

    @Test
    public void resolveTargetDirKeepsTheTargetInsideTheRoot() {
        String root = "/storage/emulated/10/";
        assertEquals("/storage/emulated/10/Android/data/g/Paks", Api.resolveTargetDir("Android/data/g/Paks", root));
        assertEquals("/storage/emulated/10/Android/data/g/Paks", Api.resolveTargetDir("/Android//data/./g/Paks/", root));
        assertEquals("", Api.resolveTargetDir("../0/Android/data/g/Paks", root));
        assertEquals("", Api.resolveTargetDir("Android/../../0/Android", root));
        assertEquals("", Api.resolveTargetDir("", root));
    }

    @Test
    public void unreachableBackendReachesTheErrorCallback() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String saved = Api.baseUrl;
        Api.baseUrl = "http://127.0.0.1:" + port + "/api/";
        try {
            AtomicReference<Object> got = new AtomicReference<>();
            String error = await(err -> api.getFunctionCategories(got::set, err));
            assertNotNull(error);
            assertNull("success callback ran", got.get());
        } finally {
            Api.baseUrl = saved;
        }
    }
}
