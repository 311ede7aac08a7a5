// Stands in for the web APIs the editor gets album art from: the image-search JSON API
// (/ajax/services/search/images) and Last.fm's album.getInfo (/2.0/), on 127.0.0.1. Both answer
// from the images in a folder, which it serves under /images/. A file's title is its name up to
// the first dot ("Blue Sky.png", "Blue Sky.big.png": "Blue Sky"). The image search gives the
// files whose title the query contains (case-insensitive), by name, at most rsz of them; Last.fm
// gives the files whose title is the album, smallest file first, as its sizes small to mega (the
// sizes without a file have an empty URL); no such file gives Last.fm's "Album not found" error.
// The image size asked for is not looked at.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WebApis {
    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};

    private final File mImageDir;
    private HttpServer mServer;
    private String mBase;

    public WebApis(File imageDir) {
        mImageDir = imageDir;
    }

    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/ajax/services/search/images", exchange -> {
            Map<String, String> query = params(exchange);
            String q = query.get("q").toLowerCase();
            JSONArray results = new JSONArray();
            for (File file : images(Comparator.comparing(File::getName)))
                if (results.length() < Integer.parseInt(query.get("rsz")) && q.contains(title(file)))
                    results.put(json("unescapedUrl", url(file), "url", url(file)));
            // Each result has only unescapedUrl and url, with no cursor or responseDetails, unlike
            // the Google image search answer. The start offset is not read, so every page repeats
            // the first results.
            send(exchange, 200, "application/json", json("responseData", json("results", results),
                    "responseStatus", 200).toString().getBytes("UTF-8"));
        });
        mServer.createContext("/2.0/", exchange -> {
            Map<String, String> query = params(exchange);
            JSONArray image = new JSONArray();
            for (File file : images(Comparator.comparingLong(File::length)))
                if (image.length() < SIZES.length && title(file).equals(query.get("album").toLowerCase()))
                    image.put(json("#text", url(file), "size", SIZES[image.length()]));
            // Neither the method nor api_key is checked in this stub, where Last.fm answers error
            // 10 for an invalid key. A found album carries only name, artist and image, without
            // the url, mbid, listeners, playcount and tracks of album.getInfo.
            JSONObject answer = json("error", 6, "message", "Album not found", "links", new JSONArray());
            if (image.length() > 0) {
                while (image.length() < SIZES.length)
                    image.put(json("#text", "", "size", SIZES[image.length()]));
                answer = json("album", json("name", query.get("album"), "artist",
                        query.get("artist"), "image", image));
            }
            send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
        });
        mServer.createContext("/images/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/images/".length());
            for (File file : images(Comparator.comparing(File::getName)))
                if (file.getName().equals(name) && file.isFile()) {
                    send(exchange, 200, Objects.toString(URLConnection.guessContentTypeFromName(name),
                            "application/octet-stream"), Files.readAllBytes(file.toPath()));
                    return;
                }
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mBase;
    }

    public void stop() {
        mServer.stop(0);
    }

    private List<File> images(Comparator<File> order) {
        File[] files = mImageDir.listFiles();
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(order);
        return list;
    }

    private static String title(File file) {
        String name = file.getName();
        return (name.contains(".") ? name.substring(0, name.indexOf('.')) : name).toLowerCase();
    }

    private String url(File file) throws IOException {
        return mBase + "/images/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
    }

    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
