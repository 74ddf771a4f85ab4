package com.talvodor.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the event tracker that com.talvodor.sdk.api.NetworkManager uploads to, which cannot
 * be had here. On 127.0.0.1 it takes the form POST with the fields a (events), c (extra data) and
 * v (system data), gzip-packed when Content-Encoding says so, keeps each upload it could read and
 * answers 200, or 500 when it could not read one. start() also sets the system property that
 * APIConstants.URL reads, so it must run before the library's classes load.
 */
public class TrackerServer implements HttpHandler {
    public static final String PROPERTY = "com.talvodor.sdk.url";

    private static TrackerServer instance;

    private final HttpServer server;
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    /**
     * One upload as it arrived.
     */
    public static class Upload {
        public final JSONArray events;
        public final JSONArray extraData;
        public final JSONObject systemData;
        public final boolean gzip;

        Upload(JSONArray events, JSONArray extraData, JSONObject systemData, boolean gzip) {
            this.events = events;
            this.extraData = extraData;
            this.systemData = systemData;
            this.gzip = gzip;
        }
    }

    private TrackerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Containers.aspx", this);
        server.start();
    }

    /**
     * Starts the server once per process and returns it.
     */
    public static synchronized TrackerServer start() throws IOException {
        if (instance == null) {
            instance = new TrackerServer();
            System.setProperty(PROPERTY, "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/Containers.aspx");
        }
        return instance;
    }

    public List<Upload> getUploads() {
        return uploads;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            if (gzip) {
                body = unpack(body);
            }
            String events = null, extraData = null, systemData = null;
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq);
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if ("a".equals(key)) {
                    events = value;
                } else if ("c".equals(key)) {
                    extraData = value;
                } else if ("v".equals(key)) {
                    systemData = value;
                }
            }
            uploads.add(new Upload(new JSONArray(events), new JSONArray(extraData), new JSONObject(systemData), gzip));
        } catch (RuntimeException | JSONException | IOException e) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * A packed body is Base64 of a 4-byte little-endian length followed by the gzip stream.
     */
    static String unpack(String body) throws IOException {
        byte[] packed = Base64.getMimeDecoder().decode(body.trim());
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Arrays.copyOfRange(packed, 4, packed.length)));
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }
}
