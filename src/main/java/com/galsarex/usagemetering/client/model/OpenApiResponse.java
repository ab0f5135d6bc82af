package com.galsarex.usagemetering.client.model;

/**
 * Reply of the token endpoints; the token is the result.
 */
public class OpenApiResponse {

    /**
     * Typed Object, so Gson gives a String for a JSON string such as "tok-1".
     */
    private Object result;

    public Object getResult() {
        return result;
    }

}
