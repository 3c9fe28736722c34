/*
 * Decides, for each stream URL, whether it may be played and reports the answer to an
 * OnFilterListener. checkUrl passes most URLs straight through as playable and hands only a narrow
 * set of cases to a background thread. That thread fetches the URL over HTTP with a short-lived
 * client. It judges the response either by its Content-Length or, for small bodies, by parsing it
 * as an m3u8 playlist. The carousel and live flags and the source JSON must be set through the
 * extra setters before checkUrl, and the worker thread reads them too.
 */
package com.alvilin.plugincenter.filter.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.plugincenter.filter.AbstractUrlFilter;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdFilter extends AbstractUrlFilter {

    private static final String TARGET_M3U8 = "#EXTM3U";
    private static final String TARGET_EXTINF = "#EXTINF";
    private static final String TARGET_ENDLIST = "#EXT-X-ENDLIST";
    private static final String TAG = "AdFilter";
    private static final String KEY_ENABLE_ADVERTISING = "enable_advertising";
    /**
     * Byte thresholds for judgeUrl: 10 MiB is 10485760 bytes and 1 MiB is 1048576 bytes.
     */
    private static final int SIZE_10_M = 1024 * 1024 * 10;
    private static final int SIZE_1_M = 1024 * 1024;

    private boolean mIsCarousel;
    private boolean mIsLiveProgram;
    /**
     * Source description set by setJsonExtra("source", ...); its "qq_vid", "qq_cid" and "duration"
     * keys are read here, and while it is null every URL passes.
     */
    private JSONObject mSources;

    private OnFilterListener mListener;

    public AdFilter(Context context) {
        super(context);
    }

    @Override
    public void checkUrl(String url) {
        try {
            // With no listener, nothing is reported for this URL, not even a default.
            if (mListener == null) {
                Log.d(TAG, "you are lost set OnFilterListener ???");
            } else {
                Log.d(TAG, "check url : " + url);
                if (TextUtils.isEmpty(url) || mSources == null) {
                    mListener.onCheckResult(url, true);
                } else {
                    // The default of 1 means that, when the online parameter is absent, this
                    // condition alone never triggers a check; only a value of 0 does.
                    int iIsAdvertisingEnable = OnlineParamsLoader.getInt(KEY_ENABLE_ADVERTISING, 1);
                    boolean needCheckSliceDuration = (iIsAdvertisingEnable == 0);
                    if (BasicMediaPlayer.isWeboxDevice() || needCheckSliceDuration ||
                            mIsCarousel || mIsLiveProgram) {
                        boolean vidEqual;

                        String vid = mSources.optString("qq_vid");
                        String cid = mSources.optString("qq_cid");
                        Log.d(TAG, "cid : " + cid + "   vid : " +
                                "  " + vid);
                        // A URL containing the source's vid is taken as the main content and
                        // passes without any network request.
                        vidEqual = !TextUtils.isEmpty(vid) && url.contains(vid);
                        if (vidEqual) {
                            mListener.onCheckResult(url, true);
                        } else {
                            long total_duration = mSources.optLong("duration", 0);
                            Log.d(TAG, "duration = " + total_duration);
                            // Example: with both flags false and a duration of 90, the URL passes
                            // at once, while a duration of 120 or more starts the async check.
                            if (mIsCarousel || mIsLiveProgram || total_duration >= 120) {
                                checkUrlAsync(url);
                            } else {
                                mListener.onCheckResult(url, true);
                            }
                        }
                    } else {
                        mListener.onCheckResult(url, true);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onCheckResult(url, true);
            }
        }
    }

    /**
     * The listener is called on this new thread, not on the caller's thread, and a new thread is
     * started for every checked URL.
     */
    private void checkUrlAsync(final String url) {
        new Thread() {
            @Override
            public void run() {
                mListener.onCheckResult(url, judgeUrl(url));
            }
        }.start();
    }

    @Override
    public void setOnFilterListener(OnFilterListener listener) {
        mListener = listener;
    }

    @Override
    public void setBooleanExtra(String name, boolean value) {
        if ("carousel".equals(name)) {
            mIsCarousel = value;
        } else if ("live_program".equals(name)) {
            mIsLiveProgram = value;
        }
    }

    @Override
    public void setJsonExtra(String name, JSONObject value) {
        if ("source".equals(name)) {
            mSources = value;
        }
    }

    /**
     * Defaults to playable, so a non-200 status, a zero size or any exception leaves canPlay true.
     * A missing Content-Length makes parseInt("") throw, and an https URL fails because only the
     * http scheme is registered.
     */
    private boolean judgeUrl(String originUrl) {
        boolean canPlay = true;
        HttpDnsClient httpClient = null;
        try {
            httpClient = createHttpClient(10 * 1000);
            HttpResponse response = httpClient.execute(new HttpDnsGet(
                    originUrl.replaceAll("\\|", URLEncoder.encode("|"))));
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                String contentLength = getHeader(response.getHeaders("Content-Length"));
                int size = Integer.parseInt(contentLength);
                Log.d(TAG, "judgeUrl: content length : " + size);
                // A body of 1 MiB or more is not downloaded; the decision rests on the flags and
                // the source duration alone.
                if (size >= SIZE_1_M) {
                    // a whole file on carousel/live, or a short file for a long program, is treated as an ad
                    long total_duration = mSources.optLong("duration", 0);
                    if (mIsCarousel || mIsLiveProgram ||
                            (total_duration >= 600 && size < SIZE_10_M)) {
                        canPlay = false;
                    } else {
                        canPlay = true;
                    }
                } else if (size > 0) {
                    // Only bodies under 1 MiB are read into memory as text.
                    String content = EntityUtils.toString(response.getEntity());
                    canPlay = judgeM3u8(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                try {
                    // Each call builds its own client, so its connection manager is shut down here
                    // to release the sockets.
                    httpClient.getConnectionManager().shutdown();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return canPlay;
    }

    private boolean judgeM3u8(String content) {
        boolean canPlay = true;
        if (!TextUtils.isEmpty(content)) {
            // Content without the #EXTM3U header is not a playlist and is rejected.
            if (!content.contains(TARGET_M3U8)) {
                canPlay = false;
            } else if (mIsCarousel || mIsLiveProgram) {
                // For carousel or live sources, a playlist with an end marker is finite rather
                // than live, so it is rejected.
                if (content.contains(TARGET_ENDLIST)) {
                    canPlay = false;
                }
            } else {
                String[] lines = content.split("\n");
                int total_duration = 0;
                for (String line : lines) {
                    if (!TextUtils.isEmpty(line) && line.startsWith(TARGET_EXTINF)) {
                        try {
                            // Example: "#EXTINF:9.5, title" splits to "#EXTINF:9.5", then to
                            // "9.5", adding 9500 ms. A malformed line is logged and skipped, and
                            // the float result is narrowed into the int sum.
                            total_duration += Float.valueOf(line.split(",\\s*")[0].split(":")[1]) * 1000;
                            if (total_duration >= 120 * 1000) {
                                // Returns as soon as the sum reaches 120000 ms, so long playlists
                                // stop being scanned early.
                                return canPlay;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                Log.d(TAG, "judgeM3u8: total duration : " + total_duration);
                // A playlist under two minutes in total is treated as not playable.
                if (total_duration < 120 * 1000) {
                    canPlay = false;
                }
            }
        }
        return canPlay;
    }

    private String getHeader(Header[] headers) {
        // Returns an empty string when the header is absent, which judgeUrl's parseInt turns into
        // an exception.
        return headers != null && headers.length >= 1 ? headers[0].getValue() : "";
    }

    private HttpParams createHttpParams(int delay) {
        final HttpParams params = new BasicHttpParams();
        // The same delay, 10000 ms from judgeUrl, serves as both the connect and the read timeout.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, delay);
        HttpConnectionParams.setSoTimeout(params, delay);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }

    private HttpDnsClient createHttpClient(int delay) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        final SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));
        final HttpParams httpParams = createHttpParams(delay);
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
        final DefaultHttpClient client = new DefaultHttpClient(ccm, httpParams);
        return new HttpDnsClient(client);
    }

}
