package com.quadavan.privilege;

import android.os.Looper;

import com.quadavan.privilege.common.utils.URLs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: a local server that plays the app API and the login backend, waiting for
 * answers that reach the main thread, and a reset of the app's process-wide singletons between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private HttpServer server;
    /** Each request's path and parameters (query and form body), in order. */
    protected final List<Map<String, String>> requests = new ArrayList<>();

    /** Answers path with the JSON that answer makes from the request's parameters; points URLs here. */
    protected void serve(String path, Function<Map<String, String>, String> answer) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            String host = "127.0.0.1:" + server.getAddress().getPort();
            URLs.HOST = host;
            URLs.API_URL = "http://" + host + "/";
            URLs.VERIFY_TOKEN = "http://" + host + "/api/verify_token";
            URLs.ACTIVE_USER = "http://" + host + "/api/active_user";
        }
        server.createContext(path, exchange -> {
            Map<String, String> params = new HashMap<>();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String query = exchange.getRequestURI().getRawQuery();
            for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
            params.put("path", exchange.getRequestURI().getPath());
            synchronized (requests) {
                requests.add(params);
            }
            byte[] bytes = answer.apply(params).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Runs the main looper until condition holds, for answers that come from other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @After
    public void resetProcess() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // The next test's application creates these again, as a new process would.
        setStatic(com.quadavan.privilege.login.LoginController.class, "sInstance", null);
        setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        setStatic(com.quadavan.privilege.feedback.db.TasksManagerDBController.class, "openHelper", null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
