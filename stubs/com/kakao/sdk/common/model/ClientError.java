// Stand-in for the Kakao SDK's client-side error.
package com.kakao.sdk.common.model;

public class ClientError extends Exception {
    private final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason) {
        super(reason.name());
        this.reason = reason;
    }

    public ClientErrorCause getReason() {
        return reason;
    }
}
