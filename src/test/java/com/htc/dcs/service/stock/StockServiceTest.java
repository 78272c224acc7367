/*
 * Runs StockService inside Robolectric against a local HttpServer that answers POST /dgw with a
 * canned XML body for each query type. Each test fills answers, and the server picks the body by
 * the request's type attribute. The tests schedule queries through the IStockService binder and
 * read the single result Bundle from an Answer callback. The recorded request bodies show what the
 * service sent and how many requests it made. answerCode, the hold latch and the stock.server
 * property let a test force HTTP errors, stall a request or point the service at a dead port.
 */
package com.htc.dcs.service.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.htc.dcs.service.stock.StockService.PARAM;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StockServiceTest {
    /**
     * Fixtures hold one quote, one symbol match and a two-point chart. They include
     * newline-and-space text between elements, so these tests also cover whitespace in the XML the
     * service parses.
     */
    private static final String QUOTES = "<response><result type=\"getquotes\"><list count=\"1\"><quote>\n  "
            + "<name>Acme Corporation</name>\n  <symbol>acme</symbol><exchange>NYSE</exchange>"
            + "<timestamp>100</timestamp><price>44.6</price><change>1.2</change><changepercent>2.76</changepercent>"
            + "<open>43.4</open><high>44.8</high><low>43.3</low><volume>1720000</volume></quote></list></result></response>";
    private static final String SYMBOLS = "<response><result type=\"getsymbol\"><list count=\"1\"><quote>"
            + "<name>Acme Corporation</name><symbol>acme</symbol><exchange>NYSE</exchange></quote></list></result></response>";
    private static final String CHART = "<response><result type=\"getchart\"><meta>\n  <symbol>acme</symbol>"
            + "<marketopen>10</marketopen><marketclose>20</marketclose><gmtoffset>-18000</gmtoffset></meta>"
            + "<list count=\"2\"><point timestamp=\"1\" open=\"1.5\" high=\"2.5\" low=\"1.0\" close=\"2.0\" volume=\"7\"/>"
            + "<point timestamp=\"2\" open=\"2.0\" high=\"3.5\" low=\"2.0\" close=\"3.0\" volume=\"8\"/></list></result></response>";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the test server answers for each query type, and the request bodies it got. */
    private final Map<String, String> answers = new HashMap<String, String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Tests write answerCode and hold on the test thread, and the server's handler thread reads
     * them, hence volatile.
     */
    private volatile int answerCode = 200;
    /**
     * A count of 0 lets the handler answer at once. A test that swaps in a latch of 1 keeps the
     * request in flight until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private ServiceController<StockService> controller;
    private IStockService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and the real one is read back for stock.server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/dgw", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Extracts the type attribute from the request body. A body containing
            // type="getquotes" gives "getquotes". When nothing matches, the whole body is the key,
            // the lookup misses and the answer is empty.
            String answer = answers.getOrDefault(request.replaceAll("(?s).*type=\"(\\w+)\".*", "$1"), "");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answerCode, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The property must be set before any request is made. statusRules changes it mid-test and
        // the next request follows it.
        System.setProperty("stock.server", "localhost:" + server.getAddress().getPort());
        controller = Robolectric.buildService(StockService.class).create();
        service = IStockService.Stub.asInterface(
                controller.get().onBind(new Intent("com.htc.dcs.service.stock.BIND_SERVICE")));
    }

    @After
    public void tearDown() {
        // Releases any handler still parked on hold before the service and the server are stopped.
        hold.countDown();
        controller.destroy();
        server.stop(0);
        System.clearProperty("stock.server");
    }

    /**
     * The fields are name/value pairs. param("getchart","symbol","acme","interval","5d") sets
     * symbol and interval. An odd count throws ArrayIndexOutOfBoundsException. requestTime is
     * fixed at 42 so tests can check that it is echoed back.
     */
    private static Bundle param(String queryType, String... fields) {
        Bundle param = new Bundle();
        param.putString(PARAM.queryType.name(), queryType);
        param.putLong(PARAM.requestTime.name(), 42);
        for (int i = 0; i < fields.length; i += 2) {
            param.putString(fields[i], fields[i + 1]);
        }
        return param;
    }

    private static Bundle quotes(String... symbols) {
        Bundle param = param("getquotes");
        param.putStringArray(PARAM.symbolList.name(), symbols);
        return param;
    }

    private static class Answer extends StockServiceCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        Bundle[] result;

        @Override
        public void receiveDCSResult(String serviceCode, Bundle[] result) {
            this.result = result;
            done.countDown();
        }

        Bundle[] await() throws InterruptedException {
            // Fails the test if no callback arrives within 20 seconds. Otherwise it returns
            // whatever array came, which may be null.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return result;
        }
    }

    /**
     * The key names this request for unscheduleService.
     */
    private Answer schedule(String key, int cache, Bundle param) throws Exception {
        Answer answer = new Answer();
        service.scheduleService(key, "stock", answer, 0, cache, new Bundle[] { param }, 0);
        return answer;
    }

    private Bundle fetch(int cache, Bundle param) throws Exception {
        Bundle[] result = schedule("key", cache, param).await();
        // Every query sends one param bundle and expects exactly one result bundle back.
        assertEquals(1, result.length);
        return result[0];
    }

    @Test
    public void quotesUpdateTheWatchList() throws Exception {
        ContentValues row = new ContentValues();
        row.put("_symbol", "acme");
        app.getContentResolver().insert(StockProvider.QUOTES_URI, row);
        answers.put("getquotes", QUOTES);
        // Only the bind action gets a binder, so an explicit class intent returns null.
        assertNull(controller.get().onBind(new Intent(app, StockService.class)));

        Bundle result = fetch(0, quotes("ACME"));
        assertEquals(1, result.getInt("status"));
        assertEquals(42, result.getLong("requestTime"));
        assertArrayEquals(new String[] { "acme" }, result.getStringArray("quoteSymbol"));
        assertEquals(44.6f, result.getFloatArray("quotePrice")[0], 0f);
        // The symbol is sent as given ("ACME") while the result carries the server's "acme". The
        // watch list row "acme" is still updated with name, price, volume and the same updateTime
        // as the result.
        assertTrue(requests.get(0).contains("<symbol>ACME</symbol>"));

        try (Cursor c = app.getContentResolver().query(StockProvider.QUOTES_URI,
                new String[] { "_name", "_price", "_volume", "_updatetime" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Acme Corporation", c.getString(0));
            assertEquals(44.6f, c.getFloat(1), 0.001f);
            assertEquals(1720000, c.getLong(2));
            assertEquals(result.getLong("updateTime"), c.getLong(3));
        }
    }

    @Test
    public void symbolSearchIsFollowedByItsQuotes() throws Exception {
        answers.put("getsymbol", SYMBOLS);
        answers.put("getquotes", QUOTES);
        // A symbol search that finds matches is followed by a quotes request for them. The result
        // therefore reports resultType getquotes, and two requests reach the server.
        Bundle result = fetch(0, param("getsymbol", "phrase", "corp"));
        assertEquals(1, result.getInt("status"));
        assertEquals("getquotes", result.getString("resultType"));
        assertArrayEquals(new String[] { "acme" }, result.getStringArray("quoteSymbol"));
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).contains("<phrase>corp</phrase>"));
        assertTrue(requests.get(1).contains("<symbol>acme</symbol>"));

        answers.put("getsymbol", "<response><result type=\"getsymbol\"><list count=\"0\"/></result></response>");
        // A search with no matches ends with status 2 and sends no quotes request, so the count
        // goes from 2 to 3, not 4.
        assertEquals(2, fetch(0, param("getsymbol", "phrase", "none")).getInt("status"));
        assertEquals(3, requests.size());
    }

    @Test
    public void chartIsWrittenToTheCache() throws Exception {
        answers.put("getchart", CHART);
        Bundle result = fetch(0, param("getchart", "symbol", "ACME", "interval", "5d"));
        assertEquals(1, result.getInt("status"));
        assertEquals(2, result.getInt("pointCount"));
        assertEquals("acme", result.getString("metaSymbol"));
        assertEquals(10, result.getLong("metaMarketopen"));
        assertArrayEquals(new float[] { 2.0f, 3.0f }, result.getFloatArray("pointClose"), 0f);
        assertArrayEquals(new long[] { 7, 8 }, result.getLongArray("pointVolume"));
        // The expected file length is written as 36 plus 32 per point, so two points give 100
        // bytes. The file name is lowercase although the request said "ACME".
        assertEquals(36 + 2 * 32, app.getFileStreamPath("acme_5d").length());
    }

    @Test
    public void cachedChartIsReadWithoutTheNetwork() throws Exception {
        // The server's meta symbol is uppercase here, yet the cached read must still report
        // "acme".
        answers.put("getchart", CHART.replace("<symbol>acme", "<symbol>ACME"));
        fetch(0, param("getchart", "symbol", "acme", "interval", "1m"));
        // Stopping the server means any network attempt would fail. The cached reads below must
        // therefore come from the file written by the first fetch, whatever the case of the
        // requested symbol.
        server.stop(0);

        Bundle cached = fetch(1, param("getchart", "symbol", "ACME", "interval", "1m"));
        assertEquals(1, cached.getInt("status"));
        assertEquals("acme", cached.getString("metaSymbol"));
        assertEquals(20, cached.getLong("metaMarketclose"));
        assertArrayEquals(new long[] { 1, 2 }, cached.getLongArray("pointTimestamp"));
        assertArrayEquals(new float[] { 1.5f, 2.0f }, cached.getFloatArray("pointOpen"), 0f);

        // With cache 1 and an interval never fetched, the answer is status 2 and no request is
        // sent, so the count stays at 1.
        assertEquals(2, fetch(1, param("getchart", "symbol", "acme", "interval", "1y")).getInt("status"));
        assertEquals(1, requests.size());
    }

    @Test
    public void statusRules() throws Exception {
        // no request can be built
        assertEquals(-3, fetch(0, param("getnews")).getInt("status"));
        // A chart query without an interval cannot be built either, so neither case reaches the
        // server.
        assertEquals(-3, fetch(0, param("getchart", "symbol", "acme")).getInt("status"));
        assertEquals(0, requests.size());

        answers.put("getquotes", QUOTES);
        answerCode = 500;
        assertEquals(-1, fetch(0, quotes("acme")).getInt("status"));
        answerCode = 200;
        // The count says 2 but the list holds one quote. The test pins this mismatch to -1, like
        // the HTTP 500 above, while an unreadable count ("x") below gives -2.
        answers.put("getquotes", QUOTES.replace("count=\"1\"", "count=\"2\""));
        assertEquals(-1, fetch(0, quotes("acme")).getInt("status"));
        answers.put("getquotes", "<response><result type=\"getquotes\"><list count=\"x\">");
        assertEquals(-2, fetch(0, quotes("acme")).getInt("status"));
        answers.put("getquotes", "<response><result type=\"getquotes\"><list count=\"0\"/></result></response>");
        // An empty list gives status 2 and still echoes requestTime 42.
        Bundle empty = fetch(0, quotes("zzz"));
        assertEquals(2, empty.getInt("status"));
        assertEquals(42, empty.getLong("requestTime"));

        int port;
        // Opening and closing a socket yields a port with nothing listening, so the next request
        // fails to connect and must give -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("stock.server", "localhost:" + port);
        assertEquals(-1, fetch(0, quotes("acme")).getInt("status"));
    }

    @Test
    public void unscheduleTakesBackAQueuedRequest() throws Exception {
        answers.put("getquotes", QUOTES);
        // The handler now blocks after recording the body, which keeps "held" in flight. "queued"
        // can only wait behind it, as only one request ever reaches the server.
        hold = new CountDownLatch(1);
        Answer held = schedule("held", 0, quotes("acme"));
        Answer queued = schedule("queued", 0, quotes("glbx"));
        // Waits until the held request has reached the server, so unscheduling hits the queued one
        // and not one that is already running.
        while (requests.isEmpty()) {
            Thread.sleep(10);
        }
        // unscheduleService returns 1 for a key it removed and 0 for a key it does not hold.
        assertEquals(1, service.unscheduleService("queued", "stock"));
        assertEquals(0, service.unscheduleService("unknown", "stock"));
        hold.countDown();

        assertEquals(1, held.await()[0].getInt("status"));
        // The removed request never calls back, and no second request is made.
        assertFalse(queued.done.await(500, TimeUnit.MILLISECONDS));
        assertEquals(1, requests.size());
    }

    @Test
    public void backgroundStopPausesRequestsUntilGo() throws Exception {
        answers.put("getquotes", QUOTES);
        // Idling the main looper delivers the broadcast to the service's receiver before the next
        // call.
        app.sendBroadcast(new Intent("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        // While stopped, a scheduled query is answered with a null result array and nothing is
        // sent to the server.
        assertNull(schedule("key", 0, quotes("acme")).await());
        assertEquals(0, requests.size());

        app.sendBroadcast(new Intent("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetch(0, quotes("acme")).getInt("status"));
    }
}
