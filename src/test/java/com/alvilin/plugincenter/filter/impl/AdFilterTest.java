/*
 * Tests AdFilter against a local HttpServer that serves fixed playlists, a page, zero-filled
 * bodies and two online-param documents. Each test first loads params through OnlineParamsLoader.
 * Then check builds a fresh filter, sets its extras, checks one URL and waits for the listener's
 * answer. mRequests counts hits, so a test can assert that nothing was fetched.
 */
package com.alvilin.plugincenter.filter.impl;

import static org.junit.Assert.assertEquals;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {

    /**
     * Source JSON with duration 600, the case most tests use.
     */
    private static final String P600 = "{\"duration\":600}";
    private static final int MIB = 1024 * 1024;

    private HttpServer mServer;
    /**
     * Every handler increments it on every path, param loads included, so tests reset it before
     * the traffic they count.
     */
    private final AtomicInteger mRequests = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free loopback port, and url() reads it back.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Two segments totalling 15 seconds, against 130 seconds in long.m3u8; live.m3u8 has no
        // #EXT-X-ENDLIST.
        serve("/short.m3u8", "#EXTM3U\n#EXTINF:10.0,\n0.ts\n#EXTINF:5,\n1.ts\n#EXT-X-ENDLIST\n".getBytes());
        serve("/long.m3u8", "#EXTM3U\n#EXTINF:65.0,\n0.ts\n#EXTINF:65,\n1.ts\n#EXT-X-ENDLIST\n".getBytes());
        serve("/live.m3u8", "#EXTM3U\n#EXTINF:10.0,\n0.ts\n".getBytes());
        serve("/page.html", "<html></html>".getBytes());
        serve("/1m", new byte[MIB]);
        serve("/10m", new byte[10 * MIB]);
        serve("/ads0", "{\"enable_advertising\":0}".getBytes());
        serve("/ads1", "{\"enable_advertising\":1}".getBytes());
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void adsOffRejectsShortPlaylistOfLongProgram() throws Exception {
        OnlineParamsLoader.load(url("/ads0"));
        // With advertising at 0 and a 600 source, the 15-second playlist is expected to be refused
        // and the 130-second one to pass.
        assertEquals(false, check(P600, false, false, url("/short.m3u8")));
        assertEquals(true, check(P600, false, false, url("/long.m3u8")));
    }

    @Test
    public void passesWithoutRequest() throws Exception {
        OnlineParamsLoader.load(url("/ads0"));
        mRequests.set(0);
        // Cases expected to pass: no source, an empty URL, a URL containing the source's qq_vid,
        // and a duration of 119.
        assertEquals(true, check(null, false, false, url("/short.m3u8")));
        assertEquals(true, check(P600, false, false, ""));
        assertEquals(true, check("{\"duration\":600,\"qq_vid\":\"v42\"}", false, false, url("/short.m3u8?v42")));
        assertEquals(true, check("{\"duration\":119}", false, false, url("/short.m3u8")));
        OnlineParamsLoader.load(url("/ads1"));
        // Reset again after the second load, so the assert below covers only the check made with
        // advertising at 1.
        mRequests.set(0);
        assertEquals(true, check(P600, false, false, url("/short.m3u8")));
        assertEquals(0, mRequests.get());
    }

    @Test
    public void carouselAndLiveRejectFinitePlaylists() throws Exception {
        OnlineParamsLoader.load(url("/ads1"));
        // Under carousel the finite long playlist and the HTML page are expected to be refused,
        // while under live_program the open-ended live playlist passes.
        assertEquals(false, check(P600, true, false, url("/long.m3u8")));
        assertEquals(true, check(P600, false, true, url("/live.m3u8")));
        assertEquals(false, check(P600, true, false, url("/page.html")));
    }

    @Test
    public void largeBodiesJudgedBySize() throws Exception {
        OnlineParamsLoader.load(url("/ads0"));
        // The same 10 MiB body gets opposite answers depending on live_program; a 1 MiB body is
        // refused for a 600 source but passes for 300.
        assertEquals(false, check(P600, false, true, url("/10m")));
        assertEquals(false, check(P600, false, false, url("/1m")));
        assertEquals(true, check(P600, false, false, url("/10m")));
        assertEquals(true, check("{\"duration\":300}", false, false, url("/1m")));
    }

    @Test
    public void weboxForcesCheck() throws Exception {
        OnlineParamsLoader.load(url("/ads1"));
        // Makes BasicMediaPlayer.isWeboxDevice report true, since the lowercased model contains
        // "webox"; the short playlist is expected to be refused even with advertising at 1.
        ShadowBuild.setModel("WeBox A1");
        assertEquals(false, check(P600, false, false, url("/short.m3u8")));
    }

    @Test
    public void failuresLetUrlThrough() throws Exception {
        // Binding to port 0 and closing at once leaves a loopback port with nothing listening, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/short.m3u8";
        OnlineParamsLoader.load(url("/ads0"));
        // This load fails, so the ads0 params loaded just before stay in effect.
        OnlineParamsLoader.load(refused);
        assertEquals(false, check(P600, false, false, url("/short.m3u8")));
        // An unreachable URL is expected to be let through.
        assertEquals(true, check(P600, false, false, refused));
    }

    private void serve(String path, final byte[] body) {
        mServer.createContext(path, exchange -> {
            mRequests.incrementAndGet();
            // The length sent matches the body, so the response has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // the filter closed the connection without reading the body
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private Boolean check(String source, boolean carousel, boolean live, String url) throws Exception {
        final BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
        AdFilter filter = new AdFilter(RuntimeEnvironment.getApplication());
        // Each answer goes onto a one-slot queue, so a second callback for the same check would
        // throw.
        filter.setOnFilterListener((checked, canPlay) -> answers.add(canPlay));
        if (source != null) {
            filter.setJsonExtra("source", new JSONObject(source));
        }
        filter.setBooleanExtra("carousel", carousel);
        filter.setBooleanExtra("live_program", live);
        filter.checkUrl(url);
        // Gives null if no answer arrives within 10 seconds, and the caller's assertEquals then
        // fails.
        return answers.poll(10, TimeUnit.SECONDS);
    }
}
