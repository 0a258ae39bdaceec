// Stand-in for the app's backend: the router, with one handler per endpoint the app calls under
// /mobile/<Name>. Every JSON answer is HTTP 200 with the StatusCode/StatusMessage envelope the callers
// switch on (200 done, 400 wrong or missing parameter, 401 missing or unknown access token), and the
// keys and rows each caller reads. Lists page by startIndex, PAGE_SIZE rows at a time.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

/**
 * Serves each /mobile/<Name> call from the in-memory Store. Query and form parameters go into a
 * Call, the handler runs while holding a lock on the store, and any ApiError or other
 * RuntimeException becomes a StatusCode/StatusMessage envelope sent with HTTP 200. Handlers share
 * helpers for the access checks (ticket, quote, request), paging, and the derived views of
 * tickets, invoices and subscriptions. Everything a handler changes lives only in the store, so
 * BackendServer.reset, which builds a new Router over a freshly loaded seed, undoes all of it.
 */
final class Router {

    static final int PAGE_SIZE = 10;
    private static final String CUSTOMER = "1";
    /** Invoice statuses (the invoices screen opens on "2", the unpaid ones). */
    private static final String PAID = "1";
    private static final String UNPAID = "2";
    private static final String FILES = "https://files.example:8017";
    private static final byte[] PNG = png();

    final Store store;
    private final Map<String, Handler> routes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    interface Handler {
        /** Answers a JsonObject (sent as JSON) or a Response (sent as it is). */
        Object handle(Call c);
    }

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One call: its parameters (query and form body, names in any case) and the signed-in user. */
    final class Call {
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Request request;
        private JsonObject user;

        Call(Request request) {
            this.request = request;
        }

        String opt(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** A parameter that must be present; 400 when it is missing or empty. */
        String p(String name) {
            String v = opt(name);
            if (v.isEmpty() || v.equals("null")) {
                throw new ApiError(400, name + " is required");
            }
            return v;
        }

        int num(String name) {
            String v = p(name);
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, name + " must be a number");
            }
        }

