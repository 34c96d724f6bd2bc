// Stand-in for the live-class SDK's ApiException: an error reported by the API's reply.
package com.bokecc.sskt.base.exception;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
