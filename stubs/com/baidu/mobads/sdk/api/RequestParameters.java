// Stand-in for the Baidu ad SDK's request options (com.baidu.mobads.sdk.api.RequestParameters).
package com.baidu.mobads.sdk.api;

public final class RequestParameters {
    private RequestParameters() {}

    public static final class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
