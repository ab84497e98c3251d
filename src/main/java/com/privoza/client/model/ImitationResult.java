package com.privoza.client.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of the last picture-book imitation, held for the rest of the process. create()
 * replaces the previous one.
 */
public class ImitationResult {
    private static ImitationResult current;
    /**
     * Keys and values are stored exactly as given; a second put with the same key replaces the
     * first value.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static ImitationResult create() {
        // The previous result is dropped here, so anything still holding it is no longer holding
        // the current one.
        current = new ImitationResult();
        return current;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
