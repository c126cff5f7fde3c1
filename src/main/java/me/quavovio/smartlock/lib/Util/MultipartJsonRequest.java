/*
 * Volley POST request that sends a multipart/form-data body and parses the reply as a JSONObject.
 * The constructor fills a single entity builder from a map of text fields and a map of binary
 * parts; getBodyContentType and getBody each build an entity from it. A session cookie is kept in
 * the given SharedPreferences: a Set-Cookie header starting with PHPSESSID= is saved under
 * session_id, and requests made with hasSession true send the saved value back as Cookie.
 */
package me.quavovio.smartlock.lib.Util;

import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class MultipartJsonRequest extends JsonRequest<JSONObject> {

    private MultipartEntityBuilder mMultipartEntityBuilder = MultipartEntityBuilder.create();
    private Map<String, String> mStringParams;
    private Map<String, ?> mBinaryParams;
    SharedPreferences mSharedPreferences;
    boolean mHasSession;

    public MultipartJsonRequest(String url, Map<String, String> stringParams, Map<String, ?> binaryParams,
                                SharedPreferences sharedPreferences, boolean hasSession, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        // No JSON body is passed because getBody is overridden to send the multipart entity.
        super(Method.POST, url, null, listener, errorListener);

        mStringParams = stringParams;
        mBinaryParams = binaryParams;
        mSharedPreferences = sharedPreferences;
        mHasSession = hasSession;

        // The builder must be filled before Volley asks for the body or content type.
        buildMultipartEntity();
    }

    private void buildMultipartEntity() {
        mMultipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The boundary is fixed once here, so the header from getBodyContentType and the body from
        // getBody, built separately, use the same boundary.
        mMultipartEntityBuilder.setBoundary("___________________" + Long.toString(System.currentTimeMillis()));
        mMultipartEntityBuilder.setCharset(Consts.UTF_8);

        if (mStringParams != null) {
            ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);
            for (Map.Entry<String, String> entry : mStringParams.entrySet()) {
                // Each text field becomes a text/plain UTF-8 part.
                mMultipartEntityBuilder.addTextBody(entry.getKey(), entry.getValue(), contentType);
            }
        }

        if (mBinaryParams != null) {
            for (Map.Entry<String, ?> entry : mBinaryParams.entrySet()) {
                // Values that are not byte[], File or InputStream are skipped without error.
                if (entry.getValue() instanceof byte[]) {
                    mMultipartEntityBuilder.addBinaryBody(entry.getKey(), (byte[]) entry.getValue());
                } else if (entry.getValue() instanceof File) {
                    mMultipartEntityBuilder.addBinaryBody(entry.getKey(), (File) entry.getValue());
                } else if (entry.getValue() instanceof InputStream) {
                    mMultipartEntityBuilder.addBinaryBody(entry.getKey(), (InputStream) entry.getValue());
                }
            }
        }
    }

    @Override
    public String getBodyContentType() {
        // The value includes the boundary parameter, for example multipart/form-data;
        // boundary=___________________<millis>.
        return mMultipartEntityBuilder.build().getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        HttpEntity entity = mMultipartEntityBuilder.build();

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            entity.writeTo(os);
        } catch (Exception exception) {
            // A write failure yields a null body.
            return null;
        } finally {
            try {
                os.close();
            } catch (Exception exception) {
                return null;
            }
        }

        return os.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // セッションIDを保存する
            String sessionHeader = response.headers.get("Set-Cookie");
            // The whole header value is stored, including any attributes after the session id.
            if (sessionHeader != null && sessionHeader.startsWith("PHPSESSID=")) {
                // Saved before parsing, so the session is kept even when the body is not valid
                // JSON.
                mSharedPreferences.edit().putString("session_id", sessionHeader).commit();
            }
            // The charset comes from the response Content-Type header.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception ex) {
            // Charset, JSON and any other exceptions all become a ParseError.
            result = Response.error(new ParseError(ex));
        }
        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // A new map is built so the map returned by super is not modified.
        Map<String, String> newHeaders = new HashMap<String, String>();

        newHeaders.putAll(super.getHeaders());
        if (mHasSession) {
            // セッションヘッダー名が反映されるように設定する
            String sessionHeader = mSharedPreferences.getString("session_id", null);
            if (sessionHeader != null) {
                // The stored Set-Cookie value is sent unchanged as the Cookie header.
                newHeaders.put("Cookie", sessionHeader);
            }
        }

        return newHeaders;
    }
}
