/*
 * Stand-in for two services told apart by the Host header: the NHS services feed (plain HTTP on
 * port 80, v1.syndication.nhschoices.nhs.uk: GP practices, dentists, opticians and
 * hospitals searched by postcode, name, latitude/longitude and place, Atom-like XML in pages ending
 * with a 404, /place/ as a JSON array) and the leaflets API (https only, api.patient.co.uk:
 * /search/pil/atoz/X and /search/pil/keyword, the keyword one encoded path segment, as a JSON
 * array of {Title, WebLink}).
 * Data: services.csv, postcodes.csv, places.csv and leaflets.csv in the data folder.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers GET requests from four CSV tables that the constructor loads once. It picks a reply by
 * the Host header, whether the exchange is HTTPS, and the path. Leaflet searches take either an
 * initial letter or every word of one encoded keyword, and return JSON. Place-name lookups return
 * JSON links to location searches. Organisation searches by name, postcode or latitude/longitude
 * return XML pages of five entries; the last two keep only entries within the range, in km, sorted
 * by distance. Helpers set the status through a one-element code array, and any status other than
 * 200 is sent as a short text reply instead of the built body.
 */
class NhsFeed {

    static final String NHS_BASE = "http://v1.syndication.nhschoices.nhs.uk";
    private static final int PAGE_SIZE = 5;

