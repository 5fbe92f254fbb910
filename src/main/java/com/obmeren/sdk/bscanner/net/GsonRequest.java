/*
 * A Volley request whose response bytes are decoded to text and mapped by Gson onto the given
 * class. Volley calls parseNetworkResponse on a worker thread and then deliverResponse with the
 * parsed object, which goes straight to the listener.
 */
package com.obmeren.sdk.bscanner.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Sends the form fields that getParams returns and parses the JSON answer into an instance of
 * clazz with Gson.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * A plain Gson with default settings, so JSON keys must match the target class's field names.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Response.Listener<T> mListener;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mClazz = clazz;
        this.mListener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and Volley's parser falls back to
            // ISO-8859-1 when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed so that Volley can store the response under its caching
            // rules.
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A body that cannot be decoded becomes a ParseError, which Volley routes to the error
            // listener instead of the success listener.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON is reported the same way, as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on its delivery thread, which by default is the main thread.
        mListener.onResponse(response);
    }
}
