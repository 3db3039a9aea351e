/*
 * Runs the client built by TelravioOkHttpClient against a JDK HttpServer on a loopback port. A
 * login route sets an auth cookie, a data route fails once with 401 and then succeeds, and a
 * broken route always answers 500. The tests check that the 401 is retried into a 200 with its
 * body and that a 500 makes the call throw IOException. Either way, every pooled connection must
 * end up idle.
 */
package com.telravio.android.retrofit.tools.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud interceptor against a small local server.
 */
@RunWith(RobolectricTestRunner.class)
public class TelravioOkHttpClientTest {
    private HttpServer server;
    private OkHttpClient client;
    private String url;
    private final AtomicInteger dataCalls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url is built from the picked one below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=abc");
            reply(exchange, 200, "in");
        });
        // Answers 401 the first time (the cookie expired), then 200.
        server.createContext("/data", exchange -> reply(exchange, dataCalls.getAndIncrement() == 0 ? 401 : 200, "data"));
        server.createContext("/broken", exchange -> reply(exchange, 500, "broken"));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The same local base URL is passed for both URL arguments, so both lead to this server.
        client = new TelravioOkHttpClient(RuntimeEnvironment.getApplication(), url, url)
                .getTelravioOkHttpClient(false, false, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void expiredCookieIsRetriedAndAnswered() throws Exception {
        // Logs in first to receive the cookie, and closes the response so its connection goes back
        // to the pool.
        client.newCall(new Request.Builder().url(url + "/login").build()).execute().close();

        try (Response response = client.newCall(new Request.Builder().url(url + "/data").build()).execute()) {
            assertEquals(200, response.code());
            assertEquals("data", response.body().string());
        }
        // All connections idle means neither the 401 response nor the retried one was left open.
        assertEquals(client.connectionPool().connectionCount(), client.connectionPool().idleConnectionCount());
    }

    @Test
    public void failedCloudCallReleasesItsConnection() throws Exception {
        try {
            // A 500 must surface as IOException from execute; reaching fail() means it came back
            // as a normal response instead.
            client.newCall(new Request.Builder().url(url + "/broken").build()).execute().close();
            fail();
        } catch (IOException expected) {
        }
        assertEquals(client.connectionPool().connectionCount(), client.connectionPool().idleConnectionCount());
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Declaring the exact length sends a fixed-length body, so the client knows where the
        // response ends; closing the stream completes the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
