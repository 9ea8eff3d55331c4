package com.torbedor.app.net.api;

import java.util.Map;

/**
 * One request, filled in by the caller's block. Java, since callers use both {@code url = ..}
 * and {@code setUrl(..)}. Null parameter values are left out of the request.
 */
public interface IHttpBuilder {
    String getUrl();

    void setUrl(String url);

    Map<String, String> getParams();

    void setParams(Map<String, String> params);

    Method getMethod();

    void setMethod(Method method);

    /** Form fields of a POST. */
    Map<String, String> getPostBody();

    void setPostBody(Map<String, String> postBody);
}
