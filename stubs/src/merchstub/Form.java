/*
 * Part of the STAND-IN server (see MerchStubServer): parses the urlencoded and multipart bodies the
 * app sends.
 */
package merchstub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields and files of one request, in the order they were sent: multipart/form-data or
 * application/x-www-form-urlencoded (also a query string), UTF-8, repeated names kept.
 */
final class Form {
    static final class Part {
        final String name;
        /** null for a plain field. */
        final String filename;
        final String type;
        final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name; this.filename = filename; this.type = type; this.data = data;
        }

        String value() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static final Pattern DISPOSITION = Pattern.compile(";\\s*(name|filename)\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);

    final List<Part> parts = new ArrayList<>();

    /** The first plain field of that name, or null. */
    String get(String name) {
        for (Part part : parts) if (part.filename == null && part.name.equals(name)) return part.value();
        return null;
    }

    String get(String name, String fallback) {
        String value = get(name);
        return value == null ? fallback : value;
    }

    /** The first file part of that name, or null. */
    Part file(String name) {
        for (Part part : parts) if (part.filename != null && part.name.equals(name)) return part;
        return null;
    }

    List<Part> files(String name) {
        List<Part> files = new ArrayList<>();
        for (Part part : parts) if (part.filename != null && part.name.equals(name)) files.add(part);
        return files;
    }

    static Form parse(String contentType, byte[] body) {
        Form form = new Form();
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            Matcher boundary = BOUNDARY.matcher(contentType);
            if (boundary.find()) form.multipart(boundary.group(2) != null ? boundary.group(2) : boundary.group(1), body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form.urlencoded(new String(body, StandardCharsets.UTF_8));
        }
        return form;
    }

    static Form query(String rawQuery) {
        Form form = new Form();
        if (rawQuery != null) form.urlencoded(rawQuery);
        return form;
    }

    private void urlencoded(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            parts.add(new Part(name, null, null, value.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** An empty body, or one with no parts, gives an empty form. */
    private void multipart(String boundary, byte[] body) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) return;
            int end = indexOf(body, separator, headersEnd + 4);
            if (end < 0) return;
            String name = null, filename = null, type = null;
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = DISPOSITION.matcher(line);
                    while (m.find()) {
                        if (m.group(1).equalsIgnoreCase("name")) name = m.group(2); else filename = m.group(2);
                    }
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            byte[] data = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            if (name != null) parts.add(new Part(name, filename, type, data));
            at = end + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
