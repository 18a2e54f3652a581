// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failure
// that carries a status code (10 developer error, 16 cancelled), as DriverLoginView reads it.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
