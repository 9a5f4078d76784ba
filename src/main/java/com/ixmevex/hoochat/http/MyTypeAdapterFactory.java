package com.ixmevex.hoochat.http;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * The factory that ApiManager registers on the Gson that writes the request bodies. Those bodies
 * are maps of strings, numbers, booleans and maps, which Gson's own adapters write as they are,
 * so it adds none (null entries are left out).
 */
public class MyTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return null;
    }
}