    private static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("gppractices", "GP practices");
        TYPES.put("dentists", "Dentists");
        TYPES.put("opticians", "Opticians");
        TYPES.put("hospitals", "Hospitals");
    }

    private static class Service {
        String type, ods, name, phone, postcode;
        String[] address;
        double lat, lng;
        double distance = -1;
    }

    private final List<Service> services = new ArrayList<>();
    private final Map<String, double[]> postcodes = new LinkedHashMap<>();
    private final List<String[]> places = new ArrayList<>();
    private final List<String[]> leaflets = new ArrayList<>();

    NhsFeed(File data) throws IOException {
        // type,ods,name,address lines separated by |,postcode,phone,lat,lng
        for (String[] f : csv(new File(data, "services.csv"))) {
            Service s = new Service();
            s.type = f[0];
            s.ods = f[1];
            s.name = f[2];
            s.address = f[3].split("\\|");
            s.postcode = f[4];
            s.phone = f[5];
            s.lat = Double.parseDouble(f[6]);
            s.lng = Double.parseDouble(f[7]);
            services.add(s);
        }
        for (String[] f : csv(new File(data, "postcodes.csv"))) {
            postcodes.put(f[0].replace(" ", "").toUpperCase(Locale.UK), new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2])});
        }
        for (String[] f : csv(new File(data, "places.csv"))) {
            int n = f.length;
            places.add(new String[]{String.join(",", Arrays.copyOf(f, n - 2)), f[n - 2], f[n - 1]});
        }
        leaflets.addAll(csv(new File(data, "leaflets.csv")));
    }

    private static List<String[]> csv(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.UK);
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Servers.query(ex.getRequestURI().getRawQuery());
        int[] code = {200};
        String type = "application/json";
        String body;
        if (host.startsWith("api.patient.co.uk") && ex instanceof HttpsExchange) {
            body = leaflets(ex.getRequestURI().getRawPath());
        } else if (path.startsWith("/organisations/")) {
            String rest = path.substring("/organisations/".length());
            int slash = rest.indexOf('/');
            String kind = slash < 0 ? rest : rest.substring(0, slash);
            String search = slash < 0 ? "" : rest.substring(slash + 1);
            if (search.startsWith("place/")) {
                body = places(kind, search.substring("place/".length()), q, code);
            } else {
                type = "application/xml";
                body = feed(kind, search, q, ex.getRequestURI().toString(), code);
            }
        } else {
            code[0] = 404;
            body = "";
        }
        Servers.log("GET " + host + ex.getRequestURI() + " -> " + code[0]);
        if (code[0] != 200) {
            // error replies carry a text, as the real server's do: Volley 1.2.1 fails (NPE, no status) on a bodyless error
            Servers.send(ex, code[0], "text/plain", code[0] == 404 ? "Not found" : "Bad request");
        } else {
            Servers.send(ex, 200, type, body);
        }
    }

    // ---- leaflets ------------------------------------------------------------------------

    private String leaflets(String path) {
        JsonArray list = new JsonArray();
        String letter = null;
        String keyword = null;
        if (path.startsWith("/search/pil/atoz/")) {
            letter = path.substring("/search/pil/atoz/".length()).trim().toLowerCase(Locale.UK);
        } else if (path.startsWith("/search/pil/") && path.indexOf('/', "/search/pil/".length()) < 0) {
            keyword = URLDecoder.decode(path.substring("/search/pil/".length()), StandardCharsets.UTF_8).trim().toLowerCase(Locale.UK);
        }
        for (String[] l : leaflets) {
            String title = l[0].toLowerCase(Locale.UK);
            boolean match = letter != null ? !letter.isEmpty() && title.startsWith(letter)
                    : keyword != null && !keyword.isEmpty() && matchesWords(title + " " + l[2].toLowerCase(Locale.UK), keyword);
            if (match) {
                JsonObject o = new JsonObject();
                o.addProperty("Title", l[0]);
                o.addProperty("WebLink", "http://www.patient.co.uk/health/" + l[1]);
                list.add(o);
            }
        }
        return Servers.GSON.toJson(list);
    }

    private static boolean matchesWords(String text, String words) {
        for (String w : words.split("\\W+")) {
            if (!text.contains(w)) {
                return false;
            }
        }
        return true;
    }

    // ---- NHS places (JSON) ---------------------------------------------------------------

    private String places(String kind, String name, Map<String, String> q, int[] code) {
        if (!TYPES.containsKey(kind) || q.get("range") == null) {
            code[0] = 400;
            return "";
        }
        JsonArray list = new JsonArray();
        String wanted = name.trim().toLowerCase(Locale.UK);
        for (String[] p : places) {
            if (!wanted.isEmpty() && p[0].toLowerCase(Locale.UK).contains(wanted)) {
                JsonObject o = new JsonObject();
                o.addProperty("text", p[0]);
                o.addProperty("uri", NHS_BASE + "/organisations/" + kind + "/location?apikey=" + q.get("apikey")
                        + "&range=" + q.get("range") + "&latitude=" + p[1] + "&longitude=" + p[2]);
                list.add(o);
            }
        }
        if (list.size() == 0) {
            code[0] = 404;
        }
        return Servers.GSON.toJson(list);
    }

    // ---- NHS feed (XML) ------------------------------------------------------------------

    private String feed(String kind, String search, Map<String, String> q, String requestUri, int[] code) {
        String title = TYPES.get(kind);
        if (title == null) {
            code[0] = 404;
            return "";
        }
        int page;
        try {
            page = q.get("page") == null ? 1 : Integer.parseInt(q.get("page"));
        } catch (NumberFormatException e) {
            code[0] = 400;
            return "";
        }
        double[] centre;
        List<Service> found = new ArrayList<>();
        if (search.startsWith("name/")) {
            String name = search.substring("name/".length()).trim().toLowerCase(Locale.UK);
            for (Service s : services) {
                if (s.type.equals(kind) && !name.isEmpty() && matchesWords(s.name.toLowerCase(Locale.UK), name)) {
                    Service copy = copy(s);
                    copy.distance = -1;
                    found.add(copy);
                }
            }
            centre = found.isEmpty() ? null : new double[]{found.get(0).lat, found.get(0).lng};
            title = title + " named " + search.substring("name/".length());
        } else {
            double range;
            try {
                range = Double.parseDouble(q.get("range"));
            } catch (RuntimeException e) {
                code[0] = 400;
                return "";
            }
            if (search.startsWith("postcode/")) {
                String postcode = search.substring("postcode/".length()).trim();
                centre = postcodes.get(postcode.replace(" ", "").toUpperCase(Locale.UK));
                title = title + " near " + postcode.toUpperCase(Locale.UK);
            } else if (search.equals("location")) {
                try {
                    centre = new double[]{Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))};
                } catch (RuntimeException e) {
                    centre = null;
                }
                title = title + " near " + q.get("latitude") + "," + q.get("longitude");
            } else {
                code[0] = 404;
                return "";
            }
            if (centre == null) {
                code[0] = 400;
                return "";
            }
            for (Service s : services) {
                double d = km(centre[0], centre[1], s.lat, s.lng);
                if (s.type.equals(kind) && d <= range) {
                    Service copy = copy(s);
                    copy.distance = d;
                    found.add(copy);
                }
            }
            found.sort((a, b) -> Double.compare(a.distance, b.distance));
        }
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= found.size()) {
            code[0] = 404;
            return "";
        }
        List<Service> shown = found.subList(from, Math.min(found.size(), from + PAGE_SIZE));
        String self = NHS_BASE + requestUri;
        StringBuilder x = new StringBuilder();
        // no text between <feed> and its first child: the app's parser fails on it
        x.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        x.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:s=\"http://syndication.nhschoices.nhs.uk/services\">");
        x.append("<title type=\"text\">").append(esc(title)).append("</title>\n");
        x.append("<id>").append(esc(self)).append("</id>\n");
        x.append("<author><name>NHS Choices</name><uri>http://www.nhs.uk</uri><email>enquiries@example.nhs.uk</email></author>\n");
        x.append(String.format(Locale.US, "<s:searchCoords>%.6f,%.6f</s:searchCoords>\n", centre[0], centre[1]));
        x.append("<link rel=\"self\" title=\"").append(esc(title)).append("\" href=\"").append(esc(self)).append("\" type=\"application/xml\"/>\n");
        if (from + PAGE_SIZE < found.size()) {
            String next = self.replaceAll("([?&])page=\\d+", "$1page=" + (page + 1));
            x.append("<link rel=\"next\" href=\"").append(esc(next)).append("\" type=\"application/xml\"/>\n");
        }
        for (Service s : shown) {
            String uri = NHS_BASE + "/organisations/" + kind + "/" + s.ods + "?apikey=" + q.get("apikey");
            x.append("<entry>");
            x.append("<id>").append(esc(uri)).append("</id>");
            x.append("<title type=\"text\">").append(esc(s.name)).append("</title>\n");
            x.append("<link rel=\"self\" title=\"").append(esc(s.name)).append("\" href=\"").append(esc(uri)).append("\" type=\"application/xml\"/>\n");
            x.append("<link rel=\"alternate\" title=\"").append(esc(s.name)).append("\" href=\"http://www.nhs.uk/Services/")
                    .append(kind).append("/Overview/DefaultView.aspx?id=").append(esc(s.ods)).append("\" type=\"text/html\"/>\n");
            x.append("<content type=\"application/xml\">");
            x.append("<s:organisationSummary>");
            x.append("<s:name>").append(esc(s.name)).append("</s:name>");
            x.append("<s:odsCode>").append(esc(s.ods)).append("</s:odsCode>");
            x.append("<s:address>");
            for (String line : s.address) {
                x.append("<s:addressLine>").append(esc(line)).append("</s:addressLine>");
            }
            x.append("<s:postcode>").append(esc(s.postcode)).append("</s:postcode></s:address>");
            x.append("<s:contact type=\"General\"><s:telephone>").append(esc(s.phone)).append("</s:telephone></s:contact>");
            x.append(String.format(Locale.US, "<s:geographicCoordinates><s:latitude>%.6f</s:latitude><s:longitude>%.6f</s:longitude></s:geographicCoordinates>", s.lat, s.lng));
            if (s.distance >= 0) {
                x.append(String.format(Locale.US, "<s:Distance>%.2f</s:Distance>", s.distance));
            }
            x.append("<s:type code=\"").append(kind).append("\">").append(esc(TYPES.get(kind))).append("</s:type>");
            x.append("</s:organisationSummary></content></entry>\n");
        }
        x.append("</feed>\n");
        return x.toString();
    }

    private static Service copy(Service s) {
        Service c = new Service();
        c.type = s.type;
        c.ods = s.ods;
        c.name = s.name;
        c.address = s.address;
        c.postcode = s.postcode;
        c.phone = s.phone;
        c.lat = s.lat;
        c.lng = s.lng;
        return c;
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
