/*
 * Turns a request failure into a user message by its exception type: a timeout, then a refused
 * connection or failed host lookup, then an HTTP error with its status code, and any other failure
 * by its localized message.
 */
package com.ixmevex.hoochat.http;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

/**
 * Turns a failed request into a message for the user.
 */
public class HttpErrorException {

    public static String handErrorMessage(Throwable t) {
        if (t instanceof SocketTimeoutException) {
            return "Network timeout, please try again";
        } else if (t instanceof ConnectException || t instanceof UnknownHostException) {
            return "Network unavailable, please check your connection";
        } else if (t instanceof HttpException) {
            // For example, a 404 answer gives "Server error (404), please try again later".
            return "Server error (" + ((HttpException) t).code() + "), please try again later";
        }
        return "Request failed: " + t.getLocalizedMessage();
    }
}
