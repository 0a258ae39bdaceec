// Stand-in for the app's backend: the data it keeps. The seed file (stubs/data/seed.json) is read
// into memory once per start or reset; every change the calls make stays in memory only.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject data;
    /** access token to user id, refresh token to user id, refresh token to its access token. */
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, String> pairs = new HashMap<>();
    /** mobile number to the code that SendOTP sent. */
    final Map<String, String> otpCodes = new HashMap<>();
    /** uploaded or changed file content by GUID. */
    final Map<String, byte[]> files = new HashMap<>();
    /** payment token to what it pays for. */
    final Map<String, JsonObject> payments = new HashMap<>();

    private Store(JsonObject data) {
        this.data = data;
        for (JsonObject user : rows("users")) {
            if (user.has("AccessToken") && user.has("RefreshToken")) {
                String id = str(user, "ID");
                remember(id, str(user, "AccessToken"), str(user, "RefreshToken"));
            }
        }
    }

    static Store load(String path) {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the backend seed file " + path
                    + " (start from the project folder, or pass -Dstub.backend.seed=<file>)", e);
        }
    }

    // ---- collections ----

    JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    List<JsonObject> rows(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    JsonObject byId(String name, String id) {
        for (JsonObject row : rows(name)) {
            if (str(row, "ID").equals(id)) {
                return row;
            }
        }
        return null;
    }

    int nextId(String name) {
        int max = 0;
        for (JsonObject row : rows(name)) {
            try {
                max = Math.max(max, Integer.parseInt(str(row, "ID")));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    JsonObject insert(String name, JsonObject row) {
        array(name).add(row);
        return row;
    }

    void remove(String name, JsonObject row) {
        array(name).remove(row);
    }

    // ---- tokens ----

    String[] issueTokens(String userId) {
        String access = randomToken();
        String refresh = randomToken();
        remember(userId, access, refresh);
        return new String[] {access, refresh};
    }

    private void remember(String userId, String access, String refresh) {
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        pairs.put(refresh, access);
    }

    /** refresh token already traded to the pair it got, while that pair's refresh token is unused. */
    final Map<String, String[]> traded = new HashMap<>();

    /**
     * Trades a valid refresh token for a new pair; null when the refresh token is unknown. A screen
     * that sends several requests at once refreshes once per rejected request with the same token:
     * the same token again gets the pair it already got, as long as that pair was not refreshed.
     */
    synchronized String[] refresh(String refreshToken) {
        String[] given = traded.get(refreshToken);
        if (given != null && refreshTokens.containsKey(given[1])) {
            return given;
        }
        String userId = refreshTokens.remove(refreshToken);
        if (userId == null) {
            return null;
        }
        String oldAccess = pairs.remove(refreshToken);
        if (oldAccess != null) {
            accessTokens.remove(oldAccess);
        }
        String[] pair = issueTokens(userId);
        traded.put(refreshToken, pair);
        return pair;
    }

    void logout(String accessToken) {
        accessTokens.remove(accessToken);
        pairs.entrySet().removeIf(e -> {
            if (e.getValue().equals(accessToken)) {
                refreshTokens.remove(e.getKey());
                return true;
            }
            return false;
        });
    }

    synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    JsonObject userByToken(String accessToken) {
        String id = accessTokens.get(accessToken);
        return id == null ? null : byId("users", id);
    }

    // ---- small helpers ----

    static String randomToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + RANDOM.nextInt(9));
        while (sb.length() < count) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    static String str(JsonObject row, String key) {
        JsonElement e = row == null ? null : row.get(key);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }
}
