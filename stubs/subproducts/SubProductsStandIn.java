/*
 * Stand-in for the two sub-products (DC: computers and mobile devices; OpManager: network devices
 * and its NCM addon). It serves the REST APIs that the RMM server calls, on the port of the
 * products' settings, from in-memory data loaded from server.home/conf/subproducts.json.
 */
package subproducts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubProductsStandIn
{
    private static SubProductsStandIn instance = null;
    private HttpServer server;
    /** The sub-products' data; tests may change it. */
    public JSONObject data;
    /** How often the monitoring side was asked to migrate to its free edition. */
    public int freeEditionMigrations = 0;

    public static synchronized SubProductsStandIn getInstance()
    {
        if (instance == null) {
            instance = new SubProductsStandIn();
        }
        return instance;
    }

    /** Loads the data anew, and starts serving on the port of the products' settings unless already serving. */
    public synchronized void start() throws Exception
    {
        data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("server.home"), "conf/subproducts.json").toPath()), StandardCharsets.UTF_8));
        freeEditionMigrations = 0;
        if (server == null) {
            JSONObject settings;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("ads_products.json")) {
                settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            URI baseUri = URI.create(settings.getJSONArray("products").getJSONObject(0).getString("baseUrl"));
            server = HttpServer.create(new InetSocketAddress(baseUri.getHost(), baseUri.getPort()), 0);
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public synchronized void stop()
    {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange)
    {
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = bodyText.isBlank() ? new JSONObject() : new JSONObject(bodyText);
            Object answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), query, body);
            }
            byte[] bytes = (answer == null) ? "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8) : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            }
            catch (Exception ignored) {
            }
        }
        finally {
            exchange.close();
        }
    }

    private Object answer(String request, Map<String, String> query, JSONObject body)
    {
        switch (request) {
            case "GET /dc/endpoints/count":
                return countPerCustomer("201".equals(query.get("endpointType")) ? "mobileDevices" : "computers", false);
            case "POST /dc/computers/delete":
                List<String> computerIds = ids(body.optString("computerIDs", "[]"));
                boolean inverse = Boolean.parseBoolean(query.get("inverse"));
                boolean deleteAll = Boolean.parseBoolean(query.get("deleteAll"));
                remove("computers", device -> deleteAll || inverse != computerIds.contains(device.get("id").toString()));
                return new JSONObject().put("status", true);
            case "POST /dc/mdm/devices/delete":
                List<String> deviceIds = ids(body.optString("device_ids", "[]"));
                boolean inverseMdm = Boolean.parseBoolean(body.optString("inverse"));
                List<String> removed = remove("mobileDevices", device -> inverseMdm != deviceIds.contains(device.get("id").toString()));
                JSONArray failures = new JSONArray();
                deviceIds.stream().filter(id -> !inverseMdm && !removed.contains(id)).forEach(failures::put);
                return new JSONObject().put("successlist", new JSONArray(removed)).put("failurelist", failures);
            case "POST /dc/sso/signoutAll":
                return new JSONObject().put("status", "success");
            case "GET /opm/endpoints/count":
                return countPerCustomer("networkDevices", true);
            case "GET /opm/endpoints":
                return listNetworkEndpoints(query);
            case "POST /opm/endpoints/delete":
                List<String> names = new ArrayList<>();
                body.optJSONArray("endpoints").forEach(endpoint -> names.add(((JSONObject)endpoint).optString("endpointName")));
                return new JSONObject().put("result", new JSONArray(remove("networkDevices", device -> names.contains(device.getString("name")))));
            case "GET /opm/ncm/devices":
                return listNcmDevices(query);
            case "POST /opm/ncm/devices/delete":
                List<String> ncmIds = ids(query.getOrDefault("DEVICE_IDS", "[]"));
                data.getJSONArray("networkDevices").forEach(device -> {
                    if (ncmIds.contains(((JSONObject)device).get("id").toString())) {
                        ((JSONObject)device).put("ncm", false);
                    }
                });
                return new JSONObject().put("isSuccess", true);
            case "GET /opm/license":
                return new JSONObject().put("NCMLicensedDeviceCount", data.getString("ncmLicensedDeviceCount"));
            case "GET /opm/productProperty":
                JSONObject properties = data.getJSONObject("productProperties");
                String key = query.get("key");
                return properties.has(key) ? new JSONObject().put(key, properties.get(key)) : new JSONObject();
            case "POST /opm/license/migrateToFree":
                freeEditionMigrations++;
                return new JSONObject().put("status", "success");
            default:
                return null;
        }
    }

    private List<String> ids(String idList)
    {
        List<String> ids = new ArrayList<>();
        new JSONArray(idList).forEach(id -> ids.add(id.toString()));
        return ids;
    }

    /** Removes the matching devices and returns their ids. */
    private List<String> remove(String kind, Predicate<JSONObject> toRemove)
    {
        List<String> removed = new ArrayList<>();
        JSONArray devices = data.getJSONArray(kind);
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (toRemove.test(devices.getJSONObject(i))) {
                removed.add(0, devices.getJSONObject(i).get("id").toString());
                devices.remove(i);
            }
        }
        return removed;
    }

    private String customerName(long customerId)
    {
        for (Object customer : data.getJSONArray("customers")) {
            if (((JSONObject)customer).getLong("id") == customerId) {
                return ((JSONObject)customer).getString("name");
            }
        }
        return null;
    }

    private JSONArray countPerCustomer(String kind, boolean withNcm)
    {
        JSONArray counts = new JSONArray();
        for (Object customer : data.getJSONArray("customers")) {
            long customerId = ((JSONObject)customer).getLong("id");
            int count = 0;
            int ncmCount = 0;
            for (Object device : data.getJSONArray(kind)) {
                if (((JSONObject)device).getLong("customerId") == customerId) {
                    count++;
                    ncmCount += ((JSONObject)device).optBoolean("ncm") ? 1 : 0;
                }
            }
            if (count > 0) {
                JSONObject customerCount = new JSONObject().put("customerName", ((JSONObject)customer).getString("name")).put("endpointsCount", count);
                if (withNcm) {
                    customerCount.put("addons", new JSONArray().put(new JSONObject().put("addonName", "ncmAddon").put("endpointsCount", ncmCount)));
                }
                counts.put(customerCount);
            }
        }
        return counts;
    }

    /** Sorts by name, then returns the page (1-based) asked for, or all. */
    private List<JSONObject> sortAndPage(List<JSONObject> items, String nameKey, String sortOrder, String pageNo, String pageSize)
    {
        items.sort(Comparator.comparing(item -> item.getString(nameKey).toLowerCase()));
        if ("desc".equalsIgnoreCase(sortOrder)) {
            java.util.Collections.reverse(items);
        }
        if (pageSize == null) {
            return items;
        }
        int size = Integer.parseInt(pageSize);
        int from = (pageNo == null ? 0 : Integer.parseInt(pageNo) - 1) * size;
        return items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()));
    }

    private JSONArray listNetworkEndpoints(Map<String, String> query)
    {
        List<JSONObject> endpoints = new ArrayList<>();
        String name = query.get("endpointDisplayName");
        for (Object item : data.getJSONArray("networkDevices")) {
            JSONObject device = (JSONObject)item;
            if ((query.get("endpointTypeId") == null || query.get("endpointTypeId").equals(device.get("type").toString()))
                    && (query.get("customerID") == null || query.get("customerID").equals(device.get("customerId").toString()))
                    && (name == null || device.getString("name").toLowerCase().contains(name.toLowerCase()))) {
                endpoints.add(new JSONObject().put("endpoint", device.getString("name")).put("endpointDisplayName", device.getString("name"))
                        .put("endpointTypeId", device.get("type")).put("customerId", device.get("customerId")).put("customerName", customerName(device.getLong("customerId"))));
            }
        }
        return new JSONArray(sortAndPage(endpoints, "endpoint", query.get("sortOrder"), query.get("pageNo"), query.get("pageSize")));
    }

    private JSONObject listNcmDevices(Map<String, String> query)
    {
        JSONObject filters = new JSONObject(URLDecoder.decode(query.getOrDefault("advancedFilters", "{}"), StandardCharsets.UTF_8));
        JSONArray managed = filters.optJSONArray("ManagedStateHolder__MANAGED");
        List<JSONObject> rows = new ArrayList<>();
        for (Object item : data.getJSONArray("networkDevices")) {
            JSONObject device = (JSONObject)item;
            if (device.optBoolean("ncm") && (managed == null || managed.toList().contains(true))) {
                rows.add(new JSONObject().put("RESOURCENAME", device.getString("name")).put("id", device.get("id")).put("PROBE_NAME", device.optString("probe"))
                        .put("CUSTOMER_NAME", customerName(device.getLong("customerId"))).put("MANAGED", true));
            }
        }
        return new JSONObject().put("rows", new JSONArray(sortAndPage(rows, "RESOURCENAME", query.get("sord"), query.get("page"), query.get("rows"))));
    }
}
