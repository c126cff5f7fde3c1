/*
 * Part of the stand-in for the cloud server (see CloudServer): the JSON objects that it answers
 * with, written by hand so that the server needs nothing beyond the JDK.
 */
package standin.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonObject {

    private final Map<String, Object> mFields = new LinkedHashMap<>();

    /** An answer of an API call: its status_code, 0 for success. */
    public static JsonObject status(int statusCode) {
        return new JsonObject().put("status_code", statusCode);
    }

    /**
     * @param value a String, a Number, a Boolean, null (written as JSON null), a JsonObject or a
     *              List of these
     */
    public JsonObject put(String name, Object value) {
        mFields.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(this, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof JsonObject) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> field : ((JsonObject) value).mFields.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(field.getKey(), out);
                out.append(':');
                write(field.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
