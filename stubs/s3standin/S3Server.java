// Stand-in for Amazon S3: an HTTPS server on 127.0.0.1 that keeps the objects PUT into its buckets and answers with their MD5 as ETag.
package s3standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Takes its key from the store the clients trust (-Djavax.net.ssl.trustStore, its password and type).
 * A PUT to a bucket it does not hold gets 404 NoSuchBucket. Each connection carries one request.
 */
public class S3Server implements Runnable {
    /** The bodies received, by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final List<String> buckets;
    private final ServerSocket server;

    public S3Server(int port, String... buckets) throws Exception {
        this.buckets = Arrays.asList(buckets);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "S3Server");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (Exception e) {
                // A failed connection ends only itself.
            }
        }
    }

    /**
     * Never reads Authorization or any signature header and accepts every PUT, unlike S3, which
     * answers a missing or bad signature with 403.
     */
    private void handle(InputStream in, OutputStream out) throws Exception {
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
        String path = request[1].replaceFirst("\\?.*$", "").substring(1);
        // Virtual-hosted style names the bucket in the host, path style in the path.
        String object = host.endsWith(".s3.amazonaws.com") ? host.substring(0, host.length() - 17) + "/" + path : path;
        // Only PUT is served; S3's other operations, such as GET, get 405 MethodNotAllowed here.
        if (!request[0].equals("PUT")) {
            error(out, "405 Method Not Allowed", "MethodNotAllowed");
            return;
        }
        // A path-style PUT naming only a bucket, such as "photos", has no '/', so indexOf gives
        // -1, Math.max makes it 0 and the bucket part is empty; that gives 404 NoSuchBucket here,
        // where S3 would treat the request as CreateBucket.
        if (!buckets.contains(object.substring(0, Math.max(object.indexOf('/'), 0)))) {
            error(out, "404 Not Found", "NoSuchBucket");
            return;
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(readFully(in, size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) { }
        } else {
            body.write(readFully(in, Integer.parseInt(headers.getOrDefault("content-length", "0"))));
        }
        objects.put(object, body.toByteArray());
        StringBuilder etag = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body.toByteArray())) {
            etag.append(String.format("%02x", b));
        }
        // The reply closes the connection after one request, where S3 keeps connections open for
        // further requests.
        out.write(("HTTP/1.1 200 OK\r\nETag: \"" + etag + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void error(OutputStream out, String status, String code) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
                + "</Message><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/xml\r\nContent-Length: " + xml.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(xml);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = in.readNBytes(size);
        if (data.length < size) throw new IOException("body cut short");
        return data;
    }
}
