package me.quavovio.smartlock.lib.Util;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the request queue that sends {@link MultipartJsonRequest}s: the request
 * supplies the multipart body and its content type, which HurlStack sends as they are.
 */
public class MultiPartStack extends HurlStack {
}
