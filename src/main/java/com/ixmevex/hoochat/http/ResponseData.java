package com.ixmevex.hoochat.http;

/**
 * The parsed server answer: success for code 100000, data the content (a JSONObject, a JSONArray
 * or a String), msg the server's or the error's message, allData the whole answer.
 */
public class ResponseData {
    public boolean success;
    public Object data;
    public String msg;
    public String code;
    public String allData;
}
