/*
 * Reads an OkHttp response body once as a JSON object. It keeps the HTTP status, the "code" field
 * (-1 when absent), and "data" only when it is of the requested class.
 */
package com.calbemex.lab.util;

import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * A server answer, {"code":…,"msg":…,"data":…}: a success has a 2xx status and code 0.
 */
public class LABResponse<T> {
    private final int httpCode;
    private final int code;
    private final T data;

    private LABResponse(int httpCode, int code, T data) {
        this.httpCode = httpCode;
        this.code = code;
        this.data = data;
    }

    public static <T> LABResponse<T> fromOkHttpResponse(Response response, Class<T> dataClass) throws IOException, JSONException {
        JSONObject body = new JSONObject(response.body().string());
        Object data = body.opt("data");
        // Example: status 200, {"code":0,"data":[1]} and JSONObject.class give a success with null
        // data.
        return new LABResponse<>(response.code(), body.optInt("code", -1),
                dataClass.isInstance(data) ? dataClass.cast(data) : null);
    }

    public boolean isSuccess() {
        return httpCode >= 200 && httpCode < 300 && code == 0;
    }

    public T getData() {
        return data;
    }
}
