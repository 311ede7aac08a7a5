/*
 * Builds a GET URL for the image-search endpoint stored in the default shared preferences, reads
 * the whole reply as text and pulls each result's URL out of responseData.results. The constructor
 * reads the endpoint once, so a later change to the setting needs a new helper. Network and JSON
 * errors go to the caller. The call blocks, so it belongs off the main thread.
 */
package id.ixmetor.taggr.helpers;

import android.content.Context;
import android.preference.PreferenceManager;

import id.ixmetor.taggr.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the image-search JSON API (endpoint from the GIS_API_URL setting) for image URLs.
 */
public class GoogleImagesApiHelper {
    private String mEndpoint;
    private String mIpAddress;

    public GoogleImagesApiHelper(Context context, String ipAddress) {
        mEndpoint = PreferenceManager.getDefaultSharedPreferences(context).getString(
                Constants.SharedPrefsKey.GIS_API_URL, Constants.AppConfig.DEFAULT_GIS_API_URL);
        mIpAddress = ipAddress;
    }

    /** The URLs of at most count results, in the API's order. */
    public ArrayList<String> getUrls(String query, String imageSize, int count)
            throws JSONException, IOException {
        // Each text value is URL-encoded as UTF-8, and count is appended as rsz. For example,
        // query "abbey road", size "large" and count 8 give q=abbey+road&imgsz=large&rsz=8.
        String request = mEndpoint + "?v=1.0&q=" + URLEncoder.encode(query, "UTF-8") +
                "&imgsz=" + URLEncoder.encode(imageSize, "UTF-8") + "&rsz=" + count +
                "&userip=" + URLEncoder.encode(mIpAddress, "UTF-8");
        String body;
        try (InputStream in = new URL(request).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        JSONArray results = new JSONObject(body).getJSONObject("responseData")
                .getJSONArray("results");
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            // Uses unescapedUrl, falls back to url, and gives "" when a result has neither.
            urls.add(result.optString("unescapedUrl", result.optString("url")));
        }
        return urls;
    }
}
