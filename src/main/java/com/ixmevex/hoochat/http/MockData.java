/*
 * Builds answers locally instead of calling the server. getTags puts two fixed tag lists into a
 * ResponseData and passes it straight to the callback on the calling thread.
 */
package com.ixmevex.hoochat.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data the app serves itself instead of asking the server.
 */
public class MockData {
    /**
     * Fifteen labels, placed in the "personality" array in this order.
     */
    private static final String[] PERSONALITY = new String[]{"Outgoing", "Shy", "Humorous", "Romantic", "Gentle",
            "Confident", "Honest", "Easygoing", "Adventurous", "Caring", "Optimistic", "Creative", "Loyal", "Independent", "Calm"};
    /**
     * Fifteen labels, placed in the "interest" array in this order.
     */
    private static final String[] INTEREST = new String[]{"Travel", "Music", "Movies", "Reading", "Cooking",
            "Fitness", "Dancing", "Photography", "Hiking", "Gaming", "Art", "Fashion", "Pets", "Yoga", "Football"};

    /**
     * Answers the tag catalogue: {"personality":[...],"interest":[...]}.
     */
    public static void getTags(ApiManager.RequestCallbackListenser callbackListenser) {
        ResponseData responseData = new ResponseData();
        try {
            JSONObject tags = new JSONObject();
            tags.put("personality", new JSONArray(PERSONALITY));
            tags.put("interest", new JSONArray(INTEREST));
            responseData.data = tags;
            responseData.success = true;
        } catch (JSONException e) {
            responseData.msg = e.getLocalizedMessage();
        }
        callbackListenser.callback(responseData);
    }
}
