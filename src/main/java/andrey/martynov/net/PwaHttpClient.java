package andrey.martynov.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP client of the server the PWA also uses. Paths are relative to {@link ServerConfig}'s base
 * URL. The session cookie lives in {@link SecureSessionStore}: it is sent with every request, and
 * a Set-Cookie in any reply replaces it. Redirects are not followed, so callers see a 3xx and its
 * Location themselves. The client keeps no per-request state, so it may be used from any thread.
 */
public class PwaHttpClient {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    // Entry screens must not hang on a server that does not answer.
    private static final int STARTUP_CONNECT_TIMEOUT_MS = 5_000;
    private static final int STARTUP_READ_TIMEOUT_MS = 8_000;

    private final Context context;
    private final SecureSessionStore session;

    public PwaHttpClient(Context context, SecureSessionStore session) {
        this.context = context.getApplicationContext();
        this.session = session;
    }

    public Response get(String path) throws Exception {
        return execute(open("GET", path, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS), null, null);
    }

    /** A GET for the entry screens: no login needed, short timeouts. */
    public Response getForStartup(String path) throws Exception {
        return execute(open("GET", path, STARTUP_CONNECT_TIMEOUT_MS, STARTUP_READ_TIMEOUT_MS), null, null);
    }

    public Response delete(String path) throws Exception {
        return execute(open("DELETE", path, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS), null, null);
    }

    /** application/x-www-form-urlencoded, UTF-8; a null value is sent as "". */
    public Response postForm(String path, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = open("POST", path, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        return execute(connection, bytes, null);
    }

    /** multipart/form-data with the parts in list order; repeated names are kept. */
    public Response postMultipart(String path, List<Part> parts) throws Exception {
        String boundary = "----pwa" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = open("POST", path, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Each part is a header block followed by either a text value or a file.
        List<Object> pieces = new ArrayList<>();
        for (Part part : parts) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(quote(part.name)).append('"');
            if (part.file != null) {
                String type = URLConnection.guessContentTypeFromName(part.file.getName());
                head.append("; filename=\"").append(quote(part.file.getName())).append("\"\r\n")
                        .append("Content-Type: ").append(type == null ? "application/octet-stream" : type);
            }
            head.append("\r\n\r\n");
            pieces.add(head.toString().getBytes(StandardCharsets.UTF_8));
            pieces.add(part.file != null ? part.file : part.value.getBytes(StandardCharsets.UTF_8));
            pieces.add("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        pieces.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return execute(connection, null, pieces);
    }

    /**
     * Downloads into target, creating its parent directories. A relative url is resolved against
     * the base URL. total is the announced length, or -1 when the server gives none.
     */
    public void downloadToFile(String url, File target, ProgressListener listener) throws Exception {
        HttpURLConnection connection = open("GET", url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            storeCookie(connection);
            if (code < 200 || code >= 300) throw new IOException("Загрузка файла: HTTP " + code);
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Не удалось создать папку " + parent);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (listener != null) listener.onProgress(done, total);
                }
            } catch (IOException e) {
                target.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Builds an ordered form map from name/value pairs: fields("a", "1", "b", "2"). */
    public static Map<String, String> fields(String... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) throw new IllegalArgumentException("fields() needs name/value pairs");
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < keyValuePairs.length; index += 2) {
            result.put(keyValuePairs[index], keyValuePairs[index + 1]);
        }
        return result;
    }

    private HttpURLConnection open(String method, String path, int connectTimeout, int readTimeout) throws IOException {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path
                : ServerConfig.getBaseUrl(context) + (path.startsWith("/") ? path : "/" + path);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        String cookie = session.getCookie();
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        String token = session.getLicenseToken();
        if (!token.isEmpty()) connection.setRequestProperty("X-License-Token", token);
        connection.setRequestProperty("X-Device-Id", session.getDeviceId());
        return connection;
    }

    /** Sends either bytes or multipart pieces (byte[] or File), then reads the reply. */
    private Response execute(HttpURLConnection connection, byte[] body, List<Object> pieces) throws IOException {
        try {
            if (body != null || pieces != null) {
                connection.setDoOutput(true);
                // Multipart bodies (photo series up to 60 MB) are streamed, not held in memory.
                // A streamed request loses the body of a 401 reply on the JDK (the code stays), so
                // forms, which are small, stay buffered and keep it.
                if (pieces != null) {
                    long length = 0;
                    for (Object piece : pieces) length += piece instanceof File ? ((File) piece).length() : ((byte[]) piece).length;
                    connection.setFixedLengthStreamingMode(length);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    if (body != null) out.write(body);
                    else for (Object piece : pieces) {
                        if (piece instanceof File) {
                            try (InputStream in = new FileInputStream((File) piece)) { copy(in, out); }
                        } else out.write((byte[]) piece);
                    }
                }
            }
            int code = connection.getResponseCode();
            storeCookie(connection);
            // Error replies carry their body in the error stream.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    copy(in, buffer);
                    text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            String location = connection.getHeaderField("Location");
            if (location == null) location = "";
            // A redirect to this server is made path-relative, so "/" and "/login" compare as paths.
            String base = ServerConfig.getBaseUrl(context);
            if (location.startsWith(base + "/")) location = location.substring(base.length());
            return new Response(code, text, location);
        } finally {
            connection.disconnect();
        }
    }

    /** Keeps the name=value part of every Set-Cookie of the reply as the session cookie. */
    private void storeCookie(HttpURLConnection connection) {
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String value : header.getValue()) {
                String pair = value.split(";", 2)[0].trim();
                if (pair.isEmpty()) continue;
                if (cookie.length() > 0) cookie.append("; ");
                cookie.append(pair);
            }
        }
        if (cookie.length() > 0) session.setCookie(cookie.toString());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
    }

    private static String quote(String text) {
        return text.replace("\"", "%22").replace("\r", "").replace("\n", "");
    }

    /** Download progress: bytes so far and the total, or a value <= 0 when unknown. */
    public interface ProgressListener {
        void onProgress(long done, long total);
    }

    /** One multipart part: a text field or a file. */
    public static final class Part {
        final String name;
        final String value;
        final File file;

        private Part(String name, String value, File file) {
            this.name = name; this.value = value; this.file = file;
        }

        /** A null value is sent as "". */
        public static Part field(String name, String value) {
            return new Part(name, value == null ? "" : value, null);
        }

        public static Part file(String name, File file) {
            return new Part(name, null, file);
        }
    }

    /** A reply: body and location are never null ("" when absent). */
    public static final class Response {
        public final int code;
        public final String body;
        public final String location;

        Response(int code, String body, String location) {
            this.code = code; this.body = body; this.location = location;
        }

        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }
    }
}
