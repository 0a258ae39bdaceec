/*
 * Exercises the backend server over HTTPS with no Robolectric, starting it once per class and
 * resetting it before and after the single test. The test signs in and compares the address count
 * before and after NewAddress. It checks that a call with no token gets 401 and an unknown service
 * id gets 400 naming the id. After a refresh the old token is refused and the fresh one lists
 * tickets. Payment verification fails until setPaymentVerified(true).
 */
package stub.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talks to the backend stand-in over HTTPS by a host name the app uses (the hosts file and the trust
 * store come from surefire's system properties).
 */
public class BackendServerTest {

    /**
     * Every endpoint name and query is appended to this base.
     */
    private static final String BASE = "https://api.example:8017/mobile/";

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    /**
     * Requires HTTP 200 on every call, so failures are read from the JSON StatusCode field rather
     * than from the HTTP status. The body is parsed with Gson and must be a JSON object.
     */
    private static JsonObject call(String endpoint, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + endpoint + "?" + query).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Encodes values holding spaces for the query string; Sara C becomes Sara+C.
     */
    private static String enc(String v) throws Exception {
        return URLEncoder.encode(v, "UTF-8");
    }

    @Test
    public void signsInListsCreatesRefreshesAndRefuses() throws Exception {
        // Starts from the seed data, since the test expects exactly three tickets later and a
        // payment that is not yet verified.
        BackendServer.reset();
        JsonObject login = call("Login", "userName=customer@example.com&password=customer123");
        assertEquals(200, login.get("StatusCode").getAsInt());
        String token = login.get("AccessToken").getAsString();

        JsonObject before = call("GetUserAddresses", "accessToken=" + token + "&startIndex=0&key=");
        // The count before adding lets the test expect exactly one more address afterwards.
        int count = before.getAsJsonArray("addresses").size();

        JsonObject added = call("NewAddress", "accessToken=" + token + "&ContactName=" + enc("Sara C")
                + "&ContactMobile=501234567&Latitude=25.1&Longitude=55.2&BuildingName=" + enc("Palm View")
                + "&BuildingCode=PV1&UnitNumber=7&UnitTypeID=1");
        assertEquals(200, added.get("StatusCode").getAsInt());
        JsonObject after = call("GetUserAddresses", "accessToken=" + token + "&startIndex=0&key=");
        assertEquals(count + 1, after.getAsJsonArray("addresses").size());
        boolean found = false;
        for (JsonElement a : after.getAsJsonArray("addresses")) {
            // The or-assignment keeps found true once any returned address is named Palm View.
            found |= a.getAsJsonObject().get("Name").getAsString().equals("Palm View");
        }
        assertTrue(found);

        // No accessToken parameter at all is answered with StatusCode 401.
        assertEquals(401, call("GetUserTickets", "startIndex=0&status=").get("StatusCode").getAsInt());
        JsonObject bad = call("GetServiceTypes", "accessToken=" + token + "&serviceID=999");
        assertEquals(400, bad.get("StatusCode").getAsInt());
        assertTrue(bad.get("StatusMessage").getAsString().contains("999"));

        JsonObject refreshed = call("RefreshToken", "accessToken=" + token + "&refreshToken=" + login.get("RefreshToken").getAsString());
        assertEquals(200, refreshed.get("StatusCode").getAsInt());
        String fresh = refreshed.get("AccessToken").getAsString();
        assertNotEquals(token, fresh);
        // After the refresh the old token is refused while the fresh one still works.
        assertEquals(401, call("GetUserTickets", "accessToken=" + token + "&startIndex=0&status=").get("StatusCode").getAsInt());
        JsonObject tickets = call("GetUserTickets", "accessToken=" + fresh + "&startIndex=0&status=");
        assertEquals(3, tickets.getAsJsonArray("Tickets").size());

        // NewPayment returns a PaymentToken, which VerifyPayment answers with 400 until the
        // verified flag is set.
        String payment = call("NewPayment", "accessToken=" + fresh + "&netAmount=126.00&type=invoice&invoiceID=701")
                .get("PaymentToken").getAsString();
        assertEquals(400, call("VerifyPayment", "accessToken=" + fresh + "&paymentToken=" + payment).get("StatusCode").getAsInt());
        BackendServer.setPaymentVerified(true);
        assertEquals(200, call("VerifyPayment", "accessToken=" + fresh + "&paymentToken=" + payment).get("StatusCode").getAsInt());
        // Resetting again keeps the added address and the verified-payment flag out of later
        // tests.
        BackendServer.reset();
    }
}
