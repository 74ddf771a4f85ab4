/*
 * Each request passes through handle: while setAvailable(false) is in force it gets a 503 page, a
 * path under /img/ gets a generated PNG, and anything else goes to answer, which picks the reply
 * by the "inp" parameter; an unknown action becomes a 404 page and a JSONException a 500 carrying
 * the exception text. Model listings come from the catalogue file read once in the constructor:
 * models filters by category and by lowercased title words, listEntry shapes each match, and paged
 * cuts the list into pages of PAGE_SIZE (four) with CurPage, Pages and NextPage, where NextPage is
 * -1 on the last page.
 */
package com.ua.landador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the catalogue server, which cannot be had here. It serves, on 127.0.0.1, every
 * "inp=" request that com.ua.landador.network.NetworkManager makes, in the JSON shapes that the
 * app's parsers read, computed from the catalogue in stubs/catalogue.json, and a small PNG for
 * every image path under /img/. start() also sets the system property that Settings.SERVER_DOMAIN
 * reads, so it must run before the app's classes load.
 */
public class CatalogueServer implements HttpHandler {
    public static final String PROPERTY = "com.ua.landador.server";
    static final int PAGE_SIZE = 4;
    static final int TOP_MODELS = 50;
    /**
     * What the app reads as "no non-cash price".
     */
    static final int NO_PRICE = 70000000;

    private static CatalogueServer instance;

    private final HttpServer server;
    private final String base;
    private final JSONObject catalogue;
    private volatile boolean available = true;

    private CatalogueServer(File data) throws IOException, JSONException {
        catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the server once per process and returns it.
     */
    public static synchronized CatalogueServer start(File data) throws IOException, JSONException {
        if (instance == null) {
            instance = new CatalogueServer(data);
            System.setProperty(PROPERTY, instance.base);
        }
        return instance;
    }

    public String getBase() {
        return base;
    }

    /**
     * While unavailable, every request gets a 503 page instead of data, as during maintenance.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (!available) {
                status = 503;
                type = "text/html";
                body = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = image(path);
            } else {
                String answer = answer(query);
                if (answer == null) {
                    status = 404;
                    type = "text/html";
                    answer = "<html><body>Not found</body></html>";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /**
     * The JSON for one request, or null for an action the server does not know.
     */
    String answer(Map<String, String> query) throws JSONException {
        String action = query.get("inp");
        if (action == null) {
            return null;
        }
        int page = query.containsKey("Page") ? Integer.parseInt(query.get("Page")) : 0;
        switch (action) {
            case "top30Cats":
            case "getCategories":
                return categories(query.get("id")).toString();
            case "top50models": {
                List<JSONObject> models = models(null, null);
                JSONObject data = new JSONObject().put("FoundedModels",
                        new JSONArray(models.subList(0, Math.min(TOP_MODELS, models.size()))));
                return new JSONObject().put("result", true).put("data", data).toString();
            }
            case "getCatsModels": {
                int categoryId = Integer.parseInt(query.get("id"));
                if (findCategory(categoryId) == null) {
                    return failure();
                }
                return paged(models(categoryId, null), page, null).toString();
            }
            case "search": {
                Integer categoryId = "1".equals(query.get("search_filter_by_cid"))
                        ? Integer.valueOf(query.get("search_cid")) : null;
                List<JSONObject> found = models(categoryId, query.get("query"));
                // The categories of what was found, in catalogue order.
                Map<Integer, JSONObject> foundCategories = new LinkedHashMap<Integer, JSONObject>();
                for (JSONObject model : found) {
                    int id = model.getInt("CategoryId");
                    foundCategories.put(id, findCategory(id));
                }
                return paged(found, page, new JSONArray(new ArrayList<JSONObject>(foundCategories.values()))).toString();
            }
            case "getModelPrices": {
                JSONObject model = findModel(Integer.parseInt(query.get("id")));
                if (model == null) {
                    return failure();
                }
                return new JSONObject().put("result", true)
                        .put("data", new JSONObject().put("PriceRows", priceRows(model))).toString();
            }
            case "getModelDescription": {
                JSONObject model = findModel(Integer.parseInt(query.get("id")));
                if (model == null) {
                    return failure();
                }
                JSONArray captions = new JSONArray();
                JSONArray blocks = new JSONArray();
                JSONArray groups = model.getJSONArray("description");
                for (int i = 0; i < groups.length(); i++) {
                    captions.put(groups.getJSONObject(i).getString("group"));
                    JSONArray rows = groups.getJSONObject(i).getJSONArray("rows");
                    JSONArray block = new JSONArray();
                    for (int k = 0; k < rows.length(); k++) {
                        block.put(new JSONObject().put("Caption", rows.getJSONArray(k).getString(0))
                                .put("Value", rows.getJSONArray(k).getString(1)));
                    }
                    blocks.put(block);
                }
                JSONObject description = new JSONObject().put("Captions", captions).put("blocks", blocks);
                return new JSONObject().put("result", true)
                        .put("data", new JSONObject().put("Description", description)).toString();
            }
            default:
                return null;
        }
    }

    private static String failure() throws JSONException {
        return new JSONObject().put("result", false).put("data", new JSONObject()).toString();
    }

    /**
     * Top categories for no id; a category has no subcategories here.
     */
    private JSONObject categories(String id) throws JSONException {
        JSONArray data = id == null ? catalogue.getJSONArray("categories") : new JSONArray();
        return new JSONObject().put("result", true).put("data", data);
    }

    private JSONObject paged(List<JSONObject> models, int page, JSONArray categories) throws JSONException {
        int pages = (models.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int from = Math.min(page * PAGE_SIZE, models.size());
        JSONObject data = new JSONObject()
                .put("FoundedModels", new JSONArray(models.subList(from, Math.min(from + PAGE_SIZE, models.size()))));
        if (categories != null) {
            data.put("FoundedCats", categories);
        }
        JSONObject pagesObject = new JSONObject().put("CurPage", page).put("Pages", pages)
                .put("NextPage", page + 1 < pages ? page + 1 : -1);
        return new JSONObject().put("result", true).put("data", data).put("pages", pagesObject);
    }

    /**
     * The models of a category (or of all, for null) whose titles hold every word of the query
     * (or all, for null), as the list entries the app reads.
     */
    private List<JSONObject> models(Integer categoryId, String query) throws JSONException {
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray models = catalogue.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            if (categoryId != null && model.getInt("CategoryId") != categoryId) {
                continue;
            }
            String title = model.getString("Title").toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                matches &= title.contains(word);
            }
            if (matches) {
                result.add(listEntry(model));
            }
        }
        return result;
    }

