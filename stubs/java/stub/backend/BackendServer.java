// Stand-in for the app's backend (the HTTPS service on port 8017 that every screen calls under many
// host names). It is not the real service: it keeps the data of stubs/data/seed.json in memory and
// answers the calls the app makes, in the shape its callers read. This file is the transport: TLS on
// 127.0.0.1:8017 and a small, lenient HTTP/1.1 reader (the app sends some query values unencoded,
// e.g. "ratings=[{1,5};{2,4}]", which com.sun.net.httpserver would refuse before any handler ran).
package stub.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Starts the stand-in. Run {@code java -cp <classes+gson> stub.backend.BackendServer} (runs until
 * killed) or call {@link #start()} once from tests. System properties:
 * <ul>
 * <li>{@code stub.backend.keystore}: PKCS12 key pair made by tools/keystore.sh (default: the
 * {@code javax.net.ssl.trustStore} file, then target/backend.p12);</li>
 * <li>{@code stub.backend.keystorePassword} (default: {@code javax.net.ssl.trustStorePassword}, then
 * "changeit");</li>
 * <li>{@code stub.backend.seed}: the seed file (default stubs/data/seed.json).</li>
 * </ul>
 */
public final class BackendServer {

    public static final int PORT = 8017;

    /**
     * State shared by every copy of this class in the JVM (Robolectric loads test classes once per
     * sandbox class loader): kept in the system properties under java.* types only, so the server is
     * started once per run and the test hooks reach it from any sandbox.
     */
    private static final String SHARED = "stub.backend.shared";

    private static SSLServerSocket serverSocket;
    private static ExecutorService workers;
    private static volatile Router router;

    private BackendServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + PORT + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        synchronized (System.getProperties()) {
            Object map = System.getProperties().get(SHARED);
            if (map == null) {
                map = new ConcurrentHashMap<String, Object>();
                ((Map<String, Object>) map).put("payment", new AtomicBoolean(false));
                System.getProperties().put(SHARED, map);
            }
            return (Map<String, Object>) map;
        }
    }

    private static void runShared(String name) {
        Object action = shared().get(name);
        if (action != null) {
            ((Runnable) action).run();
        }
    }

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (shared().containsKey("stop")) {
                return;
            }
            startHere();
            shared().put("stop", (Runnable) BackendServer::stopHere);
            shared().put("reset", (Runnable) BackendServer::resetHere);
            shared().put("expire", (Runnable) () -> router.store.expireAccessTokens());
        }
    }

    private static synchronized void startHere() throws Exception {
        router = new Router(Store.load(seedPath()));
        String keystore = System.getProperty("stub.backend.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/backend.p12"));
        char[] password = System.getProperty("stub.backend.keystorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", PORT), 50);
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub-worker");
            t.setDaemon(true);
            return t;
        });
        serverSocket = socket;
        Thread acceptor = new Thread(() -> acceptLoop(socket), "backend-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            runShared("stop");
            shared().remove("stop");
            shared().remove("reset");
            shared().remove("expire");
        }
    }

    private static synchronized void stopHere() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
        serverSocket = null;
    }

    /** Reloads the seed data, forgets every token issued since and sets payments back to unpaid. */
    public static void reset() {
        runShared("reset");
        setPaymentVerified(false);
    }

    private static synchronized void resetHere() {
        router = new Router(Store.load(seedPath()));
    }

    /** For tests only: whether VerifyPayment (and a card ApproveQuote) answers paid. Unpaid unless a test sets it. */
    public static void setPaymentVerified(boolean verified) {
        ((AtomicBoolean) shared().get("payment")).set(verified);
    }

    static boolean isPaymentVerified() {
        return ((AtomicBoolean) shared().get("payment")).get();
    }

    /** For tests: makes every access token issued so far unknown, so the next call answers 401. */
    public static void expireAccessTokens() {
        runShared("expire");
    }

    private static String seedPath() {
        return System.getProperty("stub.backend.seed", "stubs/data/seed.json");
    }

    private static void acceptLoop(SSLServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            } catch (RuntimeException e) {
                return; // workers shut down
            }
        }
    }

    /** One request per connection; the answer says "Connection: close". */
    private static void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            int space = requestLine.indexOf(' ');
            int version = requestLine.lastIndexOf(" HTTP/");
            if (space < 0) {
                return;
            }
            String method = requestLine.substring(0, space);
            String target = requestLine.substring(space + 1, version > space ? version : requestLine.length());
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            byte[] body = readBody(in, headers);
            Request request = new Request(method, target, headers, body);
            Response response = router.handle(request);
            OutputStream out = s.getOutputStream();
            String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + response.contentType + "\r\n"
                    + "Content-Length: " + response.body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method)) {
                out.write(response.body);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away or the handshake failed: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    break;
                }
                int semicolon = sizeLine.indexOf(';');
                int size = Integer.parseInt((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
                if (size == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) {
                            break;
                        }
                    }
                    break;
                }
                body.write(in.readNBytes(size));
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length").trim())));
        }
        return body.toByteArray();
    }

    /** A request as the router sees it. */
    static final class Request {
        final String method;
        final String target;
        final Map<String, String> headers;
        final byte[] body;

        Request(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }
    }

    /** An answer: JSON for the API, bytes for files and pictures. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