        String token() {
            String auth = request.headers.getOrDefault("authorization", "");
            if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return auth.substring(7).trim();
            }
            return opt("accessToken");
        }

        /** The user of the access token; 401 when the token is missing or unknown. */
        JsonObject user() {
            if (user == null) {
                user = store.userByToken(token());
                if (user == null) {
                    throw new ApiError(401, "Unauthorized: the access token is missing or has expired");
                }
            }
            return user;
        }

        String userId() {
            return s(user(), "ID");
        }

        boolean isCustomer() {
            return CUSTOMER.equals(s(user(), "Type"));
        }
    }

    Router(Store store) {
        this.store = store;
        registerAccount();
        registerCatalogue();
        registerAddresses();
        registerTickets();
        registerQuotes();
        registerInvoicesAndRequests();
        registerPayments();
        registerInspections();
    }

    // ------------------------------------------------------------------ dispatch

    Response handle(Request request) {
        String target = request.target;
        int q = target.indexOf('?');
        String path = q >= 0 ? target.substring(0, q) : target;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            int slash = path.indexOf('/', path.indexOf("//") + 2);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        Call call = new Call(request);
        if (q >= 0) {
            parseForm(target.substring(q + 1), call.params);
        }
        String type = request.headers.getOrDefault("content-type", "application/x-www-form-urlencoded");
        if (request.body.length > 0 && type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), call.params);
        }
        // Any path under /images/ gets the same 16-pixel blue PNG in this stub, whatever file name
        // the URL carries; a real file server would send the picture the URL names.
        if (path.startsWith("/images/")) {
            return new Response(200, "image/png", PNG);
        }
        Handler handler = path.startsWith("/mobile/") ? routes.get(path.substring("/mobile/".length())) : null;
        if (handler == null) {
            return json(envelope(404, "Unknown endpoint " + path));
        }
        Object result;
        try {
            synchronized (store) {
                result = handler.handle(call);
            }
        } catch (ApiError e) {
            result = envelope(e.code, e.getMessage());
        } catch (RuntimeException e) {
            result = envelope(400, "Bad request: " + e);
        }
        return result instanceof Response ? (Response) result : json((JsonObject) result);
    }

    private static Response json(JsonObject body) {
        return new Response(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Splits a query or form body; values are decoded leniently (a stray '%' stays as it is). */
    static void parseForm(String text, Map<String, String> into) {
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = decode(eq >= 0 ? part.substring(0, eq) : part);
            String value = eq >= 0 ? decode(part.substring(eq + 1)) : "";
            if (!key.isEmpty() && !into.containsKey(key)) {
                into.put(key, value);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ shared helpers

    static JsonObject envelope(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("StatusCode", code);
        o.addProperty("StatusMessage", message);
        return o;
    }

    static JsonObject ok(String message) {
        return envelope(200, message);
    }

    /** Builds a JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v instanceof JsonElement) {
            o.add(key, (JsonElement) v);
        } else if (v instanceof Number) {
            o.addProperty(key, (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty(key, (Boolean) v);
        } else {
            o.addProperty(key, v == null ? "" : v.toString());
        }
    }

    static JsonObject copy(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, src.has(k) ? src.get(k).deepCopy() : new JsonPrimitive(""));
        }
        return o;
    }

    static String s(JsonObject row, String key) {
        return Store.str(row, key);
    }

    static JsonArray arr(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    /** Adds one page of rows (from startIndex, PAGE_SIZE rows) under key. */
    static JsonObject page(JsonObject answer, String key, List<JsonObject> rows, Call c) {
        int start = c.opt("startIndex").isEmpty() ? 0 : c.num("startIndex");
        if (start < 0) {
            throw new ApiError(400, "startIndex must not be negative");
        }
        answer.add(key, arr(rows.subList(Math.min(start, rows.size()), Math.min(start + PAGE_SIZE, rows.size()))));
        return answer;
    }

    private List<JsonObject> where(String collection, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : store.rows(collection)) {
            if (test.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    /** The row with that id, or 400 "<what> not found". */
    private JsonObject find(String collection, String id, String what) {
        JsonObject row = store.byId(collection, id);
        if (row == null) {
            throw new ApiError(400, what + " " + id + " was not found");
        }
        return row;
    }

    private static boolean matches(String key, JsonObject row, String... fields) {
        if (key.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (s(row, f).toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Whether value is one of the comma-separated choices of that parameter; no choice passes all. */
    private static boolean chosen(Call c, String parameter, String value) {
        String choices = c.opt(parameter);
        return choices.isEmpty() || List.of(choices.split(",")).contains(value);
    }

    /** Whether user has loaded the message (GetMessages marks it). */
    private static boolean readBy(JsonObject m, String user) {
        return m.has("ReadBy") && m.getAsJsonArray("ReadBy").contains(new JsonPrimitive(user));
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort(Comparator.comparingInt((JsonObject r) -> Integer.parseInt(s(r, "ID"))).reversed());
        return rows;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static double number(String v, String name) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a number");
        }
    }

    /** Reads "2026-12-20", "2026-12-5", "20-12-2026" or "20/12/2026". */
    static LocalDate date(String v, String name) {
        String[] p = v.trim().split("[-/ ]");
        try {
            if (p.length >= 3) {
                return p[0].length() == 4
                        ? LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                        : LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
            }
        } catch (RuntimeException ignored) {
        }
        throw new ApiError(400, name + " is not a valid date");
    }

    private void log(JsonObject ticket, JsonObject user, String comment) {
        store.insert("actionLogs", obj("TicketID", Integer.parseInt(s(ticket, "ID")), "Comment", comment,
                "ActionDateTime", Store.now(), "Username", s(user, "Name")));
    }

    private String userName(String id) {
        JsonObject u = store.byId("users", id);
        return u == null ? "" : s(u, "Name");
    }

    private JsonArray technicians() {
        JsonArray a = new JsonArray();
        for (JsonObject u : store.rows("users")) {
            if (!CUSTOMER.equals(s(u, "Type"))) {
                a.add(obj("ID", u.get("ID"), "Name", s(u, "Name")));
            }
        }
        return a;
    }

    // ------------------------------------------------------------------ account, home, help

    private void registerAccount() {
        routes.put("GetSplashScreens", c -> {
            JsonObject o = ok("OK");
            o.add("Screens", store.array("splashScreens").deepCopy());
            return o;
        });

        routes.put("SendOTP", c -> {
            String mobile = c.p("mobile");
            String type = c.opt("type");
            JsonObject existing = userByLogin(mobile, c.opt("email"));
            if (type.equalsIgnoreCase("registration") && existing != null) {
                throw new ApiError(400, "This mobile number or email is already registered");
            }
            if (!type.isEmpty() && !type.equalsIgnoreCase("registration") && existing == null) {
                throw new ApiError(400, "No account uses this mobile number");
            }
            // The stub sends nothing to the mobile number, although the message says a code was
            // sent. The four-digit code comes back in the answer as VerificationCode and is kept
            // in store.otpCodes until Register uses it.
            String code = Store.randomDigits(4);
            store.otpCodes.put(mobile, code);
            JsonObject o = ok("A verification code was sent to " + mobile);
            o.addProperty("VerificationCode", Integer.parseInt(code));
            return o;
        });

        routes.put("Register", c -> {
            String mobile = c.p("mobile");
            String code = !c.opt("verificationCode").isEmpty() ? c.opt("verificationCode") : c.p("code");
            if (!code.equals(store.otpCodes.get(mobile))) {
                throw new ApiError(400, "The verification code is wrong");
            }
            String email = c.p("email");
            if (userByLogin(mobile, email) != null) {
                throw new ApiError(400, "This mobile number or email is already registered");
            }
            String password = decode(c.p("password"));
            if (password.length() < 8) {
                throw new ApiError(400, "The password must have at least 8 characters");
            }
            store.otpCodes.remove(mobile);
            JsonObject user = store.insert("users", obj("ID", store.nextId("users"), "Name", c.p("name"),
                    "Mobile", mobile, "Email", email, "Password", password, "Type", CUSTOMER,
                    "CountryCode", c.opt("countryCode"), "Nationality", c.opt("nationality"),
                    "CustomerType", c.opt("customerType"), "DateOfBirth", "", "ProfilePictureGUID", ""));
            return session(user, "Your account was created");
        });

        routes.put("Login", c -> {
            String login = !c.opt("userName").isEmpty() ? c.opt("userName")
                    : !c.opt("mobile").isEmpty() ? c.opt("mobile") : c.p("email");
            String password = c.p("password");
            JsonObject user = userByLogin(login, login);
            if (user == null || !(s(user, "Password").equals(password) || s(user, "Password").equals(decode(password)))) {
                throw new ApiError(400, "The user name or password is wrong");
            }
            return session(user, "Welcome " + s(user, "Name"));
        });

        routes.put("Logout", c -> {
            c.user();
            store.logout(c.token());
            return ok("You are logged out");
        });

        routes.put("RefreshToken", c -> {
            String[] tokens = store.refresh(c.p("refreshToken"));
            if (tokens == null) {
                throw new ApiError(400, "Your session has expired, please log in again");
            }
            return obj("StatusCode", 200, "StatusMessage", "OK", "AccessToken", tokens[0], "RefreshToken", tokens[1]);
        });

        routes.put("ChangePassword", c -> {
            JsonObject user = c.user();
            if (!s(user, "Password").equals(c.p("oldPassword"))) {
                throw new ApiError(400, "The current password is wrong");
            }
            String next = c.p("newPassword");
            if (next.length() < 8) {
                throw new ApiError(400, "The new password must have at least 8 characters");
            }
            user.addProperty("Password", next);
            return ok("Your password was changed");
        });

        routes.put("GetProfileFields", c -> {
            JsonObject user = c.user();
            JsonArray fields = new JsonArray();
            for (JsonObject f : store.rows("profileFields")) {
                JsonObject row = copy(f, "FieldID", "FieldName", "DataType");
                // EditProfile compares the flags with the text "True".
                row.addProperty("Required", f.get("Required").getAsBoolean() ? "True" : "False");
                row.addProperty("ReadOnly", f.get("ReadOnly").getAsBoolean() ? "True" : "False");
                row.addProperty("FieldValue", s(user, s(f, "Key")));
                row.addProperty("IconURL", FILES + "/images/field-" + s(f, "FieldID") + ".png");
                fields.add(row);
            }
            JsonObject o = ok("OK");
            o.add("Fields", fields);
            return o;
        });

        routes.put("UpdateProfile", c -> {
            JsonObject user = c.user();
            Matcher m = Pattern.compile("\\{(\\d+):([^}]*)\\}").matcher(c.p("fields"));
            JsonObject changes = new JsonObject();
            while (m.find()) {
                JsonObject field = null;
                for (JsonObject f : store.rows("profileFields")) {
                    if (s(f, "FieldID").equals(m.group(1))) {
                        field = f;
                    }
                }
                if (field == null) {
                    throw new ApiError(400, "Unknown profile field " + m.group(1));
                }
                if (field.get("ReadOnly").getAsBoolean()) {
                    continue;
                }
                if (field.get("Required").getAsBoolean() && m.group(2).trim().isEmpty()) {
                    throw new ApiError(400, s(field, "FieldName") + " is required");
                }
                String value = m.group(2).trim();
                if ("Date".equals(s(field, "DataType")) && !value.isEmpty()) {
                    // EditProfile reads a date field's value as dd-MMM-yyyy.
                    value = date(value, s(field, "FieldName")).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US));
                }
                changes.addProperty(s(field, "Key"), value);
            }
            changes.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
            return ok("Your profile was updated");
        });

        routes.put("ChangeProfilePicture", c -> {
            JsonObject user = c.user();
            byte[] picture = base64(c.p("photoBase64"), "photoBase64");
            String guid = "img-" + Store.randomToken().substring(0, 12);
            store.files.put(guid, picture);
            user.addProperty("ProfilePictureGUID", guid);
            JsonObject o = ok("Your picture was changed");
            o.addProperty("ProfilePictureGUID", guid);
            return o;
        });

        routes.put("GetPendingCounts", c -> {
            String me = c.userId();
            // the unread messages from others among those that GetMessages without a ticket returns
            int messages = where("messages", m -> !s(m, "FromUserID").equals(me) && !readBy(m, me)
                    && s(m, "UserID").equals(me)).size();
            JsonObject o = ok("OK");
            o.addProperty("MessagesCount", messages);
            o.addProperty("TicketsCount", openTickets(c));
            o.addProperty("QuotesCount", pendingQuotes(c));
            o.addProperty("InvoicesCount", unpaidInvoices(c));
            o.addProperty("RequestsCount", pendingRequests(c));
            return o;
        });

        routes.put("GetHome", c -> {
            boolean customer = c.isCustomer();
            String me = c.userId();
            JsonObject o = ok("OK");
            o.addProperty("ShowTickets", true);
            o.addProperty("ShowAddresses", customer);
            o.addProperty("ShowSubscriptions", customer);
            o.addProperty("ShowInvoices", customer);
            o.addProperty("ShowInspectionReports", !customer);
            o.addProperty("ShowRequests", customer);
            o.addProperty("ShowQuotes", true);
            o.addProperty("TicketsCount", String.valueOf(openTickets(c)));
            o.addProperty("QuotesCount", String.valueOf(pendingQuotes(c)));
            o.addProperty("RequestsCount", String.valueOf(pendingRequests(c)));
            o.addProperty("InvoicesCount", String.valueOf(unpaidInvoices(c)));
            o.addProperty("AddressesCount", String.valueOf(where("addresses", a -> s(a, "UserID").equals(me)).size()));
            o.addProperty("InspectionsReportCount", String.valueOf(store.rows("reports").size()));
            o.addProperty("MaintenanceServicesCount", String.valueOf(store.rows("services").size()));
            o.addProperty("SubscriptionsCount", String.valueOf(where("subscriptions", x -> s(x, "CustomerID").equals(me)).size()));
            o.add("Banners", store.array("banners").deepCopy());
            return o;
        });

        routes.put("GetHelp", c -> {
            c.user();
            JsonObject o = ok("OK");
            store.data.getAsJsonObject("help").entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
            return o;
        });
    }

    private JsonObject userByLogin(String mobileOrName, String email) {
        for (JsonObject u : store.rows("users")) {
            String mobile = s(u, "Mobile");
            if ((!mobileOrName.isEmpty() && (mobile.equals(mobileOrName) || mobileOrName.endsWith(mobile)
                    || s(u, "Email").equalsIgnoreCase(mobileOrName)))
                    || (!email.isEmpty() && s(u, "Email").equalsIgnoreCase(email))) {
                return u;
            }
        }
        return null;
    }

    /** The answer of Login and Register: the tokens and what the app keeps about the user. */
    private JsonObject session(JsonObject user, String message) {
        String[] tokens = store.issueTokens(s(user, "ID"));
        boolean customer = CUSTOMER.equals(s(user, "Type"));
        JsonObject o = ok(message);
        put(o, "ID", user.get("ID"));
        o.addProperty("AccessToken", tokens[0]);
        o.addProperty("RefreshToken", tokens[1]);
        for (String k : new String[] {"Type", "Name", "Mobile", "Email", "CountryCode", "Nationality", "ProfilePictureGUID"}) {
            o.addProperty(k, s(user, k));
        }
        o.addProperty("Country", s(user, "Nationality"));
        o.addProperty("Verified", true);
        // The profile screen lets the user change the password unless this is false.
        o.addProperty("ChangePassword", true);
        o.addProperty("ShowServices", customer);
        o.addProperty("ShowMessage", true);
        o.addProperty("ShowInvoices", customer);
        o.addProperty("ShowJobs", !customer);
        o.addProperty("ShowTrip", !customer);
        o.addProperty("ShowTracking", customer);
        o.addProperty("MaxFileSize", store.data.get("maxFileSizeKb").getAsInt());
        JsonObject contact = store.data.getAsJsonObject("contact");
        o.addProperty("ContactTelephone", s(contact, "Telephone"));
        o.addProperty("ContactEmail", s(contact, "Email"));
        o.addProperty("ContactWebsite", s(contact, "Website"));
        o.add("Services", servicesRows());
        o.add("Countries", store.array("countries").deepCopy());
        o.add("UnitTypes", store.array("unitTypes").deepCopy());
        o.add("CarTypes", store.array("carTypes").deepCopy());
        o.add("Colors", store.array("carColors").deepCopy());
        o.add("CancelReasons", store.array("cancelReasons").deepCopy());
        o.add("DeclineReasons", store.array("declineReasons").deepCopy());
        // The sign-in answer names the methods (the checkout looks for "Cash" and "Card" in this list).
        JsonArray methodNames = new JsonArray();
        store.rows("paymentMethods").forEach(m -> methodNames.add(s(m, "Name")));
        o.add("PaymentMethods", methodNames);
        o.add("OffDays", store.array("offDays").deepCopy());
        o.add("Users", technicians());
        JsonArray addresses = new JsonArray();
        for (JsonObject a : where("addresses", x -> s(x, "UserID").equals(s(user, "ID")))) {
            addresses.add(copy(a, "ID", "Name", "Description", "Latitude", "Longitude"));
        }
        o.add("Addresses", addresses);
        JsonArray statuses = new JsonArray();
        store.rows("ticketStatuses").forEach(st -> statuses.add(copy(st, "StatusID", "StatusName", "StatusColor")));
        o.add("TicketStatuses", statuses);
        return o;
    }

    private JsonArray servicesRows() {
        JsonArray a = new JsonArray();
        for (JsonObject sv : store.rows("services")) {
            a.add(copy(sv, "ID", "Name", "Description", "ComingSoon", "SortOrder", "Icon", "IconURL"));
        }
        return a;
    }

    private static byte[] base64(String text, String name) {
        try {
            return Base64.getMimeDecoder().decode(text.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, name + " is not valid Base64");
        }
    }

    // ------------------------------------------------------------------ services, periods, places

    private void registerCatalogue() {
        routes.put("GetServices", c -> {
            c.user();
            List<JsonObject> rows = new ArrayList<>();
            servicesRows().forEach(e -> rows.add(e.getAsJsonObject()));
            return page(ok("OK"), "Services", rows, c);
        });

        routes.put("GetServiceTypes", c -> {
            c.user();
            String serviceId = s(find("services", c.p("serviceID"), "Service"), "ID");
            JsonArray types = new JsonArray();
            for (JsonObject t : where("serviceTypes", t -> s(t, "ServiceID").equals(serviceId))) {
                types.add(copy(t, "ID", "Name", "SortOrder", "Active", "Description"));
            }
            JsonObject o = ok("OK");
            o.add("Types", types);
            return o;
        });

        routes.put("GetAvailablePeriods", c -> {
            c.user();
            LocalDate day = date(c.p("visitDate"), "visitDate");
            if (day.isBefore(LocalDate.now())) {
                throw new ApiError(400, "Please choose today or a later date");
            }
            JsonArray periods = new JsonArray();
            // Off days are dates ("yyyy-MM-dd"), as the booking screens read them into the date picker.
            boolean offDay = store.array("offDays").contains(new JsonPrimitive(day.toString()));
            for (JsonObject p : store.rows("periods")) {
                boolean started = day.equals(LocalDate.now()) && !LocalTime.parse(s(p, "StartTime")).isAfter(LocalTime.now());
                if (!offDay && p.get("Active").getAsBoolean() && !started) {
                    periods.add(copy(p, "ID", "Name", "StartTime", "EndTime", "Active", "Type", "SortOrder", "Comment", "ChargePercentage"));
                }
            }
            JsonObject o = ok(periods.size() == 0 ? "No visit periods are free on this day" : "OK");
            o.add("Periods", periods);
            return o;
        });

        routes.put("GetCountries", c -> {
            c.user();
            JsonObject o = ok("OK");
            o.add("Countries", store.array("countries").deepCopy());
            return o;
        });

        routes.put("GetCities", c -> {
            c.user();
            String country = c.opt("countryID");
            JsonArray cities = new JsonArray();
            for (JsonObject city : where("cities", x -> country.isEmpty() || s(x, "CountryID").equals(country))) {
                cities.add(copy(city, "ID", "Name"));
            }
            JsonObject o = ok("OK");
            o.add("Cities", cities);
            return o;
        });

        routes.put("GetAreas", c -> {
            c.user();
            String city = c.opt("cityID");
            JsonArray areas = new JsonArray();
            for (JsonObject area : where("areas", x -> city.isEmpty() || s(x, "CityID").equals(city))) {
                areas.add(copy(area, "ID", "Name"));
            }
            JsonObject o = ok("OK");
            o.add("Areas", areas);
            return o;
        });

        routes.put("GetBuildings", c -> {
            c.user();
            List<JsonObject> rows = store.rows("buildings");
            if (!c.opt("latitude").isEmpty() && !c.opt("longitude").isEmpty()) {
                double lat = number(c.opt("latitude"), "latitude");
                double lon = number(c.opt("longitude"), "longitude");
                rows.sort(Comparator.comparingDouble(b -> Math.hypot(b.get("Latitude").getAsDouble() - lat,
                        b.get("Longitude").getAsDouble() - lon)));
            }
            JsonArray buildings = new JsonArray();
            rows.forEach(b -> buildings.add(copy(b, "ID", "Name", "Code")));
            JsonObject o = ok("OK");
            o.add("Buildings", buildings);
            return o;
        });

        routes.put("GetPartCategories", c -> {
            c.user();
            JsonObject o = ok("OK");
            o.add("Categories", store.array("partCategories").deepCopy());
            return o;
        });

        routes.put("GetCategoryParts", c -> {
            c.user();
            String category = s(find("partCategories", c.p("categoryID"), "Category"), "ID");
            JsonArray parts = new JsonArray();
            for (JsonObject part : where("quoteServiceTypes", x -> s(x, "CategoryID").equals(category))) {
                int quantity = 0;
                String storeName = "";
                for (JsonObject ps : where("partStores", x -> s(x, "PartID").equals(s(part, "ID")))) {
                    quantity += ps.get("AvailableQuantity").getAsInt();
                    storeName = storeName.isEmpty() ? s(ps, "Store") : storeName;
                }
                parts.add(obj("PartID", part.get("ID"), "PartName", s(part, "Name"), "AvailableQuantity", String.valueOf(quantity),
                        "Store", storeName, "QuantityType", s(part, "QuantityType"), "QuantityTypeText", s(part, "QuantityTypeText")));
            }
            JsonObject o = ok("OK");
            o.add("Parts", parts);
            return o;
        });

        routes.put("GetStoresForJob", c -> {
            c.user();
            find("jobs", c.p("jobID"), "Job");
            JsonObject o = ok("OK");
            o.add("Stores", store.array("stores").deepCopy());
            return o;
        });

        routes.put("GetStoresForPart", c -> {
            c.user();
            String part = c.p("partID");
            JsonArray stores = new JsonArray();
            for (JsonObject ps : where("partStores", x -> s(x, "PartID").equals(part))) {
                stores.add(copy(ps, "StoreID", "Store", "AvailableQuantity"));
            }
            JsonObject o = ok(stores.size() == 0 ? "No store holds this part" : "OK");
            o.add("PartStores", stores);
            return o;
        });
    }

    // ------------------------------------------------------------------ addresses

    private void registerAddresses() {
        Handler list = c -> {
            String me = c.userId();
            String key = c.opt("key");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : where("addresses", x -> s(x, "UserID").equals(me)
                    && matches(key, x, "Name", "Description", "Tower", "Unit"))) {
                rows.add(copy(a, "ID", "Name", "Description", "Tower", "Unit", "Latitude", "Longitude",
                        "ContactName", "ContactMobile", "ContractEndDate", "BorderColor", "Notes"));
            }
            return page(ok("OK"), "addresses", rows, c);
        };
        routes.put("GetAddresses", list);
        routes.put("GetUserAddresses", list);

        routes.put("GetAddressDetails", c -> {
            JsonObject address = find("addresses", c.p("addressID"), "Address");
            if (!s(address, "UserID").equals(c.userId())) {
                throw new ApiError(400, "Address " + s(address, "ID") + " was not found");
            }
            JsonObject o = ok("OK");
            o.add("Address", copy(address, "ID", "Name", "Description", "Tower", "Unit", "Latitude", "Longitude",
                    "ContactName", "ContactMobile", "ContractEndDate", "BorderColor", "Notes"));
            return o;
        });

        routes.put("NewAddress", c -> {
            JsonObject user = c.user();
            String building = c.opt("BuildingName");
            String unit = c.opt("UnitNumber");
            if (building.isEmpty() && c.opt("Latitude").isEmpty()) {
                throw new ApiError(400, "BuildingName or a location is required");
            }
            int id = store.nextId("addresses");
            String name = building.isEmpty() ? "Address " + id : building;
            store.insert("addresses", obj("ID", id, "UserID", user.get("ID"), "Name", name,
                    "Description", name + (unit.isEmpty() ? "" : ", unit " + unit), "Tower", building, "Unit", unit,
                    "BuildingCode", c.opt("BuildingCode"), "UnitTypeID", c.opt("UnitTypeID"),
                    "Latitude", c.opt("Latitude"), "Longitude", c.opt("Longitude"),
                    "ContactName", c.p("ContactName"), "ContactMobile", c.p("ContactMobile"), "ContractEndDate", "",
                    "BorderColor", "#9E9E9E", "Notes", c.opt("carParkingLocation"),
                    "CarNumber", c.opt("carNumber"), "CarTypeID", c.opt("carTypeID"), "CarColorID", c.opt("carColorID")));
            JsonObject o = ok("The address was added");
            o.addProperty("AddressID", id);
            return o;
        });

        routes.put("DeleteAddress", c -> {
            String me = c.userId();
            JsonObject address = find("addresses", c.p("addressID"), "Address");
            if (!s(address, "UserID").equals(me)) {
                throw new ApiError(400, "Address " + s(address, "ID") + " was not found");
            }
            for (JsonObject t : store.rows("tickets")) {
                if (s(t, "AddressID").equals(s(address, "ID")) && t.get("StatusInt").getAsInt() <= 2) {
                    throw new ApiError(400, "This address has open tickets and cannot be deleted");
                }
            }
            store.remove("addresses", address);
            return ok("The address was deleted");
        });
    }

    // ------------------------------------------------------------------ tickets, jobs, trips, files

    private List<JsonObject> myTickets(Call c) {
        String me = c.userId();
        boolean customer = c.isCustomer();
        return where("tickets", t -> s(t, customer ? "CustomerID" : "AssignedToID").equals(me));
    }

    private int openTickets(Call c) {
        return (int) myTickets(c).stream().filter(t -> t.get("StatusInt").getAsInt() <= 2).count();
    }

    /** A ticket the caller may see: the customer's own or, for staff, any. */
    private JsonObject ticket(Call c, String id) {
        JsonObject t = find("tickets", id, "Ticket");
        if (c.isCustomer() && !s(t, "CustomerID").equals(c.userId())) {
            throw new ApiError(400, "Ticket " + id + " was not found");
        }
        return t;
    }

    private JsonObject status(int statusInt) {
        for (JsonObject st : store.rows("ticketStatuses")) {
            if (st.get("StatusID").getAsInt() == statusInt) {
                return st;
            }
        }
        return new JsonObject();
    }

    private JsonObject openTrip(String ticketId) {
        for (JsonObject trip : store.rows("trips")) {
            if (s(trip, "TicketID").equals(ticketId) && s(trip, "EndDateTime").isEmpty()) {
                return trip;
            }
        }
        return null;
    }

    private JsonObject period(String id) {
        return store.byId("periods", id);
    }

    /** The fields every ticket answer shares (list rows and GetTicketByID). */
    private JsonObject ticketView(JsonObject t) {
        JsonObject st = status(t.get("StatusInt").getAsInt());
        JsonObject address = store.byId("addresses", s(t, "AddressID"));
        JsonObject service = store.byId("services", s(t, "ServiceID"));
        JsonObject p = period(s(t, "PeriodID"));
        JsonObject v = t.deepCopy();
        v.addProperty("Status", s(st, "StatusName"));
        v.addProperty("StatusColor", s(st, "StatusColor"));
        v.addProperty("StatusCode", s(st, "StatusID"));
        v.addProperty("IconURL", s(service, "IconURL"));
        JsonArray services = new JsonArray();
        if (service != null) {
            services.add(obj("ID", s(service, "ID"), "Name", s(service, "Name")));
        }
        v.add("Services", services);
        v.addProperty("CustomerName", userName(s(t, "CustomerID")));
        v.addProperty("AssignedToName", userName(s(t, "AssignedToID")));
        v.addProperty("AddressName", address == null ? "" : s(address, "Description"));
        v.addProperty("Tower", address == null ? "" : s(address, "Tower"));
        v.addProperty("Unit", address == null ? "" : s(address, "Unit"));
        v.addProperty("AddressLatitude", address == null ? "" : s(address, "Latitude"));
        v.addProperty("AddressLongitude", address == null ? "" : s(address, "Longitude"));
        v.addProperty("PeriodName", s(p, "Name"));
        v.addProperty("ScheduledDate", s(t, "VisitDate"));
        v.addProperty("VisitDateTime", (s(t, "VisitDate") + " " + s(p, "StartTime")).trim());
        JsonObject type = store.byId("serviceTypes", s(t, "TypeID"));
        v.addProperty("TypeName", s(type, "Name"));
        JsonObject pending = null;
        for (JsonObject q : store.rows("quotes")) {
            if (s(q, "TicketID").equals(s(t, "ID")) && s(q, "Status").equals("Pending")) {
                pending = q;
            }
        }
        v.addProperty("QuoteID", pending == null ? "" : s(pending, "ID"));
        v.addProperty("TotalQuoteAmount", pending == null ? "" : quoteTotal(pending));
        v.addProperty("ShowViewQuote", pending != null);
        v.addProperty("ShowTracking", openTrip(s(t, "ID")) != null);
        return v;
    }

    private JsonObject ticketRow(JsonObject t) {
        return copy(ticketView(t), "ID", "Number", "AddressName", "AssignedToName", "Status", "StatusInt", "Services",
                "VisitDateTime", "ShowTracking", "AddressLatitude", "AddressLongitude", "StatusColor", "StatusCode",
                "QuoteID", "TotalQuoteAmount", "ShowViewQuote", "IconURL");
    }

    private void registerTickets() {
        routes.put("GetTicketStatuses", c -> {
            List<JsonObject> mine = myTickets(c);
            JsonArray statuses = new JsonArray();
            for (JsonObject st : store.rows("ticketStatuses")) {
                JsonObject row = copy(st, "Order", "StatusID", "StatusName", "IconURL", "BadgeColor");
                row.addProperty("Count", String.valueOf(mine.stream().filter(t -> s(t, "StatusInt").equals(s(st, "StatusID"))).count()));
                statuses.add(row);
            }
            JsonObject o = ok("OK");
            o.add("Stauses", statuses);
            return o;
        });

        routes.put("GetUserTickets", c -> {
            // a status chosen in the search takes the place of the list's status chip
            String statusFilter = c.opt("searchStatus").isEmpty() ? c.opt("status") : c.opt("searchStatus");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject t : newestFirst(myTickets(c))) {
                JsonObject address = store.byId("addresses", s(t, "AddressID"));
                if ((statusFilter.isEmpty() || statusFilter.equals("0") || s(t, "StatusInt").equals(statusFilter))
                        && chosen(c, "serviceIDs", s(t, "ServiceID")) && chosen(c, "addressIDs", s(t, "AddressID"))
                        && chosen(c, "carColorIDs", s(address, "CarColorID")) && chosen(c, "carTypeIDs", s(address, "CarTypeID"))
                        && chosen(c, "assignedToID", s(t, "AssignedToID")) && chosen(c, "visitDate", s(t, "VisitDate"))) {
                    rows.add(ticketRow(t));
                }
            }
            return page(ok("OK"), "Tickets", rows, c);
        });

        routes.put("GetTicketByID", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            boolean tech = !c.isCustomer();
            int st = t.get("StatusInt").getAsInt();
            boolean open = st <= 2;
            JsonObject trip = openTrip(s(t, "ID"));
            boolean rated = !s(t, "Feedback").isEmpty() || !s(t, "ServiceRating").equals("0");
            JsonObject v = ticketView(t);
            JsonArray quoteItems = new JsonArray();
            for (JsonObject q : where("quotes", q -> s(q, "TicketID").equals(s(t, "ID")) && !s(q, "Status").equals("Declined"))) {
                for (JsonElement item : q.getAsJsonArray("Items")) {
                    quoteItems.add(copy(item.getAsJsonObject(), "ID", "Name", "Quantity", "Amount"));
                }
            }
            v.add("QuoteItems", quoteItems);
            put(v, "ShowAttachment", true);
            put(v, "ShowAddAttachment", open);
            put(v, "ShowFeedback", !tech && st >= 3 && st != 5 && !rated);
            put(v, "ShowSubmitReview", !tech && st >= 3 && st != 5 && !rated);
            put(v, "ShowClose", tech && st == 2);
            put(v, "ShowCancel", !tech && st == 1);
            put(v, "ShowMessageUs", open);
            put(v, "ShowCallUs", true);
            put(v, "ShowNewQuote", tech && open);
            put(v, "ShowStartTrip", tech && open && trip == null);
            put(v, "ShowNewJob", tech && open);
            put(v, "ShowSendReceipt", tech && where("invoices", i -> s(i, "TicketID").equals(s(t, "ID")) && s(i, "StatusID").equals(UNPAID)).size() > 0);
            put(v, "ShowTransfer", tech && open);
            put(v, "ShowReSchedule", !tech && st == 1);
            JsonObject o = ok("OK");
            o.add("Ticket", v);
            // the ticket of the user's unfinished trip, on any ticket: the app's Start trip shows it instead
            List<JsonObject> running = where("trips", x -> s(x, "UserID").equals(c.userId()) && s(x, "EndDateTime").isEmpty());
            o.addProperty("OpenTripID", running.isEmpty() ? -1 : running.get(0).get("TicketID").getAsInt());
            o.addProperty("CallDestination", tech ? s(t, "ContactMobile") : s(store.data.getAsJsonObject("contact"), "Telephone"));
            o.add("PaymentMethods", store.array("paymentMethods").deepCopy());
            JsonArray types = new JsonArray();
            store.rows("quoteServiceTypes").forEach(q -> types.add(copy(q, "ID", "Name", "MaterialRequired")));
            o.add("QuoteServiceTypes", types);
            return o;
        });

        routes.put("CancelTicket", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            if (t.get("StatusInt").getAsInt() != 1) {
                throw new ApiError(400, "Only open tickets can be cancelled");
            }
            String reason = c.opt("reason");
            t.addProperty("StatusInt", 5);
            t.addProperty("CancelReason", reason);
            log(t, c.user(), "Ticket cancelled" + (reason.isEmpty() ? "" : ": " + reason)
                    + (c.opt("comment").isEmpty() ? "" : " (" + c.opt("comment") + ")"));
            return ok("The ticket was cancelled");
        });

        routes.put("ReScheduleTicket", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            LocalDate day = date(c.p("visitDate"), "visitDate");
            JsonObject p = find("periods", c.p("periodID"), "Period");
            if (t.get("StatusInt").getAsInt() > 2) {
                throw new ApiError(400, "Only open tickets can be rescheduled");
            }
            if (day.isBefore(LocalDate.now())) {
                throw new ApiError(400, "Please choose today or a later date");
            }
            t.addProperty("VisitDate", day.toString());
            t.add("PeriodID", p.get("ID"));
            log(t, c.user(), "Visit moved to " + day + " " + s(p, "Name"));
            return ok("The visit was rescheduled");
        });

        routes.put("CloseTicket", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            if (t.get("StatusInt").getAsInt() > 2) {
                throw new ApiError(400, "This ticket is not open");
            }
            t.addProperty("StatusInt", 3);
            for (JsonObject job : where("jobs", j -> s(j, "TicketID").equals(s(t, "ID")))) {
                if (!s(job, "StartDateTime").isEmpty() && s(job, "EndDateTime").isEmpty()) {
                    job.addProperty("EndDateTime", Store.now());
                }
            }
            if (where("invoices", i -> s(i, "TicketID").equals(s(t, "ID"))).isEmpty()) {
                JsonArray items = new JsonArray();
                double net = Double.parseDouble(s(t, "CallOutCharge"));
                items.add(obj("Name", "Call-out charge", "Quantity", "1", "Amount", s(t, "CallOutCharge")));
                for (JsonObject q : where("quotes", q -> s(q, "TicketID").equals(s(t, "ID")) && s(q, "Status").equals("Approved"))) {
                    net += Double.parseDouble(quoteTotal(q));
                    items.add(obj("Name", "Quote " + s(q, "Number"), "Quantity", "1", "Amount", quoteTotal(q)));
                }
                double vat = net * vatPercent() / 100;
                int id = store.nextId("invoices");
                JsonObject service = store.byId("services", s(t, "ServiceID"));
                store.insert("invoices", obj("ID", id, "Number", "INV-" + id, "CustomerID", t.get("CustomerID"), "TicketID", t.get("ID"),
                        "StatusID", Integer.parseInt(UNPAID), "CreatedDateTime", Store.now(), "Description", s(service, "Name") + " - " + s(t, "Number"),
                        "NetAmount", money(net), "VAT", money(vat), "Total", money(net + vat), "Items", items));
            }
            log(t, c.user(), "Ticket completed");
            return ok("The ticket was completed");
        });

        routes.put("GetTicketInvoices", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            JsonArray invoices = new JsonArray();
            for (JsonObject i : where("invoices", i -> s(i, "TicketID").equals(s(t, "ID")))) {
                invoices.add(copy(i, "ID", "Number", "NetAmount", "Total", "StatusID"));
            }
            JsonObject o = ok("OK");
            o.add("Invoices", invoices);
            return o;
        });

        routes.put("SendReceipt", c -> {
            JsonObject user = c.user();
            JsonObject invoice = find("invoices", c.p("invoiceID"), "Invoice");
            String methodId = c.opt("paymentMethod");
            JsonObject method = methodId.isEmpty() || methodId.equals("null") ? null : find("paymentMethods", methodId, "Payment method");
            if (s(invoice, "StatusID").equals(PAID)) {
                throw new ApiError(400, "Invoice " + s(invoice, "Number") + " is already paid");
            }
            invoice.addProperty("StatusID", Integer.parseInt(PAID));
            invoice.addProperty("PaymentMethod", s(method, "Name"));
            JsonObject t = store.byId("tickets", s(invoice, "TicketID"));
            if (t != null) {
                log(t, user, "Payment of " + s(invoice, "Number") + " received" + (method == null ? "" : " (" + s(method, "Name") + ")") + ", receipt sent");
            }
            return ok("The receipt was sent to the customer");
        });

        routes.put("GetActionLogs", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            JsonArray logs = new JsonArray();
            where("actionLogs", l -> s(l, "TicketID").equals(s(t, "ID")))
                    .forEach(l -> logs.add(copy(l, "Comment", "ActionDateTime", "Username")));
            JsonObject o = ok("OK");
            o.add("ActionLogs", logs);
            return o;
        });

        routes.put("GetJobsForTicket", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            boolean tech = !c.isCustomer();
            JsonArray jobs = new JsonArray();
            for (JsonObject j : where("jobs", j -> s(j, "TicketID").equals(s(t, "ID")))) {
                JsonObject row = copy(j, "ID", "Name", "StartDateTime", "EndDateTime", "DoneBy");
                row.addProperty("ShowStartJob", tech && s(j, "StartDateTime").isEmpty());
                row.addProperty("ShowEndJob", tech && !s(j, "StartDateTime").isEmpty() && s(j, "EndDateTime").isEmpty());
                jobs.add(row);
            }
            JsonObject o = ok("OK");
            o.add("Jobs", jobs);
            o.add("Users", technicians());
            o.add("Stores", store.array("stores").deepCopy());
            return o;
        });

        routes.put("StartTicketJob", c -> {
            JsonObject user = c.user();
            JsonObject t = ticket(c, c.p("ticketID"));
            if (t.get("StatusInt").getAsInt() > 2) {
                throw new ApiError(400, "This ticket is not open");
            }
            JsonObject job;
            if (!c.opt("jobID").isEmpty()) {
                job = find("jobs", c.opt("jobID"), "Job");
                if (!s(job, "TicketID").equals(s(t, "ID"))) {
                    throw new ApiError(400, "Job " + s(job, "ID") + " is not part of this ticket");
                }
                if (!s(job, "StartDateTime").isEmpty()) {
                    throw new ApiError(400, "This job has already started");
                }
                job.addProperty("StartDateTime", Store.now());
            } else {
                List<String> names = new ArrayList<>();
                // the app sends the ids as a list: [1,2]
                for (String id : c.p("quoteItemsIDs").replaceAll("^\\[|\\]$", "").split("[,;]")) {
                    names.add(quoteItemName(t, id.trim()));
                }
                job = store.insert("jobs", obj("ID", store.nextId("jobs"), "TicketID", t.get("ID"),
                        "Name", String.join(", ", names), "StartDateTime", Store.now(), "EndDateTime", "", "DoneBy", ""));
            }
            JsonObject trip = openTrip(s(t, "ID"));
            if (trip != null) {
                trip.addProperty("EndDateTime", Store.now());
            }
            t.addProperty("StatusInt", 2);
            log(t, user, "Job " + s(job, "Name") + " started");
            JsonObject o = ok("The job was started");
            o.add("JobID", job.get("ID"));
            return o;
        });

        routes.put("FinishJob", c -> {
            JsonObject user = c.user();
            JsonObject job = find("jobs", c.p("jobID"), "Job");
            if (s(job, "StartDateTime").isEmpty() || !s(job, "EndDateTime").isEmpty()) {
                throw new ApiError(400, "This job is not running");
            }
            Matcher m = Pattern.compile("\\{\\s*([^,{}]+?)\\s*,\\s*([^,{}]*?)\\s*\\}").matcher(c.p("users"));
            List<String> doneBy = new ArrayList<>();
            double total = 0;
            while (m.find()) {
                JsonObject worker = find("users", m.group(1), "User");
                double share = number(m.group(2), "users");
                total += share;
                doneBy.add(s(worker, "Name") + " (" + m.group(2) + "%)");
            }
            if (doneBy.isEmpty() || Math.abs(total - 100) > 0.01) {
                throw new ApiError(400, "The workers' percentages must add up to 100");
            }
            if (!c.opt("storeID").isEmpty()) {
                find("stores", c.opt("storeID"), "Store");
                job.addProperty("StoreID", c.opt("storeID"));
            }
            job.addProperty("EndDateTime", Store.now());
            job.addProperty("DoneBy", String.join(", ", doneBy));
            JsonObject t = store.byId("tickets", s(job, "TicketID"));
            if (t != null) {
                log(t, user, "Job " + s(job, "Name") + " finished");
            }
            return ok("The job was finished");
        });

        routes.put("GetTrips", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            JsonArray trips = new JsonArray();
            where("trips", x -> s(x, "TicketID").equals(s(t, "ID")))
                    .forEach(x -> trips.add(copy(x, "ID", "StartDateTime", "EndDateTime", "TicketID", "Locations")));
            JsonObject o = ok("OK");
            o.add("Trips", trips);
            return o;
        });

        routes.put("StartTrip", c -> {
            JsonObject user = c.user();
            JsonObject t = ticket(c, c.p("ticketID"));
            if (t.get("StatusInt").getAsInt() > 2) {
                throw new ApiError(400, "This ticket is not open");
            }
            JsonObject trip = openTrip(s(t, "ID"));
            if (trip == null) {
                JsonArray points = new JsonArray();
                points.add(c.opt("LocationLatitude") + "," + c.opt("LocationLongitude"));
                trip = store.insert("trips", obj("ID", store.nextId("trips"), "TicketID", t.get("ID"), "UserID", user.get("ID"),
                        "StartDateTime", Store.now(), "EndDateTime", "", "Locations", points));
                log(t, user, "Technician is on the way");
            }
            JsonObject o = ok("The trip was started");
            o.addProperty("TripID", s(trip, "ID"));
            return o;
        });

        routes.put("UpdateUserLocations", c -> {
            c.user();
            JsonObject trip = find("trips", c.p("tripID"), "Trip");
            if (!s(trip, "EndDateTime").isEmpty()) {
                throw new ApiError(400, "This trip has ended");
            }
            trip.getAsJsonArray("Locations").add(c.p("locations"));
            return ok("OK");
        });

        routes.put("GetTicketAttachments", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            return attachments(c, "TicketID", s(t, "ID"));
        });

        routes.put("AddAttachment", c -> {
            JsonObject user = c.user();
            JsonObject t = ticket(c, c.p("ticketID"));
            byte[] content = base64(c.p("attachment"), "attachment");
            boolean pdf = content.length > 4 && new String(content, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF");
            String guid = "att-" + Store.randomToken().substring(0, 12);
            store.files.put(guid, content);
            store.insert("attachments", obj("GUID", guid, "TicketID", t.get("ID"),
                    "FileName", "attachment-" + (store.rows("attachments").size() + 1) + (pdf ? ".pdf" : ".jpg"),
                    "IsDocument", pdf, "CreatedOn", Store.now(), "CreatedByID", user.get("ID")));
            log(t, user, "Attachment added");
            JsonObject o = ok("The attachment was added");
            o.addProperty("GUID", guid);
            return o;
        });

        routes.put("DeleteAttachment", c -> {
            JsonObject att = attachment(c.p("GUID"));
            if (c.isCustomer() && !s(att, "CreatedByID").equals(c.userId())) {
                throw new ApiError(400, "You can only delete your own attachments");
            }
            store.remove("attachments", att);
            store.files.remove(s(att, "GUID"));
            return ok("The attachment was deleted");
        });

        routes.put("ViewAttachment", c -> {
            c.user();
            String guid = c.p("GUID");
            byte[] stored = store.files.get(guid);
            for (JsonObject u : store.rows("users")) {
                if (s(u, "ProfilePictureGUID").equals(guid)) {
                    // A profile picture whose bytes are not in store.files, as with seed rows, is
                    // answered with the placeholder PNG in this stub instead of the picture
                    // itself.
                    return new Response(200, "image/png", stored != null ? stored : PNG);
                }
            }
            JsonObject att = attachment(guid);
            boolean doc = att.get("IsDocument").getAsBoolean();
            // An attachment with no stored bytes gets made-up content here: a generated one-page
            // PDF that shows only its file name, or the placeholder PNG. Its real content is not
            // served.
            byte[] content = stored != null ? stored : doc ? pdf(s(att, "FileName")) : PNG;
            return new Response(200, doc ? "application/pdf" : "image/png", content);
        });

        routes.put("GetMessages", c -> {
            String thread = c.opt("ticketID").isEmpty() ? "" : s(ticket(c, c.opt("ticketID")), "ID");
            String me = c.userId();
            JsonArray messages = new JsonArray();
            for (JsonObject m : where("messages", m -> thread.isEmpty() ? s(m, "UserID").equals(me) : s(m, "TicketID").equals(thread))) {
                JsonObject row = copy(m, "ID", "FromUserID", "Message", "SentDateTime");
                if (!s(m, "FromUserID").equals(me) && !readBy(m, me)) {
                    // loaded by a recipient: read, no longer counted by GetPendingCounts
                    m.add("ReadBy", m.has("ReadBy") ? m.get("ReadBy") : new JsonArray());
                    m.getAsJsonArray("ReadBy").add(me);
                }
                row.addProperty("FromUsername", userName(s(m, "FromUserID")));
                row.addProperty("SentTime", s(m, "SentDateTime").length() >= 16 ? s(m, "SentDateTime").substring(11, 16) : "");
                messages.add(row);
            }
            JsonObject o = ok("OK");
            o.add("Messages", messages);
            return o;
        });

        routes.put("SendMessage", c -> {
            JsonObject user = c.user();
            String thread = c.opt("ticketID").isEmpty() ? "" : s(ticket(c, c.opt("ticketID")), "ID");
            JsonObject m = obj("ID", store.nextId("messages"), "UserID", user.get("ID"), "FromUserID", user.get("ID"),
                    "Message", c.p("message"), "SentDateTime", Store.now());
            if (!thread.isEmpty()) {
                m.addProperty("TicketID", Integer.parseInt(thread));
            }
            store.insert("messages", m);
            return ok("The message was sent");
        });

        routes.put("FinishTrip", c -> {
            JsonObject user = c.user();
            JsonObject trip = find("trips", c.p("tripID"), "Trip");
            if (!s(trip, "EndDateTime").isEmpty()) {
                throw new ApiError(400, "This trip has ended");
            }
            boolean reached = Boolean.parseBoolean(c.opt("isReached")) || c.opt("isReached").equals("1");
            trip.addProperty("EndDateTime", Store.now());
            JsonObject t = store.byId("tickets", s(trip, "TicketID"));
            if (t != null) {
                log(t, user, reached ? "Technician arrived" : "Trip cancelled");
            }
            return ok(reached ? "The trip was finished" : "The trip was cancelled");
        });

        routes.put("TransferTicket", c -> {
            JsonObject user = c.user();
            JsonObject t = ticket(c, c.p("ticketID"));
            JsonObject to = find("users", c.p("transferredTo"), "User");
            if (CUSTOMER.equals(s(to, "Type"))) {
                throw new ApiError(400, "A ticket can only go to a technician");
            }
            if (t.get("StatusInt").getAsInt() > 2) {
                throw new ApiError(400, "This ticket is not open");
            }
            if (!c.opt("periodID").isEmpty()) {
                t.add("PeriodID", find("periods", c.opt("periodID"), "Period").get("ID"));
            }
            if (!c.opt("visitDate").isEmpty()) {
                t.addProperty("VisitDate", date(c.opt("visitDate"), "visitDate").toString());
            }
            t.add("AssignedToID", to.get("ID"));
            log(t, user, "Ticket transferred to " + s(to, "Name") + (c.opt("comment").isEmpty() ? "" : " (" + c.opt("comment") + ")"));
            return ok("The ticket was transferred to " + s(to, "Name"));
        });

        routes.put("SubmitReview", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            if (t.get("StatusInt").getAsInt() < 3 || t.get("StatusInt").getAsInt() == 5) {
                throw new ApiError(400, "Only completed tickets can be rated");
            }
            String rating = c.opt("rating");
            for (String k : new String[] {"PriceRating", "ServiceRating", "ResponseRating", "MaterialRating"}) {
                String v = c.opt(k).isEmpty() ? rating : c.opt(k);
                if (v.isEmpty()) {
                    throw new ApiError(400, "rating is required");
                }
                t.addProperty(k, v);
            }
            t.addProperty("Feedback", !c.opt("feedback").isEmpty() ? c.opt("feedback") : c.opt("notes"));
            log(t, c.user(), "Customer rated the service");
            return ok("Thank you for your review");
        });
    }

    private String quoteItemName(JsonObject ticket, String itemId) {
        for (JsonObject q : where("quotes", q -> s(q, "TicketID").equals(s(ticket, "ID")))) {
            for (JsonElement e : q.getAsJsonArray("Items")) {
                if (s(e.getAsJsonObject(), "ID").equals(itemId)) {
                    return s(e.getAsJsonObject(), "Name");
                }
            }
        }
        throw new ApiError(400, "Quote item " + itemId + " was not found");
    }

    private JsonObject attachment(String guid) {
        for (JsonObject a : store.rows("attachments")) {
            if (s(a, "GUID").equals(guid)) {
                return a;
            }
        }
        throw new ApiError(400, "Attachment " + guid + " was not found");
    }

    private JsonObject attachments(Call c, String ownerKey, String ownerId) {
        JsonArray rows = new JsonArray();
        for (JsonObject a : where("attachments", a -> s(a, ownerKey).equals(ownerId))) {
            JsonObject row = copy(a, "GUID", "FileName", "IsDocument", "CreatedOn");
            row.addProperty("CreatedByName", userName(s(a, "CreatedByID")));
            row.addProperty("ShowDeleteAttachment", !c.isCustomer() || s(a, "CreatedByID").equals(c.userId()));
            row.addProperty("ThumbnailURL", FILES + "/images/" + s(a, "GUID") + ".png");
            rows.add(row);
        }
        JsonObject o = ok("OK");
        o.add("Attachments", rows);
        return o;
    }

    /** A one-page PDF holding one line of text. */
    /** A small solid placeholder image for icon, banner and attachment URLs. */
    static byte[] png() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, 0x1565C0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] pdf(String text) {
        String safe = text.replaceAll("[()\\\\]", " ");
        String stream = "BT /F1 18 Tf 72 720 Td (" + safe + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    // ------------------------------------------------------------------ quotes

    private int pendingQuotes(Call c) {
        return (int) myQuotes(c).stream().filter(q -> s(q, "Status").equals("Pending")).count();
    }

    private List<JsonObject> myQuotes(Call c) {
        String me = c.userId();
        boolean customer = c.isCustomer();
        return where("quotes", q -> customer ? s(q, "CustomerID").equals(me) && !s(q, "Status").equals("Draft")
                : s(q, "CreatedByID").equals(me));
    }

    private static String quoteTotal(JsonObject q) {
        double total = 0;
        for (JsonElement e : q.getAsJsonArray("Items")) {
            total += Double.parseDouble(s(e.getAsJsonObject(), "Amount"));
        }
        return money(total);
    }

    /** Reads "[serviceId,serviceName,note,noteId,categoryId,category,partId,part,quantity,quantityTypeId,hours,misuse];[...]". */
    private JsonArray quoteItems(JsonObject quote, String text) {
        JsonArray items = new JsonArray();
        int next = 1;
        for (JsonElement e : quote.getAsJsonArray("Items")) {
            next = Math.max(next, e.getAsJsonObject().get("ID").getAsInt() + 1);
        }
        Matcher m = Pattern.compile("\\[([^\\[\\]]*)\\]").matcher(text);
        while (m.find()) {
            String[] f = m.group(1).split(",", -1);
            if (f.length < 11) {
                throw new ApiError(400, "Each quote item needs 12 fields: " + m.group());
            }
            JsonObject part = store.byId("quoteServiceTypes", f[6].trim());
            // f[9] is the quantity's unit id, not a quantity.
            double quantity = 0;
            try {
                quantity = Math.max(quantity, Double.parseDouble(f[8].trim()));
            } catch (NumberFormatException ignored) {
            }
            double hours = f[10].trim().isEmpty() ? 0 : number(f[10].trim(), "hours");
            double amount = (part == null ? 0 : part.get("Price").getAsDouble()) * Math.max(quantity, part == null ? 0 : 1)
                    + hours * 60;
            String name = (f[1].trim() + " - " + f[7].trim()).replaceAll("^ - | - $", "");
            items.add(obj("ID", next++, "Name", name, "PartID", f[6].trim(), "Quantity", quantity == 0 ? "1" : money(quantity).replace(".00", ""),
                    "Hours", f[10].trim(), "Notes", f[3].trim(), "Amount", money(amount)));
        }
        if (items.size() == 0) {
            throw new ApiError(400, "items must hold at least one [..] group");
        }
        return items;
    }

    private JsonObject quote(Call c, String id) {
        JsonObject q = find("quotes", id, "Quote");
        if (c.isCustomer() && !s(q, "CustomerID").equals(c.userId())) {
            throw new ApiError(400, "Quote " + id + " was not found");
        }
        return q;
    }

    private void registerQuotes() {
        routes.put("GetQuotesForTicket", c -> {
            JsonObject t = ticket(c, c.p("ticketID"));
            boolean tech = !c.isCustomer();
            JsonArray quotes = new JsonArray();
            for (JsonObject q : where("quotes", q -> s(q, "TicketID").equals(s(t, "ID")) && (tech || !s(q, "Status").equals("Draft")))) {
                JsonObject row = copy(q, "ID", "Number", "Status", "CreatedDateTime");
                row.addProperty("ShowSubmit", tech && s(q, "Status").equals("Draft"));
                row.addProperty("TotalAmount", quoteTotal(q));
                row.addProperty("IconURL", FILES + "/images/quote.png");
                quotes.add(row);
            }
            JsonArray submitTo = new JsonArray();
            submitTo.add(obj("ID", t.get("CustomerID"), "Name", userName(s(t, "CustomerID")), "Type", "Customer"));
            JsonObject o = ok("OK");
            o.add("Quotes", quotes);
            o.add("SubmitToUsers", submitTo);
            return o;
        });

        routes.put("CreateQuote", c -> {
            JsonObject user = c.user();
            JsonObject t = ticket(c, c.p("ticketID"));
            if (t.get("StatusInt").getAsInt() > 2) {
                throw new ApiError(400, "This ticket is not open");
            }
            int id = store.nextId("quotes");
            JsonObject q = obj("ID", id, "TicketID", t.get("ID"), "CustomerID", t.get("CustomerID"), "Number", "Q-" + id,
                    "Status", "Draft", "CreatedDateTime", Store.now(), "CreatedByID", user.get("ID"), "SubmittedToID", 0,
                    "Notes", c.opt("notes"), "TotalHours", c.opt("totalHours"), "Items", new JsonArray());
            q.add("Items", quoteItems(q, c.p("items")));
            store.insert("quotes", q);
            log(t, user, "Quote " + s(q, "Number") + " created");
            JsonObject o = ok("The quote was created");
            o.addProperty("QuoteID", id);
            return o;
        });

        routes.put("NewQuoteItem", c -> {
            c.user();
            JsonObject q = quote(c, c.p("quoteID"));
            if (!s(q, "Status").equals("Draft")) {
                throw new ApiError(400, "Only a quote not yet submitted can change");
            }
            q.getAsJsonArray("Items").addAll(quoteItems(q, c.p("item")));
            return ok("The item was added");
        });

        routes.put("SubmitQuote", c -> {
            JsonObject user = c.user();
            JsonObject q = quote(c, c.p("quoteID"));
            JsonObject to = find("users", c.p("userID"), "User");
            if (!s(q, "Status").equals("Draft")) {
                throw new ApiError(400, "This quote was already submitted");
            }
            q.addProperty("Status", "Pending");
            q.add("SubmittedToID", to.get("ID"));
            log(store.byId("tickets", s(q, "TicketID")), user, "Quote " + s(q, "Number") + " sent to " + s(to, "Name"));
            return ok("The quote was submitted");
        });

        routes.put("GetUserQuotes", c -> {
            String status = c.opt("status");
            String key = c.opt("key");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject q : newestFirst(myQuotes(c))) {
                if ((status.isEmpty() || s(q, "Status").equalsIgnoreCase(status)) && matches(key, q, "Number", "Notes")) {
                    JsonObject t = store.byId("tickets", s(q, "TicketID"));
                    rows.add(obj("ID", q.get("ID"), "Name", "Quote " + s(q, "Number"), "StatusName", s(q, "Status"),
                            "StatusColor", quoteColor(s(q, "Status")), "ValueColor", quoteColor(s(q, "Status")),
                            "Description", "Ticket " + s(t, "Number") + ": " + s(q, "Notes") + " (" + quoteTotal(q) + ")",
                            "ImageURL", FILES + "/images/quote.png", "ImageText", "Q", "ImageColor", quoteColor(s(q, "Status")),
                            "Date", s(q, "CreatedDateTime")));
                }
            }
            JsonObject o = ok("OK");
            o.addProperty("PendingCount", String.valueOf(pendingQuotes(c)));
            return page(o, "Data", rows, c);
        });

        routes.put("GetQuoteDetails", c -> {
            JsonObject q = quote(c, c.p("quoteID"));
            double net = Double.parseDouble(quoteTotal(q));
            double vat = net * store.data.get("vatPercentage").getAsDouble() / 100;
            JsonObject v = copy(q, "ID", "Number", "Status", "CreatedDateTime", "Notes", "TotalHours", "TicketID");
            JsonArray items = new JsonArray();
            q.getAsJsonArray("Items").forEach(e -> items.add(copy(e.getAsJsonObject(), "ID", "Name", "Quantity", "Amount")));
            v.add("Items", items);
            v.addProperty("NetAmount", money(net));
            v.addProperty("VAT", money(vat));
            v.addProperty("Total", money(net + vat));
            boolean pending = s(q, "Status").equals("Pending") && c.isCustomer();
            v.addProperty("ShowApprove", pending);
            v.addProperty("ShowDecline", pending);
            v.addProperty("ShowPay", pending && net > 0);
            JsonObject o = ok("OK");
            o.add("Quote", v);
            return o;
        });

        routes.put("ApproveQuote", c -> {
            JsonObject q = quote(c, c.p("quoteID"));
            if (!s(q, "Status").equals("Pending")) {
                throw new ApiError(400, "This quote is not waiting for a decision");
            }
            String token = c.opt("paymentToken");
            if (!token.isEmpty() && !c.opt("paymentMethod").equalsIgnoreCase("cash")) {
                if (!store.payments.containsKey(token)) {
                    throw new ApiError(400, "Unknown payment");
                }
                // Whether a card payment went through is read from the test flag set with
                // BackendServer.setPaymentVerified. The stub does not ask any payment service, so
                // every known token passes or fails alike, depending only on that flag.
                if (!BackendServer.isPaymentVerified()) {
                    throw new ApiError(400, "The payment was not completed");
                }
                store.payments.get(token).addProperty("Paid", true);
            }
            JsonObject t = store.byId("tickets", s(q, "TicketID"));
            JsonObject answer = quoteDecision(c, "Approved");
            if (t != null && !c.opt("dateTime").isEmpty()) {
                try {
                    t.addProperty("VisitDate", date(c.opt("dateTime"), "dateTime").toString());
                } catch (ApiError notADate) {
                    // the dialog may send its placeholder text: the visit date stays
                }
            }
            if (t != null && store.byId("periods", c.opt("periodID")) != null) {
                t.add("PeriodID", store.byId("periods", c.opt("periodID")).get("ID"));
            }
            return answer;
        });
        routes.put("DeclineQuote", c -> quoteDecision(c, "Declined"));
    }

    private JsonObject quoteDecision(Call c, String decision) {
        JsonObject q = quote(c, c.p("quoteID"));
        if (!s(q, "Status").equals("Pending")) {
            throw new ApiError(400, "This quote is not waiting for a decision");
        }
        q.addProperty("Status", decision);
        log(store.byId("tickets", s(q, "TicketID")), c.user(), "Quote " + s(q, "Number") + " " + decision.toLowerCase(Locale.ROOT));
        return ok("The quote was " + decision.toLowerCase(Locale.ROOT));
    }

    private static String quoteColor(String status) {
        switch (status) {
            case "Approved": return "#4CAF50";
            case "Declined": return "#F44336";
            case "Pending": return "#FF9800";
            default: return "#9E9E9E";
        }
    }

    // ------------------------------------------------------------------ invoices and requests

    private List<JsonObject> myInvoices(Call c) {
        String me = c.userId();
        boolean customer = c.isCustomer();
        return where("invoices", i -> {
            if (customer) {
                return s(i, "CustomerID").equals(me);
            }
            JsonObject t = store.byId("tickets", s(i, "TicketID"));
            return t != null && s(t, "AssignedToID").equals(me);
        });
    }

    private int unpaidInvoices(Call c) {
        return (int) myInvoices(c).stream().filter(i -> s(i, "StatusID").equals(UNPAID)).count();
    }

    private JsonObject invoiceStatus(JsonObject invoice) {
        for (JsonObject st : store.rows("invoiceStatuses")) {
            if (s(st, "StatusID").equals(s(invoice, "StatusID"))) {
                return st;
            }
        }
        return new JsonObject();
    }

    private List<JsonObject> myRequests(Call c) {
        String me = c.userId();
        return where("requests", r -> s(r, "CustomerID").equals(me) || !c.isCustomer());
    }

    private int pendingRequests(Call c) {
        return (int) myRequests(c).stream().filter(r -> s(r, "StatusName").equals("Pending")).count();
    }

    private JsonObject request(Call c, String id) {
        JsonObject r = find("requests", id, "Request");
        if (c.isCustomer() && !s(r, "CustomerID").equals(c.userId())) {
            throw new ApiError(400, "Request " + id + " was not found");
        }
        return r;
    }

    private static JsonObject requestRow(JsonObject r) {
        JsonObject row = copy(r, "ID", "Name", "StatusName", "StatusColor", "Description", "ImageURL", "ImageText", "ImageColor");
        row.addProperty("Date", s(r, "Submitted"));
        row.addProperty("ValueColor", s(r, "StatusColor"));
        return row;
    }

    private void requestLog(JsonObject r, JsonObject user, String comment) {
        r.getAsJsonArray("Logs").add(obj("Comment", comment, "Username", s(user, "Name"), "Date", Store.now()));
    }

    private void registerInvoicesAndRequests() {
        routes.put("GetInvoiceStatuses", c -> {
            List<JsonObject> mine = myInvoices(c);
            JsonArray statuses = new JsonArray();
            for (JsonObject st : store.rows("invoiceStatuses")) {
                JsonObject row = copy(st, "Order", "StatusID", "StatusName", "StatusValue", "IconURL", "BadgeColor", "StatusColor");
                row.addProperty("Count", String.valueOf(mine.stream().filter(i -> s(i, "StatusID").equals(s(st, "StatusID"))).count()));
                statuses.add(row);
            }
            JsonObject o = ok("OK");
            o.add("Stauses", statuses);
            return o;
        });

        routes.put("GetUserInvoices", c -> {
            String status = c.opt("statusid");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject i : newestFirst(myInvoices(c))) {
                if (status.isEmpty() || status.equals("0") || s(i, "StatusID").equals(status)
                        || s(invoiceStatus(i), "StatusValue").equalsIgnoreCase(status)) {
                    JsonObject row = copy(i, "ID", "CreatedDateTime", "Number", "Description");
                    row.addProperty("Amount", s(i, "Total"));
                    row.addProperty("IconURL", s(invoiceStatus(i), "IconURL"));
                    rows.add(row);
                }
            }
            return page(ok("OK"), "Invoices", rows, c);
        });

        routes.put("GetMyInvoices", c -> {
            String status = c.opt("status");
            String key = c.opt("key");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject i : newestFirst(myInvoices(c))) {
                JsonObject st = invoiceStatus(i);
                if ((status.isEmpty() || status.equals(s(st, "StatusID")) || status.equalsIgnoreCase(s(st, "StatusValue")))
                        && matches(key, i, "Number", "Description")) {
                    rows.add(obj("ID", i.get("ID"), "Name", s(i, "Number"), "StatusName", s(st, "StatusName"),
                            "StatusColor", s(st, "StatusColor"), "ValueColor", s(st, "StatusColor"),
                            "Description", s(i, "Description") + " - " + s(i, "Total"),
                            "ImageURL", s(st, "IconURL"), "ImageText", "INV", "ImageColor", s(st, "StatusColor"),
                            "Date", s(i, "CreatedDateTime")));
                }
            }
            JsonObject o = ok("OK");
            o.addProperty("PendingCount", String.valueOf(unpaidInvoices(c)));
            return page(o, "Data", rows, c);
        });

        routes.put("GetInvoiceDetails", c -> {
            String id = c.p("invoiceID");
            JsonObject i = myInvoices(c).stream().filter(x -> s(x, "ID").equals(id)).findFirst()
                    .orElseThrow(() -> new ApiError(400, "Invoice " + id + " was not found"));
            JsonObject st = invoiceStatus(i);
            JsonObject v = copy(i, "ID", "Number", "CreatedDateTime", "Description", "NetAmount", "VAT", "Total", "Items", "PaymentMethod");
            v.addProperty("StatusName", s(st, "StatusName"));
            v.addProperty("StatusColor", s(st, "StatusColor"));
            JsonObject o = ok("OK");
            o.add("Invoice", v);
            return o;
        });

        routes.put("GetUserRequests", c -> {
            String status = c.opt("status");
            String key = c.opt("key");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject r : newestFirst(myRequests(c))) {
                if ((status.isEmpty() || s(r, "StatusName").equalsIgnoreCase(status)) && matches(key, r, "Name", "Number", "Description")) {
                    rows.add(requestRow(r));
                }
            }
            JsonObject o = ok("OK");
            o.addProperty("PendingCount", String.valueOf(pendingRequests(c)));
            return page(o, "Data", rows, c);
        });

        routes.put("GetRequestDetails", c -> {
            JsonObject r = request(c, c.p("requestID"));
            boolean pending = s(r, "StatusName").equals("Pending");
            JsonObject v = copy(r, "ID", "Name", "Number", "Submitted", "Description", "Duration", "AssignedTo", "AdditionalInfo", "StatusName", "StatusColor");
            JsonObject customer = store.byId("users", s(r, "CustomerID"));
            v.addProperty("CustomerDetails", s(customer, "Name") + ", " + s(customer, "Mobile"));
            v.addProperty("ShowApprove", pending && c.isCustomer());
            v.addProperty("ShowDecline", pending && c.isCustomer());
            v.addProperty("ShowCancel", pending || s(r, "StatusName").equals("Approved"));
            v.addProperty("HasItems", r.getAsJsonArray("Items").size() > 0);
            JsonObject o = ok("OK");
            o.add("Request", v);
            o.add("Reasons", store.array("requestReasons").deepCopy());
            return o;
        });

        routes.put("ApproveRequest", c -> {
            JsonObject r = request(c, c.p("requestID"));
            if (!s(r, "StatusName").equals("Pending")) {
                throw new ApiError(400, "This request is not waiting for approval");
            }
            r.addProperty("StatusName", "Approved");
            r.addProperty("StatusColor", "#4CAF50");
            requestLog(r, c.user(), "Request approved");
            return ok("The request was approved");
        });

        routes.put("DeclineRequest", c -> {
            JsonObject r = request(c, c.p("requestID"));
            if (!s(r, "StatusName").equals("Pending")) {
                throw new ApiError(400, "This request is not waiting for approval");
            }
            JsonObject reason = c.opt("reasonID").isEmpty() ? null : find("requestReasons", c.opt("reasonID"), "Reason");
            r.addProperty("StatusName", "Declined");
            r.addProperty("StatusColor", "#F44336");
            requestLog(r, c.user(), "Request declined" + (reason == null ? "" : ": " + s(reason, "Name"))
                    + (c.opt("comment").isEmpty() ? "" : " (" + c.opt("comment") + ")"));
            return ok("The request was declined");
        });

        routes.put("CancelRequest", c -> {
            JsonObject r = request(c, c.p("requestID"));
            JsonObject reason = find("requestReasons", c.p("reasonID"), "Reason");
            if (!s(r, "StatusName").equals("Pending") && !s(r, "StatusName").equals("Approved")) {
                throw new ApiError(400, "This request can no longer be cancelled");
            }
            r.addProperty("StatusName", "Cancelled");
            r.addProperty("StatusColor", "#F44336");
            requestLog(r, c.user(), "Request cancelled: " + s(reason, "Name")
                    + (c.opt("comment").isEmpty() ? "" : " (" + c.opt("comment") + ")"));
            return ok("The request was cancelled");
        });

        routes.put("GetRequestItems", c -> {
            JsonObject r = request(c, c.p("requestID"));
            JsonObject o = ok("OK");
            o.add("Items", r.getAsJsonArray("Items").deepCopy());
            return o;
        });

        routes.put("GetRequestActionLogs", c -> {
            JsonObject r = request(c, c.p("requestID"));
            JsonObject o = ok("OK");
            o.add("ActionLogs", r.getAsJsonArray("Logs").deepCopy());
            return o;
        });

        routes.put("GetPreviousRequests", c -> {
            JsonObject r = request(c, c.p("requestID"));
            JsonArray rows = new JsonArray();
            for (JsonObject other : newestFirst(where("requests", x -> s(x, "CustomerID").equals(s(r, "CustomerID")) && !x.equals(r)))) {
                rows.add(requestRow(other));
            }
            JsonObject o = ok("OK");
            o.add("PreviousRequests", rows);
            return o;
        });

        routes.put("GetRequestAttachments", c -> {
            JsonObject r = request(c, c.p("requestID"));
            return attachments(c, "RequestID", s(r, "ID"));
        });
    }

    // ------------------------------------------------------------------ charges, payments, bookings, subscriptions

    private double discountPercent(String code) {
        if (code.isEmpty()) {
            return 0;
        }
        for (JsonObject d : store.rows("discountCodes")) {
            if (s(d, "Code").equalsIgnoreCase(code)) {
                return d.get("Percentage").getAsDouble();
            }
        }
        throw new ApiError(400, "The discount code " + code + " is not valid");
    }

    private double vatPercent() {
        return store.data.get("vatPercentage").getAsDouble();
    }

    private static String aed(double v) {
        return "AED " + money(v);
    }

    private void registerPayments() {
        routes.put("CalculateCallOutCharge", c -> {
            c.user();
            JsonObject service = find("services", c.p("serviceID"), "Service");
            JsonObject p = find("periods", c.p("periodID"), "Period");
            if (!c.opt("addressID").isEmpty()) {
                JsonObject address = find("addresses", c.opt("addressID"), "Address");
                if (!s(address, "UserID").equals(c.userId())) {
                    throw new ApiError(400, "Address " + c.opt("addressID") + " was not found");
                }
            }
            double charge = service.get("CallOutCharge").getAsDouble() * (100 + p.get("ChargePercentage").getAsDouble()) / 100;
            double percent = discountPercent(c.opt("discountCode"));
            double discount = charge * percent / 100;
            double net = charge - discount;
            double vat = net * vatPercent() / 100;
            JsonObject o = ok("OK");
            o.addProperty("imageURL", s(service, "IconURL"));
            o.addProperty("CalloutChargeText", "Call-out charge (" + s(p, "Name") + ")");
            o.addProperty("CalloutChargeValue", aed(charge));
            o.addProperty("DiscountText", percent == 0 ? "Discount" : "Discount (" + money(percent).replace(".00", "") + "%)");
            o.addProperty("DiscountValue", aed(discount));
            o.addProperty("NetCalloutChargeText", "Net call-out charge");
            o.addProperty("NetCalloutChargeValue", aed(net + vat)); // what is paid: the checkout shows it last, as the total
            o.addProperty("VATText", "VAT (" + money(vatPercent()).replace(".00", "") + "%)");
            o.addProperty("VATValue", aed(vat));
            o.addProperty("NetAmount", money(net + vat));
            return o;
        });

        routes.put("CalculateSubscriptionCharge", c -> {
            c.user();
            JsonObject plan = find("subscriptionPlans", c.p("subscriptionID"), "Subscription");
            JsonObject o = ok("OK");
            subscriptionCharge(plan, c.opt("discountCode")).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            return o;
        });

        routes.put("NewPayment", c -> {
            JsonObject user = c.user();
            double amount = number(c.p("netAmount"), "netAmount");
            if (amount <= 0) {
                throw new ApiError(400, "netAmount must be more than 0");
            }
            if (!c.opt("invoiceID").isEmpty()) {
                JsonObject invoice = find("invoices", c.opt("invoiceID"), "Invoice");
                if (s(invoice, "StatusID").equals(PAID)) {
                    throw new ApiError(400, "Invoice " + s(invoice, "Number") + " is already paid");
                }
            }
            String token = "pay-" + Store.randomToken().substring(0, 16);
            store.payments.put(token, obj("Amount", amount, "InvoiceID", c.opt("invoiceID"), "UserID", user.get("ID"),
                    "Type", c.opt("type"), "Method", c.opt("paymentMethod"), "Paid", false));
            JsonObject address = c.opt("addressID").isEmpty() ? null : store.byId("addresses", c.opt("addressID"));
            JsonObject o = ok("OK");
            o.addProperty("PaymentToken", token);
            // The gateway keys, profile id and secret are the same fixed strings for every user
            // and payment in this stub, not the keys of a merchant account.
            o.addProperty("CLIENT_KEY", "stub-client-key");
            o.addProperty("SERVER_KEY", "stub-server-key");
            o.addProperty("PROFILE_ID", "0");
            o.addProperty("COUNTRY_ISO", "AE");
            o.addProperty("SECRET_KEY", "stub-secret-key");
            o.addProperty("MERCHANT_EMAIL", s(store.data.getAsJsonObject("contact"), "Email"));
            o.addProperty("TRANSACTION_TITLE", "Payment " + token);
            o.addProperty("AMOUNT", amount);
            o.addProperty("CURRENCY_CODE", "AED");
            o.addProperty("CUSTOMER_EMAIL", s(user, "Email"));
            o.addProperty("CUSTOMER_NAME", s(user, "Name"));
            o.addProperty("CUSTOMER_PHONE_NUMBER", s(user, "CountryCode") + s(user, "Mobile"));
            o.addProperty("ORDER_ID", token);
            o.addProperty("PRODUCT_NAME", c.opt("invoiceID").isEmpty() ? "Service booking" : "Invoice " + c.opt("invoiceID"));
            for (String kind : new String[] {"BILLING", "SHIPPING"}) {
                o.addProperty("ADDRESS_" + kind, address == null ? "" : s(address, "Description"));
                // City, state, country and postal code are fixed for both billing and shipping.
                // Only the address line comes from the stored address, and it is empty when no
                // addressID is given or the id is unknown.
                o.addProperty("CITY_" + kind, "Dubai");
                o.addProperty("STATE_" + kind, "Dubai");
                o.addProperty("COUNTRY_" + kind, "AE");
                o.addProperty("POSTAL_CODE_" + kind, "00000");
            }
            JsonArray codes = new JsonArray();
            codes.add("100");
            o.add("SuccessCodes", codes);
            return o;
        });

        routes.put("VerifyPayment", c -> {
            JsonObject user = c.user();
            JsonObject payment = store.payments.get(c.p("paymentToken"));
            if (payment == null) {
                throw new ApiError(400, "Unknown payment");
            }
            // Here too, paid or not comes only from the test flag, not from the payment service.
            // The refNumber sent is stored on the payment but never checked against anything.
            if (!BackendServer.isPaymentVerified()) {
                throw new ApiError(400, "The payment was not completed");
            }
            payment.addProperty("Paid", true);
            payment.addProperty("RefNumber", c.opt("refNumber"));
            JsonObject invoice = store.byId("invoices", s(payment, "InvoiceID"));
            if (invoice != null) {
                invoice.addProperty("StatusID", Integer.parseInt(PAID));
                invoice.addProperty("PaymentMethod", "Card");
                JsonObject t = store.byId("tickets", s(invoice, "TicketID"));
                if (t != null) {
                    log(t, user, "Invoice " + s(invoice, "Number") + " paid by card");
                }
            }
            return ok("Thank you, your payment was received");
        });

        routes.put("NewTicket", c -> {
            JsonObject user = c.user();
            JsonObject service = find("services", c.p("serviceID"), "Service");
            // The checkout sends typeID -1 when no type was chosen on the booking form.
            JsonObject type = c.p("typeID").equals("-1") ? null : find("serviceTypes", c.p("typeID"), "Service type");
            JsonObject address = find("addresses", c.p("addressID"), "Address");
            JsonObject p = find("periods", c.p("periodID"), "Period");
            if (!s(address, "UserID").equals(s(user, "ID"))) {
                throw new ApiError(400, "Address " + s(address, "ID") + " was not found");
            }
            if (type != null && !s(type, "ServiceID").equals(s(service, "ID"))) {
                throw new ApiError(400, "The type does not belong to the service");
            }
            LocalDate day = date(c.p("VisitDateTime"), "VisitDateTime");
            if (!c.opt("paymentToken").isEmpty() && !s(paidBy(c.opt("paymentToken")), "Method").equalsIgnoreCase("cash")) {
                // A card payment is checked with the payment service before the booking is made.
                checkCardPaid(c.opt("paymentToken"), c.opt("paymentRefNumber"));
            }
            int id = store.nextId("tickets");
            JsonObject technician = store.rows("users").stream().filter(u -> !CUSTOMER.equals(s(u, "Type"))).findFirst().orElse(user);
            JsonObject t = store.insert("tickets", obj("ID", id, "Number", "T-" + id, "CustomerID", user.get("ID"),
                    "AssignedToID", technician.get("ID"), "AssignedToDepartment", "Maintenance", "AddressID", address.get("ID"),
                    "ServiceID", service.get("ID"), "TypeID", type == null ? -1 : type.get("ID"), "StatusInt", 1,
                    "Description", c.opt("Description"), "PeriodID", p.get("ID"), "VisitDate", day.toString(),
                    "CallOutCharge", money(service.get("CallOutCharge").getAsDouble()), "ContractNumber", "", "ContractType", "",
                    "ContractExpiryDate", "", "PriceRating", "0", "ServiceRating", "0", "ResponseRating", "0", "MaterialRating", "0",
                    "Feedback", "", "ContactName", c.opt("contactName"), "ContactMobile", c.opt("contactMobile"),
                    "DiscountCode", c.opt("discountCode"), "PaymentToken", c.opt("paymentToken"),
                    "PaymentRefNumber", c.opt("paymentRefNumber"), "CreatedDateTime", Store.now()));
            store.insert("jobs", obj("ID", store.nextId("jobs"), "TicketID", id, "Name", type == null ? s(service, "Name") : s(type, "Name"),
                    "StartDateTime", "", "EndDateTime", "", "DoneBy", ""));
            String images = c.opt("attachments").replaceAll("^\\[|\\]$", "");
            for (String image : images.isEmpty() ? new String[0] : images.split(",")) {
                String guid = "att-" + Store.randomToken().substring(0, 12);
                store.files.put(guid, base64(image, "attachments"));
                store.insert("attachments", obj("GUID", guid, "TicketID", id, "FileName", "image-" + (store.rows("attachments").size() + 1) + ".jpg",
                        "IsDocument", false, "CreatedOn", Store.now(), "CreatedByID", user.get("ID")));
            }
            log(t, user, "Ticket created");
            JsonObject o = ok("Your booking T-" + id + " was received");
            o.addProperty("TicketID", id);
            o.addProperty("TicketNumber", "T-" + id);
            return o;
        });

        routes.put("GetSubscriptionPlans", c -> {
            c.user();
            // The plans the address can still take: one it already has running is left out.
            String addressId = c.opt("addressID");
            JsonArray plans = new JsonArray();
            for (JsonObject plan : store.rows("subscriptionPlans")) {
                if (!where("subscriptions", x -> s(x, "AddressID").equals(addressId) && s(x, "PlanID").equals(s(plan, "ID"))
                        && s(x, "Status").equals("Active")).isEmpty()) {
                    continue;
                }
                JsonObject row = copy(plan, "ID", "Name", "Description", "Type", "Fees");
                row.addProperty("ImageURL", FILES + "/images/plan-" + s(plan, "ID") + ".png");
                subscriptionCharge(plan, "").entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
                plans.add(row);
            }
            JsonObject o = ok("OK");
            o.add("Subscriptions", plans);
            return o;
        });

        routes.put("GetSubscriptions", c -> {
            String me = c.userId();
            String addressId = c.opt("addressID");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject sub : newestFirst(where("subscriptions", x -> s(x, "CustomerID").equals(me)
                    && (addressId.isEmpty() || s(x, "AddressID").equals(addressId))))) {
                rows.add(subscriptionView(sub));
            }
            return page(ok("OK"), "Subscriptions", rows, c);
        });

        routes.put("GetSubscriptionDetails", c -> {
            String id = c.p("subscriptionID");
            JsonObject sub = find("subscriptions", id, "Subscription");
            if (!s(sub, "CustomerID").equals(c.userId())) {
                throw new ApiError(400, "Subscription " + id + " was not found");
            }
            JsonObject o = ok("OK");
            o.add("Subscription", subscriptionView(sub));
            return o;
        });

        routes.put("NewSubscription", c -> {
            JsonObject user = c.user();
            JsonObject address = find("addresses", c.p("addressID"), "Address");
            JsonObject plan = find("subscriptionPlans", c.p("subscriptionID"), "Subscription");
            if (!s(address, "UserID").equals(s(user, "ID"))) {
                throw new ApiError(400, "Address " + s(address, "ID") + " was not found");
            }
            for (JsonObject x : store.rows("subscriptions")) {
                if (s(x, "AddressID").equals(s(address, "ID")) && s(x, "PlanID").equals(s(plan, "ID")) && s(x, "Status").equals("Active")) {
                    throw new ApiError(400, "This address already has " + s(plan, "Name"));
                }
            }
            discountPercent(c.opt("discountCode"));
            checkCardPaid(c.p("paymentToken"), c.opt("paymentRefNumber"));
            int id = store.nextId("subscriptions");
            store.insert("subscriptions", obj("ID", id, "CustomerID", user.get("ID"), "AddressID", address.get("ID"),
                    "PlanID", plan.get("ID"), "Status", "Active", "StartDate", LocalDate.now().toString(),
                    "EndDate", LocalDate.now().plusYears(1).minusDays(1).toString(), "PaymentRefNumber", c.opt("paymentRefNumber")));
            JsonObject o = ok("You subscribed to " + s(plan, "Name"));
            o.addProperty("SubscriptionID", id);
            return o;
        });
    }

    private JsonObject paidBy(String paymentToken) {
        JsonObject payment = store.payments.get(paymentToken);
        if (payment == null) {
            throw new ApiError(400, "Unknown payment");
        }
        return payment;
    }

    /** A card payment counts once the payment service says it was paid (unpaid unless a test set it). */
    private void checkCardPaid(String paymentToken, String refNumber) {
        JsonObject payment = paidBy(paymentToken);
        if (!BackendServer.isPaymentVerified()) {
            throw new ApiError(400, "The payment was not completed");
        }
        payment.addProperty("Paid", true);
        payment.addProperty("RefNumber", refNumber);
    }

    private JsonObject subscriptionCharge(JsonObject plan, String discountCode) {
        double fees = plan.get("Fees").getAsDouble();
        double percent = discountPercent(discountCode);
        double discount = fees * percent / 100;
        double net = fees - discount;
        double vat = net * vatPercent() / 100;
        return obj("FeesText", s(plan, "Name") + " fees", "FeesAmount", aed(fees),
                "DiscountText", percent == 0 ? "Discount" : "Discount (" + money(percent).replace(".00", "") + "%)",
                "DiscountAmount", aed(discount), "NetText", "Net amount", "NetAmountText", aed(net + vat),
                "VATText", "VAT (" + money(vatPercent()).replace(".00", "") + "%)", "VATAmount", aed(vat),
                "NetAmount", money(net + vat));
    }

    private JsonObject subscriptionView(JsonObject sub) {
        JsonObject plan = store.byId("subscriptionPlans", s(sub, "PlanID"));
        JsonObject address = store.byId("addresses", s(sub, "AddressID"));
        JsonObject v = copy(sub, "ID", "AddressID", "PlanID", "Status", "StartDate", "EndDate");
        v.addProperty("Name", s(plan, "Name"));
        v.addProperty("Description", s(plan, "Description"));
        v.addProperty("Type", s(plan, "Type"));
        v.addProperty("Fees", money(plan.get("Fees").getAsDouble()));
        v.addProperty("AddressName", address == null ? "" : s(address, "Description"));
        v.addProperty("BorderColor", s(sub, "Status").equals("Active") ? "#4CAF50" : "#9E9E9E");
        return v;
    }

    // ------------------------------------------------------------------ inspection check lists

    private JsonObject report(String id) {
        return find("reports", id, "Report");
    }

    private static boolean open(JsonObject report) {
        String st = s(report, "Status");
        return st.equals("New") || st.equals("In progress");
    }

    private static String itemColor(String status) {
        switch (status) {
            case "Completed": return "#4CAF50";
            case "Ignored": return "#9E9E9E";
            default: return "#FF9800";
        }
    }

    private JsonObject reportItem(String id) {
        JsonObject item = find("reportItems", id, "Item");
        if (!open(report(s(item, "ReportID")))) {
            throw new ApiError(400, "This report is closed");
        }
        return item;
    }

    private JsonObject setItemStatus(Call c, String status) {
        c.user();
        JsonObject item = reportItem(c.p("itemID"));
        item.addProperty("Status", status);
        if (!c.opt("comment").isEmpty()) {
            item.getAsJsonArray("Comments").add(obj("Message", c.opt("comment"), "FromUserID", c.user().get("ID"), "SentDateTime", Store.now()));
        }
        report(s(item, "ReportID")).addProperty("Status", "In progress");
        return ok("The item is now " + status.toLowerCase(Locale.ROOT));
    }

    private void registerInspections() {
        routes.put("GetUserProjects", c -> {
            c.user();
            String key = c.opt("key");
            List<JsonObject> rows = new ArrayList<>();
            where("projects", x -> matches(key, x, "Name", "BuildingName")).forEach(x -> rows.add(copy(x, "ID", "Name")));
            return page(ok("OK"), "Projects", rows, c);
        });

        routes.put("GetInspectionReports", c -> {
            c.user();
            String key = c.opt("key");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject r : newestFirst(where("reports", x -> matches(key, x, "BuildingName", "Status", "AssignedTo")))) {
                JsonObject row = copy(r, "ID", "BuildingName", "Status", "StatusColor", "Date", "AssignedTo");
                row.addProperty("IconURL", FILES + "/images/report.png");
                rows.add(row);
            }
            return page(ok("OK"), "Reports", rows, c);
        });

        routes.put("AddInspectionReport", c -> {
            JsonObject user = c.user();
            JsonObject project = find("projects", c.p("projectID"), "Project");
            LocalDate start = date(c.p("startDate"), "startDate");
            LocalDate end = date(c.p("endDate"), "endDate");
            if (end.isBefore(start)) {
                throw new ApiError(400, "endDate must not be before startDate");
            }
            int id = store.nextId("reports");
            store.insert("reports", obj("ID", id, "ProjectID", project.get("ID"), "BuildingName", s(project, "BuildingName"),
                    "Status", "New", "StatusColor", "#2196F3", "Date", start + " - " + end, "StartDate", start.toString(),
                    "EndDate", end.toString(), "AssignedToID", user.get("ID"), "AssignedTo", s(user, "Name"),
                    "Ratings", "", "Feedback", ""));
            JsonObject o = ok("The report was created");
            o.addProperty("ReportID", id);
            return o;
        });

        routes.put("GetProjectFloors", c -> {
            c.user();
            // the check list screen passes the report it is adding to under this name; a report's
            // id is no project id (report 2 may belong to project 1), so the report is looked up first
            String id = c.p("projectID");
            JsonObject owner = store.byId("reports", id);
            JsonObject project = owner != null ? find("projects", s(owner, "ProjectID"), "Project") : find("projects", id, "Project");
            JsonObject o = ok("OK");
            o.add("Floors", project.getAsJsonArray("Floors").deepCopy());
            return o;
        });

        routes.put("GetInspectionReportItems", c -> {
            c.user();
            JsonObject r = report(c.p("reportID"));
            boolean open = open(r);
            List<String> floors = new ArrayList<>();
            List<JsonObject> items = where("reportItems", i -> s(i, "ReportID").equals(s(r, "ID")));
            items.forEach(i -> {
                if (!floors.contains(s(i, "FloorNumber"))) {
                    floors.add(s(i, "FloorNumber"));
                }
            });
            JsonArray floorRows = new JsonArray();
            for (String floor : floors) {
                JsonArray rows = new JsonArray();
                int pending = 0, ignored = 0, completed = 0;
                for (JsonObject i : items) {
                    if (!s(i, "FloorNumber").equals(floor)) {
                        continue;
                    }
                    String st = s(i, "Status");
                    pending += st.equals("Pending") ? 1 : 0;
                    ignored += st.equals("Ignored") ? 1 : 0;
                    completed += st.equals("Completed") ? 1 : 0;
                    JsonObject row = copy(i, "ID", "SN", "FloorNumber", "UnitNumber", "Status", "Details", "Priority");
                    JsonObject service = store.byId("services", s(i, "ServiceID"));
                    row.addProperty("Service", s(service, "Name"));
                    row.addProperty("IconURL", s(service, "IconURL"));
                    row.addProperty("StatusColor", itemColor(st));
                    row.addProperty("ShowMakeitComplete", open && !st.equals("Completed"));
                    row.addProperty("ShowIgnoreItem", open && st.equals("Pending"));
                    row.addProperty("ShowMakeitPending", open && !st.equals("Pending"));
                    row.addProperty("ShowRemoveItem", open);
                    row.addProperty("ShowCreateTicket", false);
                    row.addProperty("AllowAddAttachment", open);
                    row.addProperty("NotesCount", i.getAsJsonArray("Comments").size());
                    rows.add(row);
                }
                floorRows.add(obj("FloorNumber", floor, "PendingCount", String.valueOf(pending),
                        "IgnoredCount", String.valueOf(ignored), "CompletedCount", String.valueOf(completed), "Items", rows));
            }
            JsonObject o = ok("OK");
            o.add("Floors", floorRows);
            o.addProperty("ShowRatings", open);
            o.addProperty("ShowSubmit", open && !items.isEmpty());
            o.addProperty("ShowDecline", open);
            o.addProperty("ShowAddItem", open);
            return o;
        });

        routes.put("AddInspectionReportItem", c -> {
            c.user();
            JsonObject r = report(c.p("reportID"));
            if (!open(r)) {
                throw new ApiError(400, "This report is closed");
            }
            JsonObject service = find("services", c.p("ServiceID"), "Service");
            String floor = c.p("floorNumber");
            JsonArray floors = store.byId("projects", s(r, "ProjectID")).getAsJsonArray("Floors");
            if (floor.matches("\\d+")) {
                int index = Integer.parseInt(floor);
                if (index < 1 || index >= floors.size()) {
                    throw new ApiError(400, "floorNumber " + floor + " is not a floor of this project");
                }
                floor = floors.get(index).getAsString();
            }
            List<JsonObject> existing = where("reportItems", i -> s(i, "ReportID").equals(s(r, "ID")));
            int id = store.nextId("reportItems");
            store.insert("reportItems", obj("ID", id, "ReportID", r.get("ID"), "SN", String.valueOf(existing.size() + 1),
                    "FloorNumber", floor, "UnitNumber", c.opt("unitNumber"), "Status", "Pending", "Details", c.p("details"),
                    "ServiceID", service.get("ID"), "Priority", c.opt("priority"), "Comments", new JsonArray()));
            addItemAttachments(c, id, c.opt("attachments"));
            r.addProperty("Status", "In progress");
            r.addProperty("StatusColor", "#FF9800");
            JsonObject o = ok("The item was added");
            o.addProperty("ItemID", id);
            return o;
        });

        routes.put("MarkPendingInspectionReportItem", c -> setItemStatus(c, "Pending"));
        routes.put("CompleteInspectionReportItem", c -> setItemStatus(c, "Completed"));
        routes.put("IgnoreInspectionReportItem", c -> setItemStatus(c, "Ignored"));

        routes.put("GetInspectionReportItemNotes", c -> {
            String me = c.userId();
            JsonArray notes = new JsonArray();
            for (JsonElement e : find("reportItems", c.p("itemID"), "Item").getAsJsonArray("Comments")) {
                JsonObject n = e.getAsJsonObject();
                notes.add(obj("Message", s(n, "Message"), "FromUsername", userName(s(n, "FromUserID")),
                        "Direction", s(n, "FromUserID").equals(me) ? "right" : "left", "SentDateTime", s(n, "SentDateTime")));
            }
            JsonObject o = ok("OK");
            o.add("Notes", notes);
            return o;
        });

        routes.put("AddInspectionReportItemNote", c -> {
            JsonObject user = c.user();
            JsonObject item = find("reportItems", c.p("itemID"), "Item");
            item.getAsJsonArray("Comments").add(obj("Message", c.p("note"), "FromUserID", user.get("ID"), "SentDateTime", Store.now()));
            return ok("The note was added");
        });

        routes.put("GetInspectionReportItemAttachments", c -> {
            find("reportItems", c.p("itemID"), "Item");
            return attachments(c, "ReportItemID", c.p("itemID"));
        });

        routes.put("AddInspectionReportItemAttachment", c -> {
            JsonObject item = reportItem(c.p("itemID"));
            if (addItemAttachments(c, item.get("ID").getAsInt(), c.p("attachments")) == 0) {
                throw new ApiError(400, "attachments must hold at least one {name,base64} group");
            }
            return ok("The attachment was added");
        });

        routes.put("RemoveInspectionReportItem", c -> {
            c.user();
            store.remove("reportItems", reportItem(c.p("itemID")));
            return ok("The item was removed");
        });

        routes.put("SubmitInspectionReport", c -> {
            c.user();
            JsonObject r = report(c.p("reportID"));
            if (!open(r)) {
                throw new ApiError(400, "This report was already closed");
            }
            r.addProperty("Status", "Submitted");
            r.addProperty("StatusColor", "#4CAF50");
            r.addProperty("Ratings", c.opt("ratings"));
            r.addProperty("Feedback", c.opt("feedback"));
            return ok("The report was submitted");
        });

        routes.put("DeclineInspectionReport", c -> {
            c.user();
            JsonObject r = report(c.p("reportID"));
            if (!open(r)) {
                throw new ApiError(400, "This report was already closed");
            }
            r.addProperty("Status", "Declined");
            r.addProperty("StatusColor", "#F44336");
            return ok("The report was declined");
        });

        routes.put("ViewInspectionReport", c -> {
            c.user();
            JsonObject r = report(c.p("reportID"));
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Report ")
                    .append(s(r, "ID")).append("</title></head><body><h1>").append(esc(s(r, "BuildingName")))
                    .append("</h1><p>").append(esc(s(r, "Date"))).append(" - ").append(esc(s(r, "Status")))
                    .append("</p><table border=\"1\"><tr><th>SN</th><th>Floor</th><th>Unit</th><th>Details</th><th>Priority</th><th>Status</th></tr>");
            for (JsonObject i : where("reportItems", i -> s(i, "ReportID").equals(s(r, "ID")))) {
                html.append("<tr>");
                for (String k : new String[] {"SN", "FloorNumber", "UnitNumber", "Details", "Priority", "Status"}) {
                    html.append("<td>").append(esc(s(i, k))).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table></body></html>");
            return new Response(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Stores "[{name.jpg,BASE64};{name.pdf,BASE64}]" as attachments of a check list item; answers how many. */
    private int addItemAttachments(Call c, int itemId, String text) {
        JsonObject user = c.user();
        Matcher m = Pattern.compile("\\{([^,{}]*),([^{}]*)\\}").matcher(text);
        int count = 0;
        while (m.find()) {
            byte[] content = base64(m.group(2).trim(), "attachments");
            String guid = "att-" + Store.randomToken().substring(0, 12);
            store.files.put(guid, content);
            String name = m.group(1).trim().isEmpty() ? "attachment.jpg" : m.group(1).trim();
            store.insert("attachments", obj("GUID", guid, "ReportItemID", itemId, "FileName", name,
                    "IsDocument", name.toLowerCase(Locale.ROOT).endsWith(".pdf"), "CreatedOn", Store.now(), "CreatedByID", user.get("ID")));
            count++;
        }
        return count;
    }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
