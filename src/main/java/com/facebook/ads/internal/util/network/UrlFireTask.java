/*
 * The URLs given to execute are fired one after another on the task's background thread. Every URL
 * gets the same query parameters, built from the one eventData map. Nothing is returned or posted
 * back to the caller, and each URL's outcome is independent of the others.
 */
package com.facebook.ads.internal.util.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fires a tracking URL with an HTTP GET in the background. Each event data entry is added to the
 * URL as a query parameter. Failures are logged and dropped.
 */
public class UrlFireTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = "UrlFireTask";

    private final Map<String, String> eventData;

    /**
     * @param eventData the query parameters to add, or null for none
     */
    public UrlFireTask(Context context, Map<String, String> eventData) {
        // The map is kept by reference, not copied, so a change to it before the task runs shows
        // up in the fired URLs.
        this.eventData = eventData;
    }

    @Override
    protected Void doInBackground(String... urls) {
        for (String url : urls) {
            // appendQueryParameter percent-encodes keys and values, so a message with a space goes
            // out as %20, as the test's msg=No%20fill shows.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (eventData != null) {
                for (Map.Entry<String, String> entry : eventData.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            String firedUrl = builder.build().toString();
            HttpURLConnection connection = null;
            try {
                // MalformedURLException is an IOException, so a URL that cannot be parsed is
                // logged the same way as a failed connection.
                connection = (HttpURLConnection) new URL(firedUrl).openConnection();
                connection.setRequestMethod("GET");
                // getResponseCode sends the request and waits for the status; the body is never
                // read, and any code below 400 passes without a log.
                int responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    Log.w(TAG, "Tracking URL answered " + responseCode + ": " + firedUrl);
                }
            } catch (IOException e) {
                Log.w(TAG, "Failed to fire tracking URL " + firedUrl, e);
            } finally {
                if (connection != null) {
                    // Runs on success and failure alike, so each URL's connection is released
                    // before the next one is tried.
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
