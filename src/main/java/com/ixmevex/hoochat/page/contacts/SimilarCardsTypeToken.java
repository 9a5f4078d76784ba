/*
 * Gson type token for List<CardEntity>, used to parse the similar-users array. It keeps a
 * reference to the activity passed to its constructor.
 */
package com.ixmevex.hoochat.page.contacts;

import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.entity.CardEntity;

import java.util.List;

class SimilarCardsTypeToken extends TypeToken<List<CardEntity>> {

    final DetailPersonActivity activity;

    public SimilarCardsTypeToken(DetailPersonActivity activity) {
        this.activity = activity;
    }

}
