package com.alvilin.util.dnscache;

import org.apache.http.client.methods.HttpGet;

/**
 * A GET request run through HttpDnsClient.
 */
public class HttpDnsGet extends HttpGet {

    public HttpDnsGet(String uri) {
        // HttpGet throws IllegalArgumentException for a uri that does not parse.
        super(uri);
    }
}
