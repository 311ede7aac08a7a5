/*
 * Builds an album.getInfo request for the endpoint stored in the default shared preferences, reads
 * the JSON reply and collects the album's image URLs in a fixed size order. The constructor reads
 * the endpoint once. Network and JSON errors go to the caller, and the call blocks the calling
 * thread.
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
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Last.fm's album.getInfo (endpoint from the LFM_API_URL setting) for an album's images.
 */
public class LastFmApiHelper {
    /**
     * Size names in output order. A size missing from the reply adds nothing.
     */
    private static final List<String> SIZES =
            Arrays.asList("small", "medium", "large", "extralarge", "mega");

    private String mEndpoint;
    private String mApiKey;

    public LastFmApiHelper(Context context, String apiKey) {
        mEndpoint = PreferenceManager.getDefaultSharedPreferences(context).getString(
                Constants.SharedPrefsKey.LFM_API_URL, Constants.AppConfig.DEFAULT_LFM_API_URL);
        mApiKey = apiKey;
    }

    /** The album's image URLs from smallest to largest; empty for an unknown album. */
    public ArrayList<String> getAlbumArtUrls(String artist, String album, boolean autocorrect)
            throws JSONException, IOException {
        // autocorrect travels as 1 or 0. For example, artist "Queen", album "Jazz" and autocorrect
        // true end in &artist=Queen&album=Jazz&autocorrect=1&format=json.
        String request = mEndpoint + "?method=album.getinfo&api_key=" +
                URLEncoder.encode(mApiKey, "UTF-8") + "&artist=" + URLEncoder.encode(artist, "UTF-8") +
                "&album=" + URLEncoder.encode(album, "UTF-8") + "&autocorrect=" +
                (autocorrect ? 1 : 0) + "&format=json";
        String body;
        try (InputStream in = new URL(request).openStream()) {
            body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        ArrayList<String> urls = new ArrayList<>();
        // A reply without an album object, such as an error reply, makes optJSONObject return
        // null, so the method returns an empty list instead of throwing.
        JSONObject info = new JSONObject(body).optJSONObject("album");
        if (info == null)
            return urls;
        JSONArray images = info.getJSONArray("image");
        // The outer loop walks the sizes and the inner loop the images. For images listed as
        // large, small and mega, the result is small, large, mega. Images with empty #text are
        // dropped, and an album object with no image array throws.
        for (String size : SIZES)
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                if (size.equals(image.optString("size")) && !image.optString("#text").isEmpty())
                    urls.add(image.getString("#text"));
            }
        return urls;
    }
}
