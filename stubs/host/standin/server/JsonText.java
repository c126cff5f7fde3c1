/*
 * Part of the stand-in for the cloud server (see CloudServer): reads the JSON text that the app
 * sends inside a form field (registerLog's log_list), written by hand like JsonObject so that the
 * server needs nothing beyond the JDK. Objects become Maps, arrays Lists, numbers Long or Double.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JsonText {

    private final String mText;
    private int mPos;

    private JsonText(String text) {
        mText = text;
    }

    /** The value that the text holds; IllegalArgumentException when it is not JSON. */
    static Object parse(String text) {
        JsonText reader = new JsonText(text);
        Object value = reader.value();
        reader.skipSpace();
        if (reader.mPos != text.length()) {
            throw reader.error();
        }
        return value;
    }

    private Object value() {
        skipSpace();
        if (mPos >= mText.length()) {
            throw error();
        }
        char c = mText.charAt(mPos);
        switch (c) {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return string();
            default:
                if (mText.startsWith("true", mPos)) {
                    mPos += 4;
                    return Boolean.TRUE;
                }
                if (mText.startsWith("false", mPos)) {
                    mPos += 5;
                    return Boolean.FALSE;
                }
                if (mText.startsWith("null", mPos)) {
                    mPos += 4;
                    return null;
                }
                return number();
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> object = new LinkedHashMap<>();
        mPos++;
        skipSpace();
        if (peek() == '}') {
            mPos++;
            return object;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw error();
            }
            String name = string();
            skipSpace();
            expect(':');
            object.put(name, value());
            skipSpace();
            if (peek() == ',') {
                mPos++;
            } else {
                expect('}');
                return object;
            }
        }
    }

    private List<Object> array() {
        List<Object> array = new ArrayList<>();
        mPos++;
        skipSpace();
        if (peek() == ']') {
            mPos++;
            return array;
        }
        while (true) {
            array.add(value());
            skipSpace();
            if (peek() == ',') {
                mPos++;
            } else {
                expect(']');
                return array;
            }
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        mPos++;
        while (true) {
            if (mPos >= mText.length()) {
                throw error();
            }
            // Control characters are kept as they come inside a string, whereas standard JSON
            // requires them to be escaped.
            char c = mText.charAt(mPos++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (mPos >= mText.length()) {
                throw error();
            }
            char escaped = mText.charAt(mPos++);
            switch (escaped) {
                case 'b':
                    out.append('\b');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'u':
                    if (mPos + 4 > mText.length()) {
                        throw error();
                    }
                    try {
                        out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error();
                    }
                    mPos += 4;
                    break;
                // Any other character after a backslash is kept as itself, so \x reads as x,
                // whereas standard JSON rejects escapes other than these and the ones above.
                default:
                    // \" \\ \/
                    out.append(escaped);
            }
        }
    }

    private Number number() {
        int start = mPos;
        while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        String text = mText.substring(start, mPos);
        try {
            // Text such as +5, 007 or 1. is read here (as 5.0, 7 and 1.0), though standard JSON
            // rejects a plus sign, leading zeros and a point with no digit after it.
            if (text.matches("-?\\d+")) {
                return Long.parseLong(text);
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private char peek() {
        return mPos < mText.length() ? mText.charAt(mPos) : 0;
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error();
        }
        mPos++;
    }

    private void skipSpace() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("not JSON at " + mPos);
    }
}