    private JSONObject listEntry(JSONObject model) throws JSONException {
        int id = model.getInt("ModelId");
        JSONArray prices = model.getJSONArray("prices");
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int i = 0; i < prices.length(); i++) {
            int price = prices.getJSONObject(i).getInt("PriceCash");
            min = Math.min(min, price);
            max = Math.max(max, price);
        }
        return new JSONObject()
                .put("ModelId", id)
                .put("Title", model.getString("Title"))
                .put("PictureUrl", base + "/img/model" + id + ".png")
                .put("BigPictureUrl", base + "/img/model" + id + "_big.png")
                .put("MinPrice", prices.length() > 0 ? min : 0)
                .put("MaxPrice", max)
                .put("ModelRating", model.getString("ModelRating"))
                .put("CategoryId", model.getInt("CategoryId"))
                .put("CategoryName", findCategory(model.getInt("CategoryId")).getString("name"))
                .put("NumberOfProposition", prices.length())
                .put("FeedbackNum", model.getString("FeedbackNum"))
                .put("Vendor", model.getString("Vendor"));
    }

    /**
     * An offer row joins the model's price with its store; image paths stay relative, as the app
     * prefixes them with the server's domain.
     */
    private JSONArray priceRows(JSONObject model) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray prices = model.getJSONArray("prices");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject price = prices.getJSONObject(i);
            JSONObject store = findStore(price.getInt("FirmId"));
            JSONObject row = new JSONObject(store.toString());
            String site = store.getString("FirmUrl").replaceFirst("^http://", "");
            row.put("PriceLineID", model.getInt("ModelId") * 10 + price.getInt("FirmId"))
                    .put("PriceCash", price.getInt("PriceCash"))
                    .put("PriceNoneCash", price.optInt("PriceNoneCash", NO_PRICE))
                    .put("Guarantee", price.getInt("Guarantee"))
                    .put("PriceLineText", price.getString("PriceLineText"))
                    .put("ModelUrlOnFirmSite", "http://" + site + "/model/" + model.getInt("ModelId"));
            rows.put(row);
        }
        return rows;
    }

    private JSONObject findCategory(int id) throws JSONException {
        return find(catalogue.getJSONArray("categories"), "id", id);
    }

    private JSONObject findModel(int id) throws JSONException {
        return find(catalogue.getJSONArray("models"), "ModelId", id);
    }

    private JSONObject findStore(int id) throws JSONException {
        return find(catalogue.getJSONArray("stores"), "FirmId", id);
    }

    private static JSONObject find(JSONArray array, String key, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt(key) == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A plain square whose colour follows the path, so different images can be told apart.
     */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
