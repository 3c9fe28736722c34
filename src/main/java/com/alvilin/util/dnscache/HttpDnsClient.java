/*
 * Wraps a DefaultHttpClient so HttpDnsGet requests run through it: execute passes each request
 * straight on, and getConnectionManager exposes the wrapped client's manager so callers can shut
 * it down after use.
 */
package com.alvilin.util.dnscache;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs HttpDnsGet requests on the DefaultHttpClient it is given.
 */
public class HttpDnsClient {

    private final DefaultHttpClient mClient;

    public HttpDnsClient(DefaultHttpClient client) {
        mClient = client;
    }

    public HttpResponse execute(HttpDnsGet request) throws IOException {
        return mClient.execute(request);
    }

    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }
}
