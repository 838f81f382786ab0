// Stand-in for the YouTube Data API v3, which can't be reached here: a small HTTP server on
// 127.0.0.1 that answers the three calls FragmentNewVideos makes (search by channelId newest
// first, playlistItems by playlistId in playlist order, videos by a comma-separated id list)
// from stubs/youtube/videos.json, and every thumbnail with stubs/youtube/thumbnail.png.
// A video may carry its own thumbnails. Tests can make requests fail or wait. start() also
// points every https URL of this JVM at it, so the app's URLs stay as written.
// It is a test and run harness, not part of the app's classes.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeStandIn {
    // Each channel or playlist id with its videos, as read from videos.json: tests may change it
    public static JSONObject sources;
    // A request whose URL contains this is answered with an HTTP error 500 (null: none is)
    public static volatile String failOn;
    // A request whose URL contains this waits until release() (null: none does)
    public static volatile String holdOn;

    /** Starts the server once per JVM and (re)loads the data. */
    public static synchronized void start() throws IOException, JSONException {
        sources = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/youtube/videos.json")),
                StandardCharsets.UTF_8));
        failOn = null;
        release();
        if (System.getProperty("youtube.port") != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", YouTubeStandIn::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("youtube.port", String.valueOf(port));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    public static synchronized void release() {
        holdOn = null;
        YouTubeStandIn.class.notifyAll();
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        try {
            while (holdOn != null && exchange.getRequestURI().toString().contains(holdOn)) {
                YouTubeStandIn.class.wait();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        int status = 200;
        byte[] body = null;
        try {
            if (failOn != null && exchange.getRequestURI().toString().contains(failOn)) {
                status = 500;
            } else if (path.startsWith("/vi/")) {
                // Every video gets the same PNG bytes, while YouTube's thumbnail host serves each
                // video's own JPEG.
                body = Files.readAllBytes(Paths.get("stubs/youtube/thumbnail.png"));
            } else if (path.equals("/youtube/v3/search") || path.equals("/youtube/v3/playlistItems")) {
                boolean search = path.endsWith("search");
                String id = query.get(search ? "channelId" : "playlistId");
                if (!search && !sources.has(id)) {
                    status = 404;
                } else {
                    // pageToken, order, part and key are ignored and no nextPageToken is sent, so
                    // nothing past maxResults is ever returned; a missing maxResults fails here,
                    // while the API defaults it to 5.
                    body = items(search, sources.optJSONArray(id), Integer.parseInt(query.get("maxResults")));
                }
            } else if (path.equals("/youtube/v3/videos")) {
                body = durations(query.get("id"));
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 500;
        }
        if (status != 200) {
            // The API's error object also carries a message and an errors list; this one has only
            // the code.
            body = ("{\"error\":{\"code\":" + status + "}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] items(boolean search, JSONArray videos, int maxResults) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; videos != null && i < videos.length(); i++) list.add(videos.getJSONObject(i));
        if (search) list.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        JSONArray items = new JSONArray();
        for (JSONObject video : list.subList(0, Math.min(maxResults, list.size()))) {
            JSONObject snippet = new JSONObject().put("title", video.get("title"))
                    .put("publishedAt", video.get("publishedAt"))
                    .put("thumbnails", video.has("thumbnails") ? video.get("thumbnails") : new JSONObject()
                            .put("medium", new JSONObject().put("url", "https://i.ytimg.com/vi/" + video.get("id") + "/mqdefault.jpg")));
            JSONObject videoId = new JSONObject().put("videoId", video.get("id"));
            items.put(search ? new JSONObject().put("id", videoId).put("snippet", snippet)
                    : new JSONObject().put("snippet", snippet.put("resourceId", videoId)));
        }
        return page(items);
    }

    // One item per known id, in the order asked; unknown and empty ids are left out
    private static byte[] durations(String ids) throws JSONException {
        Map<String, Object> known = new HashMap<>();
        for (Iterator<String> it = sources.keys(); it.hasNext(); ) {
            JSONArray videos = sources.getJSONArray(it.next());
            for (int i = 0; i < videos.length(); i++) {
                known.put(videos.getJSONObject(i).getString("id"), videos.getJSONObject(i).get("duration"));
            }
        }
        JSONArray items = new JSONArray();
        for (String id : ids.split(",")) {
            if (known.containsKey(id)) {
                // Items carry only contentDetails.duration, without the id the API puts on each
                // video item.
                items.put(new JSONObject().put("contentDetails", new JSONObject().put("duration", known.get(id))));
            }
        }
        return page(items);
    }

    private static byte[] page(JSONArray items) throws JSONException {
        // totalResults counts this page's items, while the API reports the total across all pages.
        return new JSONObject().put("pageInfo", new JSONObject().put("totalResults", items.length()))
                .put("items", items).toString().getBytes(StandardCharsets.UTF_8);
    }
}
