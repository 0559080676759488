/*
 * A Volley request that sends form parameters and gets back one JSON object. Every call carries
 * the app name, the code version and the two device identifiers as headers. The response body is
 * decoded with the charset from its headers and parsed into a JSONObject, which Volley passes to
 * the listener. Undecodable or malformed bodies go to the error listener instead.
 */
package mn.btgt.btgtbarimt.library;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like CustomRequest, but the answer is one JSON object.
 */
public class CustomRequestObject extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private String imei, devId;
    private Map<String, String> params;

    public CustomRequestObject(int method, String url, String imei, String devId,
                               Map<String, String> params, Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = reponseListener;
        this.params = params;
        this.imei = imei;
        this.devId = devId;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so the headers always show the values given to the
        // constructor.
        HashMap<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("app", StaticLib.APP_NAME);
        // Appending "" turns the numeric version into a string.
        mHeaders.put("appV", StaticLib.CODE_VERSION + "");
        mHeaders.put("Imei", imei);
        mHeaders.put("devId", devId);
        return mHeaders;
    }

    @Override
    protected Map<String, String> getParams() {
        // Returned as given; Volley encodes these into the body for POST and PUT requests.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and Volley's default applies when
            // the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry comes from the response headers, so Volley's cache follows what the
            // server sent.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both an unknown charset and invalid JSON become a ParseError, which reaches the
            // error listener.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley's default delivery calls this on the main thread.
        listener.onResponse(response);
    }
}
