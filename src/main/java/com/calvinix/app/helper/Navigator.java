/*
 * A lazily created singleton wraps one OkHttpClient. Its host lookups go through EasyDns, with a
 * 15-second connect timeout and a 20-second read timeout. get runs a blocking request and returns
 * the whole body as text, so it cannot run on Android's main thread.
 */
package com.calvinix.app.helper;

import android.content.Context;

import org.jsoup.HttpStatusException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the site's pages. One client for the whole app, resolving host names through EasyDns.
 */
public class Navigator {
    private static Navigator instance;
    private final OkHttpClient client;

    private Navigator() {
        client = new OkHttpClient.Builder()
                .dns(new EasyDns())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that concurrent first calls still create only one Navigator and one client.
     */
    public static synchronized Navigator getInstance(Context context) {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }

    /**
     * Returns the page body. An answer other than 2xx throws HttpStatusException.
     */
    public String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every path, including when the status
        // exception is thrown.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException("HTTP error fetching URL", response.code(), url);
            }
            ResponseBody body = response.body();
            // string() reads the whole body into memory. A response without a body gives null
            // instead of an exception.
            return body != null ? body.string() : null;
        }
    }
}
