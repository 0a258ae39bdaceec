/*
 * Sends blocking HTTP GET and POST requests through one shared OkHttpClient and returns each
 * response body as a string.
 */
package app.common;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiClient {

    public static OkHttpClient httpClient = new OkHttpClient();

    public static String get(final String url) throws IOException {
        final Request request = new Request.Builder().url(url).build();
        // execute() blocks the calling thread, and the body text comes back whatever the status
        // code; only transport failures raise IOException.
        return httpClient.newCall(request).execute().body().string();
    }

    public static String post(final RequestBody body, final String url) throws IOException {
        final Request request = new Request.Builder().url(url).method("POST", body).build();
        return httpClient.newCall(request).execute().body().string();
    }
}
