/*
 * Part of the stand-in for the cloud server (see CloudServer): reads the multipart/form-data
 * body that the app's MultipartJsonRequest sends (Apache httpmime, browser-compatible mode):
 * text parts (text/plain, UTF-8) and binary parts (those with a file name, or with a content type
 * other than text).
 */
package standin.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Multipart {

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    /** The text parts by name. */
    public final Map<String, String> text = new HashMap<>();
    /** The binary parts by name. */
    public final Map<String, byte[]> binary = new HashMap<>();

    private Multipart() {
    }

    /**
     * @param contentType the request's Content-Type header; a body of another type has no parts
     */
    public static Multipart parse(String contentType, byte[] body) {
        Multipart form = new Multipart();
        String boundary = parameter(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
                || boundary == null) {
            return form;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            at += delimiter.length;
            // "--" after a delimiter closes the body
            if (at + 1 < body.length && body[at] == '-' && body[at + 1] == '-') {
                break;
            }
            int headersStart = indexOf(body, CRLF, at);
            int headersEnd = indexOf(body, HEADER_END, at);
            if (headersStart < 0 || headersEnd < 0) {
                break;
            }
            String headers = new String(body, headersStart + 2, headersEnd - headersStart - 2,
                    StandardCharsets.UTF_8);
            int contentStart = headersEnd + HEADER_END.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                break;
            }
            form.add(headers, Arrays.copyOfRange(body, contentStart, contentEnd));
            at = contentEnd + 2;
        }
        return form;
    }

    private void add(String headers, byte[] content) {
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (name.equals("content-disposition")) {
                disposition = line.substring(colon + 1).trim();
            } else if (name.equals("content-type")) {
                type = line.substring(colon + 1).trim();
            }
        }
        String name = parameter(disposition, "name");
        if (name == null) {
            return;
        }
        boolean isText = parameter(disposition, "filename") == null
                && (type == null || type.toLowerCase(Locale.ROOT).startsWith("text/"));
        if (isText) {
            String charset = parameter(type, "charset");
            text.put(name, new String(content, charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8));
        } else {
            binary.put(name, content);
        }
    }

    /** A parameter of a header value such as {@code form-data; name="x"}, unquoted, or null. */
    private static String parameter(String headerValue, String name) {
        if (headerValue == null) {
            return null;
        }
        for (String piece : headerValue.split(";")) {
            int equals = piece.indexOf('=');
            if (equals < 0 || !piece.substring(0, equals).trim().equalsIgnoreCase(name)) {
                continue;
            }
            String value = piece.substring(equals + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
