/*
 * Carries an HTTP status code with its message. The factories fix the code for each case, such as
 * 403 for forbidden, and WebServer's handler reads it through the Lombok getter getStatus.
 */
package de.tordalor.restmodule.web;

import lombok.Getter;

/** An error answered as {"status":"error","message":...} with its HTTP status. */
@Getter
public class ApiException extends RuntimeException {

    /**
     * Unchecked, so handlers throw it without declaring it; this value is used unchanged as the
     * response status.
     */
    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public static ApiException badRequest(String message) {
        return new ApiException(400, message);
    }

    public static ApiException unauthorized(String message) {
        return new ApiException(401, message);
    }

    public static ApiException forbidden(String message) {
        return new ApiException(403, message);
    }

    public static ApiException notFound(String message) {
        return new ApiException(404, message);
    }

    public static ApiException conflict(String message) {
        return new ApiException(409, message);
    }

    public static ApiException tooManyRequests(String message) {
        return new ApiException(429, message);
    }
}
