/*
 * Sends a Volley request whose reply is always handed on as a JSONArray. The constructor fixes one
 * timestamp. getHeaders uses it for the Time header and the signed nuuts value, and getParams adds
 * it to the form fields, so every header and body built for this request carries the same time.
 * parseNetworkResponse turns a bare numeric reply into a one-element error array, and
 * deliverResponse then passes the array to the listener.
 */
package mn.btgt.btgtbarimt.library;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<JSONArray> {
    private Response.Listener<JSONArray> listener;
    private String time, imei, devId, Password;
    private Map<String, String> params;
    private final String mMimeType;
    private byte[] mMultipartBody;

    public CustomRequest(int method, String url,String imei, String devId, String Password,
                         Map<String, String> params, Response.Listener<JSONArray> reponseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = reponseListener;
        this.params = params;
        // Captured once at construction, not per call, so a retried request reuses the same
        // timestamp and secret code.
        this.time = String.valueOf(System.currentTimeMillis());
        this.mMimeType = "application/json; charset=utf-8";
        this.mMultipartBody = new byte[0];
        this.imei = imei;
        this.devId = devId;
        this.Password = Password;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        mHeaders.put("app", StaticLib.APP_NAME);
        mHeaders.put("appV", StaticLib.CODE_VERSION+"");
        mHeaders.put("Imei", imei);
        mHeaders.put("devId", devId);
        mHeaders.put("Code", Password);
        mHeaders.put("Time", this.time);
        // Hash of imei and this.time through StaticLib.getSecretCode; it always agrees with the
        // Time header because both read the same field.
        mHeaders.put("nuuts", StaticLib.getSecretCode(imei,this.time)  );
        // only header names are logged, values hold credentials
        Log.d("request Get getHeaders", mHeaders.keySet().toString());

        return mHeaders;
    }
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Writes into the map passed to the constructor, so the caller's map also gains the imei
        // and time entries; a repeated call just overwrites them with the same values.
        params.put("imei", imei);
        params.put("time", this.time);
        Log.d("request Get getParams", params.toString());
        return params;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers; HttpHeaderParser falls back
            // to a default charset when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("response", jsonString);
            JSONArray jsonArray = null;
            // Example: a body of 105 becomes [{"success":0,"error":105}], so listeners always
            // receive an array and can read success from its first element.
            if( StaticLib.isNumeric(jsonString)) {
                // a bare number is an error code from the server
                jsonArray = new JSONArray();
                JSONObject jo = new JSONObject();
                jo.put("success", 0);
                jo.put("error", Integer.parseInt(jsonString) );
                jsonArray.put(jo);
                Log.e("resonse is JSONobject", "response : " + jsonArray.toString());

            }else{
                // Any other body must be a JSON array; a JSON object or plain text throws
                // JSONException and reaches the error listener as a ParseError.
                jsonArray = new JSONArray(jsonString);
            }
            return Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        Log.d("deliverResponse", response.toString());
        // Volley calls this on the main thread after a successful parse, so the listener may
        // update views directly.
        listener.onResponse(response);
    }



}
