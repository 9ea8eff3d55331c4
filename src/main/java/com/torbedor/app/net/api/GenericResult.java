package com.torbedor.app.net.api;

import com.google.gson.reflect.TypeToken;
import com.torbedor.base.bean.BaseResponse;

/**
 * A response body in the {code, msg, body} envelope, with body read as {@code cls}. Java, so that
 * getOrThrow() is a platform type: some callers null-check it, others use it directly.
 */
public class GenericResult<T> {
    private final String origin;
    private T body;
    private HttpException error;

    public GenericResult(String body, Class<T> cls) {
        this.origin = body;
        try {
            // body is kept as its raw JSON text first, then read as cls (a JSON text stays text)
            BaseResponse<String> envelope = IHttpKt.http().parseObject(body,
                    TypeToken.getParameterized(BaseResponse.class, String.class).getType());
            if (envelope == null) {
                error = new HttpParseException(-1, "empty response");
            } else if (!envelope.isSuccess()) {
                Integer code = envelope.getCode();
                error = new HttpException(code == null ? -1 : code, String.valueOf(envelope.getMsg()));
            } else {
                this.body = IHttpKt.http().parseObject(envelope.getBody(), cls);
            }
        } catch (RuntimeException e) {
            error = new HttpParseException(-1, String.valueOf(e.getMessage()));
        }
    }

    /** The raw response text. */
    public String getOrigin() {
        return origin;
    }

    /** The body, or null when the envelope has none or the request failed. */
    public T getBody() {
        return body;
    }

    /** The body (null when the envelope has none); throws the envelope's code or a parse error. */
    public T getOrThrow() throws HttpException {
        if (error != null) throw error;
        return body;
    }
}
