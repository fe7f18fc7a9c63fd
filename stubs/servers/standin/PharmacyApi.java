/*
 * Stand-in for the pharmacy API at https://api.example/2.0/<endpoint>/ (served by Servers on
 * port 443). Every endpoint but getDrugsFile/ is a POST of a JSON object answered with HTTP 200
 * and {"status","message","payload"}; business errors go in "status" (codes of ws/RxErrors).
 * Pharmacies, patients and drugs come from the data folder (pharmacies.json, patients.json,
 * drugs.csv); patients and orders then live in memory. Codes "sent" by SMS or e-mail are logged
 * to stdout and kept for the admin interface.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class PharmacyApi {

    static final String BASE = "https://api.example/2.0/";
    private static final long RESEND_AFTER_MS = 60 * 1000L;
    private static final long RESET_CODE_VALID_MS = 15 * 60 * 1000L;

    /** A business error: answered as HTTP 200 with this status, message and (optional) payload. */
    private static class Fail extends RuntimeException {
        final int status;
        final JsonElement payload;

        Fail(int status, String message) {
            this(status, message, null);
        }

        Fail(int status, String message, JsonElement payload) {
            super(message);
            this.status = status;
            this.payload = payload;
        }
    }

    static class Pharmacy {
        String id;
        boolean removed;
        JsonObject branding;
        JsonArray adverts;
        JsonArray surgeries;
        String brandingHash;
        String advertHash;

        String name() {
            return str(branding, "pharmacy_name") + ", " + str(branding, "branch_name");
        }
    }

    static class Patient {
        String mail;
        String pin;
        String pharmacyId;
        String status = "REGISTERED";
        String title, forename, surname, address1, address2, postcode, nhs, phone, birthdate, country, verifyby;
        int sex;
        JsonElement surgery;
        List<String> devices = new ArrayList<>();
        String pushid;
        int mailConfirmed, smsConfirmed;
        String smsCode, mailCode, resetCode;
        long codeSentAt, resetSentAt;
        int termsVersion;
    }

    /** One order line; field names are the JSON keys of the app's Repeat. */
    static class Order {
        long id;
        String drugname, reason, status, note, amp, ampp, vmp, vmpp, code, size, strength;
        int quantity;
        long created, updated;
        transient String mail;
        transient String pharmacyId;
    }

    private final Map<String, Pharmacy> pharmacies = new LinkedHashMap<>();
    private final Map<String, Patient> patients = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<JsonObject> codes = new ArrayList<>();
    private final Random random = new Random();
    private long nextOrderId = 1001;
    private int termsVersion;
    private final String drugsBase64;
    private final String drugsHash;

    PharmacyApi(File data) throws Exception {
        for (JsonElement e : Servers.readArray(new File(data, "pharmacies.json"))) {
            JsonObject o = e.getAsJsonObject();
            Pharmacy p = new Pharmacy();
            p.id = o.get("id").getAsString();
            p.removed = o.has("removed") && o.get("removed").getAsBoolean();
            p.branding = o.getAsJsonObject("branding");
            p.adverts = o.getAsJsonArray("adverts");
            p.surgeries = o.has("surgeries") ? o.getAsJsonArray("surgeries") : null;
            p.brandingHash = Servers.hex(Servers.md5(Servers.GSON.toJson(p.branding).getBytes(StandardCharsets.UTF_8)));
            p.advertHash = Servers.hex(Servers.md5(Servers.GSON.toJson(p.adverts).getBytes(StandardCharsets.UTF_8)));
            pharmacies.put(p.id.toLowerCase(), p);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : Servers.readArray(new File(data, "patients.json"))) {
            JsonObject o = e.getAsJsonObject();
            Patient p = new Patient();
            update(p, o);
            p.mail = str(o, "mail");
            p.pin = Servers.sha256(str(o, "pin"));
            p.pharmacyId = str(o, "pharmacyid");
            p.status = str(o, "status");
            p.verifyby = str(o, "verifyby");
            p.smsConfirmed = "REGISTERED".equals(p.status) ? 0 : 1;
            p.mailConfirmed = p.smsConfirmed;
            patients.put(p.mail.toLowerCase(), p);
            if (o.has("orders")) {
                for (JsonElement oe : o.getAsJsonArray("orders")) {
                    JsonObject line = oe.getAsJsonObject();
                    Order order = newOrder(p, line);
                    order.status = str(line, "status");
                    order.created = now - line.get("days_ago").getAsLong() * 86400000L;
                    order.updated = Math.min(order.created + 3600000L, now);
                    order.note = str(line, "note");
                }
            }
        }
        byte[] db = buildDrugsDb(new File(data, "drugs.csv"));
        drugsBase64 = Base64.getEncoder().encodeToString(db);
        drugsHash = Servers.hex(Servers.md5(drugsBase64.getBytes(StandardCharsets.US_ASCII)));
        Servers.log("drugs DB: " + db.length + " bytes, served as " + drugsBase64.length() + " base64 chars, drugs_hash " + drugsHash);
    }

    /** Table drugs as the app queries it, built with sqlite-jdbc in a temporary file. */
    private static byte[] buildDrugsDb(File csv) throws Exception {
        File tmp = File.createTempFile("standin-drugs", ".sqlite");
        tmp.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.getPath())) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE drugs (_id INTEGER PRIMARY KEY, drug_code TEXT, drugname TEXT, strenght TEXT,"
                        + " drugform TEXT, size TEXT, vmp TEXT, vmpp TEXT, amp TEXT, ampp TEXT)");
            }
            List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO drugs (drug_code, drugname, strenght, drugform, size,"
                    + " vmp, vmpp, amp, ampp) VALUES (?,?,?,?,?,?,?,?,?)")) {
                for (String line : lines.subList(1, lines.size())) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String[] f = line.split(",", -1);
                    for (int i = 0; i < 9; i++) {
                        ps.setString(i + 1, f[i].trim());
                    }
                    ps.executeUpdate();
                }
            }
        }
        byte[] bytes = Files.readAllBytes(tmp.toPath());
        tmp.delete();
        return bytes;
    }

    // ---- HTTP ----------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/2.0/".length()).replace("/", "");
        String method = ex.getRequestMethod();
        if ("GET".equals(method) && "getDrugsFile".equals(endpoint)) {
            Servers.log("GET getDrugsFile/ -> " + drugsBase64.length() + " chars");
            Servers.send(ex, 200, "text/plain", drugsBase64.getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if ("GET".equals(method) && "confirmMail".equals(endpoint)) {
            Map<String, String> q = Servers.query(ex.getRequestURI().getRawQuery());
            String text;
            synchronized (this) {
                text = confirmMail(q.get("mail"), q.get("code"));
            }
            Servers.send(ex, 200, "text/html", "<html><body><p>" + text + "</p></body></html>\n");
            return;
        }
        if (!"POST".equals(method)) {
            Servers.send(ex, 405, "text/plain", "POST expected\n");
            return;
        }
        String body = Servers.body(ex);
        JsonObject reply = new JsonObject();
        try {
            JsonObject req;
            try {
                req = Servers.GSON.fromJson(body, JsonObject.class);
            } catch (JsonParseException e) {
                req = null;
            }
            if (req == null) {
                throw new Fail(90, "The server couldn't understand the request.");
            }
            JsonElement payload;
            synchronized (this) {
                payload = dispatch(endpoint, req);
            }
            reply.addProperty("status", 0);
            reply.addProperty("message", "");
            reply.add("payload", payload == null ? new JsonObject() : payload);
        } catch (Fail f) {
            reply.addProperty("status", f.status);
            reply.addProperty("message", f.getMessage());
            if (f.payload != null) {
                reply.add("payload", f.payload);
            }
        }
        Servers.log("POST " + endpoint + "/ " + (body.length() > 400 ? body.substring(0, 400) + "..." : body)
                + " -> status " + reply.get("status") + " " + reply.get("message"));
        Servers.send(ex, 200, "application/json", Servers.GSON.toJson(reply));
    }

    private JsonElement dispatch(String endpoint, JsonObject req) {
        switch (endpoint) {
            case "getPharmacyInformations":
                return getPharmacyInformations(req);
            case "getUserDetails":
                return getUserDetails(req);
            case "sendNomination":
                return sendNomination(req);
            case "sendUserDetails":
                return sendUserDetails(req);
            case "getAllOrders":
                return ordersPayload(login(req, false));
            case "sendOrder":
                return sendOrder(req);
            case "removeOrder":
                return removeOrder(req);
            case "setOrderStatus":
                return setOrderStatus(req);
            case "updatePushNotificationsId":
                return updatePushId(req);
            case "confirmPhoneNumber":
                return confirmPhoneNumber(req);
            case "resendConfirmationCodes":
                return resendConfirmationCodes(req);
            case "sendResetPinCode":
                return sendResetPinCode(req);
            case "resetPin":
                return resetPin(req);
            case "changePin":
                return changePin(req);
            case "acceptTerms":
                return acceptTerms(req);
            case "getDrugsDB":
                return getDrugsDB(req);
            default:
                throw new Fail(90, "Unknown request: " + endpoint);
        }
    }

    // ---- endpoints -----------------------------------------------------------------------

    private JsonElement getPharmacyInformations(JsonObject req) {
        Pharmacy p = pharmacy(str(req, "pharmacyid"));
        JsonObject payload = new JsonObject();
        if (!p.brandingHash.equalsIgnoreCase(str(req, "branding_hash"))) {
            payload.add("branding_data", p.branding);
        }
        payload.addProperty("branding_hash", p.brandingHash);
        if (!p.advertHash.equalsIgnoreCase(str(req, "advert_hash"))) {
            payload.add("advert_data", p.adverts);
        }
        payload.addProperty("advert_hash", p.advertHash);
        if (p.surgeries != null) {
            payload.add("surgeries", p.surgeries);
        }
        payload.addProperty("drugs_hash", drugsHash);
        return payload;
    }

    private JsonElement getUserDetails(JsonObject req) {
        Patient p = patient(req);
        checkPin(p, str(req, "pin"));
        if ("DISABLED".equals(p.status)) {
            throw new Fail(319, "Your account has been disabled by the pharmacy. Please contact your pharmacy.", details(p));
        }
        return details(p);
    }

    private JsonElement sendNomination(JsonObject req) {
        Pharmacy pharmacy = pharmacy(str(req, "pharmacyid"));
        String mail = str(req, "mail");
        if (mail == null || mail.trim().isEmpty()) {
            throw new Fail(100, "The e-mail address is missing.");
        }
        if (str(req, "pin") == null) {
            throw new Fail(100, "The PIN is missing.");
        }
        Patient p = patients.get(mail.trim().toLowerCase());
        if (p != null && "new".equalsIgnoreCase(str(req, "mode"))) {
            throw new Fail(302, "A user with this e-mail address already exists.");
        }
        boolean created = p == null;
        if (created) {
            p = new Patient();
            p.mail = mail.trim();
            p.pin = str(req, "pin").toLowerCase();
            p.termsVersion = termsVersion;
            patients.put(p.mail.toLowerCase(), p);
        } else {
            checkPin(p, str(req, "pin"));
        }
        update(p, req);
        p.verifyby = str(req, "verifyby") == null ? p.verifyby : str(req, "verifyby");
        if (str(req, "pushid") != null) {
            p.pushid = str(req, "pushid");
        }
        addDevice(p, str(req, "deviceid"));
        boolean changedPharmacy = !created && !pharmacy.id.equalsIgnoreCase(p.pharmacyId);
        p.pharmacyId = pharmacy.id;
        if (created) {
            sendVerification(p);
            return details(p);
        }
        if ("DISABLED".equals(p.status)) {
            throw new Fail(319, "Your account has been disabled by the pharmacy. Please contact your pharmacy.", details(p));
        }
        if ("REJECTED".equals(p.status) || "REMOVED".equals(p.status)) {
            p.status = confirmed(p) ? "CONFIRMED" : "REGISTERED";
            throw new Fail(321, "Your details have been sent to the pharmacy, which has to approve them.", details(p));
        }
        if (changedPharmacy) {
            p.status = confirmed(p) ? "CONFIRMED" : "REGISTERED";
            throw new Fail(308, "You have changed your pharmacy.", details(p));
        }
        if (!confirmed(p)) {
            sendVerification(p);
        }
        return details(p);
    }

    private JsonElement sendUserDetails(JsonObject req) {
        Patient p = login(req, true);
        if ("REJECTED".equals(p.status)) {
            JsonObject before = details(p);
            update(p, req);
            if (before.equals(details(p))) {
                throw new Fail(322, "The pharmacy rejected these details. Please change them before sending them again.");
            }
            p.status = "CONFIRMED";
            return details(p);
        }
        update(p, req);
        return details(p);
    }

    private JsonElement sendOrder(JsonObject req) {
        Patient p = login(req, true);
        approved(p);
        JsonArray lines = req.has("prescriptions") ? req.getAsJsonArray("prescriptions") : null;
        if (lines == null || lines.size() == 0) {
            throw new Fail(100, "The order has no items.");
        }
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            if (str(line, "drugname") == null || str(line, "drugname").trim().isEmpty()) {
                throw new Fail(100, "An item of the order has no drug name.");
            }
        }
        for (JsonElement e : lines) {
            Order o = newOrder(p, e.getAsJsonObject());
            Servers.log("order " + o.id + " from " + p.mail + ": " + o.quantity + " x " + o.drugname);
        }
        return ordersPayload(p);
    }

    private JsonElement removeOrder(JsonObject req) {
        Patient p = login(req, true);
        List<Long> ids = new ArrayList<>();
        if (req.has("orderid") && req.get("orderid").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("orderid")) {
                ids.add(Long.parseLong(e.getAsString().trim()));
            }
        }
        for (Long id : ids) {
            Order o = order(p, id);
            if (!status(o, "collected", "delivered", "cancelled", "archive")) {
                throw new Fail(110, "Order " + id + " is still " + o.status + " and can't be removed.");
            }
        }
        for (Long id : ids) {
            orders.remove(order(p, id));
        }
        return ordersPayload(p);
    }

    private JsonElement setOrderStatus(JsonObject req) {
        Patient p = login(req, true);
        Order o = order(p, req.get("orderid").getAsLong());
        String status = str(req, "status");
        if ("cancelled".equalsIgnoreCase(status) && !status(o, "submitted", "acknowledged")) {
            throw new Fail(110, "The order is " + o.status + " and can't be cancelled any more.");
        }
        o.status = status;
        o.updated = System.currentTimeMillis();
        return new JsonObject();
    }

    private JsonElement updatePushId(JsonObject req) {
        Patient p = login(req, false);
        p.pushid = str(req, "pushid");
        addDevice(p, str(req, "deviceid"));
        return new JsonObject();
    }

    private JsonElement confirmPhoneNumber(JsonObject req) {
        Patient p = login(req, true);
        String code = str(req, "code");
        if (p.smsCode == null || code == null || !p.smsCode.equals(code.trim())) {
            throw new Fail(312, "The verification code is not correct.");
        }
        p.smsConfirmed = 1;
        p.smsCode = null;
        if ("REGISTERED".equals(p.status)) {
            p.status = "CONFIRMED";
        }
        return details(p);
    }

    private JsonElement resendConfirmationCodes(JsonObject req) {
        Patient p = login(req, true);
        if (confirmed(p)) {
            return new JsonObject();
        }
        if (System.currentTimeMillis() - p.codeSentAt < RESEND_AFTER_MS) {
            throw new Fail(324, "A verification code has already been sent. Please wait a minute.");
        }
        sendVerification(p);
        return new JsonObject();
    }

    private JsonElement sendResetPinCode(JsonObject req) {
        Patient p = patient(req);
        long now = System.currentTimeMillis();
        if (p.resetCode != null && now - p.resetSentAt < RESET_CODE_VALID_MS) {
            throw new Fail(318, "A code to reset your PIN has already been sent to " + p.mail + ".");
        }
        p.resetCode = digits(6);
        p.resetSentAt = now;
        sendCode(p, "reset", p.resetCode, "Your code to reset your PIN: " + p.resetCode);
        return new JsonObject();
    }

    private JsonElement resetPin(JsonObject req) {
        Patient p = patient(req);
        String code = str(req, "code");
        if (p.resetCode == null || code == null || !p.resetCode.equals(code.trim())
                || System.currentTimeMillis() - p.resetSentAt > RESET_CODE_VALID_MS) {
            throw new Fail(315, "The reset code is not correct.");
        }
        if (str(req, "pin") == null) {
            throw new Fail(100, "The new PIN is missing.");
        }
        p.pin = str(req, "pin").toLowerCase();
        p.resetCode = null;
        return new JsonObject();
    }

    private JsonElement changePin(JsonObject req) {
        Patient p = login(req, true);
        if (str(req, "newpin") == null) {
            throw new Fail(100, "The new PIN is missing.");
        }
        p.pin = str(req, "newpin").toLowerCase();
        return new JsonObject();
    }

    private JsonElement acceptTerms(JsonObject req) {
        Patient p = login(req, false);
        p.termsVersion = termsVersion;
        return new JsonObject();
    }

    private JsonElement getDrugsDB(JsonObject req) {
        JsonObject payload = new JsonObject();
        if (drugsHash.equalsIgnoreCase(str(req, "data_hash"))) {
            payload.addProperty("file", "");
            payload.addProperty("data_hash", "");
        } else {
            payload.addProperty("file", BASE + "getDrugsFile/");
            payload.addProperty("data_hash", drugsHash);
        }
        return payload;
    }

    private String confirmMail(String mail, String code) {
        Patient p = mail == null ? null : patients.get(mail.trim().toLowerCase());
        if (p == null || p.mailCode == null || !p.mailCode.equals(code)) {
            return "This confirmation link is not valid.";
        }
        p.mailConfirmed = 1;
        p.mailCode = null;
        if ("REGISTERED".equals(p.status)) {
            p.status = "CONFIRMED";
        }
        Servers.log("e-mail confirmed: " + p.mail);
        return "Thank you, your e-mail address is confirmed.";
    }

    // ---- admin (Servers.admin) -----------------------------------------------------------

    synchronized Object adminPatientStatus(String mail, String status) {
        Patient p = mail == null ? null : patients.get(mail.trim().toLowerCase());
        if (p == null) {
            return null;
        }
        p.status = status;
        Servers.log("admin: " + p.mail + " -> " + status);
        return details(p);
    }

    synchronized Object adminOrderStatus(long id, String status) {
        for (Order o : orders) {
            if (o.id == id) {
                o.status = status;
                o.updated = System.currentTimeMillis();
                Servers.log("admin: order " + id + " -> " + status);
                return o;
            }
        }
        return null;
    }

    synchronized Object adminChangeTerms() {
        termsVersion++;
        Servers.log("admin: terms changed, version " + termsVersion);
        JsonObject o = new JsonObject();
        o.addProperty("terms_version", termsVersion);
        return o;
    }

    /** Terms changed for one patient only, so runs sharing the servers are not affected. */
    synchronized Object adminPatientTerms(String mail) {
        Patient p = mail == null ? null : patients.get(mail.trim().toLowerCase());
        if (p == null) {
            return null;
        }
        p.termsVersion = termsVersion - 1;
        Servers.log("admin: terms changed for " + p.mail);
        return details(p);
    }

    synchronized Object adminCodes(String mail) {
        JsonArray list = new JsonArray();
        for (int i = codes.size() - 1; i >= 0; i--) {
            JsonObject c = codes.get(i);
            if (mail == null || mail.trim().equalsIgnoreCase(c.get("mail").getAsString())) {
                list.add(c);
            }
        }
        return list;
    }

    // ---- helpers -------------------------------------------------------------------------

    private Pharmacy pharmacy(String id) {
        Pharmacy p = id == null ? null : pharmacies.get(id.trim().toLowerCase());
        if (p == null) {
            throw new Fail(307, "There is no pharmacy with the ID " + id + ".");
        }
        if (p.removed) {
            throw new Fail(106, "This pharmacy has been removed from the service.");
        }
        return p;
    }

    private Patient patient(JsonObject req) {
        String mail = str(req, "mail");
        Patient p = mail == null ? null : patients.get(mail.trim().toLowerCase());
        if (p == null) {
            throw new Fail(310, "There is no account for this e-mail address.");
        }
        return p;
    }

    private void checkPin(Patient p, String pin) {
        if (pin == null || !pin.equalsIgnoreCase(p.pin)) {
            throw new Fail(301, "The PIN is not correct.");
        }
    }

    /** Mail and PIN, the patient's pharmacy, a disabled or removed account and (if asked) changed terms. */
    private Patient login(JsonObject req, boolean terms) {
        Patient p = patient(req);
        checkPin(p, str(req, "pin"));
        Pharmacy pharmacy = pharmacies.get(String.valueOf(p.pharmacyId).toLowerCase());
        if (pharmacy != null && pharmacy.removed) {
            throw new Fail(106, "Your pharmacy has been removed from the service.");
        }
        if ("DISABLED".equals(p.status)) {
            throw new Fail(319, "Your account has been disabled by the pharmacy. Please contact your pharmacy.", details(p));
        }
        if ("REMOVED".equals(p.status)) {
            throw new Fail(314, "Your account has been removed by the pharmacy.", details(p));
        }
        if (terms && p.termsVersion < termsVersion) {
            throw new Fail(330, "The terms and conditions have changed. Please read and accept them to continue.");
        }
        return p;
    }

    private void approved(Patient p) {
        if (!"APPROVED".equals(p.status)) {
            throw new Fail(316, "Your pharmacy has not approved your registration yet.");
        }
    }

    private static boolean confirmed(Patient p) {
        return p.smsConfirmed == 1 || p.mailConfirmed == 1;
    }

    private void sendVerification(Patient p) {
        p.codeSentAt = System.currentTimeMillis();
        if ("mail".equalsIgnoreCase(p.verifyby)) {
            p.mailCode = digits(8);
            String link = BASE + "confirmMail/?mail=" + encode(p.mail) + "&code=" + p.mailCode;
            sendCode(p, "mail", p.mailCode, "Please confirm your e-mail address: " + link);
        } else {
            p.smsCode = digits(6);
            sendCode(p, "sms", p.smsCode, "Your verification code: " + p.smsCode);
        }
    }

    private void sendCode(Patient p, String kind, String code, String text) {
        JsonObject c = new JsonObject();
        c.addProperty("time", System.currentTimeMillis());
        c.addProperty("kind", kind);
        c.addProperty("mail", p.mail);
        c.addProperty("phone", p.phone);
        c.addProperty("code", code);
        c.addProperty("text", text);
        codes.add(c);
        Servers.log(("sms".equals(kind) ? "SMS to " + p.phone : "e-mail to " + p.mail) + ": " + text);
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static void addDevice(Patient p, String deviceId) {
        if (deviceId != null && !p.devices.contains(deviceId)) {
            p.devices.add(deviceId);
        }
    }

    /** Copies the nomination/details keys present in the request. */
    private static void update(Patient p, JsonObject o) {
        p.title = or(str(o, "title"), p.title);
        p.forename = or(str(o, "forename"), or(str(o, "firstname"), p.forename));
        p.surname = or(str(o, "surname"), or(str(o, "lastname"), p.surname));
        p.address1 = or(str(o, "address1"), p.address1);
        p.address2 = or(str(o, "address2"), p.address2);
        p.postcode = or(str(o, "postcode"), p.postcode);
        p.nhs = or(str(o, "nhs"), p.nhs);
        p.phone = or(str(o, "phone"), p.phone);
        p.birthdate = or(str(o, "birthdate"), p.birthdate);
        p.country = or(str(o, "country"), p.country);
        if (o.has("sex") && o.get("sex").isJsonPrimitive()) {
            p.sex = o.get("sex").getAsInt();
        }
        if (o.has("surgery") && !o.get("surgery").isJsonNull()) {
            p.surgery = o.get("surgery");
        }
    }

    private JsonObject details(Patient p) {
        JsonObject d = new JsonObject();
        Pharmacy pharmacy = pharmacies.get(String.valueOf(p.pharmacyId).toLowerCase());
        d.addProperty("pharmacyid", p.pharmacyId);
        d.addProperty("pharmacyname", pharmacy == null ? "" : pharmacy.name());
        d.addProperty("status", p.status);
        d.addProperty("mail_confirmed", p.mailConfirmed);
        d.addProperty("sms_confirmed", p.smsConfirmed);
        d.addProperty("title", p.title);
        d.addProperty("forename", p.forename);
        d.addProperty("surname", p.surname);
        d.addProperty("name", (or(p.forename, "") + " " + or(p.surname, "")).trim());
        d.addProperty("address1", p.address1);
        d.addProperty("address2", p.address2);
        d.addProperty("birthdate", p.birthdate);
        d.addProperty("sex", p.sex);
        d.addProperty("phone", p.phone);
        d.addProperty("postcode", p.postcode);
        d.addProperty("nhs", p.nhs);
        d.addProperty("country", p.country);
        d.addProperty("mail", p.mail);
        d.add("devices", Servers.GSON.toJsonTree(p.devices));
        if (p.surgery != null) {
            d.add("surgery", p.surgery);
        }
        d.addProperty("verifyby", p.verifyby == null ? "sms" : p.verifyby);
        return d;
    }

    private Order newOrder(Patient p, JsonObject line) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.mail = p.mail;
        o.pharmacyId = p.pharmacyId;
        o.drugname = str(line, "drugname");
        o.reason = or(str(line, "reason"), "");
        o.quantity = line.has("quantity") ? line.get("quantity").getAsInt() : 1;
        o.status = "submitted";
        o.note = "";
        o.created = System.currentTimeMillis();
        o.updated = o.created;
        o.amp = str(line, "amp");
        o.ampp = str(line, "ampp");
        o.vmp = str(line, "vmp");
        o.vmpp = str(line, "vmpp");
        o.code = str(line, "code");
        o.size = str(line, "size");
        o.strength = str(line, "strength");
        orders.add(o);
        return o;
    }

    private Order order(Patient p, long id) {
        for (Order o : orders) {
            if (o.id == id && o.mail.equalsIgnoreCase(p.mail)) {
                return o;
            }
        }
        throw new Fail(110, "There is no order " + id + ".");
    }

    private static boolean status(Order o, String... values) {
        for (String v : values) {
            if (v.equalsIgnoreCase(o.status)) {
                return true;
            }
        }
        return false;
    }

    /** {"prescriptions":[{"pharmacyid","pharmacyname","pres":[orders, newest first]}]} */
    private JsonObject ordersPayload(Patient p) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (!o.mail.equalsIgnoreCase(p.mail)) {
                continue;
            }
            JsonObject g = groups.get(o.pharmacyId);
            if (g == null) {
                Pharmacy pharmacy = pharmacies.get(String.valueOf(o.pharmacyId).toLowerCase());
                g = new JsonObject();
                g.addProperty("pharmacyid", o.pharmacyId);
                g.addProperty("pharmacyname", pharmacy == null ? "" : pharmacy.name());
                g.add("pres", new JsonArray());
                groups.put(o.pharmacyId, g);
            }
            g.getAsJsonArray("pres").add(Servers.GSON.toJsonTree(o));
        }
        JsonObject payload = new JsonObject();
        payload.add("prescriptions", Servers.GSON.toJsonTree(groups.values()));
        return payload;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String or(String a, String b) {
        return a != null ? a : b;
    }
}
