package com.alvilin.base.setting;

import android.util.Log;

import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The app's online parameters, one JSON object fetched from the server and kept for all readers.
 */
public class OnlineParamsLoader {

    private static final String TAG = "OnlineParamsLoader";

    /**
     * volatile so params stored by load on one thread are seen by getInt on others; the object is
     * only ever replaced whole.
     */
    private static volatile JSONObject sParams;

    /**
     * Returns the loaded value of key, or defValue when nothing is loaded or the key is absent.
     */
    public static int getInt(String key, int defValue) {
        // Read the field once, so the null check and the lookup use the same object even if load
        // replaces it in between.
        JSONObject params = sParams;
        return params == null ? defValue : params.optInt(key, defValue);
    }

    /**
     * Fetches the params from url and keeps them; a failed fetch keeps what was loaded before.
     */
    public static void load(String url) {
        HttpDnsClient client = new HttpDnsClient(new DefaultHttpClient());
        try {
            HttpResponse response = client.execute(new HttpDnsGet(url));
            if (response.getStatusLine().getStatusCode() == 200) {
                // Only a 200 reply replaces the params; a body that is not a JSON object throws
                // and keeps the old ones.
                sParams = new JSONObject(EntityUtils.toString(response.getEntity()));
            } else {
                Log.w(TAG, "load " + url + " : " + response.getStatusLine());
            }
        } catch (Exception e) {
            Log.w(TAG, "load " + url + " failed", e);
        } finally {
            // In finally so the new client's connections are released on every path.
            client.getConnectionManager().shutdown();
        }
    }
}
